// Stand-in for Google Mobile Ads, which is not served here: an empty view, no banner ever loads.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

/**
 * A plain View here, while the library's AdView is a ViewGroup that holds the banner.
 */
class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}
