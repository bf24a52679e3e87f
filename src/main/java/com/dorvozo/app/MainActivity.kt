/*
 * Runs the login screen: onCreate binds the views and wires the buttons, then checks any stored
 * token against the profile endpoint before showing the form. A valid session goes straight to
 * HomeActivity. Otherwise masuk() checks the NIK and password locally, posts them, saves the
 * returned token through TokenStore and opens home. aturForm locks or unlocks the form around each
 * request. Both pending calls are kept in fields so onDestroy can cancel them, and every callback
 * returns early once the activity is finishing or destroyed.
 */
package com.dorvozo.app

import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.dorvozo.app.api.LoginRequest
import com.dorvozo.app.api.LoginResponse
import com.dorvozo.app.api.ProfilResponse
import com.dorvozo.app.api.RetrofitClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    private lateinit var etNik: EditText
    private lateinit var etKataSandi: EditText
    private lateinit var btnMasuk: Button
    private lateinit var tvRegister: android.widget.TextView
    private lateinit var tvLupaKataSandi: android.widget.TextView
    private lateinit var tvStatusLogin: android.widget.TextView
    /**
     * Kept so onDestroy can cancel it; the canceled call's onFailure then returns without touching
     * the views.
     */
    private var permintaanSesi: Call<ProfilResponse>?=null
    private var permintaanLogin: Call<LoginResponse>?=null
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity is started; only RESULT_OK clears the password and shows the changed-password
     * notice.
     */
    private val pemulihan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            etKataSandi.text.clear()
            tvStatusLogin.text = "Kata sandi berhasil diubah. Silakan masuk lagi."
        }
    }

    companion object {
        /**
         * When true and no token is stored, the form shows the session-ended message.
         */
        const val EXTRA_SESI_BERAKHIR="sesi_berakhir"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiKit.prepare(this)
        UiKit.setContentView(this,R.layout.activity_main)
        etNik=findViewById(R.id.etNik)
        etKataSandi=findViewById(R.id.etKataSandi)
        val btnLihatSandi=findViewById<ImageButton>(R.id.tvTogglePassword)
        btnMasuk=findViewById(R.id.btnMasuk)
        tvRegister=findViewById(R.id.tvRegister)
        tvLupaKataSandi=findViewById(R.id.tvLupaKataSandi)
        tvStatusLogin=findViewById(R.id.tvStatusLogin)
        tvLupaKataSandi.setOnClickListener{
            val intentPemulihan=Intent(this,PemulihanAkunActivity::class.java)
            // Passes the trimmed NIK, which may be empty, so the recovery screen can prefill it.
            intentPemulihan.putExtra(PemulihanAkunActivity.EXTRA_NIK,etNik.text.toString().trim())
            pemulihan.launch(intentPemulihan)
        }
        tvRegister.setOnClickListener{startActivity(Intent(this,RegisterActivity::class.java))}
        btnLihatSandi.setOnClickListener{
            // True while the password is masked, so this click reveals it and switches the icon to
            // the hide action.
            val tampil=etKataSandi.transformationMethod is PasswordTransformationMethod
            // The cursor is saved before swapping the transformation and restored after, clamped
            // to the text length.
            val kursor=etKataSandi.selectionStart
            etKataSandi.transformationMethod=if(tampil)HideReturnsTransformationMethod.getInstance()else PasswordTransformationMethod.getInstance()
            etKataSandi.setSelection(kursor.coerceAtMost(etKataSandi.text.length))
            btnLihatSandi.setImageResource(if(tampil)R.drawable.ic_visibility else R.drawable.ic_visibility_off)
            btnLihatSandi.contentDescription=if(tampil)"Sembunyikan kata sandi"else"Tampilkan kata sandi"
        }
        btnMasuk.setOnClickListener{masuk()}
        // Runs last because it calls aturForm and writes tvStatusLogin, which need the views bound
        // above.
        periksaSesiTersimpan()
    }

    private fun periksaSesiTersimpan(){
        val token=TokenStore.get(this)
        // A null or blank token sends no request and leaves the form enabled.
        if(token.isNullOrBlank()){
            aturForm(true)
            if(intent.getBooleanExtra(EXTRA_SESI_BERAKHIR,false))tvStatusLogin.text="Sesi berakhir. Silakan masuk lagi."
            return
        }
        aturForm(false,"MEMERIKSA SESI...")
        val call=RetrofitClient.apiService.profil("Bearer $token")
        permintaanSesi=call
        call.enqueue(object:Callback<ProfilResponse>{
            override fun onResponse(call:Call<ProfilResponse>,response:Response<ProfilResponse>){
                if(isFinishing||isDestroyed)return
                // Needs both a 2xx status and berhasil == true; a 2xx with a missing body falls
                // through to the generic error.
                if(response.isSuccessful&&response.body()?.berhasil==true){bukaHome();return}
                aturForm(true)
                // Only a 401 clears the stored token, so the next launch shows the form directly;
                // other error codes keep the token for a later retry.
                if(response.code()==401){TokenStore.clear(this@MainActivity);tvStatusLogin.text="Sesi berakhir. Silakan masuk lagi."}
                else tvStatusLogin.text="Gagal memeriksa sesi. Coba lagi."
            }
            override fun onFailure(call:Call<ProfilResponse>,error:Throwable){
                // Cancellation from onDestroy lands here, so it is ignored.
                if(call.isCanceled||isFinishing||isDestroyed)return
                aturForm(true)
                tvStatusLogin.text="Koneksi gagal. Coba lagi."
            }
        })
    }

    private fun masuk(){
        val nik=etNik.text.toString().trim()
        val kataSandi=etKataSandi.text.toString()
        if(nik.isBlank()||kataSandi.isBlank()){tvStatusLogin.text="Lengkapi NIK dan kata sandi.";return}
        // Checked after trimming; for example "320101" fails, while exactly sixteen digits such as
        // "3201010101010001" passes.
        if(!nik.matches(Regex("\\d{16}"))){tvStatusLogin.text="NIK harus terdiri dari 16 digit.";return}
        tvStatusLogin.text="Memeriksa akun..."
        aturForm(false,"MASUK...")
        val call=RetrofitClient.apiService.masuk(LoginRequest(nik,kataSandi))
        permintaanLogin=call
        call.enqueue(object:Callback<LoginResponse>{
            override fun onResponse(call:Call<LoginResponse>,response:Response<LoginResponse>){
                if(isFinishing||isDestroyed)return
                val body=response.body()
                val token=body?.token_akses
                // A failed status, berhasil not true, or a blank token_akses all give the same
                // message, so wrong credentials and server errors look alike.
                if(!response.isSuccessful||body?.berhasil!=true||token.isNullOrBlank()){aturForm(true);tvStatusLogin.text="Login gagal. Periksa NIK dan kata sandi.";return}
                // Home opens only if TokenStore.save reports true; otherwise the form is unlocked
                // again.
                if(TokenStore.save(this@MainActivity,token))bukaHome("Login berhasil")else{aturForm(true);tvStatusLogin.text="Login gagal disimpan. Coba lagi."}
            }
            override fun onFailure(call:Call<LoginResponse>,error:Throwable){
                if(call.isCanceled||isFinishing||isDestroyed)return
                Log.e("MainActivity","Login API request gagal",error)
                aturForm(true)
                tvStatusLogin.text="Koneksi gagal. Coba lagi."
            }
        })
    }

    /**
     * The default label "login" is restored whenever the form is re-enabled.
     */
    private fun aturForm(aktif:Boolean,teks:String="login"){
        etNik.isEnabled=aktif
        etKataSandi.isEnabled=aktif
        tvRegister.isEnabled=aktif
        tvLupaKataSandi.isEnabled=aktif
        btnMasuk.isEnabled=aktif
        btnMasuk.text=teks
    }

    private fun bukaHome(statusLogin: String?=null){
        val home=Intent(this,HomeActivity::class.java)
        // Clearing the task makes HomeActivity its only activity, so Back does not return to this
        // login screen.
        home.flags=Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        // Only a fresh login passes this message; a restored session opens home without it.
        if(statusLogin!=null)home.putExtra("pesan_status",statusLogin)
        startActivity(home)
        finish()
    }

    /**
     * Cancels both calls before teardown so no callback updates a destroyed screen.
     */
    override fun onDestroy(){
        permintaanSesi?.cancel()
        permintaanLogin?.cancel()
        super.onDestroy()
    }
}
