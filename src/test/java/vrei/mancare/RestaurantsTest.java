package vrei.mancare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RestaurantsTest extends AppTest {

	@Test
	public void streetServedByTwoListsBoth() throws Exception {
		Restaurants list = search("Strada Lalelelor");
		assertEquals(Arrays.asList("Pizzeria Roma", "Dragonul Rosu"), column(list, "full_name"));
		assertEquals("2 restaurante gasite in zona ta", text(list, R.id.total_of_rest));
		assertEquals("Zona : Strada Lalelelor", text(list, R.id.tvTitle));
	}

	@Test
	public void unservedStreetShowsNoRestaurant() throws Exception {
		Restaurants list = search("Strada Necunoscuta");
		assertEquals("Nici un restaurant in zona dvs.", ShadowToast.getTextOfLatestToast());
		assertEquals(Collections.emptyList(), column(list, "full_name"));
	}

	@Test
	public void unreachableServerShowsNoRestaurant() throws Exception {
		server.stop();
		search("Strada Lalelelor");
		assertEquals("Nici un restaurant in zona dvs.", ShadowToast.getTextOfLatestToast());
		server.start(80);
	}

	@Test
	public void sortReloadsInTheCheckedOrder() throws Exception {
		Restaurants list = search("Strada Lalelelor");
		click(list, R.id.bOrder);
		click(dialog(), R.id.bSelect);
		assertEquals(Arrays.asList("Pizzeria Roma", "Dragonul Rosu"), column(list, "full_name"));

		click(list, R.id.bOrder);
		Dialog sort = dialog();
		assertEquals("Distanta", ((RadioButton) sort.findViewById(R.id.rb2)).getText());
		((RadioButton) sort.findViewById(R.id.rb4)).setChecked(true);
		click(sort, R.id.bSelect);
		assertEquals(Arrays.asList("Dragonul Rosu", "Pizzeria Roma"), column(list, "full_name"));
		assertEquals("Sortare : Taxa de livrare\nFiltru : toate", text(list, R.id.tvStatus));
	}

	@Test
	public void filterListsSpecialitiesAndReloadsOne() throws Exception {
		Restaurants list = search("Strada Lalelelor");
		click(list, R.id.bFilter);
		ListView fancy = (ListView) dialog().findViewById(R.id.lvFancy);
		assertEquals(3, fancy.getAdapter().getCount());
		tapRow(fancy, R.id.prod_cat, "toate");
		tapRow(fancy, R.id.prod_cat, "Chinezesc");
		assertEquals(Arrays.asList("Dragonul Rosu"), column(list, "full_name"));
		assertEquals("1 restaurant gasit in zona ta", text(list, R.id.total_of_rest));
	}

	@Test
	public void backButtonAndKeyReturnHomeWithTheStreet() throws Exception {
		Restaurants list = search("Strada Lalelelor");
		click(list, R.id.bBack);
		assertTrue(list.isFinishing());
		assertEquals("Strada Lalelelor", text(next(), R.id.etStreet));

		list = search("Strada Florilor");
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
		assertTrue(list.isFinishing());
		assertEquals("Strada Florilor", text(next(), R.id.etStreet));
	}
}
