/*
 * Checks what a cold start leaves in place. The application object must be MainApplication, with
 * at least two beacon parsers and a pending job. The package's launcher intent must resolve to
 * RequestCodeActivity, and its request-code button must be visible once setup() has created,
 * started and resumed the activity.
 */
package com.tordaro.pandemic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.tordaro.pandemic.Services.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnItsLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MainApplication);
        MainApplication main = (MainApplication) app;
        assertTrue(main.beaconManager.getBeaconParsers().size() >= 2);
        // get(0) throws when nothing is pending, so this also fails if startup scheduled no job at
        // all.
        assertEquals(1003, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(RequestCodeActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<RequestCodeActivity> controller = Robolectric.buildActivity(RequestCodeActivity.class, launch).setup();
        assertTrue(controller.get().findViewById(R.id.button_request_code).isShown());
    }
}
