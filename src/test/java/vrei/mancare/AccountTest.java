/*
 * Drives the account screens through the UI. Each test starts from one user registered directly on
 * the server, then reaches login, registration, ratings, the account page and favourites by
 * typing, clicking and opening whatever activity the app started next. The static helpers build on
 * each other: loginDialog searches a street and sends the login form, login takes the list that a
 * successful login reopens, and myAccount opens the account screen from there. Assertions check
 * the views, the toasts, the local DatabaseHandler rows and the server's own maps.
 */
package vrei.mancare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RatingBar;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import library.DatabaseHandler;

public class AccountTest extends AppTest {

	Map<String, String> ion;

	@Before
	public void registeredUser() throws Exception {
		// Registers through the server directly rather than the UI, so every test begins with
		// exactly one server user.
		call("login.php?tag=register&name=Ion+Popescu&email=ion%40example.ro&password=parola1"
				+ "&address=Strada+Lalelelor+5&details=Bloc+1&phone=0722123456");
		// Later assertions read this map after account updates, so they rely on the server
		// changing the same map it keeps in users.
		ion = server.users.get(0);
	}

	/**
	 * Kept in a static field so a test can still inspect the dialog's error view after loginDialog
	 * has returned the list.
	 */
	static Dialog loginDialog;

	/** The login dialog of the restaurant list, filled in and sent. */
	static Restaurants loginDialog(String password) throws Exception {
		Restaurants list = search("Strada Lalelelor");
		// On a list opened without a login, bAccount shows the login dialog instead of starting an
		// activity.
		click(list, R.id.bAccount);
		loginDialog = dialog();
		type(loginDialog, R.id.etUsername, "ion@example.ro");
		type(loginDialog, R.id.etPassword, password);
		click(loginDialog, R.id.bLogin);
		return list;
	}

	static Restaurants login() throws Exception {
		loginDialog("parola1");
		// A successful login finishes the list and starts it again, so next opens the fresh list
		// that now shows the account label.
		return (Restaurants) next();
	}

	static MyAccount myAccount() throws Exception {
		click(login(), R.id.bAccount);
		return (MyAccount) next();
	}

	@Test
	public void loginStoresTheUserAndReopensTheList() throws Exception {
		Restaurants list = loginDialog("parola1");
		assertEquals("Te-ai conectat cu succes !", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isFinishing());
		// Column 7 of the stored user holds the server's uid, which shows that the login reply was
		// written locally.
		assertEquals(ion.get("uid"), new DatabaseHandler(list).getUserDetails(7));
		assertEquals(list.getString(R.string.my_account), text(next(), R.id.bAccount));
	}

	@Test
	public void wrongPasswordShowsTheErrorAndStoresNothing() throws Exception {
		Restaurants list = loginDialog("gresita");
		assertEquals(View.VISIBLE, loginDialog.findViewById(R.id.tvErrorLoginMsg).getVisibility());
		// No local row at all: a refused login writes nothing to DatabaseHandler.
		assertEquals(0, new DatabaseHandler(list).getRowCount());
		assertTrue(!list.isFinishing());
	}

	/**
	 * Fills every field of the registration form with valid values and ticks the terms, so each
	 * test can break exactly one field to reach its error.
	 */
	static Register registerForm() throws Exception {
		click(search("Strada Lalelelor"), R.id.bAccount);
		click(dialog(), R.id.bRegister);
		Register form = (Register) next();
		type(form, R.id.registerName, "Maria Ionescu");
		type(form, R.id.registerPhone, "0733123456");
		type(form, R.id.registerAddress, "Strada Florilor 3");
		type(form, R.id.registerDetails, "Casa");
		type(form, R.id.registerEmail, "maria@example.ro");
		type(form, R.id.registerPassword, "parola2");
		type(form, R.id.registerPassword2, "parola2");
		((CheckBox) form.findViewById(R.id.cbTerms)).setChecked(true);
		return form;
	}

