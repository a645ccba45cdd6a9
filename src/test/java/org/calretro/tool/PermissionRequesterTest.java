/*
 * Checks that PermissionRequester starts PermissionActivity when permissions are missing and hands
 * the user's answer back through its callback. answer plays the user: it builds the started
 * PermissionActivity from the request intent, checks which permissions it asked for, grants them
 * on the app's shadow when agreeing, and delivers the result. Unlike the other test classes,
 * nothing is granted up front here.
 */
package org.calretro.tool;

import static org.calretro.tool.AppDriver.STORAGE;
import static org.calretro.tool.AppDriver.app;
import static org.calretro.tool.AppDriver.list;
import static org.calretro.tool.AppDriver.pick;
import static org.calretro.tool.AppDriver.savedApks;
import static org.calretro.tool.AppDriver.settle;
import static org.calretro.tool.AppDriver.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.calretro.common.PermissionActivity;
import org.calretro.common.PermissionRequester;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

    /**
     * Each callback result is appended, so the list also shows how many answers arrived.
     */
    private final List<Boolean> results = new ArrayList<>();
    private final PermissionRequester.PermissionCallback callback = results::add;

    /** Answers a request through PermissionActivity, as the user would. */
    private void answer(Intent request, String[] answered, boolean grant) {
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        // The prompt is built from the request intent, as the system would start it.
        PermissionActivity prompt = Robolectric.buildActivity(PermissionActivity.class, request).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(prompt).getLastRequestedPermission();
        assertArrayEquals(answered, asked.requestedPermissions);
        if (grant) {
            // The grant happens before the result is delivered, so a later check finds the
            // permission held.
            shadowOf(app()).grantPermissions(answered);
        }
        prompt.onRequestPermissionsResult(asked.requestCode, answered,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Drops anything the prompt started, so later getNextStartedActivity calls see only new
        // starts.
        shadowOf(app()).clearNextStartedActivities();
        settle();
    }

    @Test
    public void aMissingPermissionIsAskedForAndTheAnswerReachesTheCaller() throws Exception {
        AppDriver.install("com.example.beta", "Beta", "2", false, 10);
        MainActivity activity = AppDriver.start();
        // Clears what start began, so the next started activity is the one the copy action asks
        // for.
        shadowOf(app()).clearNextStartedActivities();
        tapRow(list(activity, 0), 0);
        pick(activity, R.string.main_dump);
        // The copy waits for the answer. File.length gives 0 for a missing file, so the copy has
        // not been written yet.
        assertEquals(0, new File(savedApks(), "Beta2.apk").length());

        // The copy action asks only for the first storage permission, read.
        answer(shadowOf(app()).getNextStartedActivity(), new String[] {STORAGE[0]}, true);
        // Once granted, the waiting copy goes on and writes all 10 bytes.
        assertEquals(10, new File(savedApks(), "Beta2.apk").length());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusalIsReportedAndNotAskedAgain() {
        PermissionRequester requester = new PermissionRequester(app(), STORAGE, callback);
        requester.checkAndRequest();
        answer(shadowOf(app()).getNextStartedActivity(), STORAGE, false);
        assertEquals(Arrays.asList(false), results);

        requester.checkAndRequest();
        settle();
        // After a refusal, a new check starts no prompt and reports false again at once.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(Arrays.asList(false, false), results);
    }

    @Test
    public void anAnswerForOtherPermissionsIsIgnoredAndTheOwnStillArrives() {
        new PermissionRequester(app(), STORAGE, callback).checkAndRequest();
        Intent own = shadowOf(app()).getNextStartedActivity();
        // A request for write alone, which this requester never made.
        Intent other = new Intent(app(), PermissionActivity.class)
                .putExtra("PERMISSIONS", new String[] {STORAGE[1]});
        answer(other, new String[] {STORAGE[1]}, false);
        // The answer is for other permissions, so the callback stays silent.
        assertTrue(results.isEmpty());

        answer(own, STORAGE, true);
        // The requester's own prompt can still be answered later, and its grant arrives as true.
        assertEquals(Arrays.asList(true), results);
    }
}
