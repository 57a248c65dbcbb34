/*
 * Hosts a fragment that shows custom fields for one property, passing it the property id and name
 * taken from the launching intent. The fragment is added once into the custom-fields container,
 * and showContent and hideContent show or hide that same fragment. The up arrow finishes the
 * activity, and hiding progress is signalled through a local broadcast.
 */
package com.velvivo.ui.property;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.property.fragments.PropertyCustomFieldsFragment;

public class PropertyCustomFieldsActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_property_custom_fields);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it on its own, and adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            long propertyId = -1;
            String propertyName = "";
            if (getIntent() != null) {
                // The id defaults to -1 when the extra is missing. In that case getStringExtra
                // below returns null, so the name can be null rather than the empty string.
                propertyId = getIntent().getLongExtra("com.velvivo.extra.PROPERTY_ID", -1);
                propertyName = getIntent().getStringExtra("com.velvivo.extra.PROPERTY_NAME");
            }

            Fragment fragment = PropertyCustomFieldsFragment.newInstance(propertyId, propertyName);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.containerCustomFields, fragment)
                    .commit();
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void showContent() {
        // findFragmentById returns null before the fragment has been added, which makes this a
        // no-op then. The commit is applied asynchronously, not immediately.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerCustomFields);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().show(fragment).commit();
        }
    }

    @Override
    protected void hideContent() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.containerCustomFields);
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().hide(fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setLogin() {

    }

    @Override
    public void hideProgressFragment() {
        // Only receivers registered with LocalBroadcastManager in this process for this exact
        // action string receive the intent.
        LocalBroadcastManager.getInstance(PropertyCustomFieldsActivity.this).sendBroadcast(new Intent("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC"));
    }
}
