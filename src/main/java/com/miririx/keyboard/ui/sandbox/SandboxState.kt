/*
 * Sandbox screen state; defaults start at AMBIGUOUS_BREAK_ICE with no candidates, selection,
 * loading or error.
 */
package com.miririx.keyboard.ui.sandbox

import com.miririx.keyboard.net.Scene

data class SandboxState(
    val scene: Scene = Scene.AMBIGUOUS_BREAK_ICE,
    val candidates: List<String> = emptyList(),
    val selectedReply: String? = null,
    val loading: Boolean = false,
    val ocrLoading: Boolean = false,
    val error: String? = null
)
