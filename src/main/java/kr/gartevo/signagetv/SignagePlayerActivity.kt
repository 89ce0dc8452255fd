/*
 * Runs the signage player screen. It builds its layered view stack in code, opens a WsClient
 * socket to the server, and plays the cached items of the active folder in an endless loop of
 * images and videos. Server, cache and schedule events arrive as broadcasts, and playerReceiver
 * routes them into the playback, power, ticker, pairing and permission methods below. Playback
 * state (playlist, playIndex and the queued advance runnable) is changed on the main thread; the
 * bootstrap request runs on ioScope and hands its results back through runOnUiThread. onCreate
 * must build the views before anything reads the lateinit fields.
 */
package kr.gartevo.signagetv

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 사이니지 플레이어 메인 화면 (런처 액티비티).
 * 뷰는 코드로 구성합니다: 재생 캔버스(이미지/비디오) 위에 대기 화면, 하단 티커, 전원 OFF 커버,
 * 페어링 오버레이, OSD 메뉴가 순서대로 겹쳐집니다.
 */
class SignagePlayerActivity : Activity() {

    companion object {
        private const val TAG = "SignagePlayer"
        /**
         * Period of the schedule-fallback check: the first run comes one interval after onCreate,
         * and each run schedules the next at the same interval.
         */
        private const val FALLBACK_CHECK_INTERVAL_MS = 30_000L
        private const val PAIRING_REFRESH_MS = 1_000L

        /** 기기 언어가 한국어면 ko, 그 외에는 en */
        fun loc(ko: String, en: String): String = if (Locale.getDefault().language == "ko") ko else en
    }

    /**
     * Main-looper handler that carries every timed step here: image advance, ticker hide, pairing
     * refresh and fallback check. onDestroy clears all of them with one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; the scope is cancelled
     * in onDestroy.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Used only by bootstrapFromServerAsync: 15 s to connect and 30 s to read the response.
     */
    private val bootstrapClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Created and started in onCreate and stopped in onDestroy; connection checks elsewhere read
     * WsClient.activeInstance instead of this field.
     */
    private var wsClient: WsClient? = null
    /**
     * Kept so that opening the wizard again first dismisses the previous dialog, and so that
     * onDestroy can dismiss it.
     */
    private var permissionDialog: AlertDialog? = null

    /**
     * All views are assigned in buildContentView, which onCreate calls before any other code
     * touches them; they are internal so other classes in the module can reach them.
     */
    internal lateinit var canvas: FrameLayout
    internal lateinit var imageView: ImageView
    internal lateinit var videoView: VideoView
    internal lateinit var idleView: LinearLayout
    internal lateinit var tickerView: TextView
    internal lateinit var powerOffCover: View
    internal lateinit var pairingOverlay: LinearLayout
    internal lateinit var pairingCodeText: TextView
    internal lateinit var pairingInfoText: TextView
    internal lateinit var osdMenu: LinearLayout
    internal lateinit var osdStatusText: TextView
    internal lateinit var rotateButton: Button
    internal lateinit var scaleButton: Button

    /**
     * While playlist is non-empty, playIndex stays inside it. stopPlayback empties the list
     * without resetting the index, and reloadPlaylistAndPlay resets the index to 0.
     */
    private var playlist: List<PlayableItem> = emptyList()
    private var playIndex = 0

    /**
     * A single shared instance, so handler.removeCallbacks(advance) cancels a pending step no
     * matter whether the image timer or the video error listener posted it.
     */
    private val advance = Runnable { playNext() }
    private val hideTicker = Runnable { tickerView.visibility = View.GONE }

    // welcome 메시지는 브로드캐스트 없이 코드만 저장하므로, 오버레이가 보이는 동안 주기적으로 다시 읽음
    private val refreshPairing = object : Runnable {
        // The loop ends by itself once the overlay is hidden (by BACK or a pair success): the next
        // tick returns without rescheduling.
        override fun run() {
            if (pairingOverlay.visibility != View.VISIBLE) return
            updatePairingText()
            handler.postDelayed(this, PAIRING_REFRESH_MS)
        }
    }

