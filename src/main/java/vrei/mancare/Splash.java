/*
 * Does all its work in onCreate. The trash table is created before Main starts, and finish takes
 * this screen off the back stack so that Back from Main doesn't come here again.
 */
package vrei.mancare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import library.DatabaseHandler;

/**
 * Launcher: prepares the local tables that Main and the lists read, then opens Main.
 */
public class Splash extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_splash);
		
		new DatabaseHandler(this).createTrashTable();
		
		Intent i = new Intent(getApplicationContext(), Main.class);
		i.putExtra("located", "no-location");
		startActivity(i);
		finish();
	}
}
