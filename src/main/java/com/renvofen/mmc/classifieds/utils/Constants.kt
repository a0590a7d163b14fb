/*
 * Holds the two portal URLs and the intent action names that SplashActivity sets when it starts
 * BrowserActivity.
 */
package com.renvofen.mmc.classifieds.utils

class Constants {

    companion object {

        const val URL_ADVERTISER = "https://portal.example"

        const val URL_FRANCHISE = "https://partners.portal.example"

        val ACTION_SHOW_ADV  = "Advertisers"

        val ACTION_SHOW_FRANCHISE = "Franchise"
    }

}
