/*
 * Registers a client account under USER_CLIENT/<username> from a username, a password and a serial
 * number. The checks run in order: username present, username matching
 * RegistrationActivity.USERNAME_PATTERN, password present, serial number present, serial number
 * exactly 19 characters, and then fixed text at two positions. Only then is USER_CLIENT read once
 * to confirm the username is free, after which sendDb writes one object with default states for
 * four devices and the screen opens LoginActivity.
 */
package com.smarthome.isko.iskosmarthome;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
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

public class SettingClientActivity extends AppCompatActivity {

    /**
     * Recomputed on every click from the current serial number text.
     */
    int lengthSerialNumber;

    String subSerialNumber_1,subSerialNumber_2;
    /**
     * Both markers are compared with String.equals, so a lowercase "sh" or "vs" fails.
     */
    String mustSubSerialNumber_1 = "SH";
    String mustSubSerialNumber_2 = "VS";

    EditText edtUserName,edtPassword,edtSerialNumber;
    TextView txtWarning;
    Button btnRegister;

    DatabaseReference dbClient;

    String valUserName,valPassword,valSerialNumber;

    /**
     * The twelve default fields below are sent unchanged with every new client: each of the four
     * devices starts at "OFF", with names "Device 1" to "Device 4" and the value "Offline".
     */
    String mqttDev_1 = "OFF";
    String mqttDev_2 = "OFF";
    String mqttDev_3 = "OFF";
    String mqttDev_4 = "OFF";

    String name_dev_1 = "Device 1";
    String name_dev_2 = "Device 2";
    String name_dev_3 = "Device 3";
    String name_dev_4 = "Device 4";

    String eletric_dev_1 = "Offline";
    String eletric_dev_2 = "Offline";
    String eletric_dev_3 = "Offline";
    String eletric_dev_4 = "Offline";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_client);

        edtUserName = findViewById(R.id.edtUsername);
        edtPassword = findViewById(R.id.edtPassword);
        edtSerialNumber = findViewById(R.id.edtSerialNumber);
        txtWarning = findViewById(R.id.txtWarning);
        btnRegister = findViewById(R.id.btnRegister);
        txtWarning.setText("");


        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                valUserName = edtUserName.getText().toString();
                valPassword = edtPassword.getText().toString();
                valSerialNumber = edtSerialNumber.getText().toString();

                // Computed before the empty check, but an empty string has length 0 and is
                // reported by the isEmpty branch first.
                lengthSerialNumber = valSerialNumber.length();

                // Assigned on every click, before any branch, so sendDb can rely on it once the
                // read has succeeded.
                dbClient = FirebaseDatabase.getInstance().getReference("USER_CLIENT");

                if (TextUtils.isEmpty(valUserName)){
                    txtWarning.setText("* Please Input Username");
                    Toast.makeText(SettingClientActivity.this,"Input User Name", Toast.LENGTH_LONG).show();
                }
                else if (!valUserName.matches(RegistrationActivity.USERNAME_PATTERN)){
                    txtWarning.setText("* Please Check Username");
                    Toast.makeText(SettingClientActivity.this,"Check User Name", Toast.LENGTH_LONG).show();
                }
                else if (TextUtils.isEmpty(valPassword)){
                    txtWarning.setText("* Please Input Password");
                    Toast.makeText(SettingClientActivity.this,"Input Password", Toast.LENGTH_LONG).show();
                }
                else if (TextUtils.isEmpty(valSerialNumber)){
                    txtWarning.setText("* Please Input Serial Number");
                    Toast.makeText(SettingClientActivity.this,"Input Serial Number", Toast.LENGTH_LONG).show();
                }
                else if (lengthSerialNumber != 19){
                    txtWarning.setText("* Please Check Serial Number");
                    Toast.makeText(SettingClientActivity.this,"Input Serial Number", Toast.LENGTH_LONG).show();
                }

                else {
                    // serial number must start with "SH" and carry "VS" at positions 6-7
                    subSerialNumber_1 = valSerialNumber.substring(0,2);
                    // Example: for "SH1234VS12345678901", with 19 characters, substring(0,2) gives
                    // "SH" and substring(6,8) gives "VS", so the check passes.
                    subSerialNumber_2 = valSerialNumber.substring(6,8);

                    // A failure in either part shows the same warning as a wrong length.
                    if (subSerialNumber_1.equals(mustSubSerialNumber_1) && subSerialNumber_2.equals(mustSubSerialNumber_2)){
                            dbClient.addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    // An exact key match on USER_CLIENT, so usernames that differ
                                    // only in case are treated as distinct.
                                    if (dataSnapshot.hasChild(valUserName)){
                                        txtWarning.setText("* Username Already Exist");
                                        Log.d("dekuz", "RegistrationClientActivity - Username Already Exist");
                                        Toast.makeText(SettingClientActivity.this,"Username Already Exist",Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        txtWarning.setText("");

                                        // sendDb queues one write and returns, so login opens
                                        // before that write is confirmed.
                                        sendDb();
                                        toPageLogin();

                                        Log.d("dekuz", "RegistrationClientActivity - Username OK");

                                    }
                                }

                                @Override
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    // On a cancelled read nothing is written, and the form stays
                                    // open.
                                    Toast.makeText(SettingClientActivity.this,"Try Again",Toast.LENGTH_LONG).show();
                                }
                            });
                    }
                    else {
                        txtWarning.setText("* Please Check Serial Number");
                        Toast.makeText(SettingClientActivity.this,"Input Serial Number",Toast.LENGTH_LONG).show();
                    }

                }


            }
        });
    }

    /**
     * finish() drops this form from the back stack.
     */
    public void toPageLogin(){
        startActivity(new Intent(SettingClientActivity.this,LoginActivity.class));
        finish();
    }

    /**
     * Requires dbClient to have been set by the click handler. A single setValue replaces the
     * entire USER_CLIENT/<username> node with this object.
     */
    private void sendDb(){
        postRegistrationClient postRegistrationClient = new postRegistrationClient(valUserName,valPassword,valSerialNumber,
                mqttDev_1,mqttDev_2,mqttDev_3,mqttDev_4,
                name_dev_1,name_dev_2,name_dev_3,name_dev_4,
                eletric_dev_1,eletric_dev_2,eletric_dev_3,eletric_dev_4);
        dbClient.child(valUserName).setValue(postRegistrationClient);

    }

}
