/*
 * Shows the splash layout with the light primary colour on both system bars, then after 1800 ms
 * opens MainActivity and finishes itself.
 */
package com.dorvozo.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private val lanjut = Runnable {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UiKit.prepare(this)
        window.statusBarColor = UiKit.primaryLight
        window.navigationBarColor = UiKit.primaryLight
        UiKit.setContentView(this, R.layout.activity_splash)
        handler.postDelayed(lanjut, 1800)
    }

    override fun onDestroy() {
        // Removing the pending runnable stops a destroyed splash from still launching
        // MainActivity.
        handler.removeCallbacks(lanjut)
        super.onDestroy()
    }
}
