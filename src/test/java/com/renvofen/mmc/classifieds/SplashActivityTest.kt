/*
 * Tests SplashActivity the way a launcher opens it. `launch` resolves the package's launch intent,
 * checks that it targets SplashActivity and builds the activity from that intent, so every test
 * also checks the manifest's entry point. The tests then move the main looper's clock, tap the two
 * site buttons, switch connectivity off and feed permission results. They read what was started
 * from the shadow activity's queue of started intents.
 */
package com.renvofen.mmc.classifieds

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.renvofen.mmc.classifieds.utils.Constants
import com.renvofen.mmc.classifieds.utils.PermissionUtils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    /** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER intent, resolved and started. */
    private fun launch(): SplashActivity {
        val context = RuntimeEnvironment.getApplication()
        // `getLaunchIntentForPackage` returns the MAIN/LAUNCHER entry from the manifest. The `!!`
        // fails the test if there is none.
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
        // A normal-size screen is locked to portrait; `tabletLocksLandscape` covers the large
        // case.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        val layoutLogin = activity.findViewById<RelativeLayout>(R.id.layoutLogin)
        assertEquals(View.GONE, layoutLogin.visibility)
        // At 2800 ms the buttons are still hidden. Another 200 ms brings the total to 3000 ms, and
        // they show.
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

    @Test
    fun buttonsOpenTheirSiteOnlineAndToastOffline() {
        val activity = launch()
        activity.findViewById<TextView>(R.id.tvAdvertiserBtn).performClick()
        // `nextStartedActivity` removes the intent it returns, so each read sees only the launch
        // made by the latest tap.
        var started = shadowOf(activity).nextStartedActivity
        assertEquals(BrowserActivity::class.java.name, started.component!!.className)
        assertEquals(Constants.ACTION_SHOW_ADV, started.action)
        activity.findViewById<TextView>(R.id.tvFranchiseBtn).performClick()
        started = shadowOf(activity).nextStartedActivity
        assertEquals(Constants.ACTION_SHOW_FRANCHISE, started.action)

        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network a tap starts nothing and shows a toast instead.
        shadowOf(cm).setActiveNetworkInfo(null)
        activity.findViewById<TextView>(R.id.tvAdvertiserBtn).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("No network connection!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permissionResultOpensLastChoiceOrAsksForPermission() {
        val activity = launch()
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Both results -1 (denied) bring up the "Permission Needed" dialog. Its positive button
        // closes it and starts nothing.
        activity.onRequestPermissionsResult(PermissionUtils.REQ_EXTERNAL_PERMISSION, storage, intArrayOf(-1, -1))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Permission Needed", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertFalse(dialog.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(activity.application).grantPermissions(*storage)
        // Request code 1002 is ignored even with the permissions granted.
        activity.onRequestPermissionsResult(1002, storage, intArrayOf(0, 0))
        assertNull(shadowOf(activity).nextStartedActivity)
        // No button has been tapped yet, so a granted result opens the advertiser site by default.
        activity.onRequestPermissionsResult(PermissionUtils.REQ_EXTERNAL_PERMISSION, storage, intArrayOf(0, 0))
        assertEquals(Constants.ACTION_SHOW_ADV, shadowOf(activity).nextStartedActivity.action)

        activity.findViewById<TextView>(R.id.tvFranchiseBtn).performClick()
        // Consumes the intent started by the tap, so the next read sees only the one started by
        // the permission result, which repeats the last choice.
        shadowOf(activity).nextStartedActivity
        activity.onRequestPermissionsResult(PermissionUtils.REQ_EXTERNAL_PERMISSION, storage, intArrayOf(0, 0))
        assertEquals(Constants.ACTION_SHOW_FRANCHISE, shadowOf(activity).nextStartedActivity.action)
    }
}
