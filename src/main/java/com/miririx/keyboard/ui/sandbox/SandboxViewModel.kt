package com.miririx.keyboard.ui.sandbox

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.miririx.keyboard.net.ApiClient
import com.miririx.keyboard.net.ConversationTurn
import com.miririx.keyboard.net.Scene
import com.miririx.keyboard.service.ChatContextRepo
import com.miririx.keyboard.service.OcrService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the sandbox: holds scene + candidate state, calls the backend,
 * and surfaces conversation data from ChatContextRepo.
 *
 * Auto-regen: when ChatContextRepo emits a NEW last-peer turn, the VM
 * calls generate() with a fresh conversation[] without the user having
 * to press anything.
 */
class SandboxViewModel : ViewModel() {

    private val _state = MutableStateFlow(SandboxState())
    val state: StateFlow<SandboxState> = _state.asStateFlow()

    val conversation: StateFlow<List<ConversationTurn>> = ChatContextRepo.conversation
    val accessibilityEnabled: StateFlow<Boolean> = ChatContextRepo.accessibilityEnabled

    /**
     * Track the last peer message we generated for, so we don't fire
     * regen calls every time the conversation list changes without a
     * new peer message.
     */
    private var cachedLastPeer: String? = null
    private var generateJob: Job? = null
    private var loadMoreJob: Job? = null

    init {
        viewModelScope.launch {
            conversation.collect { turns ->
                val newLastPeer = turns.lastOrNull { it.speaker == "peer" }?.text
                // Only a non-blank peer line whose text differs from the last one handled triggers
                // a regen, so a peer repeating the exact same text does not.
                if (!newLastPeer.isNullOrBlank() && newLastPeer != cachedLastPeer) {
                    cachedLastPeer = newLastPeer
                    generate()
                }
            }
        }
    }

    /**
     * UI-side convenience: chip carries a groupLabel ("暧昧" etc.) not an
     * enum name. Map label → first scene with that group label and
     * switch to it.
     */
    fun pickScene(groupLabel: String) {
        // An unknown label is ignored; when several scenes share a label, the first declared one
        // wins.
        val target = Scene.values().firstOrNull { it.groupLabel == groupLabel } ?: return
        setScene(target)
    }

    fun setScene(s: Scene) {
        // Re-picking the current scene does not regenerate.
        if (_state.value.scene == s) return
        _state.value = _state.value.copy(scene = s)
        generate()
    }

    /** Pull the latest peer line + scene + conversation and fill candidates. */
    fun generate() {
        // Reads the repo's current last peer message rather than the collected one; with none,
        // nothing changes and no error is shown.
        val lastPeer = ChatContextRepo.getLastPeerMessage() ?: return
        // Only the newest request keeps running, so an older, slower result cannot overwrite a
        // newer batch or be added to it.
        generateJob?.cancel()
        loadMoreJob?.cancel()
        generateJob = viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val resp = ApiClient.generate(
                    lastPeerMessage = lastPeer,
                    scene = _state.value.scene,
                    conversation = conversation.value
                )
                _state.value = _state.value.copy(
                    candidates = resp,
                    selectedReply = resp.firstOrNull(),
                    loading = false
                )
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                _state.value = _state.value.copy(loading = false, error = t.message)
            }
        }
    }

    fun loadMore() {
        val lastPeer = ChatContextRepo.getLastPeerMessage() ?: return
        loadMoreJob = viewModelScope.launch {
            // Failures here are dropped silently: no error is set and existing candidates stay.
            try {
                val resp = ApiClient.generate(
                    lastPeerMessage = lastPeer,
                    scene = _state.value.scene,
                    conversation = conversation.value
                )
                // Append only replies that aren't already among the candidates.
                val existing = _state.value.candidates.toSet()
                // Duplicates are matched by string equality; if every reply is already present,
                // state is left untouched.
                val fresh = resp.filter { it !in existing }
                if (fresh.isNotEmpty()) {
                    _state.value = _state.value.copy(candidates = _state.value.candidates + fresh)
                }
            } catch (_: Throwable) {
            }
        }
    }

    fun selectReply(reply: String) {
        _state.value = _state.value.copy(selectedReply = reply)
    }

    /** Run OCR on a screenshot and publish the recognized turns. */
    fun importFromScreenshot(ctx: Context, uri: Uri) {
        viewModelScope.launch {
            _state.value = _state.value.copy(ocrLoading = true, error = null)
            try {
                val turns = withContext(Dispatchers.IO) {
                    val bmp = OcrService.loadBitmap(ctx, uri)
                    OcrService.extract(bmp)
                }
                // An empty OCR result keeps the existing conversation. Publishing can trigger
                // auto-regen through the collector.
                if (turns.isNotEmpty()) {
                    ChatContextRepo.publish(turns)
                } else {
                    _state.value = _state.value.copy(error = "图里没识别出对话，换张试试？")
                }
            } catch (t: Throwable) {
                _state.value = _state.value.copy(error = "识别失败：${t.message}")
            } finally {
                // Runs on success and failure, so the recognizing flag is always cleared.
                _state.value = _state.value.copy(ocrLoading = false)
            }
        }
    }

    fun sendSelected() {
    }
}
