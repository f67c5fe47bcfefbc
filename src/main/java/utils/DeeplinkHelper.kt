package utils

import android.content.Context
import android.content.Intent
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.ui.common.splash.KSplashActivity
import co.valmera.app.ui.parent.home.ParentHomeActivity
import co.valmera.app.ui.student.home.StudentHomeActivity
import co.valmera.app.ui.tutor.grow.common.MarketingCollateralActivity
import co.valmera.app.ui.tutor.home.HomeActivity

/** Opens the screen a deeplink names; a screen it does not know opens the user's home. */
object DeeplinkHelper {
    fun openDeeplink(context: Context, deeplink: DeeplinkModel, userType: Int) {
        val intent = when (deeplink.screen) {
            "UTIL_LOGIN_REGISTRATION" -> Intent(context, KSplashActivity::class.java)
                .putExtra("IS_SIGN_UP_CLICKED_GUEST_LOGIN", true)
            "SCREEN_MARKETING_COLLATERAL" -> Intent(context, MarketingCollateralActivity::class.java)
                .putExtra("PARAM_SCREEN_POSITION", deeplink.paramOne)
                .putExtra("PARAM_CATEGORY_INFO", deeplink.paramTwo)
            else -> Intent(context, when (userType) {
                Constants.UserType.STUDENT.value -> StudentHomeActivity::class.java
                Constants.UserType.PARENT.value -> ParentHomeActivity::class.java
                else -> HomeActivity::class.java
            })
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
