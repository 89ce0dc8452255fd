/*
 * Menu action that opens the player activity's device information dialog.
 */
package kr.gartevo.signagetv

class ShowDeviceInfoAction(private val activity: SignagePlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.showDeviceInfoDialog()
    }
}
