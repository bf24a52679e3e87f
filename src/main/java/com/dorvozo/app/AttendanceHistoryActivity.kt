/*
 * Shows the signed-in user's attendance history as cards and lets the user switch each card
 * between check-in and check-out time. onCreate builds the whole view tree once, then fetches the
 * history using the stored bearer token. The result is cached in dataTerakhir, so switching tabs
 * redraws from that list and does not fetch again. modeMasuk decides which time every card shows,
 * and perbaruiTab colours the two tabs to match it. If there is no token, or the server answers
 * 401, the screen returns to MainActivity.
 */
package com.dorvozo.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorvozo.app.api.AttendanceHistoryItem
import com.dorvozo.app.api.AttendanceHistoryResponse
import com.dorvozo.app.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceHistoryActivity : AppCompatActivity() {

    private lateinit var daftarRiwayat: LinearLayout
    private lateinit var tvStatus: TextView
    private lateinit var btnMasuk: Button
    private lateinit var btnPulang: Button
    /**
     * This is the only in-flight request. It is kept so that a reload or onDestroy can cancel it.
     */
    private var permintaan: Call<AttendanceHistoryResponse>? = null
    /**
     * Holds the list from the last successful load and stays empty until then.
     */
    private var dataTerakhir: List<AttendanceHistoryItem> = emptyList()
    /**
     * When true, cards show waktu_masuk; when false, they show waktu_pulang. The screen starts on
     * the Masuk tab.
     */
    private var modeMasuk = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiKit.prepare(this)
        buatTampilan()
        // buatTampilan must run first because muatRiwayat writes to the lateinit tvStatus and
        // daftarRiwayat views.
        muatRiwayat()
    }

    private fun buatTampilan() {
        val judul = TextView(this).apply {
            text = "Absensi"
            textSize = 27f
            setTextColor(UiKit.text)
            typeface = UiKit.typeface(this@AttendanceHistoryActivity, 700)
            includeFontPadding = false
        }

        tvStatus = TextView(this).apply {
            gravity = Gravity.CENTER
            text = "Memuat riwayat..."
            UiKit.body(this)
            setPadding(dp(20), dp(20), dp(20), dp(20))
        }

        daftarRiwayat = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            setPadding(dp(4), dp(8), dp(4), dp(24))
            background = null
        }
        // The selected and unselected colours are set only by perbaruiTab, which runs after a
        // click or after a successful load.
        btnMasuk = tombolTab("Masuk", true)
        btnPulang = tombolTab("Pulang", false)

        val isi = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            setPadding(dp(22), dp(24), dp(22), dp(32))
            addView(LinearLayout(this@AttendanceHistoryActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(8), dp(8), dp(10))
                background = null
                addView(judul, LinearLayout.LayoutParams(-1, -2))
            })
            addView(LinearLayout(this@AttendanceHistoryActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(8), dp(24), dp(8), dp(18))
                // A width of 0 with weight 1 on both buttons splits the row into two equal halves.
                addView(btnMasuk, LinearLayout.LayoutParams(0, -2, 1f))
                addView(btnPulang, LinearLayout.LayoutParams(0, -2, 1f))
            })
            addView(tvStatus)
            addView(daftarRiwayat)
        }

        val scrollView = ScrollView(this).apply {
            // Stretches the content to the full screen height when the list is short.
            isFillViewport = true
            clipChildren = false; clipToPadding = false
            addView(isi)
        }
        UiKit.setContentView(this, FrameLayout(this).apply {
            setBackgroundColor(UiKit.surface)
            // The decoration view is added first, so the scroll view draws on top of it.
            addView(WireframeDecorationView(this@AttendanceHistoryActivity), FrameLayout.LayoutParams(-1, -1))
            addView(scrollView, FrameLayout.LayoutParams(-1, -1))
        })
    }

    private fun tombolTab(teks: String, masuk: Boolean): Button {
        return Button(this).apply {
            text = teks
            UiKit.secondary(this)
            // These settings let a long label wrap onto more lines instead of being cut off.
            isSingleLine = false
            maxLines = Int.MAX_VALUE
            ellipsize = null
            // A click only switches the mode and redraws from the cached list. No network request
            // is made.
            setOnClickListener { modeMasuk = masuk; perbaruiTab(); tampilkanRiwayat(dataTerakhir) }
        }
    }

    private fun perbaruiTab() {
        // The two buttons mirror each other: the selected one gets the primary fill with white
        // text, and the other gets the soft fill with primary-coloured text.
        btnMasuk.backgroundTintList = ColorStateList.valueOf(if (modeMasuk) UiKit.primary else UiKit.primarySoft)
        btnMasuk.setTextColor(if (modeMasuk) Color.WHITE else UiKit.primary)
        btnPulang.backgroundTintList = ColorStateList.valueOf(if (modeMasuk) UiKit.primarySoft else UiKit.primary)
        btnPulang.setTextColor(if (modeMasuk) UiKit.primary else Color.WHITE)
    }

    private fun muatRiwayat() {
        val token = TokenStore.get(this)
        // With no usable token, the screen goes straight to login and no request is sent.
        if (token.isNullOrBlank()) { kembaliKeLogin(); return }

        // Cancelling the previous call stops an older response from overwriting the fresh one.
        // That call's onFailure then exits through its isCanceled check.
        permintaan?.cancel()
        daftarRiwayat.removeAllViews()
        tvStatus.text = "Memuat riwayat..."
        tvStatus.visibility = View.VISIBLE

        val call = RetrofitClient.apiService.riwayatAbsensi("Bearer $token")
        permintaan = call
        call.enqueue(object : Callback<AttendanceHistoryResponse> {
            override fun onResponse(call: Call<AttendanceHistoryResponse>, response: Response<AttendanceHistoryResponse>) {
                // Responses that arrive while the activity is closing are dropped, so no view is
                // touched after that point.
                if (isFinishing || isDestroyed) return
                val body = response.body()
                // The 401 check comes before the success test. An expired token therefore clears
                // the store and returns to login instead of showing the error text.
                if (response.code() == 401) {
                    TokenStore.clear(this@AttendanceHistoryActivity)
                    kembaliKeLogin()
                    return
                }
                // This covers a non-2xx status, a null body, and berhasil being false or null. The
                // list stays empty because it was cleared before the request.
                if (!response.isSuccessful || body?.berhasil != true) {
                    tvStatus.text = "Riwayat gagal dimuat"
                    return
                }
                // A null data field becomes an empty list, so the "no history" message is shown.
                dataTerakhir = body.data.orEmpty()
                perbaruiTab()
                tampilkanRiwayat(dataTerakhir)
            }

            override fun onFailure(call: Call<AttendanceHistoryResponse>, error: Throwable) {
                // Cancellations made by a reload or by onDestroy arrive here and are ignored.
                if (call.isCanceled || isFinishing || isDestroyed) return
                tvStatus.text = "Koneksi gagal"
            }
        })
    }

    private fun tampilkanRiwayat(data: List<AttendanceHistoryItem>) {
        // Clearing first stops a tab switch from adding a duplicate set of cards.
        daftarRiwayat.removeAllViews()
        if (data.isEmpty()) {
            tvStatus.visibility = View.VISIBLE
            tvStatus.text = "Belum ada riwayat absensi."
            return
        }
        tvStatus.visibility = View.GONE

        data.forEach { item ->
            val kartu = buatKartu(item)
            daftarRiwayat.addView(
                kartu,
                LinearLayout.LayoutParams(-1, -2).apply {
                    // Each card gets 4 dp above and 12 dp below, so adjacent cards are 16 dp
                    // apart.
                    setMargins(0, dp(4), 0, dp(12))
                }
            )
        }
    }

    // Keeps only the time part of a "date time" value; "-" when nothing usable is left.
    private fun formatWaktu(nilai: String?): String {
        // A value with no space is returned whole. For example, "07:30" stays "07:30", while "x "
        // leaves a blank string and gives "-".
        return nilai?.substringAfter(' ')?.takeIf { it.isNotBlank() } ?: "-"
    }

    private fun buatKartu(item: AttendanceHistoryItem): LinearLayout {
        // The label and time are fixed when the card is built, so a mode change needs the cards
        // rebuilt, which tampilkanRiwayat does.
        val label = if (modeMasuk) "Jam masuk" else "Jam pulang"; val waktu = if (modeMasuk) formatWaktu(item.waktu_masuk) else formatWaktu(item.waktu_pulang)
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(17), dp(18), dp(17))
            background = UiKit.shape(this@AttendanceHistoryActivity, UiKit.surface, 18)
            elevation = dp(2).toFloat()

            addView(LinearLayout(this@AttendanceHistoryActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(this@AttendanceHistoryActivity).apply {
                    // A missing date shows "-".
                    text = item.tanggal_absensi ?: "-"
                    textSize = 15f
                    typeface = UiKit.typeface(this@AttendanceHistoryActivity, 600)
                    setTextColor(UiKit.text)
                    includeFontPadding = false
                }, LinearLayout.LayoutParams(-1, -2))
            })
            addView(TextView(this@AttendanceHistoryActivity).apply {
                text = waktu
                textSize = 25f
                typeface = UiKit.typeface(this@AttendanceHistoryActivity, 700)
                setTextColor(UiKit.text)
                includeFontPadding = false
                setPadding(0, dp(16), 0, dp(3))
            })
            addView(TextView(this@AttendanceHistoryActivity).apply {
                text = label
                textSize = 12f
                typeface = UiKit.typeface(this@AttendanceHistoryActivity, 400)
                setTextColor(UiKit.muted)
                includeFontPadding = false
            })
        }
    }

    /**
     * The result is truncated, not rounded. For example, 3 dp at density 2.625 is 7.875 and
     * becomes 7 px.
     */
    private fun dp(nilai: Int): Int = (nilai * resources.displayMetrics.density).toInt()

    private fun kembaliKeLogin() {
        startActivity(Intent(this, MainActivity::class.java).apply {
            // Clearing the task removes this screen from the back stack, so pressing Back from
            // login cannot return here.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    override fun onDestroy() {
        // Cancelling here makes pending callbacks either skip through isCanceled or hit the
        // isDestroyed guard.
        permintaan?.cancel()
        super.onDestroy()
    }
}
