/*
 * Runs a registration screen. A click on the register button checks that both password fields have
 * at least five characters, that they match and that the terms box is ticked, then starts
 * RegisterUser. RegisterUser reads the form fields off the UI thread, sends them through
 * UserFunctions.registerUser and turns the server's "success" value into a numeric code. It also
 * keeps the returned user object and a DatabaseHandler in its own fields. onPostExecute then
 * either shows an error line or saves the user locally and opens the geolocation screen.
 */
package vrei.mancare;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import library.DatabaseHandler;
import library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends Activity {
	
	// Variabile asociate cu layoutul activitatii
	EditText inputFullName;
	EditText inputEmail;
	EditText inputPhone;
	EditText inputAddress;
	EditText inputDetails;
	EditText inputPassword;
	EditText inputPassword2;
	CheckBox cbOffer;
	CheckBox cbTerms;
	TextView my_location;
	TextView registerErrorMsg;
	Button btnRegister;
	Button back;
	
	// Constante JSON
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_UID = "uid";
	// Chei cu care tratez informatiile referitoare la un utilizator
	private static final String TAG_NAME = "name";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_ADDRESS = "address";
	private static final String TAG_DETAILS = "details";
	private static final String TAG_PHONE = "phone";
	private static final String TAG_DATE = "date";
	private static final String TAG_SEND_OFFER = "send_offer";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register); // specific layout
        
        // Initializari
        inputFullName = (EditText) findViewById(R.id.registerName);
        inputPhone = (EditText) findViewById(R.id.registerPhone);
        inputAddress = (EditText) findViewById(R.id.registerAddress);
        inputDetails = (EditText) findViewById(R.id.registerDetails);
        inputEmail = (EditText) findViewById(R.id.registerEmail);
        inputPassword = (EditText) findViewById(R.id.registerPassword);
        inputPassword2 = (EditText) findViewById(R.id.registerPassword2);
        btnRegister = (Button) findViewById(R.id.btnRegister);
        registerErrorMsg = (TextView) findViewById(R.id.register_error); 
        cbOffer = (CheckBox) findViewById(R.id.cbOffers);
        cbTerms = (CheckBox) findViewById(R.id.cbTerms);
        
        // Inregistrare
        btnRegister.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
            	// parola trebuie sa aiba cel putin 5 caractere
            	if((inputPassword.length() >= 5) && (inputPassword2.length() >= 5)){
            		// parolele din cele 2 card-uri trebuie sa se potriveasca
	            	if(!inputPassword.getText().toString().equals(inputPassword2.getText().toString())){
	            		alert_register("Parolele nu se potrivesc !");
	            	}else{
	            		if(cbTerms.isChecked() == false){
	            			alert_register("Trebuie sa acceptati \"Termenii si conditiile\" !");
	            		}else{
		            		// The task reads the EditText contents inside doInBackground, so edits
		            		// made while it runs can change what is sent.
		            		new RegisterUser().execute();
		            		InputMethodManager imm = (InputMethodManager) Register.this.getSystemService(Context.INPUT_METHOD_SERVICE);
		            		// toggleSoftInput flips the keyboard's current state rather than
		            		// forcing it shown or hidden.
		            		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	            		}
	            	}
	            }else{
	            	alert_register("Parola trebuie sa aiba minim 6 caractere si maxim 20 !");
	            }
            }
    
        });
        
        back = (Button) findViewById(R.id.bBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
	}
    
	/**
	 * Builds a one-off error dialog for local validation failures, separate from the
	 * registerErrorMsg line used for server results.
	 */
	void alert_register(String alert){
		Dialog d = new Dialog(this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_universal_error);
		// With cancelling disabled, the OK button is the only way to close the dialog.
		d.setCancelable(false);
		TextView error = (TextView)d.findViewById(R.id.tvUnivError);
		error.setText(alert);
        Button bOK = (Button) d.findViewById(R.id.bOK);
         bOK.setOnClickListener(new View.OnClickListener() {
                   @Override
       			      public void onClick(View view) {
                	d.dismiss();
       			}
       		});
		d.show();
	}
	
    class RegisterUser extends AsyncTask<String,Void,String>{
    	
    	/**
    	 * Result code read by onPostExecute: 0 means invalid data (also the starting value), 1
    	 * registered, 2 any other server value, 3 a JSON error, 4 missing user fields while
    	 * saving.
    	 */
    	int success = 0;
    	JSONObject json_user;
    	DatabaseHandler db;
    	// Progress Dialog
    	private ProgressDialog pDialog = null;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		// Created in onPreExecute so it is shown on the UI thread before the network call
    		// starts.
    		pDialog = new ProgressDialog(Register.this);
    		pDialog.setMessage("Inregistrare...");
    		pDialog.setIndeterminate(false);
    		pDialog.setCancelable(false);
    		pDialog.show();
    	}
    	
    	@Override
    	protected String doInBackground(String... args) {
    		
    		// Obtin o instanta din clasa UserFunctions
    		UserFunctions userFunction = new UserFunctions();
    		
        	// Apelez functia de register cu numele, email-ul, password-ul, adresa, descrierea adresei si telefonul
    		JSONObject json = userFunction.registerUser(inputFullName.getText().toString(), inputEmail.getText().toString(), inputPassword.getText().toString(), inputAddress.getText().toString(), inputDetails.getText().toString(), inputPhone.getText().toString());
    		
    		try{
    			// Verific obiectul JSON
    			if(json.getString(TAG_SUCCESS)!=null){
    				String res = json.getString(TAG_SUCCESS);
    				if(Integer.parseInt(res) == 1){
    					success = 1;
                        // Only created on success, and onPostExecute only reaches db.addUser in
                        // that case.
                        db = new DatabaseHandler(getApplicationContext());
                        
                        // Deloghez utilizatorul curent
                        userFunction.logoutUser(getApplicationContext());
                        // If "user" is missing, this throws after success is already 1, and the
                        // catch overwrites it with 3.
                        json_user = json.getJSONObject("user");
                        
    					return null; // succes
    				}else{
    					if(Integer.parseInt(res) == 0){
        					success = 0;
        					return null; // datele sunt invalide
        				}else{
        					success = 2;
        					return null; // adresa de email existenta
        				}
    				}
    			}
    		} catch (JSONException e){
    			success = 3;
    			return null; 
    		}
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(String file_url){
    		
    		// dismiss the dialog once done
    		try {
    			// Setting the field to null means a second call skips the dismiss; a failed
    			// dismiss also clears it.
    			if (pDialog != null) {
    				pDialog.dismiss();
    				pDialog = null;
    			}
    		} catch (Exception e) {
    			pDialog = null;
    		}
    		
    		// onPostExecute already runs on the UI thread, so runOnUiThread executes this Runnable
    		// right away.
    		Register.this.runOnUiThread(new Runnable(){
    		
    			@Override
    			public void run(){
    				if(success==0){ // datele sunt invalide
    					registerErrorMsg.setText("Datele sunt invalide !");
		    			registerErrorMsg.setVisibility(View.VISIBLE);
    				}else{
    					if(success==2){
    						registerErrorMsg.setText("Adresa de email existenta !");
			    			registerErrorMsg.setVisibility(View.VISIBLE);
    					}else if(success==3){ // raspunsul serverului lipseste sau e invalid
    						registerErrorMsg.setText("Inregistrarea nu a reusit ! Incercati din nou.");
			    			registerErrorMsg.setVisibility(View.VISIBLE);
    					}else{
    						try {
    							// Values are passed in the order addUser expects: name, email,
    							// address, details, phone, offer flag, uid, date; any missing key
    							// aborts the save.
    							db.addUser(json_user.getString(TAG_NAME), json_user.getString(TAG_EMAIL), json_user.getString(TAG_ADDRESS), json_user.getString(TAG_DETAILS), 
    									json_user.getString(TAG_PHONE), json_user.getString(TAG_SEND_OFFER), json_user.getString(TAG_UID), json_user.getString(TAG_DATE)); 
    						
	    						Toast.makeText(getApplicationContext(), "Inregistrare completa !", Toast.LENGTH_LONG).show();
	    						
	    				    	// Starts the next screen by action string, with extras telling it
	    				    	// that no location is known yet and that it was opened from home.
	    				    	Intent i = new Intent("vrei.mancare.GEOLOCATION");
	    				    	i.putExtra("located", "no-location");
	    				    	i.putExtra("home", "home");
	    				    	startActivity(i);
	    				    	// Inchid activitatea Register
	    				    	finish();
    						
    						} catch(JSONException e) {
    							// Here no message is shown and the activity stays open with the
    							// form.
    							success = 4;
    						}
    					}
    				}	
    			}
    			
    		});
    	}
    }
}
