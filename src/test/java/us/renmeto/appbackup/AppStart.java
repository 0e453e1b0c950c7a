/*
 * Storage, the status bar and three sample apps are set up through Device before MainActivity is
 * built, because the activity reads them while it starts. The run then polls until the background
 * load has put rows into the list. It reads only views that are already laid out, and draws the
 * whole decor view into a bitmap of the same size.
 */
package us.renmeto.appbackup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start, not part of the test run: Robolectric hosts MainActivity through its real
 * lifecycle on a device with three sample apps, prints what the main screen shows once the app
 * list has loaded, and writes a screenshot to target/main-screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Set up before the activity is built, because its first load reads the storage and the
		// installed apps.
		Device.mountStorage();
		Device.showStatusBar();
		Device.install("notes", 1420070400000L);
		Device.install("camera", 1430070400000L);
		Device.install("weather", 1440070400000L);
		// setup runs create, start, resume and the first layout, so views can be looked up
		// straight away.
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.appslist);
		// The list fills from a background loader; the wait ends once the adapter is set and at
		// least one row is laid out.
		Device.idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);

		System.out.println("Title: " + activity.getTitle());
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("Tab: " + tabs.getTabAt(i).getText());
		}
		// Only rows laid out on screen are children, so a long list prints only its visible part.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			System.out.println("Row: " + ((TextView) row.findViewById(R.id.app_name)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.app_size)).getText());
		}
		View screen = activity.getWindow().getDecorView();
		// Sized to the laid-out window; a view that was never laid out has zero size, and
		// createBitmap throws on that.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// try-with-resources closes the file even if compress throws; the target folder must
		// already exist.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/main-screen.png");
	}
}
