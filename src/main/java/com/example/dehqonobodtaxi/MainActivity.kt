/*
 * Hosts the driver web page in a WebView and links it to NotificationService, which runs the
 * taximeter in the background. Page scripts call the "Android" bridge to store the driver id and
 * to send start, stop, pause and resume intents to the service. Broadcasts with the METER_UPDATE
 * and GPS_DISABLED actions reach meterReceiver, which pushes the values into the page with
 * evaluateJavascript. The receiver is registered in onResume and removed in onPause, so the page
 * gets updates only while the activity is in the foreground. The service starts once all requested
 * permissions are granted, or whenever the page saves a driver id.
 */
package com.example.dehqonobodtaxi

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate. onResume, which registers the receiver that uses it, always runs after
     * onCreate, so the receiver never sees it uninitialised.
     */
    lateinit var webView: WebView
    private val DRIVER_LOGIN_URL = "https://driver.example/driver_login.php"

    /**
     * Missing extras fall back to 0 and false, so an update without data shows a zero distance and
     * a zero price.
     */
    private val meterReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                "com.example.dehqonobodtaxi.METER_UPDATE" -> {
                    val distance = intent.getFloatExtra("distance", 0f)
                    val price = intent.getFloatExtra("price", 0f)
                    val isRunning = intent.getBooleanExtra("is_running", false)

                    // Posting queues the script on the WebView's UI thread. The script calls the
                    // page's Taximeter.updateFromNative with the raw Float and Boolean values when
                    // it exists. Otherwise it writes preformatted text straight into the display
                    // elements, falling back from the price id to a class selector.
                    webView.post {
                        // String.format uses the default locale. For example, price 12345.6 gives
                        // "12346 so'm" and distance 3.456 gives "3.46 km", though the decimal
                        // separator may be a comma in some locales.
                        val priceText = String.format("%.0f so'm", price)
                        val distText = String.format("%.2f km", distance)
                        // Ilovadagi Javascript kodini yangilash; funksiya bo'lmasa elementlar to'g'ridan-to'g'ri o'zgartiriladi
                        val jsCode = """
                            javascript:(function() {
                                try {
                                    // 1. Agar rasmiy funksiya bor bo'lsa, shuni ishlatamiz
                                    if (window.Taximeter && window.Taximeter.updateFromNative) {
                                        window.Taximeter.updateFromNative($distance, $price, $isRunning);
                                    } else {
                                        // 2. Agar yo'q bo'lsa (kesh muammosi), to'g'ridan-to'g'ri elementlarni o'zgartiramiz
                                        var priceEl = document.getElementById('local-price-display');
                                        if (!priceEl) priceEl = document.querySelector('.trip-price-main');
                                        if (priceEl) priceEl.innerText = "$priceText";
                                        
                                        var distEl = document.getElementById('local-distance-display');
                                        if (distEl) distEl.innerText = '$distText';
                                    }
                                } catch(e) { console.error('Update Error:', e); }
                            })();
                        """
                        webView.evaluateJavascript(jsCode, null)
                    }
                }
                "com.example.dehqonobodtaxi.GPS_DISABLED" -> {
                    webView.post {
                        // The page hook is called only if the page defines it, so a page without
                        // it ignores the broadcast.
                        webView.evaluateJavascript("javascript:if(window.onGpsDisabled){ window.onGpsDisabled(); }", null)
                    }
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // Keeps the screen from sleeping while this activity's window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        webView = findViewById(R.id.webView)

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookies are enabled per WebView, so the call needs the webView instance
        // found just above.
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        // Flushing writes the cookie store to persistent storage, so a login session survives a
        // process restart.
        cookieManager.flush()

        // Together with LOAD_NO_CACHE below, this makes every activity creation fetch the page
        // from the network, with no stored copy.
        webView.clearCache(true)
        webView.clearHistory()

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        webView.apply {
            isFocusable = true
            isFocusableInTouchMode = true
        }

        webView.webChromeClient = WebChromeClient()
        // Both shouldOverrideUrlLoading overloads go through handleSpecialUrls. Older platform
        // versions call the String one and newer versions call the WebResourceRequest one.
        webView.webViewClient = object : WebViewClient() {
            
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleSpecialUrls(url)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleSpecialUrls(request?.url?.toString())
            }

            // tel: opens the dialer and geo: opens any app that handles map URIs. Both return true
            // so the WebView does not try to load the URI itself, even when no app handles it and
            // the exception is ignored. All other URLs return false and load normally.
            private fun handleSpecialUrls(url: String?): Boolean {
                if (url == null) return false
                if (url.startsWith("tel:")) {
                    try { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url))) } catch (e: ActivityNotFoundException) {}
                    return true
                }
                if (url.startsWith("geo:")) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: ActivityNotFoundException) {}
                    return true
                }
                return false
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Persists any cookies the finished page has set.
                CookieManager.getInstance().flush()
            }
        }

        // Page scripts reach the bridge as window.Android. Its methods run on a WebView background
        // thread, not the UI thread.
        webView.addJavascriptInterface(WebAppInterface(this), "Android")

        // A recreated activity gets back the page saved in onSaveInstanceState.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            // restoreState returns null when the bundle holds no WebView state, and then the login
            // page loads instead.
            webView.loadUrl(DRIVER_LOGIN_URL)
        }
        
        checkPermissionsAndStart()
    }

    /**
     * saveState stores the WebView's history for restoreState in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * Android 8+ needs startForegroundService to start a service from the app. An exception from
     * either call is logged and ignored.
     */
    private fun startNotificationService() {
        val serviceIntent = Intent(this, NotificationService::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error starting service: ${e.message}")
        }
    }

    /**
     * Requests only the permissions still missing, under request code 1. Example: on Android 13
     * with location granted but notifications not, only POST_NOTIFICATIONS is requested. If
     * nothing is missing, the service starts at once.
     */
    private fun checkPermissionsAndStart() {
        // Lokatsiya ruxsatlari
        val permissions = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        // Android 13+ uchun Bildirishnoma ruxsati
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        val missingPermissions = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), 1)
        } else {
            startNotificationService()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Matches the request code used in checkPermissionsAndStart.
        if (requestCode == 1) {
            // Agar barcha ruxsatlar berilgan bo'lsa, servisni ishga tushiramiz
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                startNotificationService()
            } else {
                // When any permission is denied, the service is not started here. Only the GPS
                // prompt may appear.
                checkGpsStatus()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The GPS check runs every time the activity returns to the foreground, so the dialog can
        // appear again on each resume.
        checkGpsStatus()
        val filter = IntentFilter().apply {
            addAction("com.example.dehqonobodtaxi.METER_UPDATE")
            addAction("com.example.dehqonobodtaxi.GPS_DISABLED")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to this receiver.
            registerReceiver(meterReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(meterReceiver, filter)
        }
    }

    private fun checkGpsStatus() {
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked. Network location being on does not stop the dialog.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                AlertDialog.Builder(this)
                    .setTitle("GPS o'chirilgan")
                    .setMessage("Iltimos, taksometr ishlashi uchun GPS ni yoqing.")
                    .setPositiveButton("Sozlamalar") { _, _ ->
                        startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                    .setNegativeButton("Yopish", null)
                    .show()
            } catch (e: Exception) {}
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume. The exception is ignored when the receiver is
        // not registered.
        try { unregisterReceiver(meterReceiver) } catch (e: IllegalArgumentException) {}
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back steps through the WebView's history first and leaves the activity only when there
        // is no earlier page.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    /**
     * Holds the MainActivity itself rather than a plain Context. A Kotlin nested class can call
     * its outer class's private startNotificationService.
     */
    class WebAppInterface(private val mContext: MainActivity) {
        
        @JavascriptInterface
        fun saveDriverId(driverId: String) {
            val sharedPref = mContext.getSharedPreferences("DriverApp", Context.MODE_PRIVATE)
            // apply() writes asynchronously. The value is stored under the DriverApp preferences
            // with the key driver_id.
            sharedPref.edit().putString("driver_id", driverId).apply()
            // Called on every save. Starting an already running service delivers another start
            // command to it instead of creating a second instance.
            mContext.startNotificationService()
        }

        @JavascriptInterface
        fun setWebViewString(message: String) {
            // "LOGIN_CHECK" and empty strings are not treated as a driver id; "LOGIN_SUCCESS:<id>" keeps <id>.
            if (message.isNotEmpty() && message != "LOGIN_CHECK") {
                // Any other non-empty message is saved unchanged, so "abc" is stored as "abc",
                // while "LOGIN_SUCCESS:42" is stored as "42".
                saveDriverId(message.removePrefix("LOGIN_SUCCESS:"))
            }
        }

        @JavascriptInterface
        fun startMeter(minPrice: String, pricePerKm: String) {
            val intent = Intent(mContext, NotificationService::class.java).apply {
                action = "com.example.dehqonobodtaxi.START_METER"
                // A NumberFormatException from either value resets both to 0. Example: "5000" and
                // "x" first put min_price 5000, then the catch overwrites it with 0.
                try {
                    putExtra("min_price", minPrice.toFloat())
                    putExtra("per_km", pricePerKm.toFloat())
                } catch (e: Exception) {
                    putExtra("min_price", 0f)
                    putExtra("per_km", 0f)
                }
            }
            // Meter commands reach the service as start intents carrying an action. The same call
            // starts the service if it is not yet running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mContext.startForegroundService(intent) else mContext.startService(intent)
        }

        @JavascriptInterface
        fun stopMeter() {
            // Sends no extras. The service tells stop, pause and resume apart only by the intent
            // action.
            val intent = Intent(mContext, NotificationService::class.java).apply { action = "com.example.dehqonobodtaxi.STOP_METER" }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mContext.startForegroundService(intent) else mContext.startService(intent)
        }

        @JavascriptInterface
        fun pauseMeter() {
            val intent = Intent(mContext, NotificationService::class.java).apply { action = "com.example.dehqonobodtaxi.PAUSE_METER" }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mContext.startForegroundService(intent) else mContext.startService(intent)
        }

        @JavascriptInterface
        fun resumeMeter() {
            val intent = Intent(mContext, NotificationService::class.java).apply { action = "com.example.dehqonobodtaxi.RESUME_METER" }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mContext.startForegroundService(intent) else mContext.startService(intent)
        }
    }
}
