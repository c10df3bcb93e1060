/*
 * Edits the four device names stored under USER/<serialNumber>/name_dev_1 to name_dev_4. The
 * serial number comes from the shared "localDb" preferences, and the four paths are built from it
 * once in onCreate. Four continuous listeners copy each remote name into its edit field while the
 * screen is open. Save writes all four fields back and opens xEmpatDeviceActivity after 1 second,
 * and onDestroy detaches the same four listeners that onCreate attached.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class SettingActivity extends AppCompatActivity {

    SharedPreferences sharedPreferences;
    DatabaseReference dbNameDev_1,dbNameDev_2,dbNameDev_3,dbNameDev_4;
    /**
     * addValueEventListener returns the listener it was given, and these handles are kept so that
     * onDestroy can detach exactly these four.
     */
    ValueEventListener listenerNameDev_1,listenerNameDev_2,listenerNameDev_3,listenerNameDev_4;

    String savedSerialNumber;
    String valDbNameDev_1,valDbNameDev_2,valDbNameDev_3,valDbNameDev_4;

    String valDevName_1,valDevName_2,valDevName_3,valDevName_4;

    EditText edtDevName_1,edtDevName_2,edtDevName_3,edtDevName_4;
    Button btnSave;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        sharedPreferences = getSharedPreferences("localDb",Context.MODE_PRIVATE);
        // Read only once here, so the four database paths keep this value even if the preference
        // changes while the screen is open.
        savedSerialNumber = sharedPreferences.getString("serialNumber","");

        dbNameDev_1 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/name_dev_1");
        dbNameDev_2 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/name_dev_2");
        dbNameDev_3 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/name_dev_3");
        dbNameDev_4 = FirebaseDatabase.getInstance().getReference("USER/"+savedSerialNumber+"/name_dev_4");

        edtDevName_1 = findViewById(R.id.edtDevName_1);
        edtDevName_2 = findViewById(R.id.edtDevName_2);
        edtDevName_3 = findViewById(R.id.edtDevName_3);
        edtDevName_4 = findViewById(R.id.edtDevName_4);

        btnSave = findViewById(R.id.btnSave);

        listenerNameDev_1 = dbNameDev_1.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                valDbNameDev_1 = dataSnapshot.getValue(String.class);
                // Every remote change overwrites that field, including text the user has typed but
                // not yet saved.
                edtDevName_1.setText(valDbNameDev_1);
                Log.d("dekuz","SettingActivity - valDbNameDev_1 : "+valDbNameDev_1);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        listenerNameDev_2 = dbNameDev_2.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                valDbNameDev_2 = dataSnapshot.getValue(String.class);
                edtDevName_2.setText(valDbNameDev_2);
                Log.d("dekuz","SettingActivity - valDbNameDev_2 : "+valDbNameDev_2);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        listenerNameDev_3 = dbNameDev_3.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                valDbNameDev_3 = dataSnapshot.getValue(String.class);
                edtDevName_3.setText(valDbNameDev_3);
                Log.d("dekuz","SettingActivity - valDbNameDev_3 : "+valDbNameDev_3);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        listenerNameDev_4 = dbNameDev_4.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                valDbNameDev_4 = dataSnapshot.getValue(String.class);
                edtDevName_4.setText(valDbNameDev_4);
                Log.d("dekuz","SettingActivity - valDbNameDev_4 : "+valDbNameDev_4);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        // On Save, all four fields are written even if they are unchanged, and an empty field
        // writes an empty string as that device's name.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                valDevName_1 = edtDevName_1.getText().toString();
                valDevName_2 = edtDevName_2.getText().toString();
                valDevName_3 = edtDevName_3.getText().toString();
                valDevName_4 = edtDevName_4.getText().toString();

                // Each write also triggers the matching listener above, which sets the field again
                // to the value just saved.
                dbNameDev_1.setValue(valDevName_1);
                dbNameDev_2.setValue(valDevName_2);
                dbNameDev_3.setValue(valDevName_3);
                dbNameDev_4.setValue(valDevName_4);

                // Navigation is scheduled right after the writes are queued, without waiting for
                // them to complete.
                toEmpatDeviceActivity();
            }
        });



    }

    @Override
    protected void onDestroy() {
        // Listeners are removed before super.onDestroy(), so no callback can touch the edit fields
        // after the activity is torn down.
        dbNameDev_1.removeEventListener(listenerNameDev_1);
        dbNameDev_2.removeEventListener(listenerNameDev_2);
        dbNameDev_3.removeEventListener(listenerNameDev_3);
        dbNameDev_4.removeEventListener(listenerNameDev_4);
        super.onDestroy();
    }

    /**
     * Uses a 1000 ms delay and finish(), so Back from xEmpatDeviceActivity does not return to this
     * screen.
     */
    private void toEmpatDeviceActivity(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getApplicationContext(),xEmpatDeviceActivity.class));
                finish();
            }
        },1000);
    }
}
