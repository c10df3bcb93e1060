/*
 * Drives the sign-up, login and board-owner sign-up screens through AppHarness. Each test checks
 * what the screen writes to Firebase and localDb, which activity it starts, and the warnings and
 * toasts it shows. Tests seed the database with signedUpUser or put, type into fields and click,
 * then read paths such as USER/bob/... back.
 */
package com.smarthome.isko.iskosmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Signing up, logging in, and the board owner's sign-up. */
public class AccountTest extends AppHarness {

    /**
     * Types values into the five registration fields in form order; fields beyond the values given
     * are cleared.
     */
    private static void fillRegistration(RegistrationActivity screen, String... values) {
        int[] fields = {R.id.edtFullName, R.id.edtPhoneNumber, R.id.edtEmail, R.id.edtUsername, R.id.edtPassword};
        for (int i = 0; i < fields.length; i++) {
            // With two values the full name and phone are set, and email, username and password
            // become empty.
            type(screen, fields[i], i < values.length ? values[i] : "");
        }
    }

    private static void logIn(String username, String password, boolean remember) {
        // A fresh LoginActivity each call, so earlier attempts leave no typed text behind.
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.edtUsername, username);
        type(login, R.id.edtPassword, password);
        ((CheckBox) login.findViewById(R.id.cbLogin)).setChecked(remember);
        click(login, R.id.btnLogin);
    }

    @Test
    public void signUpWritesTheUserAndOpensLogin() {
        click(launch(LoginActivity.class), R.id.btnSignUp);
        RegistrationActivity signUp = next(RegistrationActivity.class);
        fillRegistration(signUp, "Bob Builder", "0812", "bob@example.com", USER, PASSWORD);
        click(signUp, R.id.btnRegister);

        assertEquals(PASSWORD, value("USER/bob/user/password"));
        assertEquals("bob@example.com", value("USER/bob/user/email"));
        // A new account starts with zero clusters, zero devices and zero logged-in clients, and a
        // client limit of "2".
        assertEquals("0", value("USER/bob/cluster/count/clusterCount"));
        assertEquals("0", value("USER/bob/cluster/count/deviceCount"));
        assertEquals("0", value("USER/bob/client/clientCount"));
        assertEquals("2", value("USER/bob/client/clientLimit"));
        started(LoginActivity.class);
    }

    @Test
    public void signUpWarnsOfEachEmptyFieldAndOfAnExistingUsername() {
        RegistrationActivity signUp = launch(RegistrationActivity.class);
        String[] warnings = {"* Please Input Full Name", "* Please Input Phone Number", "* Please Input Email",
                "* Please Input Username", "* Please Input Password"};
        String[] values = {"Bob Builder", "0812", "bob@example.com", USER, "other"};
        // With the first filled fields set, field number filled is the first empty one, so
        // warnings[filled] is expected; for filled 2 the email is empty and the email warning
        // shows.
        for (int filled = 0; filled < warnings.length; filled++) {
            fillRegistration(signUp, java.util.Arrays.copyOf(values, filled));
            click(signUp, R.id.btnRegister);
            assertEquals(warnings[filled], text(signUp, R.id.txtWarning));
        }
        // No attempt with an empty field wrote anything under USER/bob.
        assertNull(db("USER/bob").getValue(String.class));

        // bob now exists with PASSWORD; the attempt below types "other", so an overwrite would
        // show in the password check.
        signedUpUser("cluster", "0", "0");
        fillRegistration(signUp, values);
        click(signUp, R.id.btnRegister);
        assertEquals("* Username Exist", text(signUp, R.id.txtWarning));
        assertEquals("Username Exist", ShadowToast.getTextOfLatestToast());
        assertEquals(PASSWORD, value("USER/bob/user/password"));

        // A slash would make the nested path bob/smith; the name is refused and nothing is written
        // there.
        values[3] = "bob/smith";
        fillRegistration(signUp, values);
        click(signUp, R.id.btnRegister);
        assertEquals("* Please Check Username", text(signUp, R.id.txtWarning));
        assertFalse(db("USER/bob").hasChild("smith"));
        // None of the refused attempts started an activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void logInAllotsADeviceIdOpensClustersAndRemembersTheUser() {
        signedUpUser("cluster", "0", "0");
        // signedUpUser seeds clientCount "1"; starting from "0", the login raises it to "1" and
        // stores that value as the deviceId.
        put("USER/bob/client/clientCount", "0");
        logIn(USER, PASSWORD, true);
        // Lets the login's Firebase callbacks and any delayed work on the main looper run.
        idleFor(1000);

        started(ClusterActivity.class);
        assertEquals("1", localDb().getString("deviceId", null));
        assertEquals("1", value("USER/bob/client/clientCount"));

        // A new login screen shows the stored name and password and a checked box because remember
        // was true.
        LoginActivity again = launch(LoginActivity.class);
        assertEquals(USER, text(again, R.id.edtUsername));
        assertEquals(PASSWORD, text(again, R.id.edtPassword));
        assertTrue(((CheckBox) again.findViewById(R.id.cbLogin)).isChecked());
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPair() {
        signedUpUser("cluster", "0", "0");
        logIn(USER, "", false);
        assertEquals("Input username & Password", ShadowToast.getTextOfLatestToast());

        logIn(USER, "wrong", false);
        idleFor(1000);
        assertEquals("Try Again", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // A wrong password leaves the seeded count of "1" unchanged.
        assertEquals("1", value("USER/bob/client/clientCount"));

        LoginActivity again = launch(LoginActivity.class);
        assertEquals("", text(again, R.id.edtUsername));
        assertFalse(((CheckBox) again.findViewById(R.id.cbLogin)).isChecked());
    }

    @Test
    public void logInPastTheClientLimitAsksToContactTheProvider() {
        signedUpUser("cluster", "0", "0");
        // At the limit of "2", the login still raises the count to "3" but refuses with a toast
        // instead of opening clusters.
        put("USER/bob/client/clientCount", "2");
        logIn(USER, PASSWORD, false);
        idleFor(1000);

        assertEquals("3", value("USER/bob/client/clientCount"));
        assertEquals("Please Contact Provider", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private static final String SERIAL = "SH0001VS00000000001";

    /**
     * Types the three fields and presses register; an empty string clears its field.
     */
    private static void fillClient(SettingClientActivity screen, String username, String password, String serial) {
        type(screen, R.id.edtUsername, username);
        type(screen, R.id.edtPassword, password);
        type(screen, R.id.edtSerialNumber, serial);
        click(screen, R.id.btnRegister);
    }

    @Test
    public void boardOwnerSignUpWritesTheRecordAndOpensLogin() {
        // Opened from the launcher entry, so this also checks that the manifest lists
        // SettingClientActivity there.
        SettingClientActivity screen = launchFromLauncher(SettingClientActivity.class);
        fillClient(screen, "alice", PASSWORD, SERIAL);

        assertEquals(SERIAL, value("USER_CLIENT/alice/serialNumber"));
        assertEquals(PASSWORD, value("USER_CLIENT/alice/password"));
        // Device 4 is checked as a sample of the per-device defaults that the sign-up writes.
        assertEquals("OFF", value("USER_CLIENT/alice/mqtt_dev_4"));
        assertEquals("Device 4", value("USER_CLIENT/alice/name_dev_4"));
        assertEquals("Offline", value("USER_CLIENT/alice/eletric_dev_4"));
        started(LoginActivity.class);
    }

    @Test
    public void boardOwnerSignUpRefusesEmptyFieldsBadSerialsAndAnExistingUsername() {
        SettingClientActivity screen = launch(SettingClientActivity.class);
        fillClient(screen, "", PASSWORD, SERIAL);
        assertEquals("* Please Input Username", text(screen, R.id.txtWarning));
        fillClient(screen, "alice", "", SERIAL);
        assertEquals("* Please Input Password", text(screen, R.id.txtWarning));
        fillClient(screen, "alice", PASSWORD, "");
        assertEquals("* Please Input Serial Number", text(screen, R.id.txtWarning));
        // Each bad serial differs from SERIAL in length by one or in one letter.
        for (String serial : new String[] {"SH0001VS0000000001", "XH0001VS00000000001", "SH0001XS00000000001"}) {
            // The empty-serial attempt first sets a different warning, so the check below only
            // passes if the bad serial changes it; the assertion message names the failing serial.
            fillClient(screen, "alice", PASSWORD, "");
            fillClient(screen, "alice", PASSWORD, serial);
            assertEquals(serial, "* Please Check Serial Number", text(screen, R.id.txtWarning));
        }
        fillClient(screen, "alice/x", PASSWORD, SERIAL);
        assertEquals("* Please Check Username", text(screen, R.id.txtWarning));
        assertFalse(db("USER_CLIENT").hasChild("alice"));

        // An existing alice with password "first" must be refused and left unchanged.
        put("USER_CLIENT/alice/password", "first");
        fillClient(screen, "alice", PASSWORD, SERIAL);
        assertEquals("* Username Already Exist", text(screen, R.id.txtWarning));
        assertEquals("first", value("USER_CLIENT/alice/password"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
