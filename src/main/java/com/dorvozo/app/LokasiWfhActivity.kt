/*
 * Lets a signed-in user register a home point for Friday work-from-home attendance. On start it
 * asks the server whether a point is already stored. If not, btnDaftar starts a location fix that
 * must be recent, no worse than 50 m accuracy and not mocked. The fix is then shown on a Leaflet
 * map inside a WebView, where the pin may be moved up to 50 m; the AndroidMap bridge reports each
 * move back. lokasiGpsAwal, lokasiMenungguSimpan and pratinjauEmulator decide what both buttons
 * do, and once the confirmation box is ticked the same button sends the point with Retrofit.
 */
package com.dorvozo.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.dorvozo.app.api.LokasiWfhRequest
import com.dorvozo.app.api.LokasiWfhResponse
import com.dorvozo.app.api.RetrofitClient

import java.util.Locale

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LokasiWfhActivity : AppCompatActivity() {

    /**
     * Lazy, so the system service is looked up only when the first location request or
     * stopLocation call needs it.
     */
    private val locationManager by lazy {
        getSystemService(LOCATION_SERVICE) as LocationManager
    }
    /**
     * Bound to the main looper, so timeoutLokasi runs on the UI thread and can touch views
     * directly.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The one callback currently registered for updates. onLocationChanged compares itself to this
     * by identity and ignores any delivery once it has been replaced or cleared.
     */
    private var listener: LocationListener? = null
    /**
     * Kept only so onDestroy can cancel the save request; its onFailure then returns early because
     * the call is marked canceled.
     */
    private var registerCall: Call<LokasiWfhResponse>? = null
    /**
     * Replaced on every muatStatus call after the previous one is canceled, so only the newest
     * status response updates the screen.
     */
    private var statusCall: Call<LokasiWfhResponse>? = null

    /**
     * The accepted GPS fix, copied and never moved. PetaBridge measures the 50 m limit from it and
     * takes accuracy and time from it for every picked point.
     */
    private var lokasiGpsAwal: Location? = null
    /**
     * The point awaiting saving. When it is non-null, btnDaftar submits instead of searching and
     * btnKembali discards instead of closing the screen.
     */
    private var lokasiMenungguSimpan: Location? = null
    /**
     * True while a debug build on an emulator shows a fix for preview only. In that state the
     * checkbox listener never enables the save button.
     */
    private var pratinjauEmulator = false

    private lateinit var tvStatus: TextView
    private lateinit var tvInfoPeta: TextView
    private lateinit var peta: WebView
    private lateinit var progressLokasi: ProgressBar
    private lateinit var kartuPeta: LinearLayout
    private lateinit var checkKonfirmasi: CheckBox
    private lateinit var btnDaftar: Button
    private lateinit var btnKembali: Button

    /**
     * Posted 30 s after live updates start and removed by stopLocation, so it fires only when no
     * update passed the checks in that time. It unregisters the listener and offers a retry.
     */
    private val timeoutLokasi = Runnable {
        stopLocation()
        progressLokasi.visibility = View.GONE
        tvStatus.text = "GPS belum akurat dalam 30 detik. Coba lagi di area yang lebih terbuka."
        btnDaftar.isEnabled = true
        btnDaftar.text = "Ambil titik GPS"
    }

    /**
     * Registered as a field because activity result launchers must be created before the activity
     * is started.
     */
    private val requestPermission =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val fineDiberikan = result[Manifest.permission.ACCESS_FINE_LOCATION] == true
                    || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            val coarseDiberikan = result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
                    || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            // Only precise location continues. Coarse alone gets its own message, because the fix
            // must reach 50 m accuracy.
            if (fineDiberikan) {
                ambilLokasi()
            } else {
                progressLokasi.visibility = View.GONE
                tvStatus.text =
                    if (coarseDiberikan) {
                        "Lokasi perkiraan saja belum cukup. Izinkan lokasi presisi untuk mengambil titik rumah."
                    } else {
                        "Izinkan akses lokasi presisi untuk mengambil titik rumah."
                    }
                btnDaftar.isEnabled = true
                btnDaftar.text = "Coba lagi"
            }
        }

    /**
     * UiKit.prepare runs before any view is built, and muatStatus runs after, because its
     * callbacks write to tvStatus and btnDaftar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiKit.prepare(this)
        buatTampilan()
        muatStatus()
    }

    private fun buatTampilan() {
        tvStatus = TextView(this).apply {
            text = "Memeriksa status..."
            textSize = 14f
            UiKit.body(this)
            setLineSpacing(dp(4).toFloat(), 1.08f)
        }

        // The map page runs Leaflet scripts and calls back into the app, so JavaScript is enabled.
        // DOM storage is enabled as well.
        peta = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Appends an app identifier to the default agent string, which is sent with the map
            // tile requests.
            settings.userAgentString =
                settings.userAgentString + " DorvoZo/1.0 (com.dorvozo.app)"
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest?
                ): Boolean {
                    val uri = request?.url ?: return true
                    if (uri.host == "www.openstreetmap.org" && uri.path == "/copyright") {
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
                    return true
                }
            }
            // The name AndroidMap must match the object the page script calls in pilih. Without
            // it, map taps never reach pilihTitik.
            addJavascriptInterface(PetaBridge(), "AndroidMap")
            setBackgroundColor(android.graphics.Color.WHITE)
        }

        tvInfoPeta = TextView(this).apply {
            textSize = 12f
            UiKit.body(this)
            setPadding(dp(12), dp(10), dp(12), dp(10))
            setLineSpacing(dp(3).toFloat(), 1.05f)
        }

        progressLokasi = ProgressBar(
            this,
            null,
            android.R.attr.progressBarStyleSmall
        ).apply {
            isIndeterminate = true
            visibility = View.GONE
            indeterminateTintList = android.content.res.ColorStateList.valueOf(UiKit.primary)
        }

        kartuPeta = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = UiKit.shape(this@LokasiWfhActivity, UiKit.surface, 18, UiKit.border)
            elevation = dp(3).toFloat()
            clipToOutline = true
            visibility = View.GONE
            addView(TextView(this@LokasiWfhActivity).apply {
                text = "Pilih titik di peta"
                textSize = 15f
                typeface = UiKit.typeface(this@LokasiWfhActivity, 600)
                setTextColor(UiKit.text)
                setPadding(dp(14), dp(13), dp(14), dp(8))
            })
            // Map height is 36 % of the screen height, clamped to 180..300 dp. For example, a 640
            // dp tall screen gives 230.4, so 230 dp; a 900 dp screen gives 324, capped to 300.
            val tinggiPeta = (resources.configuration.screenHeightDp * 0.36f)
                .toInt()
                .coerceIn(180, 300)
            addView(peta, LinearLayout.LayoutParams(MATCH_PARENT, dp(tinggiPeta)))
            addView(tvInfoPeta)
        }

        btnDaftar = Button(this).apply {
            text = "Ambil titik GPS"
            UiKit.primary(this)
            // Stays disabled until muatStatus learns whether a point is already stored.
            isEnabled = false
            setOnClickListener {
                // One button, two steps: with no pending point it starts permission and location
                // lookup, otherwise it submits the pending point.
                val target = lokasiMenungguSimpan
                if (target == null) {
                    periksaIzinDanAmbilLokasi()
                } else {
                    kirimLokasi(target)
                }
            }
        }

        checkKonfirmasi = CheckBox(this).apply {
            text = "Saya sedang berada di rumah dan menggunakan GPS asli."
            textSize = 13f
            setTextColor(UiKit.text)
            typeface = UiKit.typeface(this@LokasiWfhActivity, 500)
            buttonTintList = android.content.res.ColorStateList.valueOf(UiKit.primary)
            setPadding(dp(4), dp(5), dp(4), dp(5))
            minimumHeight = dp(48)
            visibility = View.GONE
            // Ticking the box enables saving only when a point is pending and it is not an
            // emulator preview. Clearing the box, including the programmatic resets elsewhere,
            // disables the button again.
            setOnCheckedChangeListener { _, checked ->
                if (lokasiMenungguSimpan != null && !pratinjauEmulator) {
                    btnDaftar.isEnabled = checked
                }
            }
        }

        btnKembali = Button(this).apply {
            text = "Kembali"
            UiKit.secondary(this)
            // With nothing pending the button closes the screen. Otherwise it discards the picked
            // point and all preview state, then starts a fresh fix.
            setOnClickListener {
                if (lokasiMenungguSimpan == null) {
                    finish()
                    return@setOnClickListener
                }
                // Hapus titik yang belum disimpan lalu mulai GPS baru.
                lokasiMenungguSimpan = null
                lokasiGpsAwal = null
                pratinjauEmulator = false
                checkKonfirmasi.isChecked = false
                checkKonfirmasi.visibility = View.GONE
                // Undoes the disabled, dimmed look applied to the map after a successful save.
                peta.isEnabled = true
                peta.alpha = 1f
                kartuPeta.visibility = View.GONE
                text = "Kembali"
                btnDaftar.text = "Ambil titik rumah"
                periksaIzinDanAmbilLokasi()
            }
        }

        // Content width is the screen width capped at 640 dp, minus 80 dp of padding, then scaled
        // down by the font scale. For example, a 360 dp screen at font scale 1.0 gives 280 and
        // stays horizontal; at 1.15 it gives about 243, under 260, so icon and title stack
        // vertically.
        val contentWidthDp =
            resources.configuration.screenWidthDp.coerceAtMost(640) - 80
        val compactLayout = (contentWidthDp / resources.configuration.fontScale) < 260
        val header = LinearLayout(this).apply {
            orientation = if (compactLayout) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
            background = UiKit.shape(this@LokasiWfhActivity, UiKit.surface, 22)
            elevation = dp(4).toFloat()

            addView(TextView(this@LokasiWfhActivity).apply {
                text = "\u2316"
                textSize = 27f
                gravity = Gravity.CENTER
                minimumWidth = dp(56)
                minimumHeight = dp(56)
                setPadding(dp(8), dp(8), dp(8), dp(8))
                setTextColor(UiKit.primary)
                background = UiKit.shape(this@LokasiWfhActivity, UiKit.primarySoft, 18)
            }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                if (compactLayout) bottomMargin = dp(12) else marginEnd = dp(14)
            })

            addView(LinearLayout(this@LokasiWfhActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(this@LokasiWfhActivity).apply {
                    text = "Lokasi WFH"
                    textSize = 22f
                    typeface = UiKit.typeface(this@LokasiWfhActivity, 700)
                    setTextColor(UiKit.text)
                    includeFontPadding = false
                })
                addView(TextView(this@LokasiWfhActivity).apply {
                    text = "Simpan titik rumah untuk absensi setiap Jumat."
                    textSize = 13f
                    UiKit.body(this)
                    setLineSpacing(dp(3).toFloat(), 1.05f)
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    topMargin = dp(6)
                })
            }, LinearLayout.LayoutParams(if (compactLayout) MATCH_PARENT else 0, WRAP_CONTENT, if (compactLayout) 0f else 1f))
        }

        val info = TextView(this).apply {
            text = "Daftar sekali saat berada di rumah. Absensi berlaku dalam radius 100 m."
            textSize = 14f
            UiKit.card(this, UiKit.primarySoft)
            setPadding(dp(16), dp(16), dp(16), dp(16))
            setLineSpacing(dp(4).toFloat(), 1.08f)
        }

        val statusCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(15), dp(16), dp(15))
            background = UiKit.shape(this@LokasiWfhActivity, UiKit.surface, 18, UiKit.border)
            elevation = dp(2).toFloat()
            addView(TextView(this@LokasiWfhActivity).apply {
                text = "Status lokasi"
                textSize = 11f
                typeface = UiKit.typeface(this@LokasiWfhActivity, 600)
                setTextColor(UiKit.primary)
                letterSpacing = 0.06f
            }, lebar(dp(7)))
            addView(LinearLayout(this@LokasiWfhActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(progressLokasi, LinearLayout.LayoutParams(dp(22), dp(22)).apply {
                    marginEnd = dp(10)
                })
                addView(
                    tvStatus,
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)
                )
            })
        }

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            setPadding(dp(22), dp(22), dp(22), dp(32))
            addView(header, lebar(dp(18)))
            addView(info, lebar(dp(16)))
            addView(kartuPeta, lebar(dp(16)))
            addView(checkKonfirmasi, lebar(dp(8)))
            addView(statusCard, lebar(dp(22)))
            addView(btnDaftar, lebar(dp(10)))
            addView(btnKembali, lebar(0))
        }

        // The decoration view is added first, so it sits behind the scrolling content and does not
        // scroll with it.
        val content = FrameLayout(this).apply {
            setBackgroundColor(UiKit.screen)
            clipChildren = false
            clipToPadding = false
            addView(
                WireframeDecorationView(this@LokasiWfhActivity),
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            )
            addView(
                ScrollView(this@LokasiWfhActivity).apply {
                    isFillViewport = true
                    clipChildren = false
                    clipToPadding = false
                    addView(root)
                },
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            )
        }

        UiKit.setContentView(this, content)
    }

    /**
     * Location lookup needs only the precise permission. Coarse is requested together with it so
     * the dialog can offer both and the callback can word its message.
     */
    private fun periksaIzinDanAmbilLokasi() {
        val fineGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (fineGranted) {
            ambilLokasi()
            return
        }

        requestPermission.launch(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        )
    }

    /**
     * The lint check is suppressed because permission is checked again inside the try block, and a
     * SecurityException is caught if it is missing anyway.
     */
    @SuppressLint("MissingPermission")
    private fun ambilLokasi() {
        // Clears any earlier listener and timeout first, so at most one search runs and an old
        // timeout cannot end the new one.
        stopLocation()
        checkKonfirmasi.isChecked = false
        checkKonfirmasi.visibility = View.GONE
        progressLokasi.visibility = View.VISIBLE
        btnDaftar.isEnabled = false
        btnDaftar.text = "Mencari GPS…"
        tvStatus.text = "Mencari titik GPS berakurasi tinggi. Tunggu sebentar..."

        val callback = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Ignores late deliveries from a listener that has already been replaced or
                // cleared, and any delivery after the screen starts closing.
                if (listener !== this || isFinishing || isDestroyed) return

                // Fix age on the monotonic boot clock, which wall-clock changes cannot shift. A
                // fix taken 45 s ago gives 45000 ms and is dropped silently.
                val elapsedMs =
                    (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L
                if (elapsedMs !in 0..30_000L) return

                // Build debug di emulator hanya boleh menampilkan pratinjau, tidak menyimpan.
                val emulator = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
                        berjalanDiEmulator()
                if (emulator) {
                    stopLocation()
                    progressLokasi.visibility = View.GONE
                    tampilkanPratinjauEmulator(location)
                    return
                }

                // Checked before accuracy, so a mocked update ends the search at once instead of
                // waiting for a better fix.
                if (isMockLocation(location)) {
                    stopLocation()
                    progressLokasi.visibility = View.GONE
                    tvStatus.text = "Lokasi palsu terdeteksi. Matikan aplikasi pengubah lokasi."
                    btnDaftar.isEnabled = true
                    btnDaftar.text = "Coba lagi"
                    return
                }

                // A fix without accuracy, or worse than 50 m, keeps the listener running and only
                // reports progress. For example, ±120 m shows the figure and waits for the next
                // update.
                if (!location.hasAccuracy() || location.accuracy > 50f) {
                    tvStatus.text =
                        "Akurasi GPS ±${location.accuracy.toInt()} m. Mencari titik dengan batas 50 m..."
                    return
                }

                // Stopped before the time check, so one accurate fix ends the search either way.
                stopLocation()

                // Wall-clock age allows the fix to be up to 30 s ahead of or 120 s behind the
                // device clock. Outside that range it is rejected and a retry is offered.
                val ageMs = System.currentTimeMillis() - location.time
                if (ageMs !in -30_000..120_000) {
                    progressLokasi.visibility = View.GONE
                    tvStatus.text = "Waktu lokasi tidak valid. Coba lagi."
                    btnDaftar.isEnabled = true
                    btnDaftar.text = "Coba lagi"
                    return
                }

                konfirmasiLokasi(location)
            }

            @Deprecated("Legacy Android callback")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }

        try {
            val fineGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            val coarseGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            // GPS is used only with the precise permission. The network provider is used with
            // either permission, so a device with GPS switched off can still try network fixes.
            val providers = buildList {
                if (fineGranted && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    add(LocationManager.GPS_PROVIDER)
                }
                if ((fineGranted || coarseGranted) &&
                    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ) {
                    add(LocationManager.NETWORK_PROVIDER)
                }
            }

            if (providers.isEmpty()) {
                progressLokasi.visibility = View.GONE
                tvStatus.text = "Aktifkan lokasi HP lalu coba lagi."
                btnDaftar.isEnabled = true
                btnDaftar.text = "Coba lagi"
                return
            }

            // Must be set before the cached fix is replayed below. Otherwise the identity check at
            // the top of onLocationChanged would discard it.
            listener = callback
            // Takes the last known fix from each provider, applies the same age, accuracy, clock
            // and mock rules as live updates, and keeps the most accurate. A provider that throws
            // is simply skipped.
            val cachedKandidat = providers
                .mapNotNull { provider ->
                    runCatching { locationManager.getLastKnownLocation(provider) }.getOrNull()
                }
                .filter { location ->
                    val elapsedMs =
                        (SystemClock.elapsedRealtimeNanos() - location.elapsedRealtimeNanos) / 1_000_000L
                    val ageMs = System.currentTimeMillis() - location.time
                    elapsedMs in 0..30_000L &&
                            location.hasAccuracy() &&
                            location.accuracy <= 50f &&
                            ageMs in -30_000..120_000 &&
                            !isMockLocation(location)
                }
                .minByOrNull { it.accuracy }
            if (cachedKandidat != null) {
                callback.onLocationChanged(cachedKandidat)
                // A cached fix that reached confirmation or preview leaves a pending point, so no
                // live updates or timeout are started.
                if (lokasiMenungguSimpan != null) return
            }
            // Requests an update every second from each provider with no minimum distance,
            // delivered on the main looper so the callback can change views.
            providers.forEach { provider ->
                locationManager.requestLocationUpdates(
                    provider,
                    1_000L,
                    0f,
                    callback,
                    Looper.getMainLooper()
                )
            }
            handler.postDelayed(timeoutLokasi, 30_000L)
        } catch (e: SecurityException) {
            stopLocation()
            progressLokasi.visibility = View.GONE
            tvStatus.text = "Izinkan akses lokasi presisi, lalu coba lagi."
            btnDaftar.isEnabled = true
            btnDaftar.text = "Coba lagi"
        } catch (e: Exception) {
            stopLocation()
            progressLokasi.visibility = View.GONE
            tvStatus.text = "Lokasi gagal diambil. Periksa GPS lalu coba lagi."
            btnDaftar.isEnabled = true
            btnDaftar.text = "Coba lagi"
        }
    }

    /**
     * Uses Location.isMock from API 31, and the deprecated mock-provider flag on older versions.
     */
    private fun isMockLocation(location: Location): Boolean =
        if (Build.VERSION.SDK_INT >= 31) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider

    /**
     * Matches common emulator build fingerprints, models and products. Only consulted together
     * with the debuggable flag.
     */
    private fun berjalanDiEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
                Build.MODEL.contains("Emulator", ignoreCase = true) ||
                Build.MODEL.contains("sdk_gphone", ignoreCase = true) ||
                Build.PRODUCT.contains("sdk", ignoreCase = true)

    /**
     * Sets a pending point and shows the map like the normal path, but keeps the checkbox hidden
     * and the save button disabled. A simulated point can be looked at but not sent.
     */
    private fun tampilkanPratinjauEmulator(location: Location) {
        pratinjauEmulator = true
        progressLokasi.visibility = View.GONE
        checkKonfirmasi.isChecked = false
        checkKonfirmasi.visibility = View.GONE
        // Separate copies, so moving the pending point never moves the anchor used for the 50 m
        // rule.
        lokasiGpsAwal = Location(location)
        lokasiMenungguSimpan = Location(location)
        kartuPeta.visibility = View.VISIBLE
        tvStatus.text = "Pratinjau emulator saja. Lokasi simulasi tidak bisa disimpan."
        tvInfoPeta.text =
            "Akurasi simulasi ±${location.accuracy.toInt()} m. Geser pin untuk melihat titik; daftar lokasi sebenarnya lewat HP fisik."
        btnDaftar.text = "Pratinjau saja"
        btnDaftar.isEnabled = false
        btnKembali.text = "Ambil ulang"
        muatPeta(location)
    }

    /**
     * Holds the accepted fix as both anchor and pending point. Saving stays locked until the
     * confirmation box is ticked.
     */
    private fun konfirmasiLokasi(location: Location) {
        pratinjauEmulator = false
        progressLokasi.visibility = View.GONE
        lokasiGpsAwal = Location(location)
        lokasiMenungguSimpan = Location(location)
        checkKonfirmasi.isChecked = false
        checkKonfirmasi.visibility = View.VISIBLE
        kartuPeta.visibility = View.VISIBLE
        tvStatus.text = "Periksa titik GPS di peta. Konfirmasi jika benar-benar berada di rumah."
        // Locale.US keeps a decimal point in the coordinates on any device locale. For example,
        // -6.2 and 106.8166 show as -6.200000, 106.816600.
        tvInfoPeta.text = String.format(
            Locale.US,
            "Koordinat: %.6f, %.6f\nAkurasi perkiraan ±%d m\nRadius absensi 100 m",
            location.latitude,
            location.longitude,
            location.accuracy.toInt()
        )
        btnDaftar.text = "Kunci lokasi WFH ini"
        btnDaftar.isEnabled = false
        btnKembali.text = "Ambil ulang"
        muatPeta(location)
    }

    /**
     * Builds a self-contained page: Leaflet loaded with integrity hashes, OpenStreetMap tiles at
     * zoom 18, a draggable pin and a 100 m circle matching the attendance radius.
     */
    private fun muatPeta(location: Location) {
        val html = """
            <!doctype html>
            <html>
            <head>
              <meta name="viewport" content="width=device-width, initial-scale=1, maximum-scale=1">
              <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css"
                    integrity="sha256-p4NxAoJBhIIN+hmNHrzRCf9tD/miZyoHS5obTRR9BMY=" crossorigin="">
              <style>
                html, body, #map { height: 100%; margin: 0; padding: 0; }
                .leaflet-control-attribution { font-size: 10px !important; }
              </style>
            </head>
            <body>
              <div id="map"></div>
              <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"
                      integrity="sha256-20nQCchB9co0qIjJZRGuk2/Z9VM+kNiyxNV1lvTlZBo="
                      crossorigin=""></script>
              <script>
                const home = [__LAT__, __LON__];
                const map = L.map('map', { zoomControl: true }).setView(home, 18);
                L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png', {
                  maxZoom: 19,
                  attribution: '&copy; <a href="https://www.openstreetmap.org/copyright">OpenStreetMap contributors</a>'
                }).addTo(map);
                const pin = L.marker(home, { draggable: true }).addTo(map);
                const radius = L.circle(home, {
                  radius: 100, color: '#5B93D9', fillColor: '#7FB3F0', fillOpacity: 0.16
                }).addTo(map);
                function pilih(lat, lon, kirim) {
                  pin.setLatLng([lat, lon]);
                  radius.setLatLng([lat, lon]);
                  if (kirim) AndroidMap.pilihTitik(lat, lon);
                }
                map.on('click', function(e) { pilih(e.latlng.lat, e.latlng.lng, true); });
                pin.on('dragend', function() {
                  const p = pin.getLatLng();
                  pilih(p.lat, p.lng, true);
                });
                window.kembalikanPin = function(lat, lon) { pilih(lat, lon, false); };
                setTimeout(function() { map.invalidateSize(); }, 250);
              </script>
            </body>
            </html>
        """.trimIndent()
            .replace("__LAT__", location.latitude.toString())
            .replace("__LON__", location.longitude.toString())
        // Loaded as data with a base URL and no history entry. Only the page's scripts and tiles
        // come from the network.
        peta.loadDataWithBaseURL(
            "file:///android_asset/",
            html,
            "text/html",
            "UTF-8",
            null
        )
    }

    /**
     * Receives pin moves from the page. Methods marked JavascriptInterface are called on a WebView
     * thread, so all work is posted to the UI thread.
     */
    private inner class PetaBridge {
        @JavascriptInterface
        fun pilihTitik(latitude: Double, longitude: Double) {
            runOnUiThread {
                // Does nothing once the anchor is cleared, for example after a successful save.
                val awal = lokasiGpsAwal ?: return@runOnUiThread
                val terpilih = lokasiMenungguSimpan ?: awal
                val jarak = FloatArray(1)
                Location.distanceBetween(
                    awal.latitude,
                    awal.longitude,
                    latitude,
                    longitude,
                    jarak
                )
                // Rejects any pick more than 50 m from the GPS fix and snaps the pin back to the
                // last accepted point. For example, a drag 70 m away returns the pin to where it
                // was. kembalikanPin calls pilih without reporting, so this causes no second
                // callback.
                if (jarak[0] > 50f) {
                    tvStatus.text = "Titik harus berada dalam 50 m dari lokasi GPS."
                    peta.evaluateJavascript(
                        "window.kembalikanPin(${terpilih.latitude},${terpilih.longitude})",
                        null
                    )
                    return@runOnUiThread
                }

                // Copies the anchor and changes only latitude and longitude, so accuracy and fix
                // time sent to the server stay those of the real GPS fix.
                val titikBaru = Location(awal).apply {
                    this.latitude = latitude
                    this.longitude = longitude
                }
                lokasiMenungguSimpan = titikBaru
                // Every new pick clears the confirmation, and through the checkbox listener
                // disables saving until it is ticked again.
                checkKonfirmasi.isChecked = false
                tvStatus.text =
                    if (pratinjauEmulator) "Pratinjau emulator saja. Titik ini tidak bisa disimpan."
                    else "Titik dipilih. Konfirmasi lokasi rumah sebelum menguncinya."
                tvInfoPeta.text = String.format(
                    Locale.US,
                    "Akurasi GPS ±%d m · %.6f, %.6f · Radius absensi 100 m",
                    awal.accuracy.toInt(),
                    latitude,
                    longitude
                )
            }
        }
    }

    /**
     * Runs only when a point is pending. The token and checkbox checks stop it without changing
     * the pending state.
     */
    private fun kirimLokasi(location: Location) {
        val token = TokenStore.get(this)
        if (token.isNullOrBlank()) {
            tvStatus.text = "Sesi login tidak ditemukan. Login kembali."
            return
        }

        if (!checkKonfirmasi.isChecked) {
            tvStatus.text = "Konfirmasi dulu bahwa kamu berada di rumah dan memakai GPS asli."
            return
        }

        progressLokasi.visibility = View.VISIBLE
        btnDaftar.isEnabled = false
        btnDaftar.text = "Menyimpan…"
        tvStatus.text = "Menyimpan titik rumah..."

        // Sends coordinates, accuracy, fix time and the mock flag of the submitted location. For a
        // moved pin, the last two come from the original fix.
        val request = LokasiWfhRequest(
            location.latitude,
            location.longitude,
            location.accuracy,
            location.time,
            isMockLocation(location)
        )

        registerCall = RetrofitClient.apiService.daftarLokasiWfh("Bearer $token", request)
        registerCall?.enqueue(object : Callback<LokasiWfhResponse> {
            override fun onResponse(
                call: Call<LokasiWfhResponse>,
                response: Response<LokasiWfhResponse>
            ) {
                if (isFinishing || isDestroyed) return
                val body = response.body()
                // Success needs both an HTTP success code and berhasil true in the body. The
                // pending state is cleared first, so btnKembali then closes the screen.
                if (response.isSuccessful && body?.berhasil == true) {
                    lokasiMenungguSimpan = null
                    lokasiGpsAwal = null
                    pratinjauEmulator = false
                    checkKonfirmasi.isChecked = false
                    checkKonfirmasi.visibility = View.GONE
                    peta.isEnabled = false
                    peta.alpha = 0.9f
                    btnKembali.text = "Kembali"
                    tampilkanSudahTerdaftar(body.data?.radius_meter)
                    Toast.makeText(
                        this@LokasiWfhActivity,
                        "Lokasi WFH berhasil",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    progressLokasi.visibility = View.GONE
                    // 409 means a point is already stored: the button stays disabled and the
                    // status is reloaded from the server. Other failures re-enable it for a retry
                    // with the same pending point.
                    btnDaftar.isEnabled = response.code() != 409
                    btnDaftar.text = if (response.code() == 409) "Lokasi sudah tersimpan" else "Coba lagi"
                    tvStatus.text = if (response.code() == 409) "Lokasi sudah tersimpan" else "Simpan lokasi gagal"
                    if (response.code() == 409) muatStatus()
                }
            }

            override fun onFailure(call: Call<LokasiWfhResponse>, t: Throwable) {
                // Canceled calls, such as those stopped in onDestroy, and calls finishing after
                // the screen closes leave the views untouched.
                if (call.isCanceled || isFinishing || isDestroyed) return
                progressLokasi.visibility = View.GONE
                btnDaftar.isEnabled = true
                btnDaftar.text = "Coba lagi"
                tvStatus.text = "Koneksi gagal"
            }
        })
    }

    private fun muatStatus() {
        val token = TokenStore.get(this)
        if (token.isNullOrBlank()) {
            tvStatus.text = "Sesi login tidak ditemukan. Login kembali."
            btnDaftar.isEnabled = false
            return
        }

        // Cancels any status request still in flight, for example the one from onCreate when a 409
        // triggers a reload, so an older answer cannot overwrite a newer one.
        statusCall?.cancel()
        statusCall = RetrofitClient.apiService.statusLokasiWfh("Bearer $token")
        statusCall?.enqueue(object : Callback<LokasiWfhResponse> {
            override fun onResponse(
                call: Call<LokasiWfhResponse>,
                response: Response<LokasiWfhResponse>
            ) {
                if (isFinishing || isDestroyed) return
                val data = response.body()?.data
                if (response.isSuccessful && response.body()?.berhasil == true && data != null) {
                    // Compared with true, so a missing terdaftar value counts as not registered.
                    if (data.terdaftar == true) {
                        tampilkanSudahTerdaftar(data.radius_meter)
                    } else {
                        tvStatus.text = "Belum terdaftar. Ambil titik lokasi saat berada di rumah."
                        btnDaftar.text = "Ambil titik rumah"
                        btnDaftar.isEnabled = true
                    }
                } else {
                    tvStatus.text = "Status lokasi gagal dimuat"
                    // A 401 keeps the button disabled because the session is invalid. Other
                    // failures allow starting a fix anyway.
                    btnDaftar.isEnabled = response.code() != 401
                }
            }

            override fun onFailure(call: Call<LokasiWfhResponse>, t: Throwable) {
                if (call.isCanceled || isFinishing || isDestroyed) return
                tvStatus.text = "Koneksi gagal"
                btnDaftar.isEnabled = true
            }
        })
    }

    /**
     * Used both by status loading and after saving. It only resets the checkbox and preview flag
     * and locks the button; the map itself stays on screen.
     */
    private fun tampilkanSudahTerdaftar(radius: Double?) {
        pratinjauEmulator = false
        progressLokasi.visibility = View.GONE
        checkKonfirmasi.isChecked = false
        checkKonfirmasi.visibility = View.GONE
        // Falls back to 100 m when the server sends no radius. For example, a radius_meter of
        // 150.0 shows as 150 m.
        tvStatus.text = "Titik rumah tersimpan. Berlaku setiap Jumat dalam radius ${radius?.toInt() ?: 100} m."
        btnDaftar.text = "Lokasi sudah tersimpan"
        btnDaftar.isEnabled = false
    }

    private fun pesanError(response: Response<LokasiWfhResponse>, fallback: String): String =
        runCatching {
            val json = JSONObject(response.errorBody()?.string().orEmpty())
            val errors = json.optJSONObject("errors")
            val key = errors?.keys()?.asSequence()?.firstOrNull()
            if (key != null) {
                errors?.optJSONArray(key)?.optString(0)
            } else {
                json.optString("pesan").ifBlank {
                    json.optString("message")
                }
            }
        }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: response.body()?.pesan
            ?: fallback

    /**
     * Removing the timeout and unregistering must happen together, otherwise a leftover timeout
     * could end a later search. Clearing listener makes later deliveries fail the identity check.
     */
    private fun stopLocation() {
        handler.removeCallbacks(timeoutLokasi)
        listener?.let(locationManager::removeUpdates)
        listener = null
    }

    private fun lebar(marginBawah: Int) = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
        bottomMargin = marginBawah
    }

    /**
     * Stops location and network work before destroying the WebView, so no callback can touch a
     * destroyed map.
     */
    override fun onDestroy() {
        stopLocation()
        statusCall?.cancel()
        registerCall?.cancel()
        peta.destroy()
        super.onDestroy()
    }
}
