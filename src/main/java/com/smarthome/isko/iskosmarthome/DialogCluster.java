/*
 * Shows a yes/no confirmation for removing a cluster. The host activity must implement
 * DialogCLusterListener, which onAttach enforces. On "yes" the dialog sets the "deleteCluster"
 * preference flag, starts ClusterActivity and passes the interface's constant to the host's
 * applyTest.
 */
package com.smarthome.isko.iskosmarthome;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class DialogCluster extends AppCompatDialogFragment {
    DatabaseReference databaseReference;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    private TextView txtWarning;
    private DialogCLusterListener listener;

    String username;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is the usual choice for a dialog layout, since the AlertDialog supplies
        // its own container.
        View view = inflater.inflate(R.layout.dialog_cluster,null);
        txtWarning = view.findViewById(R.id.txtWarningCluster);

        sharedPreferences = getActivity().getSharedPreferences("localDb", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        databaseReference = FirebaseDatabase.getInstance().getReference("USER/" + username + "/action");

        builder.setView(view).setTitle("Remove Cluster").setNegativeButton("no", new DialogInterface.OnClickListener() {
            // The handler can stay empty because an AlertDialog dismisses itself when any of its
            // buttons is pressed.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // commit writes synchronously, so the flag is on disk before ClusterActivity is
                // started.
                editor.putString("deleteCluster", "yes");
                editor.commit();
                Intent intent = new Intent(getContext(), ClusterActivity.class);
                startActivity(intent);
                listener.applyTest(DialogCLusterListener.tes);

            }
        });
        return builder.create();
    }

    /**
     * Contract between dialog and host; like every interface field, tes is implicitly public
     * static final, so it is one shared constant rather than per-listener state.
     */
    public interface DialogCLusterListener {
        String tes = "test";
        void applyTest(String txtTes);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time with a message naming the host, instead of later when the "yes"
        // handler calls listener.
        try {
            listener = (DialogCLusterListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString()+ " must implement DialogCLusterListener");
        }
    }
}
