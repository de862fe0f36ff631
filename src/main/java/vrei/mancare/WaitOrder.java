package vrei.mancare;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import library.DatabaseHandler;
import library.JSONParser;
import library.NetworkHandler;
import library.Res;
import library.UserFunctions;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks periodically whether the restaurant accepted the order.
 * 
 * TIMER 5minutes=300000 / 15 seconds=15000
 */
public class WaitOrder extends Activity {

	// JSON Node names
	private static final String TAG_ID = "id";
	private static final String TAG_STATUS_CMD = "status_cmd";
	private static final String TAG_STATUS = "status";
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_STATUS_ID = "status_id";
	TextView statusOrder;
	Button cancel, back, all;
	MediaPlayer mp;
	Res res;
	NetworkHandler nh;
	DatabaseHandler db;
	String status_cmd;
	String who;
	String cmdID = "";
	String from_who;
	// JSONParser
	JSONParser jParser = new JSONParser();
	JSONArray status_of_command = null;
	/**
	 * Once true, the status loop stops rescheduling itself and the back key no longer asks for
	 * confirmation.
	 */
	public boolean answer = false;
	TextView title;
	
	// check the order status every 15 seconds until an answer arrives
	Handler handler = new Handler();
	/**
	 * Each run checks the status and schedules the next run, so polling continues every 15 seconds
	 * until answer becomes true or the screen is destroyed.
	 */
	Runnable runnable = new Runnable() {
		public void run() {
			if (!answer) {
				checkStatus();
			}
		}
	};
	/**
	 * Milliseconds of waiting, counted in steps of 15000, one per status check.
	 */
	long limit = 0;
	UserFunctions uf = new UserFunctions();
	
