/*
 * Base type whose subclasses report through isActive whether they are currently active.
 */
package com.lorvetix.arcade.d;

public abstract class Activatable {
	public abstract boolean isActive();
}
