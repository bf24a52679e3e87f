/*
 * Downloads an image over HTTP on a shared two-thread pool, decodes it to a Bitmap and posts it
 * back to the ImageView's thread. The view's tag records the latest URL asked for, so a late
 * result for an older URL is dropped. onLoaded reports whether a bitmap was applied.
 */
package com.dorvozo.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object ProfileImageLoader {
    /**
     * Shared by every call, so at most two downloads run at once and the rest wait in the queue.
     */
    private val executor = Executors.newFixedThreadPool(2)

    fun load(imageView: ImageView, url: String?, onLoaded: ((Boolean) -> Unit)? = null) {
        // A missing URL clears the image and the tag, so no earlier download is applied, and
        // reports false at once, on the caller's thread.
        if (url.isNullOrBlank()) {
            imageView.tag = null
            imageView.setImageDrawable(null)
            onLoaded?.invoke(false)
            return
        }

        imageView.tag = url
        executor.execute {
            // Any exception becomes a null bitmap through getOrNull.
            val bitmap = runCatching {
                // Use the IPv4 loopback address instead of "localhost"
                val downloadUrl = URL(url.replace("http://localhost:", "http://127.0.0.1:"))
                val connection = downloadUrl.openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 10_000
                connection.instanceFollowRedirects = true
                connection.doInput = true
                connection.connect()
                try {
                    val status = connection.responseCode
                    // A non-2xx status gives null, and the finally block still disconnects.
                    if (status !in 200..299) {
                        return@runCatching null
                    }
                    connection.inputStream.use { BitmapFactory.decodeStream(it) }
                } finally {
                    connection.disconnect()
                }
            }.getOrNull()

            imageView.post {
                // Only apply if the view still expects this URL
                if (imageView.tag == url) {
                    imageView.setImageBitmap(bitmap)
                    // decodeStream may return null for unreadable data, which reports false.
                    onLoaded?.invoke(bitmap != null)
                }
            }
        }
    }
}
