package com.instabug.library.invocation;

/**
 * Stand-in for the Instabug SDK's invocation events; only the one the app names.
 */
public enum InstabugInvocationEvent {
    SHAKE
}
