/*
 * Shows a splash screen whose orientation depends on device size, reveals the login choices three
 * seconds later, and opens BrowserActivity with an action naming the advertiser or franchise site.
 * Both button clicks and the permission result lead into startBrowser, which reads the shared
 * isAdvertiser flag, so the flag must be set before that call. A network check gates the launch;
 * without a connection only a toast appears.
 */
package com.renvofen.mmc.classifieds

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renvofen.mmc.classifieds.utils.Constants
import com.renvofen.mmc.classifieds.utils.PermissionUtils
import com.renvofen.mmc.classifieds.utils.Utils

class SplashActivity : AppCompatActivity() {

    /**
     * Defaults to true, so a permission result that arrives before any click opens the advertiser
     * site.
     */
    private var isAdvertiser = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tablets are locked to landscape and phones to portrait.
        if (Utils.isTablet(applicationContext)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_splash)

        // Handler() binds to the looper of the calling thread, here the main thread; after 3000 ms
        // the login layout becomes visible.
        Handler().postDelayed({
            val layoutLogin = findViewById<RelativeLayout>(R.id.layoutLogin)
            layoutLogin.visibility = View.VISIBLE
        }, 3000)

        // Both buttons share one listener; the clicked view decides which site opens
        val clickListener: (View) -> Unit = {
            isAdvertiser = it.id == R.id.tvAdvertiserBtn
            startBrowser()
        }

        findViewById<TextView>(R.id.tvAdvertiserBtn)
            .setOnClickListener(clickListener)

        findViewById<TextView>(R.id.tvFranchiseBtn)
            .setOnClickListener(clickListener)

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the storage request is handled here. The current permission state is read again
        // instead of using grantResults, and on success the browser opens for the last choice
        // made.
        if (requestCode == PermissionUtils.REQ_EXTERNAL_PERMISSION) {
            if (PermissionUtils.isAllPermissionsGranted(this))
                startBrowser()
            else
                Utils.showMsgDialog(
                    this,
                    "Permission Needed",
                    "External Storage Permission is required for saving the Invoices. " +
                            "Without that permission the app worn't work. Please allow the permission in order to continue."
                )
        }
    }

    private fun startBrowser() {
        if (Utils.checkNetworkConnection(applicationContext)) {
            Intent(applicationContext, BrowserActivity::class.java).also {
                it.action = if (isAdvertiser) Constants.ACTION_SHOW_ADV
                            else Constants.ACTION_SHOW_FRANCHISE
                startActivity(it)
            }
        } else {
            Toast.makeText(applicationContext, "No network connection!", Toast.LENGTH_SHORT)
                    .show()
        }
    }

}
