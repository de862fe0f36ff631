/*
 * Shows the current user's favourites, fetched from the server, as a tappable list. onCreate reads
 * the "fav" extra, picks the toast text for an empty result, and starts LoadAll with user detail 7
 * and that kind. LoadAll shows a blocking progress dialog, requests the list, turns each JSON
 * entry into one string map in restaurantsList, then binds the list to rows or shows the toast.
 * Tapping a row copies that row's map into the local cache through db.cRest and opens
 * RestaurantMenu with the row's id.
 */
package vrei.mancare;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class Favourite  extends ListActivity{
	
	DatabaseHandler db;
	
	// KEY Strings
	private static final String TAG_ID = "id";
    private static final String TAG_FULLNAME = "fullname";
    private static final String TAG_FAV = "fav";
    private static final String TAG_SUCCESS = "success";
    
    NetworkHandler nh;
    
    Res res;
    
    JSONArray arr = null;
    
    String msg, fav;
    
    /**
     * LoadAll fills this list, and the click handler reads it by position, so a row's position
     * matches its map only because the adapter is built from this same list in the same order.
     */
    ArrayList<HashMap<String, String>> restaurantsList;

    // Creating JSON Parser object
    JSONParser jParser = new JSONParser();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra must be present; "menu" switches the empty-result message, and any other value
        // keeps the restaurant message.
        fav = getIntent().getStringExtra("fav");
        msg = "Nici un restaurant favorit !";
        if (fav.equals("menu")) msg = "Nici un meniu favorit !";
        db = new DatabaseHandler(this);
        setContentView(R.layout.layout_favourite);

        // Hashmap for ListView
        restaurantsList = new ArrayList<HashMap<String, String>>();

        // Loading products in Background Thread
        new LoadAll().execute(db.getUserDetails(7), fav);

        // Get listview
        ListView lv = getListView();	
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// SimpleAdapter filled the R.id.id view from TAG_ID, so this reads back the id of
				// the tapped entry.
				String name = ((TextView) view.findViewById(R.id.id))
		                .getText().toString();
				// the menu reads the restaurant from the cache, as after the restaurant list
				HashMap<String, String> r = restaurantsList.get(position);
				// Each value is looked up by its JSON key, so a key the server did not send
				// reaches cRest as null.
				db.cRest(name, r.get(TAG_FULLNAME), r.get("fancy"), r.get("min_cmd"), r.get("taxa"), r.get("status"),
						r.get("dt"), r.get("km"), r.get("delivery_time"), r.get("address"), r.get("program"));
						// Starting new intent
				 Intent i = new Intent(getApplicationContext(), RestaurantMenu.class);
				 i.putExtra("name", name);
				 startActivity(i);
			}
	    });
    }
    
    class LoadAll extends AsyncTask<String, String, String> {
    	 
        private ProgressDialog pDialog = null;
        /**
         * Stays 0 unless the server answers with success 1 and every entry parses, and
         * onPostExecute uses it to choose between the list and the toast.
         */
        private int success = 0;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it.
            pDialog = new ProgressDialog(Favourite.this);
            pDialog.setMessage("Va rugam asteptati...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
 
        /**
         * getting All products from url
         * */
        protected String doInBackground(String... p) {
            // Building Parameters
            UserFunctions uf = new UserFunctions();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // p[0] and p[1] come from execute in that order: user detail 7 as uid, then the fav
            // kind.
            params.add(new BasicNameValuePair("uid", p[0]));
            params.add(new BasicNameValuePair("fav", p[1]));
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(uf.url("fav"), "GET", params);
            try {
            // Any value other than 1 leaves the list empty and leads to the toast.
            success = json.getInt(TAG_SUCCESS);
            if (success == 1) {
                // products found
                // Getting Array of Products
                arr = json.getJSONArray(TAG_FAV);
                // looping through All Products
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject c = arr.getJSONObject(i);
 
                    // Storing each json item in variable
                    String name = c.getString(TAG_ID);
                    String fullname = c.getString(TAG_FULLNAME);
 
                    // creating new HashMap
                    HashMap<String, String> map = new HashMap<String, String>();
 
                    // adding each child node to HashMap key => value
                    map.put(TAG_ID, name);
                    map.put(TAG_FULLNAME, fullname);
                    // and the details that RestaurantMenu reads from the cache
                    for (Iterator<String> k = c.keys(); k.hasNext();) {
                    	String key = k.next();
                    	map.put(key, c.getString(key));
                    }
 
                    // adding HashList to ArrayList
                    restaurantsList.add(map);
                }
            }
            } catch(JSONException e) {
            	// A missing or malformed field stops parsing; entries added before it stay in
            	// restaurantsList, but with success 0 they are never shown.
            	success = 0;
            }
 
            return null;
        }
 
        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            try {
				// Setting the field to null after dismissing means a second call does nothing, and
				// the catch keeps a failing dismiss from stopping the list update.
				if (pDialog != null) {
				   pDialog.dismiss();
				   pDialog = null;
				}
            } catch (final Exception e) {
               pDialog = null;
            }
            // updating UI from Background Thread
            runOnUiThread(new Runnable() {
                public void run() {
                    /**
                     * Updating parsed JSON data into ListView
                     * */
                	if (success == 1) {
                    // Only id and fullname are shown: TAG_ID goes into R.id.id, which the click
                    // handler reads, and TAG_FULLNAME goes into R.id.full_name.
                    ListAdapter adapter = new SimpleAdapter(
                            Favourite.this, restaurantsList,
                            R.layout.list_rest, new String[] { TAG_ID, TAG_FULLNAME },
                            new int[] { R.id.id, R.id.full_name });
                    // updating listview
                    setListAdapter(adapter);
                	} else {
                		Toast.makeText(Favourite.this, msg, Toast.LENGTH_SHORT).show();
                	}
                }
            });
        }
    }
    
}
