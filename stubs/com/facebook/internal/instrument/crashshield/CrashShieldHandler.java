// Stand-in for the Facebook SDK's crash shield: an object (or class) whose code
// threw is marked, and the SDK's code then skips it.
package com.facebook.internal.instrument.crashshield;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public final class CrashShieldHandler {
    private static final Set<Object> tripped = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** Whether the shield is tripped for the object. */
    public static boolean isObjectCrashing(Object object) {
        return tripped.contains(object);
    }

    /** Trips the shield for the object and logs the throwable. */
    public static void handleThrowable(Throwable throwable, Object object) {
        tripped.add(object);
        Log.e("CrashShield", "disabled " + object, throwable);
    }
}
