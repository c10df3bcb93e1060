/*
 * Shows one smart-home device, switches it over MQTT and keeps its Firebase record matched to what
 * the device reports. onCreate reads the user, cluster and device positions and the broker
 * credentials from the "localDb" preferences, watches four Firebase fields of that device,
 * connects an MqttAndroidClient and, once connected, subscribes to every topic. Tapping the device
 * button publishes ON or OFF to cmnd/<serial>/POWER, chosen from the last deviceStatus read from
 * Firebase. The device's reply on stat/<serial>/POWER is written back to Firebase, whose listener
 * then updates the cached status and the button icon. The back button and onDestroy both end the
 * MQTT client, and onDestroy also detaches the Firebase listeners.
 */
package com.smarthome.isko.iskosmarthome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class DeviceControlActivity extends AppCompatActivity {
    //get localstore data
    SharedPreferences sharedPreferences;
    /**
     * Editor for the same "localDb" file; the serial-number and status listeners write through it
     * and read the value straight back.
     */
    SharedPreferences.Editor editor;

    //get cache data
    String username ;
    String clusterPosition ;
    String clusterPosition_icon;
    String devicePosition ;
    String devicePosition_icon;

    //MQTT
    String MQTTHOST ;
    String USERNAME ;
    String PASSWORD ;

    //receive Data for mqtt
    String savedMQTTHOST;
    String savedUSERNAME;
    String savedPASSWORD;

    String topic ;
    /**
     * Payloads the device reports and accepts; deviceStatus is compared against on, so any other
     * text, including an empty string, counts as off.
     */
    String on ="ON";
    String off ="OFF";
    //get firebase
    DatabaseReference dbSerialNumber;
    DatabaseReference dbDeviceStatus;
    DatabaseReference dbElectricDevice;
    DatabaseReference dbDeviceName;
    /**
     * Kept so onDestroy can detach exactly these listeners; otherwise they would keep firing after
     * the screen is gone.
     */
    ValueEventListener serialNumberListener, deviceStatusListener, deviceNameListener, electricDeviceListener;

    String valdbSerialNumber;
    String valdbDeviceStatus;

    //mqtt
    MqttAndroidClient client;
    MqttConnectOptions options;

    /**
     * Filled only by the serial-number listener; publish and messageArrived build their topics
     * from it, so they depend on that listener having delivered a value.
     */
    String serialNumber;
    /**
     * Last status stored in Firebase, which publish uses to choose the opposite command.
     */
    String deviceStatus;

    //vibration feedback
    Vibrator vibrator;
    Ringtone myRingtone;
    String val_topic;
    String val_message;
    String top_device;
    String electricDevice;

    /**
     * Rebuilt on every incoming message from the current serialNumber, so a serial change in
     * Firebase takes effect on the next message.
     */
    String sub_top_device;
    String sub_top_statElectric_device;
    //actual button
    ImageButton btnDevice;
    /**
     * Vibration length in milliseconds for each button press.
     */
    int timeVibrate=100;
    /**
     * Called on every publish, so the vibrator and notification ringtone are fetched again each
     * time.
     */
    private void setvibrator() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        myRingtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
    }


    //Back button
    Button btnBack;
    /**
     * Ends the MQTT connection asynchronously and returns to DeviceActivity; finish() then runs
     * onDestroy, where endClient copes with the client already being disconnected.
     */
    private void toDevice() {
        try {
            client.disconnect().setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.d("dekuz", "DeviceControlActivity - disconnected MQTT");

                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

                }
            });
        } catch(MqttException e) {
            e.printStackTrace();
        }
        Intent i = new Intent(DeviceControlActivity.this, DeviceActivity.class);
        // The cluster received in this screen's own intent is passed back under "extra" so
        // DeviceActivity can rebuild the same cluster view.
        recyclerCluster cluster = (recyclerCluster)getIntent().getSerializableExtra("cluster_extra");

        i.putExtra("extra",cluster);
        startActivity(i);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_control);

        //get localstore data
        sharedPreferences = getSharedPreferences("localDb",MODE_PRIVATE);
        editor = sharedPreferences.edit();

        username= sharedPreferences.getString("username","");
        clusterPosition=sharedPreferences.getString("clusterPosition","");
        clusterPosition_icon= sharedPreferences.getString("clusterPosition_icon","");

        Log.d("dekuz", "DeviceControlActivity - cache username : "+username);
        Log.d("dekuz", "DeviceControlActivity - cache clusterPosition : "+clusterPosition);
        Log.d("dekuz", "DeviceControlActivity - cache clusterPosition_icon : "+clusterPosition_icon);

        devicePosition=sharedPreferences.getString("devicePosition","");
        devicePosition_icon=sharedPreferences.getString("devicePosition_icon","");
        Log.d("dekuz", "DeviceControlActivity - cache Position devicePosition onItem : "+devicePosition);
        Log.d("dekuz", "DeviceControlActivity - cache Position devicePosition_icon onDelete : "+devicePosition_icon);

        //Read mqtt data

        savedMQTTHOST= sharedPreferences.getString("savedMQTTHOST","");
        savedUSERNAME= sharedPreferences.getString("savedUSERNAME","");
        savedPASSWORD= sharedPreferences.getString("savedPASSWORD","");

        // Broker host, user and password are copied from the saved values; a missing password
        // becomes an empty char array.
        MQTTHOST =savedMQTTHOST;
        USERNAME =savedUSERNAME;
        PASSWORD =savedPASSWORD;
        Log.d("dekuz", "DeviceControlActivity - MQTTHOST : "+MQTTHOST);
        Log.d("dekuz", "DeviceControlActivity - USERNAME : "+USERNAME);




        //get firebase config
        dbSerialNumber = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/"+clusterPosition+"/device/"+devicePosition+"/serialNumber");
        dbDeviceStatus = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/"+clusterPosition+"/device/"+devicePosition+"/deviceStatus");
        dbElectricDevice = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/"+clusterPosition+"/device/"+devicePosition+"/electricDevice");
        dbDeviceName = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/"+clusterPosition+"/device/"+devicePosition+"/deviceName");


        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toDevice();

            }
        });

        serialNumberListener = dbSerialNumber.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valdbSerialNumber = dataSnapshot.getValue(String.class);
                // commit() writes synchronously, so the getString right after returns the value
                // just stored rather than an older one.
                editor.putString("serialNumber",valdbSerialNumber);
                editor.commit();
                Log.d("dekuz", "DeviceControlActivity - Read valdbSerialNumber : "+valdbSerialNumber);
                serialNumber= sharedPreferences.getString("serialNumber","");
                Log.d("dekuz", "DeviceControlActivity - Read Serial Number IN PUBLISH : "+serialNumber);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        deviceStatusListener = dbDeviceStatus.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valdbDeviceStatus = dataSnapshot.getValue(String.class);
                editor.putString("deviceStatus",valdbDeviceStatus);
                editor.commit();
                Log.d("dekuz", "DeviceControlActivity - Read valdbDeviceStatus : "+valdbDeviceStatus);
                deviceStatus= sharedPreferences.getString("deviceStatus","");
                Log.d("dekuz", "DeviceControlActivity - Read deviceStatus IN PUBLISH : "+deviceStatus);
                // Example: when the device reports ON, this shows switch_lamp_on and deviceStatus
                // becomes "ON", so the next tap publishes OFF.
                if(on.equals(valdbDeviceStatus))
                {
                    btnDevice.setImageResource(R.drawable.switch_lamp_on);
                }
                else {
                    btnDevice.setImageResource(R.drawable.switch_lamp_off);
                }

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Shows the device's name as text.
        deviceNameListener = dbDeviceName.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valdbDeviceStatus = dataSnapshot.getValue(String.class);
                TextView txtDeviceName = findViewById(R.id.txtDeviceName);
                txtDeviceName.setText(valdbDeviceStatus);

            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // Shows the electricDevice field, which messageArrived fills with the payload from the
        // device's LWT topic.
        electricDeviceListener = dbElectricDevice.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String value = dataSnapshot.getValue(String.class);
                TextView txtElectricDevice = findViewById(R.id.txtElectricDevice);

                txtElectricDevice.setText(value);



            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        //MQTT config
        String clientId = MqttClient.generateClientId();
        client =
                new MqttAndroidClient(getApplicationContext(), MQTTHOST,
                        clientId);
        options  = new MqttConnectOptions();
        options.setUserName(USERNAME);
        options.setPassword(PASSWORD.toCharArray());



        try {
            // Connecting is asynchronous; the subscription happens only in onSuccess, because
            // subscribing needs a connected client.
            IMqttToken token = client.connect(options);
            token.setActionCallback(new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Toast.makeText(DeviceControlActivity.this, "connected", Toast.LENGTH_LONG).show();

                    setSubscribeTopic();
                    Log.d("dekuz", "DeviceControlActivity - connected MQTT");
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable
                        exception) {
                    Toast.makeText(DeviceControlActivity.this, "connection failed", Toast.LENGTH_LONG).show();
                }
            });


        } catch (MqttException e) {
            e.printStackTrace();
        }


        // Every subscribed message lands here; only the two topics of this device's serial are
        // acted on, and all others are logged and dropped.
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) { }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                val_topic = new String(topic.getBytes());
                val_message = new String(message.getPayload());
                Log.d("dekuz", "DeviceControlActivity - subscribe topic : "+val_topic+" | message : "+val_message);
                // Example: serial ABC gives stat/ABC/POWER for the switch state and tele/ABC/LWT
                // for the online state.
                sub_top_device = "stat/"+serialNumber+"/POWER";
                sub_top_statElectric_device = "tele/"+serialNumber+"/LWT";
                if (val_topic.equals(sub_top_device)){
                    // Writing the reported state to Firebase triggers deviceStatusListener, which
                    // updates deviceStatus and the icon, so the screen follows the device rather
                    // than the last tap.
                    dbDeviceStatus.setValue(val_message);
                    Log.d("dekuz", "DeviceControlActivity - subscribe topic : ++++++++++++++++++ GOT AND SEND TO DB +++++++++++++++++++++++ ");

                } else if(val_topic.equals(sub_top_statElectric_device)){
                    // The LWT payload goes to electricDevice, whose listener puts it on screen.
                    dbElectricDevice.setValue(val_message);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) { }
        });



        // Each tap sends a command; the icon changes only when the device replies and Firebase is
        // updated.
        btnDevice = findViewById(R.id.btnDevice);
        btnDevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                publish();
            }
        });


    }

    /**
     * However the screen is left, its listeners and its MQTT client (connection and service
     * binding) end with it.
     */
    @Override
    protected void onDestroy() {
        dbSerialNumber.removeEventListener(serialNumberListener);
        dbDeviceStatus.removeEventListener(deviceStatusListener);
        dbDeviceName.removeEventListener(deviceNameListener);
        dbElectricDevice.removeEventListener(electricDeviceListener);
        endClient(client);
        super.onDestroy();
    }

    /** Disconnects a screen's MQTT client, if still connected, and ends its service binding. */
    static void endClient(MqttAndroidClient client) {
        try {
            if (client.isConnected()) {
                client.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // the service forgets a client once it is disconnected, as toDevice and settingPage do
        }
        // Runs even when disconnect threw, so the service binding is released in every case.
        client.unregisterResources();
    }

    // subscribes to every topic on the broker
    private void setSubscribeTopic() {
        try {
            // QoS 0 with the "#" wildcard: messages from other devices arrive too and are filtered
            // in messageArrived.
            client.subscribe("#", 0);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the opposite of the stored status to cmnd/<serial>/POWER with QoS 0 and no retain
     * flag, then vibrates whether or not the publish threw.
     */
    public void publish () {

        top_device = "cmnd/"+serialNumber+"/POWER";

        setvibrator();

        // Only an exact "ON" leads to OFF; null, empty or any other status sends ON.
        if(on.equals(deviceStatus))
        {
            String message = "OFF";
            try {
                // For example, with serial ABC and status ON, this sends the bytes of "OFF" to
                // cmnd/ABC/POWER.
                client.publish (top_device, message.getBytes(),0,false);
                Log.d("dekuz", "DeviceControlActivity - Publish : cmnd/"+serialNumber+"/POWER | message : OFF");
                
            } catch (MqttException e) {
                e.printStackTrace();
            }
            vibrator.vibrate(timeVibrate);
        } else {

            String message = "ON";

            try {
                client.publish (top_device, message.getBytes(),0,false);
                Log.d("dekuz", "DeviceControlActivity - Publish : cmnd/"+serialNumber+"/POWER | message : ON");

            } catch (MqttException e) {
                e.printStackTrace();

            }
            // Same feedback as the OFF branch, so each tap vibrates once.
            vibrator.vibrate(timeVibrate);
        }

    }
}
