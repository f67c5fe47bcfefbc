/*
 * Dagger subcomponent that fills the injected fields of the splash and settings activities.
 */
package components;

import co.valmera.app.ui.common.settings.SettingsActivity;
import co.valmera.app.ui.common.splash.KSplashActivity;
import dagger.Subcomponent;

@Subcomponent
public interface ActivityComponent {
    void inject(KSplashActivity activity);

    void inject(SettingsActivity activity);
}
