package com.instabug.library;

import android.app.Application;
import android.util.Log;

import com.instabug.library.invocation.InstabugInvocationEvent;

/**
 * Stand-in for the Instabug bug-report SDK, which no registry here serves. It keeps the calls the
 * app makes and logs them under the tag "Instabug" instead of opening a report screen.
 */
public class Instabug {

    public static void show() {
        Log.i("Instabug", "show");
    }

    public static class Builder {
        private final InstabugInvocationEvent event;

        /**
         * The application and token go unused here.
         */
        public Builder(Application application, String token, InstabugInvocationEvent event) {
            this.event = event;
        }

        public void build() {
            Log.i("Instabug", "build, invoked by " + event);
        }
    }
}
