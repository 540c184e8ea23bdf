package com.example.dehqonobodtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    final SharedPreferences prefs = app.getSharedPreferences("DriverApp", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(MainActivityTest.PERMISSIONS);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // the device's decoder: every sound lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static void passSeconds(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    @Test
    public void runsInForegroundWithChannelAndWakeLock() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Taxi Aktiv", shadowOf(notification).getContentTitle().toString());
        assertEquals("Ishlamoqda...", shadowOf(notification).getContentText().toString());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals("Taxi Driver Service", manager.getNotificationChannel(notification.getChannelId()).getName().toString());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
    }

    @Test
    public void gpsLostStopsTheMeterAndTellsThePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        controller.withIntent(new Intent(NotificationService.ACTION_START_METER).putExtra("min_price", 5000f)).startCommand(0, 1);
        passSeconds(0.5);
        assertTrue(prefs.getBoolean("meter_running", false));

        // the poll sees GPS off
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        passSeconds(4);
        assertFalse(prefs.getBoolean("meter_running", true));
        assertEquals("javascript:if(window.onGpsDisabled){ window.onGpsDisabled(); }",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertTrue(ShadowToast.showedToast("GPS o'chdi, iltimos yoqing!"));

        // the poll runs every 4 s and tells of GPS each time
        long told = gpsDisabledBroadcasts();
        passSeconds(4);
        assertEquals(told + 1, gpsDisabledBroadcasts());
    }

    long gpsDisabledBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> NotificationService.ACTION_GPS_DISABLED.equals(i.getAction())).count();
    }
}
