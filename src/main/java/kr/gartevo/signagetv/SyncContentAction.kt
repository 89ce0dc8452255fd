/*
 * Shows a localized toast announcing the sync, then starts the player activity's asynchronous
 * bootstrap from the server.
 */
package kr.gartevo.signagetv

import android.widget.Toast

class SyncContentAction(private val activity: SignagePlayerActivity) : () -> Unit {
    override fun invoke() {
        Toast.makeText(
            activity,
            SignagePlayerActivity.loc("서버 컨텐츠 및 캐시 동기화를 시작합니다...", "Syncing content and cache from server..."),
            Toast.LENGTH_SHORT
        ).show()
        activity.bootstrapFromServerAsync()
    }
}
