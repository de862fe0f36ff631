package vrei.mancare;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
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
 * Shows the current restaurant's stored details and its menu categories. Tapping a category opens
 * RestaurantCategory for it.
 */
public class RestaurantMenu extends ListActivity {
	
	JSONParser jParser = new JSONParser();
	ArrayList<HashMap<String, String>> categoriesList; // Hashmap for ListView
	JSONArray menu = null;
	DatabaseHandler db;
	UserFunctions uf = new UserFunctions();
	NetworkHandler nh;
	String pid, current_cart_total, cart_sum;
	TextView full_name, fancy, min_command, taxa, title, program;
	float cart_amount, current_min_cmd;
	Res res;
	Button about, proceed_cmd;
	ImageView rest_logo, ratings;

	// single menu JSON node names
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_MENU = "menu";
	private static final String TAG_PROD_CAT = "prod_cat";
	
	TextView cart_total;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nh = new NetworkHandler(this);
		// Without a network no layout is set and nothing below runs.
		if(nh.isNetworkAvailable()){
			setContentView(R.layout.layout_rest_menu);

			db = new DatabaseHandler(this);
			res = new Res(this);
			
			// The cart table must exist before checkPrice reads the cart total.
			db.createCartTable();
			
			// get rest_id from database
			pid = db.getCRestDetails(1);
			
			// BRANDING THE HEADER
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			tvTitle.setText("Meniu " + db.getCRestDetails(2));
			
			Button back = (Button) findViewById(R.id.bBack);
			back.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					warning_cart();
				}
			});
			
			Button cart = (Button) findViewById(R.id.bCart);
	        cart.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), Cart.class);
					startActivity(i);
				}
			});

			full_name = (TextView) findViewById(R.id.full_name);
			full_name.setText(db.getCRestDetails(2));
			
			fancy = (TextView) findViewById(R.id.fancy);
			fancy.setText(db.getCRestDetails(3));
						
			min_command = (TextView) findViewById(R.id.min_cmd);
			min_command.setText(db.getCRestDetails(4));
			
			taxa = (TextView) findViewById(R.id.taxa);
			taxa.setText(db.getCRestDetails(5));
			
			program = (TextView) findViewById(R.id.tvProgram);
			program.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					dialog_program();
				}
			});
			
			cart_total = (TextView) findViewById(R.id.tvTotalCartItems);
            checkPrice();
			
            about = (Button) findViewById(R.id.bAbout);
            about.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), AboutRest.class);
					startActivity(i);
				}
            });
            
    		proceed_cmd = (Button) findViewById(R.id.bProceedCmd);
            proceed_cmd.setOnClickListener(new View.OnClickListener() {
 				
 				public void onClick(View v) {
 					isGreen();
 				}
 			});
            
			rest_logo = (ImageView) findViewById(R.id.rest_logo);
			
			ratings = (ImageView) findViewById(R.id.stars);
			ratings.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					startActivity(new Intent(RestaurantMenu.this, RestaurantRatings.class));
				}
			});
			
			// load logo in an separate AsyncTask
			new LoadLogo().execute("http://vreimancare.example/res/images/rest_logo/"+ pid + ".png");
			
			// The wrapper background is set at once. The downloaded bitmap is drawn over it when
			// LoadLogo finishes.
			rest_logo.setBackgroundResource(R.drawable.logo_wrapper);
			
			// Hashmap for ListView
			categoriesList = new ArrayList<HashMap<String, String>>();
			
			// Loading products in Background Thread
			new LoadAll().execute();
			
			// Get listview
			ListView lv = getListView();
			
			// on selecting single product, launch RestaurantCategory activity
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
                 	
					Intent in = new Intent(getApplicationContext(), RestaurantCategory.class);
					
					String menu = ((TextView) view.findViewById(R.id.prod_cat)).getText().toString();
					
					// sending data to the next activity
					in.putExtra("category", menu);
					// The extra key "category" must match the key RestaurantCategory reads.
					startActivity(in);
				}
			});
			
			// check for preorder / takeaway only
			if(db.getCRestDetails(7).equals("preorder")){
				res.error(getResources().getString(R.string.preorder));
			}
			else if(db.getCRestDetails(6).equals("t")){
				res.error(getResources().getString(R.string.only_takeaway));
			}
			
		}
	}
	
	private void dialog_program(){
		
		Dialog d = new Dialog(this);
    	
    	d.setContentView(R.layout.dialog_program);
    	
    	//set the title
    	d.setTitle("Orar");
    	
    	// set the dialog to cancelable on the outside
    	d.setCanceledOnTouchOutside(true);
    	
    	// show the opening hours
    	TextView tv = (TextView) d.findViewById(R.id.tvProgram);
    	tv.setText(db.getCRestDetails(11));

    	// display it
    	d.show();
	}
	
	/**
	 * Here an empty string marks an empty cart, and it zeroes both amounts. Otherwise "25.00 RON"
	 * parses to 25.0, the minimum order is parsed the same way, and the proceed bar is updated.
	 */
	private void checkPrice(){
		
		cart_sum = db.getCartTotal();
    	
    	// check if cart has items
    	if(cart_sum.length() > 0){
    		
    		// display cart total
    		cart_total.setText(cart_sum);
   			
       		current_cart_total = cart_sum.substring(0, cart_sum.indexOf('R')-1);
       		
       		String current_rest_min_cmd = db.getCRestDetails(4).substring(0, db.getCRestDetails(4).indexOf('R')-1);
       		
       		cart_amount = Float.parseFloat(current_cart_total);
       		current_min_cmd = Float.parseFloat(current_rest_min_cmd);
       		
    		// show bottom bar for proceed_cmd
       		proceed();
    	}
    	else{
    		cart_amount = 0;
    		current_min_cmd = 0;
    	}
    	
    	cart_total.setText(db.getCartTotal());
	}
	
	/**
	 * Runs again on every return to this screen, for example after Cart, so the total and the
	 * proceed bar reflect changes made elsewhere.
	 */
	protected void onResume() {
		super.onResume();
		// Offline, onCreate set no layout and no db, so there is nothing to check.
		if (db != null) checkPrice();
	}
	
	public void onBackPressed() {
		warning_cart();
	}
	
	/**
	 * Shared by the back button and the back key. A non-empty cart asks for confirmation with the
	 * "leaving" tag; an empty one just finishes.
	 */
	void warning_cart(){
		
		if(cart_amount > 0){
			res.confirm(getResources().getString(R.string.alert_cart), "leaving");
		}
		else finish();
	}
	
	/**
	 * Shows the proceed bar only when the cart holds something, and hides it again for an empty
	 * one. It is green at or above the minimum order and link-styled below.
	 */
	void proceed(){
		
     	if(cart_amount > 0){
     		RelativeLayout ll = (RelativeLayout) findViewById(R.id.llProceedCmd);
            ll.setVisibility(RelativeLayout.VISIBLE);
            
            Button goCmd = (Button) findViewById(R.id.bProceedCmd);
            
            if(cart_amount >= current_min_cmd){
            	goCmd.setBackgroundResource(R.drawable.selector_button_green);
            }
            else goCmd.setBackgroundResource(R.drawable.selector_button_link);
     	}
     	else findViewById(R.id.llProceedCmd).setVisibility(View.GONE);
		
	}
	
	void isGreen(){
		
		if(cart_amount >= current_min_cmd){
			Intent i = new Intent(getApplicationContext(), Cart.class);
			startActivity(i);
		}
		else{
			res.alert_min_cmd(cart_amount, current_min_cmd);
		}
	}
	
	
	/**
	 * Background Async Task to Load all product by making HTTP Request
	 * */
	class LoadAll extends AsyncTask<String, String, String> {

		private ProgressDialog pDialog = null;
		private int success = 0;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(RestaurantMenu.this);
			pDialog.setMessage("Va rugam asteptati ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting All products from url
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("NAME", pid));
			
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(uf.url("rest_menu"),
					"GET", params);

			try {
				// Checking for SUCCESS TAG
				success = json.getInt(TAG_SUCCESS);
				

				if (success == 1) {
					
					// products found
					// Getting Array of Products
					menu = json.getJSONArray(TAG_MENU);

					// looping through All Products
					for (int i = 0; i < menu.length(); i++) {
						JSONObject c = menu.getJSONObject(i);

						// Storing each json item in variable
						String prod_cat = c.getString(TAG_PROD_CAT);
						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_PROD_CAT, prod_cat);

						// adding HashList to ArrayList
						categoriesList.add(map);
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
					ListAdapter adapter = new SimpleAdapter(RestaurantMenu.this, categoriesList, R.layout.list_rest_menu,
				             new String[] { TAG_PROD_CAT},
				             new int[] { R.id.prod_cat });
					// updating listview
					setListAdapter(adapter);
				}
			});
		}
	}

	// AsyncTask to download and show logo of resto
	private class LoadLogo extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap map = null;
			// Every URL is downloaded, but only the last bitmap is returned.
			for (String url : urls) {
				map = downloadImage(url);
			}
			return map;
		}

// Sets the Bitmap returned by doInBackground
		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed download gives null here, which leaves the view with no image over its
			// background.
			rest_logo.setImageBitmap(result);
		}

//Creates Bitmap from InputStream and returns it
		private Bitmap downloadImage(String url) {
			Bitmap bitmap = null;
			InputStream stream = null;
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			// A sample size of 1 decodes the logo at full resolution.
			bmOptions.inSampleSize = 1;

			try {
				stream = getHttpConnection(url);
				bitmap = BitmapFactory.decodeStream(stream, null, bmOptions);
				if (stream != null) {
					stream.close();
				}
			} catch (IOException e1) {
			}
			return bitmap;
		}

// Makes HttpURLConnection and returns InputStream
		private InputStream getHttpConnection(String urlString) throws IOException {
			InputStream stream = null;
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			
			try{
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.setRequestMethod("GET");
				httpConnection.connect();

				// Only a 200 response yields a stream. Otherwise the connection is closed and null
				// is returned, and decodeStream gives back a null bitmap for it.
				if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					stream = httpConnection.getInputStream();
				}
				else httpConnection.disconnect();
				
			}
			catch(Exception ex){
				
			}
			
			return stream;
		}
	}
	
}
