/*
 * Drives the device list, the add screen and the device settings screen against the in-memory
 * database tree. Each test checks what a screen shows, which screen it starts and with which
 * extra, and which database nodes and local store values it leaves. Every test seeds through
 * openedCluster and launches its later screens with the intent that openedCluster returns.
 */
package com.smarthome.isko.iskosmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The device list, adding a device and the device settings. */
public class DeviceTest extends AppHarness {

    /**
     * Twelve characters long; the add test shows this same code, cut to eleven characters, refused
     * as a wrong code.
     */
    private static final String SERIAL = "AB12CD34EF56";

    /** Cluster 1 of the signed-up user, opened from the cluster list, with the given devices. */
    private static Intent openedCluster(Object devices, String clusterDevice, String deviceCount) {
        // The devices node and both counts should agree: twoDevices goes with "2" and "2", and an
        // empty cluster uses "0" for all three.
        signedUpUser(node("1", node("clusterName", "Kitchen", "clusterNumber", "1",
                "clusterDevice", clusterDevice, "device", devices)), "1", deviceCount);
        // Kept equal to the cluster key above, since the expected paths in the tests put devices
        // under cluster 1.
        localDb().edit().putString("clusterPosition", "1").commit();
        return new Intent(app(), DeviceActivity.class).putExtra("extra", cluster("1", "Kitchen"));
    }

    /**
     * Integer keys "1" and "2" make the snapshot list the lamp first and the fan second, which is
     * the row order the tests assert.
     */
    private static Object twoDevices() {
        return node("1", node("serialNumber", SERIAL, "deviceName", "Lamp", "deviceStatus", "ON", "electricDevice", "Online"),
                "2", node("serialNumber", "ZZ12CD34EF56", "deviceName", "Fan", "deviceStatus", "OFF", "electricDevice", "Offline"));
    }

    @Test
    public void deviceListShowsTheClustersDevicesAndOpensTheirScreens() {
        DeviceActivity devices = launch(DeviceActivity.class, openedCluster(twoDevices(), "2", "2"));
        assertEquals("Kitchen", text(devices, R.id.txtClusterName));
        RecyclerView list = list(devices);
        assertEquals(2, list.getChildCount());
        assertEquals("Lamp", text(list.getChildAt(0), R.id.textView));
        assertEquals("ON", text(list.getChildAt(0), R.id.textView2));
        assertEquals(R.drawable.switch_lamp_on, drawable(list.getChildAt(0).findViewById(R.id.imageView)));
        assertEquals("Fan", text(list.getChildAt(1), R.id.textView));
        assertEquals(R.drawable.switch_lamp_off, drawable(list.getChildAt(1).findViewById(R.id.imageView)));

        // Row 0 holds device key "1", so the stored position is the key, one above the row index.
        list.getChildAt(0).performClick();
        Intent control = started(DeviceControlActivity.class);
        assertEquals("Kitchen", ((recyclerCluster) control.getSerializableExtra("cluster_extra")).getClusterName());
        assertEquals("1", localDb().getString("devicePosition", null));

        // The delete icon opens the settings screen and stores its row's key under
        // devicePosition_icon, a separate key from devicePosition.
        list.getChildAt(1).findViewById(R.id.image_delete).performClick();
        assertEquals("1", ((recyclerCluster) started(DeviceSettingActivity.class).getSerializableExtra("extra")).getId());
        assertEquals("2", localDb().getString("devicePosition_icon", null));

        click(devices, R.id.btnAddDevice);
        assertEquals("Kitchen", ((recyclerCluster) started(AddDeviceActivity.class).getSerializableExtra("extra")).getClusterName());
        devices.back(null);
        started(ClusterActivity.class);
    }

