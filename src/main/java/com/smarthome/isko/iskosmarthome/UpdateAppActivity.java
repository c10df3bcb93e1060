/*
 * Shows an update prompt whose message, button label and link all come from the private "localDb"
 * preferences, read once in onCreate. Tapping the button passes the stored link to whichever app
 * handles ACTION_VIEW for that URI.
 */
package com.smarthome.isko.iskosmarthome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UpdateAppActivity extends AppCompatActivity {

    // Sharedpreferences
    SharedPreferences sharedPreferences;
    String savedvaldbTextView;
    String savedvaldbTextBtn ;
    String savedvaldbLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_app);

        // Sharedpreferences
        sharedPreferences = getSharedPreferences("localDb", MODE_PRIVATE);
        // Each key falls back to an empty string when absent, so a missing entry leaves the text
        // view or button blank rather than null.
        savedvaldbTextView = sharedPreferences.getString("savedvaldbTextView","");
        savedvaldbTextBtn = sharedPreferences.getString("savedvaldbTextBtn","");
        savedvaldbLink = sharedPreferences.getString("savedvaldbLink","");
        Log.d("dekuz", "UpdateAppActivity - savedvaldbTextView : "+savedvaldbTextView);
        Log.d("dekuz", "UpdateAppActivity - savedvaldbTextBtn : "+savedvaldbTextBtn);
        Log.d("dekuz", "UpdateAppActivity - savedvaldbLink : "+savedvaldbLink);

        TextView textView = findViewById(R.id.txtUpdateApp);
        textView.setText(savedvaldbTextView);

        Button button = findViewById(R.id.btnUpdate);
        button.setText(savedvaldbTextBtn);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link comes from the field filled in onCreate, so a preference change made
                // later is not seen until the activity is created again.
                Uri uri = Uri.parse(savedvaldbLink); // missing 'http://' will cause crashed
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }
}
