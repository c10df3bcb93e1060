/*
 * Exercises ClusterActivity and ClusterSettingActivity on seeded data. The tests add clusters,
 * open a cluster's devices or settings, rename one, and confirm removal through an AlertDialog.
 * They also check the removal that ClusterActivity carries out when localDb's deleteCluster is
 * "yes". Results are read back from Firebase paths, from localDb and from the laid-out rows.
 */
package com.smarthome.isko.iskosmarthome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The cluster list and the cluster settings. */
public class ClusterTest extends AppHarness {

    /**
     * Two clusters under keys "1" and "2", each with a plain "0" for its device node and its
     * device count.
     */
    private static Object twoClusters() {
        return node("1", node("clusterName", "Kitchen", "clusterNumber", "1", "clusterDevice", "0", "device", "0"),
                "2", node("clusterName", "Garden", "clusterNumber", "2", "clusterDevice", "0", "device", "0"));
    }

    @Test
    public void clusterListAddsClustersAndOpensTheirDevicesAndSettings() {
        // Starts with no clusters: the cluster node is a plain string and the count is "0".
        signedUpUser("cluster", "0", "0");
        ClusterActivity clusters = launch(ClusterActivity.class);
        // Two clicks raise the count to "2" and create keys 1 and 2 named "cluster 1" and "cluster
        // 2".
        click(clusters, R.id.btnAddCluster);
        click(clusters, R.id.btnAddCluster);

        assertEquals("2", value("USER/bob/cluster/count/clusterCount"));
        assertEquals("0", value("USER/bob/cluster/cluster/2/clusterDevice"));
        RecyclerView list = list(clusters);
        assertEquals(2, list.getChildCount());
        assertEquals("cluster 1", text(list.getChildAt(0), R.id.textView));
        assertEquals("cluster 2", text(list.getChildAt(1), R.id.textView));

        // A row click opens DeviceActivity with the cluster as "extra" and stores its key as
        // clusterPosition.
        list.getChildAt(0).performClick();
        recyclerCluster opened = (recyclerCluster) started(DeviceActivity.class).getSerializableExtra("extra");
        assertEquals("cluster 1", opened.getClusterName());
        assertEquals("1", localDb().getString("clusterPosition", null));

        // The second row's delete icon stores key "2" as clusterPosition_icon and opens the
        // settings instead.
        list.getChildAt(1).findViewById(R.id.image_delete).performClick();
        started(ClusterSettingActivity.class);
        assertEquals("2", localDb().getString("clusterPosition_icon", null));
    }

    @Test
    public void clusterSettingsRenameAndAskBeforeFlaggingARemoval() {
        signedUpUser(twoClusters(), "2", "0");
        // The settings screen reads its cluster key from clusterPosition_icon, so it shows Garden.
        localDb().edit().putString("clusterPosition_icon", "2").commit();
        ClusterSettingActivity settings = launch(ClusterSettingActivity.class);
        assertEquals("Garden", text(settings, R.id.edtClusName));

        type(settings, R.id.edtClusName, "Backyard");
        click(settings, R.id.btnSaveCluster);
        assertEquals("Backyard", value("USER/bob/cluster/cluster/2/clusterName"));
        // Saving opens ClusterActivity, whose second row shows the new name.
        assertEquals("Backyard", text(list(next(ClusterActivity.class)).getChildAt(1), R.id.textView));

        settings = launch(ClusterSettingActivity.class);
        click(settings, R.id.btnRemoveCluster);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        click(settings, R.id.btnRemoveCluster);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming only sets the flag and returns to ClusterActivity; the deletion itself
        // happens there.
        assertEquals("yes", localDb().getString("deleteCluster", null));
        started(ClusterActivity.class);
    }

    @Test
    public void clusterRemovalIsCarriedOutOnceAndFreesItsDevices() {
        // One device in cluster 1, counted in deviceCount "1", with its serial held in
        // USER_DEVICE.
        signedUpUser(twoClusters(), "2", "1");
        put("USER/bob/cluster/cluster/1/device", node("1", node("serialNumber", "AB12CD34EF56", "deviceName", "Lamp")));
        put("USER_DEVICE/AB12CD34EF56", "AB12CD34EF56");
        // This first instance starts while deleteCluster is unset and deletes nothing.
        launch(ClusterActivity.class);
        localDb().edit().putString("clusterPosition_icon", "1").putString("deleteCluster", "yes").commit();

        // This launch finds the flag: cluster 1 goes, clusterCount drops from 2 to 1 and
        // deviceCount from 1 to 0, the serial is freed and the flag becomes "no".
        ClusterActivity clusters = launch(ClusterActivity.class);
        assertFalse(db("USER/bob/cluster/cluster").hasChild("1"));
        assertTrue(db("USER/bob/cluster/cluster").hasChild("2"));
        assertEquals("1", value("USER/bob/cluster/count/clusterCount"));
        assertEquals("0", value("USER/bob/cluster/count/deviceCount"));
        assertFalse(db("USER_DEVICE").hasChild("AB12CD34EF56"));
        assertEquals("no", localDb().getString("deleteCluster", null));
        RecyclerView list = list(clusters);
        assertEquals(1, list.getChildCount());
        assertEquals("Garden", text(list.getChildAt(0), R.id.textView));

        // A further launch sees "no" and changes nothing.
        clusters = launch(ClusterActivity.class);
        assertEquals("1", value("USER/bob/cluster/count/clusterCount"));
        assertTrue(db("USER/bob/cluster/cluster").hasChild("2"));

        // the lowered count gives key 2, which Garden still holds
        click(clusters, R.id.btnAddCluster);
        assertEquals("Garden", value("USER/bob/cluster/cluster/2/clusterName"));
        assertEquals("cluster 3", value("USER/bob/cluster/cluster/3/clusterName"));
    }
}
