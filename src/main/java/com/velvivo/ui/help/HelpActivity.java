package com.velvivo.ui.help;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.velvivo.Constants;
import com.velvivo.R;

/**
 * Shows one help image, the drawable whose id AbstractBaseActivity.showHelp puts in the int extra
 * EXTRA_PARAM_HELP_RESOURCE_ID. Back or the home arrow closes it.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Without the extra (0) nothing is shown.
        int helpResourceId = getIntent().getIntExtra(Constants.EXTRA_PARAM_HELP_RESOURCE_ID, 0);
        if (helpResourceId != 0) {
            ((ImageView) findViewById(R.id.help_image)).setImageResource(helpResourceId);
        }

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Help");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
