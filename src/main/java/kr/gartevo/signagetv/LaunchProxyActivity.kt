package kr.gartevo.signagetv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager

/**
 * 화면을 깨우고 플레이어를 지정 폴더로 띄운 뒤 바로 종료되는 프록시 액티비티.
 * It may be started from a background thread, so the start goes through a new task.
 */
class LaunchProxyActivity : Activity() {
    companion object {
        private const val WAKE_TIMEOUT_MS = 10_000L

        fun wakeAndLaunchPlayer(ctx: Context, folderKey: String) {
            // The caller's context may not be an Activity, so a new task is needed to start
            // anything from it.
            ctx.startActivity(
                Intent(ctx, LaunchProxyActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(ScheduleFallbackManager.EXTRA_FOLDER_KEY, folderKey)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ACQUIRE_CAUSES_WAKEUP turns the display on; the timeout releases the lock by itself,
        // after which the player's keep-screen-on flag holds the screen.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "signagetv:launch_proxy")
            .acquire(WAKE_TIMEOUT_MS)
        // The folder key is passed on as received. When it is null, the player keeps its stored
        // folder.
        startActivity(
            Intent(this, SignagePlayerActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(ScheduleFallbackManager.EXTRA_FOLDER_KEY, intent.getStringExtra(ScheduleFallbackManager.EXTRA_FOLDER_KEY))
        )
        // Finish right after handing off so the proxy never stays in the back stack. The wake lock
        // still ends on its own timeout.
        finish()
    }
}
