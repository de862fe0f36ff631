package vrei.mancare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowGeocoder;

import library.DatabaseHandler;

public class HomeTest extends AppTest {

	@Test
	public void startOpensMainWithTablesReady() throws Exception {
		Main main = launch();
		assertEquals("no-location", main.getIntent().getStringExtra("located"));
		assertEquals("", new DatabaseHandler(main).getTrash());
	}

	@Test
	public void searchOpensRestaurantsAndStoresStreet() throws Exception {
		Main main = launch();
		((EditText) main.findViewById(R.id.etStreet)).setText("Strada Lalelelor");
		click(main, R.id.bSearch);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Restaurants.class.getName(), i.getComponent().getClassName());
		assertEquals("Strada Lalelelor", new DatabaseHandler(main).getTrash());
	}

	@Test
	public void emptyStreetWarnsAndOpensNothing() throws Exception {
		Main main = launch();
		click(main, R.id.bSearch);
		assertEquals("Camp obligatoriu !", text(main, R.id.tvAlert));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivStreetWarning).getVisibility());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
