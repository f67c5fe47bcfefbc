/*
 * Sets up the process: onCreate fills the static context and instance, builds the dependency graph
 * from AppModule, and subscribes to the bus so that an UnauthenticatedEvent sent anywhere opens
 * the settings screen in its logout mode. Other code reaches the data layer, the bus and the
 * shared map through getInstance, which returns null until onCreate has run.
 */
package co.valmera.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import java.util.HashMap;

import co.valmera.app.ui.common.settings.SettingsActivity;
import components.AppComponent;
import components.DaggerAppComponent;
import data.DataManager;
import data.UnauthenticatedEvent;
import modules.AppModule;

public class ValmeraApplication extends Application implements Configuration.Provider {

    public static Context context;
    public static boolean bottomTabsEnabled = true;
    private static ValmeraApplication instance;

    private AppComponent appComponent;
    private final HashMap<String, Object> appData = new HashMap<>();
    private final RxBus rxBus = new RxBus();

    public static ValmeraApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        appComponent = DaggerAppComponent.builder().appModule(new AppModule(this)).build();
        // A session the backend no longer accepts ends through the settings screen's logout path.
        rxBus.subscribe(event -> {
            if (event instanceof UnauthenticatedEvent) {
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra("PARAM_LOG_OUT", true);
                // The start comes from the application rather than an activity, and Android
                // requires NEW_TASK for that.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public DataManager getDataManager() {
        return appComponent.dataManager();
    }

    /**
     * Every caller gets the same live map, so a change made by one caller is seen by all.
     */
    public HashMap<String, Object> getAppData() {
        return appData;
    }

    public RxBus getRxBus() {
        return rxBus;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // A default WorkManager setup with no custom options.
        return new Configuration.Builder().build();
    }
}
