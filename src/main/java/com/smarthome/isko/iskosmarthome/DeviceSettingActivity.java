/*
 * Lets the user rename or remove one device whose location comes from shared preferences. The
 * stored username, cluster position and device position together pick the device's node in the
 * Firebase Realtime Database. onCreate opens two live listeners: one copies the device's name into
 * the text field, the other mirrors the account's device count into local preferences, and
 * onDestroy removes both. Save writes the field back to the same name node. Remove reads the
 * device's serial number once and stores it with a delete flag in preferences; both actions end by
 * reopening DeviceActivity with the incoming "extra" object.
 */
package com.smarthome.isko.iskosmarthome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class DeviceSettingActivity extends AppCompatActivity {
    private EditText edtDeviceName;
    /**
     * Points at the device's name node; kept as a field because the Save handler writes to it and
     * onDestroy detaches its listener.
     */
    DatabaseReference dbDeviceName;
    String valdbDeviceName;
    String valdbDeviceCount;

    String username;
    String clusterPosition;
    String devicePosition_icon;
    String conv;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    DatabaseReference deviceCount;
    /**
     * Handles returned by addValueEventListener, held so onDestroy can remove exactly these two
     * registrations.
     */
    ValueEventListener deviceNameListener, deviceCountListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setting);

        /**
         * FIND BY ID
         */
        edtDeviceName = findViewById(R.id.edtDevName);

        /**
         * LOCAL DATABASE CALL
         */
        sharedPreferences = getSharedPreferences("localDb", Context.MODE_PRIVATE);
        // One editor is shared by every callback below, and each put is followed by commit, which
        // writes synchronously before the next step reads preferences or another screen is
        // started.
        editor = sharedPreferences.edit();
        // Missing keys default to "", so the Firebase paths below are still built when nothing has
        // been stored yet.
        username = sharedPreferences.getString("username", "");
        clusterPosition = sharedPreferences.getString("clusterPosition", "");
        devicePosition_icon = sharedPreferences.getString("devicePosition_icon", "");
        Log.d("applog", "DeviceControlActivity - cache username : " + username);
        Log.d("applog", "DeviceControlActivity - cache clusterPosition_icon : " + clusterPosition);
        Log.d("applog", "DeviceControlActivity - cache Position devicePosition_icon onDelete : " + devicePosition_icon);

        /**
         * Read deviceName
         */
        dbDeviceName = FirebaseDatabase.getInstance().getReference("USER/" + username + "/cluster/cluster/" + clusterPosition + "/device/" + devicePosition_icon + "/deviceName");
        // Fires once with the current value and again after every change, including the write made
        // by Save, so the field's text is replaced each time the node changes.
        deviceNameListener = dbDeviceName.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valdbDeviceName = dataSnapshot.getValue(String.class);
                edtDeviceName.setText(valdbDeviceName);
                Log.d("applog", "DeviceControlActivity - valdbDeviceStatus : " + valdbDeviceName);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });

        /**
         * READ COUNT FROM DATABASE
         */
        deviceCount = FirebaseDatabase.getInstance().getReference("USER/" + username + "/cluster/count/deviceCount");
        deviceCountListener = deviceCount.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue(String.class) yields null when the node does not exist, and that value
                // is what gets put into preferences.
                valdbDeviceCount = dataSnapshot.getValue(String.class);
                editor.putString("valdbDeviceCount", valdbDeviceCount);
                editor.commit();
                Log.d("applog", "DeviceControlActivity - valdbDeviceCount : " + valdbDeviceCount);
            }
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });


        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String writeDeviceName = edtDeviceName.getText().toString();
                // setValue is asynchronous; the screen is left straight away without waiting for
                // the write to complete.
                dbDeviceName.setValue(writeDeviceName);
                toDevice();
            }
        });

        Button btnRemoveDevice = findViewById(R.id.btnRemoveDevice);
        btnRemoveDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeleteUserDevice();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaching here stops the callbacks from writing to this finished activity's views and
        // editor.
        dbDeviceName.removeEventListener(deviceNameListener);
        deviceCount.removeEventListener(deviceCountListener);
        super.onDestroy();
    }



    /**
     * Removal starts with a one-time read of the device's serial number, and only its success
     * callback goes on to deleteDeviceDb. If the read is cancelled, nothing is stored and the
     * screen stays open.
     */
    private void DeleteUserDevice(){
        FirebaseDatabase.getInstance().getReference("USER/" + username + "/cluster/cluster/" + clusterPosition + "/device/" + devicePosition_icon + "/serialNumber").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String valdbreadSerialNumber = dataSnapshot.getValue(String.class);
                Log.d("applog", "DeviceControlActivity - valdbreadSerialNumber : " + valdbreadSerialNumber + "||||||||||||||||||||||||||||||");
                editor.putString("serialNumberToDelete",valdbreadSerialNumber);
                editor.commit();
                // the device list, which frees this serial number, opens once it is read
                deleteDeviceDb();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Sets the "deleteDevice" flag to "yes" and leaves for DeviceActivity; this method only
     * signals the removal through preferences.
     */
    private void deleteDeviceDb(){
        editor.putString("deleteDevice","yes");
        editor.commit();
        toDevice();
    }

    /**
     * Opens DeviceActivity with the same "extra" Serializable this activity was started with, then
     * finishes so back navigation does not return here.
     */
    private void toDevice(){
        Intent intent = new Intent(DeviceSettingActivity.this, DeviceActivity.class);
        recyclerCluster item = (recyclerCluster) getIntent().getSerializableExtra("extra");
        intent.putExtra("extra", item);
        startActivity(intent);
        finish();
    }

    private void toCluster(){
        Intent intent = new Intent(DeviceSettingActivity.this, ClusterActivity.class);
        recyclerCluster item = (recyclerCluster) getIntent().getSerializableExtra("extra");
        intent.putExtra("extra", item);
        startActivity(intent);
        finish();
    }
}
