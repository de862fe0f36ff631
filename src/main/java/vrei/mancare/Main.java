/*
 * Lets the user enter a street, or has it filled in from the device location, and then opens
 * Restaurants for that street. onResume registers a GPS listener that only records coordinates.
 * When both network and GPS are on, it calls go_str, which registers a network-provider listener
 * that turns each fix into an address line in the street field. updateLocation writes the shared
 * latitude and longitude, and getAddress reads them. onPause removes both listeners, and the next
 * onResume registers them again.
 */
package vrei.mancare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import library.DatabaseHandler;
import library.NetworkHandler;

public class Main extends Activity {
	
	Button search;
	EditText street;
	ImageView ivStreet;
	DatabaseHandler db;
	NetworkHandler nh;
	// GPS
	Location currentLocation;
	LocationManager locationManager;
	// registered by onResume and go_str, removed by onPause
	LocationListener locationListener, addressListener;
	/**
	 * Written only by updateLocation and read by getAddress, so geocoding always uses the most
	 * recent fix from either listener.
	 */
	double currentLatitude;
	double currentLongitude;
	String getAddress = "";
	TextView alert;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nh = new NetworkHandler(this);
        setContentView(R.layout.layout_main);
        
        ivStreet = (ImageView) findViewById(R.id.ivStreetWarning);
        alert = (TextView) findViewById(R.id.tvAlert);
        street = (EditText) findViewById(R.id.etStreet);
        db = new DatabaseHandler(this);
        search = (Button) findViewById(R.id.bSearch);
        search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty field shows the alert text and the warning icon and does not navigate.
				if (street.length() == 0) {
					alert.setText("Camp obligatoriu !");
					ivStreet.setVisibility(View.VISIBLE);
				} else {
					// The street is passed to db.addTrash before Restaurants opens with the same
					// text as "street_tag".
					db.addTrash(street.getText().toString());
					Intent i = new Intent(getApplicationContext(), Restaurants.class);
					i.putExtra("street_tag", street.getText().toString());
					startActivity(i);
				}
			}
        });
        
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        
        // GPS location
        locationManager = (LocationManager) this
                .getSystemService(Context.LOCATION_SERVICE);
        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
          // The GPS listener, registered for updates every 1000 ms and 1 m, only stores
          // coordinates; it does not geocode.
          public void onLocationChanged(Location location) {
            updateLocation(location);
          }

          public void onStatusChanged(String provider, int status, Bundle extras) {
          }

          // Turning GPS on while this screen is open starts the street lookup without waiting for
          // the next onResume.
          public void onProviderEnabled(String provider) {
        	  go_str();
        	  Toast.makeText(getApplicationContext(), "GPS activat !", Toast.LENGTH_SHORT).show();
          }

          public void onProviderDisabled(String provider) {
        	  Toast.makeText(getApplicationContext(), "GPS dezactivat !", Toast.LENGTH_SHORT).show();
          }
        };

        // Register the listener with the Location Manager to receive
        // location updates
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);
        
        // Network and GPS both on starts the lookup; network without GPS shows dialog 3; neither
        // shows dialog 2; GPS without network does nothing.
        boolean isGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (nh.isNetworkAvailable() && isGPS){
        	go_str();
        	// Any value other than "no-location" prefills the field, and a later network fix can
        	// overwrite it through getAddress.
        	String located = getIntent().getStringExtra("located");
        	if (!located.equals("no-location")){
        		street.setText(located);
        	}
        } else if (nh.isNetworkAvailable() && !isGPS) {
        	nh.dialog_network(3);
        } else if (!nh.isNetworkAvailable() && !isGPS){
        	nh.dialog_network(2);
        }
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        // onResume registers them again
        locationManager.removeUpdates(locationListener);
        if (addressListener != null) locationManager.removeUpdates(addressListener);
    }
    
    /********** Reverse Geocoding ***********/
    
    void getAddress() {
    	try
        {
           Geocoder gcd = new Geocoder(this, Locale.getDefault());
           // Up to 100 results are requested, but only the first line of the first address is
           // used; an IOException or an empty result leaves the field unchanged.
           List<Address> addresses = gcd.getFromLocation(currentLatitude, currentLongitude, 100);
           if (addresses != null && addresses.size() > 0) {
        	   String address = addresses.get(0).getAddressLine(0);
             	getAddress = address.toString();
             	street.setText(getAddress);
           }
        }
        catch (IOException e)
        {
        }
    }
    
    void updateLocation(Location location){
  	  currentLocation = location;
        currentLatitude = currentLocation.getLatitude();
        currentLongitude = currentLocation.getLongitude();
  }
    
    void go_str() {
    	// This local variable hides the field but holds the same system service, so onPause can
    	// still remove addressListener through the field.
    	LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
         // the listener of an earlier call goes, so one at a time looks up the street
         if (addressListener != null) locationManager.removeUpdates(addressListener);
         // Define a listener that responds to location updates
         addressListener = new LocationListener() {
         	public void onLocationChanged(Location location) {
           	updateLocation(location);
           	getAddress();
         	}
         	
           public void onStatusChanged(String provider, int status, Bundle extras) {}

           public void onProviderEnabled(String provider) {}

           public void onProviderDisabled(String provider) {}
         };
         // Register the listener with the Location Manager to receive
         // location updates
         locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, addressListener);
    }
}
