/*
 * Startup screen that shows the bundled version string, mirrors six remote settings into local
 * preferences and chooses the next screen. Six continuous listeners on the update_app and
 * MQTT_HOST paths copy each string into the private "localDb" preferences under keys that start
 * with "saved". A one-time read of update_app/versi then compares the remote version with the
 * bundled one. A match opens LoginActivity after 2 seconds, and anything else opens
 * UpdateAppActivity after 1 second. The listeners and the version read finish independently, so
 * navigation does not wait for the preferences to be written.
 */
package com.smarthome.isko.iskosmarthome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class MainActivity extends AppCompatActivity {

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Compared as exact text with String.equals, so "1.1" against a remote "1.10" or "1.1 " counts
     * as a mismatch and leads to the update screen.
     */
    static String versi = "1.1";

    /**
     * Each reference is created once in onCreate and points at one leaf node holding a single
     * string.
     */
    DatabaseReference dbVersi,dbTextView,dbTextBtn,dbLink,dbUSERNAME,dbPASSWORD,dbMQTTHOST;

    /**
     * Each field holds the last value received for its reference, or null when that node does not
     * exist, because getValue(String.class) returns null for absent data.
     */
    String valdbVersi,valdbTextView,valdbTextBtn,valdbLink,valDbUSERNAME,valDbPASSWORD,valDbMQTTHOST;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The same "localDb" file name is opened by SettingActivity, so both screens read and
        // write one shared preference store.
        sharedPreferences = getSharedPreferences("localDb",Context.MODE_PRIVATE);
        // A single editor is shared by all six callbacks, and each callback commits right after
        // its own put, so every value is written as soon as it arrives.
        editor = sharedPreferences.edit();

        dbVersi = FirebaseDatabase.getInstance().getReference("update_app/versi");
        dbTextView = FirebaseDatabase.getInstance().getReference("update_app/text_update");
        dbTextBtn = FirebaseDatabase.getInstance().getReference("update_app/text_button");
        dbLink = FirebaseDatabase.getInstance().getReference("update_app/link");

        dbMQTTHOST = FirebaseDatabase.getInstance().getReference("MQTT_HOST/MQTTHOST");
        dbUSERNAME = FirebaseDatabase.getInstance().getReference("MQTT_HOST/USERNAME");
        dbPASSWORD = FirebaseDatabase.getInstance().getReference("MQTT_HOST/PASSWORD");

        TextView  txtVersi = findViewById(R.id.txtVersi);
        txtVersi.setText(versi);

        // addValueEventListener delivers the current value once and then again on every later
        // change, so the stored preference follows the remote text for as long as the listener
        // stays attached.
        dbTextView.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                valdbTextView = dataSnapshot.getValue(String.class);
                Log.d("dekuz","UpdateAppActivity - snapshot valdbTextView : "+valdbTextView);
                editor.putString("savedvaldbTextView",valdbTextView);
                // commit writes synchronously on the calling thread, which is the main thread for
                // these callbacks.
                editor.commit();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        dbTextBtn.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                valdbTextBtn = dataSnapshot.getValue(String.class);
                Log.d("dekuz","UpdateAppActivity - snapshot valdbTextBtn : "+valdbTextBtn);
                editor.putString("savedvaldbTextBtn",valdbTextBtn);
                editor.commit();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        dbLink.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                valdbLink = dataSnapshot.getValue(String.class);
                Log.d("dekuz","UpdateAppActivity - snapshot valdbLink : "+valdbLink);
                editor.putString("savedvaldbLink",valdbLink);
                editor.commit();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // Unlike the three update_app values above, the MQTT host, user name and password are
        // stored without being logged.
        dbMQTTHOST.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                valDbMQTTHOST = dataSnapshot.getValue(String.class);
                editor.putString("savedMQTTHOST",valDbMQTTHOST);
                editor.commit();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        dbUSERNAME.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                valDbUSERNAME = dataSnapshot.getValue(String.class);
                editor.putString("savedUSERNAME",valDbUSERNAME);
                editor.commit();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        dbPASSWORD.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                valDbPASSWORD = dataSnapshot.getValue(String.class);
                editor.putString("savedPASSWORD",valDbPASSWORD);
                editor.commit();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });




        // Read only once, so a version change made while this screen is open does not change the
        // route already chosen.
        dbVersi.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                valdbVersi = dataSnapshot.getValue(String.class);
                Log.d("dekuz","MainActivity - Snapshot valdbVersi :"+valdbVersi);

                // versi is the receiver and is never null, so a missing remote node gives
                // equals(null) == false and routes to the update screen without an exception.
                if (versi.equals(valdbVersi)){
                    nextPage();
                }
                else {
                    updatePage();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Neither navigation method runs on a cancelled read, so the user stays on this
                // screen after the toast.
                Toast.makeText(MainActivity.this, "Try Again", Toast.LENGTH_LONG).show();
            }
        });


    }

    /**
     * Delays 2000 ms before opening login; finish() removes this screen so Back from login does
     * not return to it.
     */
    private void nextPage(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getApplicationContext(),LoginActivity.class));
                finish();
            }
        },2000);

    }

    /**
     * Uses a 1000 ms delay, half of nextPage's, and also calls finish() so this screen leaves the
     * back stack.
     */
    private void updatePage(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getApplicationContext(),UpdateAppActivity.class));
                finish();
            }
        },1000);
    }
}
