/*
 * Runs a front-camera face check that either records a check-in or check-out, or sends a labelled
 * face-match test to the server. Once camera permission is granted, CameraX binds a preview, a
 * still-capture use case and a frame analyzer. The analyzer feeds ML Kit face results into a
 * four-stage head-turn and blink check. Three photos are then scored for spoofing and turned into
 * one face vector off the main thread, and the vector is posted with Retrofit, together with a GPS
 * fix when one is required. An integer session counter is bumped on every start, failure and stop,
 * so late camera, model, timer and location callbacks can tell they are stale, while gagal resets
 * all shared flags.
 */
package com.dorvozo.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.dorvozo.app.api.AttendanceRequest
import com.dorvozo.app.api.AttendanceResponse
import com.dorvozo.app.api.FaceVerificationRequest
import com.dorvozo.app.api.FaceVerificationResponse
import com.dorvozo.app.api.RetrofitClient
import com.dorvozo.app.ml.FaceAntiSpoofingDetector
import com.dorvozo.app.ml.FaceEmbeddingExtractor
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.Future

/*
 * File-private constants: two 30,000 ms limits and a fixed status string.
 */
private const val BATAS_WAKTU_PEMROSESAN_WAJAH_MS = 30_000L

private const val BATAS_WAKTU_TAHAP_WAJAH_MS = 30_000L

private const val PESAN_MENCARI_LOKASI = "Mencari lokasi\u2026"

class FaceVerificationActivity : AppCompatActivity() {
    private lateinit var previewKamera: PreviewView
    private lateinit var tvStatus: TextView
    private lateinit var tvStatusLokasi: TextView
    private lateinit var btnVerifikasi: Button
    private lateinit var kartuHasil: LinearLayout
    private lateinit var tvHasilTanggal: TextView
    private lateinit var tvHasilJam: TextView

    /**
     * Non-null only after mulaiKamera has bound the use cases. The button and mulaiPresensi treat
     * null as "camera not ready" and go back through the permission check.
     */
    private var imageCapture: ImageCapture? = null
    /**
     * True from mulaiPresensi until the attendance response arrives or gagal/onStop resets it; it
     * blocks a second start of the same attempt.
     */
    private var presensiAktif = false
    /**
     * True while the attendance request is in flight. Location callbacks, kirimAbsensi and onStop
     * all check it, so nothing resends the request or tears down the running send.
     */
    private var mengirimPresensi = false
    /**
     * Set from the evaluation dialog and sent with the verification request; it stays null in
     * attendance mode.
     */
    private var labelEvaluasi: Boolean? = null
    /**
     * Any extra other than exactly "masuk" or "pulang" gives null, which switches the screen to
     * evaluation mode (kirimVerifikasi instead of kirimAbsensi).
     */
    private val jenisAbsensi by lazy {
        intent.getStringExtra("jenis_absensi")?.takeIf { it == "masuk" || it == "pulang" }
    }
    /**
     * Defaults to true when the extra is absent, so location is required unless the caller passes
     * false.
     */
    private val perluLokasiAbsensi by lazy {
        intent.getBooleanExtra("perlu_lokasi", true)
    }
    /**
     * Face vector that was ready before a usable location arrived. terimaLokasi sends it, and
     * batasLokasi fails the attempt if it is still parked at timeout.
     */
    private var vektorMenungguLokasi: List<Float>? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy, so the provider is only created when a location is first requested; its two callbacks
     * hand fixes and errors back to this activity.
     */
    private val pencariLokasi by lazy {
        AttendanceLocationProvider(
            this,
            ::terimaLokasi,
            ::lokasiBermasalah
        )
    }
    /**
     * One-shot flag set when fine location is granted. Whichever of onStart, mulaiKamera or the
     * posted callback first finds the screen active and the camera bound consumes it and starts
     * attendance.
     */
    private var mulaiSetelahIzinLokasi = false
    private lateinit var panduanWajah: FaceGuideOverlay
    private val deteksiKedipan = BlinkLivenessDetector()
    /**
     * Index into urutanLiveness of the stage being checked. It also equals the number of completed
     * stages, which is why it drives perbaruiProgressWajah.
     */
    private var tahapLiveness = 0

    /** Arah kepala yang diminta pada tiap tahap pemeriksaan liveness. */
    private enum class ArahLiveness(val petunjuk: String) {
        DEPAN("Hadap ke depan dan kedipkan mata"),
        KIRI("Lihat ke kiri"),
        KANAN("Lihat ke kanan"),
        KEMBALI_DEPAN("Kembali hadap ke depan")
    }

