/*
 * Advances the stored scale mode one step, reapplies it to the canvas, reports state if a server
 * client is active, and refreshes the OSD text.
 */
package kr.gartevo.signagetv

class CycleScaleModeAction(private val activity: SignagePlayerActivity) : () -> Unit {
    override fun invoke() {
        // crop -> fit -> stretch -> crop 순환
        val currentScale = SignagePrefs.getScaleMode(activity)
        // Any other stored value, stretch included, falls back to crop.
        val nextScale = when (currentScale) {
            "crop" -> "fit"
            "fit" -> "stretch"
            else -> "crop"
        }
        SignagePrefs.setScaleMode(activity, nextScale)
        activity.applyCanvasRotationAndScale()
        WsClient.activeInstance?.sendStateReport("remote_osd")
        activity.updateDisplayButtonsText()
        activity.updateOsdStatusTextOnly()
    }
}
