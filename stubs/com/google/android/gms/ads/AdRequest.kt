// Stand-in for Google Mobile Ads, which is not served here; an ad service is not rebuilt.
package com.google.android.gms.ads

class AdRequest {
    class Builder {
        /**
         * Ignores the device ID, unlike the library, where it marks that device for test ads.
         */
        fun addTestDevice(deviceId: String) = this
        fun build() = AdRequest()
    }
}
