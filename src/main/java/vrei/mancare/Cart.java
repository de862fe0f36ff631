package vrei.mancare;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import library.DatabaseHandler;
import library.Res;

/**
 * Shows the cart, its total and the delivery fee, and lets the order proceed only once the total
 * reaches the minimum order.
 */
public class Cart extends ListActivity {

	// Product db - comanda mea
	DatabaseHandler db;

	// notifications for android
	Res res;

	TextView items, total, fee;
	String getTotal, rest_name, min_cmd, full_name;
	TextView title;
	Button back, go_cmd;

	float total_cart, min_amount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_cart);

		res = new Res(this);

		db = new DatabaseHandler(this);
		// Created before the first cart query below reads it.
		db.createCartTable();

		full_name = db.getCRestDetails(2);

		// title for the class
		title = (TextView) findViewById(R.id.tvTitle);
		title.setText("Comanda mea");

		// fee
		fee = (TextView) findViewById(R.id.tvFee);
		fee.setVisibility(View.VISIBLE);
		fee.setText("TAXA DE LIVRARE : " + db.getCRestDetails(5));

		// total
		getTotal = db.getCartTotal();

		total = (TextView) findViewById(R.id.tvTotal);
		total.setText("Total : " + getTotal);

		// current restaurant info
		rest_name = db.getCRestDetails(1);
		min_cmd = db.getCRestDetails(4);

		// Both strings must contain " R" because only the part before it is parsed, so "25.5 R"
		// gives 25.5. Without " R", substring(0, -1) throws.
		total_cart = Float.parseFloat(getTotal.substring(0,
				getTotal.indexOf(" R")));
		min_amount = Float.parseFloat(min_cmd.substring(0, min_cmd.indexOf(" R")));

		// trigger proceed
		proceed();

		go_cmd = (Button) findViewById(R.id.bProceedCmd);
		go_cmd.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				isGreen();
			}
		});

		back = (Button) findViewById(R.id.bBack);
		back.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				Cart.this.finish();
			}
		});

		populateCart();
	}

	/**
	 * The order panel appears only for a non-zero total. The button is green when the total
	 * reaches min_amount and link style below it. + and - update total_cart through updateTotal.
	 */
	void proceed() {
		// showa POST COMANDA BUTTON on CART
		if (total_cart > 0) {

			RelativeLayout rl = (RelativeLayout) findViewById(R.id.llProceedCmd);
			rl.setVisibility(View.VISIBLE);
			Button goCmd = (Button) findViewById(R.id.bProceedCmd);

			if (total_cart >= min_amount) {
				goCmd.setBackgroundResource(R.drawable.selector_button_green);
			} else {
				goCmd.setBackgroundResource(R.drawable.selector_button_link);
			}
		} else {
			findViewById(R.id.llProceedCmd).setVisibility(View.GONE);
		}
	}

	void isGreen() {
		// Uses the same threshold as proceed. Below it, an alert shows both amounts instead of
		// opening DoOrder.
		if (total_cart >= min_amount) {
			Intent i = new Intent(getApplicationContext(), DoOrder.class);
			startActivity(i);
		} else {
			res.alert_min_cmd(total_cart, min_amount);
		}
	}

	public void myAdd(View v) {
		ListView lv = getListView();
		int pos = lv.getPositionForView(v);
		// child index is relative to the first visible row
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		TextView myTVtitle = (TextView) row.findViewById(R.id.prod_name);
		String prod_name = myTVtitle.getText().toString();

		// The quantity of this row's product, and the new value is stored under its name.
		int qty = Integer.parseInt(db.getItemInfo(prod_name, 2)) + 1;

		db.updateItem(prod_name, qty);

		updateTotal();

		populateCart();
	}

	public void myMinus(View v) {
		ListView lv = getListView();
		int pos = lv.getPositionForView(v);
		// child index is relative to the first visible row
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		TextView myTVtitle = (TextView) row.findViewById(R.id.prod_name);
		String prod_name = myTVtitle.getText().toString();
		// At 0 the row leaves the list, which shows only positive quantities, so qty goes no lower.
		int qty = Integer.parseInt(db.getItemInfo(prod_name, 2)) - 1;

		db.updateItem(prod_name, qty);

		updateTotal();

		populateCart();
	}

	/**
	 * Shows the cart's current total and keeps total_cart, which proceed and isGreen compare, equal
	 * to it.
	 */
	void updateTotal() {
		getTotal = db.getCartTotal();
		total.setText("Total : " + getTotal);
		total_cart = Float.parseFloat(getTotal.substring(0, getTotal.indexOf(" R")));
		proceed();
	}

	// populate items in MEA
	void populateCart() {

		// Hashmap for ListView
		ArrayList<HashMap<String, String>> productsList = db.populateCart();

		// These keys must match those in the maps returned by db.populateCart.
		ListAdapter adapter = new SimpleAdapter(this, productsList,
				R.layout.list_cart_items, new String[] { "name", "qty", "total" }, new int[] {
						R.id.prod_name, R.id.prod_qty, R.id.prod_total });

		// updating listview
		setListAdapter(adapter);
	}
}
