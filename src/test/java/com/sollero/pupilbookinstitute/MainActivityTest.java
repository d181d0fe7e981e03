/*
 * Exercises the main screen under Robolectric. It seeds messages through a separate adapter on the
 * same application database and starts the activity. It then checks the scheduled job, the list
 * order, the refresh on resume and the settings launch.
 */
package com.sollero.pupilbookinstitute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void schedulesJobListsMessagesAndOpensSettings() {
        DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
        // Ids 3 and 5 are both inserted before the activity starts, so the checks below can prove
        // the list is sorted by id descending.
        db.insertRowMessages(3, "01-12-2026", "9876543210", "Older");
        db.insertRowMessages(5, "02-12-2026", "9876543210", "Newer");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            List<JobInfo> jobs = activity.getSystemService(JobScheduler.class).getAllPendingJobs();
            assertEquals(1, jobs.size());
            assertEquals(PupilBookService.class.getName(), jobs.get(0).getService().getClassName());
            assertTrue(jobs.get(0).isPeriodic());
            assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());

            assertEquals(2, activity.llMessages.getChildCount());
            assertEquals("02-12-2026", text(activity, 0, 0));
            assertEquals("Newer", text(activity, 0, 1));
            assertEquals("Older", text(activity, 1, 1));

            db.insertRowMessages(8, "03-12-2026", "9876543210", "Newest");
            // Pausing and resuming runs onResume, which clears and rebuilds the list; three
            // children rather than five shows that old rows are not kept.
            controller.pause().resume();
            assertEquals(3, activity.llMessages.getChildCount());
            assertEquals("Newest", text(activity, 0, 1));

            activity.btSettings.performClick();
            assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        db.close();
    }

    /**
     * Reads one child view of a message row: view 0 is the posted-on text and view 1 is the
     * message text.
     */
    private static String text(MainActivity activity, int row, int view) {
        return ((TextView) ((LinearLayout) activity.llMessages.getChildAt(row)).getChildAt(view)).getText().toString();
    }
}
