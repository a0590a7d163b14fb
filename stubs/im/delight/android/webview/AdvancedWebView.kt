// Stand-in for im.delight.android.webview.AdvancedWebView, which no registry reached here serves:
// a WebView with only the members that BrowserActivity calls.
package im.delight.android.webview

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebView

class AdvancedWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {

    /** Goes back in the page's history and returns false; true when there is none to go back to. */
    fun onBackPressed(): Boolean {
        if (!canGoBack()) return true
        goBack()
        return false
    }

    fun onDestroy() {
        (parent as? ViewGroup)?.removeView(this)
        destroy()
    }

    companion object {
        /** Hands the file to the system DownloadManager, saved under Downloads as suggestedFileName. */
        @JvmStatic
        fun handleDownload(context: Context, fromUrl: String?, suggestedFileName: String?) {
            val request = DownloadManager.Request(Uri.parse(fromUrl))
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, suggestedFileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }
    }
}
