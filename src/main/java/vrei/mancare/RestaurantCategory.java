package vrei.mancare;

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
import android.widget.RelativeLayout;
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
 * Lists the products of the category passed in the "category" extra. Tapping a row adds one unit
 * to the cart and raises the running total shown at the top.
 */
public class RestaurantCategory extends ListActivity {
	
	JSONParser jParser = new JSONParser();
	ArrayList<HashMap<String, String>> productsList;
	JSONArray one_cat = null;
	DatabaseHandler db;
	UserFunctions uf = new UserFunctions();
	NetworkHandler nh;
	TextView title, total;
	Button cart, back, proceed_cmd;
	String category, rest_name, current, min_cmd, sum, name, cart_text, cart_extra, zone;
	Res res;
	float total_cart, min_amount, cart_amount;
	
	// single order JSON node names
	private static final String TAG_SUCCESS = "success";
	private static final String TAG_CATEGORY = "category";
	private static final String TAG_ID = "id";
	private static final String TAG_PROD_NAME = "prod_name";
	private static final String TAG_PROD_PRICE = "prod_price";
	private static final String TAG_PROD_COMP = "prod_comp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        nh = new NetworkHandler(this);
    	// Without a network nothing below runs: no layout is set, no listeners are attached and no
    	// list is loaded.
    	if(nh.isNetworkAvailable()){
    		setContentView(R.layout.layout_rest_cat);
    		
    		db = new DatabaseHandler(this);
            res = new Res(this);
            
	        rest_name = db.getCRestDetails(1);
	        current = db.getCRestDetails(2);
	        
	        // getting intent data
	        Intent in = getIntent();
	        
	        // category name 
			category = in.getStringExtra(TAG_CATEGORY);
	        title = (TextView) findViewById(R.id.tvTitle);
			title.setText(category.toString());
			
			back = (Button) findViewById(R.id.bBack);
	        back.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					finish();
				}
	        });
	        
	        cart = (Button) findViewById(R.id.bCart);
	        cart.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), Cart.class);
					startActivity(i);
				}
			});
	        
	        proceed_cmd = (Button) findViewById(R.id.bProceedCmd);
	        proceed_cmd.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					isGreen();
				}
			});
	        
	        // Hashmap for ListView
			productsList = new ArrayList<HashMap<String, String>>();

			// Loading products in Background Thread
			new LoadAll().execute();

			// Get listview
			ListView lv = getListView();

			// on selecting single product, add it to the cart
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// The price is read back from the row's displayed text, so "12.50 RON" becomes
					// 12.5. The list binding of prod_price must keep that format.
					String prod_price = ((TextView) view.findViewById(R.id.prod_price)).getText().toString();
					prod_price = prod_price.substring(0, prod_price.indexOf('R')-1);
					
					String prod = ((TextView) view.findViewById(R.id.prod_name)).getText().toString();
					
					float price = Float.parseFloat(prod_price);
					total_cart += price;
					// This uses float's own formatting, so 25 plus 12.5 shows as "37.5 RON".
					total.setText(total_cart + " RON");
					
					// store the product in the cart table
					addItems(prod, price);
					
					// automatic display the proceed button
					proceed();
				}
			});
    	}
	}
	
	public void onBackPressed() {
		finish();
	}
	
	/**
	 * Back from the cart, whose + and - change it, the total is read again.
	 */
	protected void onResume() {
		super.onResume();
		// Offline, onCreate set no layout and no db, so there is nothing to check.
		if (db != null) checkPrice();
	}
	
	void checkPrice(){
		// check cart total
		cart_extra = db.getCartTotal();
		
		total = (TextView) findViewById(R.id.tvTotalCartItems);
		total.setText(cart_extra);
		
		// get min order from database
		min_cmd = db.getCRestDetails(4).substring(0, db.getCRestDetails(4).indexOf('R')-1); 
		
		cart_text = cart_extra.substring(0, cart_extra.indexOf('R')-1);
		
		// convert the strings
		cart_amount = Float.parseFloat(cart_text);
		min_amount = Float.parseFloat(min_cmd);
		
		// Only the exact text "0.00 RON" counts as an empty cart, which hides the proceed bar.
		// Any other text uses the parsed amount and shows the proceed bar right away.
		if(cart_extra.equals("0.00 RON")){
			total_cart = 0;
			proceed();
		}
		else{
			total_cart = cart_amount;
			proceed();
		}
	}
	
	/**
	 * Reveals the proceed bar only while the total is above zero. The button turns green at or
	 * above the minimum order and stays in link style below it.
	 */
	void proceed(){
		
     	if(total_cart>0){
     		RelativeLayout ll = (RelativeLayout) findViewById(R.id.llProceedCmd);
            ll.setVisibility(RelativeLayout.VISIBLE);
            
            Button goCmd = (Button) findViewById(R.id.bProceedCmd);
            
            if(total_cart >= min_amount){
            	goCmd.setBackgroundResource(R.drawable.selector_button_green);
            }
            else goCmd.setBackgroundResource(R.drawable.selector_button_link);
     	}
     	else findViewById(R.id.llProceedCmd).setVisibility(View.GONE);
		
	}
	
	/**
	 * Opens the cart only when the minimum order is reached. Otherwise it alerts with the current
	 * total and the minimum.
	 */
	void isGreen(){
		
		if(total_cart >= min_amount){
			Intent i = new Intent(getApplicationContext(), Cart.class);
			startActivity(i);
		}
		else{
			res.alert_min_cmd(total_cart, min_amount);
		}
	}
	
	
	/**
	 * Makes sure the cart table exists before looking up the item. Items are matched by name, so a
	 * repeat tap raises the stored quantity by one instead of adding a second row.
	 */
	void addItems(String name, float price){
		
		db.createCartTable();
		
		// cautam sa vedem daca produsul exista in cos
		// in caz afirmativ, marim numarul de produse in cos
		if(db.itemExists(name)){
			
			int qty = Integer.parseInt(db.getItemInfo(name, 2)) + 1;
			
			db.updateItem(name, qty);
		}
		else{ // altfel, dam produsul la cos
			
			db.addItem(name, 1, price);
		}
		
		Toast.makeText(this, "Produs adaugat in cos", Toast.LENGTH_SHORT).show();
		
	}

	/**
	 * 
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
			pDialog = new ProgressDialog(RestaurantCategory.this);
			pDialog.setMessage("Va rugam asteptati...");
			pDialog.setIndeterminate(false);
			// Not cancelable, so the screen stays blocked until the list arrives.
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
			params.add(new BasicNameValuePair("NAME", rest_name));
			params.add(new BasicNameValuePair("cat", category));
			
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(uf.url("cat"),
					"GET", params);

			try {
				// Checking for SUCCESS TAG
				success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					
					// products found
					// Getting Array of Products
					one_cat = json.getJSONArray(TAG_CATEGORY);

					// looping through All Products
					for (int i = 0; i < one_cat.length(); i++) {
						JSONObject c = one_cat.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString(TAG_ID);
						String prod_name = c.getString(TAG_PROD_NAME);
						String prod_price = c.getString(TAG_PROD_PRICE);
						String prod_comp = c.getString(TAG_PROD_COMP);

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_ID, id);
						map.put(TAG_PROD_NAME, prod_name);
						map.put(TAG_PROD_PRICE, prod_price);
						map.put(TAG_PROD_COMP, prod_comp);

						// adding HashList to ArrayList
						productsList.add(map);
					}
				}
				
			} catch (JSONException e) {
				// Rows already added before a JSON error stay in the list and are still shown.
				success = 0;
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// Dismissing can throw if the activity's window is already gone. The error is
			// swallowed and the reference is cleared either way.
			try {
			      if(pDialog!=null) {
			    	  pDialog.dismiss(); 
			    	  pDialog=null;
			      }
			}
			catch(Exception e) {	
				pDialog=null;
			}

			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				public void run() {
					// Keys and view ids pair by position: id, prod_name, prod_price, prod_comp.
					// The row click handler reads the prod_name and prod_price views, so these
					// bindings feed the cart.
					ListAdapter adapter = new SimpleAdapter(RestaurantCategory.this, productsList, R.layout.list_one_cat_menu,
				             new String[] { TAG_ID, TAG_PROD_NAME, TAG_PROD_PRICE, TAG_PROD_COMP},
				             new int[] { R.id.id, R.id.prod_name, R.id.prod_price, R.id.prod_comp});
					// updating listview
					setListAdapter(adapter);
				}
			});
		}
	}  	
}
