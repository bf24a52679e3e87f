/*
 * Runs one of two account-recovery flows, chosen by an intent extra, on a screen built entirely in
 * code. In email verification the user enters the current password to request a code, then submits
 * the 6-digit code. In password reset the user moves through NIK, code and new-password steps, and
 * kembali walks those steps backward. Every network call goes through jalankan, which keeps at
 * most one call in permintaan, disables controls through aturTombol, and runs its success block
 * only when the body reports berhasil. aktif and permintaan together decide whether the inputs and
 * buttons are usable.
 */
package com.dorvozo.app

import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.view.setPadding
import com.dorvozo.app.api.ApiService
import com.dorvozo.app.api.KirimKodeResetRequest
import com.dorvozo.app.api.KirimKodeVerifikasiEmailRequest
import com.dorvozo.app.api.PemulihanAkunResponse
import com.dorvozo.app.api.PeriksaKodeResetRequest
import com.dorvozo.app.api.ResetKataSandiRequest
import com.dorvozo.app.api.RetrofitClient
import com.dorvozo.app.api.VerifikasiEmailRequest
import kotlin.text.Charsets
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PemulihanAkunActivity : AppCompatActivity() {

  companion object {
    /**
     * True selects the email-verification flow; absent or false selects password reset.
     */
    const val EXTRA_VERIFIKASI_EMAIL = "verifikasi_email"
    /**
     * Prefills the NIK field, and is read only in reset mode.
     */
    const val EXTRA_NIK = "nik_pemulihan"
  }

  private val api: ApiService get() = RetrofitClient.apiService
  /**
   * Re-reads the intent on each access; a missing extra means the reset flow.
   */
  private val verifikasi get() = intent.getBooleanExtra(EXTRA_VERIFIKASI_EMAIL, false)

  private lateinit var judul: TextView
  private lateinit var info: TextView
  private lateinit var status: TextView
  private lateinit var identitas: EditText
  private lateinit var kode: EditText
  /**
   * baru and konfirmasi are assigned only in reset mode, so every use of them is behind a
   * !verifikasi check or a reset-only step.
   */
  private lateinit var baru: EditText
  private lateinit var konfirmasi: EditText
  private lateinit var btnKirim: Button
  private lateinit var btnPunyaKode: Button
  private lateinit var btnSimpan: Button
  private lateinit var btnKembali: Button
  private lateinit var isian: LinearLayout

  private var alamatEmail: String? = null
  /**
   * Non-null while a call is in flight; jalankan refuses new calls and kembali ignores back in
   * reset mode until it is cleared.
   */
  private var permintaan: Call<PemulihanAkunResponse>? = null
  /**
   * Set false when the email is already verified, sending is unavailable, or no token exists; once
   * false, aturTombol keeps every control disabled.
   */
  private var aktif = true
  private var langkahReset = LangkahReset.NIK

  private enum class LangkahReset {
    NIK, KODE, SANDI
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    UiKit.prepare(this)

    // One field serves both modes: current password (max 255 chars) when verifying, numeric NIK
    // (max 16) when resetting.
    identitas = kolom(
      if (verifikasi) "Kata sandi saat ini" else "NIK",
      if (verifikasi) {
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      } else {
        InputType.TYPE_CLASS_NUMBER
      },
      if (verifikasi) 255 else 16,
    ).also { field ->
      if (!verifikasi) field.setText(intent.getStringExtra(EXTRA_NIK))
    }
    // Length 6 matches the exact-six-digit check in simpan.
    kode = kolom("Kode dari email", InputType.TYPE_CLASS_NUMBER, 6)

    val logo = ImageView(this).apply {
      setImageResource(R.drawable.hadir_logo)
      setBackgroundResource(R.drawable.bg_hadir_logo_tile)
      contentDescription = getString(R.string.app_name)
      scaleType = ImageView.ScaleType.FIT_CENTER
      val padding = dp(12)
      setPadding(padding, padding, padding, padding)
    }
    judul = UiKit.title(TextView(this)).apply {
      gravity = Gravity.CENTER
      text = if (verifikasi) "Verifikasi email" else "Lupa kata sandi?"
    }
    info = UiKit.body(TextView(this)).apply {
      gravity = Gravity.CENTER
      setLineSpacing(dp(2).toFloat(), 1f)
      text = if (verifikasi) {
        "Verifikasi email agar kamu bisa memulihkan akun jika lupa kata sandi."
      } else {
        "Masukkan NIK. Kode akan dikirim ke email akun yang sudah terverifikasi."
      }
    }
    status = UiKit.body(TextView(this)).apply {
      accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
      gravity = Gravity.CENTER
      isGone = true
    }
    btnKirim = UiKit.secondary(Button(this)).apply {
      text = "Kirim kode"
      setOnClickListener { kirimKode() }
    }
    btnPunyaKode = UiKit.secondary(Button(this)).apply {
      text = "Sudah punya kode"
      setOnClickListener {
        // Skipping the send still needs a valid NIK, because the later check and reset requests
        // send it along with the code.
        if (nikValid(identitas.text.toString().trim())) {
          tampilkanLangkahReset(LangkahReset.KODE)
          kode.requestFocus()
        }
      }
    }
    btnSimpan = UiKit.primary(Button(this)).apply {
      text = "Verifikasi email"
      setOnClickListener { simpan() }
    }
    btnKembali = UiKit.secondary(Button(this)).apply {
      text = "Kembali"
      setOnClickListener { kembali() }
    }

    isian = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      addView(identitas, baris(0))
      addView(btnKirim, baris(12))
      if (!verifikasi) addView(btnPunyaKode, baris(12))
      // In verification kode sits right under btnKirim and needs spacing; in reset only one step's
      // fields show at a time, so no gap is added.
      addView(kode, baris(if (verifikasi) 20 else 0))
      if (!verifikasi) {
        baru = kolom("Kata sandi baru", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 72)
        konfirmasi = kolom("Ulangi kata sandi baru", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 72)
        addView(baru, baris(0))
        addView(konfirmasi, baris(12))
      }
      addView(btnSimpan, baris(16))
    }
    val kartu = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      background = UiKit.shape(context, UiKit.surface, 24, UiKit.border)
      setPadding(dp(24))
      addView(
        logo,
        LinearLayout.LayoutParams(
          resources.getDimensionPixelSize(R.dimen.auth_logo_size),
          resources.getDimensionPixelSize(R.dimen.auth_logo_size),
        ).apply { gravity = Gravity.CENTER_HORIZONTAL },
      )
      addView(judul, baris(14))
      addView(info, baris(8))
      addView(isian, baris(24))
      addView(status, baris(12))
      addView(btnKembali, baris(18))
    }
    UiKit.setContentView(this, FrameLayout(this).apply {
      setBackgroundResource(R.color.ui_surface)
      addView(
        WireframeDecorationView(context),
        FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        ),
      )
      val gulir = ScrollView(this@PemulihanAkunActivity).apply {
        isFillViewport = true
        setPadding(dp(16), dp(24), dp(16), dp(24))
        clipToPadding = false
        addView(
          FrameLayout(context).apply {
            // The focusable container takes focus first, so no input field is focused when the
            // screen opens.
            isFocusableInTouchMode = true
            addView(
              kartu,
              FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
              ),
            )
            requestFocus()
          },
          FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
          ),
        )
      }
      addView(
        gulir,
        FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        ),
      )
    })
    // Both system back and the Kembali button go through kembali, so step-by-step back behaviour
    // is the same for both.
    onBackPressedDispatcher.addCallback(
      this,
      object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() = kembali()
      },
    )

    if (verifikasi) {
      // With no token, token() has already disabled the screen and shown a session message, so the
      // status check is skipped.
      val header = token() ?: return
      jalankan(api.statusEmailPemulihan(header), "Memeriksa email…") { data ->
        val email = data.email?.takeIf(String::isNotBlank)
        alamatEmail = email
        if (email != null) info.text = "Kode dikirim ke email akunmu\n$email"
        // Example: tersedia=true and terverifikasi=false gives aktif=true. Already verified or
        // unavailable gives false, which jalankan's aturTombol call applies after this block.
        aktif = data.tersedia && !data.terverifikasi
        if (data.terverifikasi) tampilkanEmailTerverifikasi() else if (!data.tersedia) tampilkanStatus("Pengiriman kode belum tersedia.")
      }
    } else {
      UiKit.primary(btnKirim)
      tampilkanLangkahReset(LangkahReset.NIK)
    }
  }

  /**
   * Shows only the current step's controls. btnSimpan is hidden on NIK and reads "Lanjut" on KODE.
   * The status line is cleared, so an earlier step's message does not carry over.
   */
  private fun tampilkanLangkahReset(langkah: LangkahReset) {
    langkahReset = langkah
    val nik = langkah == LangkahReset.NIK
    val kodeOtp = langkah == LangkahReset.KODE
    val kataSandi = langkah == LangkahReset.SANDI
    identitas.isVisible = nik
    btnKirim.isVisible = nik
    btnPunyaKode.isVisible = nik
    kode.isVisible = kodeOtp
    baru.isVisible = kataSandi
    konfirmasi.isVisible = kataSandi
    btnSimpan.isGone = nik
    btnSimpan.text = if (kodeOtp) "Lanjut" else "Simpan kata sandi"
    judul.text = when (langkah) {
      LangkahReset.NIK -> "Lupa kata sandi?"
      LangkahReset.KODE -> "Masukkan kode OTP"
      LangkahReset.SANDI -> "Buat kata sandi baru"
    }
    info.text = when (langkah) {
      LangkahReset.NIK -> "Masukkan NIK untuk meminta kode ke email pemulihan."
      LangkahReset.KODE -> "Masukkan kode 6 digit dari email. Cek folder spam jika kode belum terlihat."
      LangkahReset.SANDI -> "Gunakan minimal 8 karakter."
    }
    tampilkanStatus("")
  }

  // In the reset flow, back steps through the previous stages before leaving.
  private fun kembali() {
    // In reset mode back is ignored while a call is pending, so the step cannot change before the
    // response moves it. In verification mode back still finishes, and onDestroy cancels the call.
    if (permintaan != null && !verifikasi) return
    // Example: on SANDI, back clears both password fields and returns to KODE; a second back
    // clears the code and returns to NIK; a third finishes.
    if (verifikasi || langkahReset == LangkahReset.NIK) {
      finish()
    } else if (langkahReset == LangkahReset.SANDI) {
      baru.text.clear()
      konfirmasi.text.clear()
      tampilkanLangkahReset(LangkahReset.KODE)
    } else {
      kode.text.clear()
      tampilkanLangkahReset(LangkahReset.NIK)
    }
  }

  private fun kirimKode() {
    val kunci = identitas.text.toString().trim()
    val panggilan = if (verifikasi) {
      val header = token() ?: return
      if (kunci.isBlank()) {
        identitas.error = "Isi kata sandi saat ini."
        return
      }
      // Verification sends the current password with the bearer header; reset sends only the NIK
      // and needs no session.
      api.kirimKodeVerifikasiEmail(header, KirimKodeVerifikasiEmailRequest(kunci))
    } else {
      if (!nikValid(kunci)) return
      api.kirimKodeReset(KirimKodeResetRequest(kunci))
    }
    // On success verification clears the typed password; reset clears any old code and moves to
    // KODE. Focus is posted so it runs after the visibility change is laid out.
    jalankan(panggilan, "Menyiapkan kode…") {
      if (verifikasi) {
        identitas.text.clear()
      } else {
        kode.text.clear()
        tampilkanLangkahReset(LangkahReset.KODE)
      }
      kode.post { kode.requestFocus() }
    }
  }

  private fun simpan() {
    val kodeOtp = kode.text.toString()
    // This check runs before either branch, so it also guards the KODE and SANDI steps. "12345" or
    // "12a456" are rejected here without a request.
    if (!kodeOtp.matches(Regex("[0-9]{6}"))) {
      kode.error = "Masukkan 6 digit kode."
      return
    }

    if (verifikasi) {
      val header = token() ?: return
      jalankan(
        api.verifikasiEmailPemulihan(header, VerifikasiEmailRequest(kodeOtp)),
        "Memeriksa kode…",
      ) {
        kode.text.clear()
        tampilkanEmailTerverifikasi()
      }
      return
    }

    // The NIK comes from identitas even though that field is hidden after the NIK step; it keeps
    // its text across steps.
    val nik = identitas.text.toString().trim()
    // On KODE the code is only checked by the server. The final reset call sends NIK and code
    // again together with the new password.
    if (langkahReset == LangkahReset.KODE) {
      jalankan(api.periksaKodeReset(PeriksaKodeResetRequest(nik, kodeOtp)), "Memeriksa kode…") {
        tampilkanLangkahReset(LangkahReset.SANDI)
        baru.post { baru.requestFocus() }
      }
      return
    }

    val kataBaru = baru.text.toString().trim()
    val ulang = konfirmasi.text.toString().trim()
    // Both characters and UTF-8 bytes are limited. Example: 20 emoji are 40 chars, which passes
    // 8..72, but at 4 bytes each they total 80 bytes, so the password is rejected.
    if (kataBaru.length !in 8..72 || kataBaru.toByteArray(Charsets.UTF_8).size > 72) {
      baru.error = "Kata sandi harus 8–72 karakter. Gunakan lebih sedikit jika memakai emoji."
      return
    }
    if (kataBaru != ulang) {
      konfirmasi.error = "Kata sandi belum sama."
      return
    }
    jalankan(
      api.resetKataSandi(
        ResetKataSandiRequest(nik, kodeOtp, kataBaru, ulang),
      ),
      "Menyimpan kata sandi…",
    ) {
      // Reports RESULT_OK to the caller only after the server accepts the new password.
      setResult(RESULT_OK)
      finish()
    }
  }

  private fun nikValid(nik: String): Boolean {
    // Needs exactly 16 digits; 15 digits or any non-digit sets the field error and returns false.
    if (nik.matches(Regex("[0-9]{16}"))) return true
    identitas.error = "NIK harus 16 digit."
    return false
  }

  /**
   * Returns the Authorization value "Bearer <token>", or null after disabling all controls and
   * asking the user to sign in again.
   */
  private fun token(): String? {
    val token = TokenStore.get(this)
    if (token != null) return "Bearer $token"
    aktif = false
    aturTombol()
    tampilkanStatus("Sesi berakhir. Silakan masuk lagi.")
    return null
  }

  /**
   * Ends the verification flow: the inputs are hidden, the email is shown when known, Kembali
   * becomes the primary action and the keyboard is dismissed.
   */
  private fun tampilkanEmailTerverifikasi() {
    aktif = false
    identitas.text.clear()
    isian.isGone = true
    tampilkanStatus("")
    judul.text = "Email terverifikasi"
    info.text = listOfNotNull(
      alamatEmail,
      "Email ini siap dipakai untuk memulihkan kata sandi.",
    ).joinToString("\n\n")
    UiKit.primary(btnKembali)
    WindowCompat.getInsetsController(window, window.decorView)
      .hide(WindowInsetsCompat.Type.ime())
  }

  private fun tampilkanStatus(pesan: String) {
    status.text = pesan
    // A blank message hides the status line instead of leaving an empty gap.
    status.isGone = pesan.isBlank()
  }

  private fun jalankan(
    panggilan: Call<PemulihanAkunResponse>,
    pesan: String,
    berhasil: (PemulihanAkunResponse) -> Unit,
  ) {
    // Only one call at a time; a second tap while one is pending is dropped without queuing.
    if (permintaan != null) return
    permintaan = panggilan
    aturTombol()
    tampilkanStatus(pesan)
    panggilan.enqueue(
      object : Callback<PemulihanAkunResponse> {
        override fun onResponse(
          call: Call<PemulihanAkunResponse>,
          response: Response<PemulihanAkunResponse>,
        ) {
          // Late callbacks after cancel or teardown return early without touching views.
          if (call.isCanceled || isFinishing || isDestroyed) return
          permintaan = null
          val data = response.body()
          // Success needs both an HTTP 2xx code and berhasil == true. A 200 response with berhasil
          // false falls to the else branch and shows the generic failure.
          if (response.isSuccessful && data?.berhasil == true) {
            tampilkanStatus(data.pesan.orEmpty())
            berhasil(data)
          } else {
            tampilkanStatus(
              when (response.code()) {
                401 -> "Sesi berakhir. Silakan masuk lagi."
                404, 503 -> "Pemulihan email belum tersedia."
                429 -> "Terlalu banyak percobaan. Coba lagi beberapa menit lagi."
                // Validation errors carry their message in the "pesan" field.
                422 -> runCatching {
                  // A missing body, invalid JSON or absent key throws inside runCatching, which
                  // yields the default message.
                  JSONObject(response.errorBody()?.string().orEmpty()).getString("pesan")
                }.getOrDefault("Periksa isianmu dan coba lagi.")
                else -> "Permintaan gagal. Coba lagi."
              },
            )
          }
          // Called after the success block, so any aktif change made there decides the final
          // enabled state.
          aturTombol()
        }

        override fun onFailure(call: Call<PemulihanAkunResponse>, t: Throwable) {
          if (call.isCanceled || isFinishing || isDestroyed) return
          permintaan = null
          tampilkanStatus("Koneksi gagal. Coba lagi.")
          aturTombol()
        }
      },
    )
  }

  private fun aturTombol() {
    // Controls are usable only while the flow is active and no call is pending.
    val bisa = aktif && permintaan == null
    btnKirim.isEnabled = bisa
    btnPunyaKode.isEnabled = bisa
    btnSimpan.isEnabled = bisa
    identitas.isEnabled = bisa
    kode.isEnabled = bisa
    if (!verifikasi) {
      baru.isEnabled = bisa
      konfirmasi.isEnabled = bisa
    }
    // Dims the two main buttons to 65% opacity when they are disabled.
    btnKirim.alpha = if (bisa) 1f else 0.65f
    btnSimpan.alpha = if (bisa) 1f else 0.65f
  }

  private fun kolom(petunjuk: String, tipe: Int, panjang: Int) =
    UiKit.input(EditText(this)).apply {
      hint = petunjuk
      isSingleLine = true
      inputType = tipe
      typeface = UiKit.typeface(context)
      // Stops the framework from restoring typed text, including passwords, after the activity is
      // recreated.
      isSaveEnabled = false
      // Caps typed length at panjang characters, for example 16 for NIK and 6 for the code.
      filters = arrayOf(InputFilter.LengthFilter(panjang))
    }

  /**
   * Full-width, wrap-height row params with the given top margin passed through dp.
   */
  private fun baris(atas: Int) = LinearLayout.LayoutParams(
    ViewGroup.LayoutParams.MATCH_PARENT,
    ViewGroup.LayoutParams.WRAP_CONTENT,
  ).apply { topMargin = dp(atas) }

  override fun onDestroy() {
    // Cancels any pending call so its callback sees isCanceled and returns early.
    permintaan?.cancel()
    super.onDestroy()
  }
}
