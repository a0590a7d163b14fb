package com.renvofen.mmc.classifieds

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.View
import android.widget.RelativeLayout

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER intent, resolved and started. */
    private fun launch(): SplashActivity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<SplashActivity>
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }

    @Test
    fun launcherStartsSplashInPortraitAndShowsButtonsAfterThreeSeconds() {
        val activity = launch()
        println("Started ${activity.localClassName}: activity_splash, buttons hidden for 3 s")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        val layoutLogin = activity.findViewById<RelativeLayout>(R.id.layoutLogin)
        assertEquals(View.GONE, layoutLogin.visibility)
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(2800))
        assertEquals(View.GONE, layoutLogin.visibility)
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(200))
        assertEquals(View.VISIBLE, layoutLogin.visibility)
        println("After 3 s: the Advertiser and Franchise buttons show")
    }

    @Test
    @Config(qualifiers = "large")
    fun tabletLocksLandscape() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, launch().requestedOrientation)
    }
}
