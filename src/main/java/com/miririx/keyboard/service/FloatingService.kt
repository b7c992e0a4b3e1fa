/*
 * Shows a draggable Compose overlay window over other apps that suggests replies to the other
 * party's latest message and copies the chosen reply to the clipboard. onCreate moves the
 * service's own lifecycle to RESUMED, adds the overlay through showOverlay, and then starts
 * observeConversation. Each new peer message in ChatContextRepo.conversation calls generate, which
 * cancels any running job and starts a new one. The Compose UI reads the mutableStateOf fields and
 * writes to them. Whenever expanded changes, applyPositionForState moves the window, using the
 * collapsed position and side that attachDrag and snapToEdge record.
 */
package com.miririx.keyboard.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.miririx.keyboard.R
import com.miririx.keyboard.net.ConversationTurn
import com.miririx.keyboard.net.Scene
import com.miririx.keyboard.ui.MiaoTheme
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 小喵浮球 · 系统悬浮窗
 *
 * 监听 [ChatContextRepo.conversation]，对方每来一句新消息就自动起一批回复候选；
 * 手动点"换一批"也能重新起一批。
 *
 * 形态：
 *   - 折叠：贴边半藏的圆形小喵球，可拖
 *   - 展开：候选面板（场景切换 + 候选 + 换一批 + 复制），选中后复制到剪贴板，切回微信粘贴即可。
 */
class FloatingService : Service(), LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {

    /**
     * The service is its own LifecycleOwner because a view added through WindowManager has no
     * activity to supply one, so onCreate and onDestroy drive these events by hand.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    override val lifecycle: LifecycleRegistry get() = lifecycleRegistry
    private val savedStateRegistryController = SavedStateRegistryController.create(this)
    override val savedStateRegistry: SavedStateRegistry get() = savedStateRegistryController.savedStateRegistry
    /**
     * Backs the ViewModelStoreOwner that the ComposeView needs, and is cleared in onDestroy.
     */
    private val _vmStore = ViewModelStore()
    override val viewModelStore: ViewModelStore get() = _vmStore

    /**
     * The Main dispatcher keeps writes to the Compose state fields on the UI thread. SupervisorJob
     * means one failing child does not cancel the conversation collector. The scope is cancelled
     * in onDestroy.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * These three are set together in showOverlay and stay null until then. rootView is cleared
     * again in onDestroy, and applyPositionForState returns early while any of them is null.
     */
    private var windowManager: WindowManager? = null
    private var rootView: View? = null
    private var lp: WindowManager.LayoutParams? = null

    // 折叠球的拖动贴边状态（不进 compose state）
    private var savedBallX = 0
    /**
     * Only showOverlay and snapToEdge write these, not drag moves, so dragging the expanded panel
     * does not change where the ball returns to on collapse.
     */
    private var savedBallY = 0
    /**
     * Starts true to match the initial placement on the right edge, and decides which side the
     * expanded panel opens on.
     */
    private var anchorRight = true

    // 状态（compose 监听）
    internal var expanded by mutableStateOf(false)
    /**
     * Every read of these fields inside a composable subscribes it, so assigning them from
     * coroutines or click handlers recomposes the overlay.
     */
    internal var scene by mutableStateOf(Scene.AMBIGUOUS_BREAK_ICE)
    internal var candidates by mutableStateOf<List<String>>(emptyList())
    internal var loading by mutableStateOf(false)
    internal var errorText by mutableStateOf<String?>(null)
    internal var hasUnreadBadge by mutableStateOf(false)  // 折叠态显示"对方刚发新消息"提示点
    /**
     * Selection is matched by string equality, so a later batch containing the same text shows
     * that card as selected.
     */
    internal var selectedReply by mutableStateOf<String?>(null)

    /** 最后一次起过候选的对方消息，避免同一条消息重复触发。 */
    private var lastPeerSent: String? = null
    /**
     * Holds only the latest generation, so generate can cancel it before starting another.
     */
    private var generateJob: Job? = null

    /**
     * SavedStateRegistry must be attached and restored while the lifecycle is still INITIALIZED.
     * The lifecycle reaches RESUMED before showOverlay, so the ComposeView finds an active owner
     * when it is attached.
     */
    override fun onCreate() {
        super.onCreate()
        savedStateRegistryController.performAttach()
        savedStateRegistryController.performRestore(null)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)

