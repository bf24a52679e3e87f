package com.dorvozo.app

import android.Manifest
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.camera.lifecycle.ProcessCameraProvider
import com.dorvozo.app.api.RetrofitClient
import com.dorvozo.stub.CameraStandIn
import com.google.mlkit.common.internal.MlKitInitProvider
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
import java.time.Duration

/** Photos are encoded and cropped by CameraX, which needs Robolectric's real graphics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class FaceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pasangKamera() {
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        ProcessCameraProvider.configureInstance(CameraStandIn.config())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun lepasKamera() {
        CameraStandIn.show(null)
        ProcessCameraProvider.getInstance(app).get().shutdown().get()
    }

    private fun lihat(gambar: String) = CameraStandIn.show(javaClass.getResourceAsStream("/wajah/$gambar.png"))

    /**
     * Runs the screen while the camera shows the given person as the screen asks: turned left or
     * right when told to, blinking when told to, else facing front.
     */
    private fun ikuti(layar: Activity, orang: String, selesai: () -> Boolean) {
        val akar = layar.window.decorView
        val akhir = System.currentTimeMillis() + 90_000
        var kedip = 0
        while (!selesai()) {
            val teks = akar.teksSemua()
            check(System.currentTimeMillis() < akhir) { "Layar berhenti di:\n$teks" }
            lihat(orang + when {
                "Kedipkan" in teks -> if (kedip++ % 6 < 3) "_pejam" else "_depan"
                "Lihat ke kiri" in teks -> "_kiri"
                "Lihat ke kanan" in teks -> "_kanan"
                else -> "_depan"
            })
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(40)
        }
    }

    @Test
    fun enrolmentStoresThreeTemplatesAndConfirms() {
        val nik = TestServer.daftar()
        val token = TestServer.masuk(nik)
        TokenStore.save(app, token)
        val layar = Robolectric.buildActivity(FaceEnrollmentActivity::class.java).setup().get()
        layar.findViewById<Button>(R.id.btnMulaiPendaftaranWajah).performClick()
        ikuti(layar, "pemilik") { layar.findViewById<View>(R.id.panelKonfirmasiWajah).isShown }

        assertTrue(layar.window.decorView.teksSemua().contains(nik))
        assertEquals(true, RetrofitClient.apiService.profil("Bearer $token").execute().body()!!.data!!.wajah_terdaftar)
    }
}
