/*
 * Profile screen for a logged-in user; anyone else is sent to Restaurants, and this activity
 * finishes. fillInput copies the stored user details into the form and sets the newsletter texts.
 * The update button, when the network is available, runs UpdateProfile, which posts the form to
 * the server. Only if the post completes does it write the same values into the local database and
 * call fillInput again. The favourites button opens Favourite with "rest".
 */
package vrei.mancare;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import library.DatabaseHandler;
import library.NetworkHandler;
import library.Res;
import library.UserFunctions;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MyAccount extends Activity {
	
	TextView news, join, my_location;
	
	EditText inputName, inputEmail, inputPhone, inputAddress, inputDetails;
	
	/**
	 * Created with the instance because onCreate needs it for the login check before anything else
	 * is set up.
	 */
	UserFunctions uf = new UserFunctions();
	
	DatabaseHandler db;
	
	NetworkHandler nh;
	
	Button update;
	
	CheckBox cbNews;
	
	Res res;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Views, db and nh are set up only in this branch, so none of the handlers exist for a
    	// user who is not logged in.
    	if (uf.isUserLoggedIn(getApplicationContext())){
    		
    	setContentView(R.layout.layout_my_account);
    	db = new DatabaseHandler(this);
    	nh = new NetworkHandler(this);
    	TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
    	tvTitle.setText("Contul meu");
    	Button back = (Button) findViewById(R.id.bBack);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    	inputName = (EditText) findViewById(R.id.numeCmd);
    	inputPhone = (EditText) findViewById(R.id.phoneCmd);
    	inputAddress = (EditText) findViewById(R.id.addressCmd);
    	inputDetails = (EditText) findViewById(R.id.detailsCmd);
    	inputEmail = (EditText) findViewById(R.id.etEmail);
    	join = (TextView) findViewById(R.id.tvMember);
    	// Detail 8 is shown after the member-since text.
    	join.setText("Membru din "+db.getUserDetails(8));
    	news = (TextView) findViewById(R.id.tvNews);
    	cbNews = (CheckBox) findViewById(R.id.cbNews);
    	
    	fillInput();
    	
    	update = (Button) findViewById(R.id.bUpdate);
    	update.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Without a network the click does nothing and shows no message.
				if (nh.isNetworkAvailable()) new UpdateProfile().execute("account_info");
			}
		});
    	
    	Button bChange = (Button) findViewById(R.id.bChangePS);
    	bChange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog_ps();
			}
		});
    	
    	Button favRest = (Button) findViewById(R.id.bFavRest);
    	favRest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), Favourite.class);
				i.putExtra("fav", "rest");
				startActivity(i);
			}
		});
    	
    	} else {
        	Intent i = new Intent(getApplicationContext(), Restaurants.class);
            startActivity(i);
            finish();
        }
    }
    
    private void dialog_ps(){
        Dialog d = new Dialog(this);
        d.setTitle("Schimbare parola");
        d.setContentView(R.layout.dialog_change_ps);

        d.show();
    }
    
    private void fillInput(){
    	// Details 1 to 5 map to name, email, address, details and phone in the order read here;
    	// detail 6 holds the newsletter state.
    	inputName.setText(db.getUserDetails(1));
    	inputPhone.setText(db.getUserDetails(5));
    	inputAddress.setText(db.getUserDetails(3));
    	inputDetails.setText(db.getUserDetails(4));
    	inputEmail.setText(db.getUserDetails(2));
    	// Any stored value other than "yes" is shown as not subscribed.
    	if (db.getUserDetails(6).equals("yes")){
    		news.setText("Sunteti abonat la newsletter !");
    		cbNews.setText("Doresc sa ma dezabonez de la newsletter !");
    	} else {
    		news.setText("Nu sunteti abonat la newsletter !");
    		cbNews.setText("Doresc sa ma abonez de la newsletter !");
    	}
    }
    
    
    
    class UpdateProfile extends AsyncTask<String, Integer, Double> {
		private ProgressDialog pDialog = null;
    	
    	// send_offer is sent only when the box changes it, so otherwise it stays as it is
    	private String nws=db.getUserDetails(6);

		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(MyAccount.this);
            pDialog.setMessage("Va rugam asteptati...");
            pDialog.setCancelable(false);
            pDialog.setIndeterminate(false);
            pDialog.show();
		}

		protected Double doInBackground(String... params) {

             // Building Parameters
             HttpClient httpclient = new DefaultHttpClient();
             HttpPost httppost = new HttpPost(uf.url("update_acc"));
             
             try {
					List<BasicNameValuePair> u = new ArrayList<BasicNameValuePair>();
			         u.add(new BasicNameValuePair("name", inputName.getText().toString()));
			         u.add(new BasicNameValuePair("phone", inputPhone.getText().toString()));
			         u.add(new BasicNameValuePair("address", inputAddress.getText().toString()));
			         u.add(new BasicNameValuePair("details", inputDetails.getText().toString()));
			         u.add(new BasicNameValuePair("email", inputEmail.getText().toString()));
			         // A ticked box means "switch": a stored "yes" sends "no", and a stored "no"
			         // sends "yes". An unticked box sends no send_offer, so nws keeps the stored
			         // value.
			         if (cbNews.isChecked() && db.getUserDetails(6).equals("yes")){
			        	u.add(new BasicNameValuePair("send_offer", "no"));
			        	nws = "no";
			         } else if (cbNews.isChecked() && db.getUserDetails(6).equals("no")){
			        	u.add(new BasicNameValuePair("send_offer", "yes"));
			        	nws = "yes";
			         }
			         // The tag comes from execute, which is "account_info", and the uid is detail
			         // 7.
			         u.add(new BasicNameValuePair("tag", params[0]));
			         u.add(new BasicNameValuePair("uid", db.getUserDetails(7)));
			         
			         httppost.setEntity(new UrlEncodedFormEntity(u, "UTF-8"));
			         // The response is not read, so any request that completes without an
			         // exception returns 1.0.
			         httpclient.execute(httppost);
			         return 1.0;
			        } catch (ClientProtocolException e) {
			        } catch (IOException e) {
			        } finally {
			        	// Runs on every path, including the early return, so the client's
			        	// connections are always released.
			        	httpclient.getConnectionManager().shutdown();
			        }
             
			// the changes did not reach the server
			return null;
		}

		@Override
		protected void onPostExecute(Double result) {
	         try {
			    if (pDialog != null) {
				    pDialog.dismiss();
				    pDialog = null;
			    }
	         } catch (final Exception e) {
			    pDialog = null;
	         }
	         // what the server did not save is not stored here either
	         if (result == null) {
	        	 Toast.makeText(getApplicationContext(), "Modificarile nu au putut fi salvate !", Toast.LENGTH_LONG).show();
	        	 return;
	         }
			
	         runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getApplicationContext(), 
		        	    		"Modificarile au fost salvate cu succes !", Toast.LENGTH_LONG).show();
						// The local record is updated from the current inputs and nws with uid
						// detail 7, and fillInput then refreshes the newsletter texts to the new
						// state.
						db.updateUser(inputName.getText().toString(), inputEmail.getText().toString(),
						      		inputAddress.getText().toString(), inputDetails.getText().toString(),
						      		inputPhone.getText().toString(), nws, db.getUserDetails(7));
						fillInput();
					}
	         });
	        }
		}
    	              
}
