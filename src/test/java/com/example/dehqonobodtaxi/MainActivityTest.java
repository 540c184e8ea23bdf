/*
 * Checks MainActivity under Robolectric by launching it through launch, which sets permission
 * grants and the GPS provider state before the activity is set up. Each test then reads what the
 * activity handed on: the shadow WebView shows the URL it loaded, the script it evaluated and the
 * object registered as "Android", and the shadow application records each service intent started.
 * No test runs the service itself, only the intents sent to it. PERMISSIONS is shared with
 * NotificationServiceTest and AppLauncher so all of them grant the same set.
 */
package com.example.dehqonobodtaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Order matters: the permission-result test lines its result arrays up with these three
     * entries, so the denial in {g, d, g} falls on coarse location.
     */
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants and GPS state must be in place before setup(), because setup runs the activity
     * through create, start and resume, where they are checked. With granted false nothing is
     * granted, so the activity has to ask for permission.
     */
    ActivityController<MainActivity> launch(boolean granted, boolean gps) {
        if (granted) shadowOf(app).grantPermissions(PERMISSIONS);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    /**
     * A fresh start must load the login page; a recreate must bring back the page that was showing
     * instead of loading the login page again.
     */
    @Test
    public void opensDriverSiteOnFreshStartOnly() {
        ActivityController<MainActivity> controller = launch(true, true);
        MainActivity activity = controller.get();
        assertEquals("https://driver.example/driver_login.php", web(activity).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(web(activity).getJavascriptInterface("Android") instanceof MainActivity.WebAppInterface);

        // recreated (a turn of the phone): the page that was open comes back
        web(activity).pushEntryToHistory("https://driver.example/orders.php");
        // recreate() destroys the activity and builds a new one from its saved state, so the
        // pushed orders.php entry has to survive that round trip.
        MainActivity recreated = controller.recreate().get();
        assertEquals("https://driver.example/orders.php", recreated.webView.getUrl());
    }

    @Test
    public void permissionsAllGrantedStartServiceAnyRefusedDoesNot() {
        // Nothing is granted and GPS is off, so the activity asks once with request code 1 for all
        // three permissions and starts no service yet.
        MainActivity activity = launch(false, false).get();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        assertNull(shadowOf(app).getNextStartedService());

        // Clears earlier dialogs, such as the GPS one this launch shows, so the next check sees
        // only a dialog raised by the refusal.
        ShadowAlertDialog.reset();
        int g = PackageManager.PERMISSION_GRANTED, d = PackageManager.PERMISSION_DENIED;
        // One refusal, coarse location here, is enough to hold the service back and show a dialog.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {g, d, g});
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Only with all three granted does NotificationService get its start intent.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {g, g, g});
        assertEquals(NotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void gpsOffPromptsForSettings() {
        // Permissions are granted but GPS is off, so the activity must show the GPS dialog. idle()
        // runs the click's posted work before the started activity is checked.
        ActivityController<MainActivity> controller = launch(true, false);
        MainActivity activity = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS o'chirilgan", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Pausing and resuming must show the dialog again while GPS stays off, and its negative
        // button "Yopish" must close it.
        controller.pause().resume();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yopish", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    /**
     * Uses the deprecated String overload of shouldOverrideUrlLoading. A tel: link becomes
     * ACTION_DIAL with the same URI, and a geo: link becomes ACTION_VIEW. An https link returns
     * false with nothing started, so the WebView loads it itself.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void telAndGeoLinksLeaveTheWebView() {
        MainActivity activity = launch(true, true).get();
        WebViewClient client = web(activity).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:+998901234567"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+998901234567", dial.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "geo:40.1,65.2"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://driver.example/orders.php"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void backStepsThroughHistoryThenLeaves() {
        // With two entries pushed, the first back press must step the WebView back once and keep
        // the activity. The second must finish the activity.
        MainActivity activity = launch(true, true).get();
        web(activity).pushEntryToHistory("https://driver.example/orders.php");
        web(activity).pushEntryToHistory("https://driver.example/order.php?id=1");
        activity.onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void meterCommandsReachTheService() {
        MainActivity activity = launch(true, true).get();
        // Launching with permissions granted has already started the service, so clearing leaves
        // only the intents the page calls cause.
        shadowOf(app).clearStartedServices();
        MainActivity.WebAppInterface page = (MainActivity.WebAppInterface) web(activity).getJavascriptInterface("Android");

        // The page passes numbers as strings; "2000.5" must arrive as 2000.5f in per_km.
        page.startMeter("5000", "2000.5");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.ACTION_START_METER, start.getAction());
        assertEquals(5000f, start.getFloatExtra("min_price", -1), 0);
        assertEquals(2000.5f, start.getFloatExtra("per_km", -1), 0);

        // "12,5" does not parse, and the test expects both extras to be 0, not only per_km.
        page.startMeter("5000", "12,5");
        start = shadowOf(app).getNextStartedService();
        assertEquals(0f, start.getFloatExtra("min_price", -1), 0);
        assertEquals(0f, start.getFloatExtra("per_km", -1), 0);

        page.pauseMeter();
        assertEquals(NotificationService.ACTION_PAUSE_METER, shadowOf(app).getNextStartedService().getAction());
        page.resumeMeter();
        assertEquals(NotificationService.ACTION_RESUME_METER, shadowOf(app).getNextStartedService().getAction());
        page.stopMeter();
        assertEquals(NotificationService.ACTION_STOP_METER, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void driverLoginKeepsIdAndStartsService() {
        MainActivity activity = launch(true, true).get();
        shadowOf(app).clearStartedServices();
        MainActivity.WebAppInterface page = (MainActivity.WebAppInterface) web(activity).getJavascriptInterface("Android");
        SharedPreferences prefs = app.getSharedPreferences("DriverApp", Context.MODE_PRIVATE);

        // saveDriverId and setWebViewString both store driver_id. "LOGIN_SUCCESS:9" stores only
        // the part after the colon, 9. Each of these three calls starts the service once, as the
        // loop below counts.
        page.saveDriverId("7");
        assertEquals("7", prefs.getString("driver_id", null));
        page.setWebViewString("8");
        assertEquals("8", prefs.getString("driver_id", null));
        page.setWebViewString("LOGIN_SUCCESS:9");
        assertEquals("9", prefs.getString("driver_id", null));
        for (int i = 0; i < 3; i++) {
            assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }

        // "LOGIN_CHECK" and the empty string must leave the stored id at 9 and start no service.
        page.setWebViewString("LOGIN_CHECK");
        page.setWebViewString("");
        assertEquals("9", prefs.getString("driver_id", null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void meterUpdateReachesThePage() {
        // The activity's receiver turns the meter broadcast into one script. The values go in as
        // Java prints them (8000f becomes 8000.0), while the shown price drops the decimals and
        // adds "so'm".
        MainActivity activity = launch(true, true).get();
        app.sendBroadcast(new Intent(NotificationService.ACTION_METER_UPDATE)
                .putExtra("distance", 1.5f).putExtra("price", 8000f).putExtra("is_running", true));
        shadowOf(Looper.getMainLooper()).idle();
        String script = web(activity).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("window.Taximeter.updateFromNative(1.5, 8000.0, true);"));
        assertTrue(script, script.contains("priceEl.innerText = \"8000 so'm\";"));
    }
}
