/*
 * Drives the settings screen under Robolectric as a user would: each test taps a preference row by
 * its key, works the dialog that opens, then reads the preferences file and the update broadcast
 * the activity sends. The tap and press helpers idle the main looper after every click, so dialog
 * listeners have saved and broadcast before anything is asserted.
 */
package rhpa.DDay;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.ads.AdView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * The activity is expected to keep its settings in this file, opened in private mode, so tests
	 * seed and read back exactly what it stores.
	 */
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("PrefName", 0);
	SettingActivity activity;

	@Before
	public void launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
	}

	/** Taps the row of this key, as a user does, and returns the dialog it opens. */
	AlertDialog tap(String key) {
		ListView list = activity.getListView();
		// Every row with a matching key is clicked; with no match nothing is clicked, and the
		// latest earlier dialog, or null, is returned.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void assertUpdateBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// With no broadcast sent, get(-1) throws and the test errors.
		Intent last = sent.get(sent.size() - 1);
		assertEquals("android.intent.action.rhpa.dday", last.getAction());
		assertEquals("update:", last.getDataString());
		// Clearing lets the next call prove that a new broadcast was sent rather than find this
		// one again.
		shadowOf(app).clearBroadcastIntents();
	}

	@Test
	public void opensWithStoredDateAndTime() {
		assertEquals("2016.11.17", activity.findPreference("set_date").getSummary());
		assertEquals("8:40", activity.findPreference("set_time").getSummary());
		assertTrue(activity.getListView().getAdapter().getCount() >= 12);
		// commit() writes before the second activity is built, so it opens on month 0 and hour 21;
		// the month is shown one-based and minutes unpadded, giving 2016.1.17 and 21:40.
		prefs.edit().putInt("set_date_m", 0).putInt("set_time_h", 21).commit();
		activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("2016.1.17", activity.findPreference("set_date").getSummary());
		assertEquals("21:40", activity.findPreference("set_time").getSummary());
	}

	@Test
	public void titleIsSavedOnOkOnly() {
		AlertDialog dialog = tap("set_txt");
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals("수능", input.getText().toString());
		// An emptied title is still saved on OK: the file then holds an empty string.
		input.setText("");
		press(dialog, BUTTON_POSITIVE);
		assertEquals("", prefs.getString("set_txt", null));
		// Saving the title leaves the date alone: the year read back is the 2016 default.
		assertEquals(2016, prefs.getInt("set_date_y", 0));
		assertUpdateBroadcast();

		dialog = tap("set_txt");
		((EditText) shadowOf(dialog).getView()).setText("모의고사");
		press(dialog, BUTTON_NEGATIVE);
		assertEquals("", prefs.getString("set_txt", null));
	}

	@Test
	public void pickersOpenOnStoredValuesAndSaveThem() {
		DatePickerDialog date = (DatePickerDialog) tap("set_date");
		assertEquals(2016, date.getDatePicker().getYear());
		// The picker takes the zero-based month, 10 for the 11 in the summary.
		assertEquals(10, date.getDatePicker().getMonth());
		assertEquals(17, date.getDatePicker().getDayOfMonth());
		date.updateDate(2030, 0, 5);
		press(date, BUTTON_POSITIVE);
		assertEquals(2030, prefs.getInt("set_date_y", 0));
		// Month 0 is stored as picked and shown as 1, giving 2030.1.5.
		assertEquals(0, prefs.getInt("set_date_m", -1));
		assertEquals(5, prefs.getInt("set_date_d", 0));
		assertEquals("2030.1.5", activity.findPreference("set_date").getSummary());

		TimePickerDialog time = (TimePickerDialog) tap("set_time");
		assertEquals(8, shadowOf(time).getHourOfDay());
		assertEquals(40, shadowOf(time).getMinute());
		time.updateTime(21, 7);
		press(time, BUTTON_POSITIVE);
		assertEquals(21, prefs.getInt("set_time_h", 0));
		assertEquals(7, prefs.getInt("set_time_m", 0));
		assertEquals("21:7", activity.findPreference("set_time").getSummary());
		assertUpdateBroadcast();
	}

	@Test
	public void listChoicesAreStoredAsStringsUnderTheirKeys() {
		// Each row is the key, then its expected entry values; back_alpha lists only the value
		// picked, so its entries are not compared.
		String[][] lists = {{"dday_style", "0", "1"}, {"back_style", "1", "2", "3", "4"},
				{"bfont_style", "0", "1", "2"}, {"back_alpha", "200"}};
		for (String[] list : lists) {
			ListPreference preference = (ListPreference) activity.findPreference(list[0]);
			if (list.length > 2)
				assertArrayEquals(java.util.Arrays.copyOfRange(list, 1, list.length), preference.getEntryValues());
			String value = list[list.length - 1];
			int index = preference.findIndexOfValue(value);
			// The last listed value is chosen in the list dialog with no OK press, and it is
			// stored as a String, so back_style reads back "4".
			tap(list[0]).getListView().performItemClick(null, index, index);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(value, prefs.getString(list[0], null));
			assertUpdateBroadcast();
		}
	}

	int colour(AlertDialog dialog, int view) {
		return ((ColorDrawable) dialog.findViewById(view).getBackground()).getColor();
	}

	/** Touches the top right corner of the picker's square: full saturation and value. */
	int pick(AlertDialog dialog) {
		View square = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
		// The touch goes straight to the square at its last column and top row; the new-colour
		// swatch is then read as the result.
		square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth() - 1, 0, 0));
		return colour(dialog, yuku.ambilwarna.R.id.ambilwarna_newColor);
	}

	@Test
	public void colourPickerOpensOnStoredColourAndSavesOnOkOnly() {
		String[] keys = {"back_color", "font_color", "bfont_color"};
		int[] stored = {0xFFA0A0FF, 0xFFFFFFFF, 0xFF000000};
		for (int i = 0; i < keys.length; i++) {
			AlertDialog dialog = tap(keys[i]);
			assertEquals(stored[i], colour(dialog, yuku.ambilwarna.R.id.ambilwarna_oldColor));
			// The pick must differ from the stored colour, or the Cancel and OK checks could not
			// tell saving from not saving.
			assertTrue(pick(dialog) != stored[i]);
			press(dialog, BUTTON_NEGATIVE);
			// The fallback equals the stored colour, so this passes whether Cancel keeps the old
			// value or never wrote the key.
			assertEquals(stored[i], prefs.getInt(keys[i], stored[i]));
			dialog = tap(keys[i]);
			int picked = pick(dialog);
			press(dialog, BUTTON_POSITIVE);
			assertEquals(picked, prefs.getInt(keys[i], 0));
		}
	}

	@Test
	public void fontSizeKeepsTheOldSizeUnlessANumberIsGiven() {
		AlertDialog dialog = tap("font_size");
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals("36", input.getText().toString());
		// Spaces around the number are accepted: " 48 " is stored as the int 48.
		input.setText(" 48 ");
		press(dialog, BUTTON_POSITIVE);
		assertEquals(48, prefs.getInt("font_size", 0));
		dialog = tap("font_size");
		((EditText) shadowOf(dialog).getView()).setText("크게");
		press(dialog, BUTTON_POSITIVE);
		assertEquals(48, prefs.getInt("font_size", 0));
	}

	@Test
	public void adRowShowsABannerUnderItsRow() {
		ListView list = activity.getListView();
		int last = list.getAdapter().getCount() - 1;
		assertTrue(list.getAdapter().getItem(last) instanceof AdPreference);
		// getView builds the row directly, so no layout pass is needed; the banner must be the
		// row's last child.
		ViewGroup row = (ViewGroup) list.getAdapter().getView(last, null, list);
		assertTrue(row.getChildAt(row.getChildCount() - 1) instanceof AdView);
	}
}
