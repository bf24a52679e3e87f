package com.dorvozo.app

/** Dilempar saat hasil model wajah tidak valid. */
class InvalidFaceModelOutput : IllegalStateException("Hasil model wajah tidak valid")
