/*
 * Shared helpers for the Robolectric tests and AppStart. Each test starts with FirebaseDatabase's
 * singleton field cleared, and reads and writes database paths while idling the paused main looper
 * so callbacks run. Activities are launched through ActivityControllers kept in a map for a later
 * destroy. A follow-up screen is checked with started and opened with next from its recorded
 * intent. The broker and the device script run as child processes held in static fields between
 * startBroker and stopBroker.
 */
package com.smarthome.isko.iskosmarthome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The host's part, for the tests and the start: a fresh Firebase stand-in, activities launched and
 * followed as Android does, the MqttService bound, and the broker with the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    /**
     * The account that signedUpUser seeds and the tests type in.
     */
    static final String USER = "bob";
    static final String PASSWORD = "secret";

    /**
     * Static so stopBroker reaches the processes that startBroker created; null until then.
     */
    private static Process broker, devices;
    /**
     * Maps each launched activity to its controller so destroy can drive its lifecycle.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void freshDatabase() throws Exception {
        // Clearing the static field named instance before each test drops the previous test's
        // FirebaseDatabase object, so one test's writes do not carry into the next.
        java.lang.reflect.Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences localDb() {
        return app().getSharedPreferences("localDb", Context.MODE_PRIVATE);
    }

    static void idle() {
        // Runs the tasks already due on the main looper, including Firebase and click callbacks
        // posted there; the clock does not move.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Moves the looper clock forward by millis and runs each task that falls due in that span,
        // such as postDelayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static DataSnapshot db(String path) {
        AtomicReference<DataSnapshot> value = new AtomicReference<>();
        // A single-value listener reports once and detaches, so nothing stays registered after the
        // read.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value.set(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The callback is only delivered while the looper runs; the result stays null if
        // onCancelled fired or no callback came during idle.
        idle();
        return value.get();
    }

    static String value(String path) {
        // Null when nothing is stored at the path, as AccountTest checks for USER/bob before
        // sign-up.
        return db(path).getValue(String.class);
    }

    static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        // Idling here lets listeners see the write before the test goes on.
        idle();
    }

    /** Nested maps from alternating keys and values. */
    static Map<String, Object> node(Object... keysAndValues) {
        Map<String, Object> node = new HashMap<>();
        // Keys sit at even and values at odd positions, so node("a", "1", "b", x) gives {a="1",
        // b=x}; an odd count or a non-String key throws.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            node.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return node;
    }

    /** A signed-up user, as RegistrationActivity writes one, who has logged in on this phone. */
    static void signedUpUser(Object clusters, String clusterCount, String deviceCount) {
        // Replaces the whole USER/bob node; clusters may be a plain value, such as the string
        // "cluster", or a node map such as ClusterTest's twoClusters.
        put("USER/" + USER, node(
                "user", node("username", USER, "password", PASSWORD),
                "client", node("clientCount", "1", "clientLimit", "2"),
                "cluster", node("cluster", clusters,
                        "count", node("clusterCount", clusterCount, "deviceCount", deviceCount))));
        // Activities read the username from localDb to build their paths.
        localDb().edit().putString("username", USER).commit();
    }

    static recyclerCluster cluster(String id, String name) {
        recyclerCluster cluster = new recyclerCluster();
        cluster.setId(id);
        cluster.setClusterName(name);
        return cluster;
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start and resume, and makes the activity visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        // Lets callbacks posted during creation, such as Firebase listeners, run before the caller
        // checks the screen.
        idle();
        return controller.get();
    }

    /** Ends the activity as Android does after it finishes, or when it is left by the back key or rotated. */
    static void destroy(Activity activity) {
        // remove returns null for an activity not launched here, and the chained call then throws;
        // dropping the entry means each activity is destroyed at most once.
        controllers.remove(activity).pause().stop().destroy();
        idle();
    }

    static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(app(), type));
    }

    /** Opens the given screen from its launcher entry, as a user does, failing if it has none. */
    static <T extends Activity> T launchFromLauncher(Class<T> type) {
        // Asks the package manager for the MAIN/LAUNCHER entries of this app and matches one by
        // class name; the intent handed on keeps that action and category.
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        for (ResolveInfo entry : app().getPackageManager().queryIntentActivities(query, 0)) {
            if (entry.activityInfo.name.equals(type.getName())) {
                return launch(type, new Intent(query).setClassName(app(), entry.activityInfo.name));
            }
        }
        throw new AssertionError("no launcher entry for " + type.getName());
    }

    /** The activity that the app started last, which must be of the given type. */
    static Intent started(Class<? extends Activity> type) {
        // Each call takes one intent off Robolectric's record of started activities, so the same
        // start is not returned twice; a missing start compares as a null class name and fails the
        // assertion.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T next(Class<T> type) {
        // Launching with the started intent passes its extras, such as DeviceActivity's "extra",
        // on to the new activity.
        return launch(type, started(type));
    }

    /**
     * Works for EditText too, since it is a TextView; the id must name a TextView.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        // performClick calls the listener directly; idle then runs the work it posted.
        activity.findViewById(id).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int drawable(View image) {
        // Returns the resource id the image's drawable was created from, for comparing with
        // R.drawable ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The rows of an activity's list, laid out. */
    static RecyclerView list(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A RecyclerView creates its row views only during layout, so without this measure and
        // layout over 480 by 1600 pixels getChildCount would be 0; rows past that height are not
        // laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Robolectric binds no service by itself: the host hands MqttAndroidClient the MqttService. */
    static void bindMqttService() {
        // setupService creates the service; binding to its ComponentName then returns this
        // service's binder.
        MqttService service = Robolectric.setupService(MqttService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MqttService.class),
                service.onBind(new Intent(app(), MqttService.class)));
    }

    /** The MQTT settings that MainActivity copies from Firebase into localDb. */
    static void mqttSettings() {
        // The MQTT_HOST entries must already be in the database, since each is read through value.
        localDb().edit()
                .putString("savedMQTTHOST", value("MQTT_HOST/MQTTHOST"))
                .putString("savedUSERNAME", value("MQTT_HOST/USERNAME"))
                .putString("savedPASSWORD", value("MQTT_HOST/PASSWORD"))
                .commit();
    }

    /** Runs the main looper, where Paho delivers its callbacks, until the condition holds. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 15 seconds, idling the looper each time; on timeout it
        // returns false so the caller can assert.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** mosquitto with stubs/mosquitto.conf, then the device stand-in for the given serials. */
    static void startBroker(String... serials) throws Exception {
        broker = new ProcessBuilder("mosquitto", "-c", "stubs/mosquitto.conf")
                .redirectErrorStream(true).redirectOutput(new File("target/mosquitto.log")).start();
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Tries a TCP connect to port 1883 every 50 ms until the broker accepts, rethrowing
            // the last IOException after 10 seconds.
            try (Socket ignored = new Socket("127.0.0.1", 1883)) {
                break;
            } catch (java.io.IOException e) {
                if (System.currentTimeMillis() > deadline) throw e;
                Thread.sleep(50);
            }
        }
        // The serials follow the script name as arguments; with none, as AppStart calls it, the
        // command is bash stubs/device.sh.
        String[] command = new String[serials.length + 2];
        command[0] = "bash";
        command[1] = "stubs/device.sh";
        System.arraycopy(serials, 0, command, 2, serials.length);
        devices = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/device.log")).start();
    }

    /** Stops both by their process ids, the device stand-in's children first. */
    static void stopBroker() throws InterruptedException {
        // The device script goes first, then the broker; a null entry, left when startBroker never
        // ran or failed early, is skipped.
        for (Process p : new Process[] {devices, broker}) {
            if (p != null) {
                // Destroying the bash process alone would leave the processes it started running,
                // so its descendants are ended first.
                p.descendants().forEach(ProcessHandle::destroy);
                p.destroy();
                // Waiting for exit ensures the old broker is gone before a later startBroker
                // connects to port 1883.
                p.waitFor();
            }
        }
    }
}
