/*
 * The account screen, built in code with UiKit: the profile from profil (name, NIK, email, role,
 * department and photo), a password change, a face reset request with its status (an approved
 * reset opens enrollment), a WFH location reset request for the stored location, and email
 * verification through PemulihanAkunActivity. A 401 anywhere returns to login.
 */
package com.dorvozo.app

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorvozo.app.api.ChangePasswordRequest
import com.dorvozo.app.api.FaceResetData
import com.dorvozo.app.api.FaceResetRequest
import com.dorvozo.app.api.ResetLokasiWfhRequest
import com.dorvozo.app.api.RetrofitClient
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProfileActivity : AppCompatActivity() {
    private lateinit var foto: ImageView
    private lateinit var tvNama: TextView
    private lateinit var tvDetail: TextView
    private lateinit var tvStatus: TextView
    private lateinit var etSandiLama: EditText
    private lateinit var etSandiBaru: EditText
    private lateinit var etSandiUlang: EditText
    private lateinit var btnUbahSandi: Button
    private lateinit var tvResetWajah: TextView
    private lateinit var etAlasan: EditText
    private lateinit var btnAjukanResetWajah: Button
    private lateinit var btnDaftarUlangWajah: Button
    private lateinit var tvLokasi: TextView
    private lateinit var btnResetLokasi: Button

    /** Calls still open, cancelled in onDestroy. */
    private val permintaan = mutableListOf<Call<*>>()
    private var lokasiId: Long? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiKit.prepare(this)
        buatTampilan()
    }

    override fun onStart() {
        super.onStart()
        muatProfil()
        muatResetWajah()
        muatLokasi()
    }

    override fun onDestroy() {
        permintaan.forEach { it.cancel() }
        super.onDestroy()
    }

    private fun buatTampilan() {
        val isi = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(24), dp(20), dp(24))
        }
        isi.addView(UiKit.title(TextView(this)).apply { text = "Profil" })
        foto = ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = UiKit.shape(this@ProfileActivity, UiKit.primarySoft, 36)
            clipToOutline = true
        }
        isi.addView(foto, LinearLayout.LayoutParams(dp(72), dp(72)).apply { topMargin = dp(16) })
        tvNama = UiKit.title(TextView(this)).apply { text = "Memuat profil..." }
        tvDetail = UiKit.body(TextView(this))
        tvStatus = UiKit.body(TextView(this)).apply { visibility = View.GONE }
        isi.addView(tvNama, jarak(12))
        isi.addView(tvDetail, jarak(4))
        isi.addView(tvStatus, jarak(12))

        isi.addView(judulBagian("Ubah kata sandi"), jarak(24))
        etSandiLama = kolomSandi("Kata sandi lama")
        etSandiBaru = kolomSandi("Kata sandi baru")
        etSandiUlang = kolomSandi("Ulangi kata sandi baru")
        listOf(etSandiLama, etSandiBaru, etSandiUlang).forEach { isi.addView(it, jarak(8)) }
        btnUbahSandi = UiKit.primary(Button(this)).apply {
            text = "Simpan kata sandi"
            setOnClickListener { ubahKataSandi() }
        }
        isi.addView(btnUbahSandi, jarak(12))

        isi.addView(judulBagian("Reset wajah"), jarak(24))
        tvResetWajah = UiKit.body(TextView(this))
        etAlasan = UiKit.input(EditText(this)).apply { hint = "Alasan reset wajah" }
        btnAjukanResetWajah = UiKit.secondary(Button(this)).apply {
            text = "Ajukan reset wajah"
            setOnClickListener { ajukanResetWajah() }
        }
        btnDaftarUlangWajah = UiKit.primary(Button(this)).apply {
            text = "Daftar ulang wajah"
            visibility = View.GONE
            setOnClickListener {
                startActivity(Intent(this@ProfileActivity, FaceEnrollmentActivity::class.java))
            }
        }
        isi.addView(tvResetWajah, jarak(8))
        isi.addView(etAlasan, jarak(8))
        isi.addView(btnAjukanResetWajah, jarak(8))
        isi.addView(btnDaftarUlangWajah, jarak(8))

        isi.addView(judulBagian("Lokasi WFH"), jarak(24))
        tvLokasi = UiKit.body(TextView(this)).apply { text = "Memuat lokasi WFH..." }
        btnResetLokasi = UiKit.secondary(Button(this)).apply {
            text = "Ajukan reset lokasi WFH"
            isEnabled = false
            setOnClickListener { ajukanResetLokasi() }
        }
        isi.addView(tvLokasi, jarak(8))
        isi.addView(btnResetLokasi, jarak(8))

        isi.addView(judulBagian("Email pemulihan"), jarak(24))
        isi.addView(UiKit.secondary(Button(this)).apply {
            text = "Verifikasi email"
            setOnClickListener {
                startActivity(
                    Intent(this@ProfileActivity, PemulihanAkunActivity::class.java)
                        .putExtra(PemulihanAkunActivity.EXTRA_VERIFIKASI_EMAIL, true)
                )
            }
        }, jarak(8))

        UiKit.setContentView(this, ScrollView(this).apply {
            setBackgroundColor(UiKit.screen)
            addView(isi)
        })
    }

    private fun jarak(atas: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(atas) }

    private fun judulBagian(teks: String) = TextView(this).apply {
        text = teks
        textSize = 16f
        typeface = UiKit.typeface(this@ProfileActivity, 700)
        setTextColor(UiKit.text)
    }

    private fun kolomSandi(petunjuk: String) = UiKit.input(EditText(this)).apply {
        hint = petunjuk
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        typeface = UiKit.typeface(context)
        isSaveEnabled = false
    }

    private fun tampilkanStatus(pesan: String) {
        tvStatus.text = pesan
        tvStatus.visibility = if (pesan.isBlank()) View.GONE else View.VISIBLE
    }

    private fun muatProfil() {
        val token = tokenAtauLogin() ?: return
        kirim(RetrofitClient.apiService.profil(token)) { body ->
            val data = body.data ?: return@kirim
            tvNama.text = data.nama ?: "-"
            tvDetail.text = listOf(
                "NIK: ${data.nik ?: "-"}",
                "Email: ${data.email ?: "-"}",
                "Peran: ${data.peran ?: "-"}",
                "Bagian: ${data.bagian ?: "-"}"
            ).joinToString("\n")
            ProfileImageLoader.load(foto, data.foto_profil_url)
        }
    }

    private fun ubahKataSandi() {
        val lama = etSandiLama.text.toString()
        val baru = etSandiBaru.text.toString()
        val ulang = etSandiUlang.text.toString()
        when {
            lama.isBlank() -> { etSandiLama.error = "Isi kata sandi lama."; return }
            baru.length < 8 -> { etSandiBaru.error = "Kata sandi minimal 8 karakter."; return }
            baru != ulang -> { etSandiUlang.error = "Kata sandi belum sama."; return }
        }
        val token = tokenAtauLogin() ?: return
        btnUbahSandi.isEnabled = false
        tampilkanStatus("Menyimpan kata sandi...")
        kirim(
            RetrofitClient.apiService.ubahKataSandi(token, ChangePasswordRequest(lama, baru, ulang)),
            selesai = { btnUbahSandi.isEnabled = true }
        ) { body ->
            listOf(etSandiLama, etSandiBaru, etSandiUlang).forEach { it.text.clear() }
            tampilkanStatus(body.pesan ?: "Kata sandi berhasil diubah.")
        }
    }

    private fun muatResetWajah() {
        val token = tokenAtauLogin() ?: return
        kirim(RetrofitClient.apiService.statusResetWajah(token), diam = true) { body ->
            tampilkanResetWajah(body.data)
        }
    }

    private fun tampilkanResetWajah(data: FaceResetData?) {
        tvResetWajah.text = when (data?.status) {
            null -> "Belum ada pengajuan reset wajah."
            else -> "Status pengajuan: ${data.status}" +
                (data.catatan_admin?.let { "\nCatatan admin: $it" } ?: "")
        }
        val bolehAjukan = data?.dapat_mengajukan ?: true
        etAlasan.visibility = if (bolehAjukan) View.VISIBLE else View.GONE
        btnAjukanResetWajah.visibility = if (bolehAjukan) View.VISIBLE else View.GONE
        btnDaftarUlangWajah.visibility = if (data?.dapat_mulai == true) View.VISIBLE else View.GONE
    }

    private fun ajukanResetWajah() {
        val alasan = etAlasan.text.toString().trim()
        if (alasan.isBlank()) {
            etAlasan.error = "Isi alasan reset wajah."
            return
        }
        val token = tokenAtauLogin() ?: return
        btnAjukanResetWajah.isEnabled = false
        kirim(
            RetrofitClient.apiService.ajukanResetWajah(token, FaceResetRequest(alasan)),
            selesai = { btnAjukanResetWajah.isEnabled = true }
        ) { body ->
            etAlasan.text.clear()
            tampilkanStatus(body.pesan ?: "Pengajuan reset wajah terkirim.")
            tampilkanResetWajah(body.data)
        }
    }

    private fun muatLokasi() {
        val token = tokenAtauLogin() ?: return
        kirim(RetrofitClient.apiService.statusLokasiWfh(token), diam = true) { body ->
            val data = body.data
            lokasiId = data?.lokasi_id
            tvLokasi.text = when {
                data?.terdaftar != true -> "Lokasi WFH belum terdaftar."
                data.reset_status != null -> "Lokasi terdaftar. Reset: ${data.reset_status}"
                else -> "Lokasi terdaftar sejak ${data.dibuat_pada ?: "-"}, radius ${data.radius_meter?.toInt() ?: "-"} m."
            }
            btnResetLokasi.isEnabled = lokasiId != null && data?.reset_status == null
        }
    }

    private fun ajukanResetLokasi() {
        val id = lokasiId ?: return
        val token = tokenAtauLogin() ?: return
        btnResetLokasi.isEnabled = false
        kirim(RetrofitClient.apiService.ajukanResetLokasiWfh(token, ResetLokasiWfhRequest(id))) { body ->
            tampilkanStatus(body.pesan ?: "Pengajuan reset lokasi terkirim.")
            muatLokasi()
        }
    }

    private fun tokenAtauLogin(): String? {
        val token = TokenStore.get(this)
        if (!token.isNullOrBlank()) return "Bearer $token"
        kembaliKeLogin()
        return null
    }

    private fun kembaliKeLogin() {
        TokenStore.clear(this)
        startActivity(Intent(this, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_SESI_BERAKHIR, true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }

    /**
     * Runs one call: a 401 returns to login, any other failure shows the server's pesan (or a
     * generic message unless diam), and a 2xx reply goes to berhasil.
     */
    private fun <T> kirim(
        call: Call<T>,
        diam: Boolean = false,
        selesai: () -> Unit = {},
        berhasil: (T) -> Unit
    ) {
        permintaan += call
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                permintaan -= call
                if (isFinishing || isDestroyed) return
                selesai()
                val body = response.body()
                when {
                    response.code() == 401 -> kembaliKeLogin()
                    response.isSuccessful && body != null -> berhasil(body)
                    !diam -> tampilkanStatus(
                        runCatching {
                            JSONObject(response.errorBody()?.string().orEmpty()).getString("pesan")
                        }.getOrDefault("Permintaan gagal. Coba lagi.")
                    )
                }
            }

            override fun onFailure(call: Call<T>, error: Throwable) {
                permintaan -= call
                if (call.isCanceled || isFinishing || isDestroyed) return
                selesai()
                if (!diam) tampilkanStatus("Koneksi gagal")
            }
        })
    }
}
