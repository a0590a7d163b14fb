/*
 * Tests the Utils and PermissionUtils helpers against a SplashActivity that each test instance
 * builds. Dialogs are found through ShadowDialog. `click` presses a button and then drains the
 * main looper, so dismiss and cancel work posted by the press has run before the assertions.
 * `listener` records, in order, which button each press sent, so one list can check several
 * dialogs.
 */
package com.renvofen.mmc.classifieds.utils

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.renvofen.mmc.classifieds.R
import com.renvofen.mmc.classifieds.SplashActivity

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    /**
     * JUnit builds a fresh instance for each test, so every test gets its own activity and its own
     * empty `clicks`.
     */
    private val activity: AppCompatActivity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    private val clicks = mutableListOf<Int>()
    /**
     * Stores the `which` constant the dialog passes, such as BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    private val listener = DialogInterface.OnClickListener { _, which -> clicks.add(which) }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    /**
     * Idling after the click lets posted dialog work finish, so `isShowing` and `isFinishing` are
     * up to date.
     */
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        shadowOf(activity.mainLooper).idle()
    }

    @Test
    fun twoButtonDialogSendsBothButtonsToListenerShowsLauncherIconAndFinishesOnCancel() {
        // The five-argument form sets title, message and two button labels, and shows the launcher
        // icon.
        Utils.showMsgDialog(activity, "Title", "Message", "Yes", "No", listener)
        val dialog = latestDialog()
        assertEquals("Title", dialog.text(androidx.appcompat.R.id.alertTitle))
        assertEquals("Message", dialog.text(android.R.id.message))
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        val icon = dialog.findViewById<ImageView>(android.R.id.icon)!!
        // `createdFromResId` shows which resource the icon drawable was loaded from.
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon.drawable).createdFromResId)
        // Both buttons go to the same listener, in the order pressed, and neither closes the
        // activity.
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        Utils.showMsgDialog(activity, "Title", "Message", "Yes", "No", listener)
        latestDialog().click(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), clicks)
        assertFalse(activity.isFinishing)

        Utils.showMsgDialog(activity, "Title", "Message", "Yes", "No", listener)
        // Cancelling the dialog, rather than pressing a button, closes the activity.
        latestDialog().cancel()
        shadowOf(activity.mainLooper).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun okDialogDismissesOnOkAndCancelLeavesActivityRunning() {
        // The two-argument form shows a single OK button and hides the negative one.
        Utils.showMsgDialog(activity, "Title", "Message")
        val dialog = latestDialog()
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.click(DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.isShowing)

        // Cancelling this form leaves the activity running, unlike the two-button form.
        Utils.showMsgDialog(activity, "Title", "Message")
        latestDialog().cancel()
        shadowOf(activity.mainLooper).idle()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun threeButtonDialogShowsViewAndNoIconForNegativeId() {
        val view = TextView(activity)
        // This form shows the given view in the dialog and has three buttons; the icon id -1 hides
        // the icon.
        Utils.showMsgDialog(activity, "Title", "Message", view, "One", "Two", "Three", listener, -1)
        val dialog = latestDialog()
        assertTrue(view.isShown)
        assertEquals(View.GONE, dialog.findViewById<ImageView>(android.R.id.icon)!!.visibility)
        // The neutral button also goes to the listener.
        dialog.click(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(listOf(DialogInterface.BUTTON_NEUTRAL), clicks)
        // `button3` is the neutral button, so it carries the third label.
        assertEquals("Three", dialog.findViewById<Button>(android.R.id.button3)!!.text)
    }

    @Test
    fun networkAndTabletChecks() {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Robolectric starts with a connected network, which counts as online.
        assertTrue(Utils.checkNetworkConnection(activity))
        // Network info that exists but is DISCONNECTED counts as offline, and so does no network
        // info at all.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        assertFalse(Utils.checkNetworkConnection(activity))
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(Utils.checkNetworkConnection(activity))

        // A normal screen is not a tablet. After the large qualifier is added, a context read from
        // then on counts as a tablet.
        assertFalse(Utils.isTablet(activity))
        RuntimeEnvironment.setQualifiers("+large")
        assertTrue(Utils.isTablet(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun logsAtWarningLevelWithDefaultTag() {
        // Without a tag, the message goes to the "Log Tag" tag at WARN level. The two-argument
        // form uses the tag it is given.
        Utils.Logs.Log("plain")
        Utils.Logs.Log("Tagged", "message")
        val plain = ShadowLog.getLogsForTag("Log Tag").single()
        assertEquals(Log.WARN, plain.type)
        assertEquals("plain", plain.msg)
        assertEquals("message", ShadowLog.getLogsForTag("Tagged").single().msg)
    }

    @Test
    fun permissionChecksAndRequest() {
        val granted = PackageManager.PERMISSION_GRANTED
        // An empty results array counts as not granted. Any single denial fails, and only an
        // all-granted array passes.
        assertFalse(PermissionUtils.permissionsGranted(intArrayOf()))
        assertFalse(PermissionUtils.permissionsGranted(intArrayOf(granted, PackageManager.PERMISSION_DENIED)))
        assertTrue(PermissionUtils.permissionsGranted(intArrayOf(granted, granted)))

        val application = shadowOf(activity.application)
        // WRITE alone is not enough; both READ and WRITE external storage must be held.
        application.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertFalse(PermissionUtils.isAllPermissionsGranted(activity))
        application.grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        assertTrue(PermissionUtils.isAllPermissionsGranted(activity))

        // The request asks for READ and then WRITE, in that order, under REQ_EXTERNAL_PERMISSION.
        PermissionUtils.requestRequiredPermissions(activity)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PermissionUtils.REQ_EXTERNAL_PERMISSION, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            request.requestedPermissions)
    }
}
