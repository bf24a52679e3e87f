/*
 * Tests the Home, history, recap, profile and WFH location screens under Robolectric against the
 * test server. State is prepared through direct API calls rather than through the camera flow.
 * penggunaSiap enrols one fixed 16-value vector as all three templates, and absenMasuk submits the
 * same vector, so a check-in matches without a camera. Each test saves the bare token to
 * TokenStore before building its screen.
 */
package com.dorvozo.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.dorvozo.app.api.AttendanceRequest
import com.dorvozo.app.api.FaceTemplateRequest
import com.dorvozo.app.api.LoginRequest
import com.dorvozo.app.api.LokasiWfhRequest
import com.dorvozo.app.api.RetrofitClient
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val api get() = RetrofitClient.apiService
    /**
     * The values cycle through 1 to 5 (1, 2, 3, 4, 5, 1, 2, ...) across 16 entries, and the same
     * list serves as template and as check-in vector.
     */
    private val wajah = List(16) { (it % 5 + 1).toFloat() }

    /** A user with three face templates and a WFH location, signed in on the device. */
    private fun penggunaSiap(): Pair<String, String> {
        val nik = TestServer.daftar()
        val token = "Bearer " + TestServer.masuk(nik)
        listOf("depan", "kiri", "kanan").forEach { api.daftarWajah(token, FaceTemplateRequest(it, wajah)).execute() }
        api.daftarLokasiWfh(token, LokasiWfhRequest(-6.2, 106.8, 10f, System.currentTimeMillis(), false)).execute()
        // TokenStore gets the token without "Bearer "; the prefix is kept only for the direct API
        // calls.
        assertTrue(TokenStore.save(RuntimeEnvironment.getApplication(), token.removePrefix("Bearer ")))
        return nik to token
    }

    /**
     * This checks in through the API and returns the server's check-in time. The !! chain fails
     * the test if any part of the reply is missing.
     */
    private fun absenMasuk(token: String): String =
        api.absensiMasuk(token, AttendanceRequest(-6.2, 106.8, 10f, System.currentTimeMillis(), false, wajah))
            .execute().body()!!.data!!.waktu_masuk!!

    private fun teks(activity: Activity) = activity.window.decorView.teksSemua()

    @Test
    fun homeShowsTodayAndRefreshesAfterCheckIn() {
        val (_, token) = penggunaSiap()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        tungguSampai { teks(home).contains("belum melakukan absensi masuk") }
        val waktu = absenMasuk(token)
        // Only the first five characters of the time are searched for. They must not appear at
        // once, so Home does not yet reflect the check-in made behind its back.
        assertFalse(teks(home).contains(waktu.take(5)))

        // Advancing the main looper by 61 seconds of virtual time runs what Home scheduled in that
        // span, after which the new time must appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        tungguSampai { teks(home).contains(waktu.take(5)) }
    }

    @Test
    fun homeChecksTheWfhLocationWhenOnlyTodaysStatusNeedsIt() {
        // Location is not needed for a Supir by the profile, but the server's status asks for it.
        val nik = TestServer.daftar(bagian = "Supir")
        val token = "Bearer " + TestServer.masuk(nik)
        // Unlike penggunaSiap, this user registers no WFH location.
        listOf("depan", "kiri", "kanan").forEach { api.daftarWajah(token, FaceTemplateRequest(it, wajah)).execute() }
        assertTrue(TokenStore.save(RuntimeEnvironment.getApplication(), token.removePrefix("Bearer ")))
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        tungguSampai { home.window.decorView.semua().any { it is Button && it.isShown && it.isEnabled && it.text == "Daftarkan lokasi WFH" } }
    }

    @Test
    fun aPhotoStillDownloadingIsNotShownOnceTheUrlIsCleared() {
        // The latch holds the local server's reply, so the download is still pending when the URL
        // is cleared.
        val lepas = CountDownLatch(1)
        val gambar = javaClass.getResourceAsStream("/wajah/pemilik_depan.png")!!.readBytes()
        // Port 0 takes any free port, which is read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/foto.png") { t -> lepas.await(); t.sendResponseHeaders(200, gambar.size.toLong()); t.responseBody.use { it.write(gambar) } }
            start()
        }
        // Attached to a shown screen, so the loader's post runs.
        val foto = ImageView(RuntimeEnvironment.getApplication())
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(foto)
        val hasil = mutableListOf<Boolean>()
        ProfileImageLoader.load(foto, "http://127.0.0.1:${server.address.port}/foto.png") { hasil += it }
        // Loading null onto the same view while the first download waits must leave exactly one
        // callback result, false, and no drawable.
        ProfileImageLoader.load(foto, null) { hasil += it }
        lepas.countDown()
        // The real sleep lets the released download finish before idle runs whatever it posted to
        // the main thread.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        server.stop(0)
        assertEquals(listOf(false), hasil)
        assertEquals(null, foto.drawable)
    }

    @Test
    fun historyAndRecapListTheUsersRecords() {
        val (_, token) = penggunaSiap()
        val waktu = absenMasuk(token)
        val riwayat = Robolectric.buildActivity(AttendanceHistoryActivity::class.java).setup().get()
        // One check-in and no check-out make the recap count one day present and one day not yet
        // checked out.
        tungguSampai { teks(riwayat).contains(waktu.take(5)) }

        val rekap = Robolectric.buildActivity(AttendanceRecapActivity::class.java).setup().get()
        tungguSampai { teks(rekap).contains("Hari hadir: 1 hari") }
        assertTrue(teks(rekap).contains("Belum pulang: 1 hari"))
    }

    @Test
    fun profileShowsTheUserAndChangesThePassword() {
        val (nik, _) = penggunaSiap()
        val profil = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        tungguSampai { teks(profil).contains(nik) }
        val akar = profil.window.decorView
        // "rahasia123" is the password the other tests also use for users made by
        // TestServer.daftar.
        akar.denganTeks<EditText>("Kata sandi lama").setText("rahasia123")
        akar.denganTeks<EditText>("Kata sandi baru").setText("sandiBaru99")
        akar.denganTeks<EditText>("Ulangi kata sandi baru").setText("sandiBaru99")
        akar.denganTeks<Button>("Simpan kata sandi").performClick()

        tungguSampai { teks(profil).contains("Kata sandi berhasil diubah.") }
        assertEquals(401, api.masuk(LoginRequest(nik, "rahasia123")).execute().code())
        assertTrue(api.masuk(LoginRequest(nik, "sandiBaru99")).execute().isSuccessful)
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun wfhLocationIsRegisteredFromAGpsFix() {
        val nik = TestServer.daftar()
        val token = TestServer.masuk(nik)
        val app = RuntimeEnvironment.getApplication()
        assertTrue(TokenStore.save(app, token))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val layar = Robolectric.buildActivity(LokasiWfhActivity::class.java).setup().get()
        val akar = layar.window.decorView
        tungguSampai { teks(layar).contains("Belum terdaftar") }
        akar.denganTeks<Button>("Ambil titik rumah").performClick()
        // The screen prints coordinates to six decimals, so 106.8166 is awaited as "106.816600".
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.2
            longitude = 106.8166
            accuracy = 12f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        tungguSampai { teks(layar).contains("-6.200000, 106.816600") }
        // The layout's only checkbox is ticked before the lock button is pressed.
        akar.semua().filterIsInstance<CheckBox>().single().isChecked = true
        val tombolKunci = akar.denganTeks<Button>("Kunci lokasi WFH ini")
        assertEquals(layar.dp(10), (tombolKunci.layoutParams as LinearLayout.LayoutParams).bottomMargin)
        tombolKunci.performClick()

        tungguSampai { teks(layar).contains("Titik rumah tersimpan") }
        // The server must now report the location as registered.
        assertEquals(true, api.statusLokasiWfh("Bearer $token").execute().body()!!.data!!.terdaftar)
    }
}
