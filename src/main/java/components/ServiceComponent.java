/*
 * Dagger component for two services. Its dependency on AppComponent lets its bindings use what
 * AppComponent exposes, such as DataManager, alongside ServiceModule.
 */
package components;

import co.valmera.app.cloudmessaging.handle.FcmMessagingService;
import co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.SendNewNoticeService;
import dagger.Component;
import modules.ServiceModule;

@Component(dependencies = AppComponent.class, modules = ServiceModule.class)
public interface ServiceComponent {
    void inject(SendNewNoticeService service);

    void inject(FcmMessagingService service);
}
