/*
 * Holds one playlist media entry's metadata and download URL; localFilePath defaults to an empty
 * string when omitted.
 */
package kr.gartevo.signagetv

data class PlayableItem(
    val fileId: String,
    val filename: String,
    val mimeType: String,
    val md5Checksum: String,
    val durationSec: Int,
    val sortOrder: Int,
    val enabled: Boolean,
    val downloadUrl: String,
    val localFilePath: String = ""
)
