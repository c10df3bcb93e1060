/*
 * Registers a new device under the stored user's selected cluster in Firebase Realtime Database.
 * On creation it reads the user and cluster keys from the "localDb" preferences. It then keeps two
 * value listeners that copy the user's total device count and the cluster's device count into
 * those same preferences. A button click checks that the serial has 12 characters and is not yet
 * under USER_DEVICE. It then writes the device under the cluster's incremented count, claims the
 * serial, raises both counters and returns to DeviceActivity with the cluster object this screen
 * was started with.
 */
package com.smarthome.isko.iskosmarthome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class AddDeviceActivity extends AppCompatActivity{

    Button btnAddDevice;
    EditText edtDeviceName, edtSerialNumber;
    String valSerialNumber, deviceName;
    /**
     * deviceCount and resultDeviceCount hold the user-wide total before and after an addition;
     * lengthSerialNumber is the length of the typed serial.
     */
    int deviceCount, resultDeviceCount, lengthSerialNumber;
    /**
     * clusterPosition is the key of the cluster the device goes into; clusterNumber is set to it
     * on each click.
     */
    String valDbDeviceCount, username, clusterPosition_icon, clusterPosition, clusterNumber;
    /**
     * Kept as fields so onDestroy can detach the listeners and addDevice can write the new counts
     * to the same nodes.
     */
    DatabaseReference dbDeviceCount, dbClusterDevice;
    ValueEventListener deviceCountListener, clusterDeviceListener;
    TextView txtWarning;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        txtWarning = findViewById(R.id.txtWarning);
        txtWarning.setText("");

        // getLocal must run first, because both read methods build their database paths from
        // username and clusterPosition.
        getLocal();
        readDeviceCount();
        readClusterDevice();
        AddDevice();
    }

    @Override
    protected void onDestroy() {
        // readDeviceCount and readClusterDevice are both called from onCreate, so these references
        // and listeners are set by now.
        dbDeviceCount.removeEventListener(deviceCountListener);
        dbClusterDevice.removeEventListener(clusterDeviceListener);
        super.onDestroy();
    }

    private void AddDevice() {
        btnAddDevice = findViewById(R.id.btnAddDevice);
        btnAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addDevice();
            }
        });
    }

    private void getLocal() {
        // clusterPosition in this file is written by ClusterActivity when a cluster row is tapped.
        sharedPreferences = getSharedPreferences("localDb", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        username = sharedPreferences.getString("username", "");
        clusterPosition = sharedPreferences.getString("clusterPosition", "");
        clusterPosition_icon = sharedPreferences.getString("clusterPosition_icon", "");

        Log.d("dekuz", "AddDeviceActivity - cache username : " + username);
        Log.d("dekuz", "AddDeviceActivity - cache clusterPosition : " + clusterPosition);
        Log.d("dekuz", "AddDeviceActivity - cache clusterPosition_icon : " + clusterPosition_icon);
    }

    private void readDeviceCount() {

        // This listener stays registered while the screen lasts, so every change to deviceCount is
        // copied into the "deviceCount" preference that addDevice later reads.
        dbDeviceCount = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/count/deviceCount");
        deviceCountListener = dbDeviceCount.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The count is stored in the database as a string, so it is read and cached as a
                // String and parsed only in addDevice.
                valDbDeviceCount = dataSnapshot.getValue(String.class);
                //get device count from firebase
                editor.putString("deviceCount", valDbDeviceCount);
                editor.commit();
                Log.d("dekuz", "AddDeviceActivity - valDbDeviceCount : " + valDbDeviceCount);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void readClusterDevice() {

        // Points at the per-cluster counter; addDevice stores each new device under this counter's
        // incremented value.
        dbClusterDevice = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/"+clusterPosition+"/clusterDevice");
        clusterDeviceListener = dbClusterDevice.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String valDbClusterDevice = dataSnapshot.getValue(String.class);
                //get Cluster device count from firebase
                editor.putString("clusterDevice", valDbClusterDevice);
                editor.commit();
                Log.d("dekuz", "AddDeviceActivity - clusterDevice : " + valDbClusterDevice);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Runs on every click; the views are looked up again and their text is read at click time.
     */
    private void addDevice() {
        clusterNumber = clusterPosition;
        edtDeviceName = findViewById(R.id.edtDeviceName);
        edtSerialNumber = findViewById(R.id.edtSerialNumber);

        //take text from edittext
        deviceName = edtDeviceName.getText().toString();
        valSerialNumber = edtSerialNumber.getText().toString();
        lengthSerialNumber = valSerialNumber.length();

        //if serial number not 12 character, then stop here
        if (lengthSerialNumber == 12){

            // One-shot read of the global USER_DEVICE node, whose child keys are claimed serials,
            // so a serial claimed under any user is refused.
            FirebaseDatabase.getInstance().getReference("USER_DEVICE").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // hasChild uses the serial itself as the key, so the match is on the exact
                    // typed text.
                    if (dataSnapshot.hasChild(valSerialNumber)){
                        //if firebase have the serial number, show toast
                        txtWarning.setText("Device Code Exist");
                        Log.d("dekuz", "RegistrationActivity - Serial Number Exist");
                        Toast.makeText(AddDeviceActivity.this, "Device Code Exist", Toast.LENGTH_LONG).show();
                    }
                    else {
                        txtWarning.setText("");
                        Log.d("dekuz", "RegistrationActivity - Serial Number OK");
                        //take cluster device from local
                        String sClusterDevice = sharedPreferences.getString("clusterDevice", "");
                        Log.d("dekuz", "AddDeviceActivity - cache clusterDevice : " + sClusterDevice);
                        //plus cluster device count with 1
                        int ClusterDeviceCount = Integer.parseInt(sClusterDevice);
                        // Example: a cached clusterDevice of "2" gives 3, so the cluster counter
                        // becomes "3" and the device is stored under child "3".
                        int result = ClusterDeviceCount + 1;
                        String resulttostring = Integer.toString(result);
                        dbClusterDevice.setValue(resulttostring);
                        Log.d("dekuz", "AddDeviceActivity - cache clusterDevice : " + sClusterDevice);
                        Log.d("dekuz", "ClusterActivity - data count clusterDevice : " + resulttostring);
                        //set the new device data to firebase
                        postDevice postDevice = new postDevice(valSerialNumber, deviceName, "OFF", "Offline");
                        // The device key is the new cluster count, so devices added one after
                        // another get keys "1", "2", "3" in turn.
                        FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/"+clusterNumber+"/device").child(resulttostring).setValue(postDevice);
                        // Claims the serial in the global node, so the next hasChild check refuses
                        // the same code.
                        FirebaseDatabase.getInstance().getReference("USER_DEVICE").child(valSerialNumber).setValue(valSerialNumber);
                        //take device count from local
                        String sdeviceCount = sharedPreferences.getString("deviceCount", "");
                        Log.d("dekuz", "AddDeviceActivity - cache deviceCount : " + sdeviceCount);
                        //plus 1 with deviceCount
                        deviceCount = Integer.parseInt(sdeviceCount);
                        resultDeviceCount = deviceCount + 1;
                        String Str_resultDeviceCount = Integer.toString(resultDeviceCount);
                        // Writing this node also fires this screen's deviceCount listener, which
                        // re-caches the new value.
                        dbDeviceCount.setValue(Str_resultDeviceCount);
                        Log.d("dekuz", "AddDeviceActivity - cache deviceCount : " + deviceCount);
                        Log.d("dekuz", "ClusterActivity - data count : " + Str_resultDeviceCount);
                        // Leaves without waiting for the writes; the listeners are removed in
                        // onDestroy.
                        toDevice();
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    // Only reached when the read is refused or fails; nothing is written then.
                    Toast.makeText(AddDeviceActivity.this, "Try Again", Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            Toast.makeText(AddDeviceActivity.this, "Wrong Device Code", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes on the serialized cluster object this screen received under "extra", so
     * DeviceActivity opens on the same cluster.
     */
    private void toDevice() {
        //getting data object from recyclerView and send to DeviceActivity
        recyclerCluster object = (recyclerCluster) getIntent().getSerializableExtra("extra");
        Intent intent = new Intent(this, DeviceActivity.class);
        intent.putExtra("extra",object);
        startActivity(intent);
        finish(); //close this activity
    }

    /**
     * Click handler bound from the layout; it does the same as toDevice without adding a device.
     */
    public void back(View view) {
        //getting data object from recyclerView and send to DeviceActivity
        recyclerCluster object = (recyclerCluster) getIntent().getSerializableExtra("extra");
        Intent intent = new Intent(this, DeviceActivity.class);
        intent.putExtra("extra",object);
        startActivity(intent);
        finish(); //close this activity
    }
}
