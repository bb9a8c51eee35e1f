/*
 * Sends each server task as a list of named parameters over HTTP and turns the outcome into a
 * typed response object, so most failures come back as a result object rather than an exception.
 * Each request built here starts with a "Task" parameter and is handed, with a target URL, to
 * APIConnector.execute. The outcome is mapped in nearly the same way every time: no HTTP response
 * gives code 0 with a connection message, a status other than 200 gives that status and its status
 * line, and 200 gives a response built from the parsed XML body. Account, sharing and dashboard
 * tasks go to the controller URL held in a static field. File tasks go to a storage URL that the
 * caller passes in. The controller URL starts from a string resource and can be replaced through
 * setController, and controller calls made afterwards use the new value.
 */
package com.ixnonix.app.api;

import com.ixnonix.app.IxnonixApplication;
import com.ixnonix.app.R;
import com.ixnonix.app.api.call.BasicApiCall;
import com.ixnonix.app.api.call.Param;
import com.ixnonix.app.api.response.BasicApiResponse;
import com.ixnonix.app.api.response.CheckAccountStatusResponse;
import com.ixnonix.app.api.response.CreateAccountResponse;
import com.ixnonix.app.api.response.FileserversResponse;
import com.ixnonix.app.api.response.GetAccountInfoResponse;
import com.ixnonix.app.api.response.GetDashboardLocationResponse;
import com.ixnonix.app.api.response.GetDashboardResponse;
import com.ixnonix.app.api.response.ListResponse;
import com.ixnonix.app.api.response.LogonResponse;
import com.ixnonix.app.api.response.LogoutResponse;
import com.ixnonix.app.api.response.PermissionResponse;
import com.ixnonix.app.https.ResponseHelper;
import com.ixnonix.app.manager.SessionManager;
import com.ixnonix.app.types.EditAccount;
import com.ixnonix.app.types.FileFolderLink;
import com.ixnonix.app.types.FileInfo;
import com.ixnonix.app.types.InviteUser;
import com.ixnonix.app.xml.XmlParser;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;

/**
 * Holds no instance state: every member is static, so the controller URL is shared by the whole
 * process, and a setController call changes the target of all controller requests that follow it.
 */
public class APIController {
    /**
     * Base URL for every controller task. It is read from a resource when the class is first
     * loaded, so the IxnonixApplication context must already exist at that moment. setController
     * can replace it later.
     */
    private static String ctrller = IxnonixApplication.getContext().getApplicationContext().getResources().getString(R.string.ctrller_url);
    
	/*
	 * Logs into the API Controller without credentials
	 * API Call Method: Logon
	 * */
	public static LogonResponse Logon(){
		// The resulting call carries only the Task parameter, so the server receives a logon with
		// no account, email or password fields at all.
		BasicApiCall call = APIController.buildLogonEmptyCallParams();
		return Logon(call);
		
	}
	
	/*
	 * Logs into the API Controller with email and password
	 * API Call Method: Logon
	 * */
	public static LogonResponse Logon(String email, String password){
		// Email and Password go out as plain parameters and then take the shared
		// Logon(BasicApiCall) path, so parsing and error mapping match every other logon variant.
		BasicApiCall call = APIController.buildLogonCallParams(email, password);
		return Logon(call);
		
	}
	
	/*
	 * API Call Method: Logon
	 * Mode: SAML Authentication
	 * returns LogonResponse
	 */
	public static LogonResponse LogonSaml(String email){
		// The auth method is fixed to "SAML" here, and no Password parameter is sent in this mode.
		// The reply is parsed like any other logon.
		BasicApiCall call = APIController.buildLogonWithSamlCallParams(email, "SAML");
		return Logon(call);
		
	}
	/*
	 * Logs into the API Controller via Basic Authentication
	 * API Call Method: Logon
	 * */
	public static LogonResponse BasicLogon(String email, String password){
		// Unlike the other logons, this one identifies the user with an Account parameter rather
		// than Email. It also sends the current controller URL as Server, so a prior setController
		// call changes what is sent here.
		BasicApiCall call = APIController.buildLogonBasicAuthCallParams(email, password, APIController.ctrller);
		return Logon(call);
		
	}
	/*
	 * Base call for the Logon Methods
	 * */
	public static LogonResponse Logon(BasicApiCall call){
        // Every logon variant ends in this method. Sending, reading and parsing all happen inside
        // the try, so any exception is turned into a response instead of reaching the caller.
        LogonResponse resp;
        try{	    
            // getController() returns the same static URL that the other controller tasks read
            // from the field directly, so both paths always target the same server.
            HttpResponse response = APIConnector.execute(getController(), call);
            // The HTTP outcome is handed to logonResponseHandler, which owns the status and parse
            // checks. Its ParserConfigurationException, like any other exception, lands in the
            // catch below.
            resp = APIController.logonResponseHandler(response);
        }catch(Exception e){
            // An exception produces code -1 with the generic exception message. The other tasks in
            // this class use 0 for exceptions, so a logon caller can tell an exception apart from
            // the 0 used when no response arrived.
            e.printStackTrace();
            resp = new LogonResponse(-1, IxnonixApplication.getContext().getString(R.string.err_0_exception));
            }

        return resp;
    }
	
