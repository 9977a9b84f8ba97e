/*
 * Signs the user in with stored credentials straight away, or shows a form for signing in,
 * registering or opening the forgotten-password page. onCreate reads the stored email and password
 * from VASettingsManager. When both are present it starts UserLoginRegistreerTask at once with
 * bAutoLogin set; otherwise it builds the form through setupLoginUI. The sign-in button and the
 * password field's editor action both lead to attemptLogin, which validates the input and starts
 * the same task, passing the sign-in button's label to choose login or registration. On success
 * onPostExecute opens VAScanViewController and finishes this activity; on failure it builds the
 * form or shows a toast.
 */
package nl.mirilor.shopspaar;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

public class VALoginViewController extends Activity {

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mLoginFormView;
    /**
     * Progress view shown while a task runs. During an auto-login it stays null until setupLoginUI
     * has been called, which is why onResume checks it for null.
     */
    private View mLoginStatusView;
    private TextView mLoginStatusMessageView;
    private View mWachtwoordVergetenView;

    /**
     * Form values copied when attemptLogin runs; setupLoginUI also seeds mEmail from the stored
     * settings to prefill the email field.
     */
    private String mEmail;
    private String mPassword;

    /**
     * Non-null while a task is running. attemptLogin returns early in that case, so only one task
     * runs at a time; onPostExecute and onCancelled set it back to null.
     */
    private UserLoginRegistreerTask mAuthTask = null;
    /**
     * True only for the task started from onCreate with stored credentials. onPostExecute copies
     * and clears it, so its failure handling differs from that of a manual attempt.
     */
    private boolean bAutoLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(this);

        // getUserEmail and getPassword return "" when nothing is stored, so a first launch takes
        // this branch and shows the form.
        if (VASettingsManager.getUserEmail(this).isEmpty() || VASettingsManager.getPassword(this).isEmpty()) {
            setupLoginUI();
        }
        else {
            // No content view is set on this path, so the screen has no form until onPostExecute
            // either leaves the activity or calls setupLoginUI.
            bAutoLogin = true;

            mAuthTask = new UserLoginRegistreerTask();
            // The third argument is the sign-in label resource, so doInBackground takes the login
            // branch only if that resource's text equals "Inloggen".
            mAuthTask.execute(VASettingsManager.getUserEmail(this),
                    VASettingsManager.getPassword(this),
                    getString(R.string.action_sign_in));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the spinner when the user returns to this activity; the view is null if the form
        // was never built.
        if (mLoginStatusView != null) {
            mLoginStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onCreate when the stored credentials are incomplete, and from onPostExecute
     * after a failed auto-login. Each call inflates the layout afresh and rewires every listener.
     */
    public void setupLoginUI() {

        setContentView(R.layout.activity_valogin_view_controller);

        // Set up the login form.
        mLoginStatusView = findViewById(R.id.login_status);
        // Starts hidden; attemptLogin makes it visible when a task begins.
        mLoginStatusView.setVisibility(View.GONE);
        mLoginFormView = findViewById(R.id.login_form);

        mWachtwoordVergetenView = findViewById(R.id.wachtwoord_vergeten);


        mEmail = VASettingsManager.getUserEmail(this);
        mEmailView = (EditText) findViewById(R.id.email);
        mEmailView.setText(mEmail);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the action id R.id.login or on IME_NULL, which Android passes for an
                // Enter key press. Returning true consumes the event, while false lets other
                // editor actions pass through.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(R.id.wachtwoord_vergeten_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                forgotPassword();

            }
        });

