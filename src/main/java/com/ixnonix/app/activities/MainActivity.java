package com.ixnonix.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;
import com.ixnonix.app.activities.custom.IxnonixActivity;
import com.ixnonix.app.api.APIController;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.saml.ILogonCallback;
import com.ixnonix.app.api.saml.SAMLConnector;
import com.ixnonix.app.caching.FileCache;
import com.ixnonix.app.manager.ApplicationManager;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.settings.AuthenticationMethod;
import com.ixnonix.app.types.Extra;
import com.ixnonix.app.utils.ErrorUtil;
import com.ixnonix.app.utils.LocalAuthHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Application main activity.
 * 
 * Checks for network connection before launching the application.
 * 
 * Checks for external storage.
 * 
 * Logs on the user.
 * 
 * Creates an intent for logging in or starting the application.
 */
public class MainActivity extends IxnonixActivity
{

	LoginTask logonTask;

	/**
	 * The dialog ids must differ, because onCreateDialog switches on them.
	 */
	private static final int SD_DIALOG = 7;

	private static final int CONNECTION_DIALOG = 0;
	
	LoginBasicAuthTask logonBasicAuthTask;
	
	LogonResponse response;

	String email;

	String password;

	String username;
	
	String server;
	
	String offlinepassword;
	
	Boolean networkconnectionstatus;

	private ProgressBar smallCircle;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// When the launcher starts this activity while its task already exists, it closes at once
		// instead of stacking a second copy on top of the running screens.
		if (!isTaskRoot()) // Check Activity is launcher
		{
			Intent intent = getIntent();

			if (intent.hasCategory(Intent.CATEGORY_LAUNCHER)) // If Activity has the launcher category
			{
				final String action = intent.getAction();

				if (Intent.ACTION_MAIN.equals(action)) // And the launched Activity has the action of MAIN
				{
					Log.w("MainActi", "Main Activity is not the root.  Finishing Main Activity instead of launching.");
					finish(); // Stop activity to prevent launcher activities stacking each on top of each other
					return;
				}
			}
		}

