/*
 * Application subclass that installs a process-wide uncaught-exception handler, given the external
 * storage path, and publishes itself through a static getter.
 */
package com.drabefen.medicinechest.clients;

import android.app.Application;
import android.os.Environment;

import unnamed.CustomizedExceptionHandler;

public class AnalyticsApplication extends Application
{
    private static AnalyticsApplication instance;

    /**
     * Returns null until onCreate has run.
     */
    public static AnalyticsApplication getInstance()
    {
        return instance;
    }

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler(Environment.getExternalStorageDirectory().getPath()));
        super.onCreate();
        instance = this;
    }
}
