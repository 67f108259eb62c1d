/*
 * Exercises the offline post queue end to end: ratings and photos are queued through
 * ServerPost.post, sent by ServerPostQueue passes, and checked against what the test server
 * records. Each queue pass ends with an EventSyncFinished event, which onEvent counts in runs.
 * pass() takes the count, starts the work and waits for the count to grow, so every assertion
 * after it sees a finished pass. The network is switched through the Robolectric
 * ConnectivityManager shadow, and server.refuse and server.allow decide whether a path answers
 * with an error. The sync job's schedule, the log upload and the delayed-post check are covered
 * too.
 */
package com.norradex.chofer.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norradex.chofer.ChoferTestBase;
import com.norradex.chofer.activity.NewTripActivity;
import com.norradex.chofer.db.PostDbHelper;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.EventSyncFinished;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.ServerPost;
import com.norradex.chofer.helper.ServerPostQueue;
import com.norradex.chofer.helper.TripHelper;
import com.norradex.chofer.service.SyncJob;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class QueueTest extends ChoferTestBase {
    /**
     * Path of the rating endpoint; getHost joins it to the configured host, and the server's
     * records are looked up by the same path.
     */
    private static final String RATE = "location/save-rate-trip";
    /**
     * Counts finished passes; EventBus's default POSTING mode calls onEvent on whatever thread
     * posts the event, so the count must be visible to the test thread.
     */
    private final AtomicInteger runs = new AtomicInteger();

    @Before
    public void driverAndQueueWatch() {
        loggedIn();
        // EventBus.getDefault() is a process-wide singleton, so the instance registered here has
        // to be unregistered after each test or old test instances would keep receiving events.
        EventBus.getDefault().register(this);
    }

    @After
    public void stopWatching() {
        EventBus.getDefault().unregister(this);
    }

    /** Each pass over the queue ends with this event. */
    @Subscribe
    public void onEvent(EventSyncFinished event) {
        runs.incrementAndGet();
    }

    /** Does what starts a queue pass and waits for the pass to end. */
    private void pass(Runnable start) {
        // The count is read before start runs, so a pass that ends very quickly is still seen;
        // reading it afterwards could miss it and wait in vain.
        int before = runs.get();
        start.run();
        // start must set off at least one pass, or this wait cannot succeed.
        await("queue pass", () -> runs.get() > before);
    }

    /** A trip rating, as the rating dialog queues it. */
    private void rate(long tripId) {
        HashMap<String, String> p = new HashMap<>();
        p.put("user", "101");
        p.put("trip", String.valueOf(tripId));
        p.put("rate", "5");
        // Posting stores the request and also sets off a queue pass, which is why callers wrap
        // rate in pass().
        ServerPost.post(app, AppConstantHost.getHost(app, RATE), p);
    }

    private long pending() {
        // Requests still stored in the queue's database, not yet accepted or dropped.
        return new PostDbHelper(app).count(app);
    }

    private List<String> ratedTrips() {
        List<String> out = new ArrayList<>();
        // Trip ids of the accepted ratings, in the order the server recorded them; refused
        // attempts are not in this list.
        for (Map<String, String> p : server.posts(RATE)) out.add(p.get("trip"));
        return out;
    }

    private NetworkInfo network;

    private void network(boolean up) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the current network before removing it, so network(true) only restores a network
        // after a network(false) call.
        if (!up) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(up ? network : null);
    }

    @Test
    public void postsQueuedOfflineArriveOnceInOrderAndLeaveTheQueue() {
        // With no active network each pass below ends without sending, so the ratings pile up in
        // the queue.
        network(false);
        pass(() -> rate(5001));
        pass(() -> rate(5002));
        pass(() -> rate(5003));
        assertEquals(3, pending());
        assertTrue(server.posts(RATE).isEmpty());

        network(true);
        // One pass sends all three, in the order they were queued.
        pass(() -> ServerPostQueue.postAllPending(app));
        assertEquals(Arrays.asList("5001", "5002", "5003"), ratedTrips());
        assertEquals(0, pending());
        // A second pass finds nothing left, so the server still has exactly three: no post is sent
        // twice.
        pass(() -> ServerPostQueue.postAllPending(app));
        assertEquals(3, server.posts(RATE).size());
    }

    @Test
    public void refusedPostStaysAndMoreThanThreePendingIsASyncError() {
        // From here the server answers rating posts with an error, which the report below shows as
        // responseCode 500.
        server.refuse(RATE);
        for (int i = 1; i <= 3; i++) {
            final long trip = 5000 + i;
            pass(() -> rate(trip));
        }
        assertEquals(3, pending());
        // Three pending posts are not yet a sync error.
        assertFalse(prefs.getBoolean("sync_error", false));
        pass(() -> rate(5004));
        // Four refusals after four passes: each pass tried the head post once and the later ones
        // waited behind it.
        assertEquals(4, server.refusedCount(RATE));
        assertTrue(prefs.getBoolean("sync_error", false));

        server.allow(RATE);
        pass(() -> ServerPostQueue.postAllPending(app));
        assertEquals(Arrays.asList("5001", "5002", "5003", "5004"), ratedTrips());
        // The default is true here, so the assertion proves sync_error was written back to false
        // once the queue emptied, not merely left unset.
        assertFalse(prefs.getBoolean("sync_error", true));
    }

    @Test
    public void fifthFailureBecomesAnExceptionReport() {
        server.refuse(RATE);
        pass(() -> rate(5001));
        // Passes two to four: four refusals so far, and the post is still kept with no report
        // sent.
        for (int i = 2; i <= 4; i++) pass(() -> ServerPostQueue.postAllPending(app));
        assertEquals(1, pending());
        assertTrue(server.posts("app-exception/register").isEmpty());

        // On the fifth refusal the post is dropped and an exception report is posted in its place.
        pass(() -> ServerPostQueue.postAllPending(app));
        assertEquals(5, server.refusedCount(RATE));
        assertEquals(0, pending());
        // The report carries the full URL, the error text and the dropped post's own fields, such
        // as its trip.
        Map<String, String> report = server.posts("app-exception/register").get(0);
        assertEquals(AppConstantHost.getHost(app, RATE), report.get("url"));
        assertEquals("responseCode = 500", report.get("error"));
        assertEquals("5001", report.get("trip"));
    }

    /** A trip photo, as the photo screen queues it. */
    private void photo(String name) {
        HashMap<String, String> p = new HashMap<>();
        p.put("user", "101");
        p.put("trip", "5001");
        p.put("name", name);
        ServerPost.post(app, AppConstantHost.getHost(app, "location/save-photo"), p);
    }

    @Test
    public void photoPostCarriesItsImage() throws Exception {
        // A real 40x30 JPEG in the app's private files, where the photo post looks up its image by
        // name.
        try (OutputStream os = app.openFileOutput("photo_5001_1.jpg", Context.MODE_PRIVATE)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        pass(() -> photo("photo_5001_1.jpg"));

        byte[] image = server.photo("photo_5001_1.jpg");
        assertNotNull(image);
        // A width of 40 shows the uploaded bytes are the same image, decoded back.
        assertEquals(40, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
    }

    @Test
    public void photoThatDoesNotDecodeGoesWithoutImageAndLaterPostsFollow() throws Exception {
        try (OutputStream os = app.openFileOutput("photo_5001_2.jpg", Context.MODE_PRIVATE)) {
            // Bytes that are not an image, so decoding gives no bitmap.
            os.write("not a photo".getBytes());
        }
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decodes as a device does: to null
        pass(() -> photo("photo_5001_2.jpg"));
        // The rating queued after the bad photo still reaches the server and nothing stays
        // pending, so the photo did not block the queue.
        pass(() -> rate(5001));
        assertEquals(Arrays.asList("5001"), ratedTrips());
        assertEquals(0, pending());
    }

    @Test
    public void markerClosesTheTripScreenOnceWhatWasQueuedBeforeItIsSent() {
        // The pushed trip's fields feed startTrip, which opens the trip that NewTripActivity
        // shows.
        Map<String, String> trip = server.newTripPush(101, 5007);
        TripHelper.startTrip(app, trip.get("trip_obj"), trip.get("params_obj"), trip.get("route_obj"),
                trip.get("price_list"), trip.get("price_list2"), true);
        ActivityController<NewTripActivity> screen = Robolectric.buildActivity(NewTripActivity.class).setup();
        try {
            server.refuse(RATE);
            pass(() -> rate(5001));
            // A marker queued behind the refused rating; while the rating is pending the marker is
            // not reached, so the screen stays open.
            pass(() -> ServerPost.post(app, "FinishNewTripActivity", null));
            assertFalse(screen.get().isFinishing());

            server.allow(RATE);
            // Once the rating goes through, the marker is reached and the trip screen finishes.
            pass(() -> ServerPostQueue.postAllPending(app));
            assertTrue(screen.get().isFinishing());
            assertEquals(0, pending());
        } finally {
            // Tearing the screen down in finally keeps a failed assertion from leaving the
            // activity alive.
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void syncJobRunsTheQueueAtTheAliveInterval() {
        prefs.edit().putInt("alive_interval", 20).commit();
        // Given 15 but the alive_interval preference is 20, the job below is scheduled every 20
        // minutes: 20 * 60 * 1000 = 1,200,000 ms.
        SyncJob.scheduleJob(app, prefs, 15);
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        assertEquals(20 * 60 * 1000L, job.getIntervalMillis());

        network(false);
        pass(() -> rate(5001));
        network(true);
        SyncJob service = Robolectric.setupService(SyncJob.class);
        // true means the job's work goes on after onStartJob returns; the test waits for
        // jobFinished before checking the queue.
        assertTrue(service.onStartJob(null));
        await("job finished", () -> shadowOf(service).getIsJobFinished());
        assertEquals(Arrays.asList("5001"), ratedTrips());
        assertEquals(0, pending());
    }

    @Test
    public void logUploadReachesTheServer() {
        LogHelper.getInstance(app).logWarning("Test", "check", "low battery");
        LogHelper.getInstance(app).sendLog();
        await("log upload", () -> server.posts("log/upload-app").size() == 1);
        Map<String, String> upload = server.posts("log/upload-app").get(0);
        assertEquals("101", upload.get("user"));
        assertEquals("device-101", upload.get("device_id"));
        // The log text is the assertion's message, so a failure shows what was actually uploaded.
        assertTrue(upload.get("log"), upload.get("log").contains("WARNING Test.check [0]: low battery\n"));
    }

    @Test
    public void onlyAPostRunningOverFiveMinutesIsDelayed() {
        ServerPostQueue queue = ServerPostQueue.getInstance();
        long now = System.currentTimeMillis();
        // Five minutes is 300,000 ms. The last end lies further back than the start, so a post
        // counts as running: 299 s is under the limit and not delayed, 301 s is over it and
        // delayed.
        ReflectionHelpers.setField(queue, "postEndMs", now - 400_000L);
        ReflectionHelpers.setField(queue, "postStartMs", now - 299_000L);
        assertFalse(queue.isPostDelayed());
        ReflectionHelpers.setField(queue, "postStartMs", now - 301_000L);
        assertTrue(queue.isPostDelayed());

        // After a completed pass the timing fields no longer describe a long-running post, so the
        // check is false again.
        pass(() -> rate(5001));
        assertFalse(queue.isPostDelayed());
    }
}
