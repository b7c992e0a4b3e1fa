/*
 * Runs an input method whose keyboard UI is a Compose view that suggests replies to a message
 * copied to the clipboard. The service acts as its own lifecycle and saved-state owner so the
 * Compose view can run inside it. Clipboard text becomes peerMessage, generate() sends it with the
 * chosen scene to ApiClient on the main-thread scope, and the results go into Compose state that
 * KeyboardScreen renders. Picking a reply commits it to the current input connection.
 */
package com.miririx.keyboard.ime

import android.inputmethodservice.InputMethodService
import android.content.ClipboardManager
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.miririx.keyboard.net.ApiClient
import com.miririx.keyboard.net.Scene
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MiriRixIME : InputMethodService(), LifecycleOwner, SavedStateRegistryOwner {

    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry

    private val savedStateRegistryController = SavedStateRegistryController.create(this)
    override val savedStateRegistry: SavedStateRegistry
        get() = savedStateRegistryController.savedStateRegistry

    /**
     * SupervisorJob keeps one failed request from cancelling the scope. The Main dispatcher keeps
     * writes to Compose state on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds the latest request so the next generate() call can cancel it first.
     */
    private var generateJob: Job? = null

    /**
     * Compose state: each write recomposes KeyboardScreen with the new values.
     */
    private var scene by mutableStateOf(Scene.AMBIGUOUS_BREAK_ICE)
    private var peerMessage by mutableStateOf("")
    private val candidates: SnapshotStateList<String> = mutableStateListOf()
    private var state by mutableStateOf(State.Empty)
    private var errorText by mutableStateOf<String?>(null)

    override fun onCreate() {
        super.onCreate()
        // The controller must be attached and restored before the lifecycle leaves INITIALIZED.
        // Passing null restores with no saved bundle.
        savedStateRegistryController.performAttach()
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onCreateInputView(): View {
        val view = ComposeView(this)
        // Compose needs view-tree owners, which an InputMethodService doesn't provide by itself
        view.setViewTreeLifecycleOwner(this)
        view.setViewTreeSavedStateRegistryOwner(this)
        view.setContent {
            // Changing scene regenerates only when the scene differs and a message exists.
            // Reselecting the current scene does nothing.
            KeyboardScreen(
                scene = scene,
                peerMessage = peerMessage,
                candidates = candidates,
                state = state,
                errorText = errorText,
                onSelectScene = { s -> if (s != scene) { scene = s; if (peerMessage.isNotBlank()) generate() } },
                onPullClipboard = { pullClipboard() },
                onRegenerate = { if (peerMessage.isNotBlank()) generate() },
                onPickReply = { text ->
                    currentInputConnection?.commitText(text, 1)
                },
                onSwitchSystemKeyboard = { switchToPreviousInputMethod() }
            )
        }
        // The lifecycle reaches RESUMED only once an input view exists.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        return view
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        // Pulls the clipboard automatically only while no message is held, so moving between
        // fields keeps the current message.
        if (peerMessage.isBlank()) pullClipboard()
    }

    private fun pullClipboard() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Uses only the first clip item and coerces non-text content to text. A missing clip or
        // item becomes an empty string.
        val clipText = cm.primaryClip?.let { clip ->
            if (clip.itemCount > 0) clip.getItemAt(0)?.coerceToText(this)?.toString()?.trim()
            else null
        }.orEmpty()
        if (clipText.isEmpty()) return
        // A clip of 501 characters is ignored, leaving the previous message and candidates
        // unchanged.
        if (clipText.length > 500) return
        peerMessage = clipText
        generate()
    }

    private fun generate() {
        // Cancelling first stops an older request, for example one for a previous scene, from
        // overwriting newer results.
        generateJob?.cancel()
        state = State.Loading
        errorText = null
        generateJob = scope.launch {
            try {
                val results = ApiClient.generate(peerMessage, scene)
                // The list is replaced only on success, so a failure keeps the previous
                // candidates.
                candidates.clear()
                candidates.addAll(results)
                state = State.Loaded
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled request ends silently instead of reaching the
                // Throwable branch and showing an error.
                throw e
            } catch (e: Throwable) {
                errorText = "喵也不会，你自己编吧"
                state = State.Failed
            }
        }
    }

    override fun onDestroy() {
        // Cancels outstanding requests before the lifecycle is marked destroyed.
        scope.cancel()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }
}
