// Stand-in for the maker's library class (not available here): only the members this project calls.
package co.paralleluniverse.common.monitoring;

import java.util.Timer;
import java.util.TimerTask;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationListener;

/**
 * Sends a "perfTimer" notification every PERF_PERIOD_MILLIS, from a daemon timer thread, to each
 * performance listener, and a "structTimer" one to each structural listener, with the handback the
 * listener was added with.
 */
public final class MonitoringServices {
    private static final long PERF_PERIOD_MILLIS = 5000;
    private static final MonitoringServices instance = new MonitoringServices();
    private final NotificationBroadcasterSupport perfListeners = new NotificationBroadcasterSupport();
    private final NotificationBroadcasterSupport structListeners = new NotificationBroadcasterSupport();
    private long sequence;

    private MonitoringServices() {
        new Timer("co.paralleluniverse-monitoring", true).schedule(new TimerTask() {
            @Override
            public void run() {
                perfListeners.sendNotification(new Notification("perfTimer", MonitoringServices.this, ++sequence, System.currentTimeMillis()));
                structListeners.sendNotification(new Notification("structTimer", MonitoringServices.this, ++sequence, System.currentTimeMillis()));
            }
        }, PERF_PERIOD_MILLIS, PERF_PERIOD_MILLIS);
    }

    public static MonitoringServices getInstance() {
        return instance;
    }

    public void addPerfNotificationListener(NotificationListener listener, Object handback) {
        perfListeners.addNotificationListener(listener, null, handback);
    }

    public void removePerfNotificationListener(NotificationListener listener) {
        remove(perfListeners, listener);
    }

    public void addStructuralNotificationListener(NotificationListener listener, Object handback) {
        structListeners.addNotificationListener(listener, null, handback);
    }

    public void removeStructuralNotificationListener(NotificationListener listener) {
        remove(structListeners, listener);
    }

    private static void remove(NotificationBroadcasterSupport listeners, NotificationListener listener) {
        try {
            listeners.removeNotificationListener(listener);
        } catch (ListenerNotFoundException e) {
            // already removed
        }
    }
}
