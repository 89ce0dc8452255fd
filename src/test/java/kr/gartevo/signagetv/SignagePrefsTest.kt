package kr.gartevo.signagetv

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignagePrefsTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun serverScheduleIsDowngradedOnWriteAndOnReadWithoutPermissions() {
        SignagePrefs.setControlMode(ctx, "server_schedule")
        SignagePrefs.setPermissionsConfirmedByUser(ctx, true)
        assertEquals("manual_remote", SignagePrefs.getControlMode(ctx))

        SignagePrefs.setControlMode(ctx, "server_schedule")
        assertEquals("server_schedule", SignagePrefs.getControlMode(ctx))
        SignagePrefs.setPermissionsConfirmedByUser(ctx, false)
        assertEquals("manual_remote", SignagePrefs.getControlMode(ctx))
    }

    @Test
    fun manifestValuesAreClampedThroughTheSetters() {
        SignagePrefs.setRotation(ctx, 270)
        assertEquals(270, SignagePrefs.getRotation(ctx))
        SignagePrefs.saveManifestJson(ctx, JSONObject().put("rotation", 45).put("default_image_duration_sec", 7200))
        assertEquals(0, SignagePrefs.getRotation(ctx))
        assertEquals(3600, SignagePrefs.getDefaultImageSec(ctx))
        SignagePrefs.setDefaultImageSec(ctx, 1)
        assertEquals(3, SignagePrefs.getDefaultImageSec(ctx))
    }

    @Test
    fun pairedFollowsOwnerEmailUntilTheFlagIsWritten() {
        assertFalse(SignagePrefs.isPaired(ctx))
        SignagePrefs.setOwnerEmail(ctx, " Boss@Shop.KR ")
        assertEquals("boss@shop.kr", SignagePrefs.getOwnerEmail(ctx))
        assertTrue(SignagePrefs.isPaired(ctx))
        SignagePrefs.setPaired(ctx, false)
        assertFalse(SignagePrefs.isPaired(ctx))
    }

    @Test
    fun parseFoldersSortsCustomByOrderAndOthersByNameWithDefaults() {
        assertEquals(listOf("default", "lunch", "dinner"), SignagePrefs.parseFolders(ctx).map { it.folderKey })

        SignagePrefs.saveManifestJson(ctx, JSONObject("""{"default_image_duration_sec": 7, "folders": [
            {"folder_key": "menu", "sort_mode": "custom", "items": [
                {"filename": "c.png", "sort_order": 2}, {"filename": "b.png", "sort_order": 1}, {"filename": "a.png", "sort_order": 2}]},
            {"folder_key": "ads", "items": [
                {"filename": "b.png", "sort_order": 1}, {"filename": "A.png", "sort_order": 9}, {"filename": "c.png"}]}]}"""))

        val (menu, ads) = SignagePrefs.parseFolders(ctx)
        assertEquals(listOf("b.png", "a.png", "c.png"), menu.items.map { it.filename })
        assertEquals(listOf("A.png", "b.png", "c.png"), ads.items.map { it.filename })
        assertEquals("ads", ads.name)
        assertEquals("filename_asc", ads.sortMode)
        val c = ads.items.last()
        assertEquals(listOf("image/jpeg", "", "", 3), listOf(c.mimeType, c.md5Checksum, c.downloadUrl, c.sortOrder))
        assertEquals(7, c.durationSec)
        assertTrue(c.enabled)
    }
}
