package com.miririx.keyboard.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The app's look. paper, ink and blush equal the colours of the same names in res/values/colors.xml.
 */
object MiaoTheme {
    val paper = Color(0xFFFFF8EE)
    val ink = Color(0xFF2B2622)
    val blush = Color(0xFFFFB5C2)

    val stroke = 1.dp
    val strokeStrong = 2.dp

    val tabShape: Shape = RoundedCornerShape(50)
    val cardShape: Shape = RoundedCornerShape(14.dp)

    val fontGreeting = 15.sp
    val fontHint = 12.sp
    val fontTab = 13.sp
    val fontContext = 14.sp
    val fontCard = 15.sp
}
