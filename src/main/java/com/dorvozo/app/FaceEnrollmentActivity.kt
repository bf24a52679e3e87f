/*
 * Runs a face-enrollment flow: a preparation layout first, then a CameraX screen where each ML Kit
 * analysis frame is checked for one well-lit, framed face. Frames first drive three head movements
 * tracked by gerakanPendaftaran (front, left, right), then three front-facing photos; photo 1 also
 * needs a blink and an anti-spoofing score. Each photo becomes an embedding on executorModel and
 * is added to templateWajah, and after three acceptances they are uploaded one by one through
 * Retrofit before the profile is fetched for confirmation. The generation and phase of
 * statusPendaftaran are captured before asynchronous steps and checked afterwards, so results
 * arriving after a pause, rejection or stop are dropped.
 */
package com.dorvozo.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.CoordinateTransform
import androidx.camera.view.transform.ImageProxyTransformFactory
import androidx.camera.view.transform.OutputTransform
import androidx.core.content.ContextCompat
import androidx.core.view.doOnLayout

import com.dorvozo.app.api.FaceTemplateRequest
import com.dorvozo.app.api.FaceTemplateResponse
import com.dorvozo.app.api.ProfilResponse
import com.dorvozo.app.api.RetrofitClient
import com.dorvozo.app.ml.FaceAntiSpoofingDetector
import com.dorvozo.app.ml.FaceEmbeddingExtractor
import com.dorvozo.app.ml.FaceModelInfo
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark

import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * onCreate shows only the preparation layout; the lateinit enrollment views and the camera are set
 * up later in bukaLayarPendaftaran, after the start button is tapped.
 */
class FaceEnrollmentActivity : AppCompatActivity() {

    /**
     * These lateinit views exist only in the enrollment layout and are assigned in
     * bukaLayarPendaftaran; code that can run earlier, like tampilkanStatusPendaftaran, checks
     * isInitialized first.
     */
    private lateinit var tvTahap: TextView
    private lateinit var tvArahWajah: TextView
    private lateinit var tvStatusDeteksi: TextView
    private lateinit var progressBagian1: View
    private lateinit var progressBagian2: View
    private lateinit var progressBagian3: View
    private lateinit var btnLanjut: Button

    /**
     * Supplies the surface provider, the viewport shared by all use cases, and the outputTransform
     * used to map ML Kit boxes onto the guide overlay.
     */
    internal lateinit var previewKamera: PreviewView

    /**
     * Its width and height define the guide frame, and perbaruiStatus(true/false) marks whether
     * the current frame fits.
     */
    private lateinit var panduanWajah: FaceGuideOverlay

    private lateinit var panelKonfirmasi: View
    private lateinit var tvNamaKonfirmasi: TextView
    private lateinit var tvNikKonfirmasi: TextView

    /**
     * Belongs to the preparation layout; it is nullable so status messages can fall back to it
     * before the enrollment views exist.
     */
    private var tvStatusPersiapan: TextView? = null

    /**
     * Holds the photo stage, phase, generation counter and accepted-sample count that decide
     * whether frames are analysed and which asynchronous results still count.
     */
    private val statusPendaftaran = FaceEnrollmentCaptureState()
    /**
     * Tracks the head-movement steps; once complete is true, steady poses trigger photos instead
     * of advancing a movement.
     */
    private val gerakanPendaftaran = FaceEnrollmentMotion()
    /**
     * Embeddings of accepted photos in acceptance order; the first one is the front reference for
     * later identity checks, and exactly three are required before saving.
     */
    private val templateWajah = mutableListOf<List<Float>>()
    /**
     * Index of the first template not yet confirmed by the server. It is not reset between save
     * attempts, so a retry resumes after the last successful upload instead of resending earlier
     * ones.
     */
    private var indeksTemplateBerikutnya = 0

    /**
     * Photo stage read from statusPendaftaran; stage 1 is the only one with the blink and
     * anti-spoofing checks.
     */
    private val tahapSaatIni: Int
        get() = statusPendaftaran.stage

    /**
     * Last upload call, kept so onDestroy can cancel it.
     */
    private var permintaanTemplate: Call<FaceTemplateResponse>? = null

    /**
     * Created in bindKamera; ambilFotoWajah returns early while it is still null.
     */
    internal var imageCapture: ImageCapture? = null
    /**
     * Analyzer callbacks run here one at a time. Because a frame stays open until ML Kit finishes,
     * frames that arrive meanwhile are dropped by the keep-latest strategy.
     */
    internal val executorKamera: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * A separate single thread for the embedding and anti-spoofing models, so photo processing
     * does not block frame analysis and photos are processed in order.
     */
    private val executorModel: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Save attempt counter used as a version. Each attempt takes a new value, callbacks carrying
     * an older value return without effect, and onDestroy bumps it to invalidate everything still
     * in flight.
     */
    private var percobaanSimpan = 0

    /**
     * Main-thread handler for countdowns and pauses; the pending runnable is kept in
     * hitungMundurJeda so onStop and onDestroy can remove it.
     */
    private val handlerJeda = Handler(Looper.getMainLooper())

    /**
     * Set once the enrollment layout is shown, so onStart resumes capture only after that point.
     */
    private var layarPendaftaranDibuka = false

    /**
     * Volatile because deteksiWajah reads it on the executorKamera thread while onStart, onStop
     * and onDestroy write it on the main thread.
     */
    @Volatile
    private var layarAktif = false

