/*
 * Steps the stored rotation through 0, 90, 270 and 180, reapplies the canvas, reports state to any
 * active server client, refreshes the OSD text and confirms with a toast.
 */
package kr.gartevo.signagetv

import android.widget.Toast

class RotateDisplayAction(private val activity: SignagePlayerActivity) : () -> Unit {
    override fun invoke() {
        // 0 -> 90 -> 270 -> 180 -> 0 순환
        val currentRot = SignagePrefs.getRotation(activity)
        // Any other stored value, 180 included, returns to 0.
        val nextRot = when (currentRot) {
            0 -> 90
            90 -> 270
            270 -> 180
            else -> 0
        }
        SignagePrefs.setRotation(activity, nextRot)
        activity.applyCanvasRotationAndScale()
        WsClient.activeInstance?.sendStateReport("remote_osd")
        activity.updateDisplayButtonsText()
        activity.updateOsdStatusTextOnly()
        Toast.makeText(activity, "화면 회전: ${nextRot}° 적용됨", Toast.LENGTH_SHORT).show()
    }
}