    // 서버 통제권 상실 시 로컬 스케줄 폴백 점검
    private val fallbackCheck = object : Runnable {
        override fun run() {
            // A missing socket instance counts as disconnected. The check is rescheduled after
            // every run, whatever the manager decides.
            ScheduleFallbackManager.evaluateIfServerControlLost(this@SignagePlayerActivity, WsClient.activeInstance?.isConnected == true)
            handler.postDelayed(this, FALLBACK_CHECK_INTERVAL_MS)
        }
    }

    /**
     * On API 33 and later the receiver is registered as not exported, so only broadcasts from
     * inside the app reach it. onReceive runs on the main thread, so each branch may touch views
     * directly.
     */
    private val playerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Both actions rebuild the playlist from the current active folder key and restart
                // it at the first item.
                LocalCacheSyncManager.ACTION_PLAYLIST_UPDATED,
                ScheduleFallbackManager.ACTION_SWITCH_FOLDER -> reloadPlaylistAndPlay()
                // The geometry is applied before the reload so the new first item is drawn with
                // the new rotation and scale.
                WsClient.ACTION_DISPLAY_CHANGED -> {
                    applyCanvasRotationAndScale()
                    reloadPlaylistAndPlay()
                    refreshOsdMenu()
                }
                // The senders store screen_on and the folder key before they broadcast.
                WsClient.ACTION_POWER_STATE_CHANGED -> applyPowerState(intent.getBooleanExtra(WsClient.EXTRA_SCREEN_ON, true))
                // Defaults when extras are missing: the action is show and the duration is 300 s.
                // Empty text falls into the hide branch of showTickerNotice.
                WsClient.ACTION_TICKER_NOTICE -> showTickerNotice(
                    intent.getStringExtra("action") ?: "show",
                    intent.getStringExtra("text") ?: "",
                    intent.getIntExtra("duration_sec", 300)
                )
                // false bypasses the granted check, so the wizard opens even when the mandatory
                // permissions already look granted.
                WsClient.ACTION_REQUIRE_PERMISSIONS -> showOnboardingPermissionWizard(false)
                // Hiding the overlay also ends the refreshPairing loop on its next tick.
                WsClient.ACTION_PAIR_SUCCESS -> {
                    pairingOverlay.visibility = View.GONE
                    updateOsdStatusTextOnly()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while this window is shown, so the screen does not time out
        // during playback.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The views must exist before the receiver is registered, because every branch of
        // playerReceiver touches them.
        setContentView(buildContentView())
        registerPlayerReceiver()

        val deviceId = SignagePrefs.getDeviceId(this)
        // http -> ws, https -> wss
        val wsUrl = SignagePrefs.serverHttpBase.trimEnd('/').replaceFirst(Regex("^http"), "ws") + "/ws/device/$deviceId"
        // Built with the application context, so the socket does not hold on to this activity.
        wsClient = WsClient(applicationContext, wsUrl, deviceId).also { it.start() }

        // The folder key from a proxy launch is stored before the first playback, so the reload in
        // applyPowerState already uses that folder.
        intent?.getStringExtra(ScheduleFallbackManager.EXTRA_FOLDER_KEY)?.let { SignagePrefs.setActiveFolderKey(this, it) }
        applyCanvasRotationAndScale()
        // This is the first playback. It uses whatever is already cached and does not wait for the
        // bootstrap. When the stored state is off, the black cover is shown instead.
        applyPowerState(SignagePrefs.isScreenOn(this))
        bootstrapFromServerAsync()
        // false: the overlay appears only when the device is not yet paired.
        showPairingOverlay(false)
        showOnboardingPermissionWizard(true)
        // The first fallback check runs one full interval after start, not immediately.
        handler.postDelayed(fallbackCheck, FALLBACK_CHECK_INTERVAL_MS)
    }

