/*
 * Reloads the playlist and playback, then refreshes the OSD menu, posting both steps to the UI
 * thread.
 */
package kr.gartevo.signagetv

class ReloadPlaylistAction(private val activity: SignagePlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread {
            activity.reloadPlaylistAndPlay()
            activity.refreshOsdMenu()
        }
    }
}
