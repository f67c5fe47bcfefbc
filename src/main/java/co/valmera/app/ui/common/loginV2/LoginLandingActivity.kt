/*
 * A single static entry point builds the start intent. Each login option goes under its own PARAM_
 * key, and these key names are the contract with whatever reads the extras.
 */
package co.valmera.app.ui.common.loginV2

import android.content.Context
import android.content.Intent
import co.valmera.app.ui.base.BaseActivity

/** The login landing screen; it opens with the org's login options as extras. */
class LoginLandingActivity : BaseActivity() {
    companion object {
        fun openLoginLanding(
            context: Context, loginType: Int, toShowAlternateOption: Int, isRetryViaCallEnabled: Int,
            isMobileVerificationRequired: Int, isParentLoginAvailable: Int, countryCode: String?,
            isManualOTP: Int, guestLoginEnabled: Int, isSingleImageEnabled: Int
        ) {
            // The Int options are stored as int extras, so a reader must use getIntExtra.
            // countryCode alone is a String and may be null, in which case getStringExtra returns
            // null.
            context.startActivity(
                Intent(context, LoginLandingActivity::class.java)
                    .putExtra("PARAM_LOGIN_TYPE", loginType)
                    .putExtra("PARAM_SHOW_ALTERNATE_OPTION", toShowAlternateOption)
                    .putExtra("PARAM_RETRY_VIA_CALL", isRetryViaCallEnabled)
                    .putExtra("PARAM_MOBILE_VERIFICATION", isMobileVerificationRequired)
                    .putExtra("PARAM_PARENT_LOGIN", isParentLoginAvailable)
                    .putExtra("PARAM_COUNTRY_CODE", countryCode)
                    .putExtra("PARAM_MANUAL_OTP", isManualOTP)
                    .putExtra("PARAM_GUEST_LOGIN", guestLoginEnabled)
                    .putExtra("PARAM_SINGLE_IMAGE", isSingleImageEnabled)
            )
        }
    }
}
