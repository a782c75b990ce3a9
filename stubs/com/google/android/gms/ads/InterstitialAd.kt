// Stand-in for Google Mobile Ads, which is not served here. There is no ad server, so loadAd
// never loads; only a test's own call may set isLoaded. show() of a loaded ad counts as shown
// and closed.
package com.google.android.gms.ads

import android.content.Context

open class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    /**
     * Settable here, unlike the library, where isLoaded() is read-only and changes only by
     * loading.
     */
    var isLoaded = false

    open fun loadAd(request: AdRequest?) {}

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdClosed()
    }
}
