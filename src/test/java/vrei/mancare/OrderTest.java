/*
 * Follows an order from the restaurant menu through the categories, the cart and the order form to
 * the waiting screen, checking each screen's views and what the server receives. The helpers build
 * on AppTest's: category taps a menu row, add taps a product once per unit, and orderForm and
 * placeOrder go all the way to the form and to the wait. restaurantAnswers changes the order on
 * the server as the restaurant's side would. The waiting screen checks the order on a 15-second
 * timer, which waitSeconds drives by advancing the main looper's clock.
 */
package vrei.mancare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class OrderTest extends AppTest {

	@Before
	public void deviceSound() {
		// Every sound source gets an empty MediaInfo, which ShadowMediaPlayer needs before it can
		// prepare the screens' sounds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	static RestaurantCategory category(RestaurantMenu menu, String cat) throws Exception {
		tapRow(menu.getListView(), R.id.prod_cat, cat);
		return (RestaurantCategory) next();
	}

	/**
	 * One tap adds one unit of the product to the cart.
	 */
	static void add(RestaurantCategory c, String product, int times) {
		for (int i = 0; i < times; i++) {
			tapRow(c.getListView(), R.id.prod_name, product);
		}
	}

	static int background(Activity a, int id) {
		// The drawable resource that the view's background was made from, used to tell the link
		// and green button styles apart.
		return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static void check(Activity a, int id) {
		((CheckBox) a.findViewById(id)).setChecked(true);
	}

	/** Two Pizza Margherita of Pizzeria Roma, through the cart, to the order form. */
	static DoOrder orderForm() throws Exception {
		// Two pizzas at 25 RON make 50 RON, above the 30 RON minimum, so proceed opens the cart.
		RestaurantCategory pizza = category(menu("Strada Lalelelor", "Pizzeria Roma"), "Pizza");
		add(pizza, "Pizza Margherita", 2);
		click(pizza, R.id.bProceedCmd);
		Cart cart = (Cart) next();
		click(cart, R.id.bProceedCmd);
		return (DoOrder) next();
	}

	static WaitOrder placeOrder() throws Exception {
		DoOrder form = orderForm();
		type(form, R.id.nume, "Ioana Mărgărit");
		type(form, R.id.phone, "0722123456");
		type(form, R.id.details, "Bloc 1, ap. 2");
		click(form, R.id.bDoOrder);
		return (WaitOrder) next();
	}

	/** The restaurant's side answers the order. */
	static void restaurantAnswers(String statusId) throws Exception {
		// Order id 1 is the first order the server holds; statusId is what the waiting screen's
		// next check reads.
		call("answer_order.php?id=1&status_id=" + statusId);
	}

	static void waitSeconds(int seconds) {
		// Advances the main looper's clock so that timers posted with a delay run, then drains the
		// tasks those timers queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		settle();
	}

	static int color(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void menuShowsDetailsCategoriesLogoAndHours() throws Exception {
		RestaurantMenu menu = menu("Strada Lalelelor", "Pizzeria Roma");
		assertEquals("Meniu Pizzeria Roma", text(menu, R.id.tvTitle));
		assertEquals("Pizza", text(menu, R.id.fancy));
		assertEquals("30 RON", text(menu, R.id.min_cmd));
		assertEquals("5 RON", text(menu, R.id.taxa));
		assertEquals(Arrays.asList("Pizza", "Bauturi"), column(menu, "prod_cat"));
		// The logo shows as a bitmap 64 pixels wide.
		assertEquals(64, ((BitmapDrawable) ((ImageView) menu.findViewById(R.id.rest_logo)).getDrawable()).getBitmap().getWidth());

		click(menu, R.id.tvProgram);
		assertEquals("Orar", shadowOf(dialog()).getTitle());
		// The hours dialog shows both lines of the schedule, joined by a newline.
		assertEquals("Luni - Vineri 10:00 - 23:00\nSambata - Duminica 12:00 - 22:00", text(dialog(), R.id.tvProgram));
	}

	@Test
	public void preorderAndTakeawayOnlyNotices() throws Exception {
		RestaurantMenu menu = menu("Strada Florilor", "Cofetaria Dulce");
		// Each of these restaurants shows its notice in a dialog as soon as its menu opens.
		assertEquals(menu.getString(R.string.preorder), text(dialog(), R.id.tvUnivError));
		menu = menu("Strada Florilor", "Gratar Bun");
		assertEquals(menu.getString(R.string.only_takeaway), text(dialog(), R.id.tvUnivError));
	}

	@Test
	public void productTapAddsToCartAndShowsProceedBar() throws Exception {
		RestaurantCategory pizza = category(menu("Strada Lalelelor", "Pizzeria Roma"), "Pizza");
		assertEquals(Arrays.asList("Pizza Margherita", "Pizza Quattro Stagioni"), column(pizza, "prod_name"));
		// The proceed bar stays hidden until the cart holds a product.
		assertEquals(View.GONE, pizza.findViewById(R.id.llProceedCmd).getVisibility());
		add(pizza, "Pizza Margherita", 1);
		assertEquals("25.0 RON", text(pizza, R.id.tvTotalCartItems));
		assertEquals(View.VISIBLE, pizza.findViewById(R.id.llProceedCmd).getVisibility());
		// 25 RON is under the 30 RON minimum, so the button keeps the link style; at 50 RON it
		// turns green.
		assertEquals(R.drawable.selector_button_link, background(pizza, R.id.bProceedCmd));
		add(pizza, "Pizza Margherita", 1);
		assertEquals("50.0 RON", text(pizza, R.id.tvTotalCartItems));
		assertEquals(R.drawable.selector_button_green, background(pizza, R.id.bProceedCmd));
	}

	@Test
	public void proceedBelowMinimumAlertsAtMinimumOpensCart() throws Exception {
		RestaurantCategory pizza = category(menu("Strada Lalelelor", "Pizzeria Roma"), "Pizza");
		// One pizza at 25 RON against the 30 RON minimum leaves 5.0 RON still to spend, as the
		// message states.
		String fiveShort = "Pentru a efectua comanda este necesara suma minima de 30.0 RON  \n\nVa rugam sa mai cheltuiti 5.0 RON.";
		add(pizza, "Pizza Margherita", 1);
		click(pizza, R.id.bProceedCmd);
		assertEquals(fiveShort, text(dialog(), R.id.tvUnivError));
		assertNull(shadowOf(pizza).getNextStartedActivity());
		add(pizza, "Pizza Margherita", 1);
		click(pizza, R.id.bProceedCmd);
		Cart cart = (Cart) next();

		// the cart's - brings it back below the minimum, for the cart and the category alike
		tapCartButton(cart, "Pizza Margherita", R.id.bMinusItem);
		// Back to one pizza at 25 RON: the cart's button returns to the link style, and proceeding
		// only shows the alert.
		assertEquals(R.drawable.selector_button_link, background(cart, R.id.bProceedCmd));
		click(cart, R.id.bProceedCmd);
		assertEquals(fiveShort, text(dialog(), R.id.tvUnivError));
		assertNull(shadowOf(cart).getNextStartedActivity());
		returnTo(pizza);
		// After returning, the category shows the cart's lowered total, with two decimals where a
		// tap shows one.
		assertEquals("25.00 RON", text(pizza, R.id.tvTotalCartItems));
		add(pizza, "Pizza Margherita", 1);
		// The tap adds to the lowered cart: 25 + 25 makes 50.0 again, not 75.
		assertEquals("50.0 RON", text(pizza, R.id.tvTotalCartItems));
	}

	static void tapCartButton(Cart cart, String product, int button) {
		ListView lv = cart.getListView();
		click(lv.getChildAt(row(lv, R.id.prod_name, product)).findViewById(button));
	}

	static String quantities(Cart cart) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < cart.getListAdapter().getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) cart.getListAdapter().getItem(i);
			// One "name xqty total;" entry per cart row; the total key holds the unit price, since
			// three pizzas still show 25.
			b.append(row.get("name")).append(" x").append(row.get("qty")).append(' ').append(row.get("total")).append(';');
		}
		return b.toString();
	}

	@Test
	public void eachProductKeepsItsOwnQuantityInTheCart() throws Exception {
		RestaurantMenu menu = menu("Strada Lalelelor", "Pizzeria Roma");
		add(category(menu, "Pizza"), "Pizza Margherita", 3);
		add(category(menu, "Bauturi"), "Cola", 2);
		click(menu, R.id.bCart);
		Cart cart = (Cart) next();
		assertEquals("Pizza Margherita x3 25;Cola x2 6;", quantities(cart));
		// The total sums quantity times price without the fee: 3 × 25 + 2 × 6 = 87.
		assertEquals("Total : 87.00 RON", text(cart, R.id.tvTotal));
		assertEquals("TAXA DE LIVRARE : 5 RON", text(cart, R.id.tvFee));

		tapCartButton(cart, "Cola", R.id.bAddItem);
		assertEquals("Pizza Margherita x3 25;Cola x3 6;", quantities(cart));
		tapCartButton(cart, "Pizza Margherita", R.id.bMinusItem);
		assertEquals("Pizza Margherita x2 25;Cola x3 6;", quantities(cart));
		// One more drink and one pizza fewer give 2 × 25 + 3 × 6 = 68.
		assertEquals("Total : 68.00 RON", text(cart, R.id.tvTotal));
	}

	@Test
	public void cartOpensEmptyAndEmptiesToZero() throws Exception {
		RestaurantMenu menu = menu("Strada Lalelelor", "Pizzeria Roma");
		click(menu, R.id.bCart);
		Cart cart = (Cart) next();
		// An empty cart opens with no rows and a zero total.
		assertEquals("", quantities(cart));
		assertEquals("Total : 0.00 RON", text(cart, R.id.tvTotal));

		add(category(menu, "Bauturi"), "Cola", 1);
		click(menu, R.id.bCart);
		cart = (Cart) next();
		// Minus on the last unit removes the row, so the cart is empty again.
		tapCartButton(cart, "Cola", R.id.bMinusItem);
		assertEquals("", quantities(cart));
		assertEquals("Total : 0.00 RON", text(cart, R.id.tvTotal));
	}

	@Test
	public void leavingAMenuWithACartAsksFirst() throws Exception {
		RestaurantMenu menu = menu("Strada Lalelelor", "Pizzeria Roma");
		RestaurantCategory drinks = category(menu, "Bauturi");
		add(drinks, "Cola", 1);
		// Back from a category closes it without asking, even with products in the cart.
		click(drinks, R.id.bBack);
		assertTrue(drinks.isFinishing());
		returnTo(menu);

		menu.onBackPressed();
		// Leaving the menu with a non-empty cart asks first, and No keeps both the menu and the
		// cart.
		assertEquals(menu.getString(R.string.alert_cart), text(dialog(), R.id.tvConfirm));
		click(dialog(), R.id.bNo);
		assertFalse(menu.isFinishing());
		click(menu, R.id.bBack);
		// Yes finishes the menu, and the screen started next shows the searched street in
		// etStreet.
		click(dialog(), R.id.bYes);
		assertTrue(menu.isFinishing());
		assertEquals("Strada Lalelelor", text(next(), R.id.etStreet));

		menu = menu("Strada Lalelelor", "Pizzeria Roma");
		// A menu reached afresh has an empty cart, so Back leaves without the question.
		menu.onBackPressed();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void orderReachesTheServerAndWaitOrderOpens() throws Exception {
		DoOrder form = orderForm();
		assertEquals("Strada Lalelelor", text(form, R.id.address));
		assertEquals(View.VISIBLE, form.findViewById(R.id.rlDT).getVisibility());
		type(form, R.id.nume, "Ioana Mărgărit");
		type(form, R.id.phone, "0722123456");
		type(form, R.id.details, "Bloc 1, ap. 2");
		check(form, R.id.cbPOS);
		// cbReg registers an account along with the order, which needs the email, two matching
		// passwords and the terms.
		check(form, R.id.cbReg);
		type(form, R.id.emailReg, "ion@example.ro");
		type(form, R.id.password1, "parola1");
		type(form, R.id.password2, "parola1");
		check(form, R.id.cbTerms);
		click(form, R.id.bDoOrder);

		Map<String, String> order = server.orders.get(0);
		assertEquals("Ioana Mărgărit", order.get("name"));
		// what lists each product with its quantity, then the delivery fee, joined by <br>; total
		// is 2 × 25 = 50.00, without the fee.
		assertEquals("Pizza Margherita x2<br>TAXA DE LIVRARE : 5 RON", order.get("what"));
		assertEquals("50.00", order.get("total"));
		assertEquals("pizzeria_roma", order.get("from_who"));
		assertEquals("idle", order.get("status"));
		// Checking cbPOS adds its line at the start of the note.
		assertTrue(order.get("note").startsWith("<br>Aduceti si POS-ul"));
		// The registration sent with the order created the only server user in this test.
		assertEquals("ion@example.ro", server.users.get(0).get("email"));
		WaitOrder wait = (WaitOrder) next();
		assertEquals("Ioana Mărgărit", wait.getIntent().getStringExtra("who"));
	}

	@Test
	public void missingFieldsShowTheAllFieldsError() throws Exception {
		DoOrder form = orderForm();
		String allFields = form.getString(R.string.all_fields);
		click(form, R.id.bDoOrder);
		assertEquals(allFields, text(dialog(), R.id.tvUnivError));
		type(form, R.id.nume, "Ion Popescu");
		// A nine-digit phone counts as missing, so the all-fields error shows again.
		type(form, R.id.phone, "072212345");
		type(form, R.id.details, "Bloc 1");
		// The earlier error dialog is dismissed before the retry.
		dialog().dismiss();
		click(form, R.id.bDoOrder);
		assertEquals(allFields, text(dialog(), R.id.tvUnivError));

		type(form, R.id.phone, "0722123456");
		click(form, R.id.bTakeaway);
		// Takeaway swaps the delivery fields for the pickup fields.
		assertEquals(View.GONE, form.findViewById(R.id.llDelivery).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.llTakeaway).getVisibility());
		dialog().dismiss();
		click(form, R.id.bDoOrder);
		// Takeaway without a pickup time still shows the all-fields error.
		assertEquals(allFields, text(dialog(), R.id.tvUnivError));
		click(form, R.id.bDelivery);
		assertEquals(View.VISIBLE, form.findViewById(R.id.llDelivery).getVisibility());
		// None of the refused attempts reached the server.
		assertEquals(Collections.emptyList(), server.orders);
	}

	@Test
	public void takeawayOrderSendsThePickupTime() throws Exception {
		DoOrder form = orderForm();
		type(form, R.id.nume, "Ion Popescu");
		type(form, R.id.phone, "0722123456");
		click(form, R.id.bTakeaway);
		type(form, R.id.takeawayHrs, "18:30");
		// an order that can't reach the server says so and keeps the form
		server.stop();
		click(form, R.id.bDoOrder);
		assertEquals("Comanda nu a putut fi trimisa ! Incercati din nou.", text(dialog(), R.id.tvUnivError));
		// The failure keeps the form open and starts nothing.
		assertNull(shadowOf(form).getNextStartedActivity());
		server.start(80);
		click(dialog(), R.id.bOK);
		click(form, R.id.bDoOrder);
		// A takeaway order is sent with the status idle-takeaway and the typed pickup time.
		assertEquals("idle-takeaway", server.orders.get(0).get("status"));
		assertEquals("18:30", server.orders.get(0).get("pickup"));
	}

	@Test
	public void registerBoxChecksPasswordsAndTerms() throws Exception {
		DoOrder form = orderForm();
		type(form, R.id.nume, "Ion Popescu");
		type(form, R.id.phone, "0722123456");
		type(form, R.id.details, "Bloc 1");
		check(form, R.id.cbReg);
		assertEquals(View.VISIBLE, form.findViewById(R.id.llReg).getVisibility());
		type(form, R.id.password1, "abc");
		type(form, R.id.password2, "abc");
		click(form, R.id.bDoOrder);
		assertEquals("Parola trebuie sa aiba minim 6 caractere si maxim 20 !", text(dialog(), R.id.tvUnivError));
		type(form, R.id.password1, "parola1");
		type(form, R.id.password2, "parola2");
		click(dialog(), R.id.bOK);
		click(form, R.id.bDoOrder);
		assertEquals("Parolele nu se potrivesc !", text(dialog(), R.id.tvUnivError));
		type(form, R.id.password2, "parola1");
		click(dialog(), R.id.bOK);
		click(form, R.id.bDoOrder);
		assertEquals("Trebuie sa acceptati \"Termenii si conditiile\" !", text(dialog(), R.id.tvUnivError));
		assertEquals(Collections.emptyList(), server.orders);
	}

	@Test
	public void waitingShowsPendingThenAccepted() throws Exception {
		WaitOrder wait = placeOrder();
		assertEquals("Comanda dvs. asteapta confirmarea restaurantului...", text(wait, R.id.tvStatusOrder));
		// The pending text shows in color555, with the warning sound loaded in mp.
		assertEquals(wait.getColor(R.color.color555), color(wait, R.id.tvStatusOrder));
		assertEquals(R.raw.warning, shadowOf(wait.mp).getSourceResId());
		restaurantAnswers("2");
		// The check runs every 15 seconds. After 14 seconds the old text still stands; one second
		// later the answer "2" shows as accepted in green, with its sound and without the cancel
		// button.
		waitSeconds(14);
		assertEquals("Comanda dvs. asteapta confirmarea restaurantului...", text(wait, R.id.tvStatusOrder));
		waitSeconds(1);
		assertEquals("Comanda dvs. a fost acceptata ! Va multumim !", text(wait, R.id.tvStatusOrder));
		assertEquals(wait.getColor(R.color.green), color(wait, R.id.tvStatusOrder));
		assertEquals(R.raw.accepted, shadowOf(wait.mp).getSourceResId());
		assertEquals(View.GONE, wait.findViewById(R.id.bCancel).getVisibility());
	}

	@Test
	public void rejectedShowsRedAndAllRestaurants() throws Exception {
		WaitOrder wait = placeOrder();
		// The answer "4" shows the restaurant's refusal in red, along with the button to all
		// restaurants.
		restaurantAnswers("4");
		waitSeconds(15);
		assertEquals("Comanda dvs. a fost refuzata de restaurant !", text(wait, R.id.tvStatusOrder));
		assertEquals(wait.getColor(R.color.red), color(wait, R.id.tvStatusOrder));
		assertEquals(View.VISIBLE, wait.findViewById(R.id.bAll).getVisibility());
	}

	@Test
	public void noAnswerInFiveMinutesCancelsTheOrder() throws Exception {
		WaitOrder wait = placeOrder();
		// 19 checks take 285 seconds with status_id still "1"; the 20th, at 300 seconds, cancels
		// the order on the server with "3".
		for (int i = 0; i < 19; i++) {
			waitSeconds(15);
		}
		assertEquals("1", server.orders.get(0).get("status_id"));
		waitSeconds(15);
		assertEquals("3", server.orders.get(0).get("status_id"));
		assertEquals("Comanda dvs. a fost refuzata !", text(wait, R.id.tvStatusOrder));
		assertEquals(View.VISIBLE, wait.findViewById(R.id.bAll).getVisibility());
	}

	@Test
	public void leavingTheWaitStopsItsChecks() throws Exception {
		WaitOrder wait = placeOrder();
		click(wait, R.id.bBack);
		click(dialog(), R.id.bYes);
		// After Yes the activity is torn down; 21 intervals later the server's order is unchanged,
		// so no check outlives the screen.
		controllers.get(wait).pause().stop().destroy();
		waitSeconds(15 * 21);
		assertEquals("1", server.orders.get(0).get("status_id"));
	}

	@Test
	public void cancelThatCannotBeSentLeavesTheOrderWaiting() throws Exception {
		WaitOrder wait = placeOrder();
		server.stop();
		click(wait, R.id.bCancel);
		click(dialog(), R.id.bYes);
		// The failed cancel leaves the order waiting and shows the retry dialog.
		assertEquals("Comanda nu a putut fi anulata ! Incercati din nou.", text(dialog(), R.id.tvUnivError));
		// the cancel after 5 minutes is sent again at each check until it arrives
		for (int i = 0; i < 20; i++) {
			waitSeconds(15);
		}
		assertEquals("Comanda dvs. asteapta confirmarea restaurantului...", text(wait, R.id.tvStatusOrder));
		assertEquals(View.VISIBLE, wait.findViewById(R.id.bCancel).getVisibility());
		// answer stays false as long as no cancel has reached the server.
		assertFalse(wait.answer);
		server.start(80);
		// Once the server is back, the cancel sent again by the next check arrives, and the order
		// shows as refused.
		waitSeconds(15);
		assertEquals("3", server.orders.get(0).get("status_id"));
		assertEquals("Comanda dvs. a fost refuzata !", text(wait, R.id.tvStatusOrder));
	}

	@Test
	public void cancelAfterYesIsHeldByTheServer() throws Exception {
		WaitOrder wait = placeOrder();
		click(wait, R.id.bCancel);
		// Cancel asks for confirmation first.
		assertEquals(wait.getString(R.string.alert_cancel), text(dialog(), R.id.tvConfirm));
		click(dialog(), R.id.bYes);
		// Yes sets status_id to "3" on the server at once, without waiting for a check, and answer
		// turns true.
		assertEquals("3", server.orders.get(0).get("status_id"));
		assertEquals("Comanda dvs. a fost refuzata !", text(wait, R.id.tvStatusOrder));
		assertEquals(View.GONE, wait.findViewById(R.id.bCancel).getVisibility());
		assertTrue(wait.answer);
	}

	@Test
	public void aboutShowsTheRestaurantTexts() throws Exception {
		RestaurantMenu menu = menu("Strada Lalelelor", "Dragonul Rosu");
		click(menu, R.id.bAbout);
		AboutRest about = (AboutRest) next();
		assertEquals("Despre Dragonul Rosu", text(about, R.id.tvTitle));
		// Each row of the about list is a map with about and address keys.
		assertEquals(Arrays.asList("Bucatarie chinezeasca, livrare gratuita."), column(about, "about"));
		assertEquals(Arrays.asList("Bulevardul Unirii 3"), column(about, "address"));
	}
}
