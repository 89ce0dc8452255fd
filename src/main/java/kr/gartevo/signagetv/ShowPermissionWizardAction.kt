/*
 * Opens the player activity's permission onboarding wizard, passing false.
 */
package kr.gartevo.signagetv

class ShowPermissionWizardAction(private val activity: SignagePlayerActivity) : () -> Unit {
    override fun invoke() {
        activity.showOnboardingPermissionWizard(false)
    }
}
