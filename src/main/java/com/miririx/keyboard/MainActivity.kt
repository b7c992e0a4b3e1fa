/*
 * Loads or creates a per-install device id in private preferences, hands it and any saved backend
 * URL to ApiClient, then shows RootScreen. Both values are set before setContent, so the first
 * composition sees them.
 */
package com.miririx.keyboard

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.miririx.keyboard.net.ApiClient
import java.util.UUID

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Identity is a UUID persisted in SharedPrefs, created on first launch.
        val prefs = getSharedPreferences("miririx", MODE_PRIVATE)
        var deviceId = prefs.getString("device_id", null)
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            // apply() writes to disk in the background, and later reads in this process already
            // see the new id.
            prefs.edit().putString("device_id", deviceId).apply()
        }
        ApiClient.deviceId = deviceId
        // With no saved URL, setBackendUrl is not called at all.
        prefs.getString("backend_url", null)?.let { ApiClient.setBackendUrl(it) }
        setContent {
            RootScreen()
        }
    }
}
