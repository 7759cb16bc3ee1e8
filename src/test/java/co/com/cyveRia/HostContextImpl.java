/*
 * Replaces the context's service calls with versions that keep a static map of running service
 * controllers and copy its keys into the ActivityManager's running-service list after each change.
 * startService builds and starts a service only the first time its component appears, and
 * stopService destroys and removes it. The map is static and outlives a single test, so tests that
 * install this shadow must clear it first.
 */
package co.com.cyveRia;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part that Robolectric leaves out: a started service is listed as running at once and
 * created on the main looper, as the system does; a stopped one is destroyed and delisted. Unbinding
 * a connection that is not bound throws, as on a device.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class HostContextImpl extends ShadowContextImpl {
    /**
     * Keyed by component, and insertion-ordered so that list() publishes services in the order
     * they were started.
     */
    static final Map<ComponentName, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        // The intent must name an explicit component, because its class name decides which service
        // class is built.
        ComponentName name = intent.getComponent();
        if (!running.containsKey(name)) {
            try {
                ServiceController<? extends Service> service = Robolectric.buildService(
                        Class.forName(name.getClassName()).asSubclass(Service.class), intent);
                running.put(name, service);
                // Creation and onStartCommand are posted, so the service only comes to life when
                // the test idles the main looper, and not inside the startService call.
                new Handler(Looper.getMainLooper()).post(() -> service.create().startCommand(0, 1));
            } catch (ClassNotFoundException e) {
                // An unknown class name returns null and leaves both the map and the listing
                // unchanged.
                return null;
            }
            // The listing is refreshed at once, before the posted creation runs, so a query right
            // after starting already sees the service.
            list();
        }
        // The parent call still records the intent, so tests can read it back with
        // getNextStartedService.
        return super.startService(intent);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        // remove returns null for a component that was never started or is already stopped, so a
        // repeated stop destroys nothing.
        ServiceController<? extends Service> service = running.remove(intent.getComponent());
        if (service != null) {
            service.destroy();
            list();
        }
        // The result is true if either the parent shadow or this map knew the service.
        return super.stopService(intent) || service != null;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (!shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection)) {
            throw new IllegalArgumentException("Service not registered: " + connection);
        }
        super.unbindService(connection);
    }

    private static void list() {
        // The list is rebuilt from scratch on each call, so stopped services drop out; each entry
        // carries only the component name.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (ComponentName name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = name;
            infos.add(info);
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }
}
