/*
 * Lets the user edit a countdown's label, target date and time, colours, font size and several
 * list styles, all stored in the private "PrefName" preferences file. onCreate loads every value
 * into fields, registers this activity as the click or change listener, and fills in the date and
 * time summaries. List choices are written straight to the file when they change. The other
 * settings open a dialog, update their field on confirm, then call savepreference, which rewrites
 * all ten field-backed keys at once. Each write ends with an "update:" broadcast so any registered
 * receiver can refresh from the file.
 */
package rhpa.DDay;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import yuku.ambilwarna.AmbilWarnaDialog;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,Preference.OnPreferenceChangeListener {

	/**
	 * These fields mirror the stored values. savepreference writes all of them together, so each
	 * must hold the loaded value before any dialog saves, or unedited settings would be
	 * overwritten with these initial values.
	 */
	String set_txt = "";
	int set_date_y = 0;
	int set_date_m = 0;
	int set_date_d = 0;
	int set_time_h = 0;
	int set_time_m = 0;
	/**
	 * ARGB with a full alpha byte, matching the default read in onCreate.
	 */
	int back_color = 0xFFA0A0FF;
	int font_size = 0;
	int font_color = 0;
	int bfont_color = 0;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.settingdday);

		//설정 값 불러오기
		SharedPreferences prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
		// The defaults here only apply until the first save, which writes every key.
		set_txt = prefs.getString("set_txt", "수능");
		set_date_y = prefs.getInt("set_date_y", 2016);
		// Months are stored zero-based, as DatePicker reports them, so the default 10 is displayed
		// as month 11.
		set_date_m = prefs.getInt("set_date_m", 10);
		set_date_d = prefs.getInt("set_date_d", 17);
		set_time_h = prefs.getInt("set_time_h", 8);
		set_time_m = prefs.getInt("set_time_m", 40);
		back_color = prefs.getInt("back_color", 0xFFA0A0FF);
		font_size = prefs.getInt("font_size", 36);
		font_color = prefs.getInt("font_color", 0xFFFFFFFF);
		bfont_color = prefs.getInt("bfont_color", 0xFF000000);
		
		Preference p_set_txt = findPreference("set_txt");
		p_set_txt.setOnPreferenceClickListener(this);

		ListPreference p_dday_style = (ListPreference) findPreference("dday_style");
		p_dday_style.setOnPreferenceChangeListener(this);

		Preference p_set_date = findPreference("set_date");
		// The summary adds one to the month. With the defaults it reads "2016.11.17".
		p_set_date.setSummary(Integer.toString(set_date_y)+"."+Integer.toString(set_date_m+1)+"."+ Integer.toString(set_date_d));
		p_set_date.setOnPreferenceClickListener(this);

		Preference p_set_time = findPreference("set_time");
		// Minutes are not zero-padded: 8 and 40 give "8:40", but 8 and 5 give "8:5".
		p_set_time.setSummary(Integer.toString(set_time_h)+":"+ Integer.toString(set_time_m));
		p_set_time.setOnPreferenceClickListener(this);

		ListPreference p_back_style = (ListPreference) findPreference("back_style");
		p_back_style.setOnPreferenceChangeListener(this);

		Preference p_back_color = findPreference("back_color");
		p_back_color.setOnPreferenceClickListener(this);
		
		ListPreference p_back_alpha = (ListPreference) findPreference("back_alpha");
		p_back_alpha.setOnPreferenceChangeListener(this);

		Preference p_font_size = findPreference("font_size");
		p_font_size.setOnPreferenceClickListener(this);

		Preference p_font_color = findPreference("font_color");
		p_font_color.setOnPreferenceClickListener(this);

		ListPreference p_bfont_style = (ListPreference) findPreference("bfont_style");
		p_bfont_style.setOnPreferenceChangeListener(this);

		Preference p_bfont_color = findPreference("bfont_color");
		p_bfont_color.setOnPreferenceClickListener(this);
		
	}

	/**
	 * Only the four ListPreferences registered in onCreate reach here, so each call matches
	 * exactly one of the key checks below. The value is copied into "PrefName" as a string.
	 */
	public boolean onPreferenceChange(Preference preference, Object objValue) {
    	if (preference.getKey().equals("dday_style")) {
			SharedPreferences prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("dday_style",objValue.toString());
			// commit writes synchronously, so the value is already on disk when the broadcast
			// below is sent.
			editor.commit();
    		}
    	if (preference.getKey().equals("back_style")) {
			SharedPreferences prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("back_style",objValue.toString());
			editor.commit();
    		}
    	if (preference.getKey().equals("back_alpha")) {
			SharedPreferences prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("back_alpha",objValue.toString());
			editor.commit();
    		}
    	if (preference.getKey().equals("bfont_style")) {
			SharedPreferences prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("bfont_style",objValue.toString());
			editor.commit();
    		}
    	// This is sent after every change, including for keys that none of the blocks above
    	// handled.
    	Intent intent = new Intent("android.intent.action.rhpa.dday");
        intent.setData(Uri.parse("update:"));
        sendBroadcast(intent);
    	// Returning true accepts the new value, so the ListPreference also stores and shows it.
    	return true;
    }
	
	/**
	 * Keys are tested one after another. A key matches at most one block, and clicks on unhandled
	 * keys are still reported as handled by returning true.
	 */
	public boolean onPreferenceClick(Preference preference) {

		if (preference.getKey().equals("set_txt")) {
			// Set an EditText view to get user input 
		    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    	// Because the dialog is not cancelable, only the Ok or Cancel button can close it,
		    	// so the field changes only through Ok.
		    	alert.setCancelable(false);
		    	alert.setTitle("시험명(입력 안하면 날짜만 표시)");
		    	final EditText input = new EditText(this);
		    	input.setText(set_txt);
		    	alert.setView(input);
		    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		    		  // Empty input is saved as an empty string rather than being rejected.
		    		  set_txt = input.getText().toString();
		    		  savepreference();
		    	  }
		    	});
		    	alert.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    		  // Canceled.
		    	  }
		    	});
		    	alert.show();
		}

		if (preference.getKey().equals("set_date")) {
	    		// The picker opens on the stored date. Its month index is zero-based, like the
	    		// stored value.
	    		DatePickerDialog dialog = new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {						
	    			public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {							
	    				set_date_y = year;
	    				set_date_m = monthOfYear;
	    				set_date_d = dayOfMonth;
	    				savepreference();
	    				// The summary is updated on the clicked preference after saving, using the
	    				// same format as onCreate.
	    				preference.setSummary(Integer.toString(set_date_y)+"."+Integer.toString(set_date_m+1)+"."+ Integer.toString(set_date_d));
	    			  }
	    		}
	    		, set_date_y, set_date_m, set_date_d);
	    		// 다이얼로그를 화면에 출력한다.
	    		dialog.show();
	    		}

		if (preference.getKey().equals("set_time")) {
    		// The final true selects 24-hour mode, so hourOfDay is 0 to 23 and is stored
    		// unchanged.
    		TimePickerDialog dialog = new TimePickerDialog(this,new TimePickerDialog.OnTimeSetListener() {
    			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
    				set_time_h = hourOfDay;
    				set_time_m = minute;
    				savepreference();
    				preference.setSummary(Integer.toString(set_time_h)+":"+ Integer.toString(set_time_m));
                    }
    		}
    		, set_time_h, set_time_m, true);
    		dialog.show();
    		}

		if (preference.getKey().equals("back_color")) {
			
		// The picker opens on the current colour. Only onOk changes the field, while cancelling
		// leaves the stored value untouched.
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, back_color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
		        @Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
		          // color is the color selected by the user.
		        	back_color = color;
		    		savepreference();
		        }
		                
				public void onCancel(AmbilWarnaDialog dialog) {
		          // cancel was selected by the user
		        }
		     });

		     dialog.show();
		}

		if (preference.getKey().equals("font_size")) {
		    	AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    	alert.setCancelable(false);
		    	// The input is not limited to digits. It is parsed when Ok is pressed.
		    	alert.setTitle("픽셀 단위 입니다. 36 내외의 숫자를 입력 하세요.");

		    	// Set an EditText view to get user input 
		    	final EditText input = new EditText(this);
		    	input.setText(Integer.toString(font_size));
		    	alert.setView(input);

		    	alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
		    		  String value = input.getText().toString();
		    		  try {
		    			  // Surrounding spaces are trimmed, so " 40 " parses as 40. Zero and
		    			  // negative numbers parse successfully and are saved as they are.
		    			  font_size = Integer.parseInt(value.trim());
		    		  } catch (NumberFormatException e) {
		    			  // Not a number: keep the previous size
		    			  return;
		    		  }
		    		  savepreference();
		    	  }
		    	});

		    	alert.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    		  // Canceled.
		    	  }
		    	});
		    	alert.show();
		}

		if (preference.getKey().equals("font_color")) {
	    	// Works like the background colour picker, but for font_color.
	    	AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, font_color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			        @Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
			        	font_color = color;
			    		savepreference();
			        }
			        			        
					public void onCancel(AmbilWarnaDialog dialog) {
			          // cancel was selected by the user
			        }
	    	});

	    	dialog.show();
		}

		if (preference.getKey().equals("bfont_color")) {
    	// Works like the background colour picker, but for bfont_color.
    	AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, bfont_color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
		        @Override
				public void onOk(AmbilWarnaDialog dialog, int color) {
		        	bfont_color = color;
		    		savepreference();
		        }
		        			        
				public void onCancel(AmbilWarnaDialog dialog) {
		          // cancel was selected by the user
		        }
    		});

			dialog.show();
		}
		return true;
    }

/**
 * Writes every field-backed key in one commit. The four list-style keys are not touched because
 * they are saved in onPreferenceChange.
 */
public void savepreference() {
	SharedPreferences prefs = getSharedPreferences("PrefName", MODE_PRIVATE);
	SharedPreferences.Editor editor = prefs.edit();
	editor.putString("set_txt",set_txt);
	editor.putInt("set_date_y",set_date_y);
	editor.putInt("set_date_m",set_date_m);
	editor.putInt("set_date_d",set_date_d);
	editor.putInt("set_time_h",set_time_h);
	editor.putInt("set_time_m",set_time_m);
	editor.putInt("back_color",back_color);
	editor.putInt("font_size",font_size);
	editor.putInt("font_color",font_color);
	editor.putInt("bfont_color",bfont_color);
	// commit finishes before the broadcast goes out, so a receiver that reads the file will see
	// the new values.
	editor.commit();
	// This uses the same action and "update:" data as onPreferenceChange, so receivers refresh the
	// same way whichever setting changed.
	Intent intent = new Intent("android.intent.action.rhpa.dday");
    intent.setData(Uri.parse("update:"));
    sendBroadcast(intent);
}
}
