/*
 * Follows the launcher path by hand, since Robolectric does not start activities on its own. The
 * intent PermissionActivity starts is used to build a MainTabActivity, which is made visible and
 * has its main looper drained. Its view tree is then printed. Nothing is asserted, so the test can
 * only fail by throwing.
 */
package com.telvevel.timephotovideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric (README: "Start the app"; not part of the test run): the
 * launcher intent with storage granted, followed into the main screen, whose texts it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // All three permissions are granted, so PermissionActivity goes straight on to the main
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), PermissionActivity.class);
        Activity permission = Robolectric.buildActivity(PermissionActivity.class, launcher).setup().get();
        Intent next = shadowOf(permission).getNextStartedActivity();
        // next is used as is; if PermissionActivity started nothing, building MainTabActivity from
        // null fails here.
        Activity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + main.getClass().getSimpleName() + " (save folder " + MainTabActivity.DIRECTORY + ")");
        print(main.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth-first in child order. A view that is not VISIBLE is skipped with
     * its whole subtree. Each TextView with text, including subclasses such as Button, prints one
     * bracketed line.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
