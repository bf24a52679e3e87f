/*
 * The attendance server's HTTP interface, as the screens call it. Calls that need a session take
 * the "Bearer <token>" Authorization header.
 */
package com.dorvozo.app.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Each method only builds a Retrofit Call, and nothing is sent until execute or enqueue is called
 * on it. Paths are relative to RetrofitClient.baseUrl, which always ends in a slash, and no path
 * here starts with one, so each path is appended to the base URL.
 */
interface ApiService {
    @POST("api/masuk")
    fun masuk(@Body request: LoginRequest): Call<LoginResponse>

    @POST("api/daftar")
    fun daftar(@Body request: RegisterRequest): Call<RegisterResponse>

    /**
     * No method adds the "Bearer " prefix, so the token argument must already hold it, as in the
     * tests' "Bearer $token".
     */
    @GET("api/profil")
    fun profil(@Header("Authorization") token: String): Call<ProfilResponse>

    @POST("api/keluar")
    fun keluar(@Header("Authorization") token: String): Call<LogoutResponse>

    @POST("api/profil/kata-sandi")
    fun ubahKataSandi(
        @Header("Authorization") token: String,
        @Body request: ChangePasswordRequest
    ): Call<ChangePasswordResponse>

    @GET("api/absensi/hari-ini")
    fun statusAbsensiHariIni(@Header("Authorization") token: String): Call<AttendanceStatusResponse>

    /**
     * Check-in and check-out take the same AttendanceRequest and return the same
     * AttendanceResponse. Only the path tells them apart.
     */
    @POST("api/absensi/masuk")
    fun absensiMasuk(
        @Header("Authorization") token: String,
        @Body request: AttendanceRequest
    ): Call<AttendanceResponse>

    @POST("api/absensi/pulang")
    fun absensiPulang(
        @Header("Authorization") token: String,
        @Body request: AttendanceRequest
    ): Call<AttendanceResponse>

    @GET("api/absensi/riwayat")
    fun riwayatAbsensi(@Header("Authorization") token: String): Call<AttendanceHistoryResponse>

    @GET("api/absensi/rekap")
    fun rekapAbsensi(@Header("Authorization") token: String): Call<AttendanceRecapResponse>

    /**
     * The tests enrol a face with three calls to this method, one each for "depan", "kiri" and
     * "kanan".
     */
    @POST("api/wajah/template")
    fun daftarWajah(
        @Header("Authorization") token: String,
        @Body request: FaceTemplateRequest
    ): Call<FaceTemplateResponse>

    @POST("api/wajah/verifikasi")
    fun verifikasiWajah(
        @Header("Authorization") token: String,
        @Body request: FaceVerificationRequest
    ): Call<FaceVerificationResponse>

    /**
     * This shares its path with statusResetWajah: the POST submits a reset and the GET reads its
     * state, and both reply with FaceResetResponse.
     */
    @POST("api/wajah/reset")
    fun ajukanResetWajah(
        @Header("Authorization") token: String,
        @Body request: FaceResetRequest
    ): Call<FaceResetResponse>

    @GET("api/wajah/reset")
    fun statusResetWajah(@Header("Authorization") token: String): Call<FaceResetResponse>

    @GET("api/lokasi-wfh")
    fun statusLokasiWfh(@Header("Authorization") token: String): Call<LokasiWfhResponse>

    /**
     * This shares its path with statusLokasiWfh, and both reply with LokasiWfhResponse.
     */
    @POST("api/lokasi-wfh")
    fun daftarLokasiWfh(
        @Header("Authorization") token: String,
        @Body request: LokasiWfhRequest
    ): Call<LokasiWfhResponse>

    @POST("api/lokasi-wfh/reset")
    fun ajukanResetLokasiWfh(
        @Header("Authorization") token: String,
        @Body request: ResetLokasiWfhRequest
    ): Call<LokasiWfhResponse>

    @GET("api/pemulihan/email")
    fun statusEmailPemulihan(@Header("Authorization") token: String): Call<PemulihanAkunResponse>

    /**
     * Email verification needs a session. In the account test this call gets the current password
     * and verifikasiEmailPemulihan then gets the mailed code.
     */
    @POST("api/pemulihan/email/kirim-kode")
    fun kirimKodeVerifikasiEmail(
        @Header("Authorization") token: String,
        @Body request: KirimKodeVerifikasiEmailRequest
    ): Call<PemulihanAkunResponse>

    @POST("api/pemulihan/email/verifikasi")
    fun verifikasiEmailPemulihan(
        @Header("Authorization") token: String,
        @Body request: VerifikasiEmailRequest
    ): Call<PemulihanAkunResponse>

    /**
     * The three recovery calls from here on carry no Authorization header. The account test calls
     * them in order: send a code, check it, then reset.
     */
    @POST("api/pemulihan/kirim-kode")
    fun kirimKodeReset(@Body request: KirimKodeResetRequest): Call<PemulihanAkunResponse>

    @POST("api/pemulihan/periksa-kode")
    fun periksaKodeReset(@Body request: PeriksaKodeResetRequest): Call<PemulihanAkunResponse>

    @POST("api/pemulihan/reset")
    fun resetKataSandi(@Body request: ResetKataSandiRequest): Call<PemulihanAkunResponse>
}