    /**
     * Only one delay is tracked at a time; each new countdown or pause replaces this reference.
     */
    private var hitungMundurJeda: Runnable? = null

    /**
     * Profile request for the confirmation panel; onDestroy cancels it.
     */
    private var permintaanProfilKonfirmasi: Call<ProfilResponse>? = null

    /**
     * observe returns true once the mapped face box and yaw have stayed steady long enough. Every
     * rejected frame resets it, so the hold must start over.
     */
    private val kestabilanPosisi = FacePoseStability()

    /**
     * Rotation is included and the crop rect ignored, so the source transform describes the
     * upright full image; petakanKePanduan pairs it with the PreviewView transform.
     */
    private val transformasiGambar = ImageProxyTransformFactory().apply {
        isUsingCropRect = false
        isUsingRotationDegrees = true
    }

    /**
     * Blink gate for photo 1. It is reset whenever the face is lost or the pose is rejected, so
     * earlier eye state does not carry over.
     */
    private val deteksiKedipan = BlinkLivenessDetector()

    /**
     * Lazy ML Kit client in fast mode. Landmarks are enabled for the eye and nose check and
     * classification for eye-open probabilities, and faces narrower than 0.15 of the image width
     * are ignored.
     */
    private val pendeteksiWajah by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                .setMinFaceSize(0.15f)
                .build()
        )
    }

    /**
     * The result arrives on the main thread. On denial the camera stays unbound and only a message
     * is shown; the permission is asked again only when periksaIzinKamera runs again.
     */
    private val mintaIzinKamera = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { diizinkan ->
        if (diizinkan) {
            mulaiKamera()
        } else {
            tampilkanStatusPendaftaran("Izin kamera diperlukan.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiKit.prepare(this)

        // Catat informasi model wajah untuk diagnosis.
        FaceModelInfo(this).use { Log.d("FaceModel", it.info()) }
        UiKit.setContentView(this, R.layout.activity_face_enrollment_persiapan)

        // Tampilkan pesan status yang dikirim lewat intent, bila ada.
        tvStatusPersiapan = findViewById(R.id.tvStatusAwal)
        // Optional caller-supplied message under the key pesan_status; without it, the status view
        // is left as it is.
        intent.getStringExtra("pesan_status")?.let {
            tvStatusPersiapan?.text = it
            tvStatusPersiapan?.visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.btnMulaiPendaftaranWajah).setOnClickListener {
            bukaLayarPendaftaran()
        }
        findViewById<Button>(R.id.btnBatalPendaftaranWajah).setOnClickListener {
            finish()
        }
    }

    /**
     * Replaces the content view, so every lateinit view must be looked up again here before
     * tampilkanTahap and the camera use them.
     */
    private fun bukaLayarPendaftaran() {
        layarPendaftaranDibuka = true
        // The result is ignored here because tampilkanTahap below runs unconditionally.
        statusPendaftaran.resumeCapture()
        UiKit.setContentView(this, R.layout.activity_face_enrollment)

        tvTahap = findViewById(R.id.tvTahap)
        tvArahWajah = findViewById(R.id.tvArahWajah)
        tvStatusDeteksi = findViewById(R.id.tvStatusDeteksi)
        // Runs after tvArahWajah and tvStatusDeteksi are assigned, because it restyles those two
        // views.
        sesuaikanPetunjukKamera()
        progressBagian1 = findViewById(R.id.progressBagian1)
        progressBagian2 = findViewById(R.id.progressBagian2)
        progressBagian3 = findViewById(R.id.progressBagian3)
        btnLanjut = findViewById(R.id.btnLanjutEnrollment)
        btnLanjut.setOnClickListener { simpanTemplateWajah() }
        previewKamera = findViewById(R.id.previewKamera)
        // COMPATIBLE mode renders through a TextureView, so the preview behaves like a normal view
        // under the overlay.
        previewKamera.implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        panduanWajah = findViewById(R.id.panduanWajah)

        panelKonfirmasi = findViewById(R.id.panelKonfirmasiWajah)
        tvNamaKonfirmasi = findViewById(R.id.tvNamaKonfirmasi)
        tvNikKonfirmasi = findViewById(R.id.tvNikKonfirmasi)

        // Clearing the task means Back cannot return to enrollment after it has finished.
        findViewById<Button>(R.id.btnSelesaiEnrollment).setOnClickListener {
            startActivity(
                Intent(this, HomeActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                }
            )
            finish()
        }

        tampilkanTahap()
        // Labels are drawn first; the camera starts only once permission is confirmed.
        periksaIzinKamera()
    }

    /**
     * Only when UiKit reports compact instructions: moves the instruction block out of the camera
     * frame into the parent column just above it, and removes text shadows because the text no
     * longer sits on the preview.
     */
    private fun sesuaikanPetunjukKamera() {
        if (!UiKit.compactCameraInstructions(this)) return

        // Pindahkan petunjuk keluar dari bingkai kamera, tepat di atasnya.
        val kamera = findViewById<FrameLayout>(R.id.cameraPendaftaran)
        val petunjuk = findViewById<LinearLayout>(R.id.petunjukPendaftaran)
        // Requires the camera frame's parent to be a LinearLayout; the cast throws otherwise.
        val kontainer = kamera.parent as LinearLayout
        // Inserting at the camera's old index pushes the camera down one slot, which places the
        // instructions directly above it.
        val posisiKamera = kontainer.indexOfChild(kamera)
        kamera.removeView(petunjuk)
        petunjuk.background = UiKit.shape(this, UiKit.primarySoft, 14)
        petunjuk.setPadding(dp(12), dp(12), dp(12), dp(12))
        kontainer.addView(
            petunjuk,
            posisiKamera,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(16) }
        )
        (kamera.layoutParams as LinearLayout.LayoutParams).topMargin = dp(12)
        listOf(tvArahWajah, tvStatusDeteksi).forEach {
            it.setTextColor(UiKit.text)
            it.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT)
        }
    }

    private fun periksaIzinKamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED
        ) {
            mulaiKamera()
        } else {
            mintaIzinKamera.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Waits for the provider and then for preview layout, because bindKamera needs
     * previewKamera.viewPort and throws without it. Binding is skipped if the activity closed
     * while waiting, and any exception from get() or binding becomes a retry message.
     */
    private fun mulaiKamera() {
        val penyediaKamera = ProcessCameraProvider.getInstance(this)
        penyediaKamera.addListener({
            previewKamera.doOnLayout {
                if (!isFinishing && !isDestroyed) {
                    try {
                        bindKamera(penyediaKamera.get())
                    } catch (e: Exception) {
                        Log.e("FaceEnrollment", "Kamera gagal dijalankan", e)
                        tampilkanStatusPendaftaran("Kamera gagal dibuka. Coba lagi.")
                    }
                }
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Binds preview, high-quality still capture and analysis as one group sharing the preview
     * viewport, so all three see the same visible crop. unbindAll runs first so a rebind does not
     * add a second set of use cases, and the front camera follows this activity's lifecycle.
     */
    private fun bindKamera(penyedia: ProcessCameraProvider) {
        val preview = Preview.Builder().build().also {
            it.setSurfaceProvider(previewKamera.surfaceProvider)
        }

        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()

        // Keeps only the newest frame; frames arriving while one is still open are dropped, not
        // queued.
        val analisis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        analisis.setAnalyzer(executorKamera) { gambar ->
            deteksiWajah(gambar)
        }

        penyedia.unbindAll()
        val grup = UseCaseGroup.Builder()
            .addUseCase(preview)
            .addUseCase(imageCapture!!)
            .addUseCase(analisis)
            // Gunakan viewport PreviewView agar koordinat ML Kit cocok dengan bingkai yang dilihat.
            .setViewPort(previewKamera.viewPort ?: throw IllegalArgumentException("Area kamera belum siap"))
            .build()
        penyedia.bindToLifecycle(
            this,
            CameraSelector.DEFAULT_FRONT_CAMERA,
            grup
        )
    }

    /**
     * Called on executorKamera for each frame. Each early return closes the frame; otherwise the
     * completion listener closes it, so the planes stay readable while ML Kit and the brightness
     * check use them.
     */
    @OptIn(ExperimentalGetImage::class)
    internal fun deteksiWajah(gambar: ImageProxy) {
        // Captured before any asynchronous work; the listeners compare it later, so results
        // arriving after a pause, rejection or capture start are ignored.
        val generasi = statusPendaftaran.generation
        if (!layarAktif || !statusPendaftaran.canAnalyze) {
            gambar.close()
            return
        }
        val media = gambar.image
        if (media == null) {
            gambar.close()
            return
        }
        // Building the transform can fail before frame mapping is ready. The frame is then dropped
        // and, after the state is re-checked on the main thread, the user is told to wait.
        val transformasi = try {
            transformasiGambar.getOutputTransform(gambar)
        } catch (e: Exception) {
            Log.e("FaceEnrollment", "Pemetaan bingkai kamera belum siap", e)
            gambar.close()
            runOnUiThread {
                if (layarAktif && generasi == statusPendaftaran.generation && statusPendaftaran.canAnalyze) {
                    tolakPosisi("Menyiapkan bingkai kamera...")
                }
            }
            return
        }
        // The rotation is passed so ML Kit detects on the upright image and reports its angles for
        // that orientation.
        val input = InputImage.fromMediaImage(media, gambar.imageInfo.rotationDegrees)
        // Task listeners without an executor run on the main thread, so the UI and state updates
        // below happen there.
        pendeteksiWajah.process(input)
            .addOnSuccessListener { wajah ->
                if (layarAktif && generasi == statusPendaftaran.generation && statusPendaftaran.canAnalyze) {
                    periksaPosisiWajah(wajah, gambar, transformasi)
                }
            }
            .addOnFailureListener {
                if (layarAktif && generasi == statusPendaftaran.generation && statusPendaftaran.canAnalyze) {
                    resetPosisi()
                    panduanWajah.perbaruiStatus(false)
                }
            }
            .addOnCompleteListener {
                gambar.close()
            }
    }

    /**
     * Checks one frame in this order: exactly one face, mapping into guide coordinates,
     * brightness, then size, landmarks, framing and pose, then the blink for photo 1, and last the
     * stability hold. Only when the hold completes does the flow advance, to the next movement or
     * to a photo.
     */
    private fun periksaPosisiWajah(
        wajah: List<Face>,
        gambar: ImageProxy,
        transformasiSumber: OutputTransform
    ) {
        if (!layarAktif || !statusPendaftaran.canAnalyze) return

        // Losing the face, or seeing several faces, restarts an unfinished movement sequence but
        // never undoes a completed one; photo progress is kept.
        if (wajah.size != 1) {
            if (!gerakanPendaftaran.complete) {
                gerakanPendaftaran.reset()
                tampilkanTahap()
            }
            deteksiKedipan.reset()
            resetPosisi()
            panduanWajah.perbaruiStatus(false)
            tvStatusDeteksi.text = if (wajah.isEmpty()) {
                "Wajah belum terdeteksi. Arahkan kamera ke wajah."
            } else {
                "Pastikan hanya ada satu wajah di kamera."
            }
            return
        }

        val dataWajah = wajah.single()
        val yaw = dataWajah.headEulerAngleY
        val posisiWajah = dataWajah.boundingBox
        // Null when PreviewView has no output transform yet or the mapping throws; the frame is
        // then rejected with a waiting message.
        val batasWajah = petakanKePanduan(posisiWajah, transformasiSumber)
            ?: run {
                tolakPosisi("Menyiapkan bingkai kamera...")
                return
            }
        // The guide rectangle comes from the overlay's current size, the same coordinate space
        // that batasWajah was mapped into.
        val bingkaiWajah = FaceCapturePolicy.guideBounds(
            panduanWajah.width.toFloat(),
            panduanWajah.height.toFloat()
        )
        val masalahBingkai = FaceCapturePolicy.framingIssue(
            batasWajah,
            bingkaiWajah,
            panduanWajah.width.toFloat(),
            panduanWajah.height.toFloat()
        )
        // Yaw, pitch and roll go to the motion tracker, which returns a message when the pose does
        // not suit the current step.
        val masalahPosisi = gerakanPendaftaran.poseIssue(
            yaw,
            dataWajah.headEulerAngleX,
            dataWajah.headEulerAngleZ
        )
        // Uses the raw image-space box, so 100 means 100 image pixels, not screen pixels.
        val ukuranCukup = posisiWajah.width() >= 100 && posisiWajah.height() >= 100
        // Two of the three landmarks are enough; for example, both eyes without the nose passes,
        // but one eye alone fails.
        val titikWajahTerlihat = listOf(
            dataWajah.getLandmark(FaceLandmark.LEFT_EYE),
            dataWajah.getLandmark(FaceLandmark.RIGHT_EYE),
            dataWajah.getLandmark(FaceLandmark.NOSE_BASE)
        ).count { it != null } >= 2
        // Mean brightness inside the face box, read from the first plane with its strides and
        // rotation so the box lines up; the result is null when the frame has no plane or the
        // helper returns null.
        val cahaya = gambar.planes.firstOrNull()?.let { bidang ->
            FaceFrameLuma.mean(
                bidang.buffer,
                bidang.rowStride,
                bidang.pixelStride,
                gambar.width,
                gambar.height,
                gambar.imageInfo.rotationDegrees,
                FaceBounds(
                    posisiWajah.left.toFloat(),
                    posisiWajah.top.toFloat(),
                    posisiWajah.right.toFloat(),
                    posisiWajah.bottom.toFloat()
                )
            )
        }
        // Accepted range is 40 to 225 inclusive, and this check runs before the others. For
        // example, a mean of 35 asks for frontal light and 230 asks the user to avoid direct
        // light.
        if (cahaya == null || cahaya !in 40.0..225.0) {
            tolakPosisi(
                when {
                    cahaya == null -> "Foto wajah belum terbaca. Tahan posisi."
                    cahaya < 40.0 -> "Wajah terlalu gelap. Cari cahaya dari depan."
                    else -> "Wajah terlalu terang. Hindari cahaya langsung."
                }
            )
            return
        }

        // All four checks are computed, but only the first failure is shown, in the order size,
        // framing, landmarks, pose.
        if (!ukuranCukup || !titikWajahTerlihat || masalahBingkai != null || masalahPosisi != null) {
            panduanWajah.perbaruiStatus(false)
            resetPosisi()
            // During photo 1, any bad frame means the blink has to be seen again.
            if (tahapSaatIni == 1) deteksiKedipan.reset()
            tvStatusDeteksi.text = when {
                !ukuranCukup -> "Dekatkan wajah ke bingkai"
                masalahBingkai != null -> masalahBingkai
                !titikWajahTerlihat -> "Pastikan mata dan hidung terlihat"
                masalahPosisi != null -> masalahPosisi
                else -> "Ikuti arah yang diminta"
            }
            return
        }
        // The blink is needed only after the movements are done and only at photo stage 1. observe
        // returns false until it accepts a blink, which holds the flow here.
        if (gerakanPendaftaran.complete && tahapSaatIni == 1 && !deteksiKedipan.observe(dataWajah)) {
            resetPosisi()
            panduanWajah.perbaruiStatus(false)
            tvStatusDeteksi.text = "Kedipkan kedua mata, lalu buka kembali"
            return
        }

        panduanWajah.perbaruiStatus(true)
        // Elapsed realtime is monotonic, so wall-clock changes do not affect how long the hold
        // lasts.
        val berikutnya = kestabilanPosisi.observe(batasWajah, yaw, SystemClock.elapsedRealtime())
        tvStatusDeteksi.text = "Posisi sesuai, tahan sebentar"
        if (berikutnya) {
            // Once the movements are complete, a steady pose triggers a photo; before that, it
            // confirms the current movement using its yaw.
            if (gerakanPendaftaran.complete) ambilFotoWajah() else lanjutkanGerakan(yaw)
        }
    }

    /**
     * Maps the image-space box into PreviewView coordinates with the CameraX transforms, then
     * shifts it by the window offset between preview and overlay. For example, with the preview at
     * window y 200 and the overlay at y 260, the box moves by -60 in y. Any exception yields null.
     */
    private fun petakanKePanduan(kotak: Rect, sumber: OutputTransform): FaceBounds? {
        val tujuan = previewKamera.outputTransform ?: return null
        return runCatching {
            val ruang = RectF(kotak)
            CoordinateTransform(sumber, tujuan).mapRect(ruang)
            val lokasiPreview = IntArray(2)
            previewKamera.getLocationInWindow(lokasiPreview)
            val lokasiPanduan = IntArray(2)
            panduanWajah.getLocationInWindow(lokasiPanduan)
            ruang.offset(
                (lokasiPreview[0] - lokasiPanduan[0]).toFloat(),
                (lokasiPreview[1] - lokasiPanduan[1]).toFloat()
            )
            FaceBounds(ruang.left, ruang.top, ruang.right, ruang.bottom)
        }.getOrNull()
    }

    /**
     * Shared rejection path: restarts the hold, marks the overlay as not matching, clears blink
     * progress on photo 1, and shows the reason.
     */
    private fun tolakPosisi(pesan: String) {
        resetPosisi()
        panduanWajah.perbaruiStatus(false)
        if (tahapSaatIni == 1) deteksiKedipan.reset()
        tvStatusDeteksi.text = pesan
    }

    private fun resetPosisi() {
        kestabilanPosisi.reset()
    }

    /**
     * Runs on the main thread once a steady front pose is held. beginCapture returns null when no
     * new session may start, so a repeated trigger does nothing. The saved JPEG is processed on
     * executorModel, and both success and failure return to the main thread guarded by
     * fotoMasihAktif.
     */
    private fun ambilFotoWajah() {
        val kamera = imageCapture ?: return
        if (!layarAktif || !gerakanPendaftaran.complete) return
        val sesiFoto = statusPendaftaran.beginCapture() ?: return

        resetPosisi()
        btnLanjut.text = "MENGAMBIL FOTO..."
        tvStatusDeteksi.text = "Tahan posisi. Sedang mengambil foto..."

        // Used in the temp-file prefix and in the accepted message, for example "depan 2" for the
        // second photo.
        val namaPosisi = "depan ${sesiFoto.stage}"
        // A copy of the first accepted embedding, taken on the main thread before the background
        // work starts; it is null while no photo has been accepted.
        val vektorReferensiDepan = templateWajah.firstOrNull()?.toList()
        // Matches capture rotation to the current display so the JPEG is oriented like the
        // preview; the old value is kept when the view has no display.
        kamera.targetRotation = previewKamera.display?.rotation ?: kamera.targetRotation
        // The temp file lives in cacheDir, and every outcome below deletes it.
        val fileFoto = try {
            File.createTempFile("wajah_${namaPosisi}_", ".jpg", cacheDir)
        } catch (e: IOException) {
            ulangiFotoSaatIni(
                sesiFoto,
                "Penyimpanan tidak tersedia. Kosongkan ruang lalu coba lagi."
            )
            return
        }
        val opsiFile = ImageCapture.OutputFileOptions.Builder(fileFoto).build()
        kamera.takePicture(
            opsiFile,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // A stale session just discards the file.
                    if (!fotoMasihAktif(sesiFoto)) {
                        fileFoto.delete()
                        return
                    }
                    tvStatusDeteksi.text = "Memeriksa foto wajah..."
                    executorModel.execute {
                        // Records which step failed, for the log line in the catch block.
                        var fase = "validasi foto dan embedding"
                        try {
                            // The extractor and detector are created per photo and closed by use
                            // after one call.
                            val vektor = FaceEmbeddingExtractor(this@FaceEnrollmentActivity)
                                .use { it.ambilVektorPendaftaran(fileFoto, 1) }
                            // Any exception thrown here lands in the catch below and the photo is
                            // retaken.
                            FaceEnrollmentIdentity.requireSample(
                                sesiFoto.stage,
                                vektorReferensiDepan,
                                vektor
                            )
                            fase = "anti-spoofing"
                            // Only photo 1 is scored; later stages use 0, which always passes the
                            // threshold.
                            val skorSerangan = if (sesiFoto.stage == 1) {
                                FaceAntiSpoofingDetector(this@FaceEnrollmentActivity)
                                    .use { it.skorSerangan(fileFoto) }
                            } else {
                                0f
                            }
                            // A score of 0.55 or more throws IllegalArgumentException; for example
                            // 0.6 is rejected and 0.54 passes.
                            require(skorSerangan < FaceAntiSpoofingDetector.AMBANG_SERANGAN) {
                                "Terdeteksi foto atau replay layar"
                            }
                            fileFoto.delete()
                            // Checked again on the main thread, because the screen may have
                            // stopped while the models ran.
                            runOnUiThread {
                                if (fotoMasihAktif(sesiFoto)) {
                                    lanjutkanSetelahFotoDiperiksa(vektor, namaPosisi, sesiFoto)
                                }
                            }
                        } catch (e: Exception) {
                            fileFoto.delete()
                            runOnUiThread {
                                if (fotoMasihAktif(sesiFoto)) {
                                    Log.e("FaceEnrollment", "Pemrosesan tahap=${sesiFoto.stage} fase=$fase gagal", e)
                                    ulangiFotoSaatIni(sesiFoto, FaceEnrollmentMessages.processing(e))
                                }
                            }
                        }
                    }
                }

                override fun onError(exception: ImageCaptureException) {
                    // The file is deleted before the staleness check, so nothing is left in the
                    // cache either way.
                    fileFoto.delete()
                    if (!fotoMasihAktif(sesiFoto)) return
                    Log.e("FaceEnrollment", "Pengambilan foto gagal", exception)
                    ulangiFotoSaatIni(sesiFoto, "Foto gagal diambil. Coba lagi.")
                }
            }
        )
    }

    /**
     * A session counts only while the screen is visible and not finishing, and statusPendaftaran
     * still treats it as current.
     */
    private fun fotoMasihAktif(sesi: FaceEnrollmentCaptureState.Capture): Boolean =
        layarAktif && !isFinishing && !isDestroyed && statusPendaftaran.isCurrent(sesi)

    private fun ulangiFotoSaatIni(
        sesi: FaceEnrollmentCaptureState.Capture,
        pesan: String
    ) {
        // reject returns false for a session that is no longer current, so a late failure cannot
        // disturb a newer step. After 1.5 s, finishDelay reopens analysis and the stage labels
        // return, unless the generation has moved on.
        if (!statusPendaftaran.reject(sesi)) return
        resetPosisi()
        panduanWajah.perbaruiStatus(false)
        if (sesi.stage == 1) deteksiKedipan.reset()
        tvStatusDeteksi.text = pesan
        btnLanjut.text = "MENUNGGU WAJAH"
        val generasi = statusPendaftaran.generation
        hitungMundurJeda = Runnable {
            if (layarAktif && generasi == statusPendaftaran.generation &&
                statusPendaftaran.finishDelay()
            ) {
                hitungMundurJeda = null
                tampilkanTahap()
            }
        }
        handlerJeda.postDelayed(hitungMundurJeda!!, 1_500L)
    }

    /**
     * accept decides whether the yaw satisfies the current movement and advances it, and
     * pauseAnalysis then stops frame checks for a countdown. The runnable shows 3, 2 and 1 one
     * second apart, and on its fourth run calls finishDelay and redraws the stage.
     */
    private fun lanjutkanGerakan(yaw: Float) {
        if (!gerakanPendaftaran.accept(yaw)) return
        resetPosisi()
        deteksiKedipan.reset()
        if (!statusPendaftaran.pauseAnalysis()) return
        panduanWajah.perbaruiStatus(false)
        // Direction for the step just entered: stage 2 is left, stage 3 is right, and "depan" once
        // all movements are done.
        val arah = if (gerakanPendaftaran.complete) "depan" else if (gerakanPendaftaran.stage == 2) "kiri" else "kanan"
        tvArahWajah.text = if (gerakanPendaftaran.complete) {
            "Kembali menghadap depan"
        } else {
            "Bersiap melihat ke $arah"
        }

        var detik = 3
        val generasi = statusPendaftaran.generation
        // Declared before it is assigned so the lambda can repost itself.
        var hitung: Runnable? = null
        hitung = Runnable {
            // Stops silently if the screen stopped or the generation changed; onStop also removes
            // the pending post.
            if (!layarAktif || isFinishing || isDestroyed || generasi != statusPendaftaran.generation) {
                return@Runnable
            }
            if (detik > 0) {
                tvStatusDeteksi.text = "Gerakan terbaca. Lanjut ke $arah dalam $detik detik."
                detik--
                handlerJeda.postDelayed(hitung!!, 1_000L)
            } else {
                hitungMundurJeda = null
                if (statusPendaftaran.finishDelay()) {
                    tampilkanTahap()
                }
            }
        }
        // Stored so onStop and onDestroy can cancel it; the first tick runs immediately.
        hitungMundurJeda = hitung
        hitung.run()
    }

    private fun lanjutkanSetelahFotoDiperiksa(
        vektor: List<Float>,
        namaPosisi: String,
        sesi: FaceEnrollmentCaptureState.Capture
    ) {
        // accept is false for a stale session, so a vector is never added twice or out of turn.
        if (!statusPendaftaran.accept(sesi)) return
        templateWajah.add(vektor)
        // Uses the count after acceptance; for example, 2 fills the first two progress bars.
        perbaruiProgress(statusPendaftaran.acceptedSamples)

        // With fewer than three samples, a 0.5 s pause leads to the next photo; the third sample
        // goes straight to saving.
        if (statusPendaftaran.acceptedSamples < 3) {
            tvStatusDeteksi.text = "Foto $namaPosisi diterima. Tetap menghadap depan."
            val generasiBerikutnya = statusPendaftaran.generation
            hitungMundurJeda = Runnable {
                if (layarAktif && generasiBerikutnya == statusPendaftaran.generation &&
                    statusPendaftaran.finishDelay()
                ) {
                    hitungMundurJeda = null
                    tampilkanTahap()
                }
            }
            handlerJeda.postDelayed(hitungMundurJeda!!, 500L)
            return
        }

        btnLanjut.text = "MENYIMPAN TEMPLATE WAJAH..."
        btnLanjut.isEnabled = false
        simpanTemplateWajah()
    }

    /**
     * Redraws labels from the current state without changing it. During movements the progress
     * shows zero, and during photos it shows accepted samples; the button stays disabled because
     * progress is automatic.
     */
    private fun tampilkanTahap() {
        if (!gerakanPendaftaran.complete) {
            tvTahap.text = "Gerakan ${gerakanPendaftaran.stage} dari 3"
            tvArahWajah.text = when (gerakanPendaftaran.stage) {
                1 -> "Lihat ke depan"
                2 -> "Lihat ke kiri"
                else -> "Lihat ke kanan"
            }
            tvStatusDeteksi.text = "Ikuti arah yang ditampilkan"
            perbaruiProgress(0)
            btnLanjut.text = "MEMERIKSA GERAKAN WAJAH"
        } else {
            tvTahap.text = "Foto ${tahapSaatIni} dari 3"
            tvArahWajah.text = "Tetap menghadap depan"
            tvStatusDeteksi.text = if (tahapSaatIni == 1) {
                "Kedipkan mata, lalu tahan sebentar"
            } else {
                "Posisi sesuai, tahan sebentar"
            }
            perbaruiProgress(statusPendaftaran.acceptedSamples)
            btnLanjut.text = "MENGAMBIL SAMPEL WAJAH DEPAN"
        }
        btnLanjut.isEnabled = false
        UiKit.reveal(tvArahWajah)
    }

    /**
     * Marks the first tahap bars active; for example, 2 activates bars 1 and 2 and leaves bar 3
     * pending, and 0 clears all three.
     */
    private fun perbaruiProgress(tahap: Int) {
        listOf(progressBagian1, progressBagian2, progressBagian3).forEachIndexed { i, v ->
            v.setBackgroundResource(
                if (i < tahap) R.drawable.bg_face_progress_active
                else R.drawable.bg_face_progress_pending
            )
        }
    }

    /**
     * Reached from the third accepted photo and from the retry button. beginSaving gates entry, so
     * a repeated tap is ignored while saving is not allowed.
     */
    private fun simpanTemplateWajah() {
        if (!statusPendaftaran.beginSaving()) return
        if (templateWajah.size != 3) {
            gagalSimpanTemplate("Sampel wajah belum lengkap. Buka ulang pendaftaran.")
            return
        }
        val token = TokenStore.get(this)
        if (token.isNullOrBlank()) {
            gagalSimpanTemplate("Sesi berakhir. Silakan masuk lagi.")
            return
        }

        btnLanjut.isEnabled = false
        btnLanjut.text = "MENYIMPAN TEMPLATE WAJAH..."
        tvStatusDeteksi.text = "Menyimpan pendaftaran wajah..."
        val posisi = listOf("depan", "kiri", "kanan")
        // Labels are paired in acceptance order; zip stops at the shorter list, and the size check
        // above guarantees three pairs.
        val paket = posisi.zip(templateWajah.toList()) { nama, vektor ->
            FaceTemplateRequest(nama, vektor)
        }
        // A new version for this attempt, which makes callbacks from earlier attempts mismatch;
        // sending starts at the first unconfirmed template.
        val versiSimpan = ++percobaanSimpan
        kirimTemplateBerikutnya(token, paket, indeksTemplateBerikutnya, versiSimpan)
    }

    /**
     * Reports the failure to statusPendaftaran and re-enables the button, whose listener calls
     * simpanTemplateWajah again.
     */
    private fun gagalSimpanTemplate(pesan: String) {
        statusPendaftaran.saveFailed()
        btnLanjut.text = "COBA SIMPAN LAGI"
        btnLanjut.isEnabled = true
        tampilkanStatusPendaftaran(pesan)
    }

    /**
     * Uploads templates strictly one after another. Each success records the next index and
     * recurses with indeks + 1, and reaching the list size completes enrollment. For example, if
     * upload 2 fails, indeksTemplateBerikutnya stays 1 and the retry begins with the second
     * template.
     */
    private fun kirimTemplateBerikutnya(
        token: String,
        templateWajah: List<FaceTemplateRequest>,
        indeks: Int,
        versi: Int
    ) {
        // Skips work for an outdated attempt, a closing activity, or a state that is no longer
        // saving.
        if (isFinishing || isDestroyed || versi != percobaanSimpan ||
            statusPendaftaran.phase != FaceEnrollmentCaptureState.Phase.SAVING
        ) {
            return
        }
        if (indeks == templateWajah.size) {
            statusPendaftaran.complete()
            tvArahWajah.text = "Daftar wajah berhasil"
            tvStatusDeteksi.visibility = View.GONE
            panelKonfirmasi.visibility = View.VISIBLE
            muatNamaDanNik()
            btnLanjut.visibility = View.GONE
            UiKit.reveal(panelKonfirmasi)
            return
        }

        // One template per request, with the token sent as a Bearer header.
        val permintaan = RetrofitClient.apiService.daftarWajah(
            "Bearer $token",
            templateWajah[indeks]
        )
        permintaanTemplate = permintaan
        permintaan.enqueue(object : Callback<FaceTemplateResponse> {
            override fun onResponse(
                call: Call<FaceTemplateResponse>,
                response: Response<FaceTemplateResponse>
            ) {
                if (isFinishing || isDestroyed || versi != percobaanSimpan ||
                    statusPendaftaran.phase != FaceEnrollmentCaptureState.Phase.SAVING
                ) return
                val hasil = response.body()
                // A non-2xx code or a body whose berhasil is not true counts as failure; 401 and
                // 403 get specific messages, and any other code gets a generic retry message.
                if (!response.isSuccessful || hasil?.berhasil != true) {
                    val pesan = when (response.code()) {
                        401 -> "Sesi berakhir. Silakan masuk lagi."
                        403 -> "Daftar ulang wajah perlu persetujuan admin."
                        else -> "Wajah belum tersimpan. Coba simpan lagi."
                    }
                    Log.e("FaceEnrollment", "Upload posisi=${indeks + 1} memberi HTTP ${response.code()}")
                    gagalSimpanTemplate(pesan)
                    return
                }
                indeksTemplateBerikutnya = indeks + 1
                kirimTemplateBerikutnya(token, templateWajah, indeks + 1, versi)
            }

            override fun onFailure(call: Call<FaceTemplateResponse>, error: Throwable) {
                // Cancelled calls, such as those cancelled in onDestroy, end silently, and
                // outdated attempts are ignored.
                if (call.isCanceled || isFinishing || isDestroyed || versi != percobaanSimpan) return
                Log.e("FaceEnrollment", "Pengiriman template wajah gagal", error)
                gagalSimpanTemplate("Koneksi gagal. Coba simpan lagi.")
            }
        })
    }

    /**
     * Works on either layout: it uses the enrollment status line once that exists, otherwise the
     * preparation status view, otherwise does nothing.
     */
    internal fun tampilkanStatusPendaftaran(pesan: String) {
        if (::tvStatusDeteksi.isInitialized) {
            tvStatusDeteksi.visibility = View.VISIBLE
            tvStatusDeteksi.text = pesan
        } else {
            tvStatusPersiapan?.let {
                it.text = pesan
                it.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Fills the confirmation panel after saving. Any failure shows fallback text without blocking
     * completion, and a blank name or NIK is shown as "-".
     */
    private fun muatNamaDanNik() {
        tvNamaKonfirmasi.text = "Nama: Memuat..."
        tvNikKonfirmasi.text = "NIK: Memuat..."

        val token = TokenStore.get(this)
        if (token.isNullOrBlank()) {
            tvNamaKonfirmasi.text = "Nama tidak tersedia"
            tvNikKonfirmasi.text = "NIK tidak tersedia"
            return
        }

        val permintaan = RetrofitClient.apiService.profil("Bearer $token")
        permintaanProfilKonfirmasi = permintaan
        permintaan.enqueue(object : Callback<ProfilResponse> {
            override fun onResponse(
                call: Call<ProfilResponse>,
                response: Response<ProfilResponse>
            ) {
                if (isFinishing || isDestroyed) return
                val hasil = response.body()
                val profil = hasil?.data
                if (!response.isSuccessful || hasil?.berhasil != true || profil == null) {
                    tvNamaKonfirmasi.text = "Nama tidak dapat dimuat"
                    tvNikKonfirmasi.text = "NIK tidak dapat dimuat"
                    return
                }

                tvNamaKonfirmasi.text = "Nama: ${profil.nama?.takeIf { it.isNotBlank() } ?: "-"}"
                tvNikKonfirmasi.text = "NIK: ${profil.nik?.takeIf { it.isNotBlank() } ?: "-"}"
            }

            override fun onFailure(call: Call<ProfilResponse>, error: Throwable) {
                if (call.isCanceled || isFinishing || isDestroyed) return
                Log.e("FaceEnrollment", "Data akun setelah pendaftaran wajah gagal dimuat", error)
                tvNamaKonfirmasi.text = "Nama tidak dapat dimuat"
                tvNikKonfirmasi.text = "NIK tidak dapat dimuat"
            }
        })
    }

    /**
     * Marks the screen active; it resumes and redraws only if the enrollment layout was opened and
     * resumeCapture returns true.
     */
    override fun onStart() {
        super.onStart()
        layarAktif = true
        if (layarPendaftaranDibuka && statusPendaftaran.resumeCapture()) {
            tampilkanTahap()
        }
    }

    /**
     * Clears layarAktif first so in-flight frames and callbacks see the stop. An unfinished
     * movement sequence restarts from its first step on return, while accepted photos are kept;
     * pending delays are removed and the hold and blink state cleared.
     */
    override fun onStop() {
        layarAktif = false
        statusPendaftaran.suspendCapture()
        if (!gerakanPendaftaran.complete) gerakanPendaftaran.reset()
        hitungMundurJeda?.let { handlerJeda.removeCallbacks(it) }
        hitungMundurJeda = null
        resetPosisi()
        deteksiKedipan.reset()
        super.onStop()
    }

    /**
     * Bumping percobaanSimpan invalidates upload callbacks, and the open calls are cancelled. The
     * detector is closed, and shutdown lets already submitted executor tasks finish while refusing
     * new ones.
     */
    override fun onDestroy() {
        layarAktif = false
        statusPendaftaran.suspendCapture()
        if (!gerakanPendaftaran.complete) gerakanPendaftaran.reset()
        percobaanSimpan++
        permintaanTemplate?.cancel()
        permintaanProfilKonfirmasi?.cancel()
        hitungMundurJeda?.let { handlerJeda.removeCallbacks(it) }
        pendeteksiWajah.close()
        executorKamera.shutdown()
        executorModel.shutdown()
        super.onDestroy()
    }
}