    @Test
    public void addDeviceWritesItAndReturnsToTheList() {
        // An empty cluster: devices, clusterDevice and deviceCount are all "0", so the new device
        // takes key 1, as the paths below expect.
        Intent opened = openedCluster("0", "0", "0");
        AddDeviceActivity add = launch(AddDeviceActivity.class, opened);
        type(add, R.id.edtDeviceName, "Lamp");
        type(add, R.id.edtSerialNumber, SERIAL);
        click(add, R.id.btnAddDevice);

        assertEquals(SERIAL, value("USER/bob/cluster/cluster/1/device/1/serialNumber"));
        assertEquals("OFF", value("USER/bob/cluster/cluster/1/device/1/deviceStatus"));
        assertEquals("Offline", value("USER/bob/cluster/cluster/1/device/1/electricDevice"));
        assertEquals(SERIAL, value("USER_DEVICE/" + SERIAL));
        // Both counters go from "0" to "1", and the serial is also registered under USER_DEVICE.
        assertEquals("1", value("USER/bob/cluster/cluster/1/clusterDevice"));
        assertEquals("1", value("USER/bob/cluster/count/deviceCount"));
        RecyclerView list = list(next(DeviceActivity.class));
        assertEquals("Lamp", text(list.getChildAt(0), R.id.textView));
        assertEquals("OFF", text(list.getChildAt(0), R.id.textView2));
    }

    @Test
    public void addDeviceRefusesAWrongCodeAndAnExistingOne() {
        AddDeviceActivity add = launch(AddDeviceActivity.class, openedCluster("0", "0", "0"));
        type(add, R.id.edtSerialNumber, "AB12CD34EF5");
        click(add, R.id.btnAddDevice);
        // The eleven-character code is refused with a toast.
        assertEquals("Wrong Device Code", ShadowToast.getTextOfLatestToast());

        put("USER_DEVICE/" + SERIAL, SERIAL);
        type(add, R.id.edtSerialNumber, SERIAL);
        click(add, R.id.btnAddDevice);
        // A code already under USER_DEVICE is refused through the warning text rather than a
        // toast, and the cluster count stays "0".
        assertEquals("Device Code Exist", text(add, R.id.txtWarning));
        assertEquals("0", value("USER/bob/cluster/cluster/1/clusterDevice"));
        // Neither refused attempt started a screen.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void deviceSettingsRenameAndRemoveTheDevice() {
        Intent opened = openedCluster(twoDevices(), "2", "2");
        // Registers the lamp's serial so that removal has an entry to delete; devicePosition_icon
        // "1" selects the lamp.
        put("USER_DEVICE/" + SERIAL, SERIAL);
        localDb().edit().putString("devicePosition_icon", "1").commit();
        DeviceSettingActivity settings = launch(DeviceSettingActivity.class, opened);
        assertEquals("Lamp", text(settings, R.id.edtDevName));

        type(settings, R.id.edtDevName, "Desk lamp");
        click(settings, R.id.btnSave);
        assertEquals("Desk lamp", value("USER/bob/cluster/cluster/1/device/1/deviceName"));
        assertEquals("Desk lamp", text(list(next(DeviceActivity.class)).getChildAt(0), R.id.textView));

        settings = launch(DeviceSettingActivity.class, opened);
        settings.findViewById(R.id.btnRemoveDevice).performClick();
        assertNull("the list opens only once the serial number is read", shadowOf(app()).getNextStartedActivity());
        // The in-memory database posts every read result to the main looper, so the removal and
        // the return to the list only follow once that looper has run.
        idle();
        RecyclerView list = list(next(DeviceActivity.class));
        assertEquals(1, list.getChildCount());
        assertEquals("Fan", text(list.getChildAt(0), R.id.textView));
        assertFalse(db("USER/bob/cluster/cluster/1/device").hasChild("1"));
        assertFalse(db("USER_DEVICE").hasChild(SERIAL));
        // Removing the lamp takes deviceCount from "2" to "1" and leaves the deleted serial and a
        // "no" flag in the local store.
        assertEquals("1", value("USER/bob/cluster/count/deviceCount"));
        assertEquals("no", localDb().getString("deleteDevice", null));
        assertEquals(SERIAL, localDb().getString("serialNumberToDelete", null));
    }
}
