/*
 * Runs the local schedule when server control is lost and the device is not in manual remote mode.
 * It picks the first enabled schedule entry that matches today's weekday and the current minute.
 * It then either turns the screen on with that entry's folder or turns it off. A single in-memory
 * key remembers the last autonomous action so that repeated evaluations skip a step already taken.
 * Power changes are written to SignagePrefs and announced by a broadcast scoped to this package;
 * turning on also wakes and launches the player.
 */
package kr.gartevo.signagetv

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.util.Log
import java.util.Calendar
import org.json.JSONArray

object ScheduleFallbackManager {
    private const val TAG = "ScheduleFallback"
    /**
     * Holds the last fallback action as date:ON:folder or date:OFF:HH:mm; it lives only in process
     * memory, so it is empty again after a restart.
     */
    private var lastAutonomousActionKey = ""

    fun evaluateIfServerControlLost(ctx: Context, isWsConnected: Boolean) {
        val controlMode = SignagePrefs.getControlMode(ctx)
        // Manual remote mode disables the fallback entirely, and so does incomplete permission
        // onboarding.
        if (controlMode == "manual_remote") return

        val onboarded = SignagePrefs.areMandatoryPermissionsGranted(ctx)
        if (!onboarded) return

        // Nothing happens without a stored schedule; the grace time defaults to 90 seconds when
        // the schedule omits it.
        val scheduleJson = SignagePrefs.getScheduleJson(ctx) ?: return
        val graceSec = scheduleJson.optLong("fallback_grace_sec", 90L)
        val lastContactMs = SignagePrefs.getLastServerContactMs(ctx)
        val nowMs = System.currentTimeMillis()
        val elapsedMs = nowMs - lastContactMs

        // Acts only while the socket is down and either no contact was ever recorded or the grace
        // time has passed; e.g. with a 90 s grace, a last contact 100 s ago qualifies and one 60 s
        // ago does not.
        if (!isWsConnected && (lastContactMs <= 0 || elapsedMs >= (graceSec * 1000L))) {
            val entries = scheduleJson.optJSONArray("entries") ?: JSONArray()
            if (entries.length() == 0) return

            val calendar = Calendar.getInstance()
            val dow = calendar.get(Calendar.DAY_OF_WEEK)
            // 월요일=1 ... 일요일=7
            val dowIso = if (dow == Calendar.SUNDAY) 7 else dow - 1
            // Zero-padded HH:mm lets plain string comparison order times, as long as the schedule
            // times use the same padded form.
            val hhmmStr = String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))

            val todayDateStr = String.format("%04d-%02d-%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
            )

            var targetFolderKey: String? = null
            
            for (i in 0 until entries.length()) {
                val entry = entries.optJSONObject(i) ?: continue
                val enabled = entry.optBoolean("enabled", true)
                if (!enabled) continue
                
                // An entry without days_of_week matches every day.
                val daysArr = entry.optJSONArray("days_of_week")
                if (daysArr != null) {
                    var matchedDay = false
                    for (j in 0 until daysArr.length()) {
                        if (daysArr.optInt(j) == dowIso) {
                            matchedDay = true
                            break
                        }
                    }
                    if (!matchedDay) continue
                }
                
                val st = entry.optString("start_time", "09:00")
                val et = entry.optString("end_time", "22:00")
                // Start is inclusive and end exclusive, so 09:00 to 22:00 matches 21:59 but not
                // 22:00; an entry whose end precedes its start never matches, and the first match
                // wins.
                if (hhmmStr >= st && hhmmStr < et) {
                    targetFolderKey = entry.optString("folder_key", "default")
                    break
                }
            }

            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            // The screen counts as on only when the system is interactive and the app's stored
            // flag agrees.
            val isPhysicalOn = pm.isInteractive && SignagePrefs.isScreenOn(ctx)

            if (targetFolderKey != null) {
                // 같은 날 같은 폴더로 이미 켜진 상태면 중복 실행하지 않음
                val actionKey = "$todayDateStr:ON:$targetFolderKey"
                val currentActiveFolder = SignagePrefs.getActiveFolderKey(ctx)
                // Skips only when all three agree; after a restart, on a new day or if the screen
                // went off, the on sequence runs again.
                if (isPhysicalOn && currentActiveFolder == targetFolderKey && lastAutonomousActionKey == actionKey) {
                    return
                }

                // The key is recorded before the side effects, so the next evaluation already sees
                // this action.
                lastAutonomousActionKey = actionKey
                Log.w(TAG, "[서버 통제권 상실 폴백] 로컬 스케줄에 따라 화면 켜기 및 '$targetFolderKey' 폴더 재생")

                SignagePrefs.setActiveFolderKey(ctx, targetFolderKey)
                SignagePrefs.setScreenOn(ctx, true)
                ctx.sendBroadcast(
                    Intent(WsClient.ACTION_POWER_STATE_CHANGED)
                        .setPackage(ctx.packageName)
                        .putExtra(WsClient.EXTRA_SCREEN_ON, true)
                        .putExtra(EXTRA_FOLDER_KEY, targetFolderKey)
                )

                LaunchProxyActivity.wakeAndLaunchPlayer(ctx, targetFolderKey)
            } else {
                // Keyed by minute, so the off step runs at most once per minute and only while the
                // screen is considered on.
                val actionKey = "$todayDateStr:OFF:$hhmmStr"
                if (isPhysicalOn && lastAutonomousActionKey != actionKey) {
                    lastAutonomousActionKey = actionKey
                    Log.w(TAG, "[서버 통제권 상실 폴백] 로컬 스케줄 종료 시간 도달 -> 자체 화면 끄기(절전)")

                    SignagePrefs.setScreenOn(ctx, false)
                    ctx.sendBroadcast(
                        Intent(WsClient.ACTION_POWER_STATE_CHANGED)
                            .setPackage(ctx.packageName)
                            .putExtra(WsClient.EXTRA_SCREEN_ON, false)
                    )
                }
            }
        }
    }

    const val ACTION_SWITCH_FOLDER = "kr.gartevo.signagetv.ACTION_SWITCH_FOLDER"
    /**
     * Carries the target folder key on the power-state broadcast sent by the on path.
     */
    const val EXTRA_FOLDER_KEY = "folder_key"
}