		// Set application context.
		FileCache.setContext(this.getApplicationContext());

		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.main);

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Sd card available and writable
			
			if(getResources().getBoolean(R.bool.is_hyperdrive)) {
				// These builds have no fixed server, so without a stored URL the user is sent to
				// enter one first.
				server = SessionManager.getInstance().getStoredServer();
				if( server != null && !server.isEmpty()) {
					APIController.setController(server);
					// The stored method decides the flow: basic auth uses username and server, and
					// anything else uses the email-based flow.
					if( SessionManager.getInstance().getStoredAuthMethod().equals(AuthenticationMethod.BasicAuthentication.toString())) {
						startLogonBasicAuth();
					} else {
						startLogon();
					}
				} else {
					startServerUrlActivity();
					
				}
			}else {
				

				// Persisting the method under LOGON lets onDestroy and the retry dialog read the
				// stored method and take the basic-auth path.
				if (getResources().getString(R.string.auth_method).equals("BasicAuthentication")) {
					List<Extra> rememberList = new ArrayList<Extra>();
					rememberList.add(new Extra("authmethod",  AuthenticationMethod.BasicAuthentication.toString()));
					SessionManager.getInstance().savePreferences("LOGON", rememberList);
					startLogonBasicAuth();
				} else {
					startLogon();
				}
				
				
			}
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// SD card available but readonly
			errorTitle = getResources().getString(R.string.err_sdcard);
			errorMessage = String.format(getResources().getString(R.string.err_sd_readonly),
					getResources().getString(R.string.app_name));
			showDialog(SD_DIALOG);
		}
		else
		{
			// SD card not available. Cannot be used.
			errorTitle = getResources().getString(R.string.err_sdcard);
			errorMessage = String.format(getResources().getString(R.string.err_sd_none),
					getResources().getString(R.string.app_name));
			showDialog(SD_DIALOG);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
    public void onDestroy() {
		
		// Only the task that matches the stored method is cancelled, since that is the one startup
		// created.
		if( SessionManager.getInstance().getStoredAuthMethod().equals(AuthenticationMethod.BasicAuthentication.toString())) {
			if (logonBasicAuthTask != null)
	        {
				logonBasicAuthTask.cancel(true);
				logonBasicAuthTask = null;
	        }
		} else {
			
			if (logonTask != null)
	        {
	            logonTask.cancel(true);
	            logonTask = null;
	        }
		}       
        super.onDestroy();
    }

	/**
	 * Prepares login task for running as default.
	 */
	private void startLogon()
	{
		logonTask = new LoginTask();

		try
        {
		    email = SessionManager.getInstance().getStoredEmail();
		        password = SessionManager.getInstance().getStoredPassword();
		        offlinepassword = SessionManager.getInstance().getStoredOfflinePassword();
		        
		        // The network check decides which password is sent: the saved password when
		        // online, the offline password otherwise.
		        networkconnectionstatus = isNetworkAvailable();
                
                String authMethod = SessionManager.getInstance().getStoredAuthMethod();
		        
		        //If email has not been saved. 
		        if (email == null || email.equals(""))
		        {
		            // Start the logon activity
		            startLogonActivity();
		        }
		        
		        //If connection to the network is unavailable
		        else if (!networkconnectionstatus)
                {
		            
                    //If offlinepassword is not saved.
                    if (offlinepassword == null || offlinepassword.equals(""))
                    {
                        // Start the logon activity
                        startLogonActivity();
                    }
                    
                    //If offlinepassword is saved. 
                    else
                    {
                        // This set password to offlinepassword
                        password = offlinepassword;
                        
                        // With no stored method, the standard email and password logon is used.
                        if (authMethod == null || authMethod.isEmpty())
                        {
                            logonTask.execute(email, offlinepassword);
                        }
                        else
                        {
                            
                            
                            // valueOf throws on a name that is not in AuthMethod. The catch below
                            // only prints it, so no screen is started.
                            if(LoginActivity.AuthMethod.valueOf(authMethod).equals(LoginActivity.AuthMethod.SAML))
                            {
                                SAMLLoginTask _samlTask = new SAMLLoginTask();
                                
                                String username = SessionManager.getInstance().getStoredUsername();
                                
                               
                            
                                // SAML receives email, username and password in this order,
                                // matching args[0..2] in SAMLLoginTask.
                                _samlTask.execute(email, username , offlinepassword);
                            }
                            else
                            {
                                logonTask.execute(email, offlinepassword);
                            }
                        }
                    }
                }
                
                //If connection to the network is available
                else if (networkconnectionstatus)
                {
                    // If password has not been saved
                    if (password==null || password.equals(""))
                    {
                        // Start the logon activity
                        startLogonActivity();
                    }
                    else
                    {
                        // Start the login task
                        
                        if (authMethod == null || authMethod.isEmpty())
                        {
                            logonTask.execute(email, password);
                        }
                        else
                        {
                            
                            if(LoginActivity.AuthMethod.valueOf(authMethod).equals(LoginActivity.AuthMethod.SAML))
                            {
                                SAMLLoginTask _samlTask = new SAMLLoginTask();
                                
                                String username = SessionManager.getInstance().getStoredUsername();
                                _samlTask.execute(email, username , password);
                            }
                            else
                            {
                                logonTask.execute(email, password);
                            }
                        }
                        
                        
                        
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure here is only logged, and the activity stays on the main layout.
                e.printStackTrace();
            }
	}
	
	private void startLogonBasicAuth() {
		
		logonBasicAuthTask = new LoginBasicAuthTask();
		
		try
        {
		    username = SessionManager.getInstance().getStoredUsername();
	        password = SessionManager.getInstance().getStoredPassword();
	        server = SessionManager.getInstance().getStoredServer();
	        
	        if(server == null || server.isEmpty()) {
	        	// With no stored server, the default from resources is used, so a saved server
	        	// always takes precedence.
	        	server = IxnonixApplication.getContext().getResources().getString(R.string.server);
	        }
	        
	        // If any of the three values is missing or empty, the user is sent to the basic-auth
	        // login screen.
	        if (username == null || password == null || server == null || username.equals("") || password.equals("") || server.equals(""))
		    {
		            // Start the logon activity for basic authentication
		            startLogonBasicAuthActivity();
	        } else {
		    
		    List<Extra> rememberList = new ArrayList<Extra>();
			rememberList.add(new Extra("username", username));
			rememberList.add(new Extra("password", password));
			// The online password is also saved as the offline password, so a later offline start
			// can validate the certificate with it.
			rememberList.add(new Extra("offlinepassword", password));
			rememberList.add(new Extra("server", server));
			
			SessionManager.getInstance().savePreferences("SESSION", rememberList);
			// No arguments are passed; doInBackground reads the server, username and password
			// fields set above.
			logonBasicAuthTask.execute();
	        }
	        
        }
        catch (Exception e)
        {
                e.printStackTrace();
        }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Create our AlertDialog
		AlertDialog.Builder builder;
		Dialog dialog;

		switch (id)
		{
			case CONNECTION_DIALOG:

				builder = new AlertDialog.Builder(this);
				builder.setTitle(errorTitle);
				builder.setMessage(errorMessage);
				builder.setPositiveButton(getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						if(SessionManager.getInstance().getStoredAuthMethod().equals(AuthenticationMethod.BasicAuthentication.toString())) {
							// The arguments are ignored by LoginBasicAuthTask, which uses the
							// fields, so a retry reuses the values from the first attempt.
							new LoginBasicAuthTask().execute(username, password);
						}else{
							// A fresh task is needed because an AsyncTask instance can run only
							// once.
							new LoginTask().execute(email, password);
						}
						
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.dialog_quit), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						finish();
					}
				});
				dialog = builder.create();
				break;

			case SD_DIALOG:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(errorTitle);
				builder.setMessage(errorMessage);
				builder.setPositiveButton(getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						MainActivity.this.finish();
					}
				});

				dialog = builder.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Method that handles transitioning from the main activity to the logon activity.
	 */
	private void startLogonActivity()
	{
		Intent startIntent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(startIntent);

		finish();
	}
	
	private void startLogonBasicAuthActivity() {
		Intent startIntent = new Intent(getApplicationContext(), LoginBasicAuthActivity.class);
		startActivity(startIntent);

		finish();
	}
	
	private void startServerUrlActivity() {
		Intent startIntent = new Intent(getApplicationContext(), ServerUrlActivity.class);
		startActivity(startIntent);

		finish();
	}

	/**
	 * There is no active network when getActiveNetworkInfo returns null, and a network that is
	 * present but not connected also counts as unavailable.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Logs on with the stored email and password.
	 * 
	 * Downloads the certificate on a successful logon and validates it for an offline logon.
	 */
	private class LoginTask extends AsyncTask<String, String, Integer>
	{
		
		protected void onPreExecute()
		{
			// Get the small progress loader in the title
			smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
			smallCircle.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... args)
		{
			// Set the controller to being connected to the default url
			// Logon and finalize file cache
			APIController.setController("");
			// The status codes used below are 1 for an online success, 0 for the offline path, -1
			// for a network error, and 4002, 4005 or 2001 for rejected credentials.
			response = APIController.Logon(args[0], args[1]);
			

			// The certificate is fetched only after an online success, so an offline start works
			// only after at least one earlier online logon.
			if (response.getStatus() == 1)
			{
				// Download the certificate for later offline logons
				LocalAuthHelper.downloadCertificate(email, response.getToken(), getApplicationContext());
			}

			// The file cache is initialised whatever the status, with the fields rather than args.
			// Offline, the password field holds the offline password.
			FileCache.initialize(email, password);

			return response.getStatus();
		}

		/**
		 * Checks status from logon and stores the session token into the preferences.
		 * 
		 * If credentials are wrong it deletes the settings and sends them back to the start screen.
		 */
		@Override
		protected void onPostExecute(Integer result)
		{

			// With status 0, entry depends only on whether the local certificate matches these
			// credentials.
			if (result == 0)
			{
				// Offline logon.
				
				if(LocalAuthHelper.validateCertificate(email, password, getApplicationContext())) {
					ApplicationManager.getInstance().loadPolicySettings();
					List<Extra> rememberList = new ArrayList<Extra>();
					rememberList.add(new Extra("email", email));
					SessionManager.getInstance().savePreferences("SESSION", rememberList);
					// Connection status 2 marks an offline session, and 1 marks an online one.
					SessionManager.getInstance().setConnectionStatus(2);

					startActivity(new Intent(getApplicationContext(), OfflineDashboard.class));
					finish();
				} else {
					smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
					smallCircle.setVisibility(View.INVISIBLE);

					String[] error = ErrorUtil.getError(result);
					errorTitle = error[0];
					errorMessage = error[1];

					// On a failed offline check, the retry dialog shows the error for status 0.
					showDialog(CONNECTION_DIALOG);
				}
				

			}
			else if (result == 1)
			{

				// Successful logon
				List<Extra> rememberList = new ArrayList<Extra>();
				// Saves email and token into preferences
				rememberList.add(new Extra("email", email));
				// The token is read from the response field set in doInBackground.
				rememberList.add(new Extra("token", response.getToken()));
				SessionManager.getInstance().savePreferences("SESSION", rememberList);
				SessionManager.getInstance().setConnectionStatus(1);

				// Start the dashboard
				startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
				finish();

			}
			else
			{
				// Logon error. Remove preferences but save email and show
				// activity
				switch (result)
				{
					case -1:
					
						// Network Error
						smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
						smallCircle.setVisibility(View.INVISIBLE);
						
						String[] error = ErrorUtil.getError(result);
						errorTitle = error[0];
						errorMessage = error[1];

						showDialog(CONNECTION_DIALOG);
						
						break;
					
					case 4002:
					case 4005:
					case 2001:
						// Incorrect credentials
						SessionManager.getInstance().clearLogonPreferences("LOGON");
						SessionManager.getInstance().clearLogonPreferences("MobileDeviceControlSettings");

						// Start the logon activity
						startLogonActivity();

						// startLogonActivity has already called finish, so this second call
						// changes nothing.
						finish();
						break;

					default:
						// Any other status is handed to showError, and the activity stays open.
						showError(result);
						break;
				}
			}

		}

	}
	
	private class LoginBasicAuthTask extends AsyncTask<String, String, Integer>
	{
		protected void onPreExecute()
		{
			// Get the small progress loader in the title
			smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
			smallCircle.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(String... args)
		{
			// Set the controller to the stored server url
			// Logon and finalize file cache
			
			APIController.setController(server);
			// The appendix is taken from the controller after setController, so it reflects the
			// server actually used.
			LocalAuthHelper.setAppendix(APIController.getController());
			// The basic-auth logon takes no credentials here; it relies on what was saved to
			// SESSION before execute.
			response = APIController.Logon();
			
			if (response.getStatus() == 1)
			{
				// Download the certificate for later offline logons
				LocalAuthHelper.downloadCertificate(username, response.getToken(), getApplicationContext());
			}

			// The cache is keyed by username here, where LoginTask uses the email.
			FileCache.initialize(username, password);

			return response.getStatus();
		}

		/**
		 * Checks status from logon and stores the session token into the preferences.
		 * 
		 * If credentials are wrong it deletes the settings and sends them back to the start screen.
		 */
		@Override
		protected void onPostExecute(Integer result)
		{

			if (result == 0)
			{
				// Offline logon.
				
				if(LocalAuthHelper.validateCertificate(username, password, getApplicationContext())) {
					ApplicationManager.getInstance().loadPolicySettings();
					List<Extra> rememberList = new ArrayList<Extra>();
					// Offline sessions save only the username, with no token.
					rememberList.add(new Extra("username", username));
					SessionManager.getInstance().savePreferences("SESSION", rememberList);
					SessionManager.getInstance().setConnectionStatus(2);

					startActivity(new Intent(getApplicationContext(), OfflineDashboard.class));
					finish();
				} else {
					smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
					smallCircle.setVisibility(View.INVISIBLE);

					String[] error = ErrorUtil.getError(result);
					errorTitle = error[0];
					errorMessage = error[1];

					showDialog(CONNECTION_DIALOG);
				}
				

			}
			else if (result == 1)
			{

				// Successful logon
				List<Extra> rememberList = new ArrayList<Extra>();
				// Saves user name and token into preferences
				rememberList.add(new Extra("username", username));
				rememberList.add(new Extra("token", response.getToken()));
				SessionManager.getInstance().savePreferences("SESSION", rememberList);
				// Policies are saved from settings only on an online basic-auth success. The
				// offline path loads them instead.
				ApplicationManager.getInstance().savePoliciesFromSettings();
				SessionManager.getInstance().setConnectionStatus(1);

				// Start the dashboard
				startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
				finish();

			}
			else
			{
				// Logon error. Remove preferences and show
				// activity
				switch (result)
				{
					case -1:
					
						// Network Error
						smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
						smallCircle.setVisibility(View.INVISIBLE);
						
						String[] error = ErrorUtil.getError(result);
						errorTitle = error[0];
						errorMessage = error[1];

						showDialog(CONNECTION_DIALOG);
						
						break;
					
					// Invalid user name or password
					case 4002:
					case 4005:
					case 2001:
					// Authentication failed
					case 401:
							SessionManager.getInstance().clearLogonPreferences("LOGON");
							SessionManager.getInstance().clearLogonPreferences("MobileDeviceControlSettings");

							// Start the logon activity
							startLogonBasicAuthActivity();

							finish();
							break;
					default:
						showError(result);
						break;
				}
			}

		}

	}
	
	private class SAMLLoginTask extends AsyncTask<String, String, Integer>
    {

        protected void onPreExecute()
        {
            // Get the small progress loader in the title
            smallCircle = (ProgressBar) findViewById(R.id.progress_small_title);
            smallCircle.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... args)
        {
            try
            {
                final String _sEmail = args[0];
                final String _sUsername = args[1];
                final String _sPassword = args[2];
                
                // An empty controller selects the default URL, as in LoginTask.
                APIController.setController("");

                SAMLConnector _samlConnector = new SAMLConnector();
                
                
                // A successful logon navigates inside the callback; onPostExecute handles the
                // rest.
                _samlConnector.Logon(_sEmail, _sUsername, _sPassword, new ILogonCallback()
                {
                    
                    @Override
                    public void onLogonResponseSAML(LogonResponse response)
                    {
                        // Only a non-null response with status 1 starts the dashboard. Any other
                        // response leaves the activity open for onPostExecute.
                        if(response != null && response.getStatus() == 1)
                        {
                            List<Extra> rememberList = new ArrayList<Extra>();
                            // Saves email and token into preferences
                            rememberList.add(new Extra("email", _sEmail));
                            rememberList.add(new Extra("token", response.getToken()));
                            SessionManager.getInstance().savePreferences("SESSION", rememberList);
                            SessionManager.getInstance().setConnectionStatus(1);
                            
                            startActivity(new Intent(getApplicationContext(), DashboardActivity.class));
                            finish();
                        }
                    }
                    
                    @Override
                    public void onLogonFailedSAML(String errorMessage)
                    {
                        // A SAML failure is logged here and sent to the logon screen by
                        // onPostExecute.
                        Log.d("Error", errorMessage);
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The result is always null, so callers cannot learn the status from onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Still open when the SAML logon did not succeed: the user logs on again
            if (!isFinishing())
                startLogonActivity();
        }

    }

}
