/*
 * Wraps a single boolean set once in the constructor and read back through getValue.
 */
package com.lorvetix.arcade.d;

public class ToggleState {
	private boolean value;
	
	public ToggleState(boolean value) {
		this.value = value;
	}
	
	public boolean getValue() {
		return value;
	}
}
