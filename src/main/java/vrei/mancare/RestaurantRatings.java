package vrei.mancare;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import library.DatabaseHandler;
import library.JSONParser;
import library.Res;
import library.UserFunctions;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists name, comment and date entries for the current restaurant. Only logged-in users see the
 * comment button.
 */
public class RestaurantRatings extends ListActivity {
	
	JSONParser jParser = new JSONParser();
	ArrayList<HashMap<String, String>> ratingsList; // Hashmap for ListView
	JSONArray com = null;
	DatabaseHandler db;
	UserFunctions uf = new UserFunctions();

	// single rating JSON node names
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_RATINGS = "com";
	private static final String TAG_NAME = "name";
	private static final String TAG_COMM = "comment";
	private static final String TAG_DATE = "date";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rest_ratings);
		
		final Res res = new Res(this);
		// Inside onCreate this local button hides the JSONArray field of the same name.
		// LoadRatings still uses the field.
		Button com = (Button) findViewById(R.id.bComm);
		
		db = new DatabaseHandler(this);
		
		// branding the header
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("Rating restaurant " + db.getCRestDetails(2));

		Button back = (Button) findViewById(R.id.bBack);
		back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
		
		// only logged in users can comment
		if(uf.isUserLoggedIn(getApplicationContext()))
			com.setVisibility(View.VISIBLE);
		else com.setVisibility(View.GONE);
        
		com.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				res.comment();
			}
		});
		
		// Hashmap for ListView
		ratingsList = new ArrayList<HashMap<String, String>>();

		// Loading ratings in Background Thread
		new LoadRatings().execute();
	}
	
	class LoadRatings extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog = null;
		private int success = 0;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(RestaurantRatings.this);
			pDialog.setMessage("Va rugam asteptati ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting all ratings from url
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The restaurant key is read from the database on the background thread.
			params.add(new BasicNameValuePair("NAME", db.getCRestDetails(1)));
			
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(uf.url("rest_ratings"),
					"GET", params);

			try {
				// Checking for SUCCESS TAG
				success = json.getInt(TAG_SUCCESS);

				// Any success value other than 1 leaves the list empty.
				if (success == 1) {
					
					// ratings found
					// Getting Array of ratings
					com = json.getJSONArray(TAG_RATINGS);

					// looping through all ratings
					for (int i = 0; i < com.length(); i++) {
						JSONObject c = com.getJSONObject(i);

						// Storing each json item in variable
						String name = c.getString(TAG_NAME);
						String comm = c.getString(TAG_COMM);
						String date = c.getString(TAG_DATE);

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_NAME, name);
						map.put(TAG_COMM, comm);
						map.put(TAG_DATE, date);

						// adding HashList to ArrayList
						ratingsList.add(map);
					}
				}
				
			} catch (JSONException e) {
				success = 0;
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			if(pDialog!=null) {
		    	  pDialog.dismiss(); 
		    	  pDialog=null;
			}

			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				public void run() {
					// Keys and view ids pair by position: name, comment, date.
					ListAdapter adapter = new SimpleAdapter(RestaurantRatings.this, ratingsList, R.layout.list_ratings,
				             new String[] { TAG_NAME, TAG_COMM, TAG_DATE},
				             new int[] { R.id.tvName, R.id.tvComm, R.id.tvDate });
					// updating listview
					setListAdapter(adapter);
				}
			});
		}
	}
}
