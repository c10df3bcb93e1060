/*
 * Sign-up form that turns five text fields into a new account stored under USER/<username>. A
 * click checks the fields in a fixed order and reports only the first failure, both in txtWarning
 * and as a toast. When every field passes, one read of the whole USER node checks that the
 * username is not already a child key. If it is free, sendDb writes the account subtree and the
 * screen moves to LoginActivity. The username becomes a path segment here, which is why it must
 * match USERNAME_PATTERN; SettingClientActivity reuses the same constant.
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

public class RegistrationActivity extends AppCompatActivity {

    // the username is a database key, so it may hold none of . / # $ [ ]
    static final String USERNAME_PATTERN = "[^./#$\\[\\]]+";

    EditText edtFullName,edtTlp,edtEmail,edtUsername,edtPassword;
    TextView txtWarning;
    Button btnRegister;

    DatabaseReference dbUsername;

    String valFullName,valTlp,valEmail,valUsername,valPassword;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        edtFullName = findViewById(R.id.edtFullName);
        edtTlp = findViewById(R.id.edtPhoneNumber);
        edtEmail = findViewById(R.id.edtEmail);
        edtUsername = findViewById(R.id.edtUsername);
        edtPassword = findViewById(R.id.edtPassword);
        txtWarning = findViewById(R.id.txtWarning);
        btnRegister = findViewById(R.id.btnRegister);
        txtWarning.setText("");

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                valFullName = edtFullName.getText().toString();
                valTlp = edtTlp.getText().toString();
                valEmail = edtEmail.getText().toString();
                valUsername = edtUsername.getText().toString();
                valPassword = edtPassword.getText().toString();
                // Obtained on every click so that the existence check and sendDb work from the
                // same root.
                dbUsername = FirebaseDatabase.getInstance().getReference("USER");

                // The else-if chain stops at the first failing field, in this order: full name,
                // phone, email, username presence, username pattern, password.
                if (TextUtils.isEmpty(valFullName)){
                    txtWarning.setText("* Please Input Full Name");
                    Toast.makeText(RegistrationActivity.this,"Input Full Name", Toast.LENGTH_LONG).show();
                }
                else if (TextUtils.isEmpty(valTlp)){
                    txtWarning.setText("* Please Input Phone Number");
                    Toast.makeText(RegistrationActivity.this,"Input Mobile Phone", Toast.LENGTH_LONG).show();
                }
                else if (TextUtils.isEmpty(valEmail)){
                    txtWarning.setText("* Please Input Email");
                    Toast.makeText(RegistrationActivity.this,"Input Email", Toast.LENGTH_LONG).show();
                }
                else if (TextUtils.isEmpty(valUsername)){
                    txtWarning.setText("* Please Input Username");
                    Toast.makeText(RegistrationActivity.this,"Input Username", Toast.LENGTH_LONG).show();
                }
                else if (!valUsername.matches(USERNAME_PATTERN)){
                    txtWarning.setText("* Please Check Username");
                    Toast.makeText(RegistrationActivity.this,"Check Username", Toast.LENGTH_LONG).show();
                }
                else if (TextUtils.isEmpty(valPassword)){
                    txtWarning.setText("* Please Input Password");
                    Toast.makeText(RegistrationActivity.this,"Input Password", Toast.LENGTH_LONG).show();

                }
                else {
                    // A single read is enough here, because the result is used only once to decide
                    // this one click.
                    dbUsername.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // hasChild compares keys exactly, so "Bob" and "bob" are treated as
                            // different usernames.
                            if (dataSnapshot.hasChild(valUsername)){
                                txtWarning.setText("* Username Exist");
                                Log.d("dekuz", "RegistrationActivity - Username Exist");
                                Toast.makeText(RegistrationActivity.this,"Username Exist",Toast.LENGTH_LONG).show();
                            }
                            else {
                                txtWarning.setText("");

                                // sendDb only queues its writes and returns, so toPageLogin runs
                                // without waiting for them to reach the server.
                                sendDb();
                                toPageLogin();

                                Log.d("dekuz", "RegistrationActivity - Username OK");

                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            // On a cancelled read nothing is written, and the form stays open with
                            // its input.
                            Toast.makeText(RegistrationActivity.this,"Try Again",Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        });

    }

    /**
     * finish() removes the registration screen, so Back from login does not reopen the filled
     * form.
     */
    public void toPageLogin(){
        startActivity(new Intent(RegistrationActivity.this,LoginActivity.class));
        finish();
    }

    /**
     * The database client applies one client's writes in the order they are issued, so the order
     * here matters. setValue on USER/<username> replaces that whole subtree and must come first;
     * issued later, it would erase the cluster, user and client children written after it.
     */
    private void sendDb(){
        postUsername postUsername = new postUsername("cluster","user");
        postCluster postCluster = new postCluster("count","cluster");
        postUser postUser = new postUser(valFullName,valTlp,valEmail,valUsername,valPassword);


        DatabaseReference dbUsername = FirebaseDatabase.getInstance().getReference("USER/"+valUsername);
        DatabaseReference dbCluster = FirebaseDatabase.getInstance().getReference("USER/"+valUsername+"/cluster");
        dbUsername.setValue(postUsername);
        // This replaces the cluster child that the previous write just set, before the count child
        // is written beneath it.
        dbCluster.setValue(postCluster);
        FirebaseDatabase.getInstance().getReference("USER/"+valUsername+"/user").setValue(postUser);

        // Counts are stored as the strings "0" and "0", not as numbers.
        postCount postCount = new postCount("0","0");
        FirebaseDatabase.getInstance().getReference("USER/"+valUsername+"/cluster/count").setValue(postCount);

        DatabaseReference dbClient = FirebaseDatabase.getInstance().getReference("USER/"+valUsername+"/client");
        dbClient.child("clientCount").setValue("0");
        // The client limit is also stored as text, "2", next to a clientCount of "0".
        dbClient.child("clientLimit").setValue("2");

    }
}
