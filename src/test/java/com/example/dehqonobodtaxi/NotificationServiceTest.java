/*
 * Drives NotificationService through ServiceController start intents and moves the main looper's
 * clock with passSeconds, so its timed work runs without real waiting. The service's state is read
 * back from the "DriverApp" preferences it writes, from broadcasts the shadow application records,
 * and from its private mediaPlayer field by reflection. GPS fixes built by fix are fed in through
 * the shadow LocationManager. The network tests run DispatchServer.java as a child Java process,
 * point the service at it with the dehqonobodtaxi.server system property and type commands to it;
 * await then gives the service's HTTP threads real time.
 */
package com.example.dehqonobodtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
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
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    final SharedPreferences prefs = app.getSharedPreferences("DriverApp", Context.MODE_PRIVATE);

    /**
     * Runs before each test with all permissions granted and GPS on. Every sound is given a 1000
     * ms length, so a sound ends after one second of looper time; the timings in the alert tests
     * are counted against that.
     */
    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(MainActivityTest.PERMISSIONS);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the device's decoder: every sound lasts one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Converts seconds to whole milliseconds by truncation, so 0.1 gives 100 ms and 4.9 gives 4900
     * ms. passSeconds(0) runs only the tasks that are already due.
     */
    static void passSeconds(double seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    /**
     * create() alone, with no start intent, must already put the service in the foreground with
     * its channel and a held wake lock.
     */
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
        // The activity is built so that a registered receiver can carry the GPS-lost broadcast to
        // the page script checked below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the network provider off is no GPS loss
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        controller.withIntent(startMeter(5000, 0)).startCommand(0, 1);
        // Half a second lets the start command run, so the meter is marked running.
        passSeconds(0.5);
        assertTrue(prefs.getBoolean("meter_running", false));

        // GPS goes off: the location callback and the poll see it
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Four seconds with GPS off must stop the meter, call the page's onGpsDisabled hook and
        // show the toast.
        passSeconds(4);
        assertFalse(prefs.getBoolean("meter_running", true));
        assertEquals("javascript:if(window.onGpsDisabled){ window.onGpsDisabled(); }",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertTrue(ShadowToast.showedToast("GPS o'chdi, iltimos yoqing!"));

        // the poll runs every 4 s and tells of GPS each time
        long told = gpsDisabledBroadcasts();
        // Exactly one more GPS-disabled broadcast must follow within the next 4 s.
        passSeconds(4);
        assertEquals(told + 1, gpsDisabledBroadcasts());
    }

    /**
     * Counts every recorded broadcast with ACTION_GPS_DISABLED, including the ones sent earlier in
     * the test.
     */
    long gpsDisabledBroadcasts() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> NotificationService.ACTION_GPS_DISABLED.equals(i.getAction())).count();
    }

    /**
     * Reads the private field by reflection; the tests treat null as no sound being held.
     */
    static MediaPlayer player(NotificationService service) {
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    /**
     * Puts the extras as floats, the same types MainActivityTest reads back with getFloatExtra.
     */
    static Intent startMeter(float min, float perKm) {
        return new Intent(NotificationService.ACTION_START_METER).putExtra("min_price", min).putExtra("per_km", perKm);
    }

    /**
     * The defaults -1 and !running make a missing key fail the check. Distance is in metres and
     * the tolerance is 0.01.
     */
    void assertMeter(float meters, float price, boolean running) {
        assertEquals(meters, prefs.getFloat("meter_distance", -1), 0.01);
        assertEquals(price, prefs.getFloat("meter_price", -1), 0.01);
        assertEquals(running, prefs.getBoolean("meter_running", !running));
    }

    /**
     * IS_TEST_MODE is set before create() so creation already sees it. At 15 m a second, 10 s
     * gives 150 m and a price of 5000 + 0.15 km × 2000 = 5300, broadcast with distance 0.15 in km.
     * A 3 s pause adds nothing. A 2 s resume adds 30 m, giving 180 m and 5000 + 0.18 × 2000 =
     * 5360. Stopping keeps those values and clears running.
     */
    @Test
    public void taximeterCountsFifteenMetresASecondInTestMode() {
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class);
        ReflectionHelpers.setField(controller.get(), "IS_TEST_MODE", true);
        controller.create().withIntent(startMeter(5000, 2000)).startCommand(0, 1);
        passSeconds(0);
        assertMeter(0, 5000, true);
        assertTrue(player(controller.get()).isPlaying());

        passSeconds(10);
        assertMeter(150, 5300, true);
        // The one-second start sound has ended and been released, so it was played once.
        assertNull(player(controller.get())); // played once
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(NotificationService.ACTION_METER_UPDATE, update.getAction());
        assertEquals(0.15f, update.getFloatExtra("distance", -1), 0.0001);
        assertEquals(5300f, update.getFloatExtra("price", -1), 0.01);

        controller.withIntent(new Intent(NotificationService.ACTION_PAUSE_METER)).startCommand(0, 2);
        passSeconds(3);
        assertMeter(150, 5300, false);
        controller.withIntent(new Intent(NotificationService.ACTION_RESUME_METER)).startCommand(0, 3);
        passSeconds(2);
        assertMeter(180, 5360, true);
        controller.withIntent(new Intent(NotificationService.ACTION_STOP_METER)).startCommand(0, 4);
        passSeconds(2);
        assertMeter(180, 5360, false);
    }

    /**
     * Builds a GPS fix at a fixed longitude of 65.0. Its wall-clock time and elapsed-realtime time
     * are both taken now, so every call gives a new timestamp.
     */
    static Location fix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(65.0);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Uses 1000 as the minimum and 1000 per km, so the price is 1000 plus the metres driven. The
     * 40.0 to 40.001 step, about 111 m, counts. The 150 m-accuracy fix is dropped. The roughly 2.1
     * km jump to 40.02 is not added but becomes the start point for 40.0201.
     */
    @Test
    public void taximeterCountsGoodGpsFixesOnly() {
        ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create();
        controller.withIntent(startMeter(1000, 1000)).startCommand(0, 1);
        passSeconds(0);

        drive(10, 40.0, 40.001);
        drive(150, 40.0015);
        drive(10, 40.02, 40.0201);
        float metres = metres(40.0, 40.001) + metres(40.02, 40.0201);
        // the fix over 100 m accuracy and the jump over 1000 m add nothing; the jump is the next start
        assertMeter(metres, 1000 + metres, true);

        // paused: the road from 40.0201 to 40.0205 is not the fare
        controller.withIntent(new Intent(NotificationService.ACTION_PAUSE_METER)).startCommand(0, 2);
        // Resuming right after pausing must still leave 40.0201 to 40.0205 unbilled, so only
        // 40.0205 to 40.0206 is added.
        controller.withIntent(new Intent(NotificationService.ACTION_RESUME_METER)).startCommand(0, 3);
        drive(10, 40.0205, 40.0206);
        metres += metres(40.0205, 40.0206);
        assertMeter(metres, 1000 + metres, true);
    }

    /**
     * Gives each fix one second of looper time so the service handles it before the next fix
     * arrives.
     */
    void drive(float accuracy, double... latitudes) {
        for (double latitude : latitudes) {
            shadowOf(locationManager).simulateLocation(fix(latitude, accuracy));
            passSeconds(1);
        }
    }

    /**
     * Uses Location.distanceTo on the same kind of fixes, so the expected metres match the
     * service's own sum.
     */
    static float metres(double from, double to) {
        return fix(from, 10).distanceTo(fix(to, 10));
    }

    // The dispatch stand-in from stubs/, on a free port of this machine, and what it prints
    Process server;
    final BlockingQueue<String> printed = new LinkedBlockingQueue<>();

    void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DispatchServer.java", "0").start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        new Thread(() -> out.lines().forEach(printed::add)).start();
        String port = printedLine().replaceAll(".*:", "");
        System.setProperty("dehqonobodtaxi.server", "http://127.0.0.1:" + port);
    }

    /**
     * Returns null if nothing is printed within 20 s.
     */
    String printedLine() throws InterruptedException {
        return printed.poll(20, TimeUnit.SECONDS);
    }

    /**
     * Waits for the server's echo of the command, so the server's state has changed before the
     * test goes on.
     */
    void type(String command) throws Exception {
        server.getOutputStream().write((command + "\n").getBytes());
        server.getOutputStream().flush();
        printedLine();
    }

    /**
     * Kills the child process and clears the property so later tests do not reach a dead server.
     */
    @After
    public void stopServer() {
        if (server != null) server.destroy();
        System.clearProperty("dehqonobodtaxi.server");
    }

    // Lets real time pass for the service's HTTP threads, the main looper in step, until done or 5 s
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s. Each round runs main-looper work posted from the
        // HTTP threads.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    NotificationService driverService(String driverId) {
        // commit() writes the id synchronously, so it is already stored when create() runs.
        prefs.edit().putString("driver_id", driverId).commit();
        return Robolectric.buildService(NotificationService.class).create().get();
    }

    /**
     * Driver 7's standing order 42 must sound once, store 42, sound a second time after one second
     * and be released after two.
     */
    @Test
    public void newOrderAlertsTwiceAndOnlyOnce() throws Exception {
        startServer();
        type("order 7 42");
        NotificationService service = driverService("7");
        assertTrue(await(() -> player(service) != null));
        assertEquals(42, prefs.getInt("last_notified_order_id", -1));
        passSeconds(1);
        assertTrue(player(service).isPlaying()); // the second time
        passSeconds(1);
        assertNull(player(service));

        // The server answers with order 42 again, but it is already stored as notified, so no new
        // sound may start.
        passSeconds(2); // the next poll gets the same order
        assertFalse(await(() -> player(service) != null));
    }

    /**
     * A wake-up must show a toast beginning "UYG'OTISH!" and loop the sound. It is still playing
     * at 4.9 s and released at 5.0 s.
     */
    @Test
    public void wakeUpShowsToastAndLoopsAlarmForFiveSeconds() throws Exception {
        startServer();
        type("wakeup 8");
        NotificationService service = driverService("8");
        assertTrue(await(() -> player(service) != null));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("UYG'OTISH!"));
        assertTrue(player(service).isLooping());
        passSeconds(4.9);
        assertTrue(player(service).isPlaying());
        passSeconds(0.1);
        assertNull(player(service));
    }

    @Test
    public void locationReachesTheServer() throws Exception {
        startServer();
        prefs.edit().putString("driver_id", "9").commit();
        Robolectric.buildService(NotificationService.class).create();
        // The server's startup line was already read in startServer, so the next printed line is
        // the one from this fix. It must arrive within the 4 s passed below.
        shadowOf(locationManager).simulateLocation(fix(40.1, 10));
        passSeconds(4);
        assertEquals("location 9 40.1 65.0", printedLine());
    }
}
