/*
 * Runs the login screen: it reads the company, username and password fields and passes them to the
 * host activity through LoginInterface, then stores them once a sync-finished broadcast arrives.
 * onCreateView binds the views, and onActivityCreated prefills company and username from stored
 * values. On every resume, checkLogoutButton reads the stored logged-in state to decide whether
 * the sign-out button shows and whether the identity fields are locked. The receiver is registered
 * only between onResume and onPause, so a sync that finishes while the fragment is paused triggers
 * nothing here.
 */
package com.velvivo.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.property.PropertyActivity;

import java.util.List;

/**
 * A login screen that offers login via company, username and password.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {

    public final static String EULA_DIALOG_TAG = "eula_dialog_tag";

    private static final String ARG_LOGOUT = "ARG_LOGOUT";
    private static final String TAG = "LoginFragment";
    /**
     * Matches the same action string that the receiver's switch handles, so that case is the only
     * one that ever fires.
     */
    private final IntentFilter mIntentFilter = new IntentFilter("com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED");
    /**
     * UI references.
     */
    private EditText mUsernameView;
    private EditText mCompanyIdView;
    private EditText mPasswordView;
    private Button mEmailSignInButton;
    private Button mEmailSignOutButton;
    private Button mDataUsagePolicyText;
    private View mLoginFormView;
    private TextView mBuildLabel;
    private LoginInterface mLoginInterface;
    /**
     * When a sync finishes, it first saves what is currently typed in the fields and then tells
     * the host that login is complete. Because the text is read at broadcast time, edits made
     * after tapping sign-in are what get stored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED":
                        saveCredentials();
                        mLoginInterface.logined();
                        break;
                }
            }
        }
    };

    public LoginFragment() {
        // Required empty public constructor
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * The password is read from its field and saved along with the company and username.
     * onActivityCreated restores only company and username, so the password field always starts
     * empty.
     */
    private void saveCredentials() {
        VelviVoApp.saveCredentials(getActivity(), mUsernameView.getText().toString(), mCompanyIdView.getText().toString(), mPasswordView.getText().toString());
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Attaching requires an Activity that implements LoginInterface, because attemptLogin and
        // the receiver call it.
        if (!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }

        try {
            mLoginInterface = (LoginInterface) context;
        } catch (final ClassCastException e) {
            throw (ClassCastException) new ClassCastException(context.toString() + " must implement LoginInterface").initCause(e);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            getArguments().getBoolean(ARG_LOGOUT, false);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_login, container, false);

        // Set up the login form.
        mCompanyIdView = (EditText) view.findViewById(R.id.companyId);
        mUsernameView = (EditText) view.findViewById(R.id.username);

        mPasswordView = (EditText) view.findViewById(R.id.password);
        mBuildLabel = (TextView) view.findViewById(R.id.build);
        mDataUsagePolicyText = (Button) view.findViewById(R.id.usage_policy_button);
        mEmailSignInButton = (Button) view.findViewById(R.id.email_sign_in_button);
        mEmailSignOutButton = (Button) view.findViewById(R.id.email_sign_out_button);

        mLoginFormView = view.findViewById(R.id.email_login_form);
        // Must run after every view is looked up, because each listener is attached to one of
        // these fields.
        initListeners();

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            // Shows the build label followed by the app version name; a failed package lookup is
            // only logged and leaves the label unset.
            final PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // A dash and the base URL are appended only when url_base differs from the compared
            // default, so the label shows which server the build targets.
            final String url = getString(R.string.url_base).equals("https://app.example/") ? "" : " - "+getString(R.string.url_base);
            mBuildLabel.setText(String.format("%1$s %2$s", getString(R.string.login_build), packageInfo.versionName)+url);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }

        // Prefills identity from stored values on every activity creation; the password is never
        // restored.
        mCompanyIdView.setText(VelviVoApp.getCompany(getActivity()));
        mUsernameView.setText(VelviVoApp.getLogin(getActivity()));

        // Runs after the form is filled, so dialogs restored by the fragment manager are dropped
        // instead of reappearing over the login screen.
        removeSavedDialogs();
    }

    /**
     * Used to remove saved DialogFragments.
     */
    private void removeSavedDialogs() {
        final FragmentManager fm = getFragmentManager();
        final List<Fragment> fragments = fm.getFragments();
        for (final Fragment f : fragments) {
            // Matches only fragments whose direct superclass is DialogFragment; a subclass of a
            // DialogFragment subclass is left in place.
            if (f != null && f.getClass().getSuperclass() == DialogFragment.class) {
                fm.beginTransaction().remove(f).commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecking the logout state here keeps the button and the field locking current after
        // returning from another screen.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, mIntentFilter);
        checkLogoutButton();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so the receiver never runs while the fragment is
        // paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Cleared here, which is why attemptLogin checks for null before calling login.
        mLoginInterface = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first replaces any items already in the menu, so only this fragment's menu
        // shows.
        menu.clear();
        // The menu resource depends on the stored logged-in state; R.menu.login is used when not
        // logged in.
        inflater.inflate(VelviVoApp.isLogined(getActivity()) ? R.menu.login_no_help : R.menu.login, menu);
        VelviVoApp.setupActionBar(getActivity(), null, "");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_help:
                ((AbstractBaseActivity) getActivity()).showHelp(R.drawable.help_login);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void checkLogoutButton() {
        final boolean logined = VelviVoApp.isLogined(getActivity());
        // When logged in, the sign-out button shows and company and username are locked; otherwise
        // the button is removed from layout and the fields are editable.
        mEmailSignOutButton.setVisibility(logined ? View.VISIBLE : View.GONE);
        mUsernameView.setEnabled(!logined);
        mCompanyIdView.setEnabled(!logined);
    }

    private void initListeners() {
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView textView, final int id, final KeyEvent keyEvent) {
                // With no key event attached, this returns false so the framework's default editor
                // handling applies.
                if (keyEvent == null) {
                    return false;
                }
                final int action = keyEvent.getAction();
                final int keyCode = keyEvent.getKeyCode();
                // Login fires only on Enter key-down and only for the listed action ids; every
                // other event with a key event is still consumed by returning true.
                if (action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER && (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE)) {
                    attemptLogin();
                }
                return true;
            }
        });
        mLoginFormView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // The event is passed on to the touched view itself before the keyboard is hidden,
                // and returning true stops it from going further.
                v.onTouchEvent(event);
                hideKeyboard();
                return true;
            }
        });
        mEmailSignInButton.setOnClickListener(this);
        mEmailSignOutButton.setOnClickListener(this);
        mDataUsagePolicyText.setOnClickListener(this);
    }

    private void logout() {
        // Stored credentials are removed before PropertyActivity starts with NEW_TASK and
        // CLEAR_TOP, so activities above it in the task are cleared.
        VelviVoApp.removeCredentials(getActivity());
        final Intent intent = new Intent(getActivity(), PropertyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void hideKeyboard() {
        // Any attached view's window token would work here; the password field's is used to hide
        // the soft keyboard for the whole window.
        final IBinder windowToken = mPasswordView.getWindowToken();
        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * Attempts to sign in with the credentials entered in the login form.
     */
    public void attemptLogin() {
        // Fields are sent to the host exactly as typed, with no trimming or empty check, and the
        // host decides how login proceeds.
        final String company = mCompanyIdView.getText().toString();
        final String username = mUsernameView.getText().toString();
        final String password = mPasswordView.getText().toString();

        hideKeyboard();
        if(mLoginInterface != null) {
            mLoginInterface.login(company, username, password);
        }
    }

    @Override
    public void onClick(final View view) {
        // Dispatches the clicks for all three buttons registered in initListeners; any other view
        // id is ignored.
        switch (view.getId()) {
            case R.id.email_sign_in_button:
                attemptLogin();
                break;
            case R.id.email_sign_out_button:
                logout();
                break;
            case R.id.usage_policy_button:
                ((AbstractBaseActivity) getActivity()).showDataUsagePolicy();
                break;
        }
    }

    /**
     * Must be implemented by the host activity, and onAttach enforces this with a cast.
     */
    public interface LoginInterface {
        void sync(boolean isToSendProperties, boolean isToSendImages, boolean isToSendDocs);

        void login(String company, String username, String password);

        void logined();
    }

    public interface LogoutInterface {
        void addLogin();
    }
}