	@Test
	public void registerChecksPasswordsAndTermsBeforeSending() throws Exception {
		Register form = registerForm();
		// The checks run in a fixed order with the mismatch first: "parola" against "parola2"
		// gives the mismatch message, and the length check is reached only once both passwords
		// match.
		type(form, R.id.registerPassword2, "parola");
		click(form, R.id.btnRegister);
		assertEquals("Parolele nu se potrivesc !", text(dialog(), R.id.tvUnivError));
		type(form, R.id.registerPassword, "abc");
		type(form, R.id.registerPassword2, "abc");
		// Each error dialog is dismissed with bOK before the next attempt.
		click(dialog(), R.id.bOK);
		click(form, R.id.btnRegister);
		assertEquals("Parola trebuie sa aiba minim 6 caractere si maxim 20 !", text(dialog(), R.id.tvUnivError));
		type(form, R.id.registerPassword, "parola2");
		type(form, R.id.registerPassword2, "parola2");
		((CheckBox) form.findViewById(R.id.cbTerms)).setChecked(false);
		click(dialog(), R.id.bOK);
		click(form, R.id.btnRegister);
		assertEquals("Trebuie sa acceptati \"Termenii si conditiile\" !", text(dialog(), R.id.tvUnivError));
		// The server still holds only the user from the @Before step, so none of the three refused
		// forms reached it.
		assertEquals(1, server.users.size());
	}

	@Test
	public void registerRefusesATakenEmailAndInvalidData() throws Exception {
		Register form = registerForm();
		type(form, R.id.registerEmail, "ion@example.ro");
		click(form, R.id.btnRegister);
		// Refusals that come back from the server show in register_error on the form itself, not
		// in a dialog.
		assertEquals("Adresa de email existenta !", text(form, R.id.register_error));
		type(form, R.id.registerEmail, "maria@example.ro");
		// A four-digit phone gets past the form's own checks and is refused by the server as
		// invalid data.
		type(form, R.id.registerPhone, "0733");
		click(form, R.id.btnRegister);
		assertEquals("Datele sunt invalide !", text(form, R.id.register_error));
		// With the server stopped, the request fails and the form shows its retry message instead.
		server.stop();
		click(form, R.id.btnRegister);
		assertEquals("Inregistrarea nu a reusit ! Incercati din nou.", text(form, R.id.register_error));
		// Restarted so that the count below and the @After stop act on a running server.
		server.start(80);
		assertEquals(1, server.users.size());
	}

	@Test
	public void registerStoresTheUserAndGoesHome() throws Exception {
		Register form = registerForm();
		click(form, R.id.btnRegister);
		assertEquals("Inregistrare completa !", ShadowToast.getTextOfLatestToast());
		// Column 2 of the stored user holds the email, and the server's second user is the new
		// account.
		assertEquals("maria@example.ro", new DatabaseHandler(form).getUserDetails(2));
		assertEquals("maria@example.ro", server.users.get(1).get("email"));
		assertTrue(form.isFinishing());
		Activity home = next();
		assertTrue(home instanceof Main);
		// Registration finishes the form and opens Main with the same "no-location" extra that
		// Splash sends.
		assertEquals("no-location", home.getIntent().getStringExtra("located"));
	}

	@Test
	public void ratingsListAndALoggedInUsersRating() throws Exception {
		tapRow(login().getListView(), R.id.full_name, "Pizzeria Roma");
		RestaurantMenu menu = (RestaurantMenu) next();
		click(menu, R.id.stars);
		RestaurantRatings ratings = (RestaurantRatings) next();
		// Before any rating the list has no rows, so column returns an empty list.
		assertEquals(Collections.emptyList(), column(ratings, "name"));
		// The comment button shows because a user is logged in;
		// onlyLoggedInUsersSeeTheCommentButton covers the other case.
		assertEquals(View.VISIBLE, ratings.findViewById(R.id.bComm).getVisibility());
		click(ratings, R.id.bComm);
		((RatingBar) dialog().findViewById(R.id.rb1)).setRating(4);
		type(dialog(), R.id.etComm, "Foarte bună");
		click(dialog(), R.id.bComm);
		assertEquals("Rating trimis !", ShadowToast.getTextOfLatestToast());
		// The RatingBar value reaches the server as the text of a float, so 4 becomes "4.0".
		assertEquals("4.0", server.ratings.get(0).get("rating"));

		// A fresh ratings screen is opened to show the new row.
		click(menu, R.id.stars);
		ratings = (RestaurantRatings) next();
		assertEquals(Arrays.asList("Ion Popescu"), column(ratings, "name"));
		assertEquals(Arrays.asList("Foarte bună"), column(ratings, "comment"));
		// The rating row's date is expected to equal the date the server stored for the user.
		assertEquals(Arrays.asList(ion.get("date")), column(ratings, "date"));

		server.stop();
		// The dialog is sent again with the server stopped, so only the failure toast can appear.
		click(ratings, R.id.bComm);
		click(dialog(), R.id.bComm);
		assertEquals("Ratingul nu a putut fi trimis !", ShadowToast.getTextOfLatestToast());
		server.start(80);
	}

