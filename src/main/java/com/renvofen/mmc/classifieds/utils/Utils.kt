/*
 * Provides static helpers for network detection, tablet detection, alert dialogs and logging.
 * Every showMsgDialog overload fills in fixed defaults and hands off to GetAlertDialogBuilder,
 * which assembles an AlertDialog from optional parts and returns it unshown, so each overload
 * calls show itself. Logs sends messages to warning-level logcat output.
 */
package com.renvofen.mmc.classifieds.utils

import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.renvofen.mmc.classifieds.R

class Utils {

    /**
    Add on to Show Message Box and Yes or No Dialog
     */
    companion object {

        /**
         * Returns false when the system reports no active network; otherwise it returns whether
         * that network is connected, which is not the same as the internet being reachable.
         */
        fun checkNetworkConnection(cntx: Context): Boolean {
            val cm = cntx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

        /**
         * `and` binds tighter than `>=`, so the masked size class is compared. Large or xlarge
         * counts as a tablet.
         */
        fun isTablet(context: Context) = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE


        /**
         * Two-button variant: the same listener serves both buttons, and cancelling the dialog,
         * for example with the back key, finishes the calling activity.
         */
        fun showMsgDialog(
            activity: AppCompatActivity,
            title: String,
            msg: String,
            posText: String,
            negText: String,
            onClickListen: DialogInterface.OnClickListener
        ) {
            GetAlertDialogBuilder(
                context = activity,
                title = title,
                _msg = msg,
                view = null,
                firstButtonText = posText,
                secondButtonText = negText,
                thirdButtonText = null,
                onClickListen = onClickListen,
                iconRes = 0,
                onCancelListener = DialogInterface.OnCancelListener {
                    activity.finish()
                }
            ).show()
        }

        /**
         * A single OK button that only dismisses the dialog; with no cancel listener, cancelling
         * just closes the dialog and the activity stays open.
         */
        fun showMsgDialog(activity: AppCompatActivity, title: String, msg: String) {
            GetAlertDialogBuilder(
                context = activity,
                title = title,
                _msg = msg,
                view = null,
                firstButtonText = "OK",
                secondButtonText = null,
                thirdButtonText = null,
                onClickListen = DialogInterface.OnClickListener { di, _ ->
                    di.dismiss()
                },
                onCancelListener = null,
                iconRes = 0

            ).show()
        }

        /**
         * Three-button variant with a custom view and an icon the caller chooses; all three
         * buttons share one listener.
         */
        fun showMsgDialog(
            context: Context, title: String, msg: String, view: View,
            firstBtnTxt: String, secondBtnText: String, thirdBtnText: String,
            onClickListen: DialogInterface.OnClickListener, iconRes: Int
        ) {
            GetAlertDialogBuilder(
                context = context,
                title = title,
                _msg = msg,
                view = view,
                firstButtonText = firstBtnTxt,
                secondButtonText = secondBtnText,
                thirdButtonText = thirdBtnText,
                onClickListen = onClickListen,
                onCancelListener = null,
                iconRes = iconRes
            ).show()
        }

        /**
         * Title and positive button are always set; the message, view, negative and neutral
         * buttons and cancel listener are added only when they are non-null. The one listener
         * receives the pressed button as its which argument, for example BUTTON_NEGATIVE for the
         * second text, so callers branch on that value.
         */
        fun GetAlertDialogBuilder(
            context: Context,
            title: String,
            _msg: String?,
            view: View?,
            firstButtonText: String,
            secondButtonText: String?,
            thirdButtonText: String?,
            onClickListen: DialogInterface.OnClickListener,
            onCancelListener: DialogInterface.OnCancelListener?,
            iconRes: Int
        ): AlertDialog {

            val builder = AlertDialog.Builder(context)
            builder.setTitle(title)
                .setCancelable(true)
                .setPositiveButton(firstButtonText, onClickListen)

            // A negative icon id hides the icon, 0 falls back to the launcher icon
            if (iconRes > -1) {
                builder.setIcon(if (iconRes == 0) R.mipmap.ic_launcher else iconRes)
            }

            _msg?.let { builder.setMessage(_msg) }
            view?.let { builder.setView(view) }
            secondButtonText?.let { builder.setNegativeButton(secondButtonText, onClickListen) }
            thirdButtonText?.let { builder.setNeutralButton(thirdButtonText, onClickListen) }
            onCancelListener?.let { builder.setOnCancelListener(onCancelListener) }
            return builder.create()
        }
    }

    class Logs {

        companion object {

            /**
             * Calls the two-argument overload below with no tag, so the default tag applies.
             */
            fun Log(msg: String) {
                Log(null, msg)
            }

            fun Log(tag: String?, msg: String) {
                // Inside this function Log.w refers to android.util.Log, not to the companion's
                // own Log functions.
                Log.w(tag ?: "Log Tag", msg)
            }

            /**
             * Prints to standard error instead of going through the Log wrapper.
             */
            fun PrintStackTrace(e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
