/*
 * Sets up the Umeng SDK in two phases. preInitialize sets up logging, pre-init and manual page
 * collection. initializeIfConsented runs the full init only when privacy consent is stored. Page
 * start and end calls do nothing until init reports success, so pages shown before consent are not
 * recorded.
 */
package com.zenbedor.perler.analytics

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import com.zenbedor.perler.R
import com.zenbedor.perler.data.LocalStore
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

/** Initializes U-App after the user has accepted the privacy terms. */
object UmengAnalytics {
    private const val tag = "PerlerAnalytics"
    private var initialized = false
    private var debugLogging = false

    fun preInitialize(context: Context) {
        // Logging is on only for debuggable builds.
        debugLogging = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        UMConfigure.setLogEnabled(debugLogging)
        UMConfigure.preInit(
            context.applicationContext,
            context.getString(R.string.umeng_app_key),
            context.getString(R.string.umeng_channel),
        )
        // In manual mode, pages are recorded only through pageStart and pageEnd, which
        // AnalyticsPage drives.
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.MANUAL)
    }

    fun initializeIfConsented(context: Context) {
        // A repeat call after a successful init returns at once. After a failed init, the next
        // call tries again.
        if (initialized) return
        if (!LocalStore.hasAgreedPrivacy(context)) {
            if (debugLogging) {
                Log.i(tag, "Initialization skipped: current privacy disclosure has not been accepted")
            }
            return
        }
        val applicationContext = context.applicationContext
        UMConfigure.submitPolicyGrantResult(applicationContext, true)
        UMConfigure.init(
            applicationContext,
            context.getString(R.string.umeng_app_key),
            context.getString(R.string.umeng_channel),
            UMConfigure.DEVICE_TYPE_PHONE,
            null,
        )
        // Takes the SDK's own reported status, so a failed init leaves page tracking off.
        initialized = UMConfigure.getInitStatus()
        if (debugLogging) {
            Log.i(
                tag,
                "SDK initialization completed: $initialized; channel=${context.getString(R.string.umeng_channel)}",
            )
        }
    }

    fun pageStart(name: String) {
        if (!initialized) return
        MobclickAgent.onPageStart(name)
        if (debugLogging) Log.d(tag, "Page start: $name")
    }

    fun pageEnd(name: String) {
        if (!initialized) return
        MobclickAgent.onPageEnd(name)
        if (debugLogging) Log.d(tag, "Page end: $name")
    }
}
