package com.norradex.chofer.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.ServerPost;
import com.norradex.chofer.helper.ServerPostQueue;
import com.norradex.chofer.helper.TripHelper;

/**
 * The periodic job at the server's alive interval: sends what the post queue holds and runs the
 * same ping a server push does, so a killed LocationService or AvailableService comes back.
 */
public class SyncJob extends JobService {

    private static final String TAG = "SyncJob";
    private static final int JOB_ID = 1;

    /**
     * The period is the "alive_interval" pref in minutes (stored from the registration answer);
     * defaultMinutes is used while it is missing or not positive. Scheduling again replaces the
     * job.
     */
    public static void scheduleJob(Context context, SharedPreferences sharedPref, int defaultMinutes) {
        int minutes = sharedPref.getInt("alive_interval", defaultMinutes);
        if (minutes <= 0) {
            minutes = defaultMinutes;
        }
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(context, SyncJob.class))
                .setPeriodic(minutes * 60 * 1000L)
                .build();
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        int result = jobScheduler.schedule(jobInfo);
        LogHelper.getInstance(context).logInfo(TAG, "scheduleJob", "Every " + minutes + " min, result: " + result);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        LogHelper.getInstance(this).logInfo(TAG, "onStartJob", "called");
        new Thread(() -> {
            ServerPostQueue.getInstance().postAllPendingRun(SyncJob.this, ServerPost.isNetworkAvailable(SyncJob.this));

            // A real open trip pings with its id, otherwise the driver is idle (0).
            TripItem openTrip = new TripsDbHelper(SyncJob.this).getOpen();
            long tripId = (openTrip != null && !openTrip.isTest()) ? openTrip.getTripId() : 0;
            TripHelper.startTripIfOpenAndServiceNotRunning(SyncJob.this, tripId, false);

            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The next period runs it again.
        return false;
    }
}
