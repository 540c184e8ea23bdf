/*
 * Runs as a foreground location service that every 4 seconds polls the dispatch server for a
 * wake-up or new-order signal and posts the driver's latest position. A LocationListener keeps
 * currentLocation fresh and, while the meter runs, adds GPS distance into a fare of minimum price
 * plus per-km rate. Start, stop, pause and resume arrive as intent actions in onStartCommand.
 * Every meter change goes through saveMeterData, which shares the state with the UI through the
 * "DriverApp" preferences and an ACTION_METER_UPDATE broadcast. Network calls happen only once a
 * driver id is stored under "driver_id".
 */
package com.example.dehqonobodtaxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class NotificationService extends Service {

    private static final String TAG = "NotificationService";
    private static final String CHANNEL_ID = "DriverServiceChannel";
    // The dispatch server; the system property dehqonobodtaxi.server points the service elsewhere.
    private final String SERVER = System.getProperty("dehqonobodtaxi.server", "https://service.example");
    private final String CHECK_URL = SERVER + "/api/check_notification.php";
    private final String TRACK_LOCATION_URL = SERVER + "/api/track_location.php";
    /**
     * Delay in milliseconds between runs of the poll loop in onCreate, so the server is checked
     * and the position sent about every 4 seconds.
     */
    private static final int CHECK_INTERVAL = 4000;

    private Handler handler;
    private Runnable serviceRunnable;
    private MediaPlayer mediaPlayer;
    private PowerManager.WakeLock wakeLock;

    // Meter (Taksometr) o'zgaruvchilari

    public static final String ACTION_START_METER = "com.example.dehqonobodtaxi.START_METER";

    public static final String ACTION_STOP_METER = "com.example.dehqonobodtaxi.STOP_METER";

    public static final String ACTION_PAUSE_METER = "com.example.dehqonobodtaxi.PAUSE_METER";

    public static final String ACTION_RESUME_METER = "com.example.dehqonobodtaxi.RESUME_METER";

    public static final String ACTION_METER_UPDATE = "com.example.dehqonobodtaxi.METER_UPDATE";

    public static final String ACTION_GPS_DISABLED = "com.example.dehqonobodtaxi.GPS_DISABLED";

    /**
     * Location fixes add distance only while this is true; pause, stop and a disabled GPS provider
     * all clear it.
     */
    private boolean isMeterRunning = false;
    /**
     * Fare formula inputs: price = meterMinPrice + meterPerKm * km, so the fare starts at the
     * minimum price and grows linearly with distance.
     */
    private float meterMinPrice = 0;
    private float meterPerKm = 0;

    // Yurilgan masofa (metrda)
    private float totalDistanceMeters = 0;
    // Joriy narx
    private float currentPrice = 0;
    // So'nggi koordinata (masofa hisoblash uchun)
    private Location lastMeterLocation = null;

    // --- TEST MODE UCHUN O'ZGARUVCHILAR ---
    private boolean IS_TEST_MODE = false;
    // -------------------------------------

    private LocationManager locationManager;
    /**
     * Latest fix with accuracy of 100 m or better; until the first such fix arrives it is null and
     * sendLocation posts nothing.
     */
    private Location currentLocation;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command as well as in onCreate, so location updates get registered
        // here if the permission was granted after the service was created.
        initializeLocationManager();

        if (intent != null && intent.getAction() != null) {
            if (ACTION_START_METER.equals(intent.getAction())) {
                // Missing extras default to 0, which starts a meter at price 0 with no per-km
                // charge.
                float min = intent.getFloatExtra("min_price", 0);
                float perKm = intent.getFloatExtra("per_km", 0);
                startMeter(min, perKm);
            } else if (ACTION_STOP_METER.equals(intent.getAction())) {
                stopMeter();
            } else if (ACTION_PAUSE_METER.equals(intent.getAction())) {
                // Pause only clears the flag, so distance and price are kept and resume continues
                // from them.
                isMeterRunning = false;
                saveMeterData(); // Holatni saqlash
            } else if (ACTION_RESUME_METER.equals(intent.getAction())) {
                isMeterRunning = true;
                lastMeterLocation = null; // the road driven while paused is not counted
                saveMeterData(); // Holatni saqlash
            }
        }

        // START_STICKY lets the system recreate the service after it is killed; the intent may
        // then be null, which the check above tolerates.
        return START_STICKY;
    }

    /**
     * Test-only feed that, while the meter runs, adds 15 m every second on the main looper; after
     * 100 ticks the distance is 1.5 km and the price is min + perKm * 1.5.
     */
    private void startSimulation() {
        Log.d("TaxiTest", "Simulation Mode Started");

        Handler simHandler = new Handler(Looper.getMainLooper());
        Runnable simRunnable = new Runnable() {
            @Override
            public void run() {
                if (isMeterRunning) {
                    // Har 1 soniyada 15 metr (54 km/soat tezlikda) yurayotganini imitatsiya qilamiz
                    float simulatedDistance = 15.0f;

                    // Masofa qo'shish
                    totalDistanceMeters += simulatedDistance;

                    // KM ga o'tkazish
                    float distanceKm = totalDistanceMeters / 1000.0f;

                    // Narxni qayta hisoblash
                    currentPrice = meterMinPrice + (meterPerKm * distanceKm);

                    // Saqlash
                    saveMeterData();

                    // Logga chiqarish
                    Log.d("TaxiTest", "Simulated Move: +15 meters");
                    Log.d("TaxiTest", "Total Distance: " + distanceKm + " km");
                    Log.d("TaxiTest", "Current Price: " + currentPrice + " sum");
                }
                // 1 sekunddan keyin yana ishlasin
                simHandler.postDelayed(this, 1000);
            }
        };

        // Boshlash
        simHandler.post(simRunnable);
    }

    /**
     * Resets distance and sets the price to the minimum, so a new trip always starts at the base
     * fare; clearing lastMeterLocation makes the next accepted fix the baseline rather than a
     * measured leg. Plays the alert sound once.
     */
    private void startMeter(float min, float perKm) {
        isMeterRunning = true;
        meterMinPrice = min;
        meterPerKm = perKm;
        totalDistanceMeters = 0;
        currentPrice = min;
        lastMeterLocation = null;

        // Holatni saqlash va UI ni xabardor qilish
        saveMeterData();

        playSound(false, 1);
    }

    /**
     * Stopping keeps the last distance and price in preferences so the UI can still show the final
     * fare.
     */
    private void stopMeter() {
        isMeterRunning = false;
        saveMeterData();
    }

    /**
     * Stores distance in meters but broadcasts it in km, e.g. 2500 m stored is sent as 2.5; apply
     * writes the preferences asynchronously.
     */
    private void saveMeterData() {
        SharedPreferences prefs = getSharedPreferences("DriverApp", MODE_PRIVATE);
        prefs.edit()
                .putFloat("meter_distance", totalDistanceMeters)
                .putFloat("meter_price", currentPrice)
                .putBoolean("meter_running", isMeterRunning)
                .apply();

        Intent intent = new Intent(ACTION_METER_UPDATE);
        intent.putExtra("distance", totalDistanceMeters / 1000.0f); // km
        intent.putExtra("price", currentPrice);
        intent.putExtra("is_running", isMeterRunning);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Order matters: the notification channel must exist before startForeground builds a
     * notification on it, and the service must go foreground soon after being started with
     * startForegroundService.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Serviceni o'chirib qo'ymaslik uchun WakeLock
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Taxi:DriverWakeLock");
            // Initial wake lock times out after 600000 ms (10 minutes); the poll loop renews it
            // once it lapses.
            try { wakeLock.acquire(10 * 60 * 1000L); } catch (Exception e) {}
        }

        initializeLocationManager();
        createNotificationChannel();
        startForegroundService();

        // --- SIMULYATSIYA REJIMINI YOQISH (Kod o'zgaruvchilarini to'ldirib beradi) ---
        if (IS_TEST_MODE) {
            startSimulation();
        }
        // ---------------------------------------------------------------------------

        handler = new Handler(Looper.getMainLooper());
        serviceRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick takes a 5000 ms lock when none is held; since ticks come every 4000
                // ms, the lock overlaps into the next tick and the CPU stays awake between polls.
                if (wakeLock != null && !wakeLock.isHeld()) {
                    try { wakeLock.acquire(5000L); } catch (Exception e) {}
                }

                checkServerSignal(); // Buyurtmalarni tekshirish (faqat bildirishnoma uchun)
                sendLocation();      // Lokatsiyani yuborish

                // Rescheduling at the end counts the interval from the end of this run; the
                // network work runs on its own threads so it does not delay the loop.
                handler.postDelayed(this, CHECK_INTERVAL);
            }
        };
        handler.post(serviceRunnable);
    }

    /**
     * Uses notification id 1; on Android Q and later it declares the location service type, and if
     * that call throws it retries without the type, ignoring a second failure.
     */
    private void startForegroundService() {
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Taxi Aktiv")
                .setContentText("Ishlamoqda...")
                .setSmallIcon(android.R.drawable.ic_dialog_map)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(1, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(1, notification);
            }
        } catch (Exception e) {
            try { startForeground(1, notification); } catch (Exception ex) {}
        }
    }

    /**
     * The GPS check runs even without a driver id; the server request needs one. A "wakeup" status
     * shows a toast and loops the alert; "new_order" plays it twice unless the order id matches
     * the last one notified. Non-200 replies and parse errors are dropped.
     */
    private void checkServerSignal() {
        final SharedPreferences prefs = getSharedPreferences("DriverApp", MODE_PRIVATE);
        final String driverId = prefs.getString("driver_id", null);

        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Posting to the main handler keeps writes to the meter fields on the main thread,
            // where the location listener also writes them.
            handler.post(() -> {
                Intent intent = new Intent(ACTION_GPS_DISABLED);
                sendBroadcast(intent);
                if (isMeterRunning) {
                    isMeterRunning = false;
                    saveMeterData();
                }
            });
        }

        if (driverId == null) return;

        new Thread(() -> {
            try {
                int lastNotifiedId = prefs.getInt("last_notified_order_id", -1);

                URL url = new URL(CHECK_URL + "?driver_id=" + URLEncoder.encode(driverId, "UTF-8"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);

                if (conn.getResponseCode() == 200) {
                    String response = readStream(conn.getInputStream());
                    JSONObject json = new JSONObject(response);
                    String status = json.optString("status");

                    if ("wakeup".equals(status)) {
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), "UYG'OTISH! \uD83D\uDD14", Toast.LENGTH_LONG).show());
                        playSound(true, 1);
                    } else if ("new_order".equals(status)) {
                        int orderId = json.optInt("order_id", -1);
                        // The id is remembered in preferences, so with polls every 4 seconds the
                        // same order keeps coming back yet sounds only once; -1 means no id was
                        // sent.
                        if (orderId != -1 && orderId != lastNotifiedId) {
                            prefs.edit().putInt("last_notified_order_id", orderId).apply();
                            playSound(false, 2);
                        }
                    }
                }
                conn.disconnect();
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Posts to the main thread, releases any sound still playing so only one plays at a time, and
     * raises the alarm stream to full volume.
     */
    private void playSound(boolean isLooping, int repeatCount) {
        handler.post(() -> {
            try {
                if (mediaPlayer != null) {
                    try { mediaPlayer.release(); } catch (Exception e) {}
                }

                // MediaPlayer.create returns null when the resource cannot be prepared, in which
                // case nothing plays.
                mediaPlayer = MediaPlayer.create(this, R.raw.new_order);

                if (mediaPlayer != null) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null) {
                        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVol, 0);
                    }

                    mediaPlayer.setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_ALARM)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build()
                    );
                    mediaPlayer.setLooping(isLooping);
                    mediaPlayer.start();

                    // Counts plays in the listener: with repeatCount 2 the first completion sees 1
                    // < 2 and restarts, the second sees 2 and releases the player.
                    if (!isLooping) {
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            int count = 1;
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (count < repeatCount) {
                                    count++;
                                    mp.start();
                                } else {
                                    mp.release();
                                    mediaPlayer = null;
                                }
                            }
                        });
                    } else {
                        // A looping alert is cut off after 5 seconds if it is still playing.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                        }, 5000);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Ovoz xatosi: " + e.getMessage());
            }
        });
    }

    /**
     * Copies the fix so the background thread posts a consistent pair even if the listener
     * replaces currentLocation meanwhile; failures are silently dropped and the next tick sends
     * again.
     */
    private void sendLocation() {
        SharedPreferences prefs = getSharedPreferences("DriverApp", MODE_PRIVATE);
        String driverId = prefs.getString("driver_id", null);
        if (driverId == null || currentLocation == null) return;
        final Location location = currentLocation; // both coordinates from one fix

        new Thread(() -> {
            try {
                URL url = new URL(TRACK_LOCATION_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setReadTimeout(3000);
                // Body is form-encoded; the coordinates are plain decimal numbers, so only the id
                // needs encoding.
                String params = "driver_id=" + URLEncoder.encode(driverId, "UTF-8") +
                        "&latitude=" + location.getLatitude() +
                        "&longitude=" + location.getLongitude();
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                wr.writeBytes(params);
                wr.flush();
                wr.close();
                // Reading the response code makes the connection send the request and wait for the
                // reply before disconnecting.
                conn.getResponseCode();
                conn.disconnect();
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * GPS is asked for fixes every 1 s and the network provider every 3 s, with a minimum distance
     * of 0 so every fix is delivered. Without the fine location permission nothing is registered,
     * so no position is posted and the meter gains no distance.
     */
    private void initializeLocationManager() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, locationListener);
            } else {
                Log.w(TAG, "Location permission is NOT granted");
            }
        } catch (Exception e) {
            Log.e(TAG, "Location permission error: " + e.getMessage());
        }
    }

    /**
     * Filters fixes before they count: accuracy worse than 100 m is ignored, and a jump over 1000
     * m only moves the reference point. E.g. two fixes 40 m apart add 40 m; at 1.5 km with min
     * 5000 and perKm 2000 the price is 5000 + 2000 * 1.5 = 8000.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // In test mode real fixes are ignored so they do not add to the simulated distance.
            if (IS_TEST_MODE) return;

            // 1. Aniqlik: 100 metrdan yomon nuqtalar hisobga olinmaydi
            if (location.getAccuracy() <= 100) {

                currentLocation = location;

                if (isMeterRunning) {
                    if (lastMeterLocation != null) {
                        float dist = lastMeterLocation.distanceTo(location);

                        // 2. Sakrashni filtrlash: 1000 metrdan katta sakrash e'tiborsiz qoldiriladi
                        if (dist > 1000) {
                            // Katta sakrash - masofaga qo'shilmaydi; later fixes are measured from it
                            lastMeterLocation = location;
                        } else {
                            // Faqat "kichik" va "aqlli" sakrashlarni masofaga qo'shamiz
                            totalDistanceMeters += dist;

                            // KM ga o'tkazish
                            float distanceKm = totalDistanceMeters / 1000.0f;

                            // Narxni hisoblash
                            currentPrice = meterMinPrice + (meterPerKm * distanceKm);

                            // Saqlash
                            saveMeterData();

                            // Joriy lokatsiyani yangilaymiz
                            lastMeterLocation = location;
                        }
                    } else {
                        // 3. Birinchi nuqta (Start)
                        lastMeterLocation = location;
                    }
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {
            // Only losing the GPS provider stops the meter; the network provider turning off is
            // ignored.
            if (!LocationManager.GPS_PROVIDER.equals(provider)) return;
            Toast.makeText(getApplicationContext(), "GPS o'chdi, iltimos yoqing!", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(ACTION_GPS_DISABLED);
            sendBroadcast(intent);
            if (isMeterRunning) {
                isMeterRunning = false;
                saveMeterData();
            }
        }
    };

    /**
     * Joins lines without their line breaks, which is enough for the single JSON object the poll
     * expects.
     */
    private String readStream(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }
        return result.toString();
    }

    /**
     * Channels exist only on Android O and later; high importance lets the foreground notification
     * show prominently.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Taxi Driver Service",
                    NotificationManager.IMPORTANCE_HIGH
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) manager.createNotificationChannel(serviceChannel);
        }
    }

    /**
     * Stops the poll loop, releases the wake lock and any sound, and unregisters the location
     * listener so no fixes arrive after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) handler.removeCallbacks(serviceRunnable);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        if (mediaPlayer != null) mediaPlayer.release();
        if (locationManager != null) {
            try { locationManager.removeUpdates(locationListener); } catch (Exception e){}
        }
    }
}
