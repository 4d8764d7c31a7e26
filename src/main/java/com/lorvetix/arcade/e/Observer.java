/*
 * Empty marker interface that declares no methods for implementers to provide.
 */
package com.lorvetix.arcade.e;

public interface Observer {
}
