/*
 * Maps short keys to server script addresses and sends the login and register forms through one
 * JSONParser. It also answers login state from the local users table, where a stored row means a
 * logged-in user. Res calls url for its own posts and calls loginUser and logoutUser during login.
 */
package library;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserFunctions {
	
	private JSONParser jsonParser;
	
	private static String login_tag = "login";
	private static String register_tag = "register";
	
	public UserFunctions(){
		jsonParser = new JSONParser();
	}
	
	/**
	 * Appends the script name for the key to a fixed base address; for example "cancel" gives the
	 * base followed by "cancel_order.php". An unknown key leaves file empty and returns the bare
	 * base.
	 */
	public String url(String path) {
		String address = "http://food-app.example/res/1android_php/";
		String file = "";
		if(path.equals("rest")) {
			file = "get_rest.php";
		} else if (path.equals("login")) {
			file = "login.php";
		} else if(path.equals("rest_menu")) {
			file = "get_rest_menu.php";
		} else if (path.equals("cat")) {
			file = "get_one_cat.php";
		} else if (path.equals("order")) {
			file = "do_order.php";
		} else if(path.equals("wait")) {
			file = "wait_order.php";
		} else if(path.equals("cancel")) {
			file = "cancel_order.php";
		} else if(path.equals("about")) {
			file = "get_about_rest.php";
		} else if(path.equals("update_acc")) {
			file = "update_account.php";
		} else if (path.equals("rest_ratings")) {
			file = "get_ratings.php";
		} else if (path.equals("post_rating")) {
			file = "post_rating.php";		
		} else if(path.equals("fav")) {
			file = "get_fav.php";
		}
		address += file;
		return address;
	}
	
	/**
	 * function make Login Request
	 * @param email
	 * @param password
	 * */
	public JSONObject loginUser(String email, String password){
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The tag field tells the server which action the form carries.
		params.add(new BasicNameValuePair("tag", login_tag));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		// Returns whatever JSONParser parsed from the reply, unchanged.
		JSONObject json = jsonParser.getJSONFromUrl(url("login"), params);
		// return json
		return json;
	}
	
	/**
	 * function make Register Request
	 * @param name
	 * @param email
	 * @param password
	 * */
	public JSONObject registerUser(String name, String email, String password, String address, 
									String details, String phone){
		// Building Parameters
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("tag", register_tag));
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("address", address));
		params.add(new BasicNameValuePair("details", details));
		params.add(new BasicNameValuePair("phone", phone));
		
		// getting JSON Object
		JSONObject json = jsonParser.getJSONFromUrl(url("login"), params);
		// return json
		return json;
	}
	
	/**
	 * Function get Login status
	 * */
	
	public boolean isUserLoggedIn(Context context){
		DatabaseHandler db = new DatabaseHandler(context);
		int count = db.getRowCount();
		// Any stored row counts as logged in, and an empty table means logged out.
		if(count > 0){
			// user logged in
			return true;
		}
		return false;
	}
	
	/**
	 * Function to logout user
	 * Reset Database
	 * */
	public boolean logoutUser(Context context){
		DatabaseHandler db = new DatabaseHandler(context);
		// Empties the users table; the method returns true in every case.
		db.resetUsers();
		return true;
	}
	
}
