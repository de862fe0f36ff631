/*
 * Tests the start screen: launch through Splash, the street search, the location lookup, and the
 * dialogs shown when the network or GPS is off. Location and connectivity are driven through
 * Robolectric's shadows of the system services, and a custom Geocoder shadow returns one fixed
 * address. Most tests read Main's views and the intent it started without opening that intent. The
 * offline tests also open later screens, to show that each screen checks the network when it
 * opens.
 */
package vrei.mancare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import library.DatabaseHandler;

public class HomeTest extends AppTest {

	@Test
	public void startOpensMainWithTablesReady() throws Exception {
		Main main = launch();
		assertEquals("no-location", main.getIntent().getStringExtra("located"));
		// The trash table exists after Splash and holds no street until a search.
		assertEquals("", new DatabaseHandler(main).getTrash());
	}

	@Test
	public void searchOpensRestaurantsAndStoresStreet() throws Exception {
		Main main = launch();
		type(main, R.id.etStreet, "Strada Lalelelor");
		click(main, R.id.bSearch);
		// Read from Main's shadow without opening Restaurants, so only the intent and the stored
		// street are checked.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(Restaurants.class.getName(), i.getComponent().getClassName());
		// Search stores the typed street in the trash table.
		assertEquals("Strada Lalelelor", new DatabaseHandler(main).getTrash());
	}

	@Test
	public void emptyStreetWarnsAndOpensNothing() throws Exception {
		Main main = launch();
		// An empty street field shows the warning text and icon, and starts nothing.
		click(main, R.id.bSearch);
		assertEquals("Camp obligatoriu !", text(main, R.id.tvAlert));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ivStreetWarning).getVisibility());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** The device's geocoder: one street at 44.43, 26.10. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address found = new Address(Locale.getDefault());
			found.setAddressLine(0, "Strada Lalelelor 5");
			// Compares exact doubles, so only a position of exactly 44.43, 26.10 returns the
			// address; any other position gets an empty list.
			return latitude == 44.43 && longitude == 26.10 ? Collections.singletonList(found) : Collections.emptyList();
		}
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void locateMeFillsTheStreet() throws Exception {
		Main main = launch();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(44.43);
		fix.setLongitude(26.10);
		// A position from the network provider is enough for Main to look up and fill in the
		// street.
		shadowOf(locationManager()).simulateLocation(fix);
		// settle lets the lookup set off by the new position finish before the field is read.
		settle();
		assertEquals("Strada Lalelelor 5", text(main, R.id.etStreet));
	}

	@Test
	public void mainKeepsOneListenerEachAndDropsThemWhenLeft() throws Exception {
		Main main = launch();
		// After a pause and resume, and then GPS switched off and on, there must still be one
		// listener per provider. Neither the resume nor the provider change may add a second one.
		returnTo(main);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		settle();
		assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
		assertEquals(1, shadowOf(locationManager()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
		// Pausing Main removes every location listener.
		controllers.get(main).pause();
		assertEquals(Collections.emptyList(), shadowOf(locationManager()).getLocationUpdateListeners());
	}

	@Test
	public void offlineMainShowsNoNetAndSettingsOpensSettings() throws Exception {
		// Offline before launch, so Main's first network check already fails.
		offline();
		Main main = launch();
		assertEquals(main.getString(R.string.no_net), text(dialog(), R.id.tvNetError));
		click(dialog(), R.id.bSettingsError);
		// Settings is opened for a result, and the dialog closes.
		assertEquals(Settings.ACTION_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
		assertTrue(!dialog().isShowing());
	}

	@Test
	public void refreshRestartsTheScreen() throws Exception {
		offline();
		Main main = launch();
		click(dialog(), R.id.bRefresh);
		// With no network, refresh finishes Main and starts it again with the same "no-location"
		// extra.
		assertTrue(main.isFinishing());
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(Main.class.getName(), again.getComponent().getClassName());
		assertEquals("no-location", again.getStringExtra("located"));
	}

	@Test
	public void noGpsShowsNoGpsAndRefreshOnlyCloses() throws Exception {
		// With GPS off and the network up, the GPS text shows, and refresh neither finishes Main
		// nor starts anything.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Main main = launch();
		assertEquals(main.getString(R.string.no_gps), text(dialog(), R.id.tvNetError));
		click(dialog(), R.id.bRefresh);
		assertTrue(!main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void screensOpenedOfflineShowTheDialogAndBackLeaves() throws Exception {
		Main main = launch();
		type(main, R.id.etStreet, "Strada Lalelelor");
		click(main, R.id.bSearch);
		// The network drops after the search click and before Restaurants is opened, so only the
		// list sees it.
		offline();
		Restaurants list = (Restaurants) next();
		assertEquals(list.getString(R.string.no_net), text(dialog(), R.id.tvNetError));
		list.onBackPressed();
		assertTrue(list.isFinishing());
		// Back from the offline list finishes it and starts Main with the searched street in
		// "located".
		assertEquals("Strada Lalelelor", next().getIntent().getStringExtra("located"));

		// Opened straight from an intent, since only the offline check on opening is being tested.
		RestaurantMenu menu = (RestaurantMenu) open(new Intent(main, RestaurantMenu.class));
		assertEquals(menu.getString(R.string.no_net), text(dialog(), R.id.tvNetError));
		menu.onBackPressed();
		assertTrue(menu.isFinishing());

		// On the waiting screen, settings closes the dialog, and Back then asks to confirm leaving
		// instead of finishing.
		WaitOrder wait = (WaitOrder) open(new Intent(main, WaitOrder.class));
		click(dialog(), R.id.bSettingsError);
		wait.onBackPressed();
		assertEquals(wait.getString(R.string.alert_leaving), text(dialog(), R.id.tvConfirm));
	}

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * A null active network is what the screens read as offline.
	 */
	static void offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}
}
