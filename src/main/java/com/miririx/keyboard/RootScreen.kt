package com.miririx.keyboard

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.miririx.keyboard.ui.onboarding.OnboardingScreen
import com.miririx.keyboard.ui.onboarding.PermissionHelper
import com.miririx.keyboard.ui.sandbox.SandboxScreen

@Composable
fun RootScreen() {
    val ctx = LocalContext.current
    // Read once on first composition and remembered. Later changes in system settings go unseen;
    // only the onboarding callback flips it.
    var enabled by remember { mutableStateOf(PermissionHelper.isAccessibilityEnabled(ctx)) }
    Scaffold { padding ->
        // Sandbox once the accessibility service is enabled, onboarding until then.
        if (enabled) {
            SandboxScreen()
        } else {
            // The callback only ever sets true, so nothing here returns to onboarding.
            OnboardingScreen { enabled = true }
        }
    }
}
