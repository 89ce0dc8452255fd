/*
 * Keeps the signage device's settings in one private SharedPreferences file and derives readiness
 * checks from them. The permission helpers (battery optimization, accessibility service,
 * restricted settings) feed areMandatoryPermissionsGranted, which decides whether the
 * "server_schedule" control mode may be stored or returned. Server data comes in through
 * saveManifestJson, which stores the raw JSON and copies selected fields into their own keys
 * through the validating setters. parseFolders later rebuilds the folder and item lists from that
 * stored manifest. Writes use apply(), so later reads in the same process see the new values at
 * once while the disk write happens in the background.
 */
package kr.gartevo.signagetv

import android.app.AppOpsManager
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object SignagePrefs {
    private const val PREF_NAME = "signage_tv_prefs"
    const val FIXED_SERVER_URL: String = "https://display-hub.example"
    var serverHttpBase: String = FIXED_SERVER_URL
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    fun isBatteryOptIgnored(ctx: Context): Boolean {
        // A stored user confirmation and television UI mode both count as ignored without asking
        // PowerManager. If the PowerManager query throws, getOrDefault(true) also reports the
        // check as passed.
        if (isPermissionsConfirmedByUser(ctx)) return true
        val uiManager = ctx.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiManager != null && uiManager.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        return runCatching {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(ctx.packageName)
        }.getOrDefault(true)
    }
    fun isAccessibilityServiceReady(ctx: Context? = null): Boolean {
        // A live service instance is enough. Otherwise the enabled-services setting is searched by
        // substring, and a match on either the full component name or just the package name
        // counts. Null setting text becomes "", and any exception gives false.
        if (KeyInjectAccessibilityService.instance != null) return true
        if (ctx == null) return false
        return runCatching {
            val enabledServices = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: ""
            val componentName = ComponentName(ctx, KeyInjectAccessibilityService::class.java).flattenToString()
            enabledServices.contains(componentName) || enabledServices.contains(ctx.packageName)
        }.getOrDefault(false)
    }
    fun isAccessibilityRestrictedByAndroid14(ctx: Context): Boolean {
        // Below API 33 this always reports unrestricted. From API 33 on, any app-op mode other
        // than MODE_ALLOWED counts as restricted, and errors give false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        return runCatching {
            val ops = ctx.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = ops.unsafeCheckOpNoThrow("android:access_restricted_settings", android.os.Process.myUid(), ctx.packageName)
            mode != AppOpsManager.MODE_ALLOWED
        }.getOrDefault(false)
    }
    fun isPermissionsConfirmedByUser(ctx: Context): Boolean {
        val p = prefs(ctx)
        // Either of the two flags being true counts, and setPermissionsConfirmedByUser always
        // writes both keys with the same value.
        return p.getBoolean("permissions_confirmed_v26", false) || p.getBoolean("permissions_confirmed_v24", false)
    }
    fun setPermissionsConfirmedByUser(ctx: Context, confirmed: Boolean) {
        prefs(ctx).edit().putBoolean("permissions_confirmed_v26", confirmed).putBoolean("permissions_confirmed_v24", confirmed).apply()
    }
    fun areMandatoryPermissionsGranted(ctx: Context): Boolean {
        if (isPermissionsConfirmedByUser(ctx)) return true
        // A stored confirmation skips both live checks, so a confirmed device passes even if the
        // service is later disabled.
        return isBatteryOptIgnored(ctx) && isAccessibilityServiceReady(ctx)
    }
    fun getServerUrl(ctx: Context? = null): String = FIXED_SERVER_URL
    fun setServerUrl(ctx: Context, url: String) {
        prefs(ctx).edit().putString("server_url", FIXED_SERVER_URL).apply()
    }
    fun getDeviceId(ctx: Context): String {
        val p = prefs(ctx)
        var id = p.getString("device_id", null)
        // The id is created once and cached, so later calls return the stored value. For example,
        // an ANDROID_ID of "ABCDEF0123456789" gives "tv-23456789". A missing id, a blank id, or
        // the one excluded fixed value falls back to the first 8 hex characters of a random UUID.
        if (id.isNullOrBlank()) {
            val androidId = runCatching { Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull()
            id = if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
                "tv-" + androidId.takeLast(8).lowercase()
            } else {
                "tv-" + UUID.randomUUID().toString().replace("-", "").take(8).lowercase()
            }
            p.edit().putString("device_id", id).apply()
        }
        // id is non-null here because the blank branch always assigns it.
        return id!!
    }
    fun setDeviceId(ctx: Context, deviceId: String) {
        // If a trimmed blank value is stored, the next getDeviceId call regenerates the id,
        // because that call checks isNullOrBlank.
        prefs(ctx).edit().putString("device_id", deviceId.trim()).apply()
    }
    fun getOwnerEmail(ctx: Context): String = prefs(ctx).getString("owner_email", "") ?: ""
    fun setOwnerEmail(ctx: Context, email: String) {
        prefs(ctx).edit().putString("owner_email", email.trim().lowercase()).apply()
    }
    fun getPairingCode(ctx: Context): String = prefs(ctx).getString("pairing_code", "") ?: ""
    fun setPairingCode(ctx: Context, code: String) {
        prefs(ctx).edit().putString("pairing_code", code.trim()).apply()
    }
    fun isPaired(ctx: Context): Boolean {
        val p = prefs(ctx)
        // An explicit is_paired flag wins, even when false. Before the flag has ever been written,
        // a non-blank owner email counts as paired.
        return if (p.contains("is_paired")) {
            p.getBoolean("is_paired", false)
        } else {
            getOwnerEmail(ctx).isNotBlank()
        }
    }
    fun setPaired(ctx: Context, paired: Boolean) {
        prefs(ctx).edit().putBoolean("is_paired", paired).apply()
    }
    fun getDeviceName(ctx: Context): String = prefs(ctx).getString("device_name", "") ?: ""
    fun setDeviceName(ctx: Context, name: String) {
        prefs(ctx).edit().putString("device_name", name.trim()).apply()
    }
    fun getDeviceToken(ctx: Context): String = prefs(ctx).getString("device_token", "") ?: ""
    fun setDeviceToken(ctx: Context, token: String) {
        prefs(ctx).edit().putString("device_token", token.trim()).apply()
    }
    fun getTimezoneId(): String = runCatching { TimeZone.getDefault().id }.getOrDefault("Asia/Seoul")
    fun getControlMode(ctx: Context): String {
        val mode = prefs(ctx).getString("control_mode", "manual_remote") ?: "manual_remote"
        // The permission gate runs again on read, so a stored "server_schedule" is reported as
        // "manual_remote" while permissions are missing, without rewriting the stored value.
        if (mode == "server_schedule" && !areMandatoryPermissionsGranted(ctx)) return "manual_remote"
        return mode
    }
    fun setControlMode(ctx: Context, mode: String) {
        // The same gate applies on write, so "server_schedule" is stored as "manual_remote" when
        // permissions are not in place. Other mode strings are stored unchecked.
        val safeMode = if (mode == "server_schedule" && !areMandatoryPermissionsGranted(ctx)) "manual_remote" else mode
        prefs(ctx).edit().putString("control_mode", safeMode).apply()
    }
    fun getRotation(ctx: Context): Int = prefs(ctx).getInt("rotation", 0)
    fun setRotation(ctx: Context, degree: Int) {
        // Only the four right angles are accepted. For example, 45 or -90 is stored as 0.
        val safe = if (degree in listOf(0, 90, 180, 270)) degree else 0
        prefs(ctx).edit().putInt("rotation", safe).apply()
    }
    fun getScaleMode(ctx: Context): String = prefs(ctx).getString("scale_mode", "crop") ?: "crop"
    fun setScaleMode(ctx: Context, scaleMode: String) {
        prefs(ctx).edit().putString("scale_mode", scaleMode).apply()
    }
    fun getActiveFolderKey(ctx: Context): String = prefs(ctx).getString("active_folder_key", "default") ?: "default"
    fun setActiveFolderKey(ctx: Context, folderKey: String) {
        prefs(ctx).edit().putString("active_folder_key", folderKey).apply()
    }
    fun getDefaultImageSec(ctx: Context): Int = prefs(ctx).getInt("default_image_sec", 10)
    fun setDefaultImageSec(ctx: Context, sec: Int) {
        // Values are clamped, for example 1 becomes 3 and 5000 becomes 3600.
        prefs(ctx).edit().putInt("default_image_sec", sec.coerceIn(3, 3600)).apply()
    }
    fun isScreenOn(ctx: Context): Boolean = prefs(ctx).getBoolean("screen_on", true)
    fun setScreenOn(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("screen_on", on).apply()
    }
    fun saveManifestJson(ctx: Context, manifest: JSONObject) {
        // Only keys present in the manifest are copied, so missing keys keep their earlier stored
        // values. Each copied value passes through its setter's checks, including the control-mode
        // gate.
        prefs(ctx).edit().putString("manifest_json", manifest.toString()).apply()
        if (manifest.has("control_mode")) {
            val apiMode = manifest.optString("control_mode", "manual_remote")
            setControlMode(ctx, apiMode)
        }
        if (manifest.has("rotation")) setRotation(ctx, manifest.optInt("rotation", 0))
        if (manifest.has("scale_mode")) setScaleMode(ctx, manifest.optString("scale_mode", "crop"))
        if (manifest.has("active_folder_key")) setActiveFolderKey(ctx, manifest.optString("active_folder_key", "default"))
        if (manifest.has("default_image_duration_sec")) setDefaultImageSec(ctx, manifest.optInt("default_image_duration_sec", 10))
    }
    fun getManifestJson(ctx: Context): JSONObject? {
        val raw = prefs(ctx).getString("manifest_json", null) ?: return null
        // Malformed stored JSON yields null, the same as no stored manifest.
        return runCatching { JSONObject(raw) }.getOrNull()
    }
    fun saveScheduleJson(ctx: Context, schedule: JSONObject) {
        prefs(ctx).edit().putString("schedule_json", schedule.toString()).apply()
    }
    fun getScheduleJson(ctx: Context): JSONObject? {
        val raw = prefs(ctx).getString("schedule_json", null) ?: return null
        return runCatching { JSONObject(raw) }.getOrNull()
    }
    fun markServerContact(ctx: Context) {
        // Records wall-clock time in milliseconds. getLastServerContactMs returns 0 until the
        // first contact.
        prefs(ctx).edit().putLong("last_server_contact_ms", System.currentTimeMillis()).apply()
    }
    fun getLastServerContactMs(ctx: Context): Long = prefs(ctx).getLong("last_server_contact_ms", 0L)
    fun parseFolders(ctx: Context): List<FolderInfo> {
        // With no parseable manifest, three placeholder folders with empty item lists are
        // returned.
        val manifest = getManifestJson(ctx) ?: return listOf(FolderInfo("default", "기본 폴더", "filename_asc", emptyList()), FolderInfo("lunch", "점심 메뉴 폴더", "filename_asc", emptyList()), FolderInfo("dinner", "저녁 메뉴 폴더", "filename_asc", emptyList()))
        // Items without duration_sec use the manifest-level default, or else the stored default.
        // This value is not clamped here.
        val defaultSec = manifest.optInt("default_image_duration_sec", getDefaultImageSec(ctx))
        val folderArray = manifest.optJSONArray("folders") ?: JSONArray()
        val out = mutableListOf<FolderInfo>()
        for (fi in 0 until folderArray.length()) {
            // Entries that are not JSON objects are skipped, for both folders and items.
            val obj = folderArray.optJSONObject(fi) ?: continue
            val key = obj.optString("folder_key", "default")
            val name = obj.optString("folder_name", key)
            val sortMode = obj.optString("sort_mode", "filename_asc")
            val itemArray = obj.optJSONArray("items") ?: JSONArray()
            val items = mutableListOf<PlayableItem>()
            for (ii in 0 until itemArray.length()) {
                val itemObj = itemArray.optJSONObject(ii) ?: continue
                // sort_order defaults to the 1-based array position, so under custom sorting,
                // items without it keep their array order relative to each other. Disabled items
                // stay in the list.
                items.add(PlayableItem(fileId = itemObj.optString("file_id"), filename = itemObj.optString("filename"), mimeType = itemObj.optString("mime_type", "image/jpeg"), md5Checksum = itemObj.optString("md5_checksum", ""), durationSec = itemObj.optInt("duration_sec", defaultSec), sortOrder = itemObj.optInt("sort_order", ii + 1), enabled = itemObj.optBoolean("enabled", true), downloadUrl = itemObj.optString("download_url", "")))
            }
            // "custom" sorts by sortOrder and breaks ties by exact filename. Every other mode
            // sorts ascending by lowercased filename, so "b.jpg", "A.jpg" becomes "A.jpg",
            // "b.jpg".
            val sortedItems = if (sortMode == "custom") items.sortedWith(compareBy({ it.sortOrder }, { it.filename })) else items.sortedBy { it.filename.lowercase() }
            out.add(FolderInfo(folderKey = key, name = name, sortMode = sortMode, items = sortedItems))
        }
        return out
    }
}
