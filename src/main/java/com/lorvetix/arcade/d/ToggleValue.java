/*
 * Carries one immutable boolean, given at construction and returned unchanged by getValue.
 */
package com.lorvetix.arcade.d;

public class ToggleValue {
	private boolean value;
	
	public ToggleValue(boolean value) {
		this.value = value;
	}
	
	public boolean getValue() {
		return value;
	}
}
