/*
 * Tests ScheduleFallbackManager.evaluateIfServerControlLost against stored prefs and reads its
 * effects from Robolectric's recorded broadcasts and started activities. serverSchedule sets up
 * the state the manager needs before it acts: confirmed permissions, server_schedule mode and a
 * schedule with a 90 s grace period. The tests cover the cases that must do nothing, an entry
 * matching now that turns the screen on and launches the proxy with its folder, and the case where
 * nothing matches and the screen turns off.
 */
package kr.gartevo.signagetv

import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScheduleFallbackManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val now = Calendar.getInstance()
    /**
     * Converts Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7. For example, Monday (2)
     * becomes 1 and Sunday (1) becomes 7.
     */
    private val todayIso = if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) 7 else now.get(Calendar.DAY_OF_WEEK) - 1

    /**
     * By default the entry spans the whole day; days_of_week is added only when days are given.
     */
    private fun entry(folder: String, start: String = "00:00", end: String = "24:00", days: List<Int>? = null) =
        JSONObject().put("folder_key", folder).put("start_time", start).put("end_time", end)
            .also { if (days != null) it.put("days_of_week", JSONArray(days)) }

    private fun serverSchedule(vararg entries: JSONObject) {
        SignagePrefs.setPermissionsConfirmedByUser(ctx, true)
        SignagePrefs.setControlMode(ctx, "server_schedule")
        SignagePrefs.saveScheduleJson(ctx, JSONObject().put("fallback_grace_sec", 90).put("entries", JSONArray(entries)))
    }

    private fun powerBroadcasts() = shadowOf(ctx).broadcastIntents.filter { it.action == WsClient.ACTION_POWER_STATE_CHANGED }

    @Test
    fun nothingHappensInManualModeWithoutPermissionsWhileConnectedOrWithinGrace() {
        // Each call below leaves exactly one guard blocking: manual mode, unconfirmed permissions,
        // a live connection, and finally a server contact within the grace period.
        serverSchedule(entry("lunch"))
        SignagePrefs.setControlMode(ctx, "manual_remote")
        ScheduleFallbackManager.evaluateIfServerControlLost(ctx, false)

        SignagePrefs.setControlMode(ctx, "server_schedule")
        SignagePrefs.setPermissionsConfirmedByUser(ctx, false)
        ScheduleFallbackManager.evaluateIfServerControlLost(ctx, false)

        SignagePrefs.setPermissionsConfirmedByUser(ctx, true)
        ScheduleFallbackManager.evaluateIfServerControlLost(ctx, true)
        SignagePrefs.markServerContact(ctx)
        ScheduleFallbackManager.evaluateIfServerControlLost(ctx, false)

        assertEquals("default", SignagePrefs.getActiveFolderKey(ctx))
        assertTrue(powerBroadcasts().isEmpty())
        assertNull(shadowOf(ctx).nextStartedActivity)
    }

    @Test
    fun matchingEntryTurnsTheScreenOnWithItsFolderAndLaunchesThePlayer() {
        serverSchedule(entry("dinner", days = listOf(todayIso)))
        // The screen starts off so that the expected on-broadcast is a real change.
        SignagePrefs.setScreenOn(ctx, false)
        ScheduleFallbackManager.evaluateIfServerControlLost(ctx, false)

        assertEquals("dinner", SignagePrefs.getActiveFolderKey(ctx))
        assertTrue(SignagePrefs.isScreenOn(ctx))
        val broadcast = powerBroadcasts().single()
        assertTrue(broadcast.getBooleanExtra(WsClient.EXTRA_SCREEN_ON, false))
        assertEquals("dinner", broadcast.getStringExtra(ScheduleFallbackManager.EXTRA_FOLDER_KEY))
        val started = shadowOf(ctx).nextStartedActivity
        assertEquals(LaunchProxyActivity::class.java.name, started.component?.className)
        assertEquals("dinner", started.getStringExtra(ScheduleFallbackManager.EXTRA_FOLDER_KEY))
    }

    @Test
    fun noEntryForThisDayOrMinuteTurnsTheScreenOff() {
        val hhmm = String.format("%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        // The first entry is for tomorrow (for example 7 becomes 1). The second ends at the
        // current minute. The test expects neither to match now.
        serverSchedule(entry("lunch", days = listOf(todayIso % 7 + 1)), entry("lunch", end = hhmm))
        ScheduleFallbackManager.evaluateIfServerControlLost(ctx, false)

        assertFalse(SignagePrefs.isScreenOn(ctx))
        assertFalse(powerBroadcasts().single().getBooleanExtra(WsClient.EXTRA_SCREEN_ON, true))
        // Turning the screen off must not launch the player.
        assertNull(shadowOf(ctx).nextStartedActivity)
    }
}
