/*
 * Provides a lazily created singleton whose calls are guarded by CrashShieldHandler. When
 * isObjectCrashing reports true, or when a call throws, getInstance returns null and the setter
 * does nothing, so callers must accept null.
 */
package com.facebook.login;

import android.net.Uri;

import com.facebook.internal.instrument.crashshield.CrashShieldHandler;

public class DeviceLoginManager extends LoginManager {
  public Uri deviceRedirectUri;
  public static volatile DeviceLoginManager instance;

  public static DeviceLoginManager getInstance() {
    if (CrashShieldHandler.isObjectCrashing(DeviceLoginManager.class)) {
      return null;
    }
    try {
      // Double-checked locking: because the field is volatile, an instance published inside the
      // lock is visible to threads that skip the lock.
      if (instance == null) {
        synchronized (DeviceLoginManager.class) {
          if (instance == null) {
            DeviceLoginManager.instance = new DeviceLoginManager();
          }
        }
      }
      return instance;
    } catch (Throwable th) {
      CrashShieldHandler.handleThrowable(th, DeviceLoginManager.class);
      return null;
    }
  }

  public void setDeviceRedirectUri(Uri uri) {
    if (CrashShieldHandler.isObjectCrashing(this)) {
      return;
    }
    try {
      this.deviceRedirectUri = uri;
    } catch (Throwable th) {
      CrashShieldHandler.handleThrowable(th, this);
    }
  }

}
