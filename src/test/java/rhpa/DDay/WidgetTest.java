/*
 * Places the three widget providers as a home screen would, then drives them only through
 * broadcasts and their alarm, checking the picture in each widget's ImageView and the static
 * DDay_str count text. place binds and updates one widget, settingsChanged sends the intent the
 * settings screen sends, and tick fires the next alarm, which draws every widget and arms the next
 * one. Each helper idles the main looper, so the broadcast has been handled before any assertion.
 */
package rhpa.DDay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowHomeScreen.class)
public class WidgetTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("PrefName", 0);
	ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	/**
	 * This has the same action and data that SettingActivityTest expects after each saved setting.
	 */
	Intent update = new Intent("android.intent.action.rhpa.dday").setData(android.net.Uri.parse("update:"));

	@Before
	public void newProcess() {
		// These flags are static on each provider, so they are reset before every test to start it
		// as a fresh process would.
		ConnectWidget1.isFirst = ConnectWidget2.isFirst = ConnectWidget4.isFirst = true;
		ConnectWidget1.change_setting = ConnectWidget2.change_setting = ConnectWidget4.change_setting = true;
	}

	/** Places a widget as a home screen does: binds an id, then sends APPWIDGET_UPDATE. */
	int place(Class<? extends AppWidgetProvider> provider) {
		int id = home.createWidget(provider, R.layout.newsscr);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.setComponent(new ComponentName(app, provider))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	void tick() {
		// Fires the earliest pending alarm; the idle lets the providers redraw before bitmaps are
		// read.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	Bitmap bitmap(int id) {
		ImageView view = home.getViewFor(id).findViewById(R.id.main_view);
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	void settingsChanged() {
		app.sendBroadcast(update);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void placingAWidgetArmsTheAlarmAndListensForSettings() {
		place(ConnectWidget1.class);
		int listening = shadowOf(app).getReceiversForIntent(update).size();
		assertTrue(listening > 0);
		// A second widget must not register another receiver for the update intent.
		place(ConnectWidget1.class);
		assertEquals(listening, shadowOf(app).getReceiversForIntent(update).size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.triggerAtTime);
		assertEquals("android.appwidget.action.DDAYUPDATE", shadowOf(alarm.operation).getSavedIntent().getAction());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void tickDrawsTheCountdownBoxOnEveryWidgetAndRearms() {
		prefs.edit().putInt("back_color", Color.GREEN).putString("back_alpha", "128").commit();
		int[] ids = {place(ConnectWidget1.class), place(ConnectWidget2.class), place(ConnectWidget2.class),
				place(ConnectWidget4.class)};
		// These are divisors of the shorter screen side: ConnectWidget1 draws a quarter of it,
		// ConnectWidget2 half and ConnectWidget4 all of it.
		int[] sizes = {4, 2, 2, 1};
		tick();
		int side = Math.min(app.getResources().getDisplayMetrics().widthPixels, app.getResources().getDisplayMetrics().heightPixels);
		for (int i = 0; i < ids.length; i++) {
			Bitmap bitmap = bitmap(ids[i]);
			assertEquals(side / sizes[i], bitmap.getWidth());
			// With a 320-pixel side the widths are 80, 160, 160 and 320, and each height is 320 *
			// 5 / 16 = 100.
			assertEquals(side * 5 / 16, bitmap.getHeight());
			int pixel = bitmap.getPixel(12, 8);
			assertEquals(128, Color.alpha(pixel), 1);
			// OR-ing in 0xFF000000 drops the alpha, already checked to within one, so only the RGB
			// part is compared with green.
			assertEquals(0xFF00FF00, pixel | 0xFF000000);
		}
		assertNotNull(alarms.peekNextScheduledAlarm());
	}

	/** Bottom row of the white text; the background is dark. */
	int textBottom(Bitmap bitmap) {
		// Only red is tested; the background checked below has a red of 0x30, under the 200
		// threshold.
		for (int y = bitmap.getHeight() - 1; y >= 0; y--)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (Color.red(bitmap.getPixel(x, y)) > 200) return y;
		return -1;
	}

	@Test
	public void pictureStyleAndTitleMoveTheCount() {
		prefs.edit().putString("back_style", "2").putString("back_alpha", "255").putString("set_txt", "")
				.putString("bfont_style", "0").putString("dday_style", "0").commit();
		int[] ids = {place(ConnectWidget1.class), place(ConnectWidget2.class), place(ConnectWidget4.class)};
		tick();
		int[] bottom = new int[ids.length];
		for (int i = 0; i < ids.length; i++) {
			assertEquals(0xFF303030, bitmap(ids[i]).getPixel(12, 8));
			bottom[i] = textBottom(bitmap(ids[i]));
		}
		prefs.edit().putString("set_txt", "T").commit();
		// The new title is read only after the update broadcast, so settingsChanged must come
		// before the tick.
		settingsChanged();
		tick();
		for (int i = 0; i < ids.length; i++) {
			Bitmap bitmap = bitmap(ids[i]);
			// The text bottom must drop by height * 100 / 470 in integer division, give or take
			// one: a 100-pixel picture gives 10000 / 470 = 21, so 20 to 22.
			assertEquals(bitmap.getHeight() * 100 / 470, textBottom(bitmap) - bottom[i], 1);
		}
	}

	@Test
	public void settingsAreReReadOnlyAfterTheUpdateBroadcast() {
		place(ConnectWidget2.class);
		tick();
		assertTrue(ConnectWidget2.DDay_str.contains(":"));
		prefs.edit().putString("dday_style", "0").commit();
		tick();
		// Writing the preference alone is not seen: the next tick still draws the timed form with
		// its colon.
		assertTrue(ConnectWidget2.DDay_str.contains(":"));

		SettingActivity settings = org.robolectric.Robolectric.buildActivity(SettingActivity.class).setup().get();
		// Going through the activity's change listener is what makes the providers re-read; the
		// stored value is already "0".
		settings.onPreferenceChange(settings.findPreference("dday_style"), "0");
		shadowOf(Looper.getMainLooper()).idle();
		tick();
		assertTrue(ConnectWidget2.DDay_str.matches("D[+-]\\d+"));
	}

	@Test
	public void withNoWidgetLeftTheAlarmIsNotRearmed() {
		for (Class<?> provider : new Class<?>[] {ConnectWidget1.class, ConnectWidget2.class, ConnectWidget4.class})
			app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, provider)));
		// No widget was placed; the alarm's action is sent directly rather than through a fired
		// alarm.
		app.sendBroadcast(new Intent("android.appwidget.action.DDAYUPDATE"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void tappingTheWidgetOpensSettings() {
		int id = place(ConnectWidget4.class);
		tick();
		home.getViewFor(id).findViewById(R.id.main_btn_change1).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());
	}

	void target(int days, int hours, int minutes) {
		Calendar c = Calendar.getInstance();
		// Zeroing the seconds puts the target up to 59 seconds before the exact offset, which is
		// why the checks below accept a minute of 04 or 05.
		c.set(Calendar.SECOND, 0);
		c.add(Calendar.DATE, days);
		c.add(Calendar.HOUR_OF_DAY, hours);
		c.add(Calendar.MINUTE, minutes);
		prefs.edit().putInt("set_date_y", c.get(Calendar.YEAR)).putInt("set_date_m", c.get(Calendar.MONTH))
				.putInt("set_date_d", c.get(Calendar.DATE)).putInt("set_time_h", c.get(Calendar.HOUR_OF_DAY))
				.putInt("set_time_m", c.get(Calendar.MINUTE)).commit();
		settingsChanged();
		tick();
	}

	@Test
	public void countdownSignAndZeroPadding() {
		place(ConnectWidget1.class);
		place(ConnectWidget2.class);
		place(ConnectWidget4.class);
		target(1, 2, 5);
		// Before the target the sign is minus, followed by hours, minutes and seconds of two
		// digits each: 1 day 2 hours 5 minutes ahead reads D-1 02:04 or 02:05 plus seconds.
		for (String s : new String[] {ConnectWidget1.DDay_str, ConnectWidget2.DDay_str, ConnectWidget4.DDay_str})
			assertTrue(s, s.matches("D-1 02:0[45] \\d\\d"));
		target(-3, 0, -5);
		for (String s : new String[] {ConnectWidget1.DDay_str, ConnectWidget2.DDay_str, ConnectWidget4.DDay_str})
			assertTrue(s, s.matches("D\\+3 00:0[45] \\d\\d"));
		// This write is seen because target() sends the update broadcast before its tick.
		prefs.edit().putString("dday_style", "0").commit();
		target(3, 0, 0);
		for (String s : new String[] {ConnectWidget1.DDay_str, ConnectWidget2.DDay_str, ConnectWidget4.DDay_str})
			assertEquals("D-3", s);
		target(-3, 0, 0);
		for (String s : new String[] {ConnectWidget1.DDay_str, ConnectWidget2.DDay_str, ConnectWidget4.DDay_str})
			assertEquals("D+3", s);
	}
}
