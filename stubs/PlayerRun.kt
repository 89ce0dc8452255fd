/*
 * Stand-in for the Android TV device: the start of the app, run in Robolectric outside the default
 * test set. It points SignagePrefs.serverHttpBase at the display hub (-Dhub, default
 * http://127.0.0.1:8765), launches SignagePlayerActivity as the launcher would, keeps the main
 * looper turning in step with the wall clock for -Dseconds (default 120), starts the activities the
 * app asks for (LaunchProxyActivity, then the player again), and prints what the screen shows each
 * time it changes. Run it with the README's start command.
 */
package kr.gartevo.signagetv.stubs

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import java.time.Duration
import kr.gartevo.signagetv.LaunchProxyActivity
import kr.gartevo.signagetv.SignagePlayerActivity
import kr.gartevo.signagetv.SignagePrefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlayerRun {
    @Test
    fun run() {
        SignagePrefs.serverHttpBase = System.getProperty("hub", "http://127.0.0.1:8765")
        val seconds = System.getProperty("seconds", "120").toLong()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val player = Robolectric.buildActivity(SignagePlayerActivity::class.java, launch).setup()
        println("[player] started against ${SignagePrefs.serverHttpBase} for $seconds s")
        var last = ""
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            while (true) {
                val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: break
                when (started.component?.className) {
                    LaunchProxyActivity::class.java.name -> Robolectric.buildActivity(LaunchProxyActivity::class.java, started).create()
                    SignagePlayerActivity::class.java.name -> player.newIntent(started)
                    else -> println("[player] asked to open ${started.action}")
                }
            }
            val screen = describe(player.get())
            if (screen != last) {
                println("[player] $screen")
                last = screen
            }
        }
        player.pause().stop().destroy()
    }

    private fun describe(a: SignagePlayerActivity): String {
        val parts = mutableListOf<String>()
        parts += when {
            a.powerOffCover.visibility == View.VISIBLE -> "POWER OFF (black cover)"
            a.videoView.visibility == View.VISIBLE -> "video ${a.videoView.contentDescription}"
            a.idleView.visibility == View.VISIBLE -> "idle screen (no content)"
            a.imageView.contentDescription != null -> "image ${a.imageView.contentDescription}"
            else -> "blank"
        }
        parts += "rotation ${a.canvas.rotation.toInt()}° scale ${a.imageView.scaleType}"
        if (a.pairingOverlay.visibility == View.VISIBLE) {
            parts += "pairing overlay: code ${a.pairingCodeText.text}, ${a.pairingInfoText.text.lines().first()}"
        }
        if (a.tickerView.visibility == View.VISIBLE) parts += "ticker: ${a.tickerView.text}"
        if (a.osdMenu.visibility == View.VISIBLE) parts += "OSD: ${a.osdStatusText.text.lines().joinToString(", ")}"
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.let {
            parts += "dialog: ${shadowOf(it).title}"
        }
        return parts.joinToString(" | ")
    }
}