	/**
	 * Adds parameters in the order Task, Account, Server, Password. This builder is private and
	 * its only caller passes the current controller URL as server.
	 */
	private static BasicApiCall buildLogonBasicAuthCallParams(String username, String password, String server){
			
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "Logon"));
			call.addParam(new Param("Account", username));
			call.addParam(new Param("Server", server));
			call.addParam(new Param("Password", password));
			return call;
	}
	
	/**
	 * Smallest possible logon request: only the Task parameter, with no credentials, for the
	 * no-argument Logon.
	 */
	private static BasicApiCall buildLogonEmptyCallParams(){
		
		BasicApiCall call = new BasicApiCall();
		call.addParam(new Param("Task", "Logon"));
		return call;
}
	
	/**
	 * Neither value is validated here, so null or empty email and password strings are wrapped
	 * into Param objects unchanged and sent as they are.
	 */
	private static BasicApiCall buildLogonCallParams(String email, String password){
			
		BasicApiCall call = new BasicApiCall();
		call.addParam(new Param("Task", "Logon"));
		call.addParam(new Param("Email", email));
		call.addParam(new Param("Password", password));
		return call;
	}
	
	/**
	 * Adds the auth method exactly as given. LogonSaml is the only caller and passes "SAML", and
	 * no password is ever added by this builder.
	 */
	private static BasicApiCall buildLogonWithSamlCallParams(String email, String authmethod){
		
		BasicApiCall call = new BasicApiCall();
		call.addParam(new Param("Task", "Logon"));
		call.addParam(new Param("Email", email));
		call.addParam(new Param("AuthMethod", authmethod));
		return call;
	}
	
	/**
	 * Turns the raw HTTP outcome into a LogonResponse. It is the only handler in this class that
	 * checks whether the body actually parsed into a Document before building the response.
	 */
	private static LogonResponse logonResponseHandler(HttpResponse response) throws ParserConfigurationException{
		LogonResponse resp;
		
		// A null HttpResponse means APIConnector returned no reply. That case becomes code 0 with
		// the connection-error text, formatted with the app name.
		if(response != null){
			int statusCode = response.getStatusLine().getStatusCode();
			if(statusCode == 200){
				// The body is read into a string first so that the raw text is still available as
				// a message if XML parsing fails.
				String XmlResult = ResponseHelper.getResponseBody(response);
				Document doc = XmlParser.StringToDocument(XmlResult); 
				// When XmlParser returns null, the unparsed body becomes the message with code
				// 666. The caller can then still see what the server actually sent instead of
				// losing it.
				if(doc != null){
					resp = new LogonResponse(doc);
				}else{
					resp = new LogonResponse(666, XmlResult);
				}
			}else{
				// Non-200 statuses keep the numeric code and the full status line text. For
				// example, a 503 reply yields code 503 with the 503 status line as its message.
				resp = new LogonResponse(statusCode, response.getStatusLine().toString());
			}
		}else{
			// The connection message is a format string filled with the application name taken
			// from resources.
			resp = new LogonResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
					IxnonixApplication.getContext().getString(R.string.app_name)));
		}
		
		return resp;
	}
	
	/*
	 * Logs out of the API Controller
	 * API Call Method: Logout
	 * */
	public static LogoutResponse Logout(String token){
		LogoutResponse logoutResponse;
		try{
			// Only the token is sent, so this ends whatever session the token names on the
			// controller, independent of what SessionManager currently holds.
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "Logout"));
			call.addParam(new Param("Token", token));
			
			// From here on, each task posts to the ctrller field read at call time, so a
			// setController call made earlier is honoured.
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					// From here on, each task parses the body and passes the Document directly to
					// the response constructor, with no null check like the one in the logon
					// handler.
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					logoutResponse = new LogoutResponse(doc);
					
				}else{
					logoutResponse = new LogoutResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				// No reply from APIConnector is reported as code 0 with the connection message
				// formatted with the app name. The same pattern repeats in every task below.
				logoutResponse = new LogoutResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			// Exceptions also map to code 0 here, the same code as a missing reply. Only the
			// message resource differs between the two cases, so callers need the message, not the
			// code, to tell them apart.
			logoutResponse = new LogoutResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		return logoutResponse;
	}
	
	/*
	 * Gets a list of Fileservers for a specific User
	 * API Call Method: GetFileservers
	 * */
	public static FileserversResponse GetFileservers(String token){
		FileserversResponse serversResponse;
		try{
			BasicApiCall call = new BasicApiCall();
			// The token is the only input, so the result depends entirely on which account the
			// session belongs to.
			call.addParam(new Param("Task", "GetFileservers"));
			call.addParam(new Param("Token", token));
			
			// Sent to the controller URL. The storage URLs used by the file tasks below are
			// supplied separately by callers.
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					serversResponse = new FileserversResponse(doc);
					
				}else{
					// A non-200 reply keeps its status code and status line text instead of being
					// parsed.
					serversResponse = new FileserversResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				serversResponse = new FileserversResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
				}
			
			
		}catch(Exception e){
			e.printStackTrace();
			serversResponse = new FileserversResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return serversResponse;
		
	}
	
	/*
	 * Gets a list of Permissions for the session User on a path
	 * API Call Method: GetPermissions
	 * */
	public static PermissionResponse GetPermissions(String fileserver, String path){
		PermissionResponse serversResponse;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "GetPermissions"));
			// Token and Email come from the SessionManager singleton rather than from arguments,
			// so the result depends on the session state at the moment this method runs.
			call.addParam(new Param("Token", SessionManager.getInstance().getSessionToken()));
			call.addParam(new Param("FileserverName", fileserver));
			call.addParam(new Param("Email", SessionManager.getInstance().getSessionEmail()));
			// Path is passed through as given, with no normalisation of slashes.
			call.addParam(new Param("Path", path));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					serversResponse = new PermissionResponse(doc);
					
				}else{
					serversResponse = new PermissionResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				serversResponse = new PermissionResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
				}
			
			
		}catch(Exception e){
			e.printStackTrace();
			serversResponse = new PermissionResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return serversResponse;
	}
	
	/*
	 * Gets the Service Status
	 * API Call Method: GetServiceStatus
	 * */
	public static BasicApiResponse getServiceStatus(){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			// No token or other parameter is sent, so this request needs no session.
			call.addParam(new Param("Task", "GetServiceStatus"));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Creates a new Fileserver
	 * API Call Method: CreateFileserver
	 * */
	public static BasicApiResponse createFileserver(String token, String fileserverName, String type){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "CreateFileserver"));
			call.addParam(new Param("Token", token));
			// The caller's name goes out as FileserverLabel, and Type is passed through unchanged.
			// Together with the token, these are the only inputs.
			call.addParam(new Param("FileserverLabel", fileserverName));
			call.addParam(new Param("Type", type));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * ls lists the content of a specified Directory
	 * API Call Method: ls
	 * */
	public static ListResponse ls(String token, String fileServerName, String storage, String path){
		ListResponse listResponse;
		try{
			BasicApiCall call = new BasicApiCall();
			// The storage argument is not sent as a parameter. It only chooses where the request
			// goes.
			call.addParam(new Param("Task", "ls"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileServerName));
			call.addParam(new Param("Path", path));
			
			// Posts to the storage URL supplied by the caller rather than the controller. A null
			// or wrong storage value reaches APIConnector unchanged, and any exception it throws
			// becomes code 0.
			HttpResponse response = APIConnector.execute(storage, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					// On success, the parsed listing is wrapped in a ListResponse, the same type
					// Search returns.
					listResponse = new ListResponse(doc);
					
				}else{
					listResponse = new ListResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				listResponse = new ListResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
			listResponse = new ListResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return listResponse;
	}
	
	/*
	 * mv moves a specified Item to a new Location
	 * API Call Method: mv
	 * */
	public static BasicApiResponse mv(String token, String fileserverName, String oldPath, 
								String newPath, String storage, String targetFileserverName){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			// Source and destination paths are sent as OldPath and NewPath exactly as given, with
			// no joining or checks here.
			call.addParam(new Param("Task", "mv"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("OldPath", oldPath));
			call.addParam(new Param("NewPath", newPath));
			// TargetFileserverName is added only when it is non-null. Otherwise the request names
			// just the source fileserver.
			if(targetFileserverName != null){
				call.addParam(new Param("TargetFileserverName", targetFileserverName));
			}
			
			// Like the other file tasks, the move is sent to the caller's storage URL.
			HttpResponse response = APIConnector.execute(storage, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * cp copies a specified Item to a new Location
	 * API Call Method: Copy
	 * */
	public static BasicApiResponse cp(String token, String fileserverName, String oldPath, 
								String newPath, String storage, String targetFileserverName){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			// The server-side task name is "Copy", not "cp". The rest of the parameters mirror mv,
			// including the optional target fileserver.
			call.addParam(new Param("Task", "Copy"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("OldPath", oldPath));
			call.addParam(new Param("NewPath", newPath));
			if(targetFileserverName != null){
				call.addParam(new Param("TargetFileserverName", targetFileserverName));
			}
			
			// Sent to the storage URL, like mv.
			HttpResponse response = APIConnector.execute(storage, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * rm removes a selected Item
	 * API Call Method: rm
	 * */
	public static BasicApiResponse rm(String token, String fileserverName, String path, String storage){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			// Deletes the item at Path on the named fileserver. No confirmation or existence check
			// happens on the client side.
			call.addParam(new Param("Task", "rm"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("Path", path));
			
			// Sent to the storage URL, like the other file tasks.
			HttpResponse response = APIConnector.execute(storage, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * mkdir creates a new Directory
	 * API Call Method: mkdir
	 * */
	public static BasicApiResponse mkdir(String token, String fileserverName, String path, String storage){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			// Path is the directory to create, sent as given.
			call.addParam(new Param("Task", "mkdir"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("Path", path));
			
			// Sent to the storage URL, like the other file tasks.
			HttpResponse response = APIConnector.execute(storage, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Sends a link to a file or folder by email
	 * API Call Method: SendFileLink or SendFolderLink
	 * */
	public static BasicApiResponse SendFileFolderLink(String token, String fileservername, FileFolderLink file, FileInfo info){
		// The task name defaults to the file variant and is switched to the folder variant just
		// below when the item is a folder.
		String TASK = "SendFileLink";
		// info.isFolder() runs before the try block, so a null info throws out of this method
		// instead of being turned into a response.
		boolean folder = info.isFolder();
		BasicApiResponse bResp;
		
		try{
			
			if(folder)
				TASK = "SendFolderLink";
			
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", TASK));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileservername));
			// Joins folder and name with exactly one slash. For example, path "/docs" and name
			// "a.txt" give "/docs/a.txt", and path "/docs/" gives the same result.
			call.addParam(new Param("Path", String.format("%s%s%s", info.getPath(), info.getPath().endsWith("/") ? "" : "/", info.getName())));
			call.addParam(new Param("Emails", file.getEmail()));
			call.addParam(new Param("Message", file.getMessage()));
			// The expiry day count is sent as a decimal string, so 7 becomes "7".
			call.addParam(new Param("ExpiryDays", Integer.toString(file.getDays())));
			
			// Access and ShowSubDirs are sent only for folders. File links never carry them.
			if(info.isFolder()){
				// Access defaults to ReadOnly and is upgraded only when the link options ask for
				// read-write.
				String rw = "ReadOnly";
				if(file.isReadWrite())
					rw = "ReadWrite";
				
				call.addParam(new Param("Access",rw));
				// Boolean.toString yields "true" or "false" for the ShowSubDirs flag.
				call.addParam(new Param("ShowSubDirs",Boolean.toString(file.getShowSubfolders())));
			}

			
			// These four extra fields are sent only when the more-options flag is set. Otherwise
			// the server receives none of them.
			if(file.isMoreOptions()){
				call.addParam(new Param("Notify",Boolean.toString(file.isNotify())));
				call.addParam(new Param("AllowDownload",Boolean.toString(file.getAllowDownload())));
				call.addParam(new Param("ExpiryDownloads",Integer.toString(file.getDownloads())));
				call.addParam(new Param("AccessPassword",file.getPassword()));
			}
			
			// Link requests go to the controller, not to a storage URL.
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					// The reply is built as a ListResponse behind the declared BasicApiResponse
					// type. On the exception path a plain BasicApiResponse is returned instead, so
					// a caller that casts should check the type first.
					bResp = new ListResponse(doc);
					
				}else{
					bResp = new ListResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new ListResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/**
	 * The caller supplies the Task name, so this one method serves whichever invite task is passed
	 * in. The access level and four flags come from the InviteUser object.
	 */
	public static BasicApiResponse InviteGuest(String task, String token, String fileservername, InviteUser user){
		BasicApiResponse bResp;
		
		try{
			
			Param accessP;
			// Access is ReadOnly when the user is marked read-only, and ReadWrite in every other
			// case.
			if(user.isReadOnly())
				accessP =new Param("Access", "ReadOnly");
			else
				accessP =new Param("Access", "ReadWrite");
			
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", task));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileservername));
			call.addParam(new Param("Emails", user.getEmail()));
			call.addParam(new Param("Message", user.getMessage()));
			// The access parameter is built first but added after Message, which keeps it after
			// the text fields in the request's parameter order.
			call.addParam(accessP);
			// Each permission flag is sent as "true" or "false" through Boolean.toString.
			call.addParam(new Param("AllowInvite", Boolean.toString(user.isAllowInvite())));
			call.addParam(new Param("OpenEmail2Folder", Boolean.toString(user.isE2f())));
			call.addParam(new Param("AllowFolderLink", Boolean.toString(user.isFolderlink())));
			call.addParam(new Param("AllowWidget", Boolean.toString(user.isWidget())));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					// As with link sending, success and HTTP-error results are ListResponse
					// objects, while the exception path returns a plain BasicApiResponse.
					bResp = new ListResponse(doc);
					
				}else{
					bResp = new ListResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new ListResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Checks the status of an Account
	 * API Call Method: CheckAccountStatus
	 * */
	public static CheckAccountStatusResponse CheckAccountStatus(String email){
		CheckAccountStatusResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			// Only the email is sent, with no token, so this call works without a session.
			call.addParam(new Param("Task", "CheckAccountStatus"));
			call.addParam(new Param("Email", email));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new CheckAccountStatusResponse(doc);
					
				}else{
					bResp = new CheckAccountStatusResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new CheckAccountStatusResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new CheckAccountStatusResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Re-sends an Invite Email of an Account
	 * API Call Method: ResendInviteMail
	 * */
	public static BasicApiResponse ResendInviteMail(String email){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			// Email-only request with no token, like the account-status check.
			call.addParam(new Param("Task", "ResendInviteMail"));
			call.addParam(new Param("Email", email));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Re-sends the Confirmation Email of an Account
	 * API Call Method: ResendConfirmationEmail
	 * */
	public static BasicApiResponse ResendConfirmationEmail(String email){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			// Email-only request with no token.
			call.addParam(new Param("Task", "ResendConfirmationEmail"));
			call.addParam(new Param("Email", email));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Requests that the User's Password is reset
	 * API Call Method: ForgotPassword
	 * */
	public static BasicApiResponse ForgotPassword(String email){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			// Email-only request, so a password reset can be requested without a session token.
			call.addParam(new Param("Task", "ForgotPassword"));
			call.addParam(new Param("Email", email));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Loads dashboard data
	 * API Call Method: GetDashboards
	 * */
	public static GetDashboardResponse GetDashboards(String token){
		GetDashboardResponse resp;
		try{
			BasicApiCall call = new BasicApiCall();
			// The token is the only input besides the task name.
			call.addParam(new Param("Task", "GetDashboards"));
			call.addParam(new Param("Token", token));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					resp = new GetDashboardResponse(doc);
					
				}else{
					resp = new GetDashboardResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				resp = new GetDashboardResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			resp = new GetDashboardResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return resp;
	}
	
	/*
	 * Reports a device as lost
	 * API Call Method: ReportLost
	 * */
	public static BasicApiResponse ReportLost(String token, String locationID){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "ReportLost"));
			call.addParam(new Param("Token", token));
			// LocationID is passed through as given.
			call.addParam(new Param("LocationID", locationID));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Loads data for dashboard Locations
	 * API Call Method: GetDashboardLocations
	 * */
	public static GetDashboardLocationResponse GetDashboardLocations(String token, String locationID){
		GetDashboardLocationResponse resp;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "GetDashboardLocations"));
			call.addParam(new Param("Token", token));
			// One location ID is sent under the array-style name "Locations[]". This method always
			// sends exactly one entry.
			call.addParam(new Param("Locations[]", locationID));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					resp = new GetDashboardLocationResponse(doc);
					
				}else{
					resp = new GetDashboardLocationResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				resp = new GetDashboardLocationResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			resp = new GetDashboardLocationResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return resp;
	}
	
	/*
	 * Creates an Account
	 * It can also add Fileservers on Sign-Up
	 * API Call Method: CreateAccount
	 * */
	public static CreateAccountResponse CreateAccount(String email, String password, String firstname, String lastname, List<String> labels, List<String> types){
		CreateAccountResponse resp;
		try{
			BasicApiCall call = new BasicApiCall();
			// Password and names are sent as given, with no validation on the client side.
			call.addParam(new Param("Task", "CreateAccount"));
			call.addParam(new Param("Email", email));
			call.addParam(new Param("Password", password));
			call.addParam(new Param("FirstName", firstname));
			call.addParam(new Param("LastName", lastname));
			
			// Each label becomes its own repeated FileserverLabels[] parameter, in list order. For
			// example, ["Work","Home"] adds two parameters, Work then Home. An empty list adds
			// none, and a null list throws inside the try and yields the code-0 exception
			// response.
			for(String lbl : labels){
				call.addParam(new Param("FileserverLabels[]", lbl));
			}
			
			// Types follow all labels as separate repeated FileserverTypes[] parameters, also in
			// list order.
			for(String type : types){
				call.addParam(new Param("FileserverTypes[]", type));
			}

			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					resp = new CreateAccountResponse(doc);
					
				}else{
					resp = new CreateAccountResponse(statusCode, response.getStatusLine().toString());
					}
			}else{
				resp = new CreateAccountResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			resp = new CreateAccountResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return resp;
	}
	
	/*
	 * Retrieves account info
	 * API Call Method: GetAccountInfo
	 * */
	public static GetAccountInfoResponse GetAccountInfo(String token){
		GetAccountInfoResponse resp;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "GetAccountInfo"));
			call.addParam(new Param("Token", token));
			// ExtendedInfo is always "true" in both overloads of this task.
			call.addParam(new Param("ExtendedInfo", "true"));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					resp = new GetAccountInfoResponse(doc);
					
				}else{
					resp = new GetAccountInfoResponse(statusCode, response.getStatusLine().toString());
					}
			}else{
				resp = new GetAccountInfoResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			resp = new GetAccountInfoResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return resp;
	}
	
	/*
	 * Retrieves account info
	 * API Call Method: GetAccountInfo
	 * */
	public static GetAccountInfoResponse GetAccountInfo(String token, String certkey){
		GetAccountInfoResponse resp;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "GetAccountInfo"));
			call.addParam(new Param("Token", token));
			// The CertKey parameter is the only difference from the one-argument overload.
			call.addParam(new Param("CertKey", certkey));
			call.addParam(new Param("ExtendedInfo", "true"));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					resp = new GetAccountInfoResponse(doc);
					
				}else{
					resp = new GetAccountInfoResponse(statusCode, response.getStatusLine().toString());
					}
			}else{
				resp = new GetAccountInfoResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			resp = new GetAccountInfoResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return resp;
	}
	
	/*
	 * Changes account info
	 * API Call Method: ChangeAccountInfo
	 * */
	public static GetAccountInfoResponse ChangeAccountInfo(String token, EditAccount edit){
		GetAccountInfoResponse resp;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "ChangeAccountInfo"));
			call.addParam(new Param("Token", token));
			// Only the first and last name from the EditAccount object are sent.
			call.addParam(new Param("FirstName", edit.getFirstName()));
			call.addParam(new Param("LastName", edit.getLastName()));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					// The reply is parsed as GetAccountInfoResponse, the same type GetAccountInfo
					// returns.
					resp = new GetAccountInfoResponse(doc);
					
				}else{
					resp = new GetAccountInfoResponse(statusCode, response.getStatusLine().toString());
					}
			}else{
				resp = new GetAccountInfoResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			resp = new GetAccountInfoResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return resp;
	}
	
	/*
	 * Changes Password
	 * API Call Method: ChangePassword
	 * */
	public static BasicApiResponse ChangePassword(String token, String oldpass, String newpass){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "ChangePassword"));
			call.addParam(new Param("Token", token));
			// Old and new passwords are sent as given. Any checks on them are left to the server.
			call.addParam(new Param("OldPassword", oldpass));
			call.addParam(new Param("NewPassword", newpass));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
					}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Remove Fileserver
	 * API Call Method: RemoveFileserver
	 * */
	public static BasicApiResponse RemoveFileserver(String token, String fileserverName){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "RemoveFileserver"));
			call.addParam(new Param("Token", token));
			// The fileserver is identified by name together with the session token.
			call.addParam(new Param("FileserverName", fileserverName));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
					}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Searches for Items matching a pattern
	 * API Call Method: Search
	 * */
	public static ListResponse Search(String token, String fileServerName, String storage, String path, String pattern){
		ListResponse listResponse;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "Search"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileServerName));
			call.addParam(new Param("Path", path));
			// Pattern is sent alongside Path and, like the file tasks, goes to the caller's
			// storage URL.
			call.addParam(new Param("Pattern", pattern));
			
			HttpResponse response = APIConnector.execute(storage, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					listResponse = new ListResponse(doc);
					// The pattern is stored on the response only after a 200 reply. Error and
					// exception responses don't carry it.
					listResponse.setPattern(pattern);
				}else{
					listResponse = new ListResponse(statusCode, response.getStatusLine().toString());
					}
			}else{
				listResponse = new ListResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			listResponse = new ListResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return listResponse;
	}
	
	/*
	 * Gets information about a Fileserver
	 * API Call Method: GetFileserverInfo
	 * */
	public static FileserversResponse GetFileserverInfo(String token, String fileServerName){
		FileserversResponse fileserverInfo;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "GetFileserverInfo"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileServerName));
			// ExtendedInfo is "false" here, unlike the account-info calls.
			call.addParam(new Param("ExtendedInfo", "false"));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					// A single fileserver's info is parsed with FileserversResponse, the same type
					// that GetFileservers uses for a list.
					fileserverInfo = new FileserversResponse(doc);
				}else{
					fileserverInfo = new FileserversResponse(statusCode,response.getStatusLine().toString());
					}
			}else{
				fileserverInfo = new FileserversResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
		}catch(Exception e){
			e.printStackTrace();
			fileserverInfo = new FileserversResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return fileserverInfo;
	}
	
	/*
	 * Removes a User from a Fileserver
	 * API Call Method: CancelUser
	 * */
	public static BasicApiResponse CancelUser(String token, String fileserverName, String email){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "CancelUser"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			// The email names the user being removed from the named fileserver.
			call.addParam(new Param("Email", email));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Change general Fileserver Settings
	 * API Call Method: ChangeAccessSettings
	 * */
	public static BasicApiResponse ChangeFileserverSettings(String token, String fileserverName, String e2f){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			// Uses the same task name as ChangeAccessSettings but sends only the global flag, with
			// its string value passed as given.
			call.addParam(new Param("Task", "ChangeAccessSettings"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			call.addParam(new Param("GlobalOpenEmail2Folder", e2f));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * Change Fileserver Settings (General as well as specific)
	 * API Call Method: ChangeAccessSettings
	 * */
	public static BasicApiResponse ChangeAccessSettings(String token, String fileserverName, boolean e2f, 
			String email, String access, String allowInvite, String openE2F, String folderlink, String widget){
		BasicApiResponse bResp;
		try{
			BasicApiCall call = new BasicApiCall();
			call.addParam(new Param("Task", "ChangeAccessSettings"));
			call.addParam(new Param("Token", token));
			call.addParam(new Param("FileserverName", fileserverName));
			// This boolean is converted with Boolean.toString, so it arrives as "true" or "false".
			call.addParam(new Param("GlobalOpenEmail2Folder", Boolean.toString(e2f)));
			// Each per-user value is sent once under an array-style name, so one call describes a
			// single user entry. The strings are passed as given.
			call.addParam(new Param("Email[]", email));
			call.addParam(new Param("Access[]", access));
			call.addParam(new Param("AllowInvite[]", allowInvite));
			call.addParam(new Param("OpenEmail2Folder[]", openE2F ));
			call.addParam(new Param("AllowFolderLink[]", folderlink ));
			call.addParam(new Param("AllowWidget[]", widget ));
			
			HttpResponse response = APIConnector.execute(ctrller, call);
			if(response != null){
				int statusCode = response.getStatusLine().getStatusCode();
				if(statusCode == 200){
					Document doc = XmlParser.StringToDocument(ResponseHelper.getResponseBody(response)); 
					bResp = new BasicApiResponse(doc);
					
				}else{
					bResp = new BasicApiResponse(statusCode, response.getStatusLine().toString());
				}
			}else{
				bResp = new BasicApiResponse(0, String.format(IxnonixApplication.getContext().getString(R.string.err_0_connection), 
						IxnonixApplication.getContext().getString(R.string.app_name)));
			}
			
		}catch(Exception e){
			e.printStackTrace();
			bResp = new BasicApiResponse(0, IxnonixApplication.getContext().getString(R.string.err_0_exception));
		}
		
		return bResp;
	}
	
	/*
	 * API Call Method: TheftGuardSuccess
	 * */
	public static BasicApiResponse TheftGuardSuccess(){
		BasicApiResponse response;
		
		try {
				BasicApiCall call = new BasicApiCall();
				// Sends no token or other parameter besides the task name.
				call.addParam(new Param("Task", "TheftGuardSuccess"));
				
				HttpResponse httpResponse = APIConnector.execute(ctrller, call);
				if (httpResponse != null) {
					int statusCode = httpResponse.getStatusLine().getStatusCode();
					if (statusCode == 200) {
						Document doc = XmlParser.StringToDocument(ResponseHelper
								.getResponseBody(httpResponse));
						// A 200 reply is parsed into a plain BasicApiResponse, like the other
						// status-only tasks.
						response = new BasicApiResponse(doc);

					} else {
						response = new BasicApiResponse(statusCode, httpResponse
								.getStatusLine().toString());
					}
				} else {
					response = new BasicApiResponse(0,
							String.format(IxnonixApplication.getContext()
									.getString(R.string.err_0_connection),
									IxnonixApplication.getContext().getString(
											R.string.app_name)));
				}
			
		} catch (Exception e) {
			// An exception becomes code 0 with the generic exception message, the same convention
			// as the other non-logon tasks.
			e.printStackTrace();
			response = new BasicApiResponse(0, IxnonixApplication.getContext()
					.getString(R.string.err_0_exception));
		}
		return response;
	     
	}
	
	/**
	 * An empty server keeps the current URL and reloads the resource default only when the current
	 * value is null or empty. A non-empty server is formatted into the "ctrller" resource string.
	 * A null server throws from equals.
	 */
	public static void setController(String server){
		if(server.equals("")){
			if(ctrller == null || ctrller.isEmpty())
				ctrller = IxnonixApplication.getContext().getApplicationContext().getResources().getString(R.string.ctrller_url);
		}else{
			String ctrller_format = IxnonixApplication.getContext().getApplicationContext().getResources().getString(R.string.ctrller);
			// The new URL replaces the shared field for all later controller calls, including
			// logons made through getController.
			ctrller = String.format(ctrller_format, server);
		}
		
	}
	
	/**
	 * Returns the current shared controller URL. Logon(BasicApiCall) reads the target through this
	 * method.
	 */
	public static String getController(){
		return ctrller;
	}
		
}
