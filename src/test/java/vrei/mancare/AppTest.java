package vrei.mancare;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.FoodServer;

/**
 * Runs the app as Android does, against the server stand-in of stubs/ on this machine's port 80.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	FoodServer server;

	@Before
	public void startServer() throws Exception {
		server = new FoodServer();
		server.start(80);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The manifest's launcher activity, then the screen that it opens. */
	static Main launch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("vrei.mancare");
		open(launcher);
		return (Main) next();
	}

	static Activity open(Intent intent) throws Exception {
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(cls, intent).setup().get();
		settle();
		return a;
	}

	/** Opens the activity that the app started last, resolving an action as Android does. */
	static Activity next() throws Exception {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", i);
		if (i.getComponent() == null) {
			i.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(i, 0)
					.activityInfo.getComponentName());
		}
		return open(i);
	}

	/** Runs the main looper until no AsyncTask is left running. */
	static void settle() throws InterruptedException {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
			assertTrue("tasks still running", System.currentTimeMillis() < end);
		} while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(View v) throws InterruptedException {
		assertTrue(v.performClick());
		settle();
	}

	static void click(Activity a, int id) throws InterruptedException {
		click(a.findViewById(id));
	}

	static void click(Dialog d, int id) throws InterruptedException {
		click(d.findViewById(id));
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

	/** Taps the list row whose view id shows the text. */
	static void tapRow(ListView lv, int id, String shown) throws InterruptedException {
		shadowOf(lv).populateItems();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			if (((TextView) row.findViewById(id)).getText().toString().equals(shown)) {
				assertTrue(lv.performItemClick(row, i, lv.getItemIdAtPosition(i)));
				settle();
				return;
			}
		}
		throw new AssertionError("no row " + shown);
	}
}
