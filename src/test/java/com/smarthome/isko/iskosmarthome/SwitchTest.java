/*
 * Checks switching over MQTT: one broker is started for the whole class, and the MQTT service is
 * bound and configured before each test. The tests cover the single-device control screen, the
 * four-switch board and the board's name settings. Commands are expected to come back as database
 * changes, so each assertion first waits on a database value and only then checks the screen. Two
 * of the tests end a screen and wait for its client to disconnect.
 */
package com.smarthome.isko.iskosmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageButton;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Switching over MQTT, through the broker and the device stand-in. */
public class SwitchTest extends AppHarness {

    private static final String SERIAL = "AB12CD34EF56";
    /**
     * board() stores this code as the local serialNumber, and the board's node sits under USER
     * with this code as its key.
     */
    private static final String BOARD = "SH0001VS00000000001";
    /**
     * Ends in a slash so that a field name can be appended directly.
     */
    private static final String DEVICE = "USER/bob/cluster/cluster/1/device/1/";

    @BeforeClass
    public static void broker() throws Exception {
        // Both codes are given so that one broker serves the lamp test and the board tests.
        startBroker(SERIAL, BOARD);
    }

    @AfterClass
    public static void stop() throws InterruptedException {
        stopBroker();
    }

    @Before
    public void host() {
        bindMqttService();
        mqttSettings();
    }

    @Test
    public void switchTogglesTheDeviceFromItsStoredStatus() throws Exception {
        signedUpUser(node("1", node("clusterName", "Kitchen", "clusterDevice", "1", "device",
                node("1", node("serialNumber", SERIAL, "deviceName", "Lamp", "deviceStatus", "OFF", "electricDevice", "Offline")))),
                "1", "1");
        // Selects cluster 1, device 1: the lamp, seeded as OFF and Offline.
        localDb().edit().putString("clusterPosition", "1").putString("devicePosition", "1").commit();
        DeviceControlActivity control = launch(DeviceControlActivity.class,
                new Intent(app(), DeviceControlActivity.class).putExtra("cluster_extra", cluster("1", "Kitchen")));
        assertEquals("Lamp", text(control, R.id.txtDeviceName));
        assertTrue(waitFor(() -> "Online".equals(value(DEVICE + "electricDevice"))));
        assertEquals("Online", text(control, R.id.txtElectricDevice));

        // The stored OFF makes this click send ON.
        click(control, R.id.btnDevice);
        assertTrue(waitFor(() -> "ON".equals(value(DEVICE + "deviceStatus"))));
        assertEquals(R.drawable.switch_lamp_on, drawable(control.findViewById(R.id.btnDevice)));

        // the stored status decides, not the image
        ((ImageButton) control.findViewById(R.id.btnDevice)).setImageResource(R.drawable.switch_lamp_off);
        // The image now shows off while the stored status is ON, and the click still sends OFF.
        click(control, R.id.btnDevice);
        assertTrue(waitFor(() -> "OFF".equals(value(DEVICE + "deviceStatus"))));
        assertEquals(R.drawable.switch_lamp_off, drawable(control.findViewById(R.id.btnDevice)));

        click(control, R.id.btnBack);
        assertEquals("Kitchen", ((recyclerCluster) started(DeviceActivity.class).getSerializableExtra("extra")).getClusterName());
        destroy(control);

        // left by the back key or a rotation, the screen ends its client and listeners as well
        DeviceControlActivity again = launch(DeviceControlActivity.class, control.getIntent());
        assertTrue(waitFor(() -> again.client.isConnected()));
        destroy(again);
        assertTrue(waitFor(() -> !again.client.isConnected()));
        // After destroy, a database change no longer reaches the local store, whose deviceStatus
        // stays at the last value seen, "OFF".
        put(DEVICE + "deviceStatus", "ON");
        assertEquals("OFF", localDb().getString("deviceStatus", null));
    }

    private static void board() {
        localDb().edit().putString("serialNumber", BOARD).commit();
        // All four switches start OFF and Offline; the eletric_dev keys are spelled as they are
        // stored.
        put("USER/" + BOARD, node("name_dev_1", "Fan", "name_dev_2", "Lamp", "name_dev_3", "Pump", "name_dev_4", "Heater",
                "mqtt_dev_1", "OFF", "mqtt_dev_2", "OFF", "mqtt_dev_3", "OFF", "mqtt_dev_4", "OFF",
                "eletric_dev_1", "Offline", "eletric_dev_2", "Offline", "eletric_dev_3", "Offline", "eletric_dev_4", "Offline"));
    }

    @Test
    public void fourSwitchBoardSwitchesOneSwitchAndMirrorsTheReplies() throws Exception {
        board();
        xEmpatDeviceActivity board = launchFromLauncher(xEmpatDeviceActivity.class);
        assertEquals("Pump", text(board, R.id.txtDevName_3));
        assertTrue(waitFor(() -> "Online".equals(value("USER/" + BOARD + "/eletric_dev_3"))));
        assertEquals("Online", text(board, R.id.txtStatDev_3));

        // Only switch 3 changes: its value turns ON, while switch 1's value and its button stay
        // OFF.
        click(board, R.id.btnDev_3);
        assertTrue(waitFor(() -> "ON".equals(value("USER/" + BOARD + "/mqtt_dev_3"))));
        assertEquals(R.drawable.switch_lamp_on, drawable(board.findViewById(R.id.btnDev_3)));
        assertEquals(R.drawable.switch_lamp_off, drawable(board.findViewById(R.id.btnDevice)));
        assertEquals("OFF", value("USER/" + BOARD + "/mqtt_dev_1"));
        click(board, R.id.btnDev_3);
        assertTrue(waitFor(() -> "OFF".equals(value("USER/" + BOARD + "/mqtt_dev_3"))));

        board.reconnect(null);
        assertTrue(waitFor(() -> "Reconnect Success".equals(ShadowToast.getTextOfLatestToast())));
        // On this screen btnAddCluster opens the name settings.
        click(board, R.id.btnAddCluster);
        started(SettingActivity.class);

        // Launched again to check that destroying the board disconnects its client.
        xEmpatDeviceActivity again = launch(xEmpatDeviceActivity.class);
        assertTrue(waitFor(() -> again.client.isConnected()));
        destroy(again);
        assertTrue(waitFor(() -> !again.client.isConnected()));
    }

    @Test
    public void settingSavesTheNamesThatTheBoardShows() {
        board();
        SettingActivity setting = launch(SettingActivity.class);
        assertEquals("Heater", text(setting, R.id.edtDevName_4));
        type(setting, R.id.edtDevName_1, "Ceiling fan");
        type(setting, R.id.edtDevName_4, "Boiler");
        // Saving writes the names to the board's node and, within one second, opens the board
        // showing them; name 2 is left alone and stays "Lamp".
        click(setting, R.id.btnSave);
        assertEquals("Boiler", value("USER/" + BOARD + "/name_dev_4"));
        idleFor(1000);

        xEmpatDeviceActivity board = next(xEmpatDeviceActivity.class);
        assertEquals("Ceiling fan", text(board, R.id.txtDevName_1));
        assertEquals("Lamp", text(board, R.id.txtDevName_2));
        assertEquals("Boiler", text(board, R.id.txtDevName_4));
    }
}
