/*
 * Org settings response in which data is null when absent. Its OrgSettings fields line up with the
 * parameters of LoginLandingActivity.openLoginLanding.
 */
package co.valmera.app.data.model.splash

class OrgSettingsResponse(val data: OrgSettings?) {

    class OrgSettings(
        val deviceCountry: String?,
        val loginType: Int,
        val toShowAlternateOption: Int,
        val isRetryViaCallEnabled: Int,
        val isMobileVerificationRequired: Int,
        val isParentLoginAvailable: Int,
        val isManualOTP: Int,
        val guestLoginEnabled: Int,
        val isSingleImageEnabled: Int
    )
}
