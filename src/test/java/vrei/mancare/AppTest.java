/*
 * Base class for the screen tests. Each test gets a fresh FoodServer on port 80 and a paused
 * AsyncTask executor, so background work runs only when a helper calls settle. The helpers open
 * activities through Robolectric controllers, follow the intent the app started last with next,
 * and click, type and read views. Every click or tap is followed by settle, so the screen has
 * finished its work before the next assertion. launch, search and menu reach a screen from the
 * start, as a user would.
 */
package vrei.mancare;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.FoodServer;

/**
 * Runs the app as Android does, against the server stand-in of stubs/ on this machine's port 80.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * A new server per test, so users, orders and ratings never carry over from one test to the
	 * next.
	 */
	FoodServer server;
	static PausedExecutorService tasks;
	/**
	 * Maps each opened activity to its controller, so returnTo and the tests can drive its pause,
	 * resume, stop and destroy.
	 */
	static Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<Activity, ActivityController<? extends Activity>>();

	@Before
	public void startServer() throws Exception {
		tasks = new PausedExecutorService();
		// AsyncTasks now queue on this executor instead of running, until settle drains them.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		server = new FoodServer();
		server.start(80);
	}

	@After
	public void stopServer() {
		server.stop();
		tasks.shutdownNow();
		// Cleared so that controllers for earlier tests' activities aren't kept between tests.
		controllers.clear();
	}

	/** The manifest's launcher activity, then the screen that it opens. */
	static Main launch() throws Exception {
		// The manifest's launcher intent; next then opens the screen that this launcher started.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("vrei.mancare");
		open(launcher);
		return (Main) next();
	}

	/** From the start, the street typed in Main and Search. */
	static Restaurants search(String street) throws Exception {
		Main main = launch();
		type(main, R.id.etStreet, street);
		click(main, R.id.bSearch);
		return (Restaurants) next();
	}

	/** The values of key in the list's rows. */
	static List<String> column(ListActivity a, String key) {
		List<String> values = new ArrayList<String>();
		ListAdapter adapter = a.getListAdapter();
		// A screen that has no adapter yet gives an empty list rather than an exception.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Each row is expected to be a Map; a row without the key throws NullPointerException.
			values.add(((Map<?, ?>) adapter.getItem(i)).get(key).toString());
		}
		return values;
	}

	/** A request of the test's own to the server stand-in, as file?query. */
	static String call(String request) throws Exception {
		try (InputStream in = new URL("http://food-app.example/res/1android_php/" + request).openStream()) {
			// The whole reply is read as UTF-8, and the try block closes the stream.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** From the start, the menu of the restaurant tapped in the street's list. */
	static RestaurantMenu menu(String street, String restaurant) throws Exception {
		tapRow(search(street).getListView(), R.id.full_name, restaurant);
		return (RestaurantMenu) next();
	}

	static Activity open(Intent intent) throws Exception {
		// The intent must name a component; next resolves an implicit intent before calling this.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup runs create, start, postCreate, resume and visible, as a real launch would.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(controller.get(), controller);
		// Drained so that work started by onCreate or onResume is done before the activity is
		// returned.
		settle();
		return controller.get();
	}

	/** Back on a screen that another one covered: it pauses and resumes. */
	static void returnTo(Activity a) {
		// Pause then resume, the lifecycle that a covered screen goes through when it is shown
		// again.
		controllers.get(a).pause().resume();
		settle();
	}

	/** Opens the activity that the app started last, resolving an action as Android does. */
	static Activity next() throws Exception {
		// Each call takes the next started intent off the queue, so each start is opened only
		// once; a null fails the test.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", i);
		// An implicit intent, such as one that names only an action, is resolved against the
		// package's activities.
		if (i.getComponent() == null) {
			i.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0)
					.activityInfo.getComponentName());
		}
		return open(i);
	}

	/**
	 * Runs the main looper and the queued AsyncTasks, one after the other, until neither has work
	 * left: background work waits for the screen, as it does for a slow network.
	 */
	static void settle() {
		// The looper runs first because finished tasks post their results to it, and those results
		// may queue new tasks. The loop ends only when a pass finds no task to run.
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (tasks.runAll() > 0);
	}

	static void click(View v) {
		// performClick returns false when the view has no click listener, so a click on a view
		// that does nothing fails the test.
		assertTrue(v.performClick());
		settle();
	}

	static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	static void click(Dialog d, int id) {
		click(d.findViewById(id));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/** The position of the list row whose view id shows the text. */
	static int row(ListView lv, int id, String shown) {
		// Creates the row views so getChildAt can find them; only rows that become children are
		// searched.
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (((TextView) lv.getChildAt(i).findViewById(id)).getText().toString().equals(shown)) return i;
		}
		throw new AssertionError("no row " + shown);
	}

	/** Taps the list row whose view id shows the text. */
	static void tapRow(ListView lv, int id, String shown) {
		int i = row(lv, id, shown);
		// performItemClick returns false when the list has no item listener, which fails the test.
		assertTrue(lv.performItemClick(lv.getChildAt(i), i, lv.getItemIdAtPosition(i)));
		settle();
	}
}
