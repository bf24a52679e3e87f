/*
 * Drives the sign-in, registration, logout and password-recovery screens under Robolectric against
 * the test server. Each outcome is checked both on screen and through direct RetrofitClient calls.
 * Each test makes its own user through TestServer, so no two tests share an account. Clicks go to
 * real views, and every check is preceded by tungguSampai with a condition that marks the end of
 * the screen's work. TokenStore is the shared state: screens write or clear it, and the tests read
 * it to confirm sign-in or sign-out.
 */
package com.dorvozo.app

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.dorvozo.app.api.KirimKodeVerifikasiEmailRequest
import com.dorvozo.app.api.LoginRequest
import com.dorvozo.app.api.RetrofitClient
import com.dorvozo.app.api.VerifikasiEmailRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * This is a getter, so every use reads RetrofitClient.apiService, whose base URL comes from
     * the dorvozo.api.url property.
     */
    private val api get() = RetrofitClient.apiService

    @Test
    fun loginOpensHomeAndKeepsToken() {
        val nik = TestServer.daftar()
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etNik).setText(nik)
        login.findViewById<EditText>(R.id.etKataSandi).setText("rahasia123")
        login.findViewById<Button>(R.id.btnMasuk).performClick()

        // peekNextStartedActivity leaves the started intent in place, so the next line can still
        // take it with nextStartedActivity.
        tungguSampai { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(HomeActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        val token = TokenStore.get(login)
        assertNotNull(token)
        // Fetching the profile with the stored token shows that the token is accepted by the
        // server and belongs to this NIK, not merely that something was saved.
        assertEquals(nik, api.profil("Bearer $token").execute().body()?.data?.nik)
    }

    @Test
    fun wrongPasswordIsRefused() {
        val nik = TestServer.daftar()
        val login = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etNik).setText(nik)
        login.findViewById<EditText>(R.id.etKataSandi).setText("salah12345")
        login.findViewById<Button>(R.id.btnMasuk).performClick()

        // The wait ends when the login button is enabled again. Only after that is the status text
        // read.
        tungguSampai { login.findViewById<Button>(R.id.btnMasuk).isEnabled }
        assertEquals("Login gagal. Periksa NIK dan kata sandi.", login.findViewById<android.widget.TextView>(R.id.tvStatusLogin).text.toString())
        // A refused login must leave no token stored.
        assertNull(TokenStore.get(login))
    }

    @Test
    fun registerLogsInAndOpensEnrollment() {
        // The NIK is "3171" followed by the nanosecond clock modulo 10^12, zero-padded to 12
        // digits. For example, nanoTime 5_123_456_789_012_345 gives "3171456789012345", so reruns
        // rarely hit an existing NIK.
        val nik = "3171%012d".format(System.nanoTime() % 1_000_000_000_000L)
        val daftar = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        daftar.findViewById<EditText>(R.id.etRegisterNik).setText(nik)
        daftar.findViewById<EditText>(R.id.etRegisterNama).setText("Siti Aminah")
        daftar.findViewById<EditText>(R.id.etRegisterEmail).setText("siti@contoh.id")
        daftar.findViewById<EditText>(R.id.etRegisterPassword).setText("sandiSiti1")
        daftar.findViewById<Spinner>(R.id.spRegisterBagian).setSelection(1)
        daftar.findViewById<Button>(R.id.btnRegister).performClick()

        tungguSampai { shadowOf(daftar).peekNextStartedActivity() != null }
        assertEquals(FaceEnrollmentActivity::class.java.name, shadowOf(daftar).nextStartedActivity.component?.className)
        // Registration must also sign the user in: the token RegisterActivity saved fetches a
        // profile carrying the entered name.
        assertEquals("Siti Aminah", api.profil("Bearer ${TokenStore.get(daftar)}").execute().body()?.data?.nama)
    }

    @Test
    fun registeringATakenNikIsRefused() {
        val nik = TestServer.daftar()
        val daftar = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        daftar.findViewById<EditText>(R.id.etRegisterNik).setText(nik)
        daftar.findViewById<EditText>(R.id.etRegisterNama).setText("Orang Lain")
        daftar.findViewById<EditText>(R.id.etRegisterEmail).setText("lain@contoh.id")
        daftar.findViewById<EditText>(R.id.etRegisterPassword).setText("sandiLain1")
        daftar.findViewById<Spinner>(R.id.spRegisterBagian).setSelection(1)
        daftar.findViewById<Button>(R.id.btnRegister).performClick()

        // A NIK that TestServer.daftar already registered is refused, and the status text reads
        // "Data tidak valid" once the button is enabled again.
        tungguSampai { daftar.findViewById<Button>(R.id.btnRegister).isEnabled }
        assertEquals("Data tidak valid", daftar.findViewById<android.widget.TextView>(R.id.tvStatusDaftar).text.toString())
    }

    @Test
    fun logoutRevokesTokenAndReturnsToLogin() {
        val nik = TestServer.daftar()
        val token = TestServer.masuk(nik)
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Saving the token directly skips the login screen, so HomeActivity starts already signed
        // in.
        assertTrue(TokenStore.save(app, token))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The wait holds until a button reading "Keluar" is both shown and enabled. The click and
        // the dialog's positive button then confirm the logout.
        tungguSampai { home.window.decorView.semua().any { it is Button && it.text.toString() == "Keluar" && it.isShown && it.isEnabled } }
        val keluar = home.window.decorView.denganTeks<Button>("Keluar")
        keluar.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        tungguSampai { shadowOf(home).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertNull(TokenStore.get(home))
        // A 401 for the old token shows the server revoked it, not only that the device dropped
        // it.
        assertEquals(401, api.profil("Bearer $token").execute().code())
    }

    @Test
    fun passwordIsResetWithTheMailedCode() {
        val nik = TestServer.daftar()
        val token = "Bearer " + TestServer.masuk(nik)
        // The email is made verified first: a send-code call with the current password, then the
        // last code TestServer recorded. The recovery screen needs this before it can mail a reset
        // code.
        api.kirimKodeVerifikasiEmail(token, KirimKodeVerifikasiEmailRequest("rahasia123")).execute()
        assertTrue(api.verifikasiEmailPemulihan(token, VerifikasiEmailRequest(TestServer.kodeTerakhir())).execute().isSuccessful)

        val controller = Robolectric.buildActivity(PemulihanAkunActivity::class.java).setup()
        val layar = controller.get()
        val akar = layar.window.decorView
        akar.denganTeks<EditText>("NIK").setText(nik)
        akar.denganTeks<Button>("Kirim kode").performClick()
        tungguSampai { akar.semua().any { it is EditText && it.isShown && it.hint == "Kode dari email" } }
        akar.denganTeks<EditText>("Kode dari email").setText(TestServer.kodeTerakhir())
        // The action button is chosen by exclusion: the first shown, enabled button that is not
        // "Kembali", "Kirim kode" or "Sudah punya kode". The same choice is repeated after the
        // password fields appear.
        akar.semua().filterIsInstance<Button>().first { it.isShown && it.isEnabled && it.text != "Kembali" && it.text != "Kirim kode" && it.text != "Sudah punya kode" }.performClick()
        tungguSampai { akar.semua().any { it is EditText && it.isShown && it.hint == "Kata sandi baru" } }
        akar.denganTeks<EditText>("Kata sandi baru").setText("sandiBaru99")
        akar.denganTeks<EditText>("Ulangi kata sandi baru").setText("sandiBaru99")
        akar.semua().filterIsInstance<Button>().first { it.isShown && it.isEnabled && it.text != "Kembali" && it.text != "Kirim kode" && it.text != "Sudah punya kode" }.performClick()

        // The screen finishes with RESULT_OK. After that the old password gets 401 and the new one
        // signs in.
        tungguSampai { layar.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(layar).resultCode)
        assertEquals(401, api.masuk(LoginRequest(nik, "rahasia123")).execute().code())
        assertTrue(api.masuk(LoginRequest(nik, "sandiBaru99")).execute().isSuccessful)
    }
}
