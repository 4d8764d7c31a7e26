/*
 * Application subclass that runs once per process: it creates a main-thread Handler, caches the
 * shared Settings instance in a static field, and starts Instabug with shake invocation. Static
 * accessors expose the Settings and a global running flag to the rest of the app.
 */
package com.lorvetix.arcade;

import android.os.Handler;

import androidx.multidex.MultiDexApplication;

import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.lorvetix.arcade.e.Settings;

public class MyApplication extends MultiDexApplication {


    private Handler handler;
    private static boolean running = true;
    private static Settings services;



    public static boolean getRunning() {
        return running;
    }

    public static Settings getServices() {
        return services;
    }

    public static void setRunning(boolean r) {
        running=r;
    }

    public static void setDebugMode(boolean debugMode) {
    }
    /**
     * Delegates to the handler created in onCreate, so calling this before onCreate runs throws a
     * NullPointerException.
     */
    public void postDelayed(Runnable r, int delay) {
        handler.postDelayed(r,delay);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler=new Handler(); // handler uses main thread looper

        services= Settings.getInstance(this);


        new Instabug.Builder(this, "YOUR_INSTABUG_APP_TOKEN", InstabugInvocationEvent.SHAKE)
                .build();


    }


}
