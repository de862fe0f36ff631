/*
 * Shows details about the current restaurant as a list. onCreate puts the restaurant's display
 * name from the local database into the title and starts LoadInfo only when a network is
 * available. LoadInfo sends the restaurant's name to the "about" endpoint in the background. It
 * turns each object of the returned "about" array into a six-string map in aboutList, then binds
 * that list to the ListView through a SimpleAdapter once loading ends.
 */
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
import library.NetworkHandler;
import library.UserFunctions;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutRest extends ListActivity {

	// Product db - comanda mea
	DatabaseHandler db;

	// Progress Dialog
	private ProgressDialog pDialog;

	// Creating JSON Parser object
	JSONParser jParser = new JSONParser();

	UserFunctions uf = new UserFunctions();

	ArrayList<HashMap<String, String>> aboutList;

	/**
	 * TAG_ABOUT selects the endpoint through uf.url, while TAG_ABOUT_JSON, with the same text,
	 * names both the response array and a field inside each of its objects.
	 */
	private static final String TAG_ABOUT = "about";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_ABOUT_JSON = "about";
	/**
	 * Each key below is at once the JSON field name, the map key and the adapter's "from" name, so
	 * a change must hold for all three.
	 */
	private static final String TAG_ADDRESS = "address";
	private static final String TAG_FANCY = "fancy";
	private static final String TAG_MIN_CMD = "min_cmd";
	private static final String TAG_DELIVERY_TIME = "delivery_time";
	private static final String TAG_TAXA = "taxa";

	// products array JSONArray
	JSONArray one_about = null;

	TextView current_rest;
	TextView my_cat;
	TextView my_zone;
	Button back;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_about_rest);

		NetworkHandler nh = new NetworkHandler(this);

		// Without a network only the layout appears: db stays null, the back button gets no
		// listener and nothing is loaded.
		if (nh.isNetworkAvailable()) {

			db = new DatabaseHandler(this);

			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvTitle.setText("Despre " + db.getCRestDetails(2));

			back = (Button) findViewById(R.id.bBack);
			back.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					AboutRest.this.finish();
				}
			});

			// Hashmap for ListView
			aboutList = new ArrayList<HashMap<String, String>>();

			// Loading restaurant info in background thread
			new LoadInfo().execute();
		}
	}

	// Clasa pt luarea elementelor restaurantului
	class LoadInfo extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is the activity's field, shared with onPostExecute, which dismisses it; it
			// cannot be cancelled, so the user waits for the load to end.
			pDialog = new ProgressDialog(AboutRest.this);
			pDialog.setMessage("Va rugam asteptati ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// The detail at index 1 is sent as NAME, while the title used index 2; db was set in
			// onCreate before the task started.
			params.add(new BasicNameValuePair("NAME", db.getCRestDetails(1)));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(uf.url(TAG_ABOUT), "GET",
					params);

			try {
				int success = json.getInt(TAG_SUCCESS);

				// Only success == 1 fills the list; any other value leaves aboutList empty and the
				// list shows no rows. A JSONException ends parsing but keeps the rows added before
				// it.
				if (success == 1) {
					// Getting array of restaurant info
					one_about = json.getJSONArray(TAG_ABOUT_JSON);

					// One map per array object, in array order, so a two-object array gives two
					// list rows.
					for (int i = 0; i < one_about.length(); i++) {

						JSONObject c = one_about.getJSONObject(i);

						// Storing each json item in variable
						String about = c.getString(TAG_ABOUT_JSON);
						String address = c.getString(TAG_ADDRESS);
						String fancy = c.getString(TAG_FANCY);
						String min_cmd = c.getString(TAG_MIN_CMD);
						String delivery_time = c.getString(TAG_DELIVERY_TIME);
						String taxa = c.getString(TAG_TAXA);

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_ABOUT_JSON, about);
						map.put(TAG_ADDRESS, address);
						map.put(TAG_FANCY, fancy);
						map.put(TAG_MIN_CMD, min_cmd);
						map.put(TAG_DELIVERY_TIME, delivery_time);
						map.put(TAG_TAXA, taxa);

						// adding HashList to ArrayList
						aboutList.add(map);
					}
				}
			} catch (JSONException e) {
			}

			return null;
		}

		// After completing background task Dismiss the progress dialog
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			try {
				// Setting the field to null after dismissing prevents a second dismiss of the same
				// dialog; if dismiss throws, the reference is still dropped.
				if (pDialog != null) {
					pDialog.dismiss();
					pDialog = null;
				}
			} catch (Exception e) {
				pDialog = null;
			}
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				// The six keys map in order onto the six views of list_about_one_rest, so both
				// arrays must keep the same length and order.
				@Override
				public void run() {
					/**
					 * Updating parsed JSON data into ListView
					 * */
					ListAdapter adapter = new SimpleAdapter(AboutRest.this,
							aboutList, R.layout.list_about_one_rest,
							new String[] { TAG_ABOUT_JSON, TAG_ADDRESS,
									TAG_FANCY, TAG_MIN_CMD, TAG_DELIVERY_TIME,
									TAG_TAXA },
							new int[] { R.id.about_about, R.id.address_about,
									R.id.fancy_about, R.id.min_cmd_about,
									R.id.delivery_time_about, R.id.taxa_about });
					// updating listview
					setListAdapter(adapter);
				}
			});
		}
	}
}
