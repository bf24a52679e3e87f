/*
 * Thrown when an enrollment photo fails a check; its message is shown to the user as it is.
 */
package com.dorvozo.app

class FaceEnrollmentPhotoRejected(message: String) : IllegalArgumentException(message)
