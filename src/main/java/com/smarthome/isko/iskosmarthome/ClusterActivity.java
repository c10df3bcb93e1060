/*
 * Lists the stored user's clusters from Firebase and lets the user open, add or set up one. On
 * creation it loads the user name and flags from the "localDb" preferences and attaches live
 * listeners on the cluster map and the cluster counter. If the deleteCluster preference reads
 * "yes", it also removes the chosen cluster with its devices and lowers the counters. Each list
 * change rebuilds the RecyclerView adapter. Tapping a row stores its key as clusterPosition and
 * opens DeviceActivity, while the row's delete action stores the key as clusterPosition_icon and
 * opens ClusterSettingActivity. The add button writes a new cluster under the next free numeric
 * key.
 */
package com.smarthome.isko.iskosmarthome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class ClusterActivity extends AppCompatActivity {

    /**
     * Despite its name, this points at the whole map of the user's clusters, not at a single name.
     */
    DatabaseReference dbClusterName;
    ValueEventListener clusterNameListener, clusterCountListener;
    SharedPreferences sharedPreferences;
    String username;
    /**
     * Rebuilt on each list change; addCluster and the click handlers read it, and it is null until
     * the first callback.
     */
    ArrayList<recyclerCluster> list;
    private RecyclerView mRecyclerView;

    DatabaseReference dbClusterCount;
    String valDbClusterCount;
    /**
     * clusterCount mirrors the database counter through the listener; addCluster starts its key
     * search from it.
     */
    int clusterCount, resultClusterCount;

    SharedPreferences.Editor editor;
    String deleteCluster, clusterPosition_icon,sclusterCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cluster);

        // localDb must come first: every reference below is built from username, and
        // readDeleteCluster needs deleteCluster.
        localDb();
        readClusterDb();
        readClusterCount();
        buttonAddCluster();
        // Runs after readClusterCount, so dbClusterCount is already set when the lowered count is
        // written.
        readDeleteCluster();
    }

    @Override
    protected void onDestroy() {
        dbClusterName.removeEventListener(clusterNameListener);
        dbClusterCount.removeEventListener(clusterCountListener);
        super.onDestroy();
    }

    private void readDeleteCluster() {
        //if deleteCluster entry is "yes", then application will remove from firebase
        if (deleteCluster.equals("yes")){
            // The cluster's devices are read first: their serial numbers are freed and the device
            // count is lowered by their number.
            FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Counts the devices found, so the total drops by that number; for example a
                    // total of "7" with 2 devices in the cluster gives "5".
                    int devices = 0;
                    // clusterPosition_icon is the key stored by onDeleteClick, so this walks the
                    // devices of the cluster chosen for removal.
                    for (DataSnapshot device : dataSnapshot.child("cluster/"+clusterPosition_icon+"/device").getChildren()){
                        // Setting null deletes the serial's claim under USER_DEVICE, so the same
                        // code can be added again later.
                        FirebaseDatabase.getInstance().getReference("USER_DEVICE").child(device.child("serialNumber").getValue(String.class)).setValue(null);
                        devices++;
                    }
                    int deviceCount = Integer.parseInt(dataSnapshot.child("count/deviceCount").getValue(String.class));
                    FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/count/deviceCount").setValue(Integer.toString(deviceCount - devices));
                    // The cluster node, devices included, is removed last, after its serials were
                    // read from the snapshot.
                    FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/").child(clusterPosition_icon).setValue(null);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

            // Uses the cached clusterCount, not the snapshot; this runs at once, before the single
            // read above returns.
            sclusterCount = sharedPreferences.getString("clusterCount", "");
            clusterCount = Integer.parseInt(sclusterCount);
            int dbClusCount = clusterCount - 1;
            String dbClusCountInt = Integer.toString(dbClusCount);
            Log.d("dekuz", "ClusterActivity - valCLusterCount : " + dbClusCountInt);
            // Example: a cached "3" is written back as "2".
            dbClusterCount.setValue(dbClusCountInt);
            // Reset so the removal happens once and not again the next time this screen opens.
            editor.putString("deleteCluster", "no"); //back to normal
            editor.commit();
        }
    }

    private void buttonAddCluster() {
        ImageButton btnAddCluster = findViewById(R.id.btnAddCluster);
        btnAddCluster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCluster();
            }

        });
    }

    private void localDb(){
        sharedPreferences = getSharedPreferences("localDb", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        username = sharedPreferences.getString("username", "");
        // Empty when never set, in which case readDeleteCluster does nothing.
        deleteCluster = sharedPreferences.getString("deleteCluster", "");
        clusterPosition_icon = sharedPreferences.getString("clusterPosition_icon","");
        Log.d("dekuz", "ClusterActivity - cache username : " + username);
    }

    private void readClusterDb() {

        dbClusterName = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster");
        clusterNameListener = dbClusterName.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A fresh list per callback keeps removed clusters from staying on screen.
                list = new ArrayList<>(); //set list to new Arraylist
                //looping dbClusterName
                for (DataSnapshot ss : dataSnapshot.getChildren()){
                    // Only the name and the node key are copied; the key becomes the row id used
                    // for opening and removing.
                    recyclerCluster rc = ss.getValue(recyclerCluster.class);
                    recyclerCluster rc2 = new recyclerCluster();
                    rc2.setClusterName(rc.getClusterName());
                    rc2.setId(ss.getKey()); //getting key from firebase
                    list.add(rc2);
                }
                // The adapter is rebuilt after every change, so an empty list shows no rows.
                realtime();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Failed to read value
                Log.w("Hello", "Failed to read value.", databaseError.toException());
            }
        });
    }

    private void readClusterCount() {

        dbClusterCount = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/count/clusterCount");
        clusterCountListener = dbClusterCount.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // The counter is stored as a string, so it is cached as written and parsed below.
                valDbClusterCount = dataSnapshot.getValue(String.class);
                editor.putString("clusterCount", valDbClusterCount);
                editor.commit();
                // Read back from preferences and parsed, so clusterCount follows the database
                // value.
                sclusterCount = sharedPreferences.getString("clusterCount", "");
                clusterCount = Integer.parseInt(sclusterCount);
                Log.d("dekuz", "ClusterActivity - valDbClusterCount : " + valDbClusterCount);
                Log.d("dekuz", "ClusterActivity - sclusterCount : " + sclusterCount);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The new cluster's key is the current count plus one, past the keys still in use after a
     * removal. For example, a count of 2 gives key "3" and name "cluster 3", or key "4" while
     * cluster 3 is still there.
     */
    private void addCluster() {

        //plus 1 with clusterCount
        resultClusterCount = clusterCount + 1;
        // the list is in key order, so each key in use at the candidate moves it one on
        if (list != null) {
            // Example: with count 2 and keys "1", "3", "4" in the list, candidate 3 matches "3"
            // and becomes 4, then matches "4" and becomes 5.
            for (recyclerCluster cluster : list) {
                if (cluster.getId().equals(Integer.toString(resultClusterCount))) {
                    resultClusterCount++;
                }
            }
        }
        String Str_resultClusterCount = Integer.toString(resultClusterCount);
        // Raises the counter to the chosen key, which also fires the count listener.
        dbClusterCount.setValue(Str_resultClusterCount);
        //set all data after clicked to firebase
        Log.d("dekuz", "ClusterActivity - data count : " + Str_resultClusterCount);

        String a = "cluster "+Str_resultClusterCount;
        // Writes the whole cluster node first; the two writes below set its clusterNumber and
        // clusterName fields again by path.
        postChildCluster postChildCluster = new postChildCluster(a,Str_resultClusterCount,"0", "0");
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster");
        DatabaseReference clusterName = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/"+Str_resultClusterCount+"/clusterName");
        DatabaseReference clusterNumber = FirebaseDatabase.getInstance().getReference("USER/"+username+"/cluster/cluster/"+Str_resultClusterCount+"/clusterNumber");
        ref.child(Str_resultClusterCount).setValue(postChildCluster);
        clusterNumber.setValue(Str_resultClusterCount);
        clusterName.setValue(a);
    }

    /**
     * Called from the list listener, so a new adapter and layout manager are set on each change,
     * and the clicks below read the list of that moment.
     */
    private void realtime() {
        //set recyclerview attribute
        mRecyclerView = findViewById(R.id.recyclerView);
        recyclerClusterAdapter adapter = new recyclerClusterAdapter(list, this);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1); //change list to 1 or 2 in 1 row
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(adapter);

        //set listener from recyclerClusterAdapter
        adapter.setOnItemClickListener(new recyclerClusterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                //save data from Firebase to local
                editor.putString("clusterPosition", list.get(position).getId());
                editor.commit();
                String cC = sharedPreferences.getString("clusterPosition", "");
                Log.d("dekuz", "ClusterActivity - saved_clusterPosition onItem : " + cC);
                //getting data object from Cluster table and parsing into DeviceActivity
                toDevice(list.get(position));
            }

            @Override
            public void onDeleteClick(int position) {
                //save data from Firebase to local
                String a = Integer.toString(position+1);
                // Key of the cluster to set up or remove; ClusterSettingActivity and
                // readDeleteCluster both read it.
                editor.putString("clusterPosition_icon", list.get(position).getId());
                editor.commit();
                String cC = sharedPreferences.getString("clusterPosition_icon", "");
                Log.d("dekuz", "ClusterActivity - Position recyclerClusterAdapter onDelete : " + a);
                Log.d("dekuz", "ClusterActivity - Cache recyclerClusterAdapter onDelete : " + cC);
                //changing activity to ClusterSettingActivity
                toClusterSetting();
            }
        });
    }

    private void toDevice(recyclerCluster object) {
        Intent intent = new Intent(this, DeviceActivity.class);
        intent.putExtra("extra", object);
        startActivity(intent);
        // Closing this screen also detaches its listeners through onDestroy.
        finish();
    }

    private void toClusterSetting() {
        startActivity(new Intent(this, ClusterSettingActivity.class));
        finish();
    }


    /**
     * Click handler bound from the layout; it closes the screen without opening another.
     */
    public void close(View view) {
        finish();
    }
}
