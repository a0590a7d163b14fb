/*
 * Tests BrowserActivity under Robolectric by driving its WebView. Each test builds the screen
 * through `start`, which launches it from an Intent whose action picks the site. `start` then
 * swaps the WebView's provider for a recording proxy. The proxy notes every call that reaches the
 * engine in `engineCalls` and answers `getProgress` from the `progress` field, so a test can set
 * the page's reported progress while it calls the WebViewClient callbacks directly. The extension
 * helpers find the screen's views by id, and `goOffline` and `idle` control connectivity and the
 * main looper's clock, so timed loader and timeout behaviour can be checked without real pages.
 */
package com.renvofen.mmc.classifieds

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.KeyEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewProvider
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.renvofen.mmc.classifieds.utils.Constants
import com.renvofen.mmc.classifieds.utils.PermissionUtils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

import java.lang.reflect.Proxy
import java.time.Duration

/**
 * JUnit makes a fresh instance for each test method, so `progress`, `engineCalls` and `controller`
 * start empty in every test.
 */
@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {

    /** The web engine's part: the progress it reports, and the calls that reach it. */
    private var progress = 0
    /**
     * Holds method names in call order, with duplicates kept. It includes calls made through
     * interfaces that the provider returns, because `engine` wraps those too. Tests only check
     * whether a name is present.
     */
    private val engineCalls = mutableListOf<String>()
    /**
     * Holds the activity built by the latest `start`. A later `start` replaces it, so `pause` and
     * `destroy` act on the last screen started.
     */
    private lateinit var controller: ActivityController<BrowserActivity>

    /**
     * Builds a dynamic proxy that implements only `type`. It records each call by name, then
     * forwards the call to `real`. Interface-typed results are wrapped again, so calls made
     * through them are recorded as well.
     */
    private fun engine(type: Class<*>, real: Any): Any = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
        engineCalls.add(method.name)
        // Returns before the real provider is asked, so the activity sees whatever progress the
        // test set, such as 90 and then 100 in the loader test.
        if (method.name == "getProgress") return@newProxyInstance progress
        // A Proxy handler gets null `args` for a method with no arguments, so an empty array is
        // spread in its place.
        val result = method.invoke(real, *(args ?: arrayOf()))
        // Only interface return types can be wrapped by Proxy, so class-typed results and null
        // pass back unchanged.
        if (result != null && method.returnType.isInterface) engine(method.returnType, result) else result
    }

    /** Starts the screen as SplashActivity does: an Intent whose action names the site. */
    private fun start(action: String? = Constants.ACTION_SHOW_ADV): BrowserActivity {
        // `action` may be null, which gives an Intent with no action; `opensTheSite...` expects
        // the activity to finish then.
        val intent = Intent(RuntimeEnvironment.getApplication(), BrowserActivity::class.java).setAction(action)
        // `setup()` runs the activity through create and resume. The first page load therefore
        // happens before the proxy is installed and is not recorded in `engineCalls`.
        controller = Robolectric.buildActivity(BrowserActivity::class.java, intent).setup()
        val webView = controller.get().webView
        // Replaces the private `mProvider` field by reflection, so calls the WebView passes to its
        // provider from here on go through the recording proxy.
        ReflectionHelpers.setField(webView, "mProvider",
            engine(WebViewProvider::class.java, ReflectionHelpers.getField(webView, "mProvider")))
        return controller.get()
    }

    private val BrowserActivity.webView get() = findViewById<WebView>(R.id.myWebView)
    /**
     * The WebViewClient the activity registered, read from the shadow so tests can fire its
     * callbacks by hand.
     */
    private val BrowserActivity.client get() = shadowOf(webView).webViewClient
    private val BrowserActivity.warning get() = findViewById<View>(R.id.lLayoutWarning)
    private val BrowserActivity.loader get() = findViewById<View>(R.id.lLayoutLoader)
    private val BrowserActivity.errorMsg get() = findViewById<TextView>(R.id.tvErrorMsg).text.toString()
    /**
     * Clears the active network for the rest of the test, so any check of the active network finds
     * none.
     */
    private fun BrowserActivity.goOffline() =
        shadowOf(getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    /**
     * Advances the main looper clock and runs tasks that come due. Calls add up: 14900 ms and then
     * 100 ms reach the 15000 ms timeout.
     */
    private fun BrowserActivity.idle(millis: Long) = shadowOf(mainLooper).idleFor(Duration.ofMillis(millis))

    /**
     * A minimal GET request. Passing `mainFrame = false` lets a test send subresource errors that
     * the activity must ignore.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only the code decides which message the activity shows; the description is fixed.
     */
    private fun error(code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = "failed"
    }

    @Test
    fun opensTheSiteForItsActionWithDeviceAndUserAgent() {
        // The default action is ACTION_SHOW_ADV. The loaded URL ends in a device marker, M on a
        // normal-size screen.
        var webView = start().webView
        assertEquals("https://ads-portal.example?device=M", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.contains("Mobile Safari"))
        // The franchise action loads its own site, an unknown action falls back to the advertiser
        // site, and a null action closes the screen.
        assertEquals("https://partners.ads-portal.example?device=M",
            shadowOf(start(Constants.ACTION_SHOW_FRANCHISE).webView).lastLoadedUrl)
        assertEquals("https://ads-portal.example?device=M", shadowOf(start("Other").webView).lastLoadedUrl)
        assertTrue(start(null).isFinishing)

        // The large qualifier stays for the rest of the test. The next screen counts as a tablet:
        // the marker becomes T and the user agent drops its mobile token.
        RuntimeEnvironment.setQualifiers("+large")
        webView = start().webView
        assertEquals("https://ads-portal.example?device=T", shadowOf(webView).lastLoadedUrl)
        assertFalse(webView.settings.userAgentString.contains("Mobile"))
    }

    @Test
    fun linksLoadInTheSameViewOnlineAndWarnOffline() {
        val activity = start()
        // Both overloads, the String one and the WebResourceRequest one, return true and load the
        // link in this same WebView.
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, "https://ads-portal.example/a"))
        assertEquals("https://ads-portal.example/a", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.client.shouldOverrideUrlLoading(activity.webView, request("https://ads-portal.example/b")))
        assertEquals("https://ads-portal.example/b", shadowOf(activity.webView).lastLoadedUrl)

        // The page is moved off the last link first, so the Retry check shows that Retry loads the
        // last link the client handled, not the current page.
        activity.webView.loadUrl("about:blank")
        activity.findViewById<View>(R.id.txtRetry).performClick()
        assertEquals("https://ads-portal.example/b", shadowOf(activity.webView).lastLoadedUrl)

        // When offline, the link is not loaded (the last URL stays `/b`) and the warning shows the
        // no-connection text.
        activity.goOffline()
        activity.client.shouldOverrideUrlLoading(activity.webView, request("https://ads-portal.example/c"))
        assertEquals("https://ads-portal.example/b", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.warning.visibility)
        assertEquals("Oops! No internet connection!", activity.errorMsg)

        // Retry while offline loads nothing and shows a toast instead. The expected toast text
        // keeps its trailing space exactly.
        activity.webView.loadUrl("about:blank")
        activity.findViewById<View>(R.id.txtRetry).performClick()
        assertEquals("about:blank", shadowOf(activity.webView).lastLoadedUrl)
        assertEquals("No network available ", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun loadingShowsLoaderAndFinishedPageCancelsTimeout() {
        val activity = start()
        // `idle(100)` lets any posted work from `onPageStarted` run before the loader is checked.
        activity.client.onPageStarted(activity.webView, "https://ads-portal.example", null)
        activity.idle(100)
        assertEquals(View.VISIBLE, activity.loader.visibility)
        // Finishing at 90 % leaves the loader up even after 16000 ms. The warning stays hidden, so
        // `onPageFinished` cancelled the 15-second timeout even though the page was incomplete.
        progress = 90
        activity.client.onPageFinished(activity.webView, "https://ads-portal.example")
        activity.idle(16000)
        assertEquals(View.VISIBLE, activity.loader.visibility)
        assertEquals(View.GONE, activity.warning.visibility)
        // No callback follows. The loader is expected to hide within 1500 ms of progress reaching
        // 100.
        progress = 100
        activity.idle(1500)
        assertEquals(View.GONE, activity.loader.visibility)
    }

    @Test
    fun pageStillLoadingAfterFifteenSecondsTimesOut() {
        val activity = start()
        activity.client.onPageStarted(activity.webView, "https://ads-portal.example", null)
        // Just short of 15000 ms after start there is no warning. The next 100 ms reaches 15000
        // and fires the timeout.
        activity.idle(14900)
        assertEquals(View.GONE, activity.warning.visibility)
        activity.idle(100)
        // `stopLoading` is only seen because the proxy records calls that reach the engine.
        assertTrue("stopLoading" in engineCalls)
        assertEquals(View.VISIBLE, activity.warning.visibility)
        assertEquals(View.GONE, activity.loader.visibility)
        assertEquals("Oops! Connection Timeout!", activity.errorMsg)
    }

    @Test
    fun pageErrorsShowTheMessageForTheirCodeUntilANewLoad() {
        val activity = start()
        // A failing subresource, here a 404 image and a network error -2, must leave the warning
        // hidden.
        val image = request("https://ads-portal.example/logo.png", mainFrame = false)
        activity.client.onReceivedHttpError(activity.webView, image, WebResourceResponse("image/png", null, 404, "Not Found", null, null))
        activity.client.onReceivedError(activity.webView, image, error(-2))
        assertEquals(View.GONE, activity.warning.visibility)

        // HTTP codes map to messages: 401 means not permitted, 400 a server error, and both 500
        // and 404 the generic text. Each shown message is prefixed with "Oops! ".
        val messages = mapOf(401 to "Sorry! You are not permitted to perform this operation!",
            400 to "Sorry! Server error!", 500 to "Something went wrong!", 404 to "Something went wrong!")
        for ((code, message) in messages) {
            // The warning is reset before each code, so every pass proves that this response
            // showed it again.
            activity.warning.visibility = View.GONE
            val response = WebResourceResponse("text/html", "utf-8", code, "Reason", null, null)
            activity.client.onReceivedHttpError(activity.webView, request("https://ads-portal.example"), response)
            assertEquals(View.VISIBLE, activity.warning.visibility)
            assertEquals("Oops! $message", activity.errorMsg)
        }
        // The older int-code overload and the WebResourceError overload use the same
        // code-to-message mapping.
        activity.client.onReceivedError(activity.webView, 401, "denied", "https://ads-portal.example")
        assertEquals("Oops! Sorry! You are not permitted to perform this operation!", activity.errorMsg)
        activity.client.onReceivedError(activity.webView, request("https://ads-portal.example"), error(400))
        assertEquals("Oops! Sorry! Server error!", activity.errorMsg)
        // A page that finishes at 100 % does not clear the warning; only the next `onPageStarted`
        // hides it.
        progress = 100
        activity.client.onPageFinished(activity.webView, "https://ads-portal.example")
        assertEquals(View.VISIBLE, activity.warning.visibility)
        activity.client.onPageStarted(activity.webView, "https://ads-portal.example", null)
        assertEquals(View.GONE, activity.warning.visibility)
    }

    @Test
    fun sslErrorAsksThenRefusesTheConnectionAndStaysOrCloses() {
        // Only the error type matters for the message; the certificate fields are arbitrary.
        val certificate = SslCertificate("to", "by", "2026-01-01", "2027-01-01")
        val messages = mapOf(SslError.SSL_NOTYETVALID to "The certificate is not yet valid.",
            SslError.SSL_EXPIRED to "The certificate has expired.", SslError.SSL_IDMISMATCH to "The certificate Hostname mismatch.",
            SslError.SSL_UNTRUSTED to "The certificate authority is not trusted.", SslError.SSL_INVALID to "SSL Certificate error.")
        val activity = start()
        for ((type, message) in messages) {
            // `Shadow.newInstanceOf` makes a handler without a real constructor, and its shadow
            // records `proceed` and `cancel` calls.
            activity.client.onReceivedSslError(activity.webView, Shadow.newInstanceOf(SslErrorHandler::class.java),
                SslError(type, certificate, "https://ads-portal.example"))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Your connection is not private", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            assertEquals("$message Do you want to continue anyway?", dialog.findViewById<TextView>(android.R.id.message)!!.text)
            // Each dialog is dismissed before the next error, so the latest dialog is always the
            // one for the current type.
            dialog.dismiss()
        }

        progress = 100
        val continuing = Shadow.newInstanceOf(SslErrorHandler::class.java)
        // Even the positive button cancels the handler: it never proceeds, no reload runs, and the
        // screen stays open.
        activity.client.onReceivedSslError(activity.webView, continuing, SslError(SslError.SSL_EXPIRED, certificate, "u"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // `idle(0)` runs the work already posted by the click without moving the clock.
        activity.idle(0)
        assertFalse(shadowOf(continuing).wasProceedCalled())
        assertTrue(shadowOf(continuing).wasCancelCalled())
        assertEquals(0, shadowOf(activity.webView).reloadInvocations)
        assertFalse(activity.isFinishing)

        val cancelling = Shadow.newInstanceOf(SslErrorHandler::class.java)
        // The negative button also cancels the handler, and it also closes the screen.
        activity.client.onReceivedSslError(activity.webView, cancelling, SslError(SslError.SSL_EXPIRED, certificate, "u"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        activity.idle(0)
        assertTrue(shadowOf(cancelling).wasCancelCalled())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun downloadAsksForPermissionThenHandsTheFileToDownloadManager() {
        val activity = start()
        val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val url = "https://ads-portal.example/invoice?id=7"
        // The Content-Disposition header supplies the file name. Storage permission is not held
        // yet, so the activity asks for it with REQ_EXTERNAL_PERMISSION.
        shadowOf(activity.webView).downloadListener.onDownloadStart(url, "agent",
            "attachment; filename=\"invoice7.pdf\"", "application/pdf", 100)
        assertEquals(PermissionUtils.REQ_EXTERNAL_PERMISSION, shadowOf(activity).lastRequestedPermission.requestCode)

        // Result -1 is PERMISSION_DENIED for both permissions, which brings up the "Permission
        // Needed" dialog.
        activity.onRequestPermissionsResult(PermissionUtils.REQ_EXTERNAL_PERMISSION, storage, intArrayOf(-1, -1))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Permission Needed", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)

        // The permissions are granted at application level so later checks pass. The loader is
        // forced visible to show that the granted path hides it.
        shadowOf(activity.application).grantPermissions(*storage)
        activity.loader.visibility = View.VISIBLE
        // Result 0 is PERMISSION_GRANTED. The pending download then goes on: a toast, the loader
        // hidden, and one DownloadManager request for the same URL saved under Download with the
        // header's file name.
        activity.onRequestPermissionsResult(PermissionUtils.REQ_EXTERNAL_PERMISSION, storage, intArrayOf(0, 0))
        assertEquals("Downloading PDF...", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.loader.visibility)
        val downloads = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val download = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse(url), download.uri)
        assertTrue(download.destination.toString().endsWith("/Download/invoice7.pdf"))

        // Permission is already held, so a download with no Content-Disposition is queued at once,
        // making two requests in all.
        shadowOf(activity.webView).downloadListener.onDownloadStart(url, "agent", null, "application/pdf", 100)
        assertEquals(2, downloads.requestCount)
    }

    @Test
    fun backKeyAndLifecycleGoThroughTheWebView() {
        val activity = start()
        val webView = shadowOf(activity.webView)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // With history present, both the back key (which is consumed) and `onBackPressed` call
        // `goBack`, one call each.
        webView.setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, webView.goBackInvocations)
        activity.onBackPressed()
        assertEquals(2, webView.goBackInvocations)
        // When offline, back neither goes back nor closes the screen; it only shows a toast.
        activity.goOffline()
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(2, webView.goBackInvocations)
        assertEquals("No network to go back!", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // `onActivityResult` is protected, so it is called by reflection with request 1, result 0
        // and null data. The call must reach the engine.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "onActivityResult", ClassParameter.from(Int::class.java, 1),
            ClassParameter.from(Int::class.java, 0), ClassParameter.from(Intent::class.java, null))
        assertTrue("onActivityResult" in engineCalls)
        assertTrue(webView.wasOnResumeCalled())
        controller.pause()
        assertTrue(webView.wasOnPauseCalled())

        // The network is still off, yet with no history the back key closes the screen instead of
        // showing the toast.
        webView.setCanGoBack(false)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertTrue(activity.isFinishing)
        // Destroying the activity must destroy the WebView.
        controller.destroy()
        assertTrue(webView.wasDestroyCalled())
    }

    @Test
    fun backPressWithoutHistoryClosesTheScreen() {
        val activity = start()
        // With no page history, a back press closes the screen.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
