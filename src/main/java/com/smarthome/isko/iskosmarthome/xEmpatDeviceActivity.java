/*
 * Shows and switches four devices for the serial number saved in local preferences, bridging an
 * MQTT broker and a Firebase Realtime Database tree under USER/<serial>. onCreate builds the
 * database references and topic strings for each device, connects with the saved host and
 * credentials, and subscribes once the connection succeeds. Incoming stat and tele messages are
 * copied into the database, and Firebase value listeners then redraw each switch image, name text
 * and electric status text. The listeners also cache the last switch value, which the dev_1 to
 * dev_4 taps read to choose whether to publish ON or OFF. A tap therefore changes the screen only
 * after the device's reply has travelled through the broker, messageArrived, the database and back
 * to a listener.
 */
package com.smarthome.isko.iskosmarthome;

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

public class xEmpatDeviceActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and shared by connect, subscribe, publish, disconnect and
     * reconnect; onDestroy passes it to DeviceControlActivity.endClient.
     */
    MqttAndroidClient client;
    MqttConnectOptions options;
    ImageButton btnSetting,btnClose,btnDev_1,btnDev_2,btnDev_3,btnDev_4;
    TextView txtDevName_1, txtDevName_2, txtDevName_3, txtDevName_4;
    TextView txtStatDev_1,txtStatDev_2,txtStatDev_3,txtStatDev_4;
    Vibrator vibrator;
    Ringtone myRingtone;
    /**
     * The valdb_dev fields hold the last switch value each database listener saw, and the dev_n
     * taps read them. They stay null until the first snapshot arrives. val_topic and val_message
     * are overwritten by every incoming MQTT message.
     */
    String valdb_dev_1,val_message,val_topic,valdb_dev_2,valdb_dev_3,valdb_dev_4;
    String valDbNameDev_1,valDbNameDev_2,valDbNameDev_3,valDbNameDev_4;
    String valDbStatElectricDev_1,valDbStatElectricDev_2,valDbStatElectricDev_3,valDbStatElectricDev_4;
    String top_dev_1,top_dev_2,top_dev_3,top_dev_4;
    String sub_top_dev_1,sub_top_dev_2,sub_top_dev_3,sub_top_dev_4;
    String sub_top_statElectric_dev_1,sub_top_statElectric_dev_2,sub_top_statElectric_dev_3,sub_top_statElectric_dev_4;
    /**
     * These are both the payloads published on the cmnd topics and the values compared against the
     * database switch nodes, so the device and the database must use the same spelling and case.
     */
    String on = "ON";
    String off = "OFF";
    /**
     * The tap feedback length in milliseconds, passed to Vibrator.vibrate.
     */
    int timeVibrate = 100;
    String topic,serialNumber;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    String MQTTHOST,USERNAME,PASSWORD;
    String savedSerialNumber,savedMQTTHOST,savedUSERNAME,savedPASSWORD;

    /**
     * Each device has three nodes under USER/<serial>: mqtt_dev_n holds the switch state,
     * name_dev_n the label and eletric_dev_n the LWT status. The references for the four devices
     * differ only by that trailing number.
     */
    DatabaseReference db_dev_1,db_dev_2,db_dev_3,db_dev_4;
    DatabaseReference dbNameDev_1,dbNameDev_2,dbNameDev_3,dbNameDev_4;
    DatabaseReference db_statEletric_dev_1, db_statEletric_dev_2, db_statEletric_dev_3, db_statEletric_dev_4;
    /**
     * The listener instances that addValueEventListener returns are kept so that onDestroy can
     * remove exactly these registrations from their references.
     */
    ValueEventListener listenerDev_1,listenerDev_2,listenerDev_3,listenerDev_4;
    ValueEventListener listenerNameDev_1,listenerNameDev_2,listenerNameDev_3,listenerNameDev_4;
    ValueEventListener listenerStatEletricDev_1,listenerStatEletricDev_2,listenerStatEletricDev_3,listenerStatEletricDev_4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x_activity_empat_device);

        // The "localDb" preferences hold the serial number and the broker settings. A missing key
        // reads as an empty string rather than null.
        sharedPreferences    = getSharedPreferences("localDb",MODE_PRIVATE);
        editor               = sharedPreferences.edit();

        savedSerialNumber = sharedPreferences.getString("serialNumber","");
        // The serial number becomes a path segment here, so every database node this screen uses
        // sits under USER/<serial>.
        db_dev_1     = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/mqtt_dev_1");
        db_dev_2     = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/mqtt_dev_2");
        db_dev_3     = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/mqtt_dev_3");
        db_dev_4     = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/mqtt_dev_4");
        db_statEletric_dev_1 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/eletric_dev_1");
        db_statEletric_dev_2 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/eletric_dev_2");
        db_statEletric_dev_3 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/eletric_dev_3");
        db_statEletric_dev_4 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/eletric_dev_4");
        dbNameDev_1 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/name_dev_1");
        dbNameDev_2 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/name_dev_2");
        dbNameDev_3 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/name_dev_3");
        dbNameDev_4 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/name_dev_4");

        // The broker URI and credentials are read once, so a change made in settings takes effect
        // only when this activity is created again.
        savedMQTTHOST    = sharedPreferences.getString("savedMQTTHOST","");
        savedUSERNAME    = sharedPreferences.getString("savedUSERNAME","");
        savedPASSWORD    = sharedPreferences.getString("savedPASSWORD","");
        MQTTHOST = savedMQTTHOST;
        USERNAME = savedUSERNAME;
        PASSWORD = savedPASSWORD;

        Log.d("appdebug","xEmpatDeviceActivity - MQTTHOST : "+MQTTHOST);
        Log.d("appdebug","xEmpatDeviceActivity - USERNAME : "+USERNAME);

        // publish topic
        top_dev_1 = "cmnd/"+savedSerialNumber+"/mqtt_dev_1/POWER";
        top_dev_2 = "cmnd/"+savedSerialNumber+"/mqtt_dev_2/POWER";
        top_dev_3 = "cmnd/"+savedSerialNumber+"/mqtt_dev_3/POWER";
        top_dev_4 = "cmnd/"+savedSerialNumber+"/mqtt_dev_4/POWER";


        // subscribe topic
        sub_top_dev_1 = "stat/"+savedSerialNumber+"/mqtt_dev_1/POWER";
        sub_top_dev_2 = "stat/"+savedSerialNumber+"/mqtt_dev_2/POWER";
        sub_top_dev_3 = "stat/"+savedSerialNumber+"/mqtt_dev_3/POWER";
        sub_top_dev_4 = "stat/"+savedSerialNumber+"/mqtt_dev_4/POWER";

        // subscribe topic electric HW
        sub_top_statElectric_dev_1 = "tele/"+savedSerialNumber+"/mqtt_dev_1/LWT";
        sub_top_statElectric_dev_2 = "tele/"+savedSerialNumber+"/mqtt_dev_2/LWT";
        sub_top_statElectric_dev_3 = "tele/"+savedSerialNumber+"/mqtt_dev_3/LWT";
        sub_top_statElectric_dev_4 = "tele/"+savedSerialNumber+"/mqtt_dev_4/LWT";

        // One ringtone is fetched here for the default notification sound.
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        myRingtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

        btnSetting = findViewById(R.id.btnAddCluster);
        btnDev_1 = findViewById(R.id.btnDevice);
        btnDev_2 = findViewById(R.id.btnDev_2);
        btnDev_3 = findViewById(R.id.btnDev_3);
        btnDev_4 = findViewById(R.id.btnDev_4);
        btnClose = findViewById(R.id.btnClose);
        txtDevName_1 = findViewById(R.id.txtDevName_1);
        txtDevName_2 = findViewById(R.id.txtDevName_2);
        txtDevName_3 = findViewById(R.id.txtDevName_3);
        txtDevName_4 = findViewById(R.id.txtDevName_4);
        txtStatDev_1 = findViewById(R.id.txtStatDev_1);
        txtStatDev_2 = findViewById(R.id.txtStatDev_2);
        txtStatDev_3 = findViewById(R.id.txtStatDev_3);
        txtStatDev_4 = findViewById(R.id.txtStatDev_4);

        btnSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingPage();
            }
        });

        // A freshly generated client ID is used on every creation, so two open instances do not
        // collide on the broker.
        String clientId = MqttClient.generateClientId();
        client = new MqttAndroidClient(this.getApplicationContext(), MQTTHOST,clientId);
        options = new MqttConnectOptions();
        options.setUserName(USERNAME);
        options.setPassword(PASSWORD.toCharArray());

        // connect is asynchronous. Success or failure arrives later through the action callback,
        // and only an immediate MqttException is caught here.
        try {
            IMqttToken token = client.connect(options);
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    Toast.makeText(xEmpatDeviceActivity.this,"connected",Toast.LENGTH_LONG).show();
                    // The subscription is made only after a successful connect, so no messages can
                    // arrive before this point.
                    setSubscribtion();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Toast.makeText(xEmpatDeviceActivity.this,"connection failed",Toast.LENGTH_LONG).show();
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }

        // The message callback is registered right after connect is started. Subscribing happens
        // only in the success handler, so no message is routed before this callback exists.
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {

                // The topic is matched by exact string equality against the eight stat and tele
                // topics. With the "#" subscription, any other topic falls through every branch
                // and is ignored.
                val_topic = new String(topic.getBytes());
                val_message = new String(message.getPayload());
                Log.d("appdebug","xEmpatDeviceActivity - subscribe topic : "+val_topic);

                // The payload is written unchanged as a string. For example, "ON" on
                // "stat/SN01/mqtt_dev_1/POWER" sets USER/SN01/mqtt_dev_1 to "ON", which then fires
                // listenerDev_1.
                if(val_topic.equals(sub_top_dev_1)){
                    db_dev_1.setValue(val_message);
                }else if(val_topic.equals(sub_top_dev_2)){
                    db_dev_2.setValue(val_message);
                }else if(val_topic.equals(sub_top_dev_3)){
                    db_dev_3.setValue(val_message);
                }else if(val_topic.equals(sub_top_dev_4)){
                    db_dev_4.setValue(val_message);
                }else if(val_topic.equals(sub_top_statElectric_dev_1)){
                    db_statEletric_dev_1.setValue(val_message);
                }else if(val_topic.equals(sub_top_statElectric_dev_2)){
                    db_statEletric_dev_2.setValue(val_message);
                }else if(val_topic.equals(sub_top_statElectric_dev_3)){
                    db_statEletric_dev_3.setValue(val_message);
                }else if(val_topic.equals(sub_top_statElectric_dev_4)){
                    db_statEletric_dev_4.setValue(val_message);
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });

        // Firebase calls onDataChange once with the current value when the listener is attached
        // and again on every change, so the image is correct on open. Only an exact "ON" shows the
        // on image. Null, "OFF" or any other value shows the off image.
        listenerDev_1 = db_dev_1.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node yields null here, and the next tap will then publish ON.
                valdb_dev_1 = dataSnapshot.getValue(String.class);
                if (on.equals(valdb_dev_1)){
                    btnDev_1.setImageResource(R.drawable.switch_lamp_on);
                }else{
                    btnDev_1.setImageResource(R.drawable.switch_lamp_off);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        listenerDev_2 = db_dev_2.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valdb_dev_2 = dataSnapshot.getValue(String.class);
                if (on.equals(valdb_dev_2)){
                    btnDev_2.setImageResource(R.drawable.switch_lamp_on);
                }else{
                    btnDev_2.setImageResource(R.drawable.switch_lamp_off);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        listenerDev_3 = db_dev_3.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valdb_dev_3 = dataSnapshot.getValue(String.class);
                if (on.equals(valdb_dev_3)){
                    btnDev_3.setImageResource(R.drawable.switch_lamp_on);
                }else{
                    btnDev_3.setImageResource(R.drawable.switch_lamp_off);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        listenerDev_4 = db_dev_4.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valdb_dev_4 = dataSnapshot.getValue(String.class);
                if (on.equals(valdb_dev_4)){
                    btnDev_4.setImageResource(R.drawable.switch_lamp_on);
                }else{
                    btnDev_4.setImageResource(R.drawable.switch_lamp_off);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Each name listener shows the name_dev_n node as the label for its device and updates it
        // whenever the node changes.
        listenerNameDev_1 = dbNameDev_1.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valDbNameDev_1 = dataSnapshot.getValue(String.class);
                txtDevName_1.setText(valDbNameDev_1);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        listenerNameDev_2 = dbNameDev_2.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valDbNameDev_2 = dataSnapshot.getValue(String.class);
                txtDevName_2.setText(valDbNameDev_2);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        listenerNameDev_3 = dbNameDev_3.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valDbNameDev_3 = dataSnapshot.getValue(String.class);
                txtDevName_3.setText(valDbNameDev_3);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        listenerNameDev_4 = dbNameDev_4.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valDbNameDev_4 = dataSnapshot.getValue(String.class);
                txtDevName_4.setText(valDbNameDev_4);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        // Each status listener shows the raw eletric_dev_n value, which messageArrived copied from
        // the device's LWT topic.
        listenerStatEletricDev_1 = db_statEletric_dev_1.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valDbStatElectricDev_1 = dataSnapshot.getValue(String.class);
                txtStatDev_1.setText(valDbStatElectricDev_1);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        listenerStatEletricDev_2 = db_statEletric_dev_2.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valDbStatElectricDev_2 = dataSnapshot.getValue(String.class);
                txtStatDev_2.setText(valDbStatElectricDev_2);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        listenerStatEletricDev_3 = db_statEletric_dev_3.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valDbStatElectricDev_3 = dataSnapshot.getValue(String.class);
                txtStatDev_3.setText(valDbStatElectricDev_3);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

        listenerStatEletricDev_4 = db_statEletric_dev_4.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valDbStatElectricDev_4 = dataSnapshot.getValue(String.class);
                txtStatDev_4.setText(valDbStatElectricDev_4);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }

    /**
     * However the screen is left, its listeners and its MQTT client (connection and service
     * binding) end with it.
     */
    @Override
    protected void onDestroy() {
        // Each reference is detached from the same instance it returned in onCreate. Without this,
        // the listeners would keep firing and touching this activity's views after it is gone.
        db_dev_1.removeEventListener(listenerDev_1);
        db_dev_2.removeEventListener(listenerDev_2);
        db_dev_3.removeEventListener(listenerDev_3);
        db_dev_4.removeEventListener(listenerDev_4);
        dbNameDev_1.removeEventListener(listenerNameDev_1);
        dbNameDev_2.removeEventListener(listenerNameDev_2);
        dbNameDev_3.removeEventListener(listenerNameDev_3);
        dbNameDev_4.removeEventListener(listenerNameDev_4);
        db_statEletric_dev_1.removeEventListener(listenerStatEletricDev_1);
        db_statEletric_dev_2.removeEventListener(listenerStatEletricDev_2);
        db_statEletric_dev_3.removeEventListener(listenerStatEletricDev_3);
        db_statEletric_dev_4.removeEventListener(listenerStatEletricDev_4);
        // The client is handed off only after the database listeners are removed, and before the
        // superclass finishes destruction.
        DeviceControlActivity.endClient(client);
        super.onDestroy();
    }

    /**
     * Runs when the settings button is tapped. The disconnect is only started here and its result
     * is ignored; the screen switches without waiting for it.
     */
    private void settingPage() {

        try {
            IMqttToken disconToken = client.disconnect();
            disconToken.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken,
                                      Throwable exception) {
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }

        // finish() ends this screen, so onDestroy runs, and going back from settings does not
        // return to this instance.
        Intent intSetting = new Intent(xEmpatDeviceActivity.this,SettingActivity.class);
        startActivity(intSetting);
        xEmpatDeviceActivity.this.finish();
    }

    /**
     * Subscribes at QoS 0 to "#", which matches every topic on the broker; messageArrived does the
     * filtering. It is called after each successful connect or reconnect.
     */
    private void setSubscribtion(){
        try {
            client.subscribe("#",0);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has the public void name(View) form used for layout click handlers, and nothing in this
     * class calls it. It publishes the opposite of the cached state and does not change the image
     * itself; the image changes only when the device's stat reply reaches the database.
     */
    public  void dev_1(View v){
        // The cached value decides the command. "ON" sends OFF, and anything else, including null
        // before the first snapshot, sends ON.
        if (on.equals(valdb_dev_1)){
            try {
                // The command is published at QoS 0 and not retained. A publish that throws is
                // only logged, and the vibration still follows.
                client.publish(top_dev_1,off.getBytes(),0,false);
            } catch (MqttException e) {
                e.printStackTrace();
            }
            vibrator.vibrate(timeVibrate);
        }else{
            try {
                client.publish(top_dev_1,on.getBytes(),0,false);
            } catch (MqttException e) {
                e.printStackTrace();
            }
            vibrator.vibrate(timeVibrate);
        }

    }

    /**
     * Same toggle as dev_1, using the second device's cached value and command topic.
     */
    public  void dev_2(View v){
        if (on.equals(valdb_dev_2)){
            try {
                client.publish(top_dev_2,off.getBytes(),0,false);
            } catch (MqttException e) {
                e.printStackTrace();
            }
            vibrator.vibrate(timeVibrate);
        }else{
            try {
                client.publish(top_dev_2,on.getBytes(),0,false);
            } catch (MqttException e) {
                e.printStackTrace();
            }
            vibrator.vibrate(timeVibrate);
        }

    }

    /**
     * Same toggle as dev_1, using the third device's cached value and command topic.
     */
    public  void dev_3(View v){
        if (on.equals(valdb_dev_3)){
            try {
                client.publish(top_dev_3,off.getBytes(),0,false);
            } catch (MqttException e) {
                e.printStackTrace();
            }
            vibrator.vibrate(timeVibrate);
        }else{
            try {
                client.publish(top_dev_3,on.getBytes(),0,false);
            } catch (MqttException e) {
                e.printStackTrace();
            }
            vibrator.vibrate(timeVibrate);
        }

    }

    /**
     * Same toggle as dev_1, using the fourth device's cached value and command topic.
     */
    public  void dev_4(View v){
        if (on.equals(valdb_dev_4)){
            try {
                client.publish(top_dev_4,off.getBytes(),0,false);
            } catch (MqttException e) {
                e.printStackTrace();
            }
            vibrator.vibrate(timeVibrate);
        }else{
            try {
                client.publish(top_dev_4,on.getBytes(),0,false);
            } catch (MqttException e) {
                e.printStackTrace();
            }
            vibrator.vibrate(timeVibrate);
        }

    }

    /**
     * finish() is called first, then System.exit(0) ends the whole process.
     */
    public void btnClose(View view) {
        this.finish();
        System.exit(0);
    }

    /**
     * Connects again with the same client and options, and on success subscribes again. The
     * options keep Paho's default clean session, so earlier subscriptions are not kept by the
     * broker and must be renewed.
     */
    public void reconnect(View view) {
        try {
            // An MqttException thrown here is only logged, and no toast is shown for it.
            IMqttToken token = client.connect(options);
            token.setActionCallback(new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {

                    Toast.makeText(xEmpatDeviceActivity.this,"Reconnect Success",Toast.LENGTH_LONG).show();
                    setSubscribtion();
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Toast.makeText(xEmpatDeviceActivity.this,"connection failed",Toast.LENGTH_LONG).show();
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
        }

    }

}
