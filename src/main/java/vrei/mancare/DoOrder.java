/*
 * Collects the customer's details for the current cart and posts the order to the server. onCreate
 * reads the restaurant's details to choose an order mode, stored in dt, which decides which fields
 * are shown, which are validated on submit and what status is sent. It also prefills name, phone,
 * details and address from the local database. A valid submit starts SendCommand: it optionally
 * registers the user, saves an unregistered customer's details, posts the order form and, if the
 * post went through, opens WaitOrder and closes this screen.
 */
package vrei.mancare;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import library.DatabaseHandler;
import library.NetworkHandler;
import library.Res;
import library.UserFunctions;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DoOrder extends Activity {

	/**
	 * Used both to check whether a user is logged in and to build the order URL.
	 */
	UserFunctions uf = new UserFunctions();
	NetworkHandler nh;

	// User Name, Address, Phone, Email
	EditText inputName, inputDetails, inputAddress, inputPhone, inputNote,
			inputEmail, inputPassword, inputPassword2, inputTakeaway,
			inputPreorder;

	// Finalise Comanda
	Button finish_him, back;

	// db
	DatabaseHandler db;

	// notifications for android
	Res res;

	/**
	 * Hidden for a logged-in user; its checked state shows the register fields, turns on the
	 * password checks on submit and makes SendCommand register before posting.
	 */
	CheckBox cbReg;

	CheckBox cbTerms;

	/**
	 * When checked, SendCommand appends a line asking for the POS to the note.
	 */
	CheckBox cbPOS;

	// order type sent to server - delivery, takeaway or preorder
	String dt = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		nh = new NetworkHandler(this);

		setContentView(R.layout.layout_do_order);

		db = new DatabaseHandler(this);

		res = new Res(this);

		inputName = (EditText) findViewById(R.id.nume);
		inputPhone = (EditText) findViewById(R.id.phone);
		inputAddress = (EditText) findViewById(R.id.address);
		inputAddress.setText(db.getTrash());
		inputDetails = (EditText) findViewById(R.id.details);
		inputNote = (EditText) findViewById(R.id.note);
		inputTakeaway = (EditText) findViewById(R.id.takeawayHrs);
		inputPreorder = (EditText) findViewById(R.id.preoder);

		inputEmail = (EditText) findViewById(R.id.emailReg);
		inputPassword = (EditText) findViewById(R.id.password1);
		inputPassword2 = (EditText) findViewById(R.id.password2);

		cbTerms = (CheckBox) findViewById(R.id.cbTerms);

		// back
		back = (Button) findViewById(R.id.bBack);
		back.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				DoOrder.this.finish();
			}
		});

		// shows DT on DoOrder, sets dt for us to send to server here -
		// db.getCRestDetails(6) - dt/both, d/delivery, t/takeaway
		// db.getCRestDetails(7) - preorder
		RelativeLayout rlDT = (RelativeLayout) findViewById(R.id.rlDT);
		final LinearLayout llDelivery = (LinearLayout) findViewById(R.id.llDelivery);
		final LinearLayout llTakeaway = (LinearLayout) findViewById(R.id.llTakeaway);

		LinearLayout llPreorder = (LinearLayout) findViewById(R.id.llPreorder);

		// Preorder wins over the delivery or takeaway setting: the mode choice is hidden, and dt
		// "preorder" is validated like delivery, needing address and details.
		if (db.getCRestDetails(7).equals("preorder")) {

			llPreorder.setVisibility(View.VISIBLE);
			rlDT.setVisibility(View.GONE);
			dt = "preorder";

		} else if (db.getCRestDetails(6).equals("dt")) {

			// dt starts as "idle", so if the user taps neither button, submit validates the
			// delivery fields.
			dt = "idle";

			rlDT.setVisibility(View.VISIBLE);

			final Button delivery = (Button) findViewById(R.id.bDelivery);
			final Button takeaway = (Button) findViewById(R.id.bTakeaway);

			delivery.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {

					// The green background marks the chosen mode and the link style the other one.
					delivery.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.selector_button_green));
					takeaway.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.selector_button_link));

					llDelivery.setVisibility(View.VISIBLE);
					llTakeaway.setVisibility(View.GONE);

					dt = "idle";
				}
			});

			takeaway.setOnClickListener(new Button.OnClickListener() {

				public void onClick(View v) {

					delivery.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.selector_button_link));
					takeaway.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.selector_button_green));

					llDelivery.setVisibility(View.GONE);
					llTakeaway.setVisibility(View.VISIBLE);

					dt = "idle-takeaway";
				}
			});

		}
		// delivery only or takeaway only
		else {

			// If the setting is none of "dt", "d" or "t", dt stays empty; the submit handler then
			// matches no branch and a tap does nothing.
			if (db.getCRestDetails(6).equals("d")) {

				rlDT.setVisibility(View.GONE);
				llDelivery.setVisibility(View.VISIBLE);
				llTakeaway.setVisibility(View.GONE);

				dt = "idle";
			} else if (db.getCRestDetails(6).equals("t")) {

				rlDT.setVisibility(View.GONE);
				llDelivery.setVisibility(View.GONE);
				llTakeaway.setVisibility(View.VISIBLE);

				dt = "idle-takeaway";
			}
		}

		// checkbox for register or not on this app
		cbReg = (CheckBox) findViewById(R.id.cbReg);

		// populeaza field with some registered user detaild
		if (uf.isUserLoggedIn(DoOrder.this)) {
			// Indexes 1, 5 and 4 of the stored user fill name, phone and details.
			inputName.setText(db.getUserDetails(1));
			inputPhone.setText(db.getUserDetails(5));
			inputDetails.setText(db.getUserDetails(4));

			cbReg.setVisibility(View.GONE);
		} else if (!db.getTrashUserDetails(3).equals("1")) {
			// saveUnregisteredUser stores name, details and phone, which are read back here as
			// indexes 1, 2 and 3. The prefill is skipped when index 3 holds "1".
			inputName.setText(db.getTrashUserDetails(1));
			inputDetails.setText(db.getTrashUserDetails(2));
			inputPhone.setText(db.getTrashUserDetails(3));
		}

		// The address comes from getTrash whichever branch above ran; user details never set it.
		inputAddress.setText(db.getTrash());

		// check if must to bring POS
		cbPOS = (CheckBox) findViewById(R.id.cbPOS);

		// show the register fields while the checkbox is checked
		final LinearLayout llReg = (LinearLayout) findViewById(R.id.llReg);
		cbReg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					llReg.setVisibility(View.VISIBLE);
				} else {
					llReg.setVisibility(View.GONE);
				}
			}
		});

		// Finalise Comanda
		finish_him = (Button) findViewById(R.id.bDoOrder);
		finish_him.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				if (dt.equals("idle") || dt.equals("preorder")) {
					// The phone needs at least 10 characters, so a 9-digit number fails. Checks
					// then run in this order: network, then for registration both passwords at
					// least 5 characters, equal, and the terms accepted.
					if (inputName.length() == 0 || inputPhone.length() < 10
							|| inputAddress.length() == 0
							|| inputDetails.length() == 0) {
						res.error(getResources().getString(R.string.all_fields));
					} else {
						if (nh.isNetworkAvailable()) {
							if (cbReg.isChecked()) {
								if (inputPassword.length() >= 5
										&& inputPassword2.length() >= 5) {
									if (!inputPassword.getText().toString()
											.equals(inputPassword2.getText()
													.toString())) {
										alert_register("Parolele nu se potrivesc !");
									} else {
										if (!cbTerms.isChecked()) {
											alert_register("Trebuie sa acceptati \"Termenii si conditiile\" !");
										} else {
											new SendCommand().execute();
										}
									}
								} else {
									alert_register("Parola trebuie sa aiba minim 6 caractere si maxim 20 !");
								}
							} else {
								new SendCommand().execute();
							}
						} else {
							// no network... yet
						}
					}
				} else if (dt.equals("idle-takeaway")) {

					// Takeaway needs name, a phone of at least 10 characters and the pickup field;
					// address and details may be empty.
					if (inputName.length() == 0 || inputPhone.length() < 10
							|| inputTakeaway.length() == 0) {
						res.error(getResources().getString(R.string.all_fields));
					} else {
						if (nh.isNetworkAvailable()) {
							new SendCommand().execute();
						} else {
							// no network... yet
						}
					}
				}
			}
		});
	}

	// progress bar without percentage
	private class SendCommand extends AsyncTask<String, Integer, Double> {

		/**
		 * Each task owns its own dialog. registered is written in doInBackground and read in
		 * onPostExecute.
		 */
		private ProgressDialog pDialog = null;
		private boolean registered = false;

		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(DoOrder.this);
			pDialog.setMessage("Finalizare comanda...");
			pDialog.setCancelable(false);
			pDialog.setIndeterminate(false);
			pDialog.show();
		}

		@Override
		protected Double doInBackground(String... params) {

			// Registration runs first in the same task. The order is sent either way, and a
			// failed registration is told when the order has been sent.
			if (cbReg.isChecked()) {
				// initiate
				UserFunctions userFunction = new UserFunctions();

				// get what we need to send
				registered = userFunction.registerUser(inputName.getText().toString(),
						inputEmail.getText().toString(), inputPassword
								.getText().toString(), inputAddress.getText()
								.toString(), inputDetails.getText().toString(),
						inputPhone.getText().toString()).optInt("success") == 1;
			}

			String cart = db.getCartTotal();
			// Keeps the text before the first " R" of the cart total, e.g. "120.5 R" gives
			// "120.5", the same cut Cart makes.
			cart = cart.substring(0, cart.indexOf(" R"));

			String name = inputName.getText().toString();
			String phone = inputPhone.getText().toString();

			String address = inputAddress.getText().toString();

			String details = inputDetails.getText().toString();

			String note = inputNote.getText().toString();

			String preorder = inputPreorder.getText().toString();
			
			String pickup = inputTakeaway.getText().toString();
			
			// notam in obs ca trebuie sa adauge si POS
			if (cbPOS.isChecked()) {
				// Added lines are separated by "<br>", as are the address and note extras below.
				note += "<br>Aduceti si POS-ul";
			}

			// if not register
			if (!uf.isUserLoggedIn(DoOrder.this)) {
				// insert user in DB
				db.saveUnregisteredUser(name, details, phone);
			}

			// A new client is used for each order, and the finally block shuts its connections
			// down whether the post returns or throws.
			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httppost = new HttpPost(uf.url("order"));

			// Returns null when the post did not reach the server, so the form stays for another
			// try and WaitOrder does not open.
			try {
				/** Adding from post data */
				List<BasicNameValuePair> order = new ArrayList<BasicNameValuePair>();

				order.add(new BasicNameValuePair("name", name));
				order.add(new BasicNameValuePair("phone", phone));
				order.add(new BasicNameValuePair("what", db.getCartItems()));
				// The address is sent with the restaurant detail at index 8 appended, and the note
				// further down with the one at index 10.
				order.add(new BasicNameValuePair("address", address
						+ "<br>Distata : " + db.getCRestDetails(8)));
				order.add(new BasicNameValuePair("details", details));
				order.add(new BasicNameValuePair("from_who", db
						.getCRestDetails(1)));
				order.add(new BasicNameValuePair("total", cart));
				order.add(new BasicNameValuePair("note", note
						+ "<br>Adresa localului de unde s-a emis comanda : "
						+ db.getCRestDetails(10) + "<br>"));
				// The mode string from onCreate or from the delivery and takeaway buttons goes to
				// the server as status.
				order.add(new BasicNameValuePair("status", dt));
				
				// Pickup and preorder are sent in every mode; fields the mode hides are sent empty
				// unless something was typed into them.
				order.add(new BasicNameValuePair("pickup", pickup));
				order.add(new BasicNameValuePair("preorder", preorder));

				// A uid is attached only when a user is logged in at send time.
				if (uf.isUserLoggedIn(DoOrder.this)) {
					order.add(new BasicNameValuePair("uid", db.getUserDetails(7)));
				}

				// The form is URL-encoded as UTF-8, as JSONParser sends it.
				httppost.setEntity(new UrlEncodedFormEntity(order, "UTF-8"));

				// Execute HTTP Post Request
				httpclient.execute(httppost);
				// The response body is not read; any response that does not throw counts as sent.
				return 1.0;
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		protected void onPostExecute(Double result) {
			// dismiss the dialog after sending the order
			try {
				if (pDialog != null) {
					pDialog.dismiss();
					pDialog = null;
				}
			} catch (Exception e) {
				pDialog = null;
			}
			// null comes only from a post that threw, so the form stays filled for another try.
			if (result == null) {
				res.error("Comanda nu a putut fi trimisa ! Incercati din nou.");
				return;
			}
			// A failed registration only shows a toast; the order has already been sent and
			// WaitOrder still opens.
			if (cbReg.isChecked() && !registered) {
				Toast.makeText(getApplicationContext(), "Contul nu a putut fi creat !", Toast.LENGTH_LONG).show();
			}
			// updating UI from Background Thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// WaitOrder receives the customer's name as "who"; finishing DoOrder removes
					// the form from the back stack, so going back does not return to it.
					Intent i = new Intent(getApplicationContext(),
							WaitOrder.class);
					// sending xtra the name of the client
					i.putExtra("who", inputName.getText().toString());
					startActivity(i);

					DoOrder.this.finish();
				}
			});
		}
	}

	/**
	 * Shows the message in a dialog that cannot be cancelled, closed only by its OK button; used
	 * for the register checks.
	 */
	void alert_register(String alert) {
		final Dialog d = new Dialog(this);
		d.setTitle("Atentie !");
		d.setContentView(R.layout.dialog_universal_error);
		d.setCancelable(false);
		TextView error = (TextView) d.findViewById(R.id.tvUnivError);
		error.setText(alert);
		Button bOK = (Button) d.findViewById(R.id.bOK);

		bOK.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				d.dismiss();
			}
		});

		d.show();
	}
}
