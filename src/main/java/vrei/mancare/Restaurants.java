package vrei.mancare;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import library.DatabaseHandler;
import library.JSONParser;
import library.NetworkHandler;
import library.Res;
import library.UserFunctions;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the restaurants for the street stored in the local database. Changing the sort order or
 * the filter reloads the list from the server.
 */
public class Restaurants extends ListActivity {
	// JSON Node names
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_RESTAURANTS = "restaurants";
	private static final String TAG_NAME = "name";
	private static final String TAG_FULLNAME = "full_name";
	private static final String TAG_FANCY = "fancy";
	private static final String TAG_MIN_CMD = "min_cmd";
	private static final String TAG_TAXA = "taxa";
	private static final String TAG_DELIVERY_TIME = "delivery_time";
	private static final String TAG_STATUS = "status";
	private static final String TAG_KM = "km";
	private static final String TAG_DT = "dt";
	private static final String TAG_ADDRESS = "address";
	private static final String TAG_PROGRAM = "program";
	NetworkHandler nh;
	// restaurants JSONArray
	JSONParser jParser = new JSONParser();
	JSONArray restaurants = null;
	Res res;
	// restaurants list
	ArrayList<HashMap<String, String>> restaurantsList;
	DatabaseHandler db;
	Dialog d = null;
	String getStreet = "";
	TextView totalRests;
	String order;
	String filter;
	TextView tvStatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.nh = new NetworkHandler(this);
		// onResume and the back key use db and res, so they exist even offline.
		db = new DatabaseHandler(this);
		res = new Res(this);
		// Everything below runs only when a network is available. Otherwise no content view is set
		// and the other fields are not initialised.
		if (nh.isNetworkAvailable()) {
			setContentView(R.layout.layout_restaurants);
			// The cart and fancy tables are cleared every time this screen is created. LoadAll
			// refills the fancy table from the server response.
			db.dropTable("cart");
			db.dropTable("fancy");
			db.createTrashTable();
			getStreet = db.getTrash();
			order = "Distanta";
			filter = "toate";
			// The filter dialog builds its choices from the fancy table, so the initial filter
			// value is stored here as one of the choices.
			db.addFancy(filter);// adaugam ca stim la refresh ce pregatiri sa
								// facem
			totalRests = (TextView) findViewById(R.id.total_of_rest);
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvTitle.setText("Zona : " + getStreet);
			Button back = (Button) findViewById(R.id.bBack);
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					res.leaving();
				}
			});

			tvStatus = (TextView) findViewById(R.id.tvStatus);// set the
																// status
																// of the
																// filter
																// and
																// order

			Button bOrder = (Button) findViewById(R.id.bOrder);
			Button bFilter = (Button) findViewById(R.id.bFilter);

			bOrder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog_order();
				}
			});

			bFilter.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog_filter();
				}
			});

			Button account = (Button) findViewById(R.id.bAccount);
			account.setText(getResources().getString(R.string.login));

			UserFunctions uf = new UserFunctions();
			final boolean logged = uf.isUserLoggedIn(getApplicationContext());
			if (logged) {
				account.setText(getResources().getString(R.string.my_account));
			}
			account.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!logged) {
						res.login_dialog();
					} else {
						Intent my_account = new Intent(getApplicationContext(),
								MyAccount.class);
						startActivity(my_account);
					}
				}
			});

			// Hashmap for ListView
			restaurantsList = new ArrayList<HashMap<String, String>>();

			// Loading restaurants in Background Thread
			new LoadAll().execute(getStreet);

			// Get listview
			ListView lv = getListView();

			// on selecting a restaurant, open its menu
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// Every value is read back from the row's TextViews. Each id used here must
				// therefore be bound in the LoadAll adapter, or the value arrives empty.
				@SuppressWarnings("deprecation")
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// getting values from selected ListItem
					String name = ((TextView) view.findViewById(R.id.id))
							.getText().toString();
					String fn = ((TextView) view.findViewById(R.id.full_name))
							.getText().toString();
					String fancy = ((TextView) view.findViewById(R.id.fancy))
							.getText().toString();
					String min_cmd = ((TextView) view.findViewById(R.id.min_cmd))
							.getText().toString();
					String fee = ((TextView) view.findViewById(R.id.taxa))
							.getText().toString();
					String dt = ((TextView) view.findViewById(R.id.dt))
							.getText().toString();
					String status = ((TextView) view
							.findViewById(R.id.rest_status)).getText()
							.toString();
					String km = ((TextView) view.findViewById(R.id.km))
							.getText().toString();
					String delivery_time = ((TextView) view
							.findViewById(R.id.delivery_time)).getText()
							.toString();
					String program = ((TextView) view
							.findViewById(R.id.program)).getText()
							.toString();
					String address = ((TextView) view
							.findViewById(R.id.address)).getText()
							.toString();
					// add info in the cache table from the SQL,for the new menu
					db.cRest(name, fn, fancy, min_cmd, fee, status, dt, km,
							delivery_time, address, program);
					// starting new activity
					Intent i = new Intent(getApplicationContext(),
							RestaurantMenu.class);
					// Only the name travels in the intent. The other details reach the menu screen
					// through the cRest cache table written just above.
					i.putExtra("name", name);
					startActivity(i);
				}
			});
		}
	}

	private void dialog_order() {
		final Dialog d = new Dialog(this);
		d.setTitle("Ordonare restaurante");
		d.setContentView(R.layout.dialog_sort);
		d.setCanceledOnTouchOutside(true);
		final RadioGroup rg = (RadioGroup) d.findViewById(R.id.rgOrder);
		Button ok = (Button) d.findViewById(R.id.bSelect);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With nothing checked the dialog just closes, and the current order is kept.
				if (rg.getCheckedRadioButtonId() == -1) {
					// no radio buttons are checked
				} else {
					// one of the radio buttons is checked
					int id = rg.getCheckedRadioButtonId();
					// The checked id is turned into its child RadioButton. That button's visible
					// text becomes the order value sent to the server, for example the default
					// "Distanta".
					View radioButton = rg.findViewById(id);
					int radioId = rg.indexOfChild(radioButton);
					RadioButton btn = (RadioButton) rg.getChildAt(radioId);
					order = (String) btn.getText();
					tvStatus.setText("Sortare : " + order + "\nFiltru : "
							+ filter);
					// refresh
					restaurantsList = new ArrayList<HashMap<String, String>>();
					// restaurantsList was replaced just above because LoadAll only appends to it. The
					// arguments to execute are ignored; the street comes from getStreet.
					new LoadAll().execute();
					
				}
				//close
				d.dismiss();
			}
		});
		d.show();
	}

	private void dialog_filter() {
		final Dialog d = new Dialog(this);
		d.setTitle("Filtrare restaurante");
		d.setCanceledOnTouchOutside(true);
		d.setContentView(R.layout.dialog_choose_fancy);
		
		ListView lv = (ListView) d.findViewById(R.id.lvFancy);
		// These rows come from the fancy table. It holds the initial filter value plus the fancy
		// value of each restaurant added by the last load.
		ArrayList<HashMap<String, String>> fancy = db.getFancy();

		// Adding items to listview
		ListAdapter adapter = new SimpleAdapter(this, fancy, R.layout.list_rest_menu,
				new String[] { "fancy" }, new int[] { R.id.prod_cat });

		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The filter sent to the server is the visible text of the tapped row.
				filter = ((TextView) view.findViewById(R.id.prod_cat)).getText().toString();
				tvStatus.setText("Sortare : " + order + "\nFiltru : "
						+ filter);
				// refresh
				restaurantsList = new ArrayList<HashMap<String, String>>();
				new LoadAll().execute();
				d.dismiss();
			}
		});

		d.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to this screen discards the cart, so items chosen in a previously opened
		// menu do not carry over.
		db.dropTable("cart");
	}

	/**
	 * The dialog cannot be cancelled with the back key; it closes only through its select button.
	 */
	void fancy() {
		final Dialog d = new Dialog(this);
		d.setTitle("Alege specificul restaurantului");
		d.setContentView(R.layout.dialog_choose_fancy);
		d.setCancelable(false);
		Button select = (Button) d.findViewById(R.id.bSelect);
		select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
	}

	void sort() {
		final Dialog d = new Dialog(this);
		d.setTitle("Sortare restaurant dupa :");
		d.setContentView(R.layout.dialog_sort);
		d.setCancelable(false);
		Button select = (Button) d.findViewById(R.id.bSelect);
		select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
			}
		});
		d.show();
	}

	/**
	 * Background Async Task to Load all restaurants by making HTTP Request
	 * */
	class LoadAll extends AsyncTask<String, String, String> {

		/**
		 * count and success belong to one task instance, so every reload starts again from zero.
		 */
		private ProgressDialog pDialog = null;
		private int count = 0;
		private int success = 0;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Restaurants.this);
			pDialog.setMessage("Va rugam asteptati...\n\nCautam pentru dvs. cele mai bune restaurante din zona !");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting all restaurants from url
		 * */
		protected String doInBackground(String... args) {
			UserFunctions uf = new UserFunctions();
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// These four values are read from the activity fields when the task runs. The order
			// and filter therefore reflect the latest dialog choice.
			params.add(new BasicNameValuePair("street", getStreet));
			params.add(new BasicNameValuePair("tag", "//VREIMANCARE"));
			params.add(new BasicNameValuePair("order", order));
			params.add(new BasicNameValuePair("filter", filter));
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(uf.url("rest"), "GET",
					params);

			try {
				// Checking for SUCCESS TAG
				success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					// restaurants found
					// Getting Array of Restaurants
					restaurants = json.getJSONArray(TAG_RESTAURANTS);

					// looping through All Restaurants
					for (int i = 0; i < restaurants.length(); i++) {
						JSONObject c = restaurants.getJSONObject(i);
						count++;
						// Storing each json item in variable
						String name = c.getString(TAG_NAME);
						String full_name = c.getString(TAG_FULLNAME);
						String fancy = c.getString(TAG_FANCY);
						String min_cmd = c.getString(TAG_MIN_CMD);
						String taxa = c.getString(TAG_TAXA);
						String delivery_time = c
								.getString(TAG_DELIVERY_TIME);
						String status = c.getString(TAG_STATUS);
						String km = c.getString(TAG_KM);
						String dt = c.getString(TAG_DT);
						String address = c.getString(TAG_ADDRESS);
						//add program so we can keep track of the program
						String program = c.getString(TAG_PROGRAM);

						// add the fancies to the local database
						db.addFancy(fancy);
						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_NAME, name);
						map.put(TAG_FULLNAME, full_name);
						map.put(TAG_FANCY, fancy);
						map.put(TAG_MIN_CMD, min_cmd);
						map.put(TAG_TAXA, taxa);
						map.put(TAG_DELIVERY_TIME, delivery_time);
						map.put(TAG_STATUS, status);
						map.put(TAG_KM, km);
						map.put(TAG_DT, dt);
						map.put(TAG_ADDRESS, address);
						map.put(TAG_PROGRAM, program);

						// adding HashList to ArrayList
						restaurantsList.add(map);
					}
				}
			} catch (JSONException e) {
				// A missing or malformed key makes the whole load count as failed. The adapter is
				// then left unchanged and the toast is shown instead.
				success = 0;
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String result) {
			// dismiss the dialog after getting all restaurants
			try {
				// The catch keeps a dismiss that fails, for example after the activity's window is
				// gone, from ending the task.
				if (pDialog != null) {
					pDialog.dismiss();
					pDialog = null;
				}
			} catch (Exception e) {
				pDialog = null;
			}
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				public void run() {
					/**
					 * Updating parsed JSON data into ListView
					 * */
					if (success == 1) {
						// The key and id arrays pair up by position. They must keep the same
						// length and order, since onItemClick reads each value back by its id.
						ListAdapter adapter = new SimpleAdapter(Restaurants.this,
								restaurantsList, R.layout.list_rest, new String[] {
										TAG_NAME, TAG_FULLNAME, TAG_FANCY,
										TAG_MIN_CMD, TAG_DELIVERY_TIME, TAG_TAXA,
										TAG_STATUS, TAG_KM, TAG_DT, TAG_ADDRESS, TAG_PROGRAM },
								new int[] { R.id.id, R.id.full_name, R.id.fancy,
										R.id.min_cmd, R.id.delivery_time, R.id.taxa,
										R.id.rest_status, R.id.km, R.id.dt, R.id.address,
										R.id.program});
						// updating listview
						setListAdapter(adapter);
						// Singular text only for exactly one restaurant; 0 and 2 or more use the
						// plural.
						if (count == 1) {
							totalRests.setText(count
									+ " restaurant gasit in zona ta");
						} else {
							totalRests.setText(count
									+ " restaurante gasite in zona ta");
						}
					} else {
						Toast.makeText(Restaurants.this,
								"Nici un restaurant in zona dvs.",
								Toast.LENGTH_LONG).show();
					}
				}
			});

		}
	}

	@Override
	public void onBackPressed() {
		// Back goes through res.leaving instead of simply finishing the activity.
		res.leaving();
	}
}
