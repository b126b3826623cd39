/*
 * Pre-initialization of analytics always runs at process start; full initialization runs only once
 * privacy consent is stored.
 */
package com.zenbedor.perler

import android.app.Application
import com.zenbedor.perler.analytics.UmengAnalytics

class PerlerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        UmengAnalytics.preInitialize(this)
        UmengAnalytics.initializeIfConsented(this)
    }
}
