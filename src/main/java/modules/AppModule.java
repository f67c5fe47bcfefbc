package modules;

import android.app.Application;

import dagger.Module;
import dagger.Provides;
import data.DataManager;

/** Holds the app-wide objects: one DataManager for the whole process. */
@Module
public class AppModule {
    private final DataManager dataManager;

    public AppModule(Application application) {
        dataManager = new DataManager(application);
    }

    @Provides
    DataManager provideDataManager() {
        return dataManager;
    }
}
