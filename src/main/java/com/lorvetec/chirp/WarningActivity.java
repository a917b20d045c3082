/*
 * Shows a warning screen with a toolbar; its OK handler moves on to DecodeActivity.
 */
package com.lorvetec.chirp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lorvetec.audiolink.ei_us.R;

public class WarningActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warning);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
    }

    public void onOk(View view) {
        Intent intent = new Intent(this, DecodeActivity.class);
        // Only the presence of the extra is passed on: the new intent always gets "yes", whatever
        // the incoming value was.
        if (getIntent().hasExtra("autofill_pi")) {
            intent.putExtra("autofill_pi", "yes");
        }
        startActivity(intent);
    }
}
