package com.ixrilor.jinluoxianpinpeisong.application;

import android.app.Application;

public class CurrentApplication extends Application {

    private static CurrentApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static CurrentApplication getInstance() {
        return instance;
    }

    /**
     * Ends the app: called when the user will not retry without a network.
     */
    public static void exit() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
