/*
 * Hosts a single WebView that opens a fixed portal page chosen from the launching intent's action,
 * and routes every later navigation back through its own load method so the last requested address
 * can be retried. Page loads are tracked by a shared main-thread Handler: a page start posts a
 * 15-second timeout and a delayed loader, a page finish cancels the timeout and polls progress
 * until the loader can be hidden. Load, HTTP and SSL failures replace the page with a warning
 * panel through loadError. File downloads are captured by the WebView's download listener, held in
 * fields while storage permission is requested, and handed to AdvancedWebView once permission is
 * granted.
 */
package com.renvofen.mmc.classifieds

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.renvofen.mmc.classifieds.utils.Constants
import com.renvofen.mmc.classifieds.utils.PermissionUtils
import com.renvofen.mmc.classifieds.utils.Response
import com.renvofen.mmc.classifieds.utils.Utils

import im.delight.android.webview.AdvancedWebView

import java.net.HttpURLConnection

import kotlinx.android.synthetic.main.activity_browser.*

class BrowserActivity : AppCompatActivity() {

    private var currentUrl: String? = null
    private var downloadUrl: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Tablets are locked to landscape and phones to portrait; the same tablet check also picks
        // the user agent and the device suffix of the start address.
        requestedOrientation = if(Utils.isTablet(applicationContext))
            SCREEN_ORIENTATION_LANDSCAPE
        else
            SCREEN_ORIENTATION_PORTRAIT

        // The layout must be inflated before configureWebView, because the synthetic view
        // references used there resolve against it.
        setContentView(R.layout.activity_browser)
        configureWebView()

        // Runs after configureWebView so the WebView and Chrome clients are installed before the
        // first load starts.
        handleIntentAction(intent)

