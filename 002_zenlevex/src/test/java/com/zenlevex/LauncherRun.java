/*
 * Resolves the package's MAIN/LAUNCHER activity through the package manager, creates it under
 * Robolectric with that same intent, then waits for the secure keyboard's key log before printing
 * the window's visible text views. The wait idles the main looper, so work queued during startup
 * has run before the dump. A timed-out wait is caught and reported with the latest toast, so the
 * screen is still printed.
 */
package com.zenlevex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host: the manifest's launcher activity (MAIN/LAUNCHER) under Robolectric,
 * against the servers that -Dstandin.url names, and prints what the screen shows. Not a test;
 * the README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first match; if the manifest declares no launcher activity, the list is empty
        // and get(0) throws.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        // The manifest's class name is loaded by reflection, and asSubclass throws
        // ClassCastException if it is not an Activity; setup() takes it through create, start and
        // resume.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
                .setup().get();
        System.out.println("服务器: " + System.getProperty("cloudshield.host"));
        System.out.println("启动界面: " + launcher.activityInfo.name);
        try {
            // Waits up to 30 seconds for a log line with this prefix, throwing AssertionError on
            // timeout, which the catch below turns into a printed line.
            TestSupport.waitForKeyboardKey("setPubkeyRet:");
            System.out.println("安全键盘已取得网关公钥");
        } catch (AssertionError e) {
            System.out.println("安全键盘未取得网关公钥: " + ShadowToast.getTextOfLatestToast());
        }
        print(activity.getWindow().getDecorView(), activity);
    }

    /**
     * Depth-first walk: an invisible or gone view returns at once, so its whole subtree is
     * skipped; each TextView prints its class, resource entry name (empty for NO_ID), text and, if
     * present, its hint.
     */
    private static void print(View view, Activity activity) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() == View.NO_ID ? "" : activity.getResources().getResourceEntryName(view.getId());
            System.out.println("  [" + view.getClass().getSimpleName() + " " + id + "] " + text.getText()
                    + (text.getHint() != null ? " (" + text.getHint() + ")" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), activity);
            }
        }
    }
}
