package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import co.valmera.app.R

class ActivitySplashBinding(val root: View, val ivLogo: ImageView, val splashContainer: View) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding {
            val root = inflater.inflate(R.layout.activity_splash, null, false)
            return ActivitySplashBinding(root, root.findViewById(R.id.iv_logo), root.findViewById(R.id.splash_container))
        }
    }
}