        txtRetry.setOnClickListener {
            if (Utils.checkNetworkConnection(applicationContext)) {
                // Retry reloads whichever address loadUrl last received, so it reloads the page
                // that failed; before any load it does nothing.
                if (null != currentUrl)
                    loadUrl(currentUrl!!)
            } else {
                Toast.makeText(applicationContext, "No network available ", Toast.LENGTH_SHORT).show()
            }
        }

    }

    private var suggestedFileName: String? = null
    // Uses the file name and address stored by the download listener; reached either directly when
    // permissions are already held or later from onRequestPermissionsResult.
    fun handleDownload(){
        if(suggestedFileName != null && downloadUrl != null ) {
            Toast.makeText(getApplicationContext(), "Downloading PDF...", Toast.LENGTH_SHORT).show()
            showLoaderLayout(false)
            AdvancedWebView.handleDownload(getApplicationContext(), downloadUrl, suggestedFileName);
        } else {
            Toast.makeText(getApplicationContext(), "Download error ... Please try again later", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the external storage request resumes the pending download; results for any other
        // request code are ignored here.
        if(requestCode == PermissionUtils.REQ_EXTERNAL_PERMISSION) {
            if(PermissionUtils.isAllPermissionsGranted(this)) {
                handleDownload()
            } else {
                Utils.showMsgDialog(this,"Permission Needed","External Storage Permission is required for saving the Invoices. Without that permission the app worn't work. Please allow the permission in order to continue.")
            }
        }
    }



    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back consumes the key in every case: with history it goes back only when a network is
        // available, otherwise it just shows a toast; with no history it closes the activity.
        if ((event.action == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_BACK) {
            if (myWebView.canGoBack()) {
                if (Utils.checkNetworkConnection(applicationContext))
                    myWebView.goBack()
                else
                    Toast.makeText(getApplicationContext(), "No network to go back!", Toast.LENGTH_SHORT).show()

            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }



    @SuppressLint("NewApi")
    override fun onResume() {
        super.onResume()
        myWebView.onResume()
    }

    @SuppressLint("NewApi")
    override fun onPause() {
        // The WebView is paused before the activity's own pause, mirroring onResume where it
        // resumes after super.
        myWebView.onPause()
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Forwarded so AdvancedWebView can receive results of activities it started.
        myWebView.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onBackPressed() {
        // AdvancedWebView returns false when it handled the back press itself, in which case the
        // activity stays open.
        if (!myWebView.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        myWebView.stopLoading()
        myWebView.onDestroy()
        // A null token removes every pending callback on the handler, including the timeout, the
        // progress polling and delayed loader shows, so none of them touch views after
        // destruction.
        timeoutHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun handleIntentAction(myIntent: Intent) {
        val action = myIntent.action
        // An intent without an action has no page to show, so the screen closes at once.
        if (action == null) {
            finish()
        } else {
            println("THE URL IS  :" + getUrl(action) + " ")
            loadUrl(getUrl(action))
        }
    }

    // ACTION_SHOW_FRANCHISE selects a separate host; ACTION_SHOW_ADV and any other action share
    // the same base address. The device flag is appended as a query, for example a tablet gets the
    // base followed by "?device=T" and a phone "?device=M".
    private fun getUrl(action: String): String {
        val url: String = if (action == Constants.ACTION_SHOW_ADV)
            "https://ads-portal.example"
        else
            if (action == Constants.ACTION_SHOW_FRANCHISE)
                "https://partners.ads-portal.example"
            else
                "https://ads-portal.example"

        return url + "?device=" + if (Utils.isTablet(applicationContext)) "T" else "M"
    }

    // Set by loadError and cleared by handleTimeOut; onPageFinished reads it to keep the warning
    // panel visible after a failed load.
    private var isError: Boolean = false

    @SuppressLint("SetJavaScriptEnabled")
    fun configureWebView() {
        myWebView.settings.javaScriptEnabled = true
        myWebView.settings.domStorageEnabled = true
        myWebView.settings.setAppCacheEnabled(true)

        myWebView.settings.javaScriptCanOpenWindowsAutomatically = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(myWebView, true)
        }
        else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        myWebView.settings.userAgentString = if (Utils.isTablet(applicationContext)) USER_AGENT_TAB else USER_AGENT_MOBILE

        myWebView.clearSslPreferences()
        myWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, progress: Int) {
            }
        }

        // The file name and address are stored before any permission request because the
        // permission result arrives in a separate callback that reads these fields.
        myWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->

            myWebView.settings.setSupportMultipleWindows(false)

            println("REACHING DOWNLOADF   : " + url)

            suggestedFileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
            downloadUrl = url
            if(!PermissionUtils.isAllPermissionsGranted(applicationContext)) {
                PermissionUtils.requestRequiredPermissions(this@BrowserActivity)
            } else {
                handleDownload()
            }

        }

        myWebView.webViewClient = object : WebViewClient() {

            // Returning true cancels the WebView's own navigation; onMovingToNextUrl loads the
            // address itself so currentUrl follows every link.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return onMovingToNextUrl(url);
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

                var handled = false

                // Below Lollipop nothing is intercepted and false lets the WebView navigate on its
                // own, so currentUrl is not updated in that case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    handled = onMovingToNextUrl(request.url.toString());
                }
                return handled;
            }

            // Skipping handleTimeOut after an error keeps the warning panel from being hidden,
            // since handleTimeOut also clears isError and the panel.
            override fun onPageFinished(view: WebView, url: String) {
                if (!isError)
                    handleTimeOut(null)

                afterPageLoad()
            }

            override fun onPageCommitVisible(view: WebView?, url: String?) {
                super.onPageCommitVisible(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showLoaderLayout(true)
                // Every page start restarts the 15-second timeout for the new address.
                handleTimeOut(url)
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                // Only HTTP errors of the main document show the warning; failures of subresources
                // such as images are ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.isForMainFrame) {
                    loadError(errorResponse.statusCode)
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {

                val message = when (error!!.primaryError) {
                    SslError.SSL_NOTYETVALID -> "The certificate is not yet valid."
                    SslError.SSL_EXPIRED -> "The certificate has expired."
                    SslError.SSL_IDMISMATCH -> "The certificate Hostname mismatch."
                    SslError.SSL_UNTRUSTED -> "The certificate authority is not trusted."
                    else -> "SSL Certificate error."
                }

                val alertMsg = "$message Do you want to continue anyway?"

                Utils.showMsgDialog(this@BrowserActivity, "Your connection is not private", alertMsg, "Continue",
                    "Cancel",
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            // Both buttons refuse the connection; only Cancel closes the screen
                            handler!!.cancel()
                            if (i != DialogInterface.BUTTON_POSITIVE)
                                this@BrowserActivity.finish()
                            di.dismiss()
                        }

                    })
            }

            // This older callback maps any error code to a message, and unknown codes end up as
            // the generic text.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                loadError(errorCode)
            }


            @RequiresApi(Build.VERSION_CODES.M)
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // As with HTTP errors, only main-frame failures replace the page.
                if (request!!.isForMainFrame)
                    loadError(error!!.errorCode)
            }

        }
    }

    // Polls every 1500 ms until progress reaches 100, then hides the loader; each poll is a
    // handler callback, so onDestroy clears any pending poll.
    fun afterPageLoad() {
        if (myWebView.progress >= 100) {
            showLoaderLayout(false)
        } else {
            timeoutHandler.postDelayed({
                afterPageLoad()
            }, 1500)
        }
    }


    // Always returns true; without a network no load is started and the warning shows the
    // no-connection message instead.
    fun onMovingToNextUrl(url: String): Boolean {
        if (Utils.checkNetworkConnection(applicationContext)) {
            loadUrl(url)
        } else {
            loadError(Response.NO_NETWORK);
        }
        return true
    }

    // Restarts the load timeout; a null url only cancels the pending one.
    internal fun handleTimeOut(url: String?) {
        isError = false
        hideError()
        // The runnable is created once and reused, so removeCallbacks always targets the same
        // instance that may be pending.
        if (timeoutRunnable == null) {
            timeoutRunnable = Runnable {
                // The timeout only fires an error if the page is still incomplete after 15000 ms;
                // a finished page leaves the screen as it is.
                if (myWebView.progress < 100) {
                    try {
                        myWebView.stopLoading()
                    } catch (e: Exception) {
                    }

                    loadError(Response.TIMEOUT)
                }
            }
        }

        try {
            // Removing first guarantees at most one timeout is pending; for a null url the finally
            // block posts nothing, leaving only the cancellation.
            timeoutHandler.removeCallbacks(timeoutRunnable)
        } finally {
            if (url != null)
                timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT)
        }
    }

    private fun loadUrl(url: String) {
        currentUrl = url
        println("THE URL IS  :$url ")
        myWebView.loadUrl(url)
    }

    private fun hideError() {
        lLayoutWarning.setVisibility(View.GONE)
    }

    internal fun showLoaderLayout(show: Boolean) {
        if (show) {
            // The 100 ms delay and the progress check mean a page reaching 80 or more within that
            // time never shows the loader, for example a cached page at 90.
            timeoutHandler.postDelayed({
                // Show the loader only while the page is still early in loading
                if (myWebView.progress < 80) {
                    lLayoutLoader.setVisibility(View.VISIBLE)
                }
            }, 100)
        } else {
            lLayoutLoader.setVisibility(View.GONE)
        }
    }

    // Created during construction, so it is bound to the thread that constructs the activity; the
    // user agent fields below are also initialized in construction, before onCreate reads them.
    private val timeoutHandler = Handler()
    private var timeoutRunnable: Runnable? = null
    // Timeout in milliseconds, 15000 is 15 seconds.
    private val TIMEOUT: Long = 15000

    private fun loadError(errorCode: Int) {
        // Codes 401, 400 and 500 get specific messages; anything else, for example 404, falls to
        // the generic text and is shown as "Oops! Something went wrong!".
        val errorMsg = when (errorCode) {
            Response.TIMEOUT -> "Connection Timeout!"
            Response.NO_NETWORK -> "No internet connection!"
            HttpURLConnection.HTTP_UNAUTHORIZED -> "Sorry! You are not permitted to perform this operation!"
            HttpURLConnection.HTTP_BAD_REQUEST -> "Sorry! Server error!"
            HttpURLConnection.HTTP_INTERNAL_ERROR -> "Something went wrong!"
            else -> "Something went wrong!"
        }
        loadError(errorMsg)
    }

    private fun loadError(error: String) {
        // The flag is set before the panel is shown so a following onPageFinished leaves the
        // warning in place.
        isError = true

        tvErrorMsg.setText("Oops! $error")
        lLayoutWarning.setVisibility(View.VISIBLE)
        showLoaderLayout(false)
    }


    val USER_AGENT_MOBILE =
        "Mozilla/5.0 (Linux; <Android Version>; <Build Tag etc.>) AppleWebKit/<WebKit Rev> (KHTML, like Gecko) Chrome/<Chrome Rev> Mobile Safari/<WebKit Re"
    val USER_AGENT_TAB =
        "Mozilla/5.0 (Linux; <Android Version>; <Build Tag etc.>) AppleWebKit/<WebKit Rev>(KHTML, like Gecko) Chrome/<Chrome Rev> Safari/<WebKit Rev>"

}
