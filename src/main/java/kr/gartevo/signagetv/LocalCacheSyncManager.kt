/*
 * Keeps a per-folder on-disk media cache in line with the folder list from SignagePrefs, then
 * turns that cache into playback items. syncAllFolders goes through each folder's items and
 * downloads any file that is missing or fails its MD5 check. It then deletes files the list no
 * longer names and broadcasts ACTION_PLAYLIST_UPDATED if anything changed.
 * getPlayableItemsForFolder reads the same folder list and finds cached files by the same
 * "fileId_name" naming, falling back to a plain directory scan. getFolderCacheDir and isWithin
 * keep every resolved path under filesDir/signage_cache.
 */
package kr.gartevo.signagetv

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 로컬 캐시 동기화 관리자.
 * 서버 플레이리스트 기준으로 누락/MD5 불일치 콘텐츠를 다운로드하고
 * 목록에 없는 캐시 파일을 정리합니다.
 *
 * - 폴더 키(folderKey) → 캐시 서브디렉토리로 매핑
 * - 폴더별 독립 동기화 및 Playlist 재생
 */
object LocalCacheSyncManager {

    private const val TAG = "LocalCacheSync"
    const val ACTION_PLAYLIST_UPDATED = "kr.gartevo.signagetv.ACTION_PLAYLIST_UPDATED"

