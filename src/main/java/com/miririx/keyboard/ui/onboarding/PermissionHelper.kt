package com.miririx.keyboard.ui.onboarding

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.miririx.keyboard.service.WeChatAccessibilityService

object PermissionHelper {
    /** True when the system's list of enabled accessibility services holds this app's service. */
    fun isAccessibilityEnabled(ctx: Context): Boolean {
        val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            ?: return false
        val service = ComponentName(ctx, WeChatAccessibilityService::class.java)
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
    }
}