	// after 5 minutes without an answer the order is cancelled
	private void checkStatus() {
		new CheckStatus().execute();

		// The next check is scheduled before the timeout test. Polling stops when answer is set,
		// which cancelOrder does once the cancel request reached the server, or at onDestroy.
		handler.postDelayed(runnable, 15000);

		limit += 15000;
		// The first call brings limit to 15000. The 21st call brings it to 315000, so the cancel
		// is sent about 300 seconds after the first check.
		if (limit > 300000) {
			// cmdID holds the order id from the latest successful status check.
			new CancelOrder().execute(cmdID);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_wait_order);

		// the back key uses res, so it exists even offline
		res = new Res(this);
		// get network handler
		this.nh = new NetworkHandler(this);
		if (nh.isNetworkAvailable()) {
			db = new DatabaseHandler(this);
			// flag
			who = this.getIntent().getStringExtra("who").toString();

			// from_who is read from the database
			from_who = db.getCRestDetails(1);
			statusOrder = (TextView) findViewById(R.id.tvStatusOrder);
			title = (TextView) findViewById(R.id.tvTitle);
			title.setText(db.getCRestDetails(2));
			back = (Button) findViewById(R.id.bBack);
			back.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!answer) {
						res.confirm(
								getResources().getString(R.string.alert_leaving),
								"leaving");
					} else {
						res.leaving();
					}

				}
			});
			cancel = (Button) findViewById(R.id.bCancel);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// dialog do you want to cancel your order?
					res.confirm(
							getResources().getString(R.string.alert_cancel),
							"cancel-order" + cmdID);
				}
			});
			all = (Button) findViewById(R.id.bAll);
			all.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(WaitOrder.this, Restaurants.class);
					startActivity(i);
					// define the new starting point
					WaitOrder.this.finish();
				}
			});

			// Starts the loop at once instead of waiting for the first 15 seconds.
			runnable.run();
		}
	}

	@Override
	public void onBackPressed() {
		if (!answer) {
			res.confirm(getResources().getString(R.string.alert_leaving),
					"leaving");
		} else {
			res.leaving();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the screen is gone: no more status checks, nor the cancel after 5 minutes
		handler.removeCallbacks(runnable);
	}

	/**
	 * Shows the order as cancelled and stops the status checks
	 */
	private void cancelOrder() {
		// Setting answer stops the polling loop. The cancel button is then replaced by the button
		// that opens the restaurant list.
		statusOrder.setTextColor(getResources().getColor(R.color.red));
		answer = true;
		cancel.setVisibility(View.GONE);
		all.setVisibility(View.VISIBLE);
	}

	/**
	 * Sends the cancel request for an order to the server
	 */
	class CancelOrder extends AsyncTask<String, Integer, Double> {
		private ProgressDialog pDialog = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(WaitOrder.this);
			pDialog.setMessage("Va rugam asteptati...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Returns null when the request did not reach the server; onPostExecute then leaves the
		 * order waiting, and the next status check sends the cancel again.
		 */
		@SuppressWarnings("deprecation")
		@Override
		protected Double doInBackground(String... args) {
			// create HttpClient
			HttpClient httpclient = new DefaultHttpClient();

			// create new HTTP POST
			HttpPost httppost = new HttpPost(uf.url("cancel"));

			try {
				// Add your data
				List<BasicNameValuePair> order = new ArrayList<BasicNameValuePair>(2);
				// The order id must be passed as the first argument to execute.
				order.add(new BasicNameValuePair("id", args[0]));
				order.add(new BasicNameValuePair("tag", "//VREIMANCARE"));
				httppost.setEntity(new UrlEncodedFormEntity(order));

				// Execute HTTP Post Request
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
		protected void onPostExecute(Double result) {
			super.onPostExecute(result);
			// dismiss the dialog once done
			try {
				if (pDialog != null) {
					pDialog.dismiss();
					pDialog = null;
				}
			} catch (Exception e) {
				pDialog = null;
			}
			if (result == null) return;
			
			runOnUiThread(new Runnable() {
				public void run() {
					cancelOrder();
					statusOrder.setText("Comanda dvs. a fost refuzata !");
				}
			});
		}
	}

	/**
	 * Each check shows a modal progress dialog, so the screen is blocked briefly every 15 seconds.
	 */
	class CheckStatus extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog = null;
		int status_id = 0;
		int success = 0;

		/**
		 * Before starting background thread Show Progress Dialog
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pDialog = new ProgressDialog(WaitOrder.this);
			pDialog.setMessage("Va rugam asteptati...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting the order status from url
		 * */
		protected String doInBackground(String... args) {

			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			params.add(new BasicNameValuePair("who", who));
			params.add(new BasicNameValuePair("from_who", from_who));

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(uf.url("wait"), "GET", params);

			try {
				// Checking for SUCCESS TAG
				success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					// Getting Array of statuses
					status_of_command = json.getJSONArray(TAG_STATUS);

					// looping through all statuses
					for (int i = 0; i < status_of_command.length(); i++) {
						JSONObject c = status_of_command.getJSONObject(i);
						// Storing each json item in variable
						status_cmd = c.getString(TAG_STATUS_CMD);
						status_id = Integer.parseInt(c.getString(TAG_STATUS_ID));
						cmdID = c.getString(TAG_ID);
					}
				} else {
					// validation not ok
				}
			} catch (JSONException e) {
				success = 0;
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog **
		 * */
		protected void onPostExecute(String file_url) {
			// dismiss the dialog once done
			try {
				if (pDialog != null) {
					pDialog.dismiss();
					pDialog = null;
				}
			} catch (Exception e) {
				pDialog = null;
			}
			runOnUiThread(new Runnable() {
				public void run() {
					// A status_id of 0 means no usable status arrived, and the screen is left
					// unchanged.
					if (status_id != 0) {
						// While the order is pending, the warning sound plays on every check.
						if (status_id == 1) {//pending
							statusOrder.setTextColor(getResources().getColor(R.color.color555));
							// the player of the previous check is done with
							if (mp != null) mp.release();
							mp = MediaPlayer.create(getApplicationContext(),
									R.raw.warning);
							mp.start();
							//sound like a warning
						} else if (status_id == 2) {//accepted
							statusOrder.setTextColor(getResources().getColor(R.color.green));
							answer = true;
							if (mp != null) mp.release();
							mp = MediaPlayer.create(getApplicationContext(),
									R.raw.accepted);
							mp.start();
							//done the cancel button is invisible
							cancel.setVisibility(View.GONE);
						} else if (status_id == 3 || status_id == 4) {//cancel && rejected <=> cancel
							cancelOrder();
						}
						// The displayed text is the status text sent by the server, not a local
						// message.
						statusOrder.setText(status_cmd);
					}
				}
			});

		}

	}

}
