/*
 * Root Dagger graph built from AppModule; it exposes DataManager and creates activity
 * subcomponents.
 */
package components;

import dagger.Component;
import data.DataManager;
import modules.AppModule;

@Component(modules = AppModule.class)
public interface AppComponent {
    DataManager dataManager();

    ActivityComponent activityComponent();
}
