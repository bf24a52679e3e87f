/*
 * File-private constants: two 30,000 ms limits and a fixed status string.
 */
package com.dorvozo.app

private const val BATAS_WAKTU_PEMROSESAN_WAJAH_MS = 30_000L

private const val BATAS_WAKTU_TAHAP_WAJAH_MS = 30_000L

private const val PESAN_MENCARI_LOKASI = "Mencari lokasi\u2026"