        findViewById(R.id.registreer_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registreerGebruiker();
            }
        });

        // Both branches open the soft keyboard; they differ only in which field takes focus.
        if (mEmail != "") {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            mPasswordView.requestFocus();
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            mEmailView.requestFocus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.valogin_view_controller, menu);
        return true;
    }


    public void forgotPassword() {

        hideKeyboard();
        if (mEmailView.getText().toString().isEmpty()) {
            OpenWebURL.openWebsite(getString(R.string.URL_FORGOT_PASSWORD), this);
        } else {
            OpenWebURL.openWebsite(getString(R.string.URL_FORGOT_PASSWORD_EMAIL).replace("#EMAIL#", VASyncModel.URLEncodeStringFromString(mEmailView.getText().toString())), this);
        }

    }

    /**
     * Toggles the form between login and registration mode by relabelling the sign-in button, the
     * register button and the password hint. The mode is read back from the sign-in button's
     * label, where only the exact text "Inloggen" counts as login mode. attemptLogin later passes
     * that same label to the task.
     */
    public void registreerGebruiker() {

        Button tmpButton = (Button) findViewById(R.id.sign_in_button);
        Button tmpRegisterButton = (Button) findViewById(R.id.registreer_button);
        EditText tmpText = (EditText) findViewById(R.id.password);


        if (tmpButton.getText().equals("Inloggen") == true) {
            tmpButton.setText(getString(R.string.action_register));
            tmpRegisterButton.setText(getString(R.string.action_back_to_login));
            tmpText.setHint(getString(R.string.prompt_choose_password));
        } else {
            tmpButton.setText(getString(R.string.action_sign_in));
            tmpRegisterButton.setText(getString(R.string.action_register_new));
            tmpText.setHint(getString(R.string.prompt_password));
        }
    }

    public void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager)getSystemService(
                INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Ignores repeated taps while a task is still running.
        if (mAuthTask != null) {
            return;
        }

        hideKeyboard();

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // The checks run in order and stop at the first failure, so only one toast appears:
        // missing email, then an email without '@', then a missing password. For example,
        // "user.example.nl" with any password fails the second check and focuses the email field.
        if (TextUtils.isEmpty(mEmail)) {
            Toast errorToast = Toast.makeText(this, "Email adres is verplicht", Toast.LENGTH_LONG);
            errorToast.show();
            focusView = mEmailView;
            cancel = true;
        } else if (!mEmail.contains("@")) {
            Toast errorToast = Toast.makeText(this, "Email adres is ongeldig", Toast.LENGTH_LONG);
            errorToast.show();
            focusView = mEmailView;
            cancel = true;
        } else if (TextUtils.isEmpty(mPassword)) {
            Toast errorToast = Toast.makeText(this, "Wachtwoord is verplicht", Toast.LENGTH_LONG);
            errorToast.show();
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            Button tmpButton = (Button) findViewById(R.id.sign_in_button);

            mLoginStatusView.setVisibility(View.VISIBLE);
            mAuthTask = new UserLoginRegistreerTask();
            // The button's current label, as set by registreerGebruiker, decides in doInBackground
            // whether this is a login or a registration.
            mAuthTask.execute(mEmail, mPassword, tmpButton.getText().toString());

        }
    }


    /**
     * Represents an asynchronous login/registration task used to authenticate
     * the user.
     */
    private class UserLoginRegistreerTask extends AsyncTask<String, Void, String> {

        /**
         * Runs on a background thread; its parameters are email, password and mode label, in that
         * order. Only the exact label "Inloggen" calls VAAPIModel.Login; any other label calls
         * VAAPIModel.Registreer with the same email and password. The returned string goes
         * unchanged to onPostExecute.
         */
        @Override
        protected String doInBackground(String... userNamePassword) {

            if (userNamePassword[2].equals("Inloggen")) {
                return VAAPIModel.Login(userNamePassword[0], userNamePassword[1], getApplicationContext());
            } else {
                return VAAPIModel.Registreer(userNamePassword[0], userNamePassword[1], getApplicationContext());
            }
        }

        @Override
        protected void onPostExecute(final String sData) {

            // Cleared first, so a new attemptLogin is accepted whatever the outcome.
            mAuthTask = null;

            // Copied before it is cleared, so this result is judged by how the task was started,
            // while any later attempt counts as manual.
            boolean bLocalAutoLogin = bAutoLogin;

            bAutoLogin = false;

            // On this path the activity switches to VAScanViewController and finishes itself, so
            // Back does not return to the login screen.
            if (sData == "") {
                // Login ok
                Intent intent = new Intent(
                        getApplicationContext(),
                        VAScanViewController.class);
                startActivity(intent);
                finish();
            } else {

                // A failure is read as a code and a message joined by '!'. For example, "12!Some
                // message" gives sError[0] "12" and sError[1] "Some message".
                String[] sError = sData.split("!");

                if ((sError[0].equals("99") == true) && (bLocalAutoLogin == true)) {
                    // Error 99 during auto-login: continue with the already stored userId/password

                    Intent intent = new Intent(
                            getApplicationContext(),
                            VAScanViewController.class);
                    startActivity(intent);
                    finish();
                    return;
                }

                // A failed auto-login has no form yet, so the form is built now instead of showing
                // a toast.
                if (bLocalAutoLogin == true) {
                    //At this moment something went wrong, show the setuploginUI
                    setupLoginUI();
                    mLoginStatusView.setVisibility(View.GONE);
                }
                else {

                    // A result without '!' has no sError[1]. The ArrayIndexOutOfBoundsException
                    // this raises is caught, and the generic toast appears instead. The status
                    // view is hidden first, so the spinner goes away in both cases.
                    try {
                        mLoginStatusView.setVisibility(View.GONE);
                        Toast errorToast = Toast.makeText(getApplicationContext(), sError[1], Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                    catch (Exception e) {
                        Toast errorToast = Toast.makeText(getApplicationContext(), "Er is een onbekende fout opgetreden, probeer het later nogmaals", Toast.LENGTH_LONG);
                        errorToast.show();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the same state as onPostExecute, so a new attempt can start.
            mAuthTask = null;
            bAutoLogin = false;
            mLoginStatusView.setVisibility(View.GONE);
        }
    }
}
