package kr.gartevo.signagetv

/**
 * One folder of the manifest; its items are already sorted by the folder's sortMode.
 */
data class FolderInfo(
    val folderKey: String,
    val name: String,
    val sortMode: String,
    val items: List<PlayableItem>
)
