/*
 * Collects the registration fields, checks them locally, sends them through
 * RetrofitClient.apiService.daftar and, on success, logs in at once through masuk with the same
 * NIK and password. The returned token goes to TokenStore.save. Only if that write succeeds does
 * the screen start FaceEnrollmentActivity as a fresh task. The register button stays disabled
 * across both chained calls until a final outcome is known, and progress and errors all go to the
 * one status TextView.
 */
package com.dorvozo.app

import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dorvozo.app.api.LoginRequest
import com.dorvozo.app.api.LoginResponse
import com.dorvozo.app.api.RegisterRequest
import com.dorvozo.app.api.RegisterResponse
import com.dorvozo.app.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : AppCompatActivity() {

    /**
     * Display labels for the spinner; index 0 is a prompt rather than a choice.
     */
    private val labelBagian = listOf(
        "Pilih bagian",
        "Tenaga Akuntansi",
        "Staff",
        "CS",
        "Pendamping Desa",
        "Security",
        "Supir"
    )

    /**
     * Values sent to the server, matched to labelBagian by position, so both lists must keep the
     * same order and length; the blank first entry makes the prompt fail the blank check on
     * submit.
     */
    private val nilaiBagian = listOf(
        "",
        "Tenaga Akuntansi",
        "Staff",
        "CS",
        "Pendamping Desa",
        "Security",
        "Supir"
    )

    /**
     * Kept as a field, unlike the other views, because loginOtomatis writes to it after onCreate
     * has returned.
     */
    private lateinit var tvStatusDaftar: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiKit.prepare(this)
        UiKit.setContentView(this, R.layout.activity_register)

        val etNik = findViewById<EditText>(R.id.etRegisterNik)
        val etNama = findViewById<EditText>(R.id.etRegisterNama)
        val etEmail = findViewById<EditText>(R.id.etRegisterEmail)
        val etPassword = findViewById<EditText>(R.id.etRegisterPassword)
        val btnLihatSandi = findViewById<ImageButton>(R.id.tvToggleRegisterPassword)
        val spBagian = findViewById<Spinner>(R.id.spRegisterBagian)
        val btnRegister = findViewById<Button>(R.id.btnRegister)
        val tvKeLogin = findViewById<TextView>(R.id.tvKeLogin)
        tvStatusDaftar = findViewById(R.id.tvStatusDaftar)

        spBagian.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            labelBagian
        ).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        tvKeLogin.setOnClickListener {
            finish()
        }

        // When the field is currently masked this switches to plain text and sets the icon and
        // description for hiding; otherwise it masks the field again.
        btnLihatSandi.setOnClickListener {
            val tampil = etPassword.transformationMethod is PasswordTransformationMethod
            // Replacing the transformation method can move the cursor, so the position is saved
            // first and restored, capped at the text length.
            val posisiKursor = etPassword.selectionStart
            etPassword.transformationMethod = if (tampil) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
            etPassword.setSelection(posisiKursor.coerceAtMost(etPassword.text.length))
            btnLihatSandi.setImageResource(
                if (tampil) R.drawable.ic_visibility else R.drawable.ic_visibility_off
            )
            btnLihatSandi.contentDescription = if (tampil) {
                "Sembunyikan kata sandi"
            } else {
                "Tampilkan kata sandi"
            }
        }

        btnRegister.setOnClickListener {
            val nik = etNik.text.toString().trim()
            val nama = etNama.text.toString().trim()
            val email = etEmail.text.toString().trim()
            val password = etPassword.text.toString()
            val bagian = nilaiBagian[spBagian.selectedItemPosition]

            // Checks run in order and stop at the first failure, each writing its own status
            // message.
            if (nik.isBlank() || nama.isBlank() || email.isBlank() || password.isBlank() || bagian.isBlank()) {
                tvStatusDaftar.text = "Lengkapi semua data."
                return@setOnClickListener
            }

            // Requires exactly 16 ASCII digits: "1234567890123456" passes, while 15 digits, or 16
            // characters containing a letter, fail.
            if (!nik.matches(Regex("\\d{16}"))) {
                tvStatusDaftar.text = "NIK harus terdiri dari 16 digit."
                return@setOnClickListener
            }

            // The password is not trimmed and length counts UTF-16 characters, so "abcdefg" (7) is
            // rejected but "abcdefg " with a trailing space (8) passes.
            if (password.length < 8) {
                tvStatusDaftar.text = "Kata sandi minimal 8 karakter."
                return@setOnClickListener
            }

            tvStatusDaftar.text = "Mendaftarkan akun..."
            // Disabled to block duplicate submissions; it is re-enabled only in the failure
            // branches here or in the loginOtomatis callbacks.
            btnRegister.isEnabled = false

            // The form has a single password entry, so the same value fills both password fields
            // of the request.
            val request = RegisterRequest(
                nik = nik,
                nama = nama,
                email = email,
                kata_sandi = password,
                kata_sandi_confirmation = password,
                bagian = bagian
            )

            RetrofitClient.apiService.daftar(request).enqueue(object : Callback<RegisterResponse> {
                override fun onResponse(call: Call<RegisterResponse>, response: Response<RegisterResponse>) {
                    val data = response.body()
                    // Success needs both an HTTP 2xx status and berhasil equal to true; a 2xx with
                    // a null body or a false flag counts as failure.
                    if (response.isSuccessful && data?.berhasil == true) {
                        loginOtomatis(nik, password, btnRegister)
                    } else {
                        btnRegister.isEnabled = true
                        // HTTP 422 gets its own message; every other failure, including a 2xx
                        // whose berhasil is not true, shares one generic message.
                        tvStatusDaftar.text = if (response.code() == 422) {
                            "Data tidak valid"
                        } else {
                            "Daftar gagal"
                        }
                    }
                }

                override fun onFailure(call: Call<RegisterResponse>, t: Throwable) {
                    btnRegister.isEnabled = true
                    tvStatusDaftar.text = "Koneksi gagal. Coba lagi."
                }
            })
        }
    }

    /**
     * Runs only after the account was created, so every failure message here still reports
     * registration as done.
     */
    private fun loginOtomatis(nik: String, password: String, btnRegister: Button) {
        tvStatusDaftar.text = "Akun dibuat. Menyiapkan sesi..."
        RetrofitClient.apiService.masuk(LoginRequest(nik, password)).enqueue(object : Callback<LoginResponse> {
            override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                btnRegister.isEnabled = true
                val token = response.body()?.token_akses
                // All three must hold: HTTP success, berhasil true and a non-blank token_akses;
                // otherwise the account exists but no session is stored.
                if (response.isSuccessful && response.body()?.berhasil == true && !token.isNullOrBlank()) {
                    // save returns false if encryption or the preference write fails, and then the
                    // user is asked to log in manually instead of entering enrollment without a
                    // stored token.
                    if (TokenStore.save(this@RegisterActivity, token)) {
                        startActivity(Intent(this@RegisterActivity, FaceEnrollmentActivity::class.java).apply {
                            // CLEAR_TASK with NEW_TASK empties the current task, so Back from
                            // enrollment cannot return to registration or to earlier screens.
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            putExtra("pesan_status", "Daftar berhasil")
                        })
                    } else {
                        tvStatusDaftar.text = "Daftar berhasil. Silakan masuk kembali."
                    }
                } else {
                    tvStatusDaftar.text = "Daftar berhasil, tetapi login otomatis gagal."
                }
            }

            override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                btnRegister.isEnabled = true
                tvStatusDaftar.text = "Daftar berhasil, tetapi koneksi login gagal."
            }
        })
    }
}
