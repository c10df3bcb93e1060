/*
 * Checks the launcher splash: it shows the app version and copies the MQTT settings and the update
 * link from the database into the local store. After a delay it opens the login when the stored
 * version matches, and the update prompt otherwise.
 */
package com.smarthome.isko.iskosmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

/** The splash's version check and the update prompt. */
public class SplashTest extends AppHarness {

    @Test
    public void splashShowsVersionCopiesSettingsAndOpensLoginAfterTwoSeconds() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity splash = launch(MainActivity.class, launcher);

        assertEquals("1.1", text(splash, R.id.txtVersi));
        assertEquals("tcp://127.0.0.1:1883", localDb().getString("savedMQTTHOST", null));
        assertEquals(value("MQTT_HOST/USERNAME"), localDb().getString("savedUSERNAME", null));
        assertEquals(value("MQTT_HOST/PASSWORD"), localDb().getString("savedPASSWORD", null));
        assertEquals(value("update_app/link"), localDb().getString("savedvaldbLink", null));

        // The version changes only after launch, yet the login still opens: a later change does
        // not send the splash to the prompt.
        put("update_app/versi", "1.2");
        // Nothing has opened at 1900 ms; the login opens at 2000 ms.
        idleFor(1900);
        assertNull(shadowOf(app()).getNextStartedActivity());
        idleFor(100);
        started(LoginActivity.class);
    }

    @Test
    public void otherVersionOpensUpdatePromptWhoseButtonOpensTheLink() {
        put("update_app/versi", "1.2");
        launch(MainActivity.class);
        // With the other version stored before launch, the prompt opens within one second, sooner
        // than the login would.
        idleFor(1000);

        UpdateAppActivity prompt = next(UpdateAppActivity.class);
        assertEquals(value("update_app/text_update"), text(prompt, R.id.txtUpdateApp));
        assertEquals(value("update_app/text_button"), text(prompt, R.id.btnUpdate));
        click(prompt, R.id.btnUpdate);
        Intent view = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(value("update_app/link")), view.getData());
    }
}
