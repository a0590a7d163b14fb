// Stand-in for the views that the Kotlin Android Extensions plugin (which cannot load under
// kotlin-maven-plugin, and is gone from Kotlin 2) made for activity_browser: each looked up by its id.
package kotlinx.android.synthetic.main.activity_browser

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.renvofen.mmc.classifieds.R

import im.delight.android.webview.AdvancedWebView

val Activity.myWebView: AdvancedWebView get() = findViewById(R.id.myWebView)!!
val Activity.txtRetry: TextView get() = findViewById(R.id.txtRetry)!!
val Activity.tvErrorMsg: TextView get() = findViewById(R.id.tvErrorMsg)!!
val Activity.lLayoutWarning: View get() = findViewById(R.id.lLayoutWarning)!!
val Activity.lLayoutLoader: View get() = findViewById(R.id.lLayoutLoader)!!
