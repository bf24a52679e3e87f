/*
 * Thrown when the anti-spoofing scores of a verification do not confirm a live face.
 */
package com.dorvozo.app

class FaceLivenessUnconfirmed : IllegalStateException("Keaslian wajah belum terkonfirmasi")
