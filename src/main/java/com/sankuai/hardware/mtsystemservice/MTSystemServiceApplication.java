/*
 * Installs the crash handler as the application is created, which happens before any of its
 * services start.
 */
package com.sankuai.hardware.mtsystemservice;

import android.app.Application;

import app.net.ethernet.CrashHandler;

public class MTSystemServiceApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this);
    }
}
