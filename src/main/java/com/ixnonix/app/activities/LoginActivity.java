/*
 * Drives the sign-in screen, which first asks the server how an email address must authenticate
 * and then signs in by password or through a SAML web page. Typing an email resets the form, and
 * the continue button runs CheckAccountStatusTask, which either shows the password form or starts
 * CheckLogonSamlResponse to open the SAML page in the WebView. A password logon runs LoginTask,
 * and a SAML page hands its XML result back through the JavaScript bridge to login(). Both paths
 * end in onTaskCompleted, which stores the credentials and session in preferences and, for an
 * online success, fetches account info before finishing. The shared LogonAuthUser carries the
 * email, username, password and auth method between the listeners, the tasks and the bridge.
 */
package com.ixnonix.app.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.CheckAccountStatusResponse;
import com.ixnonix.app.api.response.GetAccountInfoResponse;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.saml.ILogonCallback;
import com.ixnonix.app.api.saml.SAMLConnector;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.InstallationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.manager.TheftguardLocationManager;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.ErrorUtil;
import com.ixnonix.app.utils.LocalAuthHelper;
import com.ixnonix.app.utils.ValidatorUtil;
import com.ixnonix.app.xml.XmlParser;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class LoginActivity extends IxnonixActivity {
    /**
     * Request code for the new-account wizard; onActivityResult reads the returned email only for
     * this code.
     */
    private static final int NEWACCOUNT_REQUEST = 533;

    // The user to authenticate
    private LogonAuthUser lAuthUser;

    // Login user asynchronous task
    private LoginTask lTask = null;

    // Asynchronous Task to check the account status
    private CheckAccountStatusTask mCheckAccountStatusTask = null;

    /**
     * Holds the running SAML pre-check task; onCancelled clears it again.
     */
    private CheckLogonSamlResponse samlLogonResponse = null;

    // UI References
    private EditText et_email;
    /**
     * Shown only when the auth method is SAML, in which case a username is needed as well as a
     * password.
     */
    private EditText et_username;
    private EditText et_password;
    private CheckBox chb_remember;
    private Button btn_logon;
    private Button btn_checkaccount;
    private TextView linkForgotPassword;
    private TextView linkNewAccount;
    private ProgressBar progress_checkaccountstatus;
    /**
     * Created by hideWebviewShowProgress while a SAML logon page loads, and dismissed by
     * onTaskCompleted or by a failed login().
     */
    private ProgressDialog pDialog;
    private ImageView biglogo;
    private WebView webview;

    // Xml response received from the SAML login page
    private Document xmlResponse = null;
    
    /**
     * Intent extra read after a successful logon; only the exact value "No" stops the dashboard
     * from starting, so a missing extra or "Yes" both launch it.
     */
    public static String LAUNCH_DASHBOARD = "com.ixnonix.LOGIN_LAUNCH_DASHBOARD";
    public static String LAUNCH_DASHBOARD_YES = "Yes";
    public static String LAUNCH_DASHBOARD_NO = "No";


    /**
     * Password keeps the username field hidden; SAML shows it and also stores the username with
     * the logon preferences.
     */
    public enum AuthMethod {
        Password, SAML
    }


    /**
     * Views must exist before initListeners attaches to them, and the fresh user model is replaced
     * below when a running logon task is carried over from the previous instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        initViews();

        initListeners();

        // Initialize user model
        this.lAuthUser = new LogonAuthUser();

        // Check if the activity is being recreated; the views and user model above are ready for
        // a task that has already completed
        Object retained = getLastNonConfigurationInstance();
        if (retained != null) {
            lTask = (LoginTask) retained;
            // The user model is copied from the old activity before setActivity replaces the
            // task's reference, because setActivity may call onTaskCompleted at once, and that
            // reads lAuthUser.
            lAuthUser = lTask.activity.lAuthUser;
            lTask.setActivity(this);
            // Must removeDialog() so a new one can be created if needed.
            removeDialog(5);
        }
    }


    /**
     * Initialize all UI elements and set some defults
     */
    private void initViews() {
        webview = (WebView) findViewById(R.id.webview1);

        // Initialize the UI elements
        et_email = (EditText) findViewById(R.id.logon_input_email);
        et_password = (EditText) findViewById(R.id.logon_input_password);
        et_username = (EditText) findViewById(R.id.logon_input_username);
        chb_remember = (CheckBox) findViewById(R.id.logon_chb_remember);
        progress_checkaccountstatus = (ProgressBar) findViewById(R.id.progress_checkaccountstatus);
        btn_logon = (Button) findViewById(R.id.logon_btn_logon);
        btn_checkaccount = (Button) findViewById(R.id.logon_btn_continue);
        linkForgotPassword = (TextView) findViewById(R.id.logon_btn_forgot);
        linkNewAccount = (TextView) findViewById(R.id.logon_btn_new);

        // Hide forgot password and new account buttons according to the profile
        if(!ApplicationManager.getInstance().getAllowChangePassword()){
            linkForgotPassword.setVisibility(View.GONE);
            linkForgotPassword.setEnabled(false);
        }
        if(!ApplicationManager.getInstance().getAllowCreateAccount()){
            linkNewAccount.setVisibility(View.GONE);
            linkNewAccount.setEnabled(false);
        }
        // Hiding the checkbox here is not the only gate: onTaskCompleted also checks this setting
        // before it saves the password.
        if(!ApplicationManager.getInstance().getAllowRememberMe()){
            chb_remember.setVisibility(View.GONE);
            chb_remember.setEnabled(false);
        }
    }


    /**
     * Initialize all event listeners and set some defults
     */
    private void initListeners() {
        // Login Button Listener
        btn_logon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Get user information from EditText fields
                lAuthUser.setEmail(et_email.getText().toString().trim());
                lAuthUser.setPassword(et_password.getText().toString().trim());

                // Any exception while starting the task opens dialog 5 with generic error texts
                // instead of leaving the button without effect.
                try {
                    // Hide the keyboard
                    hideKeyboard(v);

                    lTask = new LoginTask(LoginActivity.this);
                    // doInBackground reads the credentials from lAuthUser rather than from these
                    // parameters.
                    lTask.execute(lAuthUser.getEmail(), lAuthUser.getPassword());
                }
                catch (Exception e) {
                    errorTitle = getResources().getString(R.string.err_1_exception);
                    errorMessage = getResources().getString(R.string.err_0_tryagain);
                    showDialog(5);
                }
            }
        });


        // CheckAccountStatus Button Listener
        btn_checkaccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                checkAccountStatus();
            }
        });


        // Adding textlisteners for input controls
        et_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                // Every keystroke in the email field sends the form back to its first step:
                // password and username are cleared, the auth method returns to Password and the
                // continue button is disabled.
                resetView();
                lAuthUser.setEmail(charSequence.toString());

                if (ValidatorUtil.isValidEmail(charSequence.toString())) {
                    btn_checkaccount.setEnabled(true);
                }
            }
        });


        et_username.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }


            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                lAuthUser.setUsername(charSequence.toString());

                // The logon button needs a valid stored email, a username and a stored password;
                // the same three checks are run from the password watcher when the method is SAML.
                btn_logon.setEnabled(ValidatorUtil.isValidEmail(lAuthUser.getEmail()) &&
                        ValidatorUtil.hasMoreThenCharacters(charSequence.toString(), 1) &&
                        ValidatorUtil.hasMoreThenCharacters(lAuthUser.getPassword(), 1));
            }
        });


        et_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable text) {

            }


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                lAuthUser.setPassword(charSequence.toString());

                // With SAML the username is required as well; with Password only the email field
                // text and the password are checked.
                if (lAuthUser.getAuthMethod().equals(AuthMethod.SAML)) {
                    btn_logon.setEnabled(ValidatorUtil.isValidEmail(lAuthUser.getEmail()) &&
                            ValidatorUtil.hasMoreThenCharacters(charSequence.toString(), 1) &&
                            ValidatorUtil.hasMoreThenCharacters(lAuthUser.getUsername(), 1));
                }
                else {
                    btn_logon.setEnabled(ValidatorUtil.isValidEmail(et_email.getText().toString()) &&
                            ValidatorUtil.hasMoreThenCharacters(charSequence.toString(), 1));
                }
            }
        });
    }


    /**
     * Check the account status for the provided email. Depending on the results this will map the
     * UI elements as needed, etc ...
     */
    private void checkAccountStatus() {
        // The trimmed email is stored on the user model before the task starts, because
        // doInBackground queries with lAuthUser.getEmail().
        lAuthUser.setEmail(et_email.getText().toString().trim());
        mCheckAccountStatusTask = new CheckAccountStatusTask(lAuthUser.getEmail());
        mCheckAccountStatusTask.execute((Void) null);
    }


    private void logonWithSaml() {
        // Starts the SAML pre-check with the email already confirmed by CheckAccountStatusTask.
        samlLogonResponse = new CheckLogonSamlResponse(lAuthUser.getEmail());
        samlLogonResponse.execute((Void) null);
    }


    /**
     * This will start the forgot password activity
     * 
     * @param v
     */
    public void onClickForgotPass(View v) {
        Intent wizard = new Intent(getApplicationContext(), ForgotPasswordActivity.class);
        // Pre-fills the forgot-password screen with whatever is in the email field, which may be
        // empty.
        wizard.putExtra("emailforgot", et_email.getText().toString());
        startActivity(wizard);
    }


    /**
     * This will start the new account wizard
     * 
     * @param v
     */
    public void onClickCreateNewAccount(View v) {
        Intent wizard = new Intent(getApplicationContext(), AccountWizardActivity.class);
        wizard.putExtra("emailwiz", et_email.getText().toString());
        // The wizard's result comes back through onActivityResult under NEWACCOUNT_REQUEST.
        startActivityForResult(wizard, NEWACCOUNT_REQUEST);
    }


    /**
     * Handles results from activities started for a result
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NEWACCOUNT_REQUEST && resultCode == RESULT_OK) {
            try {
                // A null intent or null extras throws here; the exception is caught and printed,
                // and the email field stays unchanged.
                Bundle extras = data.getExtras();
                String email = extras.getString("EMAIL");
                et_email.setText(email);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Once the activity is recreated (sliding the orientation mid-execution) there is a slight
     * chance the activity instance will be null and the task will not know where to deliver the
     * results. To solve this problem we check for a non-null instance and set our new activity
     * instance to the Task.
     * 
     * @return
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // The running LoginTask, or null, is handed to the next instance, which onCreate
        // reattaches through setActivity.
        return lTask;
    }


    /**
     * What happens when the remote logon task finishes. It will show any possible errors or
     * redirect to the dashboard
     * 
     * @param lResponse
     */
    public void onTaskCompleted(LogonResponse lResponse) {
        // Remove all dialogs
        removeDialog(1);
        removeDialog(5);

        if (pDialog != null)
            pDialog.dismiss();

        // Status 0 is handled as a local check against the stored certificate and status 1 as an
        // online success; any other status shows a toast, and a null response shows error -1.
        if (lResponse != null) {
            if (lResponse.getStatus() == 0) {
                // If the email and password do not pass the local certificate check, showError
                // receives status 0.
                if (LocalAuthHelper.validateCertificate(lAuthUser.getEmail(), lAuthUser.getPassword(), getApplicationContext())) {

                    // Load policy settings from local
                    ApplicationManager.getInstance().loadPolicySettings();

                    // Save all preferences
                    List<Extra> extras = new ArrayList<Extra>();
                    extras.add(new Extra("email", lAuthUser.getEmail()));
                    // The password is always saved under "offlinepassword", and under "password"
                    // only when remember-me is checked and allowed.
                    extras.add(new Extra("offlinepassword", lAuthUser.getPassword()));

                    if (chb_remember.isChecked() && ApplicationManager.getInstance().getAllowRememberMe()) {
                        extras.add(new Extra("password", lAuthUser.getPassword()));
                    }

                    SessionManager.getInstance().savePreferences("LOGON", extras);


                    // Set this user as logged in using offline mode
                    SessionManager.getInstance().setConnectionStatus(2);

                    // Start the dashboard activity
                    String launchDashboard = getIntent().getStringExtra(LAUNCH_DASHBOARD);
                    // For example, an extra of "No" skips the dashboard, but the result is still
                    // set and the activity still finishes.
                    if (launchDashboard == null || !LAUNCH_DASHBOARD_NO.equals(launchDashboard)) {
                        Intent dashboard = new Intent(getApplicationContext(), DashboardActivity.class);
                        startActivity(dashboard);
                    }

                    // Set the result and close the current activity
                    setResult(RESULT_OK);
                    this.finish();
                }
                else {
                    showError(lResponse.getStatus());
                }
            }
            else if (lResponse.getStatus() == 1) {
                // Save username, password, token in the Preferences

                // Save local preferences for current user
                List<Extra> extras = new ArrayList<Extra>();
                // Stores the same credential keys as the status 0 path, plus the auth method and,
                // for SAML only, the username.
                extras.add(new Extra("email", lAuthUser.getEmail()));
                extras.add(new Extra("offlinepassword", lAuthUser.getPassword()));

                if (chb_remember.isChecked() && ApplicationManager.getInstance().getAllowRememberMe()) {
                    extras.add(new Extra("password", lAuthUser.getPassword()));
                }

                // Save the auth method, and the username for SAML
                extras.add(new Extra("authmethod", lAuthUser.getAuthMethod().toString()));

                if (lAuthUser.getAuthMethod().equals(AuthMethod.SAML)) {
                    extras.add(new Extra("username", lAuthUser.getUsername()));
                }

                SessionManager.getInstance().savePreferences("LOGON", extras);

                // Save session information in the Preferences
                List<Extra> extrasSession = new ArrayList<Extra>();
                // The session values come from the server response, and the token stored here is
                // also passed to GetAccountInfoTask below.
                extrasSession.add(new Extra("email", lAuthUser.getEmail()));
                extrasSession.add(new Extra("token", lResponse.getToken()));
                extrasSession.add(new Extra("firstname", lResponse.getFirstname()));
                extrasSession.add(new Extra("lastname", lResponse.getLastname()));
                extrasSession.add(new Extra("language", lResponse.getLanguage()));
                extrasSession.add(new Extra("brandid", lResponse.getBrandingId()));
                extrasSession.add(new Extra("trail", lResponse.getIsTrial()));

                SessionManager.getInstance().savePreferences("SESSION", extrasSession);

                // Load local policy settings
                ApplicationManager.getInstance().savePoliciesFromSettings();

                // Get Account Info and save session information in the Preferences
                GetAccountInfoTask gTask = new GetAccountInfoTask();
                // setActivity must run before execute, because onPreExecute calls showDialog on
                // the activity field, which has no other initialiser.
                gTask.setActivity(this);
                gTask.execute(lResponse.getToken());
            }
            else {
                // ErrorUtil returns a pair of strings, shown as "first: second" in a long toast.
                String[] error = ErrorUtil.getError(lResponse.getStatus());
                Toast.makeText(LoginActivity.this, error[0] + ": " + error[1], Toast.LENGTH_LONG).show();
            }
        }
        else {
            // The logon task failed without an answer
            showError(-1);
        }
    }


    public void onGetAccountInfoComplete(GetAccountInfoResponse lResponse) {
        // Only a response with status 1 completes the logon; the password expiry stamp is added to
        // the SESSION preferences before the connection status is set.
        if (lResponse != null && lResponse.getStatus() == 1) {
            // Save session information in the Preferences
            List<Extra> extras = new ArrayList<Extra>();
            extras.add(new Extra("passwordExpiryDstamp", Long.toString(lResponse.getEdit().getPasswordExpiryDstamp())));

            SessionManager.getInstance().savePreferences("SESSION", extras);

            // Load local policy settings and immediately save them with the new values
            ApplicationManager.getInstance().savePoliciesFromSettings();

            // Set this user as logged in a connected
            SessionManager.getInstance().setConnectionStatus(1);

            String launchDashboard = getIntent().getStringExtra(LAUNCH_DASHBOARD);
            if (launchDashboard == null || !LAUNCH_DASHBOARD_NO.equals(launchDashboard)) {
                // Start the dashboard activity
                Intent dashboard = new Intent(getApplicationContext(), DashboardActivity.class);
                startActivity(dashboard);
            }
            // Set the result and close the current activity
            setResult(RESULT_OK);
            this.finish();
        }
        else {
            // Show errors
            String[] error = ErrorUtil.getError(lResponse != null ? lResponse.getStatus() : 0);
            // When no response arrived, error code 0 is used to look up the message.
            Toast.makeText(LoginActivity.this, error[0] + ": " + error[1], Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Returns the screen to the email step: the continue button is shown but disabled, the
     * password and username fields are hidden and cleared in both the views and the model, and the
     * method falls back to Password.
     */
    private void resetView() {
        et_email.setVisibility(View.VISIBLE);
        btn_checkaccount.setVisibility(View.VISIBLE);
        btn_checkaccount.setEnabled(false);
        
        if(ApplicationManager.getInstance().getAllowChangePassword()){
            linkForgotPassword.setVisibility(View.VISIBLE);
        }
        
        if(ApplicationManager.getInstance().getAllowCreateAccount()){
            linkNewAccount.setVisibility(View.VISIBLE);
        }
        

        btn_logon.setVisibility(View.GONE);
        btn_logon.setEnabled(false);
        et_password.setVisibility(View.GONE);
        et_password.setText("");
        lAuthUser.setPassword("");
        et_username.setVisibility(View.GONE);
        et_username.setText("");
        lAuthUser.setUsername("");

        progress_checkaccountstatus.setVisibility(View.GONE);
        chb_remember.setVisibility(View.GONE);

        lAuthUser.setAuthMethod(AuthMethod.Password);
    }


    /**
     * Shows only the spinner while a server check runs, hiding every input except the email field.
     */
    private void showProgress() {
        progress_checkaccountstatus.setVisibility(View.VISIBLE);
        
        et_username.setVisibility(View.GONE);
        et_password.setVisibility(View.GONE);
        btn_checkaccount.setVisibility(View.GONE);
        btn_logon.setVisibility(View.GONE);
        linkForgotPassword.setVisibility(View.GONE);
        linkNewAccount.setVisibility(View.GONE);
        chb_remember.setVisibility(View.GONE);
    }


    /**
     * The logon button stays disabled here; the text watchers enable it once the required fields
     * are filled.
     */
    private void showAuthView(AuthMethod a) {
        progress_checkaccountstatus.setVisibility(View.GONE);

        btn_checkaccount.setVisibility(View.GONE);
        et_password.setVisibility(View.VISIBLE);
        
        btn_logon.setVisibility(View.VISIBLE);
        btn_logon.setEnabled(false);
        
        if(ApplicationManager.getInstance().getAllowChangePassword()){
            linkForgotPassword.setVisibility(View.VISIBLE);
        }
        
        if(ApplicationManager.getInstance().getAllowCreateAccount()){
            linkNewAccount.setVisibility(View.VISIBLE);
        }
        
        chb_remember.setVisibility(View.VISIBLE);

        // Only SAML adds the username field; Password and any other value hide it.
        switch (a) {
            case SAML:
                et_username.setVisibility(View.VISIBLE);
                break;
            case Password:
            default:
                et_username.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Clears the native form, including the email field, so that the web view can take the screen.
     */
    private void hideView() {
        biglogo = (ImageView) findViewById(R.id.logon_logo_big1);
        biglogo.setVisibility(View.GONE);
        progress_checkaccountstatus.setVisibility(View.GONE);
        btn_checkaccount.setVisibility(View.GONE);
        linkForgotPassword.setVisibility(View.GONE);
        linkNewAccount.setVisibility(View.GONE);
        et_email.setVisibility(View.GONE);
    }


    /**
     * Runs when the SAML page submits its logon request; the dialog stays until login() finishes
     * or fails.
     */
    private void hideWebviewShowProgress() {
        webview.setVisibility(View.GONE);
        pDialog = ProgressDialog.show(this, "Please wait", "Connecting to the server ...", true);
    }


    // Show the login view from server when the auth method is SAML
    private void showWebview() {
        hideView();
        webview.setVisibility(View.VISIBLE);
        // Form data and passwords are not saved by the WebView, while JavaScript is needed for the
        // HTMLOUT bridge calls below.
        webview.getSettings().setSaveFormData(false);
        webview.getSettings().setSavePassword(false);
        webview.getSettings().setJavaScriptEnabled(true);

        // Page scripts reach MyJavaScriptInterface under the name HTMLOUT.
        webview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if(ApplicationManager.getInstance().getAllowSelfSigned() && error.getPrimaryError() == SslError.SSL_UNTRUSTED){
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String controllerUrl = IxnonixApplication.getContext().getApplicationContext().getResources().getString(R.string.ctrller_url);
                // Before each navigation the first password input, then the fields user_password
                // and pwdUser, are tried in turn, and the value is sent to getPassword, which
                // keeps it only when it is not empty.
                webview.loadUrl("javascript:" +
                ""
                + "if (document.querySelectorAll(\'input[type=\"password\"]\')[0].value != null){ " +
                "  HTMLOUT.getPassword(document.querySelectorAll(\'input[type=\"password\"]\')[0].value)}" +
                " else if (document.getElementById('user_password').value != null){ " +
                "  HTMLOUT.getPassword(document.getElementById('user_password').value)" +
                "} else if (document.getElementById('pwdUser').value != null) { " +
                "  HTMLOUT.getPassword(document.getElementById('pwdUser').value)" +
                "} else { " +
                "  HTMLOUT.getPassword('')" +
                "}");
                // Returning false lets the WebView load the URL itself after the script has run.
                return false;
            }
            
            @Override
            public void onLoadResource(WebView view, String url)  {

                // The match ignores case, so "Task=Logon&AuthMethod=SAML" also matches, while any
                // URL that contains locationid is excluded.
                if (url.toLowerCase().contains("task=logon&authmethod=saml") &&
                        !url.toLowerCase().contains("locationid")) {
                    hideWebviewShowProgress();
                }
            }


            @Override
            public void onPageFinished(WebView view, String url) {

                // Every finished page sends its body HTML to getXML, which goes on only when the
                // HTML contains a <response> element.
                webview.loadUrl("javascript:HTMLOUT.getXML(document.getElementsByTagName('body')[0].innerHTML);");
                webview.pageUp(true);
            }
        });

        String sUrl = buildSAMLLogonUrl();
        webview.loadUrl(sUrl);
    }


    private String buildSAMLLogonUrl() {
        String sUrl = String.format("%s?Task=Logon&Email=%s&AuthMethod=SAML&LocationType=Mobile&LocationID=%s&LocationName=%s",
                APIController.getController(), Uri.encode(lAuthUser.getEmail()),
                Uri.encode(InstallationManager.id(IxnonixApplication.getContext())), Uri.encode(InstallationManager.getDeviceName()));

        try {
            // If the version cannot be read, the URL is still returned without ClientVersion; the
            // same holds for the location below.
            sUrl += String.format("&ClientVersion=%s", Uri.encode(ApplicationManager.getVersion()));
        }
        catch (Exception e) {

        }

        try {
            Location _currentLocation = TheftguardLocationManager.getInstance().getLocation();
            // Lat and Long are added only when a last location is known.
            if (_currentLocation != null) {
                sUrl += String.format("&Lat=%s&Long=%s", Uri.encode(Double.toString(_currentLocation.getLatitude())),
                        Uri.encode(Double.toString(_currentLocation.getLongitude())));
            }
        }
        catch (Exception e) {
        }

        return sUrl;
    }


    /**
     * Runs on the UI thread from getXML; only status 1 goes on to the certificate, the file cache
     * and onTaskCompleted.
     */
    private void login(LogonResponse result) {
        try {
            if (result != null && result.getStatus() == 1) // Successful
            {
                // The password used here is the one captured from the web page by getPassword, so
                // the certificate and the file cache are keyed by the same email and password.
                LocalAuthHelper.downloadCertificateSAML(lAuthUser.getEmail(), lAuthUser.getPassword(), result.getToken(),
                        getApplicationContext());
                FileCache.initialize(lAuthUser.getEmail(), lAuthUser.getPassword());
                onTaskCompleted(result);
            }
            else {
                // A failed web logon ends the wait and shows the web page again
                if (pDialog != null)
                    pDialog.dismiss();
                webview.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d("Exception", String.valueOf(e.getMessage()));
        }
    }


    /**
     * Enables the javascript code in the WebView to call functions on the activity
     */
    class MyJavaScriptInterface {
        @JavascriptInterface
        public void getPassword(String password) throws Exception {
            try {
                // Null or empty values are ignored, so a page without a filled password field does
                // not clear a password already captured.
                if (password != null && !password.isEmpty() && !password.equals("")) {
                    lAuthUser.setPassword(password);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void getXML(String sResponse) throws Exception {
            try {
                // The body must hold a <response> element; other pages are ignored so that the
                // user can keep working in the web form.
                if (sResponse != null && !sResponse.isEmpty() && sResponse.contains("<response>")) {
                    xmlResponse = XmlParser.StringToDocument(sResponse);
                    final LogonResponse resp = new LogonResponse(xmlResponse);
                    // at this point move to dashboard activity, on the UI thread as the bridge
                    // calls in on its own
                    runOnUiThread(new Runnable() {
                        public void run() {
                            login(resp);
                        }
                    });
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.d("Exception", String.valueOf(e.getMessage()));
            }
        }
    }


    /**
     * Validates the user with the server.
     * 
     */
    private class LoginTask extends AsyncTask<String, String, Void> {

        // The authentication response used to login becase the instance
        // variable will be loss when the Activity is paused.
        private LogonResponse resp;
        /**
         * Set in onPostExecute so that setActivity can redeliver the result to an activity that
         * was recreated after the task finished.
         */
        private boolean completed = false;
        /**
         * Replaced through setActivity when the activity is recreated, so results go to the
         * current instance.
         */
        private LoginActivity activity;


        public LoginTask(LoginActivity activity) {
            super();
            this.activity = activity;
        }


        /**
         * Dialog 1 is removed again in onTaskCompleted.
         */
        protected void onPreExecute() {
            // Show the dialog with the progress bar
            activity.showDialog(1);
        }


        /**
         * A Password logon calls the API directly, while SAML goes through SAMLConnector, whose
         * success callback stores the response in resp and whose failure callback shows the SAML
         * form again on the UI thread.
         */
        protected Void doInBackground(String... params) {
            try {
                APIController.setController("");
                switch (lAuthUser.getAuthMethod()) {
                    case Password:
                    default:
                        resp = APIController.Logon(activity.lAuthUser.getEmail(), activity.lAuthUser.getPassword());
                        break;

                    case SAML: {
                        SAMLConnector _samlConnector = new SAMLConnector();
                        _samlConnector.Logon(lAuthUser.getEmail(), lAuthUser.getUsername(), lAuthUser.getPassword(),
                                new ILogonCallback() {

                                    @Override
                                    public void onLogonResponseSAML(LogonResponse response) {
                                        resp = response;
                                    }


                                    @Override
                                    public void onLogonFailedSAML(String errorMessage) {
                                        Log.d("Error", errorMessage);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                showAuthView(AuthMethod.SAML);
                                            }
                                        });
                                    }
                                });
                        break;
                    }
                }

                // A certificate is downloaded only for status 1; other statuses are left to
                // onTaskCompleted.
                if (resp != null && resp.getStatus() == 1) {
                    LocalAuthHelper.downloadCertificate(lAuthUser.getEmail(), resp.getToken(), getApplicationContext());
                }

                // The file cache is initialised with the entered credentials whatever the server
                // answered.
                FileCache.initialize(activity.lAuthUser.getEmail(), activity.lAuthUser.getPassword());
            }
            catch (Exception e) {
                // If an exception is swallowed before resp is set, resp stays null and
                // onTaskCompleted shows error -1.
                e.printStackTrace();
            }

            return null;
        }


        /**
         * Marks completion first, so that an activity attached later through setActivity still
         * receives the response.
         */
        protected void onPostExecute(Void v) {
            completed = true;
            if (activity != null)
                activity.onTaskCompleted(resp);
        }


        /**
         * Given a completed task, the stored response is delivered at once.
         */
        public void setActivity(LoginActivity activity) {
            this.activity = activity;
            if (this.completed) {
                this.activity.onTaskCompleted(resp);
            }
        }
    }

    /**
     * Fetches account details with the token from a successful logon and hands them to
     * onGetAccountInfoComplete, using the same completed flag and activity handoff as LoginTask.
     */
    private class GetAccountInfoTask extends AsyncTask<String, String, Void> {

        // The authentication response used to login becase the instance
        // variable will be loss when the Activity is paused.
        private LoginActivity activity;
        private GetAccountInfoResponse resp;
        private boolean completed = false;


        protected void onPreExecute() {
            // Show the dialog with the progress bar
            activity.showDialog(1);
        }


        public void setActivity(LoginActivity activity) {
            this.activity = activity;
            if (this.completed) {
                this.activity.onGetAccountInfoComplete(resp);
            }
        }


        /**
         * params[0] is the session token passed by onTaskCompleted.
         */
        protected Void doInBackground(String... params) {
            APIController.setController("");
            resp = APIController.GetAccountInfo(params[0]);
            return null;
        }


        protected void onPostExecute(Void v) {
            completed = true;
            if (activity != null)
                activity.onGetAccountInfoComplete(resp);
        }
    }

    /**
     * Checks the account status (authentication method) before allowing the user
     * to continue.
     * 
     */
    public class CheckAccountStatusTask extends AsyncTask<Void, Void, CheckAccountStatusResponse> {
        /**
         * Checked only for validity in onPreExecute; the query itself reads lAuthUser.getEmail(),
         * which checkAccountStatus set to the same trimmed value.
         */
        private final String mEmail;
        private CheckAccountStatusResponse tResponse;


        public CheckAccountStatusTask(String email) {
            mEmail = email;
        }


        @Override
        protected void onPreExecute() {
            showProgress();

            // Cancelling here makes onCancelled run instead of onPostExecute, which resets the
            // form while the email field keeps its error.
            if (!ValidatorUtil.isValidEmail(mEmail)) {
                et_email.setError(getString(R.string.err_4003));
                cancel(true);
            }
        }


        @Override
        protected CheckAccountStatusResponse doInBackground(Void... params) {
            try {
                // Check the account status on the server
                APIController.setController("");
                // Any exception returns null, which onPostExecute treats as a connection error.
                tResponse = APIController.CheckAccountStatus(lAuthUser.getEmail());
            }
            catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return tResponse;
        }


        @Override
        protected void onPostExecute(final CheckAccountStatusResponse response) {
            // Cleared first, so that a new check can be started whatever happens below.
            mCheckAccountStatusTask = null;

            if (response == null) {
                resetView();
                et_email.setError(getString(R.string.err_0_exception));
                return;
            }

            // A SAML account goes straight to the SAML pre-check, whatever the status is, instead
            // of showing the form here.
            if (response.getAuthMethod().toString().equals("SAML")) {
                logonWithSaml();
            }
            else {
                // The auth method is taken from the response only for status 1; otherwise the
                // server message is shown in red on the email field, but the form is still shown.
                if (response.getStatus() == 1) {
                    lAuthUser.setAuthMethod(response.getAuthMethod());
                }
                else {
                    et_email.setError(Html.fromHtml("<font color='red'>" + response.getMessage() + "</font>"));
                }

                showAuthView(response.getAuthMethod());
            }
        }


        @Override
        protected void onCancelled() {
            mCheckAccountStatusTask = null;
            resetView();
        }
    }

    /**
     * Asks the server how a SAML logon should start for the email and chooses between the web page
     * and the native username and password form.
     */
    public class CheckLogonSamlResponse extends AsyncTask<Void, Void, LogonResponse> {
        private final String mEmail;
        private LogonResponse tResponse;


        public CheckLogonSamlResponse(String email) {
            mEmail = email;
        }


        @Override
        protected void onPreExecute() {
            showProgress();
        }


        @Override
        protected LogonResponse doInBackground(Void... params) {
            tResponse = null;

            try {
                APIController.setController("");
                tResponse = APIController.LogonSaml(lAuthUser.getEmail());
            }
            catch (Exception e) {
                e.printStackTrace();
                return tResponse;
            }

            return tResponse;
        }


        @Override
        protected void onPostExecute(final LogonResponse response) {
            // Only status 666 opens the SAML web page; a null response or any other status shows
            // the SAML username and password form instead.
            if (response != null && response.getStatus() == 666)
            {
                showWebview();
            }
            else {
                showAuthView(AuthMethod.SAML);
            }
        }


        @Override
        protected void onCancelled() {
            // Clears the field and goes back to the email step, as CheckAccountStatusTask does
            // when it is cancelled.
            samlLogonResponse = null;
            resetView();
        }
    }
}
