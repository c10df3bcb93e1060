/*
 * Edits or removes one cluster of the stored user, chosen by the clusterPosition_icon key in the
 * "localDb" preferences. A live listener fills the name field from that cluster's clusterName
 * node. The save button writes the field back to that node and returns to ClusterActivity. The
 * remove button only opens DialogCluster, whose callback arrives through applyTest and is logged.
 */
package com.smarthome.isko.iskosmarthome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Implements the dialog's listener interface so this screen can receive applyTest calls.
 */
public class ClusterSettingActivity extends AppCompatActivity implements DialogCluster.DialogCLusterListener {

    String username, clusterPosition_icon, valdbClusterName, clusterName;
    DatabaseReference dbClusterName;
    ValueEventListener clusterNameListener;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    EditText edtClusName;
    Button btnSaveCluster,btnRemoveCluster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cluster_setting);

        edtClusName = findViewById(R.id.edtClusName);
        btnRemoveCluster = findViewById(R.id.btnRemoveCluster);
        btnSaveCluster = findViewById(R.id.btnSaveCluster);

        sharedPreferences = getSharedPreferences("localDb", MODE_PRIVATE);
        editor = sharedPreferences.edit();
        username = sharedPreferences.getString("username", "");
        // The key ClusterActivity stored in onDeleteClick; it selects which cluster this screen
        // edits.
        clusterPosition_icon = sharedPreferences.getString("clusterPosition_icon", "");
        Log.d("dekuz", "ClusterSettingActivity - cache username : " + username);
        Log.d("dekuz", "ClusterSettingActivity - cache clusterPosition_icon : " + clusterPosition_icon);

        // This listener stays registered while the screen lasts and refills the field whenever the
        // stored name changes.
        dbClusterName = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/"+clusterPosition_icon+"/clusterName");
        clusterNameListener = dbClusterName.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                valdbClusterName = dataSnapshot.getValue(String.class);
                // Overwrites the field on every change, including text the user has typed but not
                // yet saved.
                edtClusName.setText(valdbClusterName);
                Log.d("dekuz", "ClusterSettingActivity - valdbClusterName : " + valdbClusterName);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Toast.makeText(ClusterSettingActivity.this, "Try Again", Toast.LENGTH_LONG).show();
            }
        });

        btnSaveCluster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //take the text from edittext
                clusterName = edtClusName.getText().toString();
                //set clusterName to firebase
                dbClusterName.setValue(clusterName);
                // The write is started without waiting for its result before returning to the
                // list.
                toCLuster();
            }
        });

        btnRemoveCluster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen deletes nothing itself; ClusterActivity removes a cluster when it
                // opens with the deleteCluster preference set to "yes".
                DialogCluster dialog = new DialogCluster();
                dialog.show(getSupportFragmentManager(), "dekuz");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the listener so it no longer writes into this screen's field after it closes.
        dbClusterName.removeEventListener(clusterNameListener);
        super.onDestroy();
    }

    @Override
    public void applyTest(String a) {
        //get a parameter from DialogCluster page
        Log.d("dekuz", "Example Dialog : " + a);
    }

    private void toCLuster() {
        startActivity(new Intent(this, ClusterActivity.class));
        finish();
    }

    /**
     * Click handler bound from the layout; same as toCLuster.
     */
    public void back(View view) {
        startActivity(new Intent(this, ClusterActivity.class));
        finish();
    }
}
