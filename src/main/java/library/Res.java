/*
 * Shows the app's modal dialogs (rating, minimum-order warning, yes/no confirmation, error and
 * login) on one activity and runs the network work they start in AsyncTask subclasses. Each task
 * shows a ProgressDialog in onPreExecute and posts a form or calls UserFunctions in
 * doInBackground. In onPostExecute it dismisses the progress dialog and updates the activity. The
 * dialog field is shared state: every dialog method except comment replaces it, and button
 * listeners dismiss whatever it holds at click time. The login button sets username and password,
 * and the Login task reads them and clears them after a successful login.
 */
package library;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import vrei.mancare.Main;
import vrei.mancare.R;
import vrei.mancare.Register;
import vrei.mancare.WaitOrder;

public class Res {
	private Activity activity;
	private Dialog dialog = null;
	UserFunctions uf = new UserFunctions();
	DatabaseHandler db;
	String username;
    String password;
    TextView loginErrorMsg;
	
	/**
	 * Every dialog, intent, database handle and progress dialog below uses this activity as its
	 * context.
	 */
	public Res(Activity _a) {
		activity = _a;
	}
	
	public void comment() {
		// A local variable rather than the dialog field, so the send listener always dismisses
		// this rating dialog even if another method replaces the field meanwhile.
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_com);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("Rating");
		final RatingBar rb = (RatingBar) dialog.findViewById(R.id.rb1);
		final EditText c = (EditText) dialog.findViewById(R.id.etComm);
		Button com = (Button) dialog.findViewById(R.id.bComm);
		com.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The comment text and the rating go in this order to match params[0] and
				// params[1] in Comment; a rating of 3.5 stars is sent as "3.5".
				new Comment().execute(c.getText().toString(), String.valueOf(rb.getRating()));
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	public void alert_min_cmd(float total, float min_cmd) {
		// This is the amount still missing, for example a minimum of 30 with a total of 22.5 gives
		// 7.5 in the message.
		float dif = min_cmd - total;
		dialog = new Dialog(activity);
		dialog.setTitle("Atentie !");
		dialog.setContentView(R.layout.dialog_universal_error);
		// Back does not close this dialog, so only the OK button does.
		dialog.setCancelable(false);
		
		TextView msg = (TextView) dialog.findViewById(R.id.tvUnivError);
		msg.setText("Pentru a efectua comanda este necesara suma minima de " + min_cmd + " RON " +
				" \n\nVa rugam sa mai cheltuiti " + dif + " RON.");
		
		Button ok = (Button) dialog.findViewById(R.id.bOK);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}

	
	public void confirm(String confirmation, final String callBack) {
		dialog = new Dialog(activity);
		dialog.setTitle("Atentie !");
		dialog.setContentView(R.layout.dialog_confirm);
		dialog.setCancelable(false);
		
		TextView msg = (TextView) dialog.findViewById(R.id.tvConfirm);
		msg.setText(confirmation);
		
		Button yes = (Button) dialog.findViewById(R.id.bYes);
		yes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// callBack chooses the action: "leaving" goes back to Main, and a string such as
				// "cancel-order42" posts a cancel for the order id "42" (the text after the first
				// 12 characters).
				if(callBack.equals("leaving"))
					leaving();
				else 
					if(callBack.substring(0,12).equals("cancel-order")) 
						new CancelOrder().execute(callBack.substring(12));
				// Dismisses right after starting the action; CancelOrder shows its own progress
				// dialog.
				dialog.dismiss();
			}
		});
		Button no = (Button) dialog.findViewById(R.id.bNo);
		no.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	public void leaving() {
		// Assigns the shared db field, which Comment also reassigns.
		db = new DatabaseHandler(activity);
		
		Intent menu = new Intent(activity, Main.class);
		// The "located" extra carries db.getTrash() and "home" carries a fixed marker string for
		// Main to read.
		menu.putExtra("located", db.getTrash());
		menu.putExtra("home", "i_want_home");
		activity.startActivity(menu);
		// Finishing removes the current activity from the back stack, so Back from Main does not
		// return here.
		activity.finish();
	}
	
	public void error(String err) {
		// Unlike alert_min_cmd, this error dialog keeps the default cancelable behaviour.
		dialog = new Dialog(activity);
		dialog.setTitle("Atentie !");
		dialog.setContentView(R.layout.dialog_universal_error);
		
		TextView tvErr = (TextView) dialog.findViewById(R.id.tvUnivError);
		tvErr.setText(err);
		Button ok = (Button) dialog.findViewById(R.id.bOK);
		ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
public void login_dialog() {
		
		dialog = new Dialog(activity);
		dialog.setTitle("Login VreiMancare");
		dialog.setContentView(R.layout.dialog_login); // Layout Principal.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		final EditText etName = (EditText) dialog.findViewById(R.id.etUsername);
		final EditText etPassword = (EditText) dialog.findViewById(R.id.etPassword);
		// Stored in a field so that Login.onPostExecute can reveal it when the login fails.
		loginErrorMsg = (TextView) dialog.findViewById(R.id.tvErrorLoginMsg);
		Button bLogin = (Button) dialog.findViewById(R.id.bLogin);
		
		bLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                username = etName.getText().toString();
                password = etPassword.getText().toString();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard's visibility after the fields are read.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                // Login takes no arguments and reads the username and password fields set just
                // above.
                new Login().execute();
            }
        });
		
		Button bRegister = (Button) dialog.findViewById(R.id.bRegister);
		bRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent i = new Intent(activity.getApplicationContext(), Register.class);
                activity.startActivity(i);
                // The login dialog closes once Register has been started.
                dialog.dismiss();
            }
        });
		
		dialog.show();
		
	}
	
	/**
	 * args[0] is the order id. The result is 1.0 when the POST completed and null when a protocol
	 * or I/O exception was thrown.
	 */
	class CancelOrder extends AsyncTask<String, Integer, Double>{
		private ProgressDialog pDialog = null;
		TextView statusOrder;
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(activity);
            pDialog.setMessage("Va rugam asteptati...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
		 }
		 @Override
		 protected Double doInBackground(String...args) {
			 HttpClient httpclient = new DefaultHttpClient();     
	         HttpPost httppost = new HttpPost(uf.url("cancel"));	  
	         try {
	            List<BasicNameValuePair> order = new ArrayList<BasicNameValuePair>();
	            order.add(new BasicNameValuePair("id", args[0]));
	            order.add(new BasicNameValuePair("tag", "//VREIMANCARE"));
	            httppost.setEntity(new UrlEncodedFormEntity(order));
	    		// The response body and status are not read, so any completed HTTP exchange counts
	    		// as a successful cancel.
	    		httpclient.execute(httppost);
	    		return 1.0;
	         } catch (ClientProtocolException e) {
	         } catch (IOException e) {
	         } finally {
	        	 // Runs on both the success and the exception path, releasing the client's
	        	 // connections.
	        	 httpclient.getConnectionManager().shutdown();
	         }
		    return null;
		 } 
		 
		 @Override
		 protected void onPostExecute(Double result){               
	     super.onPostExecute(result);        
	     try {
				// Any exception thrown while dismissing is swallowed and the reference is dropped
				// either way.
				if (pDialog != null) {
					pDialog.dismiss();
					pDialog = null;
				}
			} catch (Exception e) {
				pDialog = null;
			}
	     // null: the server did not get the cancel, so the order still waits
	     if (result == null) {
	    	 error("Comanda nu a putut fi anulata ! Incercati din nou.");
	    	 return;
	     }
	    
	     // The host activity must be a WaitOrder for this cast. The task sets its answer flag and
	     // shows the refused status in red, then hides the cancel button and shows bAll.
	     activity.runOnUiThread(new Runnable() {
				public void run() {
					((WaitOrder) activity).answer = true;
					statusOrder = (TextView) activity.findViewById(R.id.tvStatusOrder);
					statusOrder.setText("Comanda dvs. a fost refuzata !");
					statusOrder.setTextColor(activity.getResources().getColor(R.color.red));
					((Button) activity.findViewById(R.id.bCancel)).setVisibility(View.GONE);
					((Button) activity.findViewById(R.id.bAll)).setVisibility(View.VISIBLE);
				}
		 });
	     
	     
	    }
	}
	
	// comestibile - comenteaza !
	private class Comment extends AsyncTask<String, Integer, Double> {
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, on both success and failure.
		 */
		private ProgressDialog pDialog = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(activity);
			pDialog.setMessage("Trimitere rating...");
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(false);
			pDialog.show();
		}

		@Override
		protected Double doInBackground(String... params) {
			// Reads the restaurant and the user name from the local database through the shared db
			// field before posting.
			db = new DatabaseHandler(activity);
			HttpClient httpclient = new DefaultHttpClient();     
	        HttpPost httppost = new HttpPost(uf.url("post_rating"));	        
	        try {
	            List<BasicNameValuePair> order = new ArrayList<BasicNameValuePair>();
	            order.add(new BasicNameValuePair("rest", db.getCRestDetails(1)));
	            order.add(new BasicNameValuePair("name", db.getUserDetails(7)));
	            order.add(new BasicNameValuePair("comm", params[0]));
	            order.add(new BasicNameValuePair("rating", params[1]));
	            
	            // Encodes the form as UTF-8 so free-text comments keep non-ASCII characters;
	            // CancelOrder uses the library's default charset.
	            httppost.setEntity(new UrlEncodedFormEntity(order, "UTF-8"));
	    		// As in CancelOrder, the reply is ignored, so a completed request yields 1.0.
	    		httpclient.execute(httppost);
	    		return 1.0;
	        } catch (ClientProtocolException e) {
	        } catch (IOException e) {
	        } finally {
	        	httpclient.getConnectionManager().shutdown();
	        }
			return null;
		}
		
		@Override
		protected void onPostExecute(Double result){               
	             try {
	       		if(pDialog != null) {
	       			pDialog.dismiss();
	       			pDialog = null;
	       		}} catch(Exception e) { pDialog = null; }

	           activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						 // null: the rating did not reach the server
						 if (result == null)
							 Toast.makeText(activity,"Ratingul nu a putut fi trimis !",Toast.LENGTH_LONG).show();
						 else
						 Toast.makeText(activity,"Rating trimis !",Toast.LENGTH_LONG).show();
					}
			 });
	    }

	}
	
    /**
     * success becomes 1 only when the server's "success" value parses to 1; onPostExecute reads it
     * to pick the outcome.
     */
    class Login extends AsyncTask<String, String, String> {
    	JSONObject json_user;
    	DatabaseHandler db;
    	int success = 0;
    	private ProgressDialog pDialog = null;
    	
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(activity);
            pDialog.setMessage("Conectare...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
	    @Override
	    protected String doInBackground(String... args) {
	        // The username field is sent as the email parameter of the login request.
	        JSONObject json = uf.loginUser(username, password);
	        
	        try {
	            // A missing "success" key makes getString throw JSONException, which leaves
	            // success at 0.
	            if (json.getString("success") != null) {
	                String res = json.getString("success");
	                if(Integer.parseInt(res) == 1){
	                	success = 1;
	                	db = new DatabaseHandler(activity);
	                	json_user = json.getJSONObject("user");
	                	
	                	// Clears the stored users before addUser, so after a login the table holds
	                	// only this account.
	                	uf.logoutUser(activity.getApplicationContext());
	                	
	                	// The credentials are dropped from the fields once the server accepts
	                	// them.
	                	username = null;
	                	password = null;
	                	
	                	db.addUser(json_user.getString("name"), json_user.getString("email"), json_user.getString("address"), json_user.getString("details"), json_user.getString("phone"), json_user.getString("send_offer"), json_user.getString("uid"), json_user.getString("date"));
	                } else {
	                	success = 0;
	                }
	            }
	        } catch (JSONException e) {
	        	success = 0;
	        }
	        return null;
	    }
	    @Override
	    protected void onPostExecute(String s) {
	    	
	    	try {
	    		if(pDialog != null) {
	    			pDialog.dismiss();
	    			pDialog = null;
	    		}} catch(Exception e) { pDialog = null; }

	        activity.runOnUiThread(new Runnable() {
					public void run() {
						if(success == 0)
							loginErrorMsg.setVisibility(View.VISIBLE);
						else {
							Toast.makeText(activity,"Te-ai conectat cu succes !",Toast.LENGTH_LONG).show();
							// Restarts the current activity with its own intent and finishes the
							// old one, so the screen reloads in the logged-in state.
							activity.startActivity(activity.getIntent());
		                	dialog.dismiss();
		                	activity.finish();
						}
					}
			 });
	    }
   }
}
