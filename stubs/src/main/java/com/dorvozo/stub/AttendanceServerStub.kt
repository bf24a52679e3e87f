/*
 * Stand-in for the attendance server, which cannot be had here: a small HTTP server on the
 * loopback address with in-memory state, serving every path of the app's ApiService with the same
 * JSON field names. It applies the rules the app's messages expect (validation, tokens, face
 * templates and cosine matching, schedule, check-in/out, WFH location and radius, resets and
 * account recovery). Mail is not sent: codes are written to the server's log, where a user reads
 * them. An administrator is not part of the app, so approving a face reset is a method only.
 *
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=com.dorvozo.stub.AttendanceServerStub
 *        [-Dexec.args=PORT]   (default port 8000, address 127.0.0.1)
 */
package com.dorvozo.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Collections
import java.util.Locale
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class AttendanceServerStub(private val settings: Settings = Settings()) {
    /** Server settings: schedule, face threshold, location rules and time zone. */
    data class Settings(
        val mulaiAbsensi: LocalTime = LocalTime.MIN,
        val jadwalMasuk: LocalTime = LocalTime.of(8, 0),
        val batasPulang: LocalTime = LocalTime.of(23, 59, 59),
        val ambangWajah: Float = 0.8f,
        val perluLokasi: Boolean = true,
        val radiusMeter: Double = 100.0,
        val akurasiMaksimumMeter: Float = 50f,
        val umurLokasiMaksimumMs: Long = 120_000L,
        val zona: ZoneId = ZoneId.of("Asia/Jakarta")
    )

    private class Catatan(val tanggal: LocalDate, var masuk: LocalTime? = null, var pulang: LocalTime? = null)
    private class Lokasi(val id: Long, val lat: Double, val lon: Double, val dibuat: LocalDateTime, var reset: String? = null)
    private class ResetWajah(val id: Int, val alasan: String, var status: String = "menunggu", var catatan: String? = null)
    private class KodeReset(val kode: String, val berlakuSampai: LocalDateTime, var percobaan: Int = 0, var diperiksa: Boolean = false)

    private class Pengguna(
        val id: Int, val nik: String, val nama: String, val email: String, val bagian: String,
        var sandi: String
    ) {
        var emailTerverifikasi = false
        var kodeEmail: String? = null
        val template = linkedMapOf<String, List<Float>>()
        var resetWajah: ResetWajah? = null
        var lokasi: Lokasi? = null
        val catatan = sortedMapOf<LocalDate, Catatan>()
    }

    private val gson = Gson()
    private val acak = SecureRandom()
    private val pengguna = mutableListOf<Pengguna>()
    private val token = mutableMapOf<String, Pengguna>()
    private val kodeReset = mutableMapOf<String, KodeReset>()
    private var idLog = 0L
    private var idLokasi = 0L
    private var idReset = 0
    private var server: HttpServer? = null

    /** Lines the server logged, mail codes among them. */
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val port: Int get() = server?.address?.port ?: -1

    fun start(port: Int = 0): AttendanceServerStub {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange -> synchronized(this) { layani(exchange) } }
        http.start()
        server = http
        tulisLog("Server absensi (stand-in) di http://127.0.0.1:${this.port}/")
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The administrator's approval of the user's pending face reset. */
    @Synchronized
    fun approveFaceReset(nik: String, catatan: String? = null) {
        val reset = pengguna.first { it.nik == nik }.resetWajah ?: error("Tidak ada pengajuan")
        reset.status = "disetujui"
        reset.catatan = catatan
    }

    private fun tulisLog(baris: String) {
        log += baris
        println(baris)
    }

    private class Balasan(val kode: Int, val isi: Any)

    private fun ok(pesan: String, vararg isi: Pair<String, Any?>, kode: Int = 200) =
        Balasan(kode, mapOf("berhasil" to true, "pesan" to pesan) + isi)

    private fun gagal(kode: Int, pesan: String, errors: Map<String, List<String>>? = null, vararg isi: Pair<String, Any?>) =
        Balasan(kode, mapOf("berhasil" to false, "pesan" to pesan) + (errors?.let { mapOf("errors" to it) } ?: emptyMap()) + isi)

    private fun invalid(field: String, pesan: String) = gagal(422, pesan, mapOf(field to listOf(pesan)))

    private fun layani(exchange: HttpExchange) {
        val balasan = try {
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
            arahkan(exchange.requestMethod, exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), json)
        } catch (e: Exception) {
            gagal(400, "Permintaan tidak valid.")
        }
        tulisLog("${exchange.requestMethod} ${exchange.requestURI.path} -> ${balasan.kode}")
        val keluaran = gson.toJson(balasan.isi).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(balasan.kode, keluaran.size.toLong())
        exchange.responseBody.use { it.write(keluaran) }
    }

    private fun arahkan(metode: String, jalur: String, otorisasi: String?, json: JsonObject): Balasan {
        when ("$metode $jalur") {
            "POST /api/daftar" -> return daftar(json)
            "POST /api/masuk" -> return masuk(json)
            "POST /api/pemulihan/kirim-kode" -> return kirimKodeReset(json)
            "POST /api/pemulihan/periksa-kode" -> return periksaKodeReset(json)
            "POST /api/pemulihan/reset" -> return resetKataSandi(json)
        }
        val user = otorisasi?.removePrefix("Bearer ")?.let { token[it] }
            ?: return gagal(401, "Sesi tidak valid. Silakan masuk lagi.")
        return when ("$metode $jalur") {
            "GET /api/profil" -> ok("Profil", "data" to profil(user))
            "POST /api/keluar" -> {
                token.remove(otorisasi.removePrefix("Bearer "))
                ok("Berhasil keluar")
            }
            "POST /api/profil/kata-sandi" -> ubahKataSandi(user, json)
            "GET /api/absensi/hari-ini" -> ok("Status absensi", "data" to statusHariIni(user))
            "POST /api/absensi/masuk" -> absensi(user, json, masuk = true)
            "POST /api/absensi/pulang" -> absensi(user, json, masuk = false)
            "GET /api/absensi/riwayat" -> ok("Riwayat absensi", "data" to user.catatan.values.reversed().map(::catatanJson))
            "GET /api/absensi/rekap" -> rekap(user)
            "POST /api/wajah/template" -> simpanTemplate(user, json)
            "POST /api/wajah/verifikasi" -> verifikasi(user, json)
            "POST /api/wajah/reset" -> ajukanResetWajah(user, json)
            "GET /api/wajah/reset" -> ok("Status reset wajah", "data" to user.resetWajah?.let { resetJson(user, it) })
            "GET /api/lokasi-wfh" -> ok("Status lokasi WFH", "data" to lokasiJson(user))
            "POST /api/lokasi-wfh" -> daftarLokasi(user, json)
            "POST /api/lokasi-wfh/reset" -> resetLokasi(user, json)
            "GET /api/pemulihan/email" -> pemulihanOk(user, "Status email pemulihan")
            "POST /api/pemulihan/email/kirim-kode" -> kirimKodeEmail(user, json)
            "POST /api/pemulihan/email/verifikasi" -> verifikasiEmail(user, json)
            else -> gagal(404, "Alamat tidak ditemukan.")
        }
    }

    private fun JsonObject.teks(nama: String): String =
        get(nama)?.takeUnless { it.isJsonNull }?.asString ?: ""

    private fun JsonObject.angka(nama: String): Double? =
        get(nama)?.takeUnless { it.isJsonNull }?.asDouble

    private fun JsonObject.vektor(nama: String): List<Float> =
        getAsJsonArray(nama)?.map { it.asFloat } ?: emptyList()

    private fun hash(sandi: String): String =
        MessageDigest.getInstance("SHA-256").digest(sandi.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun kode() = "%06d".format(acak.nextInt(1_000_000))

    private fun sekarang() = LocalDateTime.now(settings.zona)

    private fun daftar(json: JsonObject): Balasan {
        val errors = linkedMapOf<String, List<String>>()
        val nik = json.teks("nik")
        val sandi = json.teks("kata_sandi")
        if (!nik.matches(Regex("\\d{16}"))) errors["nik"] = listOf("NIK harus 16 digit.")
        else if (pengguna.any { it.nik == nik }) errors["nik"] = listOf("NIK sudah terdaftar.")
        if (json.teks("nama").isBlank()) errors["nama"] = listOf("Nama wajib diisi.")
        if (!json.teks("email").matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) errors["email"] = listOf("Email tidak valid.")
        if (sandi.length < 8) errors["kata_sandi"] = listOf("Kata sandi minimal 8 karakter.")
        else if (sandi != json.teks("kata_sandi_confirmation")) errors["kata_sandi"] = listOf("Konfirmasi kata sandi tidak cocok.")
        if (json.teks("bagian").isBlank()) errors["bagian"] = listOf("Bagian wajib diisi.")
        if (errors.isNotEmpty()) return gagal(422, errors.values.first().first(), errors)
        pengguna += Pengguna(pengguna.size + 1, nik, json.teks("nama").trim(), json.teks("email").trim(), json.teks("bagian"), hash(sandi))
        return ok("Pendaftaran berhasil", kode = 201)
    }

    private fun masuk(json: JsonObject): Balasan {
        val user = pengguna.firstOrNull { it.nik == json.teks("nik") && it.sandi == hash(json.teks("kata_sandi")) }
            ?: return gagal(401, "NIK atau kata sandi salah.")
        val baru = UUID.randomUUID().toString()
        token[baru] = user
        return ok("Login berhasil", "token_akses" to baru)
    }

    private fun profil(user: Pengguna) = mapOf(
        "id" to user.id, "nik" to user.nik, "nama" to user.nama, "email" to user.email,
        "peran" to "Pegawai", "bagian" to user.bagian,
        "wajah_terdaftar" to (user.template.size >= 3), "foto_profil_url" to null
    )

    private fun ubahKataSandi(user: Pengguna, json: JsonObject): Balasan {
        val baru = json.teks("kata_sandi_baru")
        return when {
            user.sandi != hash(json.teks("kata_sandi_lama")) -> invalid("kata_sandi_lama", "Kata sandi lama salah.")
            baru.length < 8 -> invalid("kata_sandi_baru", "Kata sandi baru minimal 8 karakter.")
            baru != json.teks("kata_sandi_baru_confirmation") -> invalid("kata_sandi_baru", "Konfirmasi kata sandi tidak cocok.")
            else -> {
                user.sandi = hash(baru)
                ok("Kata sandi berhasil diubah.")
            }
        }
    }

    private fun simpanTemplate(user: Pengguna, json: JsonObject): Balasan {
        val posisi = json.teks("posisi_wajah")
        val vektor = json.vektor("vektor_wajah")
        if (posisi !in listOf("depan", "kiri", "kanan")) return invalid("posisi_wajah", "Posisi wajah tidak valid.")
        if (vektor.isEmpty() || vektor.any { !it.isFinite() }) return invalid("vektor_wajah", "Vektor wajah tidak valid.")
        if (user.template.size >= 3) {
            val reset = user.resetWajah
            if (reset?.status != "disetujui") {
                return gagal(403, "Wajah sudah terdaftar. Daftar ulang wajah perlu persetujuan admin.")
            }
            user.template.clear()
            reset.status = "digunakan"
        }
        user.template[posisi] = vektor
        return ok(
            "Template wajah disimpan",
            "data" to mapOf(
                "posisi_wajah" to posisi,
                "jumlah_posisi_terdaftar" to user.template.size,
                "wajah_terdaftar" to (user.template.size >= 3)
            )
        )
    }

    private fun kemiripan(a: List<Float>, b: List<Float>): Float {
        if (a.size != b.size) return 0f
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]; na += a[i] * a[i]; nb += b[i] * b[i]
        }
        return if (na == 0.0 || nb == 0.0) 0f else (dot / sqrt(na * nb)).toFloat()
    }

    /** The best stored position for the vector and its similarity. */
    private fun cocokkan(user: Pengguna, vektor: List<Float>): Pair<String, Float> =
        user.template.map { (posisi, t) -> posisi to kemiripan(t, vektor) }.maxBy { it.second }

    private fun verifikasi(user: Pengguna, json: JsonObject): Balasan {
        if (user.template.size < 3) return gagal(422, "Wajah pengguna belum terdaftar lengkap.")
        val mulai = System.nanoTime()
        val (posisi, skor) = cocokkan(user, json.vektor("vektor_wajah"))
        val cocok = skor >= settings.ambangWajah
        val id = ++idLog
        tulisLog("verifikasi wajah id_log=$id nik=${user.nik} skor=$skor cocok=$cocok label=${json.get("label_sebenarnya")}")
        return ok(
            if (cocok) "Wajah cocok" else "Wajah tidak cocok",
            "data" to mapOf(
                "wajah_cocok" to cocok, "skor_kemiripan" to skor, "ambang_batas" to settings.ambangWajah,
                "posisi_terbaik" to posisi, "id_log" to id,
                "waktu_proses_ms" to ((System.nanoTime() - mulai) / 1_000_000).toInt()
            )
        )
    }

    private val jam = DateTimeFormatter.ofPattern("HH:mm:ss")
    private val jamMenit = DateTimeFormatter.ofPattern("HH:mm")

    private fun menitKerja(c: Catatan): Int? {
        val masuk = c.masuk ?: return null
        val pulang = c.pulang ?: return null
        return java.time.Duration.between(masuk, pulang).toMinutes().toInt()
    }

    private fun teksJam(menit: Int) = "${menit / 60} jam ${menit % 60} menit"

    private fun statusHariIni(user: Pengguna): Map<String, Any?> {
        val waktu = sekarang()
        val c = user.catatan[waktu.toLocalDate()]
        val dalamJadwal = waktu.toLocalTime() in settings.mulaiAbsensi..settings.batasPulang
        val menit = c?.let(::menitKerja)
        return mapOf(
            "tanggal" to waktu.toLocalDate().toString(),
            "jadwal_masuk" to settings.jadwalMasuk.format(jamMenit),
            "batas_pulang" to settings.batasPulang.format(jamMenit),
            "rentang_absensi" to "${settings.mulaiAbsensi.format(jamMenit)} - ${settings.batasPulang.format(jamMenit)}",
            "dalam_jadwal_absensi" to dalamJadwal,
            "perlu_lokasi" to settings.perluLokasi,
            "boleh_absen" to true,
            "sudah_masuk" to (c?.masuk != null),
            "sudah_pulang" to (c?.pulang != null),
            "waktu_masuk" to c?.masuk?.format(jam),
            "waktu_pulang" to c?.pulang?.format(jam),
            "total_menit_kerja" to menit,
            "total_jam_kerja" to menit?.let(::teksJam),
            "status" to when {
                c?.pulang != null -> "Sudah pulang"
                c?.masuk != null -> "Sudah masuk"
                else -> "Belum absen"
            }
        )
    }

    private fun jarakMeter(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
        return 2 * r * asin(sqrt(a))
    }

    /** The location rules shared by WFH registration and attendance; null when the fix is usable. */
    private fun masalahLokasi(json: JsonObject): Balasan? {
        val lat = json.angka("latitude")
        val lon = json.angka("longitude")
        val akurasi = json.angka("akurasi_lokasi_meter")
        val waktu = json.angka("waktu_lokasi_ms")?.toLong()
        return when {
            lat == null || lon == null || lat !in -90.0..90.0 || lon !in -180.0..180.0 ->
                invalid("latitude", "Lokasi tidak valid.")
            json.get("lokasi_mock")?.takeUnless { it.isJsonNull }?.asBoolean == true ->
                invalid("lokasi_mock", "Lokasi dari mock provider ditolak.")
            akurasi == null || akurasi > settings.akurasiMaksimumMeter ->
                invalid("akurasi_lokasi_meter", "Akurasi lokasi harus ${settings.akurasiMaksimumMeter.toInt()} meter atau lebih baik.")
            waktu == null || System.currentTimeMillis() - waktu > settings.umurLokasiMaksimumMs ->
                invalid("waktu_lokasi_ms", "Lokasi sudah kedaluwarsa.")
            else -> null
        }
    }

    private fun absensi(user: Pengguna, json: JsonObject, masuk: Boolean): Balasan {
        if (user.template.size < 3) return gagal(422, "Wajah pengguna belum terdaftar lengkap.")
        val (_, skor) = cocokkan(user, json.vektor("vektor_wajah"))
        if (skor < settings.ambangWajah) return invalid("vektor_wajah", "Wajah tidak cocok dengan wajah terdaftar.")
        val waktu = sekarang()
        if (waktu.toLocalTime() !in settings.mulaiAbsensi..settings.batasPulang) {
            return gagal(422, "Absensi hanya dapat dilakukan pukul ${settings.mulaiAbsensi.format(jamMenit)} - ${settings.batasPulang.format(jamMenit)}.")
        }
        if (settings.perluLokasi) {
            val lokasi = user.lokasi ?: return gagal(422, "Daftarkan lokasi WFH terlebih dahulu.")
            masalahLokasi(json)?.let { return it }
            if (jarakMeter(lokasi.lat, lokasi.lon, json.angka("latitude")!!, json.angka("longitude")!!) > settings.radiusMeter) {
                return gagal(422, "Lokasi berada di luar radius kerja.")
            }
        }
        val c = user.catatan.getOrPut(waktu.toLocalDate()) { Catatan(waktu.toLocalDate()) }
        if (masuk) {
            if (c.masuk != null) return gagal(409, "Anda sudah melakukan absensi masuk hari ini.")
            c.masuk = waktu.toLocalTime().withNano(0)
        } else {
            if (c.masuk == null) return gagal(422, "Anda belum melakukan absensi masuk hari ini.")
            if (c.pulang != null) return gagal(409, "Anda sudah melakukan absensi pulang hari ini.")
            c.pulang = waktu.toLocalTime().withNano(0)
        }
        return ok(if (masuk) "Absensi masuk berhasil" else "Absensi pulang berhasil", "data" to catatanJson(c))
    }

    private fun catatanJson(c: Catatan) = mapOf(
        "tanggal_absensi" to c.tanggal.toString(),
        "waktu_masuk" to c.masuk?.format(jam),
        "waktu_pulang" to c.pulang?.format(jam)
    )

    private fun rekap(user: Pengguna): Balasan {
        val hariIni = sekarang().toLocalDate()
        val mulai = hariIni.withDayOfMonth(1)
        val selesai = hariIni.withDayOfMonth(hariIni.lengthOfMonth())
        val isi = user.catatan.values.filter { it.tanggal in mulai..selesai }
        val menit = isi.sumOf { menitKerja(it) ?: 0 }
        val label = hariIni.month.getDisplayName(java.time.format.TextStyle.FULL, Locale.forLanguageTag("id-ID"))
            .replaceFirstChar { it.uppercase() } + " ${hariIni.year}"
        return ok(
            "Rekap absensi",
            "data" to mapOf(
                "periode" to "%d-%02d".format(hariIni.year, hariIni.monthValue),
                "label_periode" to label,
                "tanggal_mulai" to mulai.toString(),
                "tanggal_selesai" to selesai.toString(),
                "ringkasan" to mapOf(
                    "total_hari_hadir" to isi.count { it.masuk != null },
                    "total_menit_kerja" to menit,
                    "total_jam_kerja" to teksJam(menit),
                    "total_belum_pulang" to isi.count { it.masuk != null && it.pulang == null }
                ),
                "riwayat" to isi.reversed().map(::catatanJson)
            )
        )
    }

    private fun lokasiJson(user: Pengguna) = mapOf(
        "terdaftar" to (user.lokasi != null),
        "radius_meter" to settings.radiusMeter,
        "dibuat_pada" to user.lokasi?.dibuat?.withNano(0)?.toString()?.replace('T', ' '),
        "lokasi_id" to user.lokasi?.id,
        "reset_status" to user.lokasi?.reset
    )

    private fun daftarLokasi(user: Pengguna, json: JsonObject): Balasan {
        if (user.lokasi != null) return gagal(409, "Lokasi WFH sudah tersimpan.", null, "data" to lokasiJson(user))
        masalahLokasi(json)?.let { return it }
        user.lokasi = Lokasi(++idLokasi, json.angka("latitude")!!, json.angka("longitude")!!, sekarang())
        return ok("Lokasi WFH tersimpan", "data" to lokasiJson(user), kode = 201)
    }

    private fun resetLokasi(user: Pengguna, json: JsonObject): Balasan {
        val lokasi = user.lokasi
        return when {
            lokasi == null || json.angka("lokasi_id")?.toLong() != lokasi.id ->
                gagal(404, "Lokasi WFH tidak ditemukan.")
            lokasi.reset != null -> gagal(409, "Pengajuan reset lokasi masih menunggu persetujuan admin.")
            else -> {
                lokasi.reset = "menunggu"
                ok("Pengajuan reset lokasi WFH terkirim.", "data" to lokasiJson(user))
            }
        }
    }

    private fun resetJson(user: Pengguna, r: ResetWajah) = mapOf(
        "id" to r.id, "status" to r.status, "alasan" to r.alasan, "catatan_admin" to r.catatan,
        "dapat_mengajukan" to (r.status != "menunggu"),
        "dapat_mulai" to (r.status == "disetujui" && user.template.size >= 3)
    )

    private fun ajukanResetWajah(user: Pengguna, json: JsonObject): Balasan {
        val alasan = json.teks("alasan").trim()
        return when {
            user.template.size < 3 -> gagal(422, "Wajah belum terdaftar.")
            alasan.isBlank() -> invalid("alasan", "Alasan wajib diisi.")
            user.resetWajah?.status == "menunggu" -> gagal(409, "Pengajuan reset wajah masih menunggu persetujuan admin.")
            else -> {
                val r = ResetWajah(++idReset, alasan)
                user.resetWajah = r
                ok("Pengajuan reset wajah terkirim.", "data" to resetJson(user, r), kode = 201)
            }
        }
    }

    private fun pemulihanOk(user: Pengguna, pesan: String) = ok(
        pesan, "tersedia" to true, "terverifikasi" to user.emailTerverifikasi, "email" to user.email
    )

    private fun kirimKodeEmail(user: Pengguna, json: JsonObject): Balasan {
        if (user.sandi != hash(json.teks("kata_sandi"))) return invalid("kata_sandi", "Kata sandi salah.")
        val baru = kode()
        user.kodeEmail = baru
        tulisLog("[surat] ke ${user.email}: kode verifikasi email $baru")
        return pemulihanOk(user, "Kode verifikasi dikirim ke ${user.email}.")
    }

    private fun verifikasiEmail(user: Pengguna, json: JsonObject): Balasan {
        if (user.kodeEmail == null || json.teks("kode") != user.kodeEmail) return invalid("kode", "Kode tidak valid.")
        user.kodeEmail = null
        user.emailTerverifikasi = true
        return pemulihanOk(user, "Email berhasil diverifikasi.")
    }

    private fun kirimKodeReset(json: JsonObject): Balasan {
        val user = pengguna.firstOrNull { it.nik == json.teks("nik") && it.emailTerverifikasi }
            ?: return invalid("nik", "NIK tidak terdaftar atau email belum terverifikasi.")
        val baru = kode()
        kodeReset[user.nik] = KodeReset(baru, sekarang().plusMinutes(15))
        tulisLog("[surat] ke ${user.email}: kode reset kata sandi $baru")
        return Balasan(200, mapOf("berhasil" to true, "pesan" to "Kode dikirim ke email akun.", "tersedia" to true, "terverifikasi" to true, "email" to user.email))
    }

    /** Checks the code for the NIK; five wrong tries void it. */
    private fun cekKode(json: JsonObject): Balasan? {
        val k = kodeReset[json.teks("nik")]
        return when {
            k == null || k.berlakuSampai.isBefore(sekarang()) -> invalid("kode", "Kode tidak valid atau kedaluwarsa.")
            k.percobaan >= 5 -> gagal(429, "Terlalu banyak percobaan.")
            k.kode != json.teks("kode") -> {
                k.percobaan++
                invalid("kode", "Kode tidak valid atau kedaluwarsa.")
            }
            else -> null
        }
    }

    private fun periksaKodeReset(json: JsonObject): Balasan {
        cekKode(json)?.let { return it }
        kodeReset.getValue(json.teks("nik")).diperiksa = true
        return Balasan(200, mapOf("berhasil" to true, "pesan" to "Kode benar. Buat kata sandi baru.", "tersedia" to true, "terverifikasi" to true))
    }

    private fun resetKataSandi(json: JsonObject): Balasan {
        cekKode(json)?.let { return it }
        val baru = json.teks("kata_sandi_baru")
        if (baru.length !in 8..72) return invalid("kata_sandi_baru", "Kata sandi harus 8-72 karakter.")
        if (baru != json.teks("kata_sandi_baru_confirmation")) return invalid("kata_sandi_baru", "Konfirmasi kata sandi tidak cocok.")
        val user = pengguna.first { it.nik == json.teks("nik") }
        user.sandi = hash(baru)
        kodeReset.remove(user.nik)
        token.values.removeAll { it === user }
        return Balasan(200, mapOf("berhasil" to true, "pesan" to "Kata sandi berhasil diubah.", "tersedia" to true, "terverifikasi" to true))
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            AttendanceServerStub().start(args.firstOrNull()?.toInt() ?: 8000)
            Thread.currentThread().join()
        }
    }
}