    /** LaunchProxyActivity가 폴더 키와 함께 플레이어를 다시 띄운 경우 */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see this launch rather than the one that created
        // the activity.
        setIntent(intent)
        // An intent without a folder key changes nothing and does not restart playback.
        val folderKey = intent.getStringExtra(ScheduleFallbackManager.EXTRA_FOLDER_KEY) ?: return
        SignagePrefs.setActiveFolderKey(this, folderKey)
        reloadPlaylistAndPlay()
    }

    override fun onDestroy() {
        // A null token removes every pending callback on this handler: advance, hideTicker,
        // refreshPairing and fallbackCheck.
        handler.removeCallbacksAndMessages(null)
        // Matches the registration in onCreate; unregistering a receiver that was never registered
        // would throw.
        unregisterReceiver(playerReceiver)
        wsClient?.stop()
        wsClient = null
        ioScope.cancel()
        videoView.stopPlayback()
        permissionDialog?.dismiss()
        super.onDestroy()
    }

    private fun registerPlayerReceiver() {
        val filter = IntentFilter().apply {
            addAction(LocalCacheSyncManager.ACTION_PLAYLIST_UPDATED)
            addAction(WsClient.ACTION_DISPLAY_CHANGED)
            addAction(WsClient.ACTION_POWER_STATE_CHANGED)
            addAction(ScheduleFallbackManager.ACTION_SWITCH_FOLDER)
            addAction(WsClient.ACTION_TICKER_NOTICE)
            addAction(WsClient.ACTION_REQUIRE_PERMISSIONS)
            addAction(WsClient.ACTION_PAIR_SUCCESS)
        }
        // From API 33, a runtime-registered receiver must declare whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(playerReceiver, filter)
        }
    }

    // ── 화면 구성 ──────────────────────────────────────────

    private fun buildContentView(): View {
        val white = getColor(R.color.white)
        val black = getColor(R.color.black)
        val blue = getColor(R.color.brand_blue)
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT

        imageView = ImageView(this)
        videoView = VideoView(this).apply {
            visibility = View.GONE
            // On playback errors the listener below returns true, which stops this completion
            // callback from also firing, so a failed video advances only once.
            setOnCompletionListener { playNext() }
            // 재생 오류 시 다음 항목으로
            setOnErrorListener { _, _, _ -> handler.post(advance); true }
        }
        // Holds both media views. applyCanvasRotationAndScale later replaces the canvas's size and
        // rotation.
        canvas = FrameLayout(this).apply {
            addView(imageView, FrameLayout.LayoutParams(match, match))
            addView(videoView, FrameLayout.LayoutParams(match, match, Gravity.CENTER))
        }

        idleView = overlayPanel(black, R.drawable.app_logo, label(loc("재생할 콘텐츠가 없습니다", "No content to play"), 24f, white))

        // The marquee needs a single line, and it only scrolls while the view is selected (set in
        // showTickerNotice). A repeat limit of -1 makes it scroll forever.
        tickerView = label("", 28f, white).apply {
            setBackgroundColor(blue)
            setPadding(24, 12, 24, 12)
            setSingleLine()
            ellipsize = TextUtils.TruncateAt.MARQUEE
            marqueeRepeatLimit = -1
            visibility = View.GONE
        }

        // A plain black view. It hides the canvas, idle view, ticker and pairing overlay, but not
        // the OSD menu, which is added after it.
        powerOffCover = View(this).apply {
            setBackgroundColor(black)
            visibility = View.GONE
        }

        pairingCodeText = label("", 64f, white)
        pairingInfoText = label("", 20f, white)
        pairingOverlay = overlayPanel(blue, R.drawable.app_symbol,
            label(loc("기기 페어링", "Pair this display"), 32f, white), pairingCodeText, pairingInfoText)

        osdStatusText = label("", 14f, white)
        // The rotate and scale buttons start with empty labels; refreshOsdMenu fills them before
        // the menu is shown.
        rotateButton = osdButton("", RotateDisplayAction(this))
        scaleButton = osdButton("", CycleScaleModeAction(this))
        // Wrap-content width with END gravity makes the menu a strip along the right edge over the
        // playing content.
        osdMenu = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Alpha 220 of 255 gives a mostly opaque black, so the content behind stays faintly
            // visible.
            setBackgroundColor(Color.argb(220, 0, 0, 0))
            setPadding(32, 32, 32, 32)
            visibility = View.GONE
            addView(label(loc("설정 메뉴", "Settings"), 24f, white))
            addView(osdStatusText)
            addView(rotateButton)
            addView(scaleButton)
            addView(osdButton(loc("플레이리스트 새로고침", "Reload playlist"), ReloadPlaylistAction(this@SignagePlayerActivity)))
            addView(osdButton(loc("서버 컨텐츠 동기화", "Sync content"), SyncContentAction(this@SignagePlayerActivity)))
            addView(osdButton(loc("기기 정보", "Device info"), ShowDeviceInfoAction(this@SignagePlayerActivity)))
            addView(osdButton(loc("페어링 코드 보기", "Show pairing code"), ShowPairingOverlayAction(this@SignagePlayerActivity)))
            addView(osdButton(loc("권한 설정", "Permission setup"), ShowPermissionWizardAction(this@SignagePlayerActivity)))
            addView(label(loc("뒤로: 닫기", "BACK: close"), 14f, white))
        }

        // Children added later draw on top. The stacking from bottom to top is canvas, idle view,
        // ticker, pairing overlay, power-off cover, OSD menu.
        return FrameLayout(this).apply {
            setBackgroundColor(black)
            addView(canvas, FrameLayout.LayoutParams(match, match, Gravity.CENTER))
            addView(idleView, FrameLayout.LayoutParams(match, match))
            addView(tickerView, FrameLayout.LayoutParams(match, wrap, Gravity.BOTTOM))
            addView(pairingOverlay, FrameLayout.LayoutParams(match, match))
            addView(powerOffCover, FrameLayout.LayoutParams(match, match))
            addView(osdMenu, FrameLayout.LayoutParams(wrap, match, Gravity.END))
        }
    }

    /** A hidden full-screen panel: an icon above the given views, centred on a solid background. */
    private fun overlayPanel(background: Int, iconRes: Int, vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(background)
        visibility = View.GONE
        addView(ImageView(context).apply { setImageResource(iconRes) })
        // The given views go below the icon, in the order they are passed.
        views.forEach(::addView)
    }

    /**
     * textSize is set in sp units, so the sizes follow the system font scale.
     */
    private fun label(text: String, sizeSp: Float, color: Int) = TextView(this).apply {
        this.text = text
        textSize = sizeSp
        setTextColor(color)
        gravity = Gravity.CENTER
    }

    private fun osdButton(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        // Keeps the mixed-case labels and the degree sign from being upper-cased by the button
        // style.
        isAllCaps = false
        setOnClickListener { action() }
    }

    // ── 재생 ──────────────────────────────────────────

    /** 활성 폴더의 캐시 항목을 처음부터 순서대로 반복 재생. 화면 OFF 중에는 재생하지 않음 */
    fun reloadPlaylistAndPlay() {
        // Stops first so that, even when the screen is off, the old item stops playing and its
        // timer is removed.
        stopPlayback()
        if (!SignagePrefs.isScreenOn(this)) return
        playlist = LocalCacheSyncManager.getPlayableItemsForFolder(this, SignagePrefs.getActiveFolderKey(this))
        playIndex = 0
        // An empty folder shows the idle panel and starts nothing; playCurrent is never called on
        // an empty list.
        idleView.visibility = if (playlist.isEmpty()) View.VISIBLE else View.GONE
        if (playlist.isNotEmpty()) playCurrent()
    }

    private fun playCurrent() {
        // Precondition: playlist is non-empty and playIndex is within it. Only
        // reloadPlaylistAndPlay and playNext call this method, and both make sure of that.
        val item = playlist[playIndex]
        // Any MIME type that does not start with "video" is handled as an image.
        if (item.mimeType.startsWith("video")) {
            imageView.visibility = View.GONE
            videoView.visibility = View.VISIBLE
            videoView.contentDescription = item.filename
            // A video moves on through its completion or error listener, never through a timer.
            videoView.setVideoPath(item.localFilePath)
            videoView.start()
        } else {
            videoView.stopPlayback()
            videoView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            // decodeFile returns null for an unreadable file, which leaves the image blank; the
            // timer below still advances to the next item.
            imageView.setImageBitmap(BitmapFactory.decodeFile(item.localFilePath))
            imageView.contentDescription = item.filename
            // Example: an item with durationSec 10 is shown for 10 000 ms. An item with
            // durationSec 0 uses the stored default image time instead.
            val sec = if (item.durationSec > 0) item.durationSec else SignagePrefs.getDefaultImageSec(this)
            handler.postDelayed(advance, sec * 1000L)
        }
    }

    private fun playNext() {
        if (playlist.isEmpty()) return
        // Wraps around. With 3 items, index 2 goes back to 0; with a single item the same item
        // plays again.
        playIndex = (playIndex + 1) % playlist.size
        playCurrent()
    }

    private fun stopPlayback() {
        handler.removeCallbacks(advance)
        playlist = emptyList()
        videoView.stopPlayback()
        videoView.visibility = View.GONE
        videoView.contentDescription = null
        imageView.setImageDrawable(null)
        imageView.contentDescription = null
    }

    private fun applyPowerState(screenOn: Boolean) {
        // The cover and the playback state always change together. Turning the screen on reloads
        // the playlist from the first item; it does not resume.
        powerOffCover.visibility = if (screenOn) View.GONE else View.VISIBLE
        if (screenOn) reloadPlaylistAndPlay() else stopPlayback()
    }

    /** 회전(0/90/180/270)은 캔버스를 돌리고, 90/270에서는 가로세로를 바꿔 화면을 채움 */
    fun applyCanvasRotationAndScale() {
        val rotation = SignagePrefs.getRotation(this)
        // Example: on a 1920×1080 display with rotation 90, the canvas is laid out 1080 wide and
        // 1920 tall. Rotated about its centre, it then fills the 1920×1080 screen.
        val sideways = rotation == 90 || rotation == 270
        val metrics = resources.displayMetrics
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        canvas.layoutParams = FrameLayout.LayoutParams(
            if (sideways) metrics.heightPixels else match,
            if (sideways) metrics.widthPixels else match,
            Gravity.CENTER
        )
        canvas.rotation = rotation.toFloat()
        // Only the exact values "fit" and "stretch" are recognised; any other stored value crops
        // to fill.
        imageView.scaleType = when (SignagePrefs.getScaleMode(this)) {
            "fit" -> ImageView.ScaleType.FIT_CENTER
            "stretch" -> ImageView.ScaleType.FIT_XY
            else -> ImageView.ScaleType.CENTER_CROP
        }
    }

    private fun showTickerNotice(action: String, text: String, durationSec: Int) {
        // Any earlier hide timer is removed so that a new notice gets its full duration.
        handler.removeCallbacks(hideTicker)
        if (action == "hide" || text.isBlank()) {
            tickerView.visibility = View.GONE
            return
        }
        tickerView.text = text
        tickerView.visibility = View.VISIBLE
        tickerView.isSelected = true // 마키 스크롤 시작
        // Example: 300 s becomes 300 000 ms. A duration of 0 hides the ticker on the next turn of
        // the message loop.
        handler.postDelayed(hideTicker, durationSec * 1000L)
    }

    // ── 리모컨 / OSD ──────────────────────────────────────────

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val osdShown = osdMenu.visibility == View.VISIBLE
        // These keys open the OSD only while it is hidden. Once it is shown, they fall through to
        // super, so the focused button can handle them.
        if (!osdShown && (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
            refreshOsdMenu()
            osdMenu.visibility = View.VISIBLE
            // Focus goes to the first button so D-pad navigation starts inside the menu.
            rotateButton.requestFocus()
            return true
        }
        // BACK closes the OSD first, then the pairing overlay. Only when neither is shown does
        // BACK get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (osdShown) {
                hideOsdMenuSafely()
                return true
            }
            if (pairingOverlay.visibility == View.VISIBLE) {
                pairingOverlay.visibility = View.GONE
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    fun hideOsdMenuSafely() {
        // The isInitialized guard makes this method callable even before buildContentView has run.
        if (::osdMenu.isInitialized && osdMenu.visibility == View.VISIBLE) osdMenu.visibility = View.GONE
    }

    fun refreshOsdMenu() {
        updateDisplayButtonsText()
        updateOsdStatusTextOnly()
    }

    fun updateDisplayButtonsText() {
        val rotation = SignagePrefs.getRotation(this)
        val scaleMode = SignagePrefs.getScaleMode(this)
        rotateButton.text = loc("화면 회전: $rotation°", "Rotation: $rotation°")
        scaleButton.text = loc("화면 비율: $scaleMode", "Scale: $scaleMode")
    }

    fun updateOsdStatusTextOnly() {
        // A missing socket instance counts as disconnected.
        val connected = WsClient.activeInstance?.isConnected == true
        osdStatusText.text = listOf(
            "ID: ${SignagePrefs.getDeviceId(this)}",
            loc("서버", "Server") + ": " + if (connected) loc("연결됨", "connected") else loc("연결 끊김", "disconnected"),
            loc("제어 모드", "Mode") + ": " + SignagePrefs.getControlMode(this),
            loc("재생 폴더", "Folder") + ": " + SignagePrefs.getActiveFolderKey(this),
            loc("페어링", "Paired") + ": " + yesNo(SignagePrefs.isPaired(this)),
            loc("권한", "Permissions") + ": " + yesNo(SignagePrefs.areMandatoryPermissionsGranted(this))
        ).joinToString("\n")
    }

    private fun yesNo(value: Boolean) = if (value) loc("예", "yes") else loc("아니오", "no")

    // ── 페어링 / 정보 / 권한 ──────────────────────────────────────────

    /** force가 false면 미페어링 상태에서만 표시 */
    fun showPairingOverlay(force: Boolean) {
        if (!force && SignagePrefs.isPaired(this)) return
        pairingOverlay.visibility = View.VISIBLE
        // Removing the callback before running it keeps a single refresh chain pending, even when
        // the overlay is opened repeatedly.
        handler.removeCallbacks(refreshPairing)
        refreshPairing.run()
    }

    private fun updatePairingText() {
        // Shows a waiting message while no pairing code is stored. The 1 s refresh loop replaces
        // it once a code arrives.
        pairingCodeText.text = SignagePrefs.getPairingCode(this).ifBlank { loc("코드 수신 대기 중…", "Waiting for code…") }
        pairingInfoText.text = loc("기기 ID", "Device ID") + ": " + SignagePrefs.getDeviceId(this) + "\n" +
            loc("관리 콘솔에서 위 페어링 코드를 입력하면 이 화면이 등록됩니다.", "Enter the code above in the management console to register this display.")
    }

    fun showDeviceInfoDialog() {
        // A failed lookup or a null versionName gives an empty string, which the list below shows
        // as "-".
        val version = runCatching { packageManager.getPackageInfo(packageName, 0).versionName }.getOrNull() ?: ""
        val info = listOf(
            loc("기기 ID", "Device ID") to SignagePrefs.getDeviceId(this),
            loc("기기 이름", "Device name") to SignagePrefs.getDeviceName(this),
            loc("소유자", "Owner") to SignagePrefs.getOwnerEmail(this),
            loc("페어링 코드", "Pairing code") to SignagePrefs.getPairingCode(this),
            loc("페어링", "Paired") to yesNo(SignagePrefs.isPaired(this)),
            loc("서버", "Server") to SignagePrefs.serverHttpBase,
            loc("앱 버전", "App version") to version,
            loc("제어 모드", "Control mode") to SignagePrefs.getControlMode(this),
            loc("재생 폴더", "Active folder") to SignagePrefs.getActiveFolderKey(this),
            loc("회전", "Rotation") to "${SignagePrefs.getRotation(this)}°",
            loc("화면 비율", "Scale mode") to SignagePrefs.getScaleMode(this)
        ).joinToString("\n") { (name, value) -> "$name: ${value.ifBlank { "-" }}" }
        AlertDialog.Builder(this)
            .setTitle(loc("기기 정보", "Device info"))
            .setMessage(info)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** auto가 true면 필수 권한이 이미 갖춰진 경우 아무것도 표시하지 않음 */
    fun showOnboardingPermissionWizard(auto: Boolean) {
        // true: nothing is shown when the mandatory permissions are already granted. false always
        // shows the dialog.
        if (auto && SignagePrefs.areMandatoryPermissionsGranted(this)) return
        val granted = loc("허용됨", "granted")
        val required = loc("설정 필요", "required")
        val message = buildString {
            append(loc("배터리 최적화 제외", "Battery optimisation exemption")).append(": ")
            append(if (SignagePrefs.isBatteryOptIgnored(this@SignagePlayerActivity)) granted else required).append('\n')
            append(loc("접근성 서비스", "Accessibility service")).append(": ")
            append(if (SignagePrefs.isAccessibilityServiceReady(this@SignagePlayerActivity)) granted else required)
            if (SignagePrefs.isAccessibilityRestrictedByAndroid14(this@SignagePlayerActivity)) {
                append("\n\n").append(loc(
                    "Android 14: 앱 정보 화면 오른쪽 위 메뉴에서 '제한된 설정 허용'을 먼저 누른 뒤 접근성 서비스를 켜세요.",
                    "Android 14: open App info, choose 'Allow restricted settings' from its top-right menu, then turn on the accessibility service."
                ))
            }
            append("\n\n").append(loc("설정을 마친 뒤 '확인 완료'를 누르세요.", "When both are set, press Confirm."))
        }
        // Only one wizard dialog is kept; a repeat call replaces the open one.
        permissionDialog?.dismiss()
        // Like any AlertDialog button, each button here also closes the dialog, so after visiting
        // settings the wizard must be opened again to press Confirm.
        permissionDialog = AlertDialog.Builder(this)
            .setTitle(loc("필수 권한 설정", "Required permissions"))
            .setMessage(message)
            .setNeutralButton(loc("배터리 설정", "Battery settings")) { _, _ ->
                openSettings(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
            }
            .setNegativeButton(loc("접근성 설정", "Accessibility settings")) { _, _ ->
                openSettings(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }
            .setPositiveButton(loc("확인 완료", "Confirm")) { _, _ ->
                SignagePrefs.setPermissionsConfirmedByUser(this, true)
                // Marks the permissions as user-confirmed, refreshes the OSD status, and reports
                // to the server only if a socket instance exists.
                refreshOsdMenu()
                WsClient.activeInstance?.sendStateReport("permissions_confirmed")
            }
            .show()
    }

    private fun openSettings(intent: Intent) {
        // Some devices have no activity for these settings intents; that failure turns into a
        // toast instead of a crash.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, loc("이 기기에서 설정 화면을 열 수 없습니다", "This device cannot open that settings screen"), Toast.LENGTH_LONG).show()
        }
    }

    // ── 서버 부트스트랩 ──────────────────────────────────────────

    /** 서버에서 매니페스트와 스케줄을 받아 저장하고 캐시를 동기화한 뒤 재생을 갱신. 실패 시 캐시 재생 유지 */
    fun bootstrapFromServerAsync() {
        // The IO work uses the application context; only the runOnUiThread block touches this
        // activity.
        val ctx = applicationContext
        ioScope.launch {
            try {
                val url = SignagePrefs.serverHttpBase.trimEnd('/') + "/api/devices/" + SignagePrefs.getDeviceId(ctx) + "/bootstrap"
                // The request goes to the base URL with trailing slashes removed, followed by
                // /api/devices/<deviceId>/bootstrap. The device token is sent as a header.
                val request = Request.Builder().url(url).header("X-Device-Token", SignagePrefs.getDeviceToken(ctx)).build()
                // use closes the response on every path. A non-2xx status throws into the catch
                // block. A missing body becomes "", which JSONObject rejects with an exception.
                val body = bootstrapClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    response.body?.string() ?: ""
                }
                val json = JSONObject(body)
                // A response without a manifest or schedule object leaves the stored copy
                // unchanged.
                json.optJSONObject("manifest")?.let { SignagePrefs.saveManifestJson(ctx, it) }
                json.optJSONObject("schedule")?.let { SignagePrefs.saveScheduleJson(ctx, it) }
                SignagePrefs.markServerContact(ctx)
                // The download finishes before the UI refresh below, so the reload sees the newly
                // cached files.
                LocalCacheSyncManager.syncAllFolders(ctx)
                runOnUiThread {
                    applyCanvasRotationAndScale()
                    reloadPlaylistAndPlay()
                    refreshOsdMenu()
                }
            } catch (e: Exception) {
                Log.w(TAG, "서버 부트스트랩 실패, 캐시 콘텐츠 재생 유지: ${e.message}")
            }
        }
    }
}
