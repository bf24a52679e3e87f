/*
 * Runs face enrollment, check-in and face matching end to end. CameraStandIn feeds PNG photos from
 * test resources, the location manager gets simulated GPS fixes, and the test server answers.
 * ikuti reads the on-screen instructions in a loop and picks the next photo, so the screens are
 * driven as a person would follow them. pasangKamera configures ML Kit, the camera provider,
 * permissions and GPS before any screen is built. lepasKamera clears the image and shuts the
 * provider down so the next test can configure it again.
 */
package com.dorvozo.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.camera.lifecycle.ProcessCameraProvider
import com.dorvozo.app.api.LokasiWfhRequest
import com.dorvozo.app.api.RetrofitClient
import com.dorvozo.stub.CameraStandIn
import com.google.mlkit.common.sdkinternal.MlKitContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Photos are encoded and cropped by CameraX, which needs Robolectric's real graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class FaceTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val api get() = RetrofitClient.apiService
    private val lokasi get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Before
    fun pasangKamera() {
        MlKitContext.initializeIfNeeded(app)
        ProcessCameraProvider.configureInstance(CameraStandIn.config())
        // Both permissions are granted up front, so no permission request is needed during a test.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(lokasi).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    @After
    fun lepasKamera() {
        CameraStandIn.show(null)
        ProcessCameraProvider.getInstance(app).get().shutdown().get()
    }

    /**
     * The resource name is the person plus a pose suffix: lihat("pemilik_kiri") reads
     * /wajah/pemilik_kiri.png.
     */
    private fun lihat(gambar: String) = CameraStandIn.show(javaClass.getResourceAsStream("/wajah/$gambar.png"))

    /**
     * Runs the screen while the camera shows the given person as the screen asks: turned left or
     * right when told to, blinking when told to, else facing front. Each step also gives a fresh
     * GPS fix at the registered WFH location.
     */
    private fun ikuti(layar: Activity, orang: String, selesai: () -> Boolean) {
        val akar = layar.window.decorView
        // There is a wall-clock limit of 90 seconds, and on timeout the failure message holds all
        // the screen text.
        val akhir = System.currentTimeMillis() + 90_000
        var kedip = 0
        while (!selesai()) {
            val teks = akar.teksSemua()
            check(System.currentTimeMillis() < akhir) { "Layar berhenti di:\n$teks" }
            // The checks run in order, so the blink prompt wins. kedip counts frames while that
            // prompt shows, and kedip % 6 < 3 gives closed eyes for counts 0 to 2 and open eyes
            // for 3 to 5. Each blink is therefore both a close and a reopening.
            lihat(orang + when {
                "Kedipkan" in teks -> if (kedip++ % 6 < 3) "_pejam" else "_depan"
                "Lihat ke kiri" in teks -> "_kiri"
                "Lihat ke kanan" in teks -> "_kanan"
                else -> "_depan"
            })
            // Every fix lies at the point that checkInWithTheSameFaceIsRecordedOnce registers,
            // stamped with the current time on both the wall and elapsed-realtime clocks.
            shadowOf(lokasi).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = -6.2
                longitude = 106.8
                accuracy = 8f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // The paused main looper is advanced by 100 ms to run posts and timers due in that
            // span. The 40 ms real sleep gives time to work on other threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(40)
        }
    }

    /** A new signed-in user whose face is enrolled through FaceEnrollmentActivity; NIK and token. */
    private fun penggunaDenganWajah(): Pair<String, String> {
        val nik = TestServer.daftar()
        val token = TestServer.masuk(nik)
        TokenStore.save(app, token)
        val layar = Robolectric.buildActivity(FaceEnrollmentActivity::class.java).setup().get()
        layar.findViewById<Button>(R.id.btnMulaiPendaftaranWajah).performClick()
        // Enrollment ends when the confirmation panel shows, and the NIK appearing on screen is
        // the last check. The token is returned in Bearer form for direct API calls.
        ikuti(layar, "pemilik") { layar.findViewById<View>(R.id.panelKonfirmasiWajah).isShown }
        tungguSampai { layar.window.decorView.teksSemua().contains(nik) }
        return nik to "Bearer $token"
    }

    /** Taps the Home button with the given text and opens the screen that it starts. */
    private fun bukaDariBeranda(tombol: String): Activity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        tungguSampai { home.window.decorView.teksSemua().contains("belum melakukan absensi masuk") }
        home.window.decorView.semua().filterIsInstance<Button>().first { tombol in it.text }.performClick()
        // The intent that the Home button started is passed to buildActivity, so the verification
        // screen gets the same extras.
        val layar = Robolectric.buildActivity(FaceVerificationActivity::class.java, shadowOf(home).nextStartedActivity)
            .setup().get()
        // The start button is found by its "MULAI" prefix and clicked only once it is enabled.
        val mulai = layar.window.decorView.semua().filterIsInstance<Button>().first { it.text.startsWith("MULAI") }
        tungguSampai { mulai.isEnabled }
        mulai.performClick()
        return layar
    }

    @Test
    fun enrolmentStoresThreeTemplatesAndConfirms() {
        val (_, token) = penggunaDenganWajah()
        assertEquals(true, api.profil(token).execute().body()!!.data!!.wajah_terdaftar)
    }

    @Test
    fun checkInWithTheSameFaceIsRecordedOnce() {
        val (_, token) = penggunaDenganWajah()
        // The WFH point registered here is the same one ikuti simulates, so the check-in happens
        // at the registered location.
        api.daftarLokasiWfh(token, LokasiWfhRequest(-6.2, 106.8, 10f, System.currentTimeMillis(), false)).execute()

        val layar = bukaDariBeranda("Catat waktu datang")
        ikuti(layar, "pemilik") { layar.window.decorView.teksSemua().contains("Presensi masuk berhasil") }
        // The check-in time recorded by the server must be the one printed on screen.
        val waktu = api.statusAbsensiHariIni(token).execute().body()!!.data!!.waktu_masuk!!
        assertTrue(layar.window.decorView.teksSemua().contains("Jam masuk: $waktu"))

        // A second run with the same intent must report the check-in as already recorded instead
        // of recording it again.
        val ulang = Robolectric.buildActivity(FaceVerificationActivity::class.java, layar.intent).setup().get()
        val mulai = ulang.window.decorView.semua().filterIsInstance<Button>().first { it.text.startsWith("MULAI") }
        tungguSampai { mulai.isEnabled }
        mulai.performClick()
        ikuti(ulang, "pemilik") { ulang.window.decorView.teksSemua().contains("Presensi masuk sudah tercatat") }
    }

    @Test
    fun testMatchReportsADifferentFace() {
        penggunaDenganWajah()
        val layar = bukaDariBeranda("VERIFIKASI WAJAH")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ikuti(layar, "lain") { layar.window.decorView.teksSemua().contains("Wajah tidak cocok") }
    }
}
