/*
 * Collects numeric result codes and user-facing messages for request outcomes. Codes 200 to 501
 * follow their HTTP status meanings, while TIMEOUT and NO_NETWORK mark local failures where the
 * server never replied.
 */
package com.renvofen.mmc.classifieds.utils

class Response {

    companion object {
        const val SUCCESS = 200
        const val BAD_REQUEST = 400
        const val INTERNAL_ERROR = 500
        const val UNAUTHORIZED = 401
        const val FORBIDDEN = 403
        const val NOT_IMPLEMENTED = 501
        const val NOTFOUND = 404
        const val TIMEOUT = 101                 // No response
        const val NO_NETWORK = 102               // Internet not available

        /**
         * Each message string pairs by name with one of the codes above.
         */
        const val MSG_INTERNAL_ERROR = "Something went wrong!"
        const val MSG_NO_NET = "No internet connection!"
        const val MSG_TIMEOUT = "Connection Timeout!"
        const val MSG_BAD_REQUEST = "Sorry! Server error!"
        const val MSG_UNAUTHORIZED = "Sorry! You are not permitted to perform this operation!"
    }

}
