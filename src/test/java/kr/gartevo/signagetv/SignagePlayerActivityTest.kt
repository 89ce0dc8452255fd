package kr.gartevo.signagetv

import android.accessibilityservice.AccessibilityService
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kr.gartevo.signagetv.stubs.DisplayHubStub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The player as the launcher starts it, against the display-hub stand-in serving the sample content. */
@RunWith(RobolectricTestRunner::class)
class SignagePlayerActivityTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var content: File
    private lateinit var hub: DisplayHubStub
    private lateinit var controller: ActivityController<SignagePlayerActivity>
    private val player get() = controller.get()

    @Before
    fun setUp() {
        content = tmp.newFolder("content")
        File("stubs/content").copyRecursively(content)
        File(content, "empty").mkdir()
        hub = DisplayHubStub(content).apply { start(0) }
        SignagePrefs.serverHttpBase = hub.baseUrl
    }

    @After
    fun tearDown() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        KeyInjectAccessibilityService.instance = null
        hub.shutdown()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Starts the player and waits until its bootstrap has synced and reloaded (the OSD status is first written then). */
    private fun launch() {
        controller = Robolectric.buildActivity(SignagePlayerActivity::class.java, Intent(Intent.ACTION_MAIN)).setup()
        waitFor("bootstrap") { player.osdStatusText.text.isNotEmpty() }
    }

    private fun nextMessage(type: String): JSONObject {
        var msg: JSONObject? = null
        waitFor(type) {
            msg = hub.received.poll()
            msg != null && msg!!.optString("type") == type
        }
        return msg!!
    }

    private fun command(line: String): JSONObject {
        hub.send(line)
        return nextMessage("ack").also { assertEquals(JSONObject(line).optString("type"), it.getString("cmd")) }
    }

    private fun playing() = player.imageView.contentDescription?.toString()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun startSaysHelloPlaysTheActiveFolderInOrderAndLoops() {
        launch()
        val hello = nextMessage("hello")
        assertEquals(SignagePrefs.getDeviceId(ctx), hello.getString("device_id"))
        assertEquals(listOf("2.6.4", "default", 0, "crop", true), listOf("app_version", "active_folder_key", "rotation", "scale_mode", "screen_on").map(hello::get))

        assertEquals("01-morning.png", playing())
        assertEquals(View.GONE, player.idleView.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("02-welcome.png", playing())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("01-morning.png", playing())
    }

    @Test
    fun emptyFolderShowsTheIdleScreen() {
        SignagePrefs.setActiveFolderKey(ctx, "empty")
        launch()
        assertEquals(View.VISIBLE, player.idleView.visibility)
        assertEquals(null, playing())
    }

    @Test
    fun contentComesFromOsdSyncAndFromManifestPush() {
        launch()
        File(content, "lunch/02-dessert.png").writeText("dessert")
        File(content, "schedule.json").writeText("""{"fallback_grace_sec": 60, "entries": []}""")
        SyncContentAction(player)()
        waitFor("schedule") { SignagePrefs.getScheduleJson(ctx) != null }
        val lunchCache = LocalCacheSyncManager.getFolderCacheDir(ctx, "lunch")
        waitFor("download") { lunchCache.list()!!.any { it.endsWith("_02-dessert.png") } }

        File(content, "lunch/02-dessert.png").delete()
        File(content, "lunch/03-coffee.png").writeText("coffee")
        assertTrue(command("""{"type":"sync_manifest"}""").getBoolean("ok"))
        assertEquals("manifest_synced", nextMessage("state_report").getString("trigger"))
        assertEquals(listOf("01-lunch-menu.png", "03-coffee.png"), lunchCache.list()!!.map { it.substringAfter('_') }.sorted())
        assertTrue(SignagePrefs.getManifestJson(ctx).toString().contains("03-coffee.png"))
    }

    @Test
    fun osdMenuOpensWithTheRemoteRotatesScalesAndClosesWithBack() {
        launch()
        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(View.VISIBLE, player.osdMenu.visibility)
        assertTrue(player.osdStatusText.text.contains(SignagePrefs.getDeviceId(ctx)))

        player.rotateButton.performClick()
        assertEquals(90, SignagePrefs.getRotation(ctx))
        assertEquals(90f, player.canvas.rotation)
        assertEquals(player.resources.displayMetrics.heightPixels, player.canvas.layoutParams.width)
        assertEquals("Rotation: 90°", player.rotateButton.text.toString())
        player.scaleButton.performClick()
        assertEquals("fit", SignagePrefs.getScaleMode(ctx))
        assertEquals(ImageView.ScaleType.FIT_CENTER, player.imageView.scaleType)

        player.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(View.GONE, player.osdMenu.visibility)
    }

    @Test
    fun wizardConfirmsPermissionsAndDeviceInfoShowsTheDevice() {
        launch()
        val wizard = latestDialog()
        assertTrue(wizard.isShowing)
        wizard.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(SignagePrefs.isPermissionsConfirmedByUser(ctx))
        assertEquals("permissions_confirmed", nextMessage("state_report").getString("trigger"))

        ShowDeviceInfoAction(player)()
        assertTrue(shadowOf(latestDialog()).message.contains(SignagePrefs.getDeviceId(ctx)))
    }

    @Test
    fun welcomeShowsThePairingCodeUntilPairSuccess() {
        launch()
        waitFor("pairing code") { player.pairingCodeText.text.matches(Regex("\\d{6}")) }
        assertEquals(SignagePrefs.getPairingCode(ctx), player.pairingCodeText.text.toString())
        assertTrue(SignagePrefs.getDeviceToken(ctx).isNotBlank())
        assertEquals(View.VISIBLE, player.pairingOverlay.visibility)

        assertTrue(command("""{"type":"pair_success","owner_email":"boss@shop.kr"}""").getBoolean("ok"))
        waitFor("overlay hidden") { player.pairingOverlay.visibility == View.GONE }
        assertTrue(SignagePrefs.isPaired(ctx))
        ShowPairingOverlayAction(player)()
        assertEquals(View.VISIBLE, player.pairingOverlay.visibility)
    }

    @Test
    fun switchFolderAndSetDisplayChangeWhatPlaysAndHow() {
        launch()
        assertEquals("lunch", command("""{"type":"switch_folder","folder_key":"lunch"}""").getString("detail"))
        waitFor("lunch") { playing() == "01-lunch-menu.png" }

        assertTrue(command("""{"type":"set_display","rotation":180,"scale_mode":"stretch"}""").getBoolean("ok"))
        waitFor("display") { player.canvas.rotation == 180f }
        assertEquals(ImageView.ScaleType.FIT_XY, player.imageView.scaleType)
    }

    @Test
    fun powerOffLocksAndCoversAndPowerOnBringsThePlayerBackWithTheFolder() {
        launch()
        SignagePrefs.setPermissionsConfirmedByUser(ctx, true)
        val service = Robolectric.setupService(KeyInjectAccessibilityService::class.java)
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)

        assertEquals("hardware_locked", command("""{"type":"power_off"}""").getString("detail"))
        waitFor("cover") { player.powerOffCover.visibility == View.VISIBLE }
        assertEquals(null, playing())
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)

        assertEquals("lunch", command("""{"type":"power_on","folder_key":"lunch"}""").getString("detail"))
        val proxyIntent = shadowOf(ctx).nextStartedActivity
        assertEquals(LaunchProxyActivity::class.java.name, proxyIntent.component?.className)
        Robolectric.buildActivity(LaunchProxyActivity::class.java, proxyIntent).create()
        val playerIntent = shadowOf(ctx).nextStartedActivity
        assertEquals("lunch", playerIntent.getStringExtra(ScheduleFallbackManager.EXTRA_FOLDER_KEY))
        controller.newIntent(playerIntent)
        waitFor("uncovered") { player.powerOffCover.visibility == View.GONE }
        assertEquals("01-lunch-menu.png", playing())
    }

    @Test
    fun serverScheduleIsRefusedUntilPermissionsAreApproved() {
        launch()
        latestDialog().dismiss()
        val refused = command("""{"type":"set_control_mode","control_mode":"server_schedule"}""")
        assertEquals(false to "permissions_required", refused.getBoolean("ok") to refused.getString("detail"))
        waitFor("wizard") { latestDialog().isShowing }

        command("""{"type":"approve_permissions"}""")
        assertTrue(command("""{"type":"set_control_mode","control_mode":"server_schedule"}""").getBoolean("ok"))
        assertEquals("server_schedule", SignagePrefs.getControlMode(ctx))
    }

    @Test
    fun tickerShowsAndHidesPingIsAnsweredAndMalformedLinesAreDropped() {
        launch()
        command("""{"type":"ticker_notice","text":"Closing at 9","duration_sec":30}""")
        waitFor("ticker") { player.tickerView.visibility == View.VISIBLE }
        assertEquals("Closing at 9", player.tickerView.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(View.GONE, player.tickerView.visibility)
        command("""{"type":"ticker_notice","text":"Again","duration_sec":30}""")
        command("""{"type":"ticker_notice","action":"hide"}""")
        waitFor("ticker hidden") { player.tickerView.visibility == View.GONE }

        hub.send("{not json")
        hub.send("""{"type":"ping"}""")
        assertNotNull(hub.received.poll(10, TimeUnit.SECONDS)?.takeIf { it.getString("type") == "pong" })
        assertTrue(WsClient.activeInstance!!.isConnected)
    }
}
