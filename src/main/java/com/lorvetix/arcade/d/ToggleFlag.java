/*
 * Holds one boolean fixed at construction and exposes it read-only through getValue.
 */
package com.lorvetix.arcade.d;

public class ToggleFlag {
	private boolean value;
	
	public ToggleFlag(boolean value) {
		this.value = value;
	}
	
	public boolean getValue() {
		return value;
	}
}
