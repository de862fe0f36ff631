/*
 * Checks connectivity for an activity and, when there is none, shows a blocking dialog. The dialog
 * offers the system settings screen or a restart of the activity. isNetworkAvailable opens the
 * dialog itself, so callers only act on the returned boolean.
 */
package library;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import vrei.mancare.R;

public class NetworkHandler {
	private Context _context;
    private final Activity _activity;

    public NetworkHandler(Activity activity) {
        // The application context handles the system-service lookup, while the activity is needed
        // to build the dialog and to launch or restart activities.
        this._context  = activity.getApplicationContext();
        this._activity = activity;
    }

    public boolean isNetworkAvailable() {
    	boolean netConnected = true;
    	ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	// A network that is still connecting counts as available. Otherwise the dialog is shown
    	// with code 1 before false is returned.
    	if (netInfo != null && netInfo.isConnectedOrConnecting()) {
    		netConnected = true;
    	}else{
    		netConnected = false;
    		dialog_network(1);
    	}
    	return netConnected;
    }
	
	/**
	 * err chooses the message: 2 and 3 have their own strings, and any other value keeps no_net.
	 * Code 3 also makes the refresh button only close the dialog.
	 */
	public void dialog_network(final int err){
		final Dialog d = new Dialog(_activity);
		d.setTitle("Atentie !");
		d.setContentView(R.layout.dialog_network_error);
		// Back presses and outside touches can't close it, so only the two buttons dismiss it.
		d.setCancelable(false);
		
		TextView tvErr = (TextView) d.findViewById(R.id.tvNetError);
		tvErr.setText(_activity.getResources().getString(R.string.no_net));
		if(err == 2)
			tvErr.setText(_activity.getResources().getString(R.string.no_gps_no_net));
		else if( err == 3 )
			tvErr.setText(_activity.getResources().getString(R.string.no_gps));
		
		Button settings = (Button) d.findViewById(R.id.bSettingsError);
		settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_activity.startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
				d.dismiss();
			}
		});
		
		Button refresh = (Button) d.findViewById(R.id.bRefresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if( err != 3 ){
					// Restarts the activity by finishing it and starting the intent that launched
					// it, so the screen goes through creation again.
					Intent intent = _activity.getIntent();
					_activity.finish();
					_activity.startActivity(intent);
				}
				d.dismiss();
			}
		});
		
		d.show();
	}
}