    /**
     * Shared by all downloads. The long read timeout allows for large media. Calls use blocking
     * execute(), so they must run off the main thread, which is why syncAllFolders switches to
     * Dispatchers.IO.
     */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** 폴더별 서브 캐시 디렉토리 (folderKey로 구분) */
    fun getFolderCacheDir(ctx: Context, folderKey: String): File {
        val base = File(ctx.filesDir, "signage_cache")
        val dir = File(ctx.filesDir, "signage_cache/$folderKey")
        // A key resolving to the base itself is allowed. Any key whose canonical path leaves the
        // base is rejected: "../other" resolves to filesDir/other and throws.
        if (dir.canonicalPath != base.canonicalPath && !isWithin(base, dir)) {
            throw IllegalArgumentException("Invalid folder key: $folderKey")
        }
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /** target이 base 디렉토리 하위에 위치하는지 확인 */
    private fun isWithin(base: File, target: File): Boolean {
        val basePath = base.canonicalPath
        // The separator is appended so a sibling such as "signage_cache2" is not treated as inside
        // "signage_cache".
        return target.canonicalPath.startsWith(basePath + File.separator)
    }

    /**
     * 모든 폴더의 콘텐츠를 동기화합니다.
     * FolderInfo 배열에서 각 폴더별로 독립 다운로드.
     */
    suspend fun syncAllFolders(ctx: Context, onComplete: (() -> Unit)? = null) = withContext(Dispatchers.IO) {
        val folders = SignagePrefs.parseFolders(ctx)
        val baseUrl = SignagePrefs.getServerUrl(ctx).trimEnd('/')
        // Set by any successful download or any deletion, and decides whether the broadcast is
        // sent.
        var anyUpdated = false

        for (folder in folders) {
            // A rejected folder key skips only that folder; the others are still synced.
            val cacheDir = try {
                getFolderCacheDir(ctx, folder.folderKey)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "폴더 건너뜀 (${folder.folderKey}): ${e.message}")
                continue
            }
            val validIds = mutableSetOf<String>()

            for (item in folder.items) {
                // File(...).name drops any directory part of the server filename, so fileId 7 with
                // "a/b.jpg" becomes "7_b.jpg". It goes into validIds even if the path check below
                // fails.
                val uniqueFilename = "${item.fileId}_${File(item.filename).name}"
                validIds.add(uniqueFilename)
                val cachedFile = File(cacheDir, uniqueFilename)
                if (!isWithin(cacheDir, cachedFile)) {
                    Log.w(TAG, "잘못된 파일 경로 건너뜀: ${item.fileId}")
                    continue
                }

                // 이미 존재하고 MD5가 없거나 일치 = 다운로드 불필요
                if (cachedFile.exists() && (item.md5Checksum.isEmpty() ||
                    computeMd5(cachedFile) == item.md5Checksum)) {
                    continue
                }

                if (item.downloadUrl.isNotEmpty()) {
                    try {
                        val fullUrl = if (item.downloadUrl.startsWith("http")) item.downloadUrl
                                      else "$baseUrl${item.downloadUrl}"
                        val request = Request.Builder().url(fullUrl).build()
                        downloadClient.newCall(request).execute().use { response ->
                            if (response.isSuccessful) {
                                // The body is written to a ".tmp" sibling and renamed only if it
                                // is non-empty, so an interrupted or empty download never replaces
                                // the cached file.
                                val tempFile = File(cacheDir, "$uniqueFilename.tmp")
                                response.body?.byteStream()?.use { input ->
                                    FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                                }
                                if (tempFile.exists() && tempFile.length() > 0) {
                                    tempFile.renameTo(cachedFile)
                                    anyUpdated = true
                                    Log.i(TAG, "캐시 다운로드 완료: [${folder.folderKey}] ${item.filename}")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "파일 다운로드 실패 (${item.filename}): ${e.message}")
                    }
                }
            }

            // 서버 목록에 없는 구형 캐시 삭제
            cacheDir.listFiles()?.forEach { file ->
                if (file.isFile && !file.name.endsWith(".tmp") && file.name !in validIds) {
                    file.delete(); anyUpdated = true
                }
            }
        }

        if (anyUpdated) {
            // setPackage limits delivery to receivers in this app.
            ctx.sendBroadcast(
                Intent(ACTION_PLAYLIST_UPDATED).setPackage(ctx.packageName)
            )
        }
        // Invoked on the IO dispatcher, after the broadcast.
        onComplete?.invoke()
    }

    /**
     * 특정 폴더의 캐시 파일을 PlayableItem 목록으로 반환합니다.
     */
    fun getPlayableItemsForFolder(ctx: Context, folderKey: String): List<PlayableItem> {
        val folders = SignagePrefs.parseFolders(ctx)
        // An unknown key falls back to the first folder; with no folders at all, the given key is
        // used as is.
        val folder = folders.find { it.folderKey == folderKey } ?: folders.firstOrNull()
        val targetFolderKey = folder?.folderKey ?: folderKey
        val cacheDir = try {
            getFolderCacheDir(ctx, targetFolderKey)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "폴더 조회 실패 ($targetFolderKey): ${e.message}")
            return emptyList()
        }
        val defaultImgSec = SignagePrefs.getDefaultImageSec(ctx)

        // 서버 folder.items 기반 매핑 우선, 없으면 로컬 파일 직접 스캔
        if (folder != null && folder.items.isNotEmpty()) {
            // Only enabled items whose cached file exists and is non-empty are kept, in
            // folder.items order, with localFilePath set to the cached file.
            val resolved = folder.items.filter { it.enabled }.mapNotNull { item ->
                val uniqueFilename = "${item.fileId}_${File(item.filename).name}"
                val cachedFile = File(cacheDir, uniqueFilename)
                if (isWithin(cacheDir, cachedFile) && cachedFile.exists() && cachedFile.length() > 0)
                    item.copy(localFilePath = cachedFile.absolutePath)
                else null
            }
            // If no listed item is cached yet, control falls through to the directory scan.
            if (resolved.isNotEmpty()) return resolved
        }

        // 로컬 파일 직접 스캔 Fallback
        return cacheDir.listFiles()
            ?.filter { it.isFile && !it.name.endsWith(".tmp") }
            ?.sortedBy { it.name.lowercase() }
            ?.mapIndexed { idx, file ->
                val isVideo = file.name.lowercase().let {
                    it.endsWith(".mp4") || it.endsWith(".webm") || it.endsWith(".mkv") || it.endsWith(".mov")
                }
                PlayableItem(
                    file.name, file.name,
                    if (isVideo) "video/mp4" else "image/jpeg", "",
                    if (isVideo) 0 else defaultImgSec,
                    idx + 1, true, "", file.absolutePath
                )
            } ?: emptyList()
    }

    /** MD5 체크섬 계산 */
    private fun computeMd5(file: File): String {
        return try {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buffer = ByteArray(16384)
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    digest.update(buffer, 0, bytesRead)
                }
            }
            digest.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) { "" }
    }
}