	@Test
	public void onlyLoggedInUsersSeeTheCommentButton() throws Exception {
		click(menu("Strada Lalelelor", "Pizzeria Roma"), R.id.stars);
		// Without a login, the ratings screen hides the comment button entirely.
		assertEquals(View.GONE, next().findViewById(R.id.bComm).getVisibility());
	}

	@Test
	public void myAccountShowsAndUpdatesTheUser() throws Exception {
		MyAccount account = myAccount();
		// Each field is filled from the locally stored user that the login saved.
		assertEquals("Ion Popescu", text(account, R.id.numeCmd));
		assertEquals("0722123456", text(account, R.id.phoneCmd));
		assertEquals("Strada Lalelelor 5", text(account, R.id.addressCmd));
		assertEquals("Bloc 1", text(account, R.id.detailsCmd));
		assertEquals("ion@example.ro", text(account, R.id.etEmail));
		assertEquals("Membru din " + ion.get("date"), text(account, R.id.tvMember));
		// The registered user never asked for offers, so the not-subscribed text shows.
		assertEquals("Nu sunteti abonat la newsletter !", text(account, R.id.tvNews));

		type(account, R.id.phoneCmd, "0744999888");
		type(account, R.id.addressCmd, "Strada Mărului 5");
		// bUpdate sends the edited fields to the server, which changes the map that ion refers to.
		click(account, R.id.bUpdate);
		assertEquals("0744999888", ion.get("phone"));
		assertEquals("Strada Mărului 5", ion.get("address"));
		assertEquals("0744999888", text(account, R.id.phoneCmd));

		// changes that can't reach the server aren't stored here either
		server.stop();
		type(account, R.id.phoneCmd, "0755111222");
		click(account, R.id.bUpdate);
		assertEquals("Modificarile nu au putut fi salvate !", ShadowToast.getTextOfLatestToast());
		// Column 5, the stored phone, keeps the value from the last update that reached the
		// server.
		assertEquals("0744999888", new DatabaseHandler(account).getUserDetails(5));
		server.start(80);
	}

	@Test
	public void newsletterBoxTurnsTheSubscriptionOnAndOff() throws Exception {
		MyAccount account = myAccount();
		CheckBox news = (CheckBox) account.findViewById(R.id.cbNews);
		// A checked box flips the subscription on update, and an unchecked box leaves it alone.
		// Starting off, checked gives "yes"; unchecked then keeps "yes"; checked again gives "no".
		news.setChecked(true);
		click(account, R.id.bUpdate);
		assertEquals("yes", ion.get("send_offer"));
		assertEquals("Sunteti abonat la newsletter !", text(account, R.id.tvNews));

		news.setChecked(false);
		click(account, R.id.bUpdate);
		// Unchecked, the update leaves the subscription as it was.
		assertEquals("Sunteti abonat la newsletter !", text(account, R.id.tvNews));

		news.setChecked(true);
		click(account, R.id.bUpdate);
		assertEquals("no", ion.get("send_offer"));
		assertEquals("Nu sunteti abonat la newsletter !", text(account, R.id.tvNews));
	}

	@Test
	public void favouritesListOrderedRestaurantsAndOpenTheirMenu() throws Exception {
		MyAccount account = myAccount();
		// An order placed through the server for the user's uid makes that restaurant a favourite;
		// from_who is the restaurant's key.
		call("do_order.php?name=Ion+Popescu&from_who=dragonul_rosu&uid=" + ion.get("uid"));
		click(account, R.id.bFavRest);
		Favourite fav = (Favourite) next();
		assertEquals(Arrays.asList("Dragonul Rosu"), column(fav, "fullname"));
		tapRow(fav.getListView(), R.id.full_name, "Dragonul Rosu");
		RestaurantMenu menu = (RestaurantMenu) next();
		assertEquals("Meniu Dragonul Rosu", text(menu, R.id.tvTitle));
		// The favourite's menu shows that restaurant's own categories, in the order the server
		// gives them.
		assertEquals(Arrays.asList("Supe", "Orez"), column(menu, "prod_cat"));
	}

	@Test
	public void noFavouritesSaysSo() throws Exception {
		click(myAccount(), R.id.bFavRest);
		// The favourites screen is still started, and it shows the toast when the server returns
		// no rows.
		next();
		assertEquals("Nici un restaurant favorit !", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changePasswordOpensItsDialog() throws Exception {
		click(myAccount(), R.id.bChangePS);
		assertEquals("Schimbare parola", shadowOf(dialog()).getTitle());
		assertTrue(dialog().isShowing());
	}
}
