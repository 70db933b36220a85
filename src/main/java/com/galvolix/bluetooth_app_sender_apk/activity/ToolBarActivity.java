package com.galvolix.bluetooth_app_sender_apk.activity;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galvolix.bluetooth_app_sender_apk.R;

/**
 * Sets the layout's toolbar as the action bar, with up navigation, and hands the options menu to
 * {@link #onCreateOpMenu(Menu)}.
 */
public abstract class ToolBarActivity extends AppCompatActivity {

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportParentActivityIntent() != null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOpMenu(menu);
    }

    public boolean onCreateOpMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
}
