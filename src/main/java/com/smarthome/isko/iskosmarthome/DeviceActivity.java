/*
 * Shows the devices stored under one cluster of the signed-up user in Firebase and keeps the list
 * live. onCreate takes the cluster from the intent and loads the username and positions from the
 * localDb preferences. It then attaches a value listener whose every change rebuilds the
 * RecyclerView. When deleteDevice is "yes", it deletes the chosen device, frees its serial and
 * lowers the device count. Row clicks store the row's key in localDb before another activity
 * opens, and each exit through toActivity or back finishes this activity, so a return runs
 * onCreate afresh.
 */
package com.smarthome.isko.iskosmarthome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

/**
 * Lists the devices of the cluster opened in ClusterActivity, handed over as the "extra". It also
 * completes a device removal flagged in preferences by the deleteDevice entry.
 */
public class DeviceActivity extends AppCompatActivity {

    /**
     * Kept so onDestroy can detach the same listener from the same reference.
     */
    DatabaseReference dbDevice;
    ValueEventListener deviceListener;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    String username, clusterPosition, deleteDevice, devicePosition_icon;
    /**
     * Replaced on each data change; the row click handlers index into whichever list is current.
     */
    ArrayList<recyclerDevice> list;
    recyclerCluster cluster;
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // The starting intent must carry a recyclerCluster under "extra", as ClusterActivity's row
        // click does; without it cluster is null and the getClusterName call two lines down fails.
        cluster = (recyclerCluster) getIntent().getSerializableExtra("extra");
        TextView txtClusterName = findViewById(R.id.txtClusterName);
        txtClusterName.setText(cluster.getClusterName());

        // Must run before the Firebase calls below, which build their paths from username,
        // clusterPosition and devicePosition_icon.
        localDb();
        // The listener is attached before readDeleteDevice writes, so a removal reaches it as a
        // change and the list is rebuilt without that device.
        readDeviceDb();
        buttonAddDevice();
        readDeleteDevice();
    }

    @Override
    protected void onDestroy() {
        // Without this the listener would keep calling realtime after the activity is gone.
        dbDevice.removeEventListener(deviceListener);
        super.onDestroy();
    }

    private void localDb() {
        sharedPreferences = getSharedPreferences("localDb", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        // Missing keys read as "", so the deleteDevice check below is false when the flag was
        // never set.
        username = sharedPreferences.getString("username", "");
        clusterPosition = sharedPreferences.getString("clusterPosition", "");
        deleteDevice = sharedPreferences.getString("deleteDevice", "");
        devicePosition_icon = sharedPreferences.getString("devicePosition_icon", "");
        Log.d("dekuz", "DeviceActivity - cache clusterPosition : " + clusterPosition);
    }

    private void readDeleteDevice() {
        //if deleteDevice entry is "yes", then application will remove from firebase
        if (deleteDevice.equals("yes")) {
            // Deletes the node at
            // USER/<username>/cluster/cluster/<clusterPosition>/device/<devicePosition_icon>, the
            // key that onDeleteClick stored.
            FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/"+clusterPosition+"/device/").child(devicePosition_icon).setValue(null);
            // Frees the serial number, so it can be added again.
            String serialNumberToDelete = sharedPreferences.getString("serialNumberToDelete", "");
            FirebaseDatabase.getInstance().getReference("USER_DEVICE").child(serialNumberToDelete).setValue(null);

            // valdbDeviceCount must hold a decimal integer; it is written back lowered by one as a
            // string, so "3" becomes "2" at the user's deviceCount.
            int deviceCount = Integer.parseInt(sharedPreferences.getString("valdbDeviceCount", ""));
            String resultDeviceCount = Integer.toString(deviceCount - 1);
            FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/count/deviceCount").setValue(resultDeviceCount);
            // Resetting the flag keeps the next onCreate from deleting again; commit writes it
            // before the method returns.
            editor.putString("deleteDevice", "no"); //back to normal
            editor.commit();
        }
    }

    private void buttonAddDevice() {
        Button btnAddDevice = findViewById(R.id.btnAddDevice);
        btnAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(AddDeviceActivity.class, "extra");
            }
        });
    }

    private void readDeviceDb() {
        // For username "bob" and clusterPosition "1" this is USER/bob/cluster/cluster/1/device.
        dbDevice = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/"+clusterPosition+"/device");
        deviceListener = dbDevice.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A fresh list on every change drops devices that were removed in the database.
                list = new ArrayList<>();
                // A device node holding a plain value, such as the "0" a new cluster stores, has
                // no children, so the list stays empty.
                for (DataSnapshot ss : dataSnapshot.getChildren()) {
                    // Fields map by bean name onto deviceName and deviceStatus; the key is not
                    // part of the value, hence setId.
                    recyclerDevice rd = ss.getValue(recyclerDevice.class);
                    rd.setId(ss.getKey()); //getting key from firebase
                    list.add(rd);
                }
                realtime();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w("dekuz", "DeviceActivity - Failed to read value.", databaseError.toException());
            }
        });
    }

    private void realtime() {
        mRecyclerView = findViewById(R.id.recyclerView);
        // A new adapter is built on each change instead of updating the old one.
        recyclerDeviceAdapter adapter = new recyclerDeviceAdapter(list, this);
        // A span count of 1 lays the rows out in a single column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener(new recyclerDeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Read by DeviceControlActivity.
                editor.putString("devicePosition", list.get(position).getId());
                editor.commit();
                // The cluster travels on under "cluster_extra" for DeviceControlActivity.
                toActivity(DeviceControlActivity.class, "cluster_extra");
            }

            @Override
            public void onDeleteClick(int position) {
                // Read by DeviceSettingActivity and by readDeleteDevice.
                editor.putString("devicePosition_icon", list.get(position).getId());
                editor.commit();
                toActivity(DeviceSettingActivity.class, "extra");
            }
        });
    }

    /**
     * Hands the cluster on under the key that the next activity reads; finish ensures that
     * returning creates a new DeviceActivity, whose onCreate re-reads the deleteDevice flag.
     */
    private void toActivity(Class<?> next, String extraKey) {
        Intent intent = new Intent(this, next);
        intent.putExtra(extraKey, cluster);
        startActivity(intent);
        // Finishing after startActivity removes this screen from the back stack.
        finish();
    }

    public void back(View view) {
        // Opens ClusterActivity anew and finishes this screen; the cluster is not passed back.
        startActivity(new Intent(this, ClusterActivity.class));
        finish();
    }
}
