package com.miririx.keyboard.ui.onboarding

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.miririx.keyboard.ui.MiaoTheme

/** Sends the user to grant the overlay permission and the accessibility service; done only once the service is on. */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    Column(
        Modifier
            .fillMaxSize()
            .background(MiaoTheme.paper)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("开始前，给小喵开两个权限", color = MiaoTheme.ink, fontSize = 18.sp)
        Text("1. 悬浮窗：小喵浮在微信上给你递回复", color = MiaoTheme.ink.copy(alpha = 0.7f), fontSize = 13.sp)
        OutlinedButton(onClick = {
            ctx.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${ctx.packageName}")))
        }) { Text("开启悬浮窗", color = MiaoTheme.ink) }
        Text("2. 无障碍：小喵读到微信里对方的消息", color = MiaoTheme.ink.copy(alpha = 0.7f), fontSize = 13.sp)
        OutlinedButton(onClick = {
            ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }) { Text("开启无障碍", color = MiaoTheme.ink) }
        Button(
            onClick = {
                if (PermissionHelper.isAccessibilityEnabled(ctx)) onDone()
                else Toast.makeText(ctx, "无障碍还没开启哦", Toast.LENGTH_SHORT).show()
            },
            colors = ButtonDefaults.buttonColors(containerColor = MiaoTheme.blush),
        ) { Text("我开好了", color = MiaoTheme.ink) }
    }
}
