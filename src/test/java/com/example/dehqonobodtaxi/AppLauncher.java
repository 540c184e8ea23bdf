package com.example.dehqonobodtaxi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start, not a test: runs the app under Robolectric as Android would, a driver opening it with
 * the permissions granted, and plays the driver site's part from -Dcalls, a list of the page's calls
 * on window.Android ("saveDriverId 7; startMeter 5000 2000; gps 40.0; wait 2; stopMeter"), where
 * "gps LATITUDE" plays a GPS fix. It prints what the app does and ends when the list is done. README
 * shows the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<NotificationService> service;
    ShadowWebView web;
    String script;
    int toasts, startId;
    boolean sounding;

    @Test
    public void run() throws Exception {
        shadowOf(app).grantPermissions(MainActivityTest.PERMISSIONS);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the device's decoder: the alarm lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.webView);
        System.out.println("opened " + web.getLastLoadedUrl());
        Object page = web.getJavascriptInterface("Android");
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] word = call.trim().split("\\s+");
            if (word[0].equals("wait")) {
                for (long i = 0; i < Double.parseDouble(word[1]) * 10; i++) step(100);
                continue;
            }
            if (word[0].equals("gps")) { // the phone's GPS gives a fix, 10 m accurate, at this latitude
                shadowOf(locationManager).simulateLocation(NotificationServiceTest.fix(Double.parseDouble(word[1]), 10));
                step(0);
                continue;
            }
            System.out.println("page calls " + call.trim());
            for (Method method : page.getClass().getMethods()) {
                if (method.getName().equals(word[0]) && method.getParameterCount() == word.length - 1) {
                    method.invoke(page, (Object[]) Arrays.copyOfRange(word, 1, word.length));
                }
            }
            step(0);
        }
    }

    // Hands each started service intent to the one service, lets the millis pass on the main looper
    // in step with real time, and prints what the app did meanwhile.
    void step(long millis) throws InterruptedException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(NotificationService.class, intent).create();
                Notification notification = shadowOf(service.get()).getLastForegroundNotification();
                System.out.println("notification: " + shadowOf(notification).getContentTitle() + " / " + shadowOf(notification).getContentText());
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));

        if (web.getLastEvaluatedJavascript() != script) {
            script = web.getLastEvaluatedJavascript();
            System.out.println("page runs: " + script.replaceAll("\\s+", " "));
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        MediaPlayer player = service == null ? null : ReflectionHelpers.getField(service.get(), "mediaPlayer");
        if ((player != null && player.isPlaying()) != sounding) {
            sounding = !sounding;
            System.out.println(sounding ? "sound starts" + (player.isLooping() ? " (looping)" : "") : "sound stops");
        }
    }
}
