/*
 * Checks that the splash screen shows the app name and starts nothing at first, then, once 1.8
 * seconds of main-looper time pass, starts MainActivity, whose login screen has the NIK and
 * password fields.
 */
package com.dorvozo.app

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun splashOpensLoginAfterItsDelay() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The cast ties the test to the layout: the label must be the second child of the splash
        // root view.
        val splashRoot = splash.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val label = splashRoot.getChildAt(1) as TextView
        assertEquals(splash.getString(R.string.app_name), label.text.toString())
        assertEquals(null, shadowOf(splash).nextStartedActivity)

        // Advances Robolectric's paused main looper by virtual time, so the delayed launch runs
        // without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)

        val login = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertNotNull(login.findViewById<EditText>(R.id.etNik))
        assertNotNull(login.findViewById<EditText>(R.id.etKataSandi))
    }
}
