/*
 * Builds the home screen in code, loads the signed-in user's profile and today's attendance status
 * from the API, and uses that data to decide how the masuk and pulang buttons look and whether a
 * tap on them opens the attendance camera. onResume resets state and calls muatProfil. A good
 * profile response sets profilSiap, wajahTerdaftar and perluLokasiDariProfil, then calls
 * muatStatusAbsensi and, when needed, the WFH location check. The status response is stored in
 * statusAbsensiTerakhir, which pesanPenghalangPresensi reads, and it fills the status card, with a
 * ticking work timer while clocked in. Two main-looper handlers run while resumed: a one-second
 * timer tick and a 60-second refresh. A 401 from these calls, or a logout, clears the token and
 * returns to MainActivity.
 */
package com.dorvozo.app

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.MetricAffectingSpan
import android.text.style.RelativeSizeSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dorvozo.app.api.AttendanceStatusData
import com.dorvozo.app.api.AttendanceStatusResponse
import com.dorvozo.app.api.LogoutResponse
import com.dorvozo.app.api.LokasiWfhResponse
import com.dorvozo.app.api.ProfilResponse
import com.dorvozo.app.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class HomeActivity : AppCompatActivity() {
    /**
     * Holds the masuk button at index 0 and the pulang button at index 1, in the order
     * buatTampilan adds them. bukaPresensi and perbaruiTombolPresensi pick buttons by these
     * indices.
     */
    private val tombolAbsensi = mutableListOf<Button>()
    private lateinit var teksProfil: TextView
    private lateinit var teksStatusAbsensi: TextView
    private lateinit var btnMuatUlangStatus: ImageButton
    private lateinit var indikatorMuatStatus: ProgressBar
    private lateinit var avatarProfil: TextView
    private lateinit var fotoProfil: ImageView
    private lateinit var btnVerifikasi: Button
    private lateinit var btnLokasiWfh: Button
    private lateinit var teksPesanSesi: TextView
    private lateinit var btnRiwayat: Button
    private lateinit var btnRekap: Button
    private lateinit var btnProfil: Button
    private lateinit var btnKeluar: Button

    /**
     * Pending calls are kept so that a newer request can cancel the older one and onDestroy can
     * cancel whatever is still running. permintaanKeluar being non-null also means a logout has
     * started, and several handlers check for that.
     */
    private var permintaanProfil: Call<ProfilResponse>? = null
    private var permintaanStatus: Call<AttendanceStatusResponse>? = null
    private var permintaanLokasiWfh: Call<LokasiWfhResponse>? = null
    private var permintaanKeluar: Call<LogoutResponse>? = null
    /**
     * Stays false until a profile response succeeds, and is reset in onResume and muatProfil.
     * While it is false, status loads are skipped or discarded and every attendance tap is
     * blocked.
     */
    private var profilSiap = false
    private var wajahTerdaftar = false
    private var perluLokasiDariProfil = true
    /**
     * The server's per-day perlu_lokasi value wins once a status has loaded. Otherwise the
     * profile-derived flag is used. For example, a status with perlu_lokasi=false overrides a
     * profile flag of true.
     */
    private val perluLokasiAbsensi: Boolean
        get() = statusAbsensiTerakhir?.perlu_lokasi ?: perluLokasiDariProfil
    private var statusAbsensiTerakhir: AttendanceStatusData? = null
    /**
     * Epoch milliseconds of today's clock-in, used by pembaruDurasi. Setting it to null makes the
     * next tick return without reposting, which stops the timer.
     */
    private var waktuMasukMillis: Long? = null
    /**
     * Base status text that the timer repeats each second with a running-total line appended. It
     * must be set before mulaiPenghitungDurasi starts the ticks.
     */
    private var teksStatusDasar = ""
    /**
     * Set while the attendance screen is being launched. It blocks duplicate launches, button
     * repaints and the periodic refresh. It is cleared in onResume or when the launch throws.
     */
    private var membukaPresensi = false
    private val handlerDurasi = Handler(Looper.getMainLooper())
    private val handlerStatus = Handler(Looper.getMainLooper())
    /**
     * Redraws the status card every second and reposts itself. Example: a clock-in at 08:00:00 and
     * a current time of 09:30:05 give "Total kerja berjalan: 1 jam 30 menit 05 detik".
     */
    private val pembaruDurasi = object : Runnable {
        override fun run() {
            val mulai = waktuMasukMillis ?: return
            // Clamped at zero so a device clock behind the server's clock-in time shows 0 instead
            // of a negative duration.
            val durasi = (System.currentTimeMillis() - mulai).coerceAtLeast(0L)
            tampilkanStatus("$teksStatusDasar\nTotal kerja berjalan: ${formatDurasi(durasi)}")
            handlerDurasi.postDelayed(this, 1_000L)
        }
    }
    /**
     * Runs every 60 seconds. It reloads only the status when the profile is ready and the whole
     * profile otherwise. It reposts even when it skips work, so the loop keeps going until onPause
     * or onDestroy removes it.
     */
    private val pembaruStatus = object : Runnable {
        override fun run() {
            if (!isFinishing && !isDestroyed && !membukaPresensi) {
                val token = TokenStore.get(this@HomeActivity)
                if (!token.isNullOrBlank()) {
                    if (profilSiap) {
                        muatStatusAbsensi(token, wajahTerdaftar)
                    } else {
                        muatProfil()
                    }
                }
            }
            handlerStatus.postDelayed(this, 60_000L)
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // UiKit.prepare is called before buatTampilan, which uses UiKit colors, typefaces and
        // shapes throughout.
        UiKit.prepare(this)
        buatTampilan()
    }

    /**
     * Resets state on every return to this screen so that the attendance buttons look inactive
     * until a fresh profile and status arrive. Stale status from before the pause is discarded.
     */
    override fun onResume() {
        super.onResume()
        membukaPresensi = false
        profilSiap = false
        statusAbsensiTerakhir = null
        tombolAbsensi.forEach { perbaruiTampilanTombolAbsensi(it, aktif = false) }
        teksStatusAbsensi.text = "Memuat status presensi..."
        muatProfil()
        // The callback is removed before it is posted, so repeated resumes never run two refresh
        // loops side by side.
        handlerStatus.removeCallbacks(pembaruStatus)
        handlerStatus.postDelayed(pembaruStatus, 60_000L)
    }

    override fun onPause() {
        // Both loops stop while paused. The timer restarts only when a later status response calls
        // mulaiPenghitungDurasi.
        hentikanPenghitungDurasi()
        handlerStatus.removeCallbacks(pembaruStatus)
        super.onPause()
    }

    /**
     * Builds the whole view tree. A FrameLayout root holds a decoration layer and a ScrollView,
     * and the ScrollView holds one vertical column. The order of the addView calls on konten sets
     * the top-to-bottom order of the cards.
     */
    private fun buatTampilan() {
        avatarProfil = TextView(this).apply {
            text = "PJ"
            gravity = Gravity.CENTER
            textSize = 18f
            setTextColor(UiKit.primary)
            typeface = UiKit.typeface(this@HomeActivity, 600)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(UiKit.primarySoft)
            }
        }

        // Overlays the initials avatar in the same 64dp frame. It stays hidden until
        // ProfileImageLoader reports success. With clipToOutline, the oval background's outline
        // clips the photo to a circle.
        fotoProfil = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(UiKit.primarySoft)
            }
            clipToOutline = true
            visibility = View.GONE
            contentDescription = "Foto profil"
        }

        val avatarDanFoto = FrameLayout(this).apply {
            addView(avatarProfil, FrameLayout.LayoutParams(dp(64), dp(64)))
            addView(fotoProfil, FrameLayout.LayoutParams(dp(64), dp(64)))
        }

        teksProfil = TextView(this).apply {
            text = "Memuat profil..."
            textSize = 14f
            typeface = UiKit.typeface(this@HomeActivity)
            setTextColor(Color.WHITE)
            setPadding(dp(16), 0, dp(4), 0)
            includeFontPadding = false
            setLineSpacing(dp(5).toFloat(), 1.08f)
            setOnClickListener { startActivity(Intent(this@HomeActivity, ProfileActivity::class.java)) }
        }

        // Shows the pesan_status extra of the launching intent, or stays gone when that extra is
        // blank. The same view is later reused for attendance blocker messages and camera errors.
        teksPesanSesi = TextView(this).apply {
            text = intent.getStringExtra("pesan_status").orEmpty()
            textSize = 13f
            typeface = UiKit.typeface(this@HomeActivity, 600)
            setTextColor(UiKit.text)
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = UiKit.shape(this@HomeActivity, UiKit.primarySoft, 12)
            visibility = if (text.isBlank()) View.GONE else View.VISIBLE
        }
        if (teksPesanSesi.visibility == View.VISIBLE) {
            // Hides the launch message after 4 seconds, but only when there was a message to show.
            teksPesanSesi.postDelayed({ teksPesanSesi.visibility = View.GONE }, 4_000L)
        }

        teksStatusAbsensi = TextView(this).apply {
            text = "Memuat status absensi hari ini..."
            textSize = 14f
            typeface = UiKit.typeface(this@HomeActivity)
            setTextColor(UiKit.text)
            setPaddingRelative(dp(20), dp(18), dp(4), dp(18))
            includeFontPadding = false
            setLineSpacing(dp(6).toFloat(), 1.1f)
            // Tapping the status text reloads it, which is the recovery path that the error
            // messages tell the user to take.
            setOnClickListener { muatUlangStatusPresensi() }
        }

        btnMuatUlangStatus = ImageButton(this).apply {
            setImageResource(R.drawable.ic_attendance_refresh)
            scaleType = ImageView.ScaleType.CENTER
            contentDescription = "Muat ulang status presensi"
            stateListAnimator = null
            // The 7dp inset keeps the bordered ripple background smaller than its 48dp frame.
            background = InsetDrawable(
                RippleDrawable(
                    ColorStateList.valueOf(UiKit.primarySoft),
                    UiKit.shape(this@HomeActivity, UiKit.surface, 10, UiKit.border),
                    null,
                ),
                dp(7),
            )
            setPadding(0, 0, 0, 0)
            setOnClickListener { muatUlangStatusPresensi() }
        }

        // Sits centered over the refresh button, and tampilkanIndikatorMuatStatus swaps the two.
        // Its visibility also acts as the "already loading" guard in muatUlangStatusPresensi.
        indikatorMuatStatus = ProgressBar(this).apply {
            isIndeterminate = true
            indeterminateTintList = ColorStateList.valueOf(UiKit.primary)
            contentDescription = "Memuat status presensi"
            visibility = View.GONE
        }

        // The target screen is chosen at tap time from wajahTerdaftar, so it follows the latest
        // profile response. Like every tombol, the button starts disabled.
        btnVerifikasi = tombol("MEMUAT STATUS WAJAH...") {
            val aksiWajah = if (wajahTerdaftar) {
                FaceVerificationActivity::class.java
            } else {
                FaceEnrollmentActivity::class.java
            }
            startActivity(Intent(this, aksiWajah))
        }
        // Hidden until a profile shows both a registered face and a need for location.
        btnLokasiWfh = tombol("Daftarkan lokasi WFH") {
            startActivity(Intent(this, LokasiWfhActivity::class.java))
        }.apply { visibility = View.GONE }
        btnRiwayat = tombolAksi("▦", "Riwayat", "Catatan absensi") {
            startActivity(Intent(this, AttendanceHistoryActivity::class.java))
        }
        btnRekap = tombolAksi("≡", "Rekap", "Ringkasan berkala") {
            startActivity(Intent(this, AttendanceRecapActivity::class.java))
        }
        btnProfil = tombolAksi("○", "Profil", "Data akun") {
            startActivity(Intent(this, ProfileActivity::class.java))
        }
        btnKeluar = tombol("Keluar") { konfirmasiKeluar() }.apply {
            UiKit.danger(this)
        }

        val kartuProfil = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = UiKit.shape(this@HomeActivity, UiKit.primary, 24)
            elevation = dp(10).toFloat()
            addView(
                LinearLayout(this@HomeActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(20), dp(20), dp(20), dp(20))
                    addView(avatarDanFoto, LinearLayout.LayoutParams(dp(64), dp(64)))
                    addView(teksProfil, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                    setOnClickListener { startActivity(Intent(this@HomeActivity, ProfileActivity::class.java)) }
                },
            )
        }

        val kartuStatusAbsensi = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            background = UiKit.shape(this@HomeActivity, UiKit.surface, 20)
            elevation = dp(8).toFloat()
            addView(
                teksStatusAbsensi,
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f,
                ),
            )
            addView(
                FrameLayout(this@HomeActivity).apply {
                    addView(
                        btnMuatUlangStatus,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                        ),
                    )
                    addView(
                        indikatorMuatStatus,
                        FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER),
                    )
                },
                LinearLayout.LayoutParams(dp(48), dp(48)).apply {
                    topMargin = dp(4)
                    marginEnd = dp(12)
                },
            )
        }

        val judulAbsensi = judulBagian("Absensi")
        val judulMenuLainnya = judulBagian("Menu lainnya")
        val kolomTunggal = gunakanKolomTunggal()
        val kelompokAbsensi = LinearLayout(this).apply {
            orientation = if (kolomTunggal) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
            // Creates masuk first and pulang second, which fixes the 0 and 1 indices. Each button
            // is repainted at once by perbaruiTampilanTombolAbsensi, which also enables it. Taps
            // therefore always reach tanganiKetukanAbsensi, which explains a blocker instead of
            // ignoring the tap.
            listOf("masuk", "pulang").forEach { jenis ->
                tombolAksi(
                    if (jenis == "masuk") "↪" else "↩",
                    jenis.replaceFirstChar { it.uppercase() },
                    if (jenis == "masuk") "Catat waktu datang" else "Catat waktu selesai",
                ) { tanganiKetukanAbsensi(jenis) }.also {
                    tombolAbsensi.add(it)
                    perbaruiTampilanTombolAbsensi(it, aktif = false)
                    it.minimumHeight = dp(128)
                    addView(it, parameterKartuAksi(kolomTunggal, kedua = jenis == "pulang"))
                }
            }
        }

        val kelompokMenu = LinearLayout(this).apply {
            orientation = if (kolomTunggal) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
            btnRiwayat.minimumHeight = dp(112)
            btnRekap.minimumHeight = dp(112)
            addView(btnRiwayat, parameterKartuAksi(kolomTunggal, kedua = false))
            addView(btnRekap, parameterKartuAksi(kolomTunggal, kedua = true))
        }

        val konten = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            setPadding(dp(24), dp(24), dp(24), dp(36))
            addView(kartuProfil, parameterLebar(dp(28)))
            addView(teksPesanSesi, parameterLebar(dp(12)))
            addView(kartuStatusAbsensi, parameterLebar(dp(28)))
            addView(judulAbsensi, parameterLebar(dp(12)))
            addView(kelompokAbsensi, parameterLebar(dp(28)))
            addView(btnVerifikasi, parameterLebar(dp(12)))
            addView(btnLokasiWfh, parameterLebar(dp(28)))
            addView(judulMenuLainnya, parameterLebar(dp(12)))
            addView(kelompokMenu, parameterLebar(dp(24)))
            addView(btnProfil, parameterLebar(dp(24)))
            addView(btnKeluar, parameterLebar(0))
        }

        val root = FrameLayout(this).apply {
            setBackgroundColor(UiKit.surface)
            clipChildren = false
            clipToPadding = false
            // The -1 sizes are MATCH_PARENT, so the decoration fills the root behind the scrolling
            // content.
            addView(WireframeDecorationView(this@HomeActivity), FrameLayout.LayoutParams(-1, -1))
            addView(
                ScrollView(this@HomeActivity).apply {
                    isFillViewport = true
                    clipChildren = false
                    clipToPadding = false
                    addView(konten)
                },
                FrameLayout.LayoutParams(-1, -1),
            )
        }
        UiKit.setContentView(this, root)
    }

    /**
     * Replaces the typeface in both the draw and the measure pass, so the text is laid out with
     * the same font it is drawn with.
     */
    private class InterWeightSpan(
        private val font: Typeface,
    ) : MetricAffectingSpan() {
        override fun updateDrawState(paint: TextPaint) = apply(paint)

        override fun updateMeasureState(paint: TextPaint) = apply(paint)

        private fun apply(paint: Paint) {
            paint.typeface = font
        }
    }

    /**
     * Builds a wrapping, centered secondary button that starts disabled. Profile and status
     * responses enable it later.
     */
    private fun tombol(teks: String, aksi: () -> Unit): Button = Button(this).apply {
        text = teks
        UiKit.secondary(this)
        isSingleLine = false
        maxLines = Int.MAX_VALUE
        ellipsize = null
        gravity = Gravity.CENTER
        includeFontPadding = false
        letterSpacing = 0.015f
        setLineSpacing(dp(4).toFloat(), 1.08f)
        setPadding(dp(16), dp(12), dp(16), dp(12))
        isEnabled = false
        setOnClickListener { aksi() }
    }

    /**
     * Builds a three-line button text of symbol, title and detail, each styled by span offsets.
     * Example: simbol "↪" (length 1) and judul "Masuk" give akhirSimbol 1, awalJudul 2, akhirJudul
     * 7 and awalKeterangan 8, and the detail runs to the end. The newlines between the parts get
     * no span.
     */
    private fun tombolAksi(
        simbol: String,
        judul: String,
        keterangan: String,
        aksi: () -> Unit,
    ): Button = Button(this).apply {
        val teks = "$simbol\n$judul\n$keterangan"
        text = SpannableString(teks).apply {
            val akhirSimbol = simbol.length
            val awalJudul = akhirSimbol + 1
            val akhirJudul = awalJudul + judul.length
            val awalKeterangan = akhirJudul + 1
            setSpan(RelativeSizeSpan(1.35f), 0, akhirSimbol, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(UiKit.primary), 0, akhirSimbol, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(
                InterWeightSpan(UiKit.typeface(this@HomeActivity, 600)),
                awalJudul,
                akhirJudul,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            setSpan(RelativeSizeSpan(1.03f), awalJudul, akhirJudul, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(RelativeSizeSpan(0.72f), awalKeterangan, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(UiKit.muted), awalKeterangan, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        UiKit.secondary(this)
        isSingleLine = false
        maxLines = Int.MAX_VALUE
        ellipsize = null
        gravity = Gravity.CENTER
        includeFontPadding = false
        letterSpacing = 0.01f
        setLineSpacing(dp(4).toFloat(), 1.06f)
        setPadding(dp(8), dp(12), dp(8), dp(12))
        // The Riwayat, Rekap and Profil buttons keep this background. The attendance buttons have
        // theirs replaced by perbaruiTampilanTombolAbsensi.
        background = latarTombolAksi(aktif = true)
        elevation = dp(8).toFloat()
        stateListAnimator = null
        isEnabled = false
        // The three parts are stored as the tag so that perbaruiTampilanTombolAbsensi can rebuild
        // the styled text with other colors.
        tag = Triple(simbol, judul, keterangan)
        setOnClickListener { aksi() }
    }

    /**
     * Rebuilds the background, elevation and spans of an attendance button from its Triple tag. It
     * returns without change if the tag is missing or any part is not a String. aktif changes only
     * the colors and the elevation.
     */
    private fun perbaruiTampilanTombolAbsensi(button: Button, aktif: Boolean) {
        val data = button.tag as? Triple<*, *, *> ?: return
        val simbol = data.first as? String ?: return
        val judul = data.second as? String ?: return
        val keterangan = data.third as? String ?: return
        val warnaJudul = Color.parseColor(if (aktif) "#24578A" else "#525D6B")
        val warnaDetail = Color.parseColor(if (aktif) "#355879" else "#606C7A")
        val latar = Color.parseColor(if (aktif) "#DCEBFF" else "#ECEFF3")
        val garis = Color.parseColor(if (aktif) "#A2C5F1" else "#DCE1E8")
        val riak = Color.parseColor(if (aktif) "#809BC5F2" else "#80C9D6E7")
        // Enabled in both states, so an inactive-looking button still takes taps and the blocker
        // message can be shown.
        button.isEnabled = true
        button.background = RippleDrawable(
            ColorStateList.valueOf(riak),
            UiKit.shape(this, latar, 20, garis),
            null,
        )
        button.elevation = if (aktif) dp(8).toFloat() else 0f
        button.setTextColor(warnaJudul)
        // Uses the same offset arithmetic as tombolAksi. Only the colors of the symbol, title and
        // detail differ.
        val teks = SpannableString("$simbol\n$judul\n$keterangan")
        val akhirSimbol = simbol.length
        val awalJudul = akhirSimbol + 1
        val akhirJudul = awalJudul + judul.length
        val awalKeterangan = akhirJudul + 1
        teks.setSpan(RelativeSizeSpan(1.35f), 0, akhirSimbol, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        teks.setSpan(ForegroundColorSpan(warnaJudul), 0, akhirSimbol, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        teks.setSpan(
            InterWeightSpan(UiKit.typeface(this, 600)),
            awalJudul,
            akhirJudul,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        teks.setSpan(RelativeSizeSpan(1.03f), awalJudul, akhirJudul, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        teks.setSpan(RelativeSizeSpan(0.72f), awalKeterangan, teks.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        teks.setSpan(ForegroundColorSpan(warnaDetail), awalKeterangan, teks.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        button.text = teks
    }

    /**
     * The inactive variant is a ripple over the neutral shape, with a white shape as the mask. The
     * active variant picks a layer by state: disabled gives the neutral shape, pressed, hovered or
     * focused give primarySoft, and anything else gives surface.
     */
    private fun latarTombolAksi(aktif: Boolean): Drawable {
        val normal = UiKit.shape(this, Color.parseColor("#ECEFF3"), 20, Color.parseColor("#DCE1E8"))
        if (!aktif) {
            return RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#C9D6E7")),
                normal,
                UiKit.shape(this, Color.WHITE, 20),
            )
        }
        return StateListDrawable().apply {
            // StateListDrawable uses the first state set that matches, so the disabled entry must
            // come first and the empty catch-all must come last.
            addState(intArrayOf(-android.R.attr.state_enabled), normal)
            addState(intArrayOf(android.R.attr.state_pressed), UiKit.shape(this@HomeActivity, UiKit.primarySoft, 20))
            addState(intArrayOf(android.R.attr.state_hovered), UiKit.shape(this@HomeActivity, UiKit.primarySoft, 20))
            addState(intArrayOf(android.R.attr.state_focused), UiKit.shape(this@HomeActivity, UiKit.primarySoft, 20))
            addState(intArrayOf(), UiKit.shape(this@HomeActivity, UiKit.surface, 20))
        }.let { latar ->
            RippleDrawable(
                ColorStateList(
                    arrayOf(intArrayOf(android.R.attr.state_enabled), intArrayOf()),
                    intArrayOf(
                        Color.argb(
                            70,
                            Color.red(UiKit.primary),
                            Color.green(UiKit.primary),
                            Color.blue(UiKit.primary),
                        ),
                        Color.TRANSPARENT,
                    ),
                ),
                latar,
                UiKit.shape(this, Color.WHITE, 20),
            )
        }
    }

    /**
     * Opens the camera screen for one attendance type. The guard flag stops a double tap from
     * launching twice. Any jenis other than "masuk" maps to the pulang button at index 1.
     */
    private fun bukaPresensi(jenis: String) {
        if (membukaPresensi) return
        membukaPresensi = true
        tombolAbsensi.forEach { perbaruiTampilanTombolAbsensi(it, aktif = false) }
        tombolAbsensi.getOrNull(if (jenis == "masuk") 0 else 1)?.let { tombol ->
            val data = tombol.tag as? Triple<*, *, *>
            val simbol = data?.first?.toString().orEmpty()
            val judul = data?.second?.toString().orEmpty()
            // Shows a loading hint on the tapped button. onResume or a failed launch repaints it.
            tombol.text = "$simbol\n$judul\nMembuka kamera…"
            tombol.background = UiKit.shape(this, UiKit.primarySoft, 20)
        }
        try {
            startActivity(
                Intent(this, FaceVerificationActivity::class.java)
                    .putExtra("jenis_absensi", jenis)
                    .putExtra("perlu_lokasi", perluLokasiAbsensi),
            )
        } catch (error: RuntimeException) {
            Log.e("HomeActivity", "Layar presensi gagal dibuka", error)
            membukaPresensi = false
            teksPesanSesi.text = "Kamera gagal dibuka. Coba lagi."
            teksPesanSesi.visibility = View.VISIBLE
            muatProfil()
        }
    }

    /**
     * Returns why a tap must be refused, or null when the camera may open. Checks run in order and
     * the first match wins. A missing status or a null field never blocks, so a ready profile with
     * a registered face allows both buttons before any status has loaded. Example: jenis "pulang"
     * with sudah_masuk=false returns the last message.
     */
    private fun pesanPenghalangPresensi(jenis: String): String? {
        val status = statusAbsensiTerakhir

        return when {
            !profilSiap -> "Memuat profil. Ketuk lagi sebentar."
            status?.boleh_absen == false -> {
                status.pesan_absensi ?: "Presensi menunggu persetujuan admin."
            }
            !wajahTerdaftar -> "Daftarkan wajah terlebih dahulu."
            jenis == "masuk" && status?.sudah_masuk == true -> {
                "Presensi Masuk hari ini sudah tercatat."
            }
            jenis == "pulang" && status?.sudah_pulang == true -> {
                "Presensi Pulang hari ini sudah tercatat."
            }
            jenis == "pulang" && status?.sudah_masuk == false -> {
                "Belum bisa presensi pulang. Presensi masuk belum tercatat."
            }
            else -> null
        }
    }

    private fun perbaruiTombolPresensi() {
        // Tombol tidak diperbarui saat layar presensi sedang dibuka atau logout sedang berjalan.
        if (membukaPresensi || permintaanKeluar != null) return
        // A button looks active only when no blocker exists for its type.
        tombolAbsensi.getOrNull(0)?.let {
            perbaruiTampilanTombolAbsensi(it, pesanPenghalangPresensi("masuk") == null)
        }
        tombolAbsensi.getOrNull(1)?.let {
            perbaruiTampilanTombolAbsensi(it, pesanPenghalangPresensi("pulang") == null)
        }
    }

    /**
     * Refuses taps while launching or logging out. Otherwise it opens the camera, or shows the
     * blocker for 5 seconds and reloads the data so that a change on the server can lift the
     * block.
     */
    private fun tanganiKetukanAbsensi(jenis: String) {
        if (membukaPresensi || permintaanKeluar != null) return

        val penghalang = pesanPenghalangPresensi(jenis)
        if (penghalang == null) {
            bukaPresensi(jenis)
            return
        }

        teksPesanSesi.text = penghalang
        teksPesanSesi.visibility = View.VISIBLE
        teksPesanSesi.postDelayed({
            // Hides the message only if it is still the same text, so a newer message shown in the
            // meantime is not cleared early.
            if (teksPesanSesi.text.toString() == penghalang) {
                teksPesanSesi.visibility = View.GONE
            }
        }, 5_000L)

        val token = TokenStore.get(this)
        if (!token.isNullOrBlank()) {
            if (profilSiap) muatStatusAbsensi(token, wajahTerdaftar) else muatProfil()
        }
    }

    private fun judulBagian(teks: String): TextView = TextView(this).apply {
        text = teks
        textSize = 17f
        typeface = UiKit.typeface(this@HomeActivity, 600)
        setTextColor(UiKit.text)
        includeFontPadding = false
    }

    /**
     * Styles three lines: greeting, name and NIK. The greeting is 15 characters including its
     * newline, so awal.length-1 leaves the newline out of the span. With a 4-character name, the
     * name spans 15 to 19 and the NIK line runs from 20 to the end.
     */
    private fun tampilkanProfil(nama: String, nik: String) {
        val awal = "Selamat datang\n"
        val gabungan = "$awal$nama\nNIK $nik"
        teksProfil.text = SpannableString(gabungan).apply {
            setSpan(RelativeSizeSpan(0.88f), 0, awal.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(Color.parseColor("#DDEBFC")), 0, awal.length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(
                InterWeightSpan(UiKit.typeface(this@HomeActivity, 700)),
                awal.length,
                awal.length + nama.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            setSpan(RelativeSizeSpan(1.28f), awal.length, awal.length + nama.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(RelativeSizeSpan(0.86f), awal.length + nama.length + 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(ForegroundColorSpan(Color.parseColor("#DDEBFC")), awal.length + nama.length + 1, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Marks every occurrence of each known label with a heavier font, using weight 500 for
     * schedule labels and 600 for time and total labels. The match is case-sensitive, so "Masuk:"
     * does not match inside "Jadwal masuk:".
     */
    private fun tampilkanStatus(teks: String) {
        val spannable = SpannableString(teks)
        listOf("Jadwal masuk:", "Jadwal pulang:", "Batas pulang:").forEach { label ->
            var index = teks.indexOf(label)
            while (index >= 0) {
                spannable.setSpan(
                    InterWeightSpan(UiKit.typeface(this, 500)),
                    index,
                    index + label.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                // The search resumes after the matched label, so each occurrence is spanned once
                // and the loop ends.
                index = teks.indexOf(label, index + label.length)
            }
        }
        listOf("Masuk:", "Pulang:", "Total jam kerja:", "Sudah masuk", "Total kerja berjalan:").forEach { label ->
            var index = teks.indexOf(label)
            while (index >= 0) {
                spannable.setSpan(
                    InterWeightSpan(UiKit.typeface(this, 600)),
                    index,
                    index + label.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
                index = teks.indexOf(label, index + label.length)
            }
        }
        teksStatusAbsensi.text = spannable
    }

    /**
     * The -1 width is MATCH_PARENT and the -2 height is WRAP_CONTENT. Only the bottom gap varies.
     */
    private fun parameterLebar(jarakBawah: Int): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = jarakBawah }

    /**
     * The screen width is capped at 640dp, minus 48dp for the 24dp side padding, then divided by
     * the font scale. Example: 360dp at fontScale 1.3 gives 312/1.3 = 240, so a single column. At
     * fontScale 1.0 it gives 312, so two columns.
     */
    private fun gunakanKolomTunggal(): Boolean {
        val lebarKontenDp = resources.configuration.screenWidthDp.coerceAtMost(640) - 48
        return lebarKontenDp / resources.configuration.fontScale < 280f
    }

    private fun parameterKartuAksi(
        kolomTunggal: Boolean,
        kedua: Boolean,
    ): LinearLayout.LayoutParams =
        // Kolom tunggal memakai lebar penuh; dua kolom membagi lebar sama rata dengan jarak di antaranya.
        LinearLayout.LayoutParams(
            if (kolomTunggal) LinearLayout.LayoutParams.MATCH_PARENT else 0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            if (kolomTunggal) 0f else 1f,
        ).apply {
            // In a single column the second card gets a 14dp top gap. In two columns each card
            // gets 7dp on its inner side, which makes a 14dp gap between them.
            if (kolomTunggal) {
                if (kedua) topMargin = dp(14)
            } else {
                val jarak = dp(7)
                if (kedua) marginStart = jarak else marginEnd = jarak
            }
        }

    /**
     * Truncates toward zero. At density 2.75, dp(7) = 19.25, which becomes 19 px.
     */
    private fun dp(nilai: Int): Int = (nilai * resources.displayMetrics.density).toInt()

    /**
     * Ignored while a load is already showing, while the camera launch is pending, during logout,
     * and when there is no token.
     */
    private fun muatUlangStatusPresensi() {
        if (indikatorMuatStatus.visibility == View.VISIBLE ||
            membukaPresensi ||
            permintaanKeluar != null
        ) {
            return
        }

        val token = TokenStore.get(this)?.takeIf { it.isNotBlank() } ?: return
        if (profilSiap) {
            muatStatusAbsensi(token, wajahTerdaftar)
        } else {
            muatProfil()
        }
    }

    private fun tampilkanIndikatorMuatStatus(sedangMemuat: Boolean) {
        // INVISIBLE keeps the button's space, so the frame stays the same size while the spinner
        // shows.
        btnMuatUlangStatus.visibility = if (sedangMemuat) View.INVISIBLE else View.VISIBLE
        indikatorMuatStatus.visibility = if (sedangMemuat) View.VISIBLE else View.GONE
    }



    /**
     * Marks the profile as not ready, drops any cached status and cancels the status call, so no
     * older status response can be applied. It then disables the buttons and requests the profile.
     * Without a token it goes straight to the login screen.
     */
    private fun muatProfil() {
        profilSiap = false
        statusAbsensiTerakhir = null
        permintaanStatus?.cancel()
        aturTombol(aktif = false)
        val token = TokenStore.get(this)
        if (token.isNullOrBlank()) {
            kembaliKeLogin()
            return
        }
        tampilkanIndikatorMuatStatus(true)
        permintaanProfil?.cancel()
        permintaanProfil = RetrofitClient.apiService.profil("Bearer $token")
        permintaanProfil?.enqueue(object : Callback<ProfilResponse> {
            override fun onResponse(call: Call<ProfilResponse>, response: Response<ProfilResponse>) {
                // Responses to a cancelled call, or ones arriving after the activity closes, are
                // dropped so they cannot touch dead views.
                if (call.isCanceled || isFinishing || isDestroyed) return
                tampilkanIndikatorMuatStatus(false)
                if (!response.isSuccessful) {
                    if (response.code() == 401) {
                        hapusSesiDanKembali("Sesi login sudah tidak valid")
                        return
                    }
                    teksProfil.text = "Profil gagal dimuat"
                    teksStatusAbsensi.text = "Profil gagal dimuat. Ketuk di sini untuk coba lagi."
                    // Logout stays reachable even when the profile cannot load.
                    btnKeluar.isEnabled = true
                    return
                }

                val data = response.body()?.data
                if (response.body()?.berhasil != true || data == null) {
                    teksProfil.text = "Data profil tidak ditemukan"
                    teksStatusAbsensi.text = "Profil tidak ditemukan. Ketuk di sini untuk coba lagi."
                    btnKeluar.isEnabled = true
                    return
                }

                tampilkanProfil(data.nama ?: "Pegawai", data.nik ?: "-")
                // Takes the first letter of each of up to two whitespace-separated words, in upper
                // case. For example, "ab cd ef" gives "AB". A name of only spaces gives an empty
                // string, and ifBlank turns that into "PJ".
                val inisial = (data.nama ?: "PJ")
                    .trim()
                    .split(Regex("\\s+"))
                    .take(2)
                    .mapNotNull { it.firstOrNull()?.uppercase() }
                    .joinToString("")
                avatarProfil.text = inisial.ifBlank { "PJ" }
                ProfileImageLoader.load(fotoProfil, data.foto_profil_url) { berhasil ->
                    fotoProfil.visibility = if (berhasil) View.VISIBLE else View.GONE
                    avatarProfil.visibility = if (berhasil) View.GONE else View.VISIBLE
                }
                btnKeluar.isEnabled = true
                btnRiwayat.isEnabled = true
                btnRekap.isEnabled = true
                btnProfil.isEnabled = true
                wajahTerdaftar = data.wajah_terdaftar == true
                // Location is not needed only when bagian, trimmed, equals "Supir" ignoring case.
                // A null bagian compares as not equal, so location stays required.
                perluLokasiDariProfil = !data.bagian?.trim().equals("Supir", ignoreCase = true)
                // Set before perbaruiTombolPresensi and muatStatusAbsensi, because
                // muatStatusAbsensi returns early and the blockers fail while it is false.
                profilSiap = true
                perbaruiTombolPresensi()
                btnVerifikasi.text = if (wajahTerdaftar) "VERIFIKASI WAJAH" else "DAFTARKAN WAJAH"
                // The verification button is hidden once a face is registered. It stays visible
                // only to start enrollment.
                btnVerifikasi.visibility = if (wajahTerdaftar) View.GONE else View.VISIBLE
                btnVerifikasi.isEnabled = true
                // statusAbsensiTerakhir was cleared in muatProfil, so here perluLokasiAbsensi
                // reflects the profile flag alone.
                btnLokasiWfh.visibility = if (wajahTerdaftar && perluLokasiAbsensi) View.VISIBLE else View.GONE
                if (wajahTerdaftar && perluLokasiAbsensi) muatStatusLokasiWfh(token)
                muatStatusAbsensi(token, wajahTerdaftar)
            }

            override fun onFailure(call: Call<ProfilResponse>, error: Throwable) {
                if (call.isCanceled || isFinishing || isDestroyed) return
                tampilkanIndikatorMuatStatus(false)
                teksProfil.text = "Koneksi gagal"
                teksStatusAbsensi.text = "Koneksi gagal. Ketuk di sini untuk coba lagi."
                btnKeluar.isEnabled = true
            }
        })
    }

    /**
     * Disables the WFH button while checking. On an error or an unusable body it is re-enabled
     * with a generic label. A registered location leaves it disabled.
     */
    private fun muatStatusLokasiWfh(token: String) {
        btnLokasiWfh.isEnabled = false
        btnLokasiWfh.text = "Memeriksa status lokasi..."
        permintaanLokasiWfh?.cancel()
        permintaanLokasiWfh = RetrofitClient.apiService.statusLokasiWfh("Bearer $token")
        permintaanLokasiWfh?.enqueue(object : Callback<LokasiWfhResponse> {
            override fun onResponse(
                call: Call<LokasiWfhResponse>,
                response: Response<LokasiWfhResponse>,
            ) {
                if (isFinishing || isDestroyed) return
                // The 401 check comes before the success check, so an expired session is handled
                // even though the response is not successful.
                if (response.code() == 401) {
                    hapusSesiDanKembali("Sesi login sudah tidak valid")
                    return
                }
                val data = response.body()?.data
                if (!response.isSuccessful || response.body()?.berhasil != true || data == null) {
                    btnLokasiWfh.text = "Lihat status lokasi WFH"
                    btnLokasiWfh.isEnabled = true
                    return
                }
                val terdaftar = data.terdaftar == true
                btnLokasiWfh.text = if (terdaftar) "Lokasi WFH tersimpan" else "Daftarkan lokasi WFH"
                btnLokasiWfh.isEnabled = !terdaftar
            }

            override fun onFailure(call: Call<LokasiWfhResponse>, error: Throwable) {
                if (call.isCanceled || isFinishing || isDestroyed) return
                btnLokasiWfh.text = "Lihat status lokasi WFH"
                btnLokasiWfh.isEnabled = true
            }
        })
    }

    /**
     * The wajahTerdaftar parameter shadows the field, and every caller passes the field. The early
     * return means nothing is requested before the profile is ready.
     */
    private fun muatStatusAbsensi(token: String, wajahTerdaftar: Boolean) {
        if (!profilSiap) return
        tampilkanIndikatorMuatStatus(true)
        permintaanStatus?.cancel()
        permintaanStatus = RetrofitClient.apiService.statusAbsensiHariIni("Bearer $token")
        permintaanStatus?.enqueue(object : Callback<AttendanceStatusResponse> {
            override fun onResponse(
                call: Call<AttendanceStatusResponse>,
                response: Response<AttendanceStatusResponse>,
            ) {
                // A response is dropped if a profile reload started after the request, because
                // profilSiap is then false again.
                if (call.isCanceled || !profilSiap || isFinishing || isDestroyed) return
                tampilkanIndikatorMuatStatus(false)
                if (response.code() == 401) {
                    hapusSesiDanKembali("Sesi login sudah tidak valid")
                    return
                }
                val data = response.body()?.data
                if (!response.isSuccessful || response.body()?.berhasil != true || data == null) {
                    hentikanPenghitungDurasi()
                    teksStatusAbsensi.text = "Status presensi gagal dimuat. Ketuk di sini untuk coba lagi."
                    return
                }
                // The status is stored before the buttons are recomputed, so the blockers see the
                // new sudah_masuk, sudah_pulang and boleh_absen values.
                statusAbsensiTerakhir = data
                perbaruiTombolPresensi()
                val belumBisaAbsen = data.boleh_absen == false
                val diLuarJadwal = data.dalam_jadwal_absensi == false
                val sudahMasuk = data.sudah_masuk == true
                val sudahPulang = data.sudah_pulang == true
                // Recomputed because perluLokasiAbsensi can now take the server's perlu_lokasi in
                // place of the profile flag. A button that only now appears gets its status check.
                if (wajahTerdaftar && perluLokasiAbsensi && btnLokasiWfh.visibility != View.VISIBLE) muatStatusLokasiWfh(token)
                btnLokasiWfh.visibility = if (wajahTerdaftar && perluLokasiAbsensi) View.VISIBLE else View.GONE
                val rentang = data.rentang_absensi
                // A rentang starting with "24 jam" is shown as is. After clocking in but not out,
                // the pulang range is used, then batas_pulang with "WIB", then a fallback.
                // Otherwise the masuk range is shown.
                val infoJadwalHariIni = when {
                    rentang != null && rentang.startsWith("24 jam") -> {
                        "Jadwal: $rentang"
                    }
                    sudahMasuk && !sudahPulang -> {
                        data.rentang_absensi_pulang?.let { "Jadwal pulang: $it" }
                            ?: data.batas_pulang?.let { "Batas pulang: $it WIB" }
                            ?: "Lihat ketentuan presensi pulang."
                    }
                    else -> {
                        "Jadwal masuk: ${rentang ?: "lihat ketentuan presensi"}"
                    }
                }
                val pesanJadwal = data.pesan_absensi?.takeIf { it.isNotBlank() }
                // The timer is stopped before the branches. Only a clocked-in, not-yet-out state
                // (inside or outside the schedule) restarts it.
                hentikanPenghitungDurasi()
                // The order sets priority: not allowed, then no face, then already out, then
                // outside the schedule, then not in yet. The final else means clocked in and still
                // working.
                when {
                    belumBisaAbsen -> {
                        tampilkanStatus("$infoJadwalHariIni\n${pesanJadwal ?: "Presensi menunggu persetujuan admin."}")
                    }
                    !wajahTerdaftar -> {
                        tampilkanStatus("$infoJadwalHariIni\nDaftarkan wajah terlebih dahulu untuk presensi.")
                    }
                    sudahPulang -> {
                        // trimIndent removes the shared indentation, leaving four plain lines:
                        // schedule, masuk time, pulang time and total hours.
                        tampilkanStatus(
                            """
                            $infoJadwalHariIni
                            Masuk: ${data.waktu_masuk ?: "-"}
                            Pulang: ${data.waktu_pulang ?: "-"}
                            Total jam kerja: ${data.total_jam_kerja ?: "-"}
                        """.trimIndent(),
                        )
                    }
                    diLuarJadwal -> {
                        val infoHariIni = if (sudahMasuk) {
                            "Sudah masuk pukul ${data.waktu_masuk ?: "-"}.\n"
                        } else {
                            ""
                        }
                        val catatan = pesanJadwal?.let { "$it\n" } ?: ""
                        // Stored in teksStatusDasar before the timer starts, because each tick
                        // appends the running total to this text.
                        teksStatusDasar = "$infoJadwalHariIni\n$infoHariIni${catatan}Di luar jam presensi."
                        tampilkanStatus(teksStatusDasar)
                        if (sudahMasuk) {
                            mulaiPenghitungDurasi(data.tanggal, data.waktu_masuk)
                        }
                    }
                    !sudahMasuk -> {
                        val catatan = pesanJadwal?.let { "\n$it" } ?: ""
                        tampilkanStatus("$infoJadwalHariIni\nHari ini belum melakukan absensi masuk.$catatan")
                    }
                    else -> {
                        // Also stored as the timer base text. The schedule note, if any, is added
                        // as a last line.
                        teksStatusDasar = "$infoJadwalHariIni\nSudah masuk pukul ${data.waktu_masuk ?: "-"}.\nAbsensi pulang belum dilakukan." +
                            (pesanJadwal?.let { "\n$it" } ?: "")
                        tampilkanStatus(teksStatusDasar)
                        mulaiPenghitungDurasi(data.tanggal, data.waktu_masuk)
                    }
                }
            }

            override fun onFailure(call: Call<AttendanceStatusResponse>, error: Throwable) {
                if (call.isCanceled || !profilSiap || isFinishing || isDestroyed) return
                tampilkanIndikatorMuatStatus(false)
                hentikanPenghitungDurasi()
                teksStatusAbsensi.text = "Status presensi gagal dimuat. Ketuk di sini untuk coba lagi."
            }
        })
    }

    /**
     * Parses "tanggal waktuMasuk" strictly as yyyy-MM-dd HH:mm:ss in the Asia/Jakarta zone. A
     * missing part, another format or an out-of-range field returns before any tick is posted.
     */
    private fun mulaiPenghitungDurasi(tanggal: String?, waktuMasuk: String?) {
        if (tanggal.isNullOrBlank() || waktuMasuk.isNullOrBlank()) return
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            isLenient = false
            timeZone = TimeZone.getTimeZone("Asia/Jakarta")
        }
        // On a parse failure the Elvis return skips the assignment. Callers stop the timer first,
        // so waktuMasukMillis is already null in that case.
        waktuMasukMillis = runCatching { format.parse("$tanggal $waktuMasuk")?.time }.getOrNull() ?: return
        // The tick is removed before it is posted, so a restart never leaves two tick chains
        // running.
        handlerDurasi.removeCallbacks(pembaruDurasi)
        handlerDurasi.post(pembaruDurasi)
    }

    private fun hentikanPenghitungDurasi() {
        handlerDurasi.removeCallbacks(pembaruDurasi)
        waktuMasukMillis = null
    }

    /**
     * Hours are not wrapped at 24. Example: 5_445_000 ms is 5445 s, which gives "1 jam 30 menit 45
     * detik".
     */
    private fun formatDurasi(milidetik: Long): String {
        val detikTotal = milidetik / 1_000
        val jam = detikTotal / 3_600
        val menit = detikTotal % 3_600 / 60
        val detik = detikTotal % 60
        return String.format(Locale.forLanguageTag("id-ID"), "%d jam %02d menit %02d detik", jam, menit, detik)
    }

    /**
     * Disables every plain button. The attendance buttons are repainted as inactive but stay
     * enabled, so their taps still pass through tanganiKetukanAbsensi's own checks.
     */
    private fun aturTombol(aktif: Boolean) {
        btnVerifikasi.isEnabled = aktif
        btnLokasiWfh.isEnabled = aktif
        btnRiwayat.isEnabled = aktif
        btnRekap.isEnabled = aktif
        btnProfil.isEnabled = aktif
        btnKeluar.isEnabled = aktif
        tombolAbsensi.forEach { perbaruiTampilanTombolAbsensi(it, aktif = false) }
    }

    /**
     * Logout runs only after the user confirms. Batal just closes the dialog.
     */
    private fun konfirmasiKeluar() {
        AlertDialog.Builder(this)
            .setTitle("Keluar dari aplikasi?")
            .setMessage("Anda harus login kembali menggunakan NIK dan kata sandi.")
            .setNegativeButton("Batal", null)
            .setPositiveButton("Keluar") { _, _ -> kirimKeluar() }
            .show()
    }

    /**
     * Sets permintaanKeluar, which from then on blocks attendance taps, button repaints and manual
     * refreshes. Any response, error status or not, clears the local session.
     */
    private fun kirimKeluar() {
        val token = TokenStore.get(this)
        if (token.isNullOrBlank()) {
            kembaliKeLogin()
            return
        }

        aturTombol(aktif = false)
        btnKeluar.text = "KELUAR..."
        permintaanKeluar = RetrofitClient.apiService.keluar("Bearer $token")
        permintaanKeluar?.enqueue(object : Callback<LogoutResponse> {
            override fun onResponse(call: Call<LogoutResponse>, response: Response<LogoutResponse>) {
                if (!isFinishing && !isDestroyed) {
                    hapusSesiDanKembali("Logout berhasil")
                }
            }

            override fun onFailure(call: Call<LogoutResponse>, error: Throwable) {
                if (!call.isCanceled && !isFinishing && !isDestroyed) {
                    // Tetap hapus sesi lokal saat logout gagal akibat jaringan.
                    hapusSesiDanKembali("Logout berhasil")
                }
            }
        })
    }

    /**
     * The token is cleared before the login screen is started.
     */
    private fun hapusSesiDanKembali(pesan: String) {
        TokenStore.clear(this)
        Toast.makeText(this, pesan, Toast.LENGTH_SHORT).show()
        kembaliKeLogin()
    }

    /**
     * NEW_TASK together with CLEAR_TASK clears this task's back stack, so Back from the login
     * screen does not return here. finish closes this activity as well.
     */
    private fun kembaliKeLogin() {
        val login = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(login)
        finish()
    }

    /**
     * Stops the timer and the refresh loop and cancels the tracked calls, so callbacks do not
     * arrive for a destroyed screen.
     */
    override fun onDestroy() {
        hentikanPenghitungDurasi()
        handlerStatus.removeCallbacks(pembaruStatus)
        permintaanProfil?.cancel()
        permintaanStatus?.cancel()
        permintaanLokasiWfh?.cancel()
        permintaanKeluar?.cancel()
        super.onDestroy()
    }
}
