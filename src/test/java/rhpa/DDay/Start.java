/*
 * Runs the app once on a fixed 360 by 640 dp xhdpi screen, so the saved pictures have a fixed
 * size. The settings activity is built from the launcher's intent. Each provider then gets one
 * widget bound with the newsscr layout, plus an APPWIDGET_UPDATE naming that id, and one idle
 * delivers all three. Firing the earliest alarm makes the providers draw before the bitmaps are
 * read.
 */
package rhpa.DDay;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Starts the app in its host here: opens the launcher's activity, places one of each widget as a
 * home screen does, fires the alarm that they arm once and writes each widget's picture to
 * target/widgetN.png. It asserts nothing: `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowHomeScreen.class, qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// This is only printed: the activity built next is SettingActivity whatever the intent
		// names.
		System.out.println("Launcher opens " + launch.getComponent().getClassName());
		Robolectric.buildActivity(SettingActivity.class, launch).setup();

		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		Class<?>[] providers = {ConnectWidget1.class, ConnectWidget2.class, ConnectWidget4.class};
		int[] ids = new int[providers.length];
		for (int i = 0; i < providers.length; i++) {
			@SuppressWarnings("unchecked")
			Class<? extends AppWidgetProvider> provider = (Class<? extends AppWidgetProvider>) providers[i];
			ids[i] = home.createWidget(provider, R.layout.newsscr);
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
					.setComponent(new ComponentName(app, provider))
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ids[i]}));
		}
		shadowOf(Looper.getMainLooper()).idle();

		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();

		for (int i = 0; i < providers.length; i++) {
			ImageView view = home.getViewFor(ids[i]).findViewById(R.id.main_view);
			// This fails with an exception if main_view holds no drawable or a drawable that is
			// not a BitmapDrawable.
			Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
			// substring(13) drops the 13 letters of ConnectWidget, so ConnectWidget4 writes
			// target/widget4.png.
			String file = "target/widget" + providers[i].getSimpleName().substring(13) + ".png";
			// FileOutputStream creates no folders, so target/ must exist; try-with-resources
			// closes the file even if compress throws.
			try (FileOutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality of 100 has no effect on the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println(providers[i].getSimpleName() + ": " + bitmap.getWidth() + "x"
					+ bitmap.getHeight() + " -> " + file);
		}
	}
}
