/*
 * Bridges the WebView page to native code: when the page reports a login, the driver id is written
 * to the "DriverApp" preferences under "driver_id", where NotificationService reads it, and that
 * service is started.
 */
package com.example.dehqonobodtaxi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class WebAppInterface {
    Context mContext;
    private final Handler mainThreadHandler;
    private static final String TAG = "WebAppInterface";

    WebAppInterface(Context c) {
        mContext = c;
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called from page script on a background thread; only messages beginning with
     * "LOGIN_SUCCESS:" act, e.g. "LOGIN_SUCCESS:42" stores the id "42", and all others are just
     * logged.
     */
    @JavascriptInterface
    public void setWebViewString(final String message) {
        // BU FON OQIMIDA ISHLAYDI
        Log.d(TAG, "PHP dan xabar keldi (fon oqimi): " + message);

        if (message.startsWith("LOGIN_SUCCESS:")) {
            String driverId = message.substring("LOGIN_SUCCESS:".length());

            Log.d(TAG, "Haydovchi ID si aniqlandi: " + driverId);

            // ID-ni xotiraga yozish
            SharedPreferences prefs = mContext.getSharedPreferences("DriverApp", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("driver_id", driverId);
            editor.apply();

            // EndI ASOSIY OQIMGA xizmatni ishga tushirish buyrug'ini berish
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Bu kod endi asosiy oqimda ishlaydi
                    Log.d(TAG, "Xizmatni ishga tushirish (asosiy oqim)...");
                    Intent serviceIntent = new Intent(mContext, NotificationService.class);
                    try {
                        // On Android O and later a background start must use
                        // startForegroundService, which obliges the service to call
                        // startForeground promptly, as it does in onCreate.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mContext.startForegroundService(serviceIntent);
                        } else {
                            mContext.startService(serviceIntent);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Fon xizmatini ishga tushirishda xato (EXCEPTION): ", e);
                    }
                }
            });
        }
    }
}