        // Must be set before showOverlay, which calls addView on it.
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        showOverlay()
        observeConversation()
    }

    // 折叠态球直径 48dp；贴边后只露出 32dp（留 16dp 隐藏在屏外）
    private val ballSizeDp = 48
    private val ballPeekDp = 16      // 折叠时藏到右/左边缘屏外的宽度

    private fun showOverlay() {
        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission. FLAG_NOT_FOCUSABLE
        // keeps key input with the app underneath. WRAP_CONTENT lets the window shrink to the ball
        // or grow to the panel.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply {
            // 折叠态：默认贴右边缘半藏（ballPeekDp 藏在屏外），y 给 220
            gravity = Gravity.TOP or Gravity.START
            // Example with a 1080px screen at density 3: ball 144px and peek 48px give x = 1080 -
            // 144 + 48 = 984, so 48px of the ball sits past the right edge.
            x = (screenW() - dp(ballSizeDp)) + dp(ballPeekDp)   // 右贴边半藏：部分在屏外
            y = dp(220)
        }
        // Recorded so that collapsing before any drag returns the ball here.
        savedBallX = params.x
        savedBallY = params.y

        // The ComposeView finds its owners on the view tree, so all three are set before the view
        // is added to the window.
        val v = ComposeView(this).apply {
            setViewTreeLifecycleOwner(this@FloatingService)
            setViewTreeSavedStateRegistryOwner(this@FloatingService)
            setViewTreeViewModelStoreOwner(this@FloatingService)
            setContent { OverlayContent() }
        }
        // The same params object is mutated by the drag listener and later by
        // applyPositionForState through lp.
        attachDrag(v, params)
        windowManager?.addView(v, params)
        rootView = v
        lp = params
    }

    /** 浮窗拖动：移动超过 slop 才算拖动，拖动后抬手在折叠态贴边；未拖动的触摸交给 Compose 处理。 */
    @SuppressLint("ClickableViewAccessibility")
    private fun attachDrag(v: View, params: WindowManager.LayoutParams) {
        // Per-gesture state captured by the listener closure and reset on every ACTION_DOWN.
        var downX = 0f; var downY = 0f
        var pStartX = 0; var pStartY = 0
        var moved = false
        val slop = dp(8)
        v.setOnTouchListener { _, ev ->
            when (ev.action) {
                // Returns false so the down event is not consumed and untouched taps can still
                // reach the Compose clickables.
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.rawX; downY = ev.rawY
                    pStartX = params.x; pStartY = params.y
                    moved = false
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (ev.rawX - downX).toInt()
                    val dy = (ev.rawY - downY).toInt()
                    // Once the slop is exceeded, moved stays true until the next down, so small
                    // jitter afterwards still drags.
                    if (!moved && (abs(dx) > slop || abs(dy) > slop)) moved = true
                    if (moved) {
                        // Clamped against the larger of the measured size and the ball size. With
                        // a 1080px screen and a 144px ball, x stays in 0..936, so the ball is
                        // fully on screen while dragging and only slides half out when it snaps.
                        params.x = (pStartX + dx).coerceIn(0, screenW() - v.width.coerceAtLeast(dp(ballSizeDp)))
                        params.y = (pStartY + dy).coerceIn(0, screenH() - v.height.coerceAtLeast(dp(ballSizeDp)))
                        windowManager?.updateViewLayout(v, params)
                        true
                    } else false
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (moved) {
                        // Snaps only when collapsed, so a dragged panel stays where it was
                        // dropped.
                        if (!expanded) snapToEdge(v, params)
                        true
                    } else false
                }
                else -> false
            }
        }
    }

    /** 拖动后抬手：贴到较近的一侧边缘，藏进屏外 [ballPeekDp]，露出 48-16=32dp */
    private fun snapToEdge(v: View, params: WindowManager.LayoutParams) {
        // Chooses the side from the window's centre. With 1080px, w = 144 and peek = 48: x = 300
        // gives centre 372, which is below 540, so x becomes -48. x = 700 gives 772, so x becomes
        // 984.
        val mid = screenW() / 2
        // The ball size is the floor in case the view reports a width of zero.
        val w = v.width.coerceAtLeast(dp(ballSizeDp))
        val peek = dp(ballPeekDp)
        anchorRight = (params.x + w / 2) > mid
        params.x = if (anchorRight) (screenW() - w + peek) else (-peek)
        savedBallX = params.x
        savedBallY = params.y
        windowManager?.updateViewLayout(v, params)
    }

    /**
     * 展开态：按贴边方向把面板放到屏幕上方靠该侧，给候选面板出空间。
     * 折叠态：还原拖动后记下的 idle 位置。
     */
    private fun applyPositionForState(expanded: Boolean) {
        val v = rootView ?: return
        val p = lp ?: return
        if (expanded) {
            val panelW = dp(300)
            // The 300dp panel sits 8dp from the right edge when anchored right. At density 3 on
            // 1080px that gives 1080 - 900 - 24 = 156. On screens narrower than the panel plus
            // margin, x is held at 8dp.
            p.x = if (anchorRight) (screenW() - panelW - dp(8)).coerceAtLeast(dp(8)) else dp(8)
            p.y = dp(56)            // 尽量往上，给候选面板留空间
        } else {
            p.x = savedBallX
            p.y = savedBallY
        }
        // updateViewLayout throws if the view is no longer attached, for example when the effect
        // runs after onDestroy removed it.
        runCatching { windowManager?.updateViewLayout(v, p) }
    }

    // ---------- 跟随对方消息 ----------

    private fun observeConversation() {
        // collectLatest would cancel the block if a newer value arrived, but the block never
        // suspends: generate only launches work.
        scope.launch {
            // 监听整段对话，对方每来一句新消息就起一批候选
            ChatContextRepo.conversation.collectLatest { turns ->
                val lastPeer = turns.findLast { it.speaker == "peer" }?.text ?: return@collectLatest
                // Deduplication is by text, so re-emitting the same conversation does not trigger
                // a batch, and neither does a new peer message with identical text.
                if (lastPeer == lastPeerSent) return@collectLatest
                lastPeerSent = lastPeer
                // The badge is raised only while collapsed, since an open panel already shows the
                // new batch.
                hasUnreadBadge = !expanded
                generate(turns)
            }
        }
    }

    /** 用一段完整对话起候选。手动点刷新会走这里（自动取最新一段对话）。 */
    private fun generate(turns: List<ConversationTurn>? = null) {
        // With no argument, such as from a manual refresh, a scene switch or a ball tap, the
        // conversation's current value is used.
        val convo = turns ?: ChatContextRepo.conversation.value
        // Returns before touching loading or errorText when there is no peer message yet.
        val lastPeer = convo.findLast { it.speaker == "peer" }?.text ?: return
        // Cancelling first stops an older batch from finishing after a newer request.
        generateJob?.cancel()
        loading = true
        errorText = null
        generateJob = generateReplies(lastPeer, convo)
    }

    // ---------- UI ----------

    @Composable
    private fun OverlayContent() {
        // 关键：每次 expanded 切换都让 window layout 重新应用，让候选面板有空间展开
        LaunchedEffect(expanded) { applyPositionForState(expanded) }
        // Only one of the two is composed, and the WRAP_CONTENT window resizes to whichever is
        // shown.
        if (!expanded) CollapsedBall() else ExpandedPanel()
    }

    @Composable
    private fun CollapsedBall() {
        // 折叠球：白底 + 墨线圆框 + 居中 miao_base
        Box(
            modifier = Modifier
                .size(ballSizeDp.dp)
                .clip(CircleShape)
                .background(Color.White)
                .border(MiaoTheme.stroke, MiaoTheme.ink, CircleShape)
                .clickable {
                    // Generates only when there are no candidates and none are loading, so
                    // reopening shows the previous batch.
                    expanded = true
                    hasUnreadBadge = false
                    if (candidates.isEmpty() && !loading) generate()
                },
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.miao_base),
                contentDescription = "小喵",
                modifier = Modifier.size(40.dp),
            )
            // Shown at the ball's top-right corner until the ball is tapped.
            if (hasUnreadBadge) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(2.dp)
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(MiaoTheme.blush)
                        .border(MiaoTheme.stroke, MiaoTheme.ink, CircleShape),
                )
            }
        }
    }

    @Composable
    private fun ExpandedPanel() {
        // 固定宽度避免随候选长度伸缩；窗口已 WRAP_CONTENT，候选卡多时窗口按内容放大
        Column(
            modifier = Modifier
                .width(300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MiaoTheme.paper)
                .border(MiaoTheme.strokeStrong, MiaoTheme.ink, RoundedCornerShape(16.dp))
                .padding(12.dp),
        ) {
            // header · 小喵小头像 + 标题 + 关闭
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.miao_base),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "小喵在听～♡",
                    color = MiaoTheme.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.weight(1f))
                // Collapsing triggers the LaunchedEffect, which moves the window back to the saved
                // ball position.
                Text(
                    "×",
                    color = MiaoTheme.ink.copy(alpha = 0.6f),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable { expanded = false }.padding(horizontal = 8.dp),
                )
            }
            Spacer(Modifier.height(8.dp))

            // 场景切换条
            val groups = listOf("暧昧", "回怼", "哄人", "道歉", "摆烂", "找话题")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                groups.forEach { g ->
                    val sel = scene.groupLabel == g
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (sel) MiaoTheme.blush else MiaoTheme.ink.copy(alpha = 0.06f))
                            .clickable {
                                // Takes the first Scene whose groupLabel matches. Tapping a label
                                // with no match, or the current scene, does nothing.
                                val newScene = Scene.values().firstOrNull { it.groupLabel == g }
                                if (newScene != null && newScene != scene) {
                                    scene = newScene
                                    generate()
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    ) {
                        Text(
                            g,
                            color = MiaoTheme.ink,
                            fontSize = 12.sp,
                            fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // 候选区
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 80.dp, max = 280.dp),
            ) {
                // Branch order gives loading priority over errorText and candidates, so old
                // candidates are hidden while a batch is running.
                when {
                    loading -> CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center).size(28.dp),
                        color = MiaoTheme.ink,
                    )
                    errorText != null -> Text(
                        errorText ?: "",
                        color = MiaoTheme.ink.copy(alpha = 0.6f),
                        fontSize = 13.sp,
                        modifier = Modifier.align(Alignment.Center),
                    )
                    candidates.isNotEmpty() -> Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // At most four candidates are shown, however many the list holds.
                        candidates.take(4).forEach { c ->
                            val sel = c == selectedReply
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(if (sel) MiaoTheme.blush.copy(alpha = 0.35f) else Color.White)
                                    .border(
                                        if (sel) MiaoTheme.strokeStrong else MiaoTheme.stroke,
                                        MiaoTheme.ink,
                                        RoundedCornerShape(12.dp),
                                    )
                                    .clickable { selectedReply = c }
                                    .padding(horizontal = 10.dp, vertical = 8.dp),
                            ) {
                                Text(c, color = MiaoTheme.ink, fontSize = 13.sp)
                            }
                        }
                    }
                    else -> Text(
                        "等微信里有对方消息进来，小喵就开始想…",
                        color = MiaoTheme.ink.copy(alpha = 0.5f),
                        fontSize = MiaoTheme.fontHint,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }

            Spacer(Modifier.height(10.dp))

            // 操作条
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "↻ 换一批",
                    color = MiaoTheme.ink,
                    fontSize = 12.sp,
                    modifier = Modifier.clickable { generate() }.padding(8.dp),
                )
                Spacer(Modifier.weight(1f))
                // Copying is enabled only after a candidate has been tapped.
                val canPick = selectedReply != null
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (canPick) MiaoTheme.blush else MiaoTheme.ink.copy(alpha = 0.1f))
                        .clickable(enabled = canPick) {
                            // The empty fallback is harmless because copyAndToast ignores blank
                            // text.
                            copyAndToast(selectedReply ?: "")
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Text(
                        "复制 · 粘到微信",
                        color = MiaoTheme.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }

    /**
     * Blank text returns before the clipboard is touched. Otherwise the text is copied, a toast
     * confirms it, and the panel collapses back to the ball.
     */
    private fun copyAndToast(text: String) {
        if (text.isBlank()) return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("miririx", text))
        Toast.makeText(this, "已复制 · 回微信长按粘贴", Toast.LENGTH_SHORT).show()
        // 复制后收起
        expanded = false
    }

    /**
     * Truncates toward zero. For example, 8dp at density 2.625 gives 21px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()
    /**
     * Read on every call, so drag and snap use the display size at that moment.
     */
    private fun screenW(): Int = resources.displayMetrics.widthPixels
    private fun screenH(): Int = resources.displayMetrics.heightPixels

    /**
     * The service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The scope is cancelled first so no collector or generation writes state afterwards. View
     * removal is wrapped because it throws if the view was never added. The lifecycle then moves
     * to DESTROYED and the store is cleared before super runs.
     */
    override fun onDestroy() {
        scope.cancel()
        rootView?.let { runCatching { windowManager?.removeView(it) } }
        rootView = null
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        _vmStore.clear()
        super.onDestroy()
    }
}
