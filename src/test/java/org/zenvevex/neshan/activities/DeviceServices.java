/*
 * Keeps a record of started service components that three Robolectric shadows share. The context
 * shadow adds a component when an intent naming one is started, and removes it on stopService. The
 * Service shadow removes a service's own component on stopSelf. The ActivityManager shadow reports
 * every recorded component as a running, started service. All three reach the record only through
 * running(), which empties it the first time it is used under a new Application.
 */
package org.zenvevex.neshan.activities;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

/**
 * The system's record of started services, which Robolectric does not keep: a service counts as
 * running from its start until stopService or its own stopSelf, and ActivityManager's list of
 * running services shows it, as on a device. robolectric.properties declares the three shadows
 * for every run; each test starts as a new process, with no running services.
 */
public final class DeviceServices {

    /**
     * Insertion-ordered, so getRunningServices lists services in the order they first started.
     * Being a set, a service started twice is listed once, and one stop removes it.
     */
    private static final Set<ComponentName> RUNNING = new LinkedHashSet<>();
    /**
     * The Application instance that RUNNING was last emptied for. It is compared by reference, not
     * by equals.
     */
    private static Object process;

    /** The services running in this test's process: a new application (a new process) has none. */
    private static Set<ComponentName> running() {
        // The reset is lazy: it happens on the first start, stop or query of a test, not when the
        // test begins.
        if (process != RuntimeEnvironment.getApplication()) {
            process = RuntimeEnvironment.getApplication();
            RUNNING.clear();
        }
        return RUNNING;
    }

    private DeviceServices() {
    }

    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Starts extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent service) {
            ComponentName name = super.startService(service);
            // Only intents that name a component are recorded; an implicit intent is still passed
            // to super, but nothing is tracked. The parent's return value is handed back
            // unchanged.
            if (service.getComponent() != null) running().add(service.getComponent());
            return name;
        }

        @Implementation
        protected ComponentName startForegroundService(Intent service) {
            ComponentName name = super.startForegroundService(service);
            // Recorded the same way as a plain start, so a foreground service is listed like any
            // other started service.
            if (service.getComponent() != null) running().add(service.getComponent());
            return name;
        }

        @Implementation
        protected boolean stopService(Intent service) {
            // Removing a component that was never recorded leaves the set unchanged; super still
            // decides the returned result.
            if (service.getComponent() != null) running().remove(service.getComponent());
            return super.stopService(service);
        }
    }

    @Implements(ActivityManager.class)
    public static class Running extends ShadowActivityManager {
        @Implementation
        protected List<ActivityManager.RunningServiceInfo> getRunningServices(int maxNum) {
            List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
            for (ComponentName name : running()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = name;
                info.started = true;
                list.add(info);
            }
            return list;
        }
    }

    @Implements(Service.class)
    public static class SelfStop extends ShadowService {
        @RealObject
        private Service service;

        @Implementation
        protected void stopSelf() {
            // The component is built from the service's own package and class. It therefore
            // matches the recorded one only when the starting intent named this same class.
            running().remove(new ComponentName(service, service.getClass()));
            super.stopSelf();
        }
    }
}
