/*
 * Hooks the app's startup into MangoSdk. attachBaseContext calls InitPlugin right after the base
 * context is attached, and onCreate later calls onApplicationCreate with the same application.
 */
package com.syroro.mangosdk;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class MGApplication extends Application{
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        Log.i("MangoSdk","MGApplication attachBaseContext");
        MangoSdk.getInstance().InitPlugin(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i("MangoSdk","MGApplication onCreate");
        MangoSdk.getInstance().onApplicationCreate(this);
    }
}
