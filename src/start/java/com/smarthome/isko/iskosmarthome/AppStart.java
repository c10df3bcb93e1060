/*
 * Runs the app once under Robolectric with a local MQTT broker and prints each screen as text. It
 * shows the launcher activity first, then, after two seconds of main-looper time, the
 * LoginActivity it started. show resolves an intent's target class, launches it through AppHarness
 * and hands the content view to print, which walks the view tree depth first.
 */
package com.smarthome.isko.iskosmarthome;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start (mvn -q -Pstart test), not a test: starts the broker and the device stand-in, launches
 * the app from the manifest's launcher entry with Robolectric as the Android host, lets the splash
 * run and prints each screen that it shows, ending on the login screen.
 */
public class AppStart extends AppHarness {

    @Test
    public void start() throws Exception {
        // No serials are passed, so the device script starts with no arguments.
        startBroker();
        // The finally block stops the broker and the script even if a launch fails.
        try {
            // Must come before launching, so the app's MQTT client finds the service when it
            // binds.
            bindMqttService();
            Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
            show(intent);
            // Advances the looper clock so work that the splash posts with a delay runs; started
            // then checks that it opened LoginActivity.
            idleFor(2000);
            show(started(LoginActivity.class));
        } finally {
            stopBroker();
        }
    }

    private static void show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = launch(type, intent);
        System.out.println("== " + type.getSimpleName());
        // android.R.id.content holds the layout given to setContentView, leaving out the window
        // decor.
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            System.out.println("  [" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("  field \"" + field.getText() + "\" (" + field.getHint() + ")");
        } else if (view instanceof Button) {
            System.out.println("  button [" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ImageButton) {
            System.out.println("  image button (" + view.getContentDescription() + ")");
        }
    }
}
