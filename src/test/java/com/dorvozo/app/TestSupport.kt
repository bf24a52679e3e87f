package com.dorvozo.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorvozo.app.api.LoginRequest
import com.dorvozo.app.api.RegisterRequest
import com.dorvozo.app.api.RetrofitClient
import com.dorvozo.stub.AndroidKeyStoreStandIn
import com.dorvozo.stub.AttendanceServerStub
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** One server stand-in for the test JVM, on a free port, with the app pointed at it. */
object TestServer {
    val server: AttendanceServerStub by lazy {
        // Retrofit answers on the main thread only on Android's VM, as on a device.
        System.setProperty("java.vm.name", "Dalvik")
        AndroidKeyStoreStandIn.install()
        AttendanceServerStub().start(0).also {
            System.setProperty(RetrofitClient.BASE_URL_PROPERTY, "http://127.0.0.1:${it.port}/")
        }
    }

    private var nomor = 1000L

    /** Registers a fresh user through the API and returns its NIK. */
    fun daftar(sandi: String = "rahasia123", bagian: String = "Operasional"): String {
        server
        val nik = "3171%012d".format(System.nanoTime() % 1_000_000_000_000L + nomor++)
        val balasan = RetrofitClient.apiService
            .daftar(RegisterRequest(nik, "Budi Santoso", "budi$nik@contoh.id", sandi, sandi, bagian))
            .execute()
        check(balasan.isSuccessful) { "daftar gagal: ${balasan.code()}" }
        return nik
    }

    fun masuk(nik: String, sandi: String = "rahasia123"): String =
        RetrofitClient.apiService.masuk(LoginRequest(nik, sandi)).execute().body()?.token_akses
            ?: error("masuk gagal")

    fun kodeTerakhir(): String =
        server.log.last { it.startsWith("[surat]") }.substringAfterLast(' ')
}

/** Runs the main looper until the condition holds, while network callbacks arrive. */
fun tungguSampai(batasMs: Long = 10_000, kondisi: () -> Boolean) {
    val akhir = System.currentTimeMillis() + batasMs
    while (System.currentTimeMillis() < akhir) {
        shadowOf(Looper.getMainLooper()).idle()
        if (kondisi()) return
        Thread.sleep(20)
    }
    fail("Kondisi tidak terpenuhi dalam $batasMs ms")
}

/** All views under the root, depth first. */
fun View.semua(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).semua() } } ?: emptyList())

/** The shown view whose text or hint equals the given text. */
inline fun <reified T : TextView> View.denganTeks(teks: String): T =
    semua().filterIsInstance<T>().first {
        it.isShown && (it.text.toString() == teks || it.hint?.toString() == teks)
    }

fun View.teksSemua(): String =
    semua().filterIsInstance<TextView>().filter { it.isShown }.joinToString("\n") { it.text.toString() }
