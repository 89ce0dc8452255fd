/*
 * Tests LocalCacheSyncManager against a MockWebServer whose response body for any path is that
 * path without its leading slash plus "-bytes", so each item's checksum matches what the server
 * sends. The first test covers downloading missing files, replacing changed ones, deleting stale
 * ones, refusing a folder key that climbs out of the cache directory, and making no requests or
 * broadcasts on a repeat sync. The second test covers which items count as playable.
 */
package kr.gartevo.signagetv

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocalCacheSyncManagerTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Example: a request for /a.png gets the body "a.png-bytes".
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(request.path!!.removePrefix("/") + "-bytes")
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Lowercase hex MD5 of the text, two digits per byte.
     */
    private fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * The checksum is computed over the exact body the server will return for this file name.
     */
    private fun item(id: String, name: String, enabled: Boolean = true) = JSONObject().put("file_id", id).put("filename", name)
        .put("md5_checksum", md5("$name-bytes")).put("download_url", server.url("/$name").toString()).put("enabled", enabled)

    private fun saveFolders(vararg folders: Pair<String, List<JSONObject>>) = SignagePrefs.saveManifestJson(ctx, JSONObject().put("folders",
        JSONArray(folders.map { (key, items) -> JSONObject().put("folder_key", key).put("items", JSONArray(items)) })))

    /**
     * Counts the playlist-updated broadcasts that Robolectric has recorded so far.
     */
    private fun playlistUpdates() = shadowOf(ctx).broadcastIntents.count { it.action == LocalCacheSyncManager.ACTION_PLAYLIST_UPDATED }

    @Test
    fun syncDownloadsMissingAndChangedFilesDeletesStaleOnesAndSkipsEscapingKeys() {
        saveFolders("default" to listOf(item("1", "a.png"), item("2", "b.png")), "../escape" to listOf(item("3", "c.png")))
        val dir = LocalCacheSyncManager.getFolderCacheDir(ctx, "default")
        // Cached files are named <file_id>_<filename>. This one exists with the wrong content, so
        // the sync must download it again.
        File(dir, "2_b.png").writeText("old content")
        // Matches no manifest item, so the sync must delete it.
        File(dir, "9_gone.png").writeText("stale")

        runBlocking { LocalCacheSyncManager.syncAllFolders(ctx) }
        assertEquals("a.png-bytes", File(dir, "1_a.png").readText())
        assertEquals("b.png-bytes", File(dir, "2_b.png").readText())
        assertFalse(File(dir, "9_gone.png").exists())
        assertFalse(File(ctx.filesDir, "escape").exists())
        // Only a.png and b.png are fetched; c.png, which belongs to the escaping key, is never
        // requested.
        assertEquals(2, server.requestCount)
        assertEquals(1, playlistUpdates())

        // Every file now matches its checksum, so a second sync must send no requests and no
        // broadcast.
        runBlocking { LocalCacheSyncManager.syncAllFolders(ctx) }
        assertEquals(2, server.requestCount)
        assertEquals(1, playlistUpdates())
    }

    @Test
    fun playableItemsComeFromCachedEnabledItemsElseAScanElseTheFirstFolder() {
        saveFolders("default" to listOf(item("1", "a.png"), item("2", "b.png", enabled = false), item("3", "c.png")),
            "lunch" to listOf(item("4", "d.png")))
        val dir = LocalCacheSyncManager.getFolderCacheDir(ctx, "default")
        File(dir, "1_a.png").writeText("a")
        // b.png is cached but disabled, and c.png is enabled but not cached.
        File(dir, "2_b.png").writeText("b")

        val items = LocalCacheSyncManager.getPlayableItemsForFolder(ctx, "default")
        assertEquals(listOf(File(dir, "1_a.png").absolutePath), items.map { it.localFilePath })
        // An unknown folder key yields the same items as the first folder, "default".
        assertEquals(items, LocalCacheSyncManager.getPlayableItemsForFolder(ctx, "unknown"))

        val lunch = LocalCacheSyncManager.getFolderCacheDir(ctx, "lunch")
        // None of lunch's manifest items is cached, so the result comes from scanning the
        // directory. The .tmp file is excluded. The expected values are image/jpeg and 10 s for
        // the png, and video/mp4 and 0 s for the mp4.
        File(lunch, "b.mp4").writeText("v")
        File(lunch, "A.png").writeText("i")
        File(lunch, "x.tmp").writeText("partial")
        val scanned = LocalCacheSyncManager.getPlayableItemsForFolder(ctx, "lunch")
        assertEquals(listOf("A.png" to "image/jpeg", "b.mp4" to "video/mp4"), scanned.map { it.filename to it.mimeType })
        assertEquals(listOf(10, 0), scanned.map { it.durationSec })
    }
}
