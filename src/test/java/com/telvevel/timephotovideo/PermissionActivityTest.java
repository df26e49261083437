/*
 * Tests PermissionActivity, which the launcher opens first. With read-storage granted it must
 * start MainTabActivity without animation and finish. With it denied it must show a dialog that
 * cannot be cancelled, whose positive button opens this app's settings page and whose negative
 * button only closes. Share intents must reach the next screen with action, type and stream
 * unchanged. Permission results are fed by calling onRequestPermissionsResult directly with chosen
 * arrays.
 */
package com.telvevel.timephotovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {
    /**
     * The one permission the screen needs before going on; INTERNET and ACCESS_NETWORK_STATE are
     * handled as optional.
     */
    private static final String STORAGE = "android.permission.READ_EXTERNAL_STORAGE";

    @Test
    public void grantedStorageOpensMainScreenAndFinishes() {
        // Granted before the activity is built, so the check made during setup already sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();

        // the optional permissions are still asked for; granting only them leaves the must one as it is
        activity.onRequestPermissionsResult(activity.PERMISSION_REQUEST_STORAGE,
                new String[]{"android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE"},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});

        // The next screen must be started with FLAG_ACTIVITY_NO_ANIMATION, and the permission
        // screen must finish.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedStorageShowsDialogWhoseButtonsOpenSettingsOrClose() {
        // The same scenario runs once per dialog button, each time with a new activity.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
            // Drains every activity started so far, so the later getNextStartedActivity sees only
            // what the dialog button started.
            while (shadowOf(activity).getNextStartedActivity() != null) {
                // the system's permission request
            }
            // Storage is denied while INTERNET is granted; the denied storage alone must bring up
            // the dialog.
            activity.onRequestPermissionsResult(activity.PERMISSION_REQUEST_STORAGE,
                    new String[]{STORAGE, "android.permission.INTERNET"},
                    new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The dialog cannot be cancelled, and the activity stays open while it is shown.
            assertFalse(shadowOf(dialog).isCancelable());
            assertFalse(activity.isFinishing());
            dialog.getButton(button).performClick();
            // Idling runs anything the click posted to the main looper before the started intent
            // is read.
            shadowOf(android.os.Looper.getMainLooper()).idle();

            Intent next = shadowOf(activity).getNextStartedActivity();
            if (button == AlertDialog.BUTTON_POSITIVE) {
                // The positive button opens the application-details settings for "package:" plus
                // this app's package name.
                assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
                assertEquals("package:" + activity.getPackageName(), next.getData().toString());
            } else {
                // The negative button starts nothing, but the activity finishes after either
                // button.
                assertNull(next);
            }
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void shareIntentsAreForwardedWithActionTypeAndStream() {
        // All three permissions are granted, so the activity moves straight on and the intent it
        // starts is the forwarded one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE,
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        Uri one = Uri.parse("file:///sdcard/DCIM/a.jpg");
        Uri two = Uri.parse("file:///sdcard/DCIM/b.jpg");

        Intent single = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, one);
        Intent forwarded = startedBy(single);
        assertEquals(Intent.ACTION_SEND, forwarded.getAction());
        assertEquals("image/jpeg", forwarded.getType());
        // A single stream comes through as one parcelable; a multiple share comes through as a
        // list with its order kept.
        assertEquals(one, forwarded.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(one, two)));
        forwarded = startedBy(multiple);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, forwarded.getAction());
        assertEquals(Arrays.asList(one, two), forwarded.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Builds a fresh PermissionActivity for the given intent and returns the first activity it
     * started, or null if it started none.
     */
    private static Intent startedBy(Intent intent) {
        ActivityController<PermissionActivity> controller = Robolectric.buildActivity(PermissionActivity.class, intent).setup();
        return shadowOf(controller.get()).getNextStartedActivity();
    }
}
