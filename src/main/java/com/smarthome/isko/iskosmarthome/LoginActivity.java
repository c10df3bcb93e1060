/*
 * Checks a typed username and password against the values stored for that username in the Firebase
 * Realtime Database, then admits the login only if this install's client number is within the
 * account's client limit. Shared preferences carry the state between asynchronous callbacks: typed
 * and fetched credentials, client limit and count, and a per-install "deviceId". Pressing Login
 * stores the input and fires one-shot reads of the stored username and password; the password
 * callback runs calculate. On a first login calculate fetches the limit and count, and
 * delayCalculate, a second later, allocates count plus one as the new deviceId and writes it back
 * as the count.
 */
package com.smarthome.isko.iskosmarthome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class LoginActivity extends AppCompatActivity {
    int clientCount;
    int intClientLimit;
    /**
     * Set from the "deviceId" preference by calculate or delayCalculate and compared against
     * intClientLimit to decide whether the login is admitted.
     */
    int intDeviceId;
    int getClientCount;

    String deviceId;
    String savedDeviceId;
    String clientLimit;
    String username;
    String password;
    String savedUsername;
    String savedPassword;
    String savedRememberLogin;
    String valdbClientLimit;
    String getDbUsername;
    String getDbPassword;
    String valDbPassword;
    String valDbUsername;
    String sClientCount;

    EditText edtUsername, edtPassword;
    CheckBox cbLogin;
    Button btnLogin, btnSignUp;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Rebuilt on each Login press from the freshly stored username, so they address the account
     * just typed.
     */
    DatabaseReference dbUsername;
    DatabaseReference dbPassword;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sharedPreferences = getSharedPreferences("localDb", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        /**
         * FIND BY ID
         */
        edtUsername = findViewById(R.id.edtUsername);
        edtPassword = findViewById(R.id.edtPassword);
        cbLogin = findViewById(R.id.cbLogin);
        btnLogin = findViewById(R.id.btnLogin);
        btnSignUp = findViewById(R.id.btnSignUp);

        /**
         * REMEMBER LOGIN
         */
        savedRememberLogin = sharedPreferences.getString("rememberLogin", "");
        // savedUser must run before statusLogin, which fills the form from the savedUsername and
        // savedPassword fields it loads.
        savedUser();
        statusLogin();

        /**
         * BUTTON LOGIN
         */
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                username = edtUsername.getText().toString();
                password = edtPassword.getText().toString();
                // no account has a username that is not a database key
                if (!username.isEmpty() && !username.matches(RegistrationActivity.USERNAME_PATTERN)){
                    Toast.makeText(LoginActivity.this, "Try Again", Toast.LENGTH_LONG).show();
                    return;
                }

                // The typed credentials go into preferences first and savedUser reloads them, so
                // the savedUsername used in the paths below equals this press's input.
                editor.putString("username", username);
                editor.putString("password", password);
                editor.commit();
                savedUser();

                /**
                 * INSTANCIATE dbUSERNAME & dbPassword
                 */
                dbUsername = FirebaseDatabase.getInstance().getReference("USER/" + savedUsername + "/user/username");
                dbPassword = FirebaseDatabase.getInstance().getReference("USER/" + savedUsername + "/user/password");

                // With an empty username or password no reads are issued and the remember flag is
                // left as it was, although the empty input has already been stored above.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)){
                    /**
                     * READ USERNAME FROM DATABASE
                     */
                    dbUsername.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // getValue yields null when that username has no node; putting null
                            // removes the key, so savedUser later reads "" and the username check
                            // in calculate fails for this non-empty input.
                            valDbUsername = dataSnapshot.getValue(String.class);
                            editor.putString("getDbUsername", valDbUsername);
                            editor.commit();
                            Log.d("applog", "LoginActivity - read from dbUsername is: " + valDbUsername);
                        }
                        @Override
                        public void onCancelled(DatabaseError error) {
                            Log.w("applog", "LoginActivity - Failed to read value.", error.toException());
                        }
                    });
                    /**
                     * READ PASSWORD FROM DATABASE
                     */
                    dbPassword.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            valDbPassword = dataSnapshot.getValue(String.class);
                            editor.putString("getDbPassword", valDbPassword);
                            editor.commit();
                            Log.d("applog", "LoginActivity - read from dbPassword");
                            // both reads are back: check them now, not the values of an earlier press
                            savedUser();
                            calculate();
                        }
                        @Override
                        public void onCancelled(DatabaseError error) {
                            Log.w("applog", "LoginActivity - Failed to read value.", error.toException());
                        }
                    });
                    // Runs right after the reads are issued, not after they return, so the
                    // checkbox choice is saved whether or not the credentials match.
                    rememberMe();
                }else {
                    Toast.makeText(LoginActivity.this,"Input username & Password",Toast.LENGTH_LONG).show();
                }
            }
        });

        /**
         * PRESS SIGNUP BUTTON
         */
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toSignUp();
            }
        });
    }


    /**
     * The getDb fields are never set by the callbacks themselves, so callers run this to see the
     * values those callbacks have just committed.
     */
    private void savedUser() {
        savedUsername = sharedPreferences.getString("username", "");
        savedPassword = sharedPreferences.getString("password", "");
        getDbUsername = sharedPreferences.getString("getDbUsername", "");
        getDbPassword = sharedPreferences.getString("getDbPassword", "");
        Log.d("applog", "LoginActivity - cache savedUsername: " + savedUsername);
        Log.d("applog", "LoginActivity - cache savedPassword loaded");
    }

    /**
     * REMEMBER LOGIN
     */
    private void rememberMe() {
        // Stores "yes" or "no"; statusLogin tests only for "yes", so any other or missing value
        // leaves the form empty on the next launch.
        if (cbLogin.isChecked()) {
            editor.putString("rememberLogin", "yes");
            editor.commit();
            Log.d("applog", "LoginActivity - Remember Login checkbox = True");
        } else {
            editor.putString("rememberLogin", "no");
            editor.commit();
            Log.d("applog", "LoginActivity - Remember Login checkbox = False");
        }
    }

    private void statusLogin() {
        if (savedRememberLogin.equals("yes")) {
            edtUsername.setText(savedUsername);
            edtPassword.setText(savedPassword);
            cbLogin.setChecked(true);
        } else {
            edtUsername.setText("");
            edtPassword.setText("");
            cbLogin.setChecked(false);
        }
    }

    /**
     * CHECK USERNAME & PASSWORD
     */
    private void calculate() {
        Log.d("applog", "LoginActivity - ----------------------------------------------------------------------");
        savedDeviceId = sharedPreferences.getString("deviceId", "");
        Log.d("applog", "LoginActivity - cache savedDeviceId : " + savedDeviceId);

        // Compares this press's input with the fetched credentials loaded by savedUser, which the
        // password callback calls just before. A mismatch only shows a toast and no further reads
        // are made.
        if (username.equals(getDbUsername) && password.equals(getDbPassword)){
            /**
             * client limit read from DB
             */
            FirebaseDatabase.getInstance().getReference("USER/" + savedUsername + "/client/clientLimit").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    valdbClientLimit = dataSnapshot.getValue(String.class);
                    Log.d("applog", "LoginActivity - valdbClientLimit: " + valdbClientLimit);
                    editor.putString("clientLimit", valdbClientLimit);
                    editor.commit();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
            /**
             * client count read from DB
             */
            FirebaseDatabase.getInstance().getReference("USER/" + savedUsername + "/client/clientCount").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String valDbClientCount = dataSnapshot.getValue(String.class);
                    Log.d("applog", "LoginActivity - valDbClientCount : " + valDbClientCount);
                    editor.putString("valDbClientCount", valDbClientCount);
                    editor.commit();
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            // An empty "deviceId" means this install has no client number yet. The two reads above
            // are asynchronous and may not have returned, so the decision waits in delayCalculate
            // and a toast shows meanwhile.
            if (savedDeviceId.equals("")){
                delayCalculate();
                Toast.makeText(LoginActivity.this, "Try Again", Toast.LENGTH_LONG).show();
            }else {
                // Uses the limit cached by an earlier login; it must be stored as decimal text,
                // since parseInt throws NumberFormatException on an empty or non-numeric string.
                clientLimit = sharedPreferences.getString("clientLimit", "");
                intClientLimit = Integer.parseInt(clientLimit);
                Log.d("applog", "LoginActivity - intDeviceId ATAS : " + intDeviceId);
                Log.d("applog", "LoginActivity - intClientLimit ATAS : " + intClientLimit);
                savedDeviceId = sharedPreferences.getString("deviceId", "");
                Log.d("applog", "LoginActivity - savedDeviceId : " + savedDeviceId);
                intDeviceId = Integer.parseInt(savedDeviceId);
                Log.d("applog", "LoginActivity - intDeviceId: " + intDeviceId);
                // Example: deviceId "3" with clientLimit "3" admits the login (3 <= 3) and opens
                // the cluster page; with clientLimit "2" the provider toast shows and the user
                // stays on this screen.
                if (intDeviceId <= intClientLimit){
                    toClusterPage();
                    Log.d("applog", "LoginActivity - ~~~~~~~~~  toClusterPage ATAS  ~~~~~~ ");
                }else {
                    Toast.makeText(LoginActivity.this, "Please Contact Provider", Toast.LENGTH_LONG).show();
                    Log.d("applog", "LoginActivity - Please Contact Provider ATAS");
                }
            }
        }else {
            Toast.makeText(LoginActivity.this, "Try Again", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * LOGIN START - CLUSTER PAGE
     */
    private void toClusterPage(){
        // finish removes the login screen, so pressing back from the cluster page does not return
        // to it.
        Intent intent = new Intent(LoginActivity.this, ClusterActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * GO TO SIGNUP PAGE
     */
    private void toSignUp() {
        // The login screen is finished here as well, leaving registration as the only screen on
        // top.
        Intent intent = new Intent(LoginActivity.this, RegistrationActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * DELAY LOGIN
     */
    private void delayCalculate(){
        // A Handler created on the main thread posts to that thread's looper, so the runnable runs
        // on the UI thread after about 1000 ms and can show toasts and start activities. The delay
        // is not tied to the reads' callbacks: the runnable uses whatever limit and count are in
        // preferences when it fires.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clientLimit = sharedPreferences.getString("clientLimit", "");
                intClientLimit = Integer.parseInt(clientLimit);
                Log.d("applog", "LoginActivity - intClientLimit: " + intClientLimit);
                if (savedDeviceId.equals("")){
                    Log.d("applog", "LoginActivity - IF ~~~~~~~~~");
                    String valDbClientCount = sharedPreferences.getString("valDbClientCount", "");
                    clientCount = Integer.parseInt(valDbClientCount);
                    // The new client number is one past the stored count: a count of "4" gives
                    // deviceId "5".
                    int intClientCount = clientCount + 1;
                    String stringdeviceId = Integer.toString(intClientCount);
                    Log.d("applog", "LoginActivity - stringdeviceId : " + stringdeviceId);
                    editor.putString("deviceId", stringdeviceId);
                    editor.commit();

                    savedDeviceId = sharedPreferences.getString("deviceId", "");
                    Log.d("applog", "LoginActivity - savedDeviceId : " + savedDeviceId);
                    intDeviceId = Integer.parseInt(savedDeviceId);
                    Log.d("applog", "LoginActivity - intDeviceId: " + intDeviceId);

                    // Writing the new id as clientCount claims that number, so a later first login
                    // on another install that reads this count takes the next one.
                    FirebaseDatabase.getInstance().getReference("USER/" + savedUsername + "/client/clientCount").setValue(savedDeviceId);
                    Log.d("applog", "LoginActivity - sent id to db --->>>");

                    if (intDeviceId <= intClientLimit){
                        toClusterPage();
                        Log.d("applog", "LoginActivity - ~~~~~~~~~  toClusterPage BAWAH ~~~~~~ ");
                    }else {
                        Toast.makeText(LoginActivity.this, "Please Contact Provider", Toast.LENGTH_LONG).show();
                        Log.d("applog", "LoginActivity - Please Contact Provider BAWAH");
                    }
                }else{
                    // Reached when the savedDeviceId field was filled by another run before this
                    // one fired; the intDeviceId already computed by that run is compared as it
                    // stands.
                    if (intDeviceId <= intClientLimit){
                        toClusterPage();
                        Log.d("applog", "LoginActivity - ~~~~~~~~~  toClusterPage  PALING BAWAH~~~~ ");
                    }else {
                        Toast.makeText(LoginActivity.this, "Please Contact Provider", Toast.LENGTH_LONG).show();
                        Log.d("applog", "LoginActivity - Please Contact Provider PALING BAWAH");
                    }
                }
            }
        },1000);
    }
}