    /**
     * Rebuilt by mulaiLiveness with exactly four entries per session.
     */
    private var urutanLiveness: List<ArahLiveness> = emptyList()
    /**
     * elapsedRealtime at which the face first met the current stage's conditions. Any frame that
     * breaks them sets it back to null, so the 700 ms hold restarts.
     */
    private var waktuPosisiMulai: Long? = null
    /**
     * One bar per liveness stage, four in total.
     */
    private lateinit var progressWajah: List<View>
    /**
     * Single-thread executors: frames are analysed one at a time, and spoof scoring and embedding
     * run serially.
     */
    private val executorKamera = Executors.newSingleThreadExecutor()
    private val executorModel = Executors.newSingleThreadExecutor()
    /**
     * Every temp photo created for capture, so hentikanPemrosesanWajah can delete files even when
     * a capture callback never runs.
     */
    private val fotoSementara = mutableSetOf<File>()
    private var tugasModel: Future<*>? = null
    /**
     * Holds only the most recent network call; onDestroy cancels it.
     */
    private var permintaan: Call<*>? = null
    /**
     * Set only after a successful attendance response. From then on the button closes the screen,
     * and location and timer work is refused.
     */
    private var selesai = false
    @Volatile private var layarAktif = false
    /**
     * Each asynchronous step captures this value and, through sesiMasihAktif, drops its result
     * once the value has changed.
     */
    @Volatile private var sesiVerifikasi = 0
    /**
     * Session for which capture and model processing are running. It is null when none is running,
     * which turns batasWaktuPemrosesanWajah into a no-op.
     */
    private var sesiPemrosesanWajah: Int? = null
    /**
     * While true, analyzer frames are processed and can advance the stages; it is read on the
     * camera executor.
     */
    @Volatile private var livenessAktif = false
    /**
     * Fast mode with classification enabled, so ML Kit also returns eye-open probabilities. Faces
     * narrower than 15% of the image are not reported.
     */
    private val pendeteksiWajah by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(0.15f)
                .build()
        )
    }
    /**
     * Fires 30 s after it is scheduled. It is rescheduled at every stage change, so the limit
     * applies to each stage, not to the whole scan.
     */
    private val batasWaktuTahapWajah = Runnable {
        if (layarAktif && livenessAktif && !selesai) {
            gagal("Waktu scan wajah habis.")
        }
    }
    /**
     * Fails only if the session that armed it is still current; a newer attempt or a finished run
     * makes it a no-op.
     */
    private val batasWaktuPemrosesanWajah = Runnable {
        val sesi = sesiPemrosesanWajah
        if (sesi != null && sesiMasihAktif(sesi)) {
            gagal("Pemrosesan wajah terlalu lama.")
        }
    }
    /**
     * Gives up the search after 30 s. The attempt is failed only when a face vector is already
     * waiting; otherwise only the status line changes, and kirimAbsensi restarts the search when
     * the vector is ready.
     */
    private val batasLokasi = Runnable {
        hentikanLokasi()
        if (layarAktif && !selesai && !AttendanceLocationProvider.isUsable(lokasiAbsensi)) {
            tvStatusLokasi.text = "Lokasi belum akurat. Coba lagi."
            if (vektorMenungguLokasi != null) gagal("Lokasi belum akurat. Coba lagi.")
        }
    }
    /**
     * Best usable fix so far, stored as a copy. It is cleared in onStop and on location errors, so
     * a fix from an earlier visit is not reused.
     */
    private var lokasiAbsensi: Location? = null
    /**
     * Coarse location is requested too, but only the fine grant counts. The start is posted to the
     * handler rather than run inline, so it happens after the result callback has returned.
     */
    private val izinLokasi = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { hasil ->
        if (hasil[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
            mulaiSetelahIzinLokasi = true
            handler.post(::lanjutkanSetelahIzinLokasi)
        } else {
            mulaiSetelahIzinLokasi = false
            gagal("Izinkan lokasi presisi")
        }
    }
    /**
     * A granted permission binds the camera directly; a refusal leaves the button on "COBA LAGI",
     * which asks again.
     */
    private val mintaIzinKamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { izinDiberikan ->
        if (izinDiberikan) mulaiKamera() else gagal("Izinkan kamera untuk melanjutkan presensi.")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiKit.prepare(this)

        buatTampilan()
        periksaIzinKamera()
    }

    /**
     * Runs on every return to the screen. For attendance with location, it warms up the search
     * when permission is already granted, then resumes a start that was waiting on the permission
     * dialog.
     */
    override fun onStart() {
        super.onStart()
        layarAktif = true
        if (jenisAbsensi != null && perluLokasiAbsensi &&
            !selesai && !mengirimPresensi &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            ambilLokasi()
        }
        lanjutkanSetelahIzinLokasi()
    }

    private fun buatTampilan() {
        // Chooses where tvStatus sits: as a tinted card above the camera when true, or overlaid at
        // the top of the preview with white, shadowed text when false.
        val compactCameraInstructions = UiKit.compactCameraInstructions(this)
        previewKamera = PreviewView(this).apply {
            // COMPATIBLE renders the preview through a TextureView, so the rounded outline clip of
            // the surrounding frame also applies to it.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        panduanWajah = FaceGuideOverlay(this)
        tvStatus = TextView(this).apply {
            text = "Posisikan wajah di tengah kamera"
            gravity = Gravity.CENTER
            textSize = 16f
            setPadding(dp(8), dp(6), dp(8), dp(6))
            setTextColor(Color.WHITE)
            setShadowLayer(dp(7).toFloat(), 0f, dp(3).toFloat(), Color.BLACK)
            typeface = UiKit.typeface(this@FaceVerificationActivity, true)
            if (compactCameraInstructions) {
                setTextColor(UiKit.text)
                setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
                background = UiKit.shape(this@FaceVerificationActivity, UiKit.primarySoft, 14)
                setPadding(dp(12), dp(12), dp(12), dp(12))
            }
        }
        tvStatusLokasi = TextView(this).apply {
            text = "Lokasi akan disiapkan untuk presensi"
            gravity = Gravity.CENTER
            textSize = 12f
            setTextColor(UiKit.muted)
            typeface = UiKit.typeface(this@FaceVerificationActivity)
            // Hidden from the start in evaluation mode or when location is not required.
            visibility = if (jenisAbsensi != null && perluLokasiAbsensi) View.VISIBLE else View.GONE
        }
        tvHasilTanggal = TextView(this).apply {
            textSize = 15f
            setTextColor(UiKit.text)
            typeface = UiKit.typeface(this@FaceVerificationActivity, true)
        }
        tvHasilJam = TextView(this).apply {
            textSize = 15f
            setTextColor(UiKit.text)
            typeface = UiKit.typeface(this@FaceVerificationActivity)
        }
        kartuHasil = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
            setPadding(dp(20), dp(18), dp(20), dp(18))
            background = UiKit.shape(this@FaceVerificationActivity, UiKit.surface, 16, UiKit.border)
            tvHasilTanggal.minHeight = dp(42)
            tvHasilJam.minHeight = dp(42)
            // In the layout params, -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            addView(tvHasilTanggal, LinearLayout.LayoutParams(-1, -2))
            addView(tvHasilJam, LinearLayout.LayoutParams(-1, -2))
        }

        // Starts disabled; mulaiKamera enables it once the camera is bound.
        btnVerifikasi = Button(this).apply {
            text = teksTombolMulai()
            isEnabled = false
            UiKit.primary(this)
            setOnClickListener {
                // The order of the cases matters. After success the button only closes the screen.
                // Without a bound camera it retries permission and binding. In attendance mode it
                // checks location first when required. Otherwise it asks for the test label.
                when {
                    selesai -> finish()
                    imageCapture == null -> periksaIzinKamera()
                    jenisAbsensi != null ->
                        if (perluLokasiAbsensi) periksaLokasi() else mulaiPresensi()
                    else -> pilihLabelEvaluasi()
                }
            }
        }
        progressWajah = List(4) {
            View(this).apply {
                setBackgroundResource(R.drawable.bg_face_progress_pending)
            }
        }
        val progressLiveness = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            progressWajah.forEachIndexed { index, view ->
                addView(
                    view,
                    LinearLayout.LayoutParams(0, dp(6), 1f).apply {
                        // Equal weights split the width into four bars with 6 dp gaps between
                        // them.
                        if (index > 0) marginStart = dp(6)
                    }
                )
            }
        }
        val kamera = FrameLayout(this).apply {
            background = UiKit.shape(this@FaceVerificationActivity, UiKit.surface, 20, UiKit.border)
            clipToOutline = true
            addView(previewKamera, FrameLayout.LayoutParams(-1, -1))
            addView(panduanWajah, FrameLayout.LayoutParams(-1, -1))
            if (!compactCameraInstructions) {
                addView(
                    tvStatus,
                    FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply {
                        setMargins(dp(18), dp(18), dp(18), 0)
                    }
                )
            }
        }

        val isi = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(20), dp(16), dp(24))
            if (compactCameraInstructions) {
                addView(tvStatus, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })
            }
            // Fixed height from resources with weight 1, so inside the fill-viewport ScrollView
            // the camera card also takes any spare vertical space.
            addView(
                kamera,
                LinearLayout.LayoutParams(
                    -1,
                    resources.getDimensionPixelSize(R.dimen.face_camera_height),
                    1f
                ).apply { bottomMargin = dp(10) }
            )
            addView(
                progressLiveness,
                LinearLayout.LayoutParams(-1, dp(6)).apply { bottomMargin = dp(10) }
            )
            addView(
                tvStatusLokasi,
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10) }
            )
            addView(
                kartuHasil,
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) }
            )
            addView(btnVerifikasi, LinearLayout.LayoutParams(-1, -2))
        }
        UiKit.setContentView(
            this,
            FrameLayout(this).apply {
                setBackgroundColor(UiKit.screen)
                addView(
                    WireframeDecorationView(this@FaceVerificationActivity),
                    FrameLayout.LayoutParams(-1, -1)
                )
                addView(
                    ScrollView(this@FaceVerificationActivity).apply {
                        isFillViewport = true
                        clipToPadding = false
                        addView(isi, FrameLayout.LayoutParams(-1, -2))
                    },
                    FrameLayout.LayoutParams(-1, -1)
                )
            }
        )
    }

    /**
     * For example, "masuk" gives "MULAI ABSENSI MASUK". Locale.ROOT keeps the uppercasing the same
     * whatever the device language.
     */
    private fun teksTombolMulai(): String {
        return jenisAbsensi?.let { "MULAI ABSENSI ${it.uppercase(Locale.ROOT)}" }
            ?: "MULAI VERIFIKASI"
    }

    /**
     * Disables the button first, so repeated taps cannot stack permission requests or camera
     * bindings.
     */
    private fun periksaIzinKamera() {
        btnVerifikasi.isEnabled = false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            mulaiKamera()
        } else {
            mintaIzinKamera.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * The listener runs on the main executor and does nothing once the activity is finishing or
     * destroyed.
     */
    private fun mulaiKamera() {
        val prosesProviderKamera = ProcessCameraProvider.getInstance(this)
        prosesProviderKamera.addListener({
            if (isFinishing || isDestroyed) return@addListener
            try {
                val penyedia = prosesProviderKamera.get()
                val pratinjau = Preview.Builder().build().also {
                    it.setSurfaceProvider(previewKamera.surfaceProvider)
                }
                // Minimum-latency mode trades image quality for shorter capture time between the
                // three quick samples.
                val kamera = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                // STRATEGY_KEEP_ONLY_LATEST menjamin ML Kit tidak bekerja dengan antrean panjang.
                val liveness = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .apply { setAnalyzer(executorKamera, ::analisisLiveness) }
                // unbindAll drops any earlier binding, so a retry after a failure does not bind
                // the use cases twice.
                penyedia.unbindAll()
                penyedia.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, pratinjau, kamera, liveness)
                imageCapture = kamera
                tvStatus.text = "Posisikan wajah di tengah kamera"
                btnVerifikasi.text = teksTombolMulai()
                // Stays disabled if an attendance attempt, a send or a scan is already running
                // when the camera (re)binds.
                btnVerifikasi.isEnabled = !presensiAktif && !mengirimPresensi && !livenessAktif
                // The camera can become ready after the location grant, so a deferred start is
                // picked up here.
                lanjutkanSetelahIzinLokasi()
            } catch (error: Exception) {
                Log.e("FaceVerification", "Kamera gagal dijalankan", error)
                // Clearing imageCapture makes the next tap go back through periksaIzinKamera.
                imageCapture = null
                gagal("Kamera gagal dibuka")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Evaluation mode only: records whether the tester is the account owner, then starts the scan.
     */
    private fun pilihLabelEvaluasi() {
        AlertDialog.Builder(this)
            .setTitle("Label pengujian")
            .setMessage("Siapa yang akan melakukan verifikasi wajah?")
            .setNegativeButton("ORANG BERBEDA") { _, _ ->
                labelEvaluasi = false
                mulaiLiveness()
            }
            .setPositiveButton("PEMILIK AKUN") { _, _ ->
                labelEvaluasi = true
                mulaiLiveness()
            }
            .show()
    }

    /**
     * Ignored when no camera is bound or a scan is already running.
     */
    private fun mulaiLiveness() {
        if (imageCapture == null || livenessAktif) {
            return
        }
        // The session bump invalidates frames and timers from any earlier attempt. Stage order is
        // always front first and back-to-front last, with left and right shuffled in between, for
        // example DEPAN, KANAN, KIRI, KEMBALI_DEPAN.
        sesiVerifikasi++
        urutanLiveness = listOf(ArahLiveness.DEPAN) +
            listOf(ArahLiveness.KIRI, ArahLiveness.KANAN).shuffled() +
            ArahLiveness.KEMBALI_DEPAN
        tahapLiveness = 0
        perbaruiProgressWajah(0)
        waktuPosisiMulai = null
        // Blink history from a previous attempt must not count toward the new front stage.
        deteksiKedipan.reset()
        livenessAktif = true
        btnVerifikasi.text = "MEMINDAI WAJAH…"
        btnVerifikasi.isEnabled = false
        jadwalkanBatasWaktuTahapWajah()
        tampilkanPetunjukLiveness("Posisikan wajah di dalam bingkai")
        UiKit.reveal(tvStatus)
    }

    /**
     * removeCallbacks first, so only one stage timeout is pending at a time.
     */
    private fun jadwalkanBatasWaktuTahapWajah() {
        handler.removeCallbacks(batasWaktuTahapWajah)
        handler.postDelayed(batasWaktuTahapWajah, BATAS_WAKTU_TAHAP_WAJAH_MS)
    }

    /**
     * Runs on executorKamera for each frame. Every exit path must close the ImageProxy, because
     * with KEEP_ONLY_LATEST CameraX delivers no further frames until the current one is closed.
     */
    @OptIn(ExperimentalGetImage::class)
    private fun analisisLiveness(gambar: ImageProxy) {
        // The session is read before any work, so UI updates queued later can be matched against
        // the attempt that produced them.
        val sesiAsal = sesiVerifikasi
        if (!livenessAktif) {
            gambar.close()
            return
        }
        val mediaImage = gambar.image
        if (mediaImage == null) {
            gambar.close()
            return
        }
        // Rejects frames whose sampled mean luma is outside 45..220 of 0..255 before spending time
        // on face detection, and restarts the hold.
        val kecerahanRataRata = ukurKecerahan(gambar)
        if (kecerahanRataRata < 45.0 || kecerahanRataRata > 220.0) {
            val petunjuk = if (kecerahanRataRata < 45.0) {
                "Kamera terlalu gelap"
            } else {
                "Kamera terlalu terang"
            }
            runOnUiThread {
                if (sesiMasihAktif(sesiAsal) && livenessAktif) {
                    waktuPosisiMulai = null
                    panduanWajah.perbaruiStatus(false)
                    tampilkanPetunjukLiveness(petunjuk)
                }
            }
            gambar.close()
            return
        }
        val input = InputImage.fromMediaImage(mediaImage, gambar.imageInfo.rotationDegrees)
        // ML Kit Task listeners added without an executor run on the main thread, so
        // periksaGerakanLiveness runs there and can touch views. The frame is closed in the
        // complete listener, only after detection has finished with it.
        pendeteksiWajah.process(input)
            .addOnSuccessListener { wajah ->
                if (sesiMasihAktif(sesiAsal) && livenessAktif) {
                    periksaGerakanLiveness(wajah, gambar.width, gambar.height)
                }
            }
            .addOnFailureListener {
                // A detection error only breaks the current hold; it does not fail the attempt.
                if (sesiMasihAktif(sesiAsal) && livenessAktif) {
                    waktuPosisiMulai = null
                    panduanWajah.perbaruiStatus(false)
                }
            }
            .addOnCompleteListener { gambar.close() }
    }

    /**
     * Bars whose index is below jumlahSelesai are shown as done. For example, 2 fills the first
     * two of four bars.
     */
    private fun perbaruiProgressWajah(jumlahSelesai: Int) {
        progressWajah.forEachIndexed { index, view ->
            view.setBackgroundResource(
                if (index < jumlahSelesai) {
                    R.drawable.bg_face_progress_active
                } else {
                    R.drawable.bg_face_progress_pending
                }
            )
        }
    }

    /**
     * Samples roughly a 32 x 32 grid of the first plane, which is luma for the YUV frames
     * ImageAnalysis produces by default. For example, 640x480 gives steps of 20 and 15, so 32 x 32
     * = 1024 samples. The byte index is y*rowStride + x*pixelStride, and indexes past the buffer
     * limit are skipped. With no plane or no samples it returns the neutral 128.0, which passes
     * the brightness gate.
     */
    private fun ukurKecerahan(gambar: ImageProxy): Double {
        val bidang = gambar.planes.firstOrNull() ?: return 128.0
        val buffer = bidang.buffer
        val langkahX = (gambar.width / 32).coerceAtLeast(1)
        val langkahY = (gambar.height / 32).coerceAtLeast(1)
        var total = 0L
        var jumlahSampel = 0
        for (y in 0 until gambar.height step langkahY) {
            for (x in 0 until gambar.width step langkahX) {
                val indeks = y * bidang.rowStride + x * bidang.pixelStride
                if (indeks < buffer.limit()) {
                    // "and 0xff" turns the signed byte into 0..255; for example, byte -1 counts as
                    // 255.
                    total += buffer.get(indeks).toInt() and 0xff
                    jumlahSampel++
                }
            }
        }
        return if (jumlahSampel == 0) 128.0 else total.toDouble() / jumlahSampel
    }

    private fun pesanPemrosesanWajah(error: Throwable): String =
        FaceVerificationMessages.processing(error)

    /**
     * Builds a short user message from a failed attendance response. When the error body holds an
     * "errors" object, the first message listed under whichever key keys() yields first is used;
     * otherwise "pesan" and then "message" are used. If none is found, it falls back to the
     * success body's pesan. The text is lowercased and matched by keyword in the order below, so
     * earlier cases win. A 403 mentioning re-registration beats every later phrase, and a 409 with
     * no recognised phrase still reads as already recorded.
     */
    private fun pesanKegagalanPresensi(response: Response<AttendanceResponse>): String {
        // errorBody is null for a 2xx response, and blank or invalid JSON becomes null through
        // runCatching. Matching then works on the fallback text alone.
        val body = runCatching {
            response.errorBody()?.string()?.takeIf { it.isNotBlank() }?.let { JSONObject(it) }
        }.getOrNull()
        val firstInvalidField = body?.optJSONObject("errors")?.keys()?.asSequence()?.firstOrNull()
        val backendMessage = if (firstInvalidField != null) {
            body?.optJSONObject("errors")?.optJSONArray(firstInvalidField)?.optString(0)
        } else {
            body?.optString("pesan")?.takeIf(String::isNotBlank)
                ?: body?.optString("message")?.takeIf(String::isNotBlank)
        }
        val pesan = (backendMessage ?: response.body()?.pesan.orEmpty()).lowercase(Locale.ROOT)
        return when {
            response.code() == 403 && "daftar ulang" in pesan ->
                "Daftar ulang perlu persetujuan"
            response.code() == 403 && "menunggu persetujuan admin" in pesan ->
                "Menunggu persetujuan admin"
            "wajah pengguna belum terdaftar lengkap" in pesan ->
                "Pendaftaran wajah belum lengkap"
            // The field name alone decides here. When the first error key is vektor_wajah, the
            // result is "Wajah tidak cocok" whatever the message says.
            firstInvalidField == "vektor_wajah" || "wajah tidak cocok" in pesan ||
                "verifikasi wajah" in pesan -> "Wajah tidak cocok"
            "terlalu gelap" in pesan -> "Wajah terlalu gelap"
            "terlalu terang" in pesan -> "Wajah terlalu terang"
            "luar radius" in pesan -> "Di luar radius kerja"
            firstInvalidField == "akurasi_lokasi_meter" || "akurasi" in pesan ->
                "Lokasi belum akurat. Coba lagi."
            firstInvalidField == "lokasi_mock" || "mock provider" in pesan ->
                "Lokasi tidak valid"
            firstInvalidField == "waktu_lokasi_ms" || "kedaluwarsa" in pesan ->
                "Lokasi belum akurat. Coba lagi."
            "hanya tersedia senin" in pesan -> "Presensi hanya tersedia hari kerja"
            "sudah melakukan absensi masuk" in pesan -> "Presensi masuk sudah tercatat"
            "sudah melakukan absensi pulang" in pesan -> "Presensi pulang sudah tercatat"
            "belum melakukan absensi masuk" in pesan ->
                "Belum bisa presensi pulang. Presensi masuk belum tercatat."
            "daftarkan lokasi wfh" in pesan -> "Daftarkan lokasi WFH"
            "belum ada lokasi kerja aktif" in pesan -> "Belum ada lokasi kerja aktif"
            "hanya dapat dilakukan pukul" in pesan ||
                "absensi pulang tersedia pukul" in pesan ||
                "jam absensi hari ini sudah ditutup" in pesan -> "Di luar jam presensi"
            "batas absensi pulang" in pesan -> "Waktu presensi ditutup"
            response.code() == 409 -> "Presensi sudah tercatat"
            else -> "Presensi gagal"
        }
    }

    /**
     * Runs on the main thread for each analysed frame. A stage passes when exactly one face is
     * found and its box is at least 15% of the shorter frame side wide. Its yaw (headEulerAngleY)
     * must also be inside the stage's range, and the front stage must have seen a blink. All of
     * this must hold over 700 ms of consecutive frames, and any frame failing a check resets the
     * hold.
     */
    private fun periksaGerakanLiveness(wajah: List<Face>, lebar: Int, tinggi: Int) {
        if (!livenessAktif || tahapLiveness !in urutanLiveness.indices) {
            return
        }
        if (wajah.size != 1) {
            waktuPosisiMulai = null
            panduanWajah.perbaruiStatus(false)
            tampilkanPetunjukLiveness(
                if (wajah.isEmpty()) "Wajah tidak terdeteksi" else "Pastikan hanya satu wajah"
            )
            return
        }

        val wajahUtama = wajah.first()
        // For example, a 640x480 frame needs a face box at least 72 px wide; minOf keeps this the
        // same whichever way the frame is rotated.
        val ukuranMinimum = minOf(lebar, tinggi) * 0.15f
        val ukuranCukup = wajahUtama.boundingBox.width() >= ukuranMinimum
        val rotasi = wajahUtama.headEulerAngleY
        // Ranges in degrees: front -12..12, KIRI 10..40, KANAN -40..-10.
        val rotasiSiap = when (urutanLiveness[tahapLiveness]) {
            ArahLiveness.DEPAN, ArahLiveness.KEMBALI_DEPAN -> rotasi in -12f..12f
            ArahLiveness.KIRI -> rotasi in 10f..40f
            ArahLiveness.KANAN -> rotasi in -40f..-10f
        }
        if (!ukuranCukup || !rotasiSiap) {
            waktuPosisiMulai = null
            panduanWajah.perbaruiStatus(false)
            // Frontal setiap sesi wajib memperoleh event kedip terbaru, bukan kedip sesi lalu.
            if (urutanLiveness[tahapLiveness] == ArahLiveness.DEPAN) {
                deteksiKedipan.reset()
            }
            tampilkanPetunjukLiveness(
                if (!ukuranCukup) "Dekatkan wajah ke bingkai"
                else "Ikuti arah yang diminta"
            )
            return
        }
        // The blink detector must report a blink before the front hold can start; later stages do
        // not need one.
        if (urutanLiveness[tahapLiveness] == ArahLiveness.DEPAN &&
            !deteksiKedipan.observe(wajahUtama)
        ) {
            waktuPosisiMulai = null
            panduanWajah.perbaruiStatus(false)
            tampilkanPetunjukLiveness("Kedipkan kedua mata, lalu buka kembali")
            return
        }

        panduanWajah.perbaruiStatus(true)
        val sekarang = SystemClock.elapsedRealtime()
        val mulai = waktuPosisiMulai ?: sekarang.also { waktuPosisiMulai = it }
        val lamaMenahan = sekarang - mulai
        // Remaining time is rounded up to whole seconds. At 0 ms held, (700+999)/1000 = 1. At 500
        // ms, (200+999)/1000 = 1. At 700 ms it is 0 and then coerced to 1, so the hint reads 1
        // second for the whole hold.
        val sisaDetik = ((700L - lamaMenahan).coerceAtLeast(0L) + 999L) / 1000L
        tampilkanPetunjukLiveness("Posisi sesuai, tahan ${sisaDetik.coerceAtLeast(1L)} detik")
        if (lamaMenahan < 700L) {
            return
        }
        // Advances the stage; the number of filled bars equals the new index.
        tahapLiveness++
        perbaruiProgressWajah(tahapLiveness)
        waktuPosisiMulai = null
        // After the fourth stage, scanning stops and capture starts 250 ms later, but only if the
        // session is still current then.
        if (tahapLiveness >= urutanLiveness.size) {
            livenessAktif = false
            handler.removeCallbacks(batasWaktuTahapWajah)
            panduanWajah.perbaruiStatus(true)
            tvStatus.text = "Tetap hadap ke depan."
            val sesiAsal = sesiVerifikasi
            handler.postDelayed({
                if (sesiMasihAktif(sesiAsal)) ambilDanVerifikasi()
            }, 250L)
        } else {
            jadwalkanBatasWaktuTahapWajah()
            panduanWajah.perbaruiStatus(false)
            tampilkanPetunjukLiveness("Lanjutkan ke posisi berikutnya")
        }
    }

    private fun tampilkanPetunjukLiveness(keterangan: String) {
        // Juga dipanggil dari thread analyzer kamera; teks status hanya boleh diubah di main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread { tampilkanPetunjukLiveness(keterangan) }
            return
        }
        // Hints that arrive after scanning stopped, or with no valid stage, are dropped so they
        // cannot overwrite result or failure text. A shown hint reads, for example, "Tahap 2 dari
        // 4: Lihat ke kiri" followed by the detail line.
        if (!livenessAktif || tahapLiveness !in urutanLiveness.indices) {
            return
        }
        tvStatus.text =
            "Tahap ${tahapLiveness + 1} dari ${urutanLiveness.size}: " +
                urutanLiveness[tahapLiveness].petunjuk + "\n" + keterangan
    }

    /**
     * Arms the 30 s processing timeout for this session, then starts the three-photo chain with an
     * empty list.
     */
    private fun ambilDanVerifikasi() {
        val kamera = imageCapture ?: run {
            gagal("Kamera belum siap")
            return
        }
        val sesiAsal = sesiVerifikasi
        sesiPemrosesanWajah = sesiAsal
        handler.postDelayed(batasWaktuPemrosesanWajah, BATAS_WAKTU_PEMROSESAN_WAJAH_MS)
        btnVerifikasi.isEnabled = false
        ambilFotoBerikutnya(kamera, mutableListOf(), sesiAsal)
    }

    /**
     * A session counts as live only if no newer session has started, the screen is visible, the
     * activity is not ending and attendance has not already succeeded.
     */
    private fun sesiMasihAktif(sesi: Int): Boolean =
        sesi == sesiVerifikasi && layarAktif && !isDestroyed && !isFinishing && !selesai

    /**
     * Takes photos one at a time. Each saved photo is appended, and the next capture is scheduled
     * 160 ms later on the main handler until three exist; these then go to buatVektorDanKirim. If
     * the session has ended, the files collected so far are deleted and nothing is sent.
     */
    private fun ambilFotoBerikutnya(
        kamera: ImageCapture,
        foto: MutableList<File>,
        sesi: Int
    ) {
        if (!sesiMasihAktif(sesi)) {
            foto.forEach(File::delete)
            return
        }
        if (foto.size >= 3) {
            buatVektorDanKirim(foto.toList(), sesi)
            return
        }
        val fileFoto = try {
            File.createTempFile("verifikasi_wajah_", ".jpg", cacheDir)
        } catch (error: Exception) {
            Log.e("FaceVerification", "File sementara wajah gagal dibuat", error)
            gagal("Foto gagal dibuat. Periksa penyimpanan HP.")
            return
        }
        // Registered before capture, so hentikanPemrosesanWajah can delete the file even if no
        // callback arrives.
        fotoSementara.add(fileFoto)
        try {
            kamera.takePicture(
                ImageCapture.OutputFileOptions.Builder(fileFoto).build(),
                ContextCompat.getMainExecutor(this),
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                        // A capture that finishes after its session ended discards its own file.
                        if (!sesiMasihAktif(sesi)) {
                            fileFoto.delete()
                            return
                        }
                        foto.add(fileFoto)
                        handler.postDelayed({
                            ambilFotoBerikutnya(kamera, foto, sesi)
                        }, 160L)
                    }
                    // Only the current session reports the error; a stale capture just deletes its
                    // file.
                    override fun onError(error: ImageCaptureException) {
                        Log.e("FaceVerification", "Pengambilan sampel wajah gagal", error)
                        fileFoto.delete()
                        if (sesiMasihAktif(sesi)) {
                            gagal("Foto gagal diambil")
                        }
                    }
                }
            )
        } catch (error: Exception) {
            Log.e("FaceVerification", "Kamera gagal mengambil sampel wajah", error)
            gagal("Foto gagal diambil")
        }
    }

    /**
     * On the model executor, scores each photo for spoofing and passes the scores with threshold
     * 0.55 to FaceLivenessDecision.requireConfirmed. It then builds one vector from all photos
     * with ambilVektorRataRata. Any exception, including one from that check, becomes a message
     * through FaceVerificationMessages.processing on the main thread. The photos are deleted in
     * finally, whether the run succeeded or failed.
     */
    private fun buatVektorDanKirim(foto: List<File>, sesi: Int) {
        if (!sesiMasihAktif(sesi)) {
            foto.forEach(File::delete)
            return
        }
        tvStatus.text = "Memeriksa wajah…"
        tugasModel = executorModel.submit {
            try {
                // use closes the detector and the extractor after their blocks, even when a block
                // throws.
                val skorSerangan = FaceAntiSpoofingDetector(this).use { detector ->
                    foto.map(detector::skorSerangan)
                }
                Log.d("FaceVerification", "Skor anti-spoof: $skorSerangan")
                FaceLivenessDecision.requireConfirmed(skorSerangan, FaceAntiSpoofingDetector.AMBANG_SERANGAN)
                val vektor = FaceEmbeddingExtractor(this).use { extractor ->
                    extractor.ambilVektorRataRata(foto)
                }
                runOnUiThread {
                    if (sesiMasihAktif(sesi)) {
                        // The task has already produced its result, so it is not cancelled here.
                        // This call only disarms the timeout and removes leftover temp files
                        // before sending.
                        hentikanPemrosesanWajah(batalkanTugas = false)
                        if (jenisAbsensi != null) kirimAbsensi(vektor) else kirimVerifikasi(vektor)
                    }
                }
            } catch (error: Exception) {
                runOnUiThread {
                        if (sesiMasihAktif(sesi)) {
                            Log.e("FaceVerification", "Pemrosesan wajah gagal", error)
                            gagal(pesanPemrosesanWajah(error))
                        }
                }
            } finally {
                foto.forEach(File::delete)
            }
        }
    }

    /**
     * By default cancels the model task with interruption; gagal, onStop and onDestroy use that
     * default. Every call clears the processing session, which turns batasWaktuPemrosesanWajah
     * into a no-op.
     */
    private fun hentikanPemrosesanWajah(batalkanTugas: Boolean = true) {
        handler.removeCallbacks(batasWaktuPemrosesanWajah)
        sesiPemrosesanWajah = null
        if (batalkanTugas) {
            tugasModel?.cancel(true)
        }
        tugasModel = null
        fotoSementara.forEach(File::delete)
        fotoSementara.clear()
    }

    /**
     * Evaluation mode: sends the vector with the owner label and the "evaluasi" tag. A missing
     * token or an HTTP 401 goes to login, and a failed or empty response gives a generic failure.
     * Otherwise the match flag decides between failure and showing the similarity score.
     */
    private fun kirimVerifikasi(vektorWajahHp: List<Float>) {
        val token = TokenStore.get(this)
        if (token.isNullOrBlank()) {
            kembaliKeLoginKarenaSesiBerakhir()
            return
        }
        tvStatus.text = "Mencocokkan wajah..."
        val call = RetrofitClient.apiService.verifikasiWajah(
            "Bearer " + token,
            FaceVerificationRequest(vektorWajahHp, labelEvaluasi, "evaluasi")
        )
        permintaan = call
        call.enqueue(object : Callback<FaceVerificationResponse> {
            override fun onResponse(
                call: Call<FaceVerificationResponse>,
                response: Response<FaceVerificationResponse>
            ) {
                // Responses for a cancelled call or an ending activity are ignored.
                if (call.isCanceled || isFinishing || isDestroyed) return
                if (response.code() == 401) {
                    kembaliKeLoginKarenaSesiBerakhir()
                    return
                }
                val body = response.body()
                val data = body?.data
                // Anything other than HTTP 2xx with berhasil exactly true and data present is a
                // failure; a null berhasil also counts as failure.
                if (!response.isSuccessful || body?.berhasil != true || data == null) {
                    Log.e("FaceVerification", "Server verifikasi wajah memberi HTTP ${response.code()}")
                    gagal("Verifikasi gagal")
                    return
                }
                if (!data.wajah_cocok) {
                    gagal("Wajah tidak cocok")
                    return
                }
                // Re-enabling allows another test run. selesai stays false in evaluation mode, so
                // the tap opens the label dialog again.
                btnVerifikasi.isEnabled = true
                kartuHasil.visibility = View.VISIBLE
                tvHasilTanggal.text = "Verifikasi berhasil"
                tvHasilJam.text = "Skor kemiripan: ${data.skor_kemiripan}"
                tvStatus.text = "Verifikasi berhasil"
                UiKit.reveal(kartuHasil)
            }

            override fun onFailure(call: Call<FaceVerificationResponse>, error: Throwable) {
                if (!call.isCanceled && !isFinishing && !isDestroyed) {
                    Log.e("FaceVerification", "Koneksi verifikasi wajah gagal", error)
                    gagal("Koneksi gagal")
                }
            }
        })
    }

    /**
     * Clears the stored token and restarts MainActivity in a fresh task with sesi_berakhir set to
     * true, closing this screen. It is skipped once the activity is already ending, so two logins
     * are not started.
     */
    private fun kembaliKeLoginKarenaSesiBerakhir() {
        if (isDestroyed || isFinishing) return
        TokenStore.clear(this)
        val intentLogin = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("sesi_berakhir", true)
        }
        startActivity(intentLogin)
        finish()
    }

    /**
     * Every flow's error path ends here. After the session bump, it stops model work, the location
     * search and scanning, clears the attendance flags and the parked vector, and sets the button
     * to "COBA LAGI" so the next tap starts a fresh attempt. It does nothing once the activity is
     * ending.
     */
    private fun gagal(pesan: String) {
        if (isDestroyed || isFinishing) return
        // Invalidasi callback kamera, model, lokasi, dan presensi sebelum mengaktifkan ulang.
        sesiVerifikasi++
        hentikanPemrosesanWajah()
        presensiAktif = false
        mengirimPresensi = false
        vektorMenungguLokasi = null
        hentikanLokasi()
        livenessAktif = false
        handler.removeCallbacks(batasWaktuTahapWajah)
        waktuPosisiMulai = null
        panduanWajah.perbaruiStatus(false)
        tvStatus.text = pesan
        tvStatusLokasi.visibility = View.GONE
        btnVerifikasi.text = "COBA LAGI"
        btnVerifikasi.isEnabled = true
    }

    /**
     * Requests fine and coarse location when fine is missing, and the result callback continues
     * through lanjutkanSetelahIzinLokasi. With permission already granted, it starts attendance
     * directly.
     */
    private fun periksaLokasi() {
        btnVerifikasi.isEnabled = false
        val izinPresisi =
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (izinPresisi != PackageManager.PERMISSION_GRANTED) {
            izinLokasi.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
            return
        }
        mulaiPresensi()
    }

    /**
     * Starts an attendance attempt. The location search runs in parallel with the face scan, so a
     * fix may already be held when the vector is ready.
     */
    private fun mulaiPresensi() {
        if (!layarAktif || imageCapture == null || presensiAktif || mengirimPresensi) {
            return
        }
        presensiAktif = true
        vektorMenungguLokasi = null
        if (perluLokasiAbsensi) {
            tvStatusLokasi.visibility = View.VISIBLE
            ambilLokasi()
        }
        // Re-checked because, if the location start reports a problem right away, lokasiBermasalah
        // calls gagal, which clears presensiAktif.
        if (presensiAktif) {
            mulaiLiveness()
        }
    }

    /**
     * Clears the flag before starting, so a second caller in the same cycle cannot start
     * attendance twice.
     */
    private fun lanjutkanSetelahIzinLokasi() {
        if (!mulaiSetelahIzinLokasi || !layarAktif || imageCapture == null || selesai) {
            return
        }
        mulaiSetelahIzinLokasi = false
        mulaiPresensi()
    }

    /**
     * With ulangWaktuTunggu set to true, the search and its 30 s timeout restart even if a search
     * is running; otherwise a running search is left alone. The status line says ready only when a
     * usable fix is already held.
     */
    private fun ambilLokasi(ulangWaktuTunggu: Boolean = false) {
        if (!layarAktif || selesai || mengirimPresensi ||
            (pencariLokasi.isRunning && !ulangWaktuTunggu)
        ) {
            return
        }
        tvStatusLokasi.text =
            if (ulangWaktuTunggu || !AttendanceLocationProvider.isUsable(lokasiAbsensi)) {
                PESAN_MENCARI_LOKASI
            } else {
                "Lokasi siap"
            }
        handler.removeCallbacks(batasLokasi)
        handler.postDelayed(batasLokasi, 30_000L)
        pencariLokasi.start()
    }

    /**
     * Unusable fixes are ignored. A held usable fix is replaced only if
     * AttendanceLocationPolicy.prefersCandidate, given both fixes' ages in nanoseconds (now minus
     * elapsedRealtimeNanos) and their accuracies, prefers the new one. The new fix is copied, and
     * its accuracy is shown truncated, for example 7.9 m as "±7 m". A vector parked by
     * kirimAbsensi is then sent, as long as the attempt is still active.
     */
    private fun terimaLokasi(location: Location) {
        if (!layarAktif || selesai || mengirimPresensi ||
            !AttendanceLocationProvider.isUsable(location)
        ) return
        lokasiAbsensi?.takeIf { AttendanceLocationProvider.isUsable(it) }?.let { current ->
            val nowNanos = SystemClock.elapsedRealtimeNanos()
            if (!AttendanceLocationPolicy.prefersCandidate(
                    nowNanos - current.elapsedRealtimeNanos,
                    current.accuracy,
                    nowNanos - location.elapsedRealtimeNanos,
                    location.accuracy
                )
            ) return
        }
        lokasiAbsensi = Location(location)
        tvStatusLokasi.text = "Lokasi siap · ±${location.accuracy.toInt()} m"
        vektorMenungguLokasi
            ?.takeIf { presensiAktif }
            ?.let(::kirimAbsensi)
    }

    /**
     * Stops the search and forgets the held fix whatever the screen state. The message is shown
     * only while the screen is active, and an attempt in progress is failed with it.
     */
    private fun lokasiBermasalah(pesan: String) {
        hentikanLokasi()
        lokasiAbsensi = null
        if (!layarAktif || selesai || mengirimPresensi) return
        tvStatusLokasi.text = pesan
        if (presensiAktif) gagal(pesan)
    }

    private fun hentikanLokasi() {
        handler.removeCallbacks(batasLokasi)
        pencariLokasi.stop()
    }

    /**
     * Guarded so each attempt sends at most once: it needs an active attempt, no request in flight
     * and no completed attendance. When location is required and the held fix is not usable, the
     * vector is parked and the search restarted; terimaLokasi calls back here when a fix arrives.
     */
    private fun kirimAbsensi(vektorWajahHp: List<Float>) {
        if (!layarAktif || !presensiAktif || mengirimPresensi || selesai) return
        // A copy taken now fixes the values that are sent, even if a later fix replaces
        // lokasiAbsensi. When location is not required the copy is null, so every location field
        // in the request is null.
        val metadata = if (perluLokasiAbsensi) lokasiAbsensi?.let { Location(it) } else null
        if (perluLokasiAbsensi && !AttendanceLocationProvider.isUsable(metadata)) {
            // Simpan vektor wajah sampai lokasi yang cukup akurat diterima.
            vektorMenungguLokasi = vektorWajahHp
            tvStatus.text = PESAN_MENCARI_LOKASI
            tvStatusLokasi.visibility = View.GONE
            ambilLokasi(ulangWaktuTunggu = true)
            return
        }
        val token = TokenStore.get(this)
        if (token.isNullOrBlank()) {
            kembaliKeLoginKarenaSesiBerakhir()
            return
        }
        // From here the request counts as in flight. The parked vector is cleared and the search
        // stopped, so no later fix triggers a second send.
        vektorMenungguLokasi = null
        mengirimPresensi = true
        hentikanLokasi()
        val request = AttendanceRequest(
            metadata?.latitude,
            metadata?.longitude,
            metadata?.accuracy,
            metadata?.time,
            metadata?.let { AttendanceLocationProvider.isMock(it) },
            vektorWajahHp
        )
        // Only "masuk" goes to absensiMasuk; every other value, which in attendance mode can only
        // be "pulang", goes to absensiPulang.
        val call = if (jenisAbsensi == "masuk") {
            RetrofitClient.apiService.absensiMasuk("Bearer $token", request)
        } else {
            RetrofitClient.apiService.absensiPulang("Bearer $token", request)
        }
        permintaan = call
        tvStatus.text = "Mengirim presensi…"
        call.enqueue(object : Callback<AttendanceResponse> {
            override fun onResponse(
                call: Call<AttendanceResponse>,
                response: Response<AttendanceResponse>
            ) {
                if (call.isCanceled || isDestroyed || isFinishing) return
                // The flags are cleared before the 401 branch, so every delivered response closes
                // the attempt.
                mengirimPresensi = false
                presensiAktif = false
                if (response.code() == 401) {
                    kembaliKeLoginKarenaSesiBerakhir()
                    return
                }
                val body = response.body()
                if (body == null || !response.isSuccessful || body.berhasil != true) {
                    Log.e("FaceVerification", "Server absensi memberi HTTP ${response.code()}")
                    gagal(pesanKegagalanPresensi(response))
                    return
                }
                // selesai turns the button into a close action and makes sesiMasihAktif false for
                // any leftover callbacks.
                selesai = true
                val waktuAbsensi = if (jenisAbsensi == "masuk") {
                    body.data?.waktu_masuk
                } else {
                    body.data?.waktu_pulang
                }
                tvStatus.text = "Presensi ${if (jenisAbsensi == "masuk") "masuk" else "pulang"} berhasil"
                kartuHasil.visibility = View.VISIBLE
                // A missing date or time in the response falls back to a placeholder instead of
                // failing.
                tvHasilTanggal.text = "Tanggal: ${body.data?.tanggal_absensi ?: "Hari ini"}"
                tvHasilJam.text = "Jam ${jenisAbsensi ?: "absensi"}: ${waktuAbsensi ?: "-"}"
                btnVerifikasi.text = "Oke"
                btnVerifikasi.isEnabled = true
                UiKit.reveal(btnVerifikasi)
            }

            override fun onFailure(call: Call<AttendanceResponse>, error: Throwable) {
                if (call.isCanceled) return
                // A timeout does not show whether the server recorded the attendance, so the user
                // is pointed to the history instead of being told it failed.
                val pesan = when (error) {
                    is SocketTimeoutException -> "Cek riwayat absensi"
                    is ConnectException, is UnknownHostException -> "Koneksi gagal"
                    else -> "Presensi gagal"
                }
                Log.e("FaceVerification", "Permintaan absensi gagal", error)
                gagal(pesan)
            }
        })
    }

    /**
     * Leaving the screen aborts scanning, processing and location work and forgets the held fix,
     * so coming back needs a fresh attempt and a fresh fix. kameraSedangAktif is taken before the
     * flags are cleared, because it decides whether the retry prompt is shown.
     */
    override fun onStop() {
        super.onStop()
        layarAktif = false
        val kameraSedangAktif =
            livenessAktif || sesiPemrosesanWajah != null || presensiAktif ||
                vektorMenungguLokasi != null
        livenessAktif = false
        handler.removeCallbacks(batasWaktuTahapWajah)
        hentikanPemrosesanWajah()
        waktuPosisiMulai = null
        vektorMenungguLokasi = null
        lokasiAbsensi = null
        hentikanLokasi()
        // A request already in flight is left running: the session and presensiAktif stay
        // unchanged so its response is still applied.
        if (!mengirimPresensi) {
            sesiVerifikasi++
            presensiAktif = false
        }

        // The retry prompt appears only if something was running and the attempt neither succeeded
        // nor is still sending.
        if (kameraSedangAktif && !selesai && !mengirimPresensi) {
            btnVerifikasi.text = "COBA LAGI"
            btnVerifikasi.isEnabled = true
            tvStatus.text = "Tekan coba lagi untuk memulai presensi"
        }
    }

    /**
     * Releases timers, the model task and temp files, the location search, the ML Kit detector and
     * the last network call; a cancelled Retrofit call reports isCanceled to its callbacks.
     */
    override fun onDestroy() {
        handler.removeCallbacks(batasWaktuTahapWajah)
        hentikanPemrosesanWajah()
        hentikanLokasi()
        pendeteksiWajah.close()
        permintaan?.cancel()
        // The camera executor only stops taking new work, while shutdownNow also interrupts a
        // running model task.
        executorKamera.shutdown()
        executorModel.shutdownNow()
        super.onDestroy()
    }
}
