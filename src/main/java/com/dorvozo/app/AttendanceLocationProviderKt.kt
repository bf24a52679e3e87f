/*
 * Defines the error text reported when no native location subscription succeeds.
 */
@file:JvmName("AttendanceLocationProviderKt")

package com.dorvozo.app

const val PESAN_LOKASI_BELUM_AKURAT = "Lokasi belum akurat. Coba lagi."
