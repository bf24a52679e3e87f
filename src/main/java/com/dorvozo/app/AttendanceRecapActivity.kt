/*
 * One period's attendance recap, built in code with UiKit: the period label and dates, the four
 * totals of AttendanceRecapSummary and the period's records. A 401 returns to login.
 */
package com.dorvozo.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorvozo.app.api.AttendanceRecapData
import com.dorvozo.app.api.AttendanceRecapResponse
import com.dorvozo.app.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AttendanceRecapActivity : AppCompatActivity() {
    private lateinit var tvPeriode: TextView
    private lateinit var tvStatus: TextView
    private lateinit var daftarTotal: LinearLayout
    private lateinit var daftarRiwayat: LinearLayout
    private var permintaan: Call<AttendanceRecapResponse>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiKit.prepare(this)
        val isi = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(24))
        }
        isi.addView(UiKit.title(TextView(this)).apply { text = "Rekap absensi" })
        tvPeriode = UiKit.body(TextView(this))
        tvStatus = UiKit.body(TextView(this)).apply { text = "Memuat rekap..." }
        daftarTotal = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        daftarRiwayat = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        listOf(tvPeriode, tvStatus, daftarTotal, daftarRiwayat).forEach {
            isi.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12) })
        }
        UiKit.setContentView(this, ScrollView(this).apply {
            setBackgroundColor(UiKit.screen)
            addView(isi)
        })
        muatRekap()
    }

    override fun onDestroy() {
        permintaan?.cancel()
        super.onDestroy()
    }

    private fun muatRekap() {
        val token = TokenStore.get(this)
        if (token.isNullOrBlank()) {
            kembaliKeLogin()
            return
        }
        val call = RetrofitClient.apiService.rekapAbsensi("Bearer $token")
        permintaan = call
        call.enqueue(object : Callback<AttendanceRecapResponse> {
            override fun onResponse(call: Call<AttendanceRecapResponse>, response: Response<AttendanceRecapResponse>) {
                if (isFinishing || isDestroyed) return
                if (response.code() == 401) {
                    TokenStore.clear(this@AttendanceRecapActivity)
                    kembaliKeLogin()
                    return
                }
                val data = response.body()?.data
                if (!response.isSuccessful || response.body()?.berhasil != true || data == null) {
                    tvStatus.text = "Rekap gagal dimuat"
                    return
                }
                tampilkan(data)
            }

            override fun onFailure(call: Call<AttendanceRecapResponse>, error: Throwable) {
                if (call.isCanceled || isFinishing || isDestroyed) return
                tvStatus.text = "Koneksi gagal"
            }
        })
    }

    private fun tampilkan(data: AttendanceRecapData) {
        tvPeriode.text = "${data.label_periode ?: data.periode ?: "-"}\n" +
            "${data.tanggal_mulai ?: "-"} – ${data.tanggal_selesai ?: "-"}"
        val ringkasan = data.ringkasan
        daftarTotal.removeAllViews()
        listOf(
            "Hari hadir" to "${ringkasan?.total_hari_hadir ?: 0} hari",
            "Jam kerja" to (ringkasan?.total_jam_kerja ?: "0 jam"),
            "Menit kerja" to "${ringkasan?.total_menit_kerja ?: 0} menit",
            "Belum pulang" to "${ringkasan?.total_belum_pulang ?: 0} hari"
        ).forEach { (label, nilai) ->
            daftarTotal.addView(baris(label, nilai))
        }
        val riwayat = data.riwayat.orEmpty()
        tvStatus.text = if (riwayat.isEmpty()) "Belum ada absensi pada periode ini." else ""
        tvStatus.visibility = if (riwayat.isEmpty()) View.VISIBLE else View.GONE
        daftarRiwayat.removeAllViews()
        riwayat.forEach { item ->
            daftarRiwayat.addView(
                baris(item.tanggal_absensi ?: "-", "${item.waktu_masuk ?: "-"} – ${item.waktu_pulang ?: "-"}")
            )
        }
    }

    private fun baris(label: String, nilai: String) = TextView(this).apply {
        text = "$label: $nilai"
        textSize = 15f
        typeface = UiKit.typeface(this@AttendanceRecapActivity, 500)
        setTextColor(UiKit.text)
        background = UiKit.shape(this@AttendanceRecapActivity, UiKit.surface, 14, UiKit.border)
        setPadding(dp(14), dp(12), dp(14), dp(12))
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) }
    }

    private fun kembaliKeLogin() {
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_SESI_BERAKHIR, true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }
}
