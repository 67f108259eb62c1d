package com.norradex.chofer.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.norradex.chofer.ChoferTestBase;
import com.norradex.chofer.helper.TripHelper;
import com.norradex.chofer.service.AvailableService;
import com.norradex.chofer.service.LocationService;
import com.norradex.chofer.service.MessagesService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Delivers pushes as the push host would and reads what the app left on the device. */
abstract class PushTestBase extends ChoferTestBase {

    @Before
    public void driverLoggedIn() {
        loggedIn();
        resetServiceState();
    }

    @After
    public void resetServiceState() {
        // App statics outlive a test: the ping interval and the services' running marks.
        pingIntervalPassed();
        locationServiceRunning(false);
        ReflectionHelpers.setStaticField(AvailableService.class, "mRunning", false);
    }

    /** Two minutes passed since the last accepted ping. */
    void pingIntervalPassed() {
        ReflectionHelpers.setStaticField(TripHelper.class, "lastPingTime", 0L);
    }

    /** What LocationService's watchdog leaves while the service lives (isServiceRunning). */
    void locationServiceRunning(boolean running) {
        ReflectionHelpers.setStaticField(LocationService.class, "mLastCheckTime",
                running ? System.currentTimeMillis() : 0L);
    }

    void deliver(Map<String, String> data) {
        Robolectric.setupService(MessagesService.class)
                .onMessageReceived(new RemoteMessage.Builder("to@x").setData(data).build());
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The intent the notification opens. */
    Intent target(int id) {
        Notification notification = notification(id);
        if (notification == null) throw new AssertionError("no notification " + id);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /** Simple names of the services started since the last call. */
    List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        return names;
    }

    List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            names.add(intent.getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        return names;
    }

    void awaitPosts(String path, int count) {
        await(count + " posts to " + path, () -> server.posts(path).size() >= count);
    }
}
