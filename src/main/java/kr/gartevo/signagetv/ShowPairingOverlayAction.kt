/*
 * Hides the OSD menu first, then shows the pairing overlay on the player activity.
 */
package kr.gartevo.signagetv

class ShowPairingOverlayAction(private val activity: SignagePlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.hideOsdMenuSafely()
        activity.showPairingOverlay(true)
    }
}
