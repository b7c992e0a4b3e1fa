package com.miririx.keyboard

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.miririx.keyboard.net.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsOnboardingWhileAccessibilityIsOffAndKeepsTheDeviceId() {
        rule.onNodeWithText("我开好了").assertExists()
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("miririx", Context.MODE_PRIVATE)
        val id = prefs.getString("device_id", null)
        assertNotNull(id)
        assertEquals(id, ApiClient.deviceId)

        ActivityScenario.launch(MainActivity::class.java).close()
        assertEquals(id, prefs.getString("device_id", null))
    }
}
