/*
 * Draws a countdown to a stored date and time as a bitmap and pushes it to every placed widget of
 * this provider about once a second. On the first broadcast in a process, onReceive calls init,
 * which loads preferences, decodes three background images, records the shorter screen side and
 * the density, and registers a receiver that marks settings as changed. Each DDAYUPDATE broadcast
 * rereads preferences when flagged, then draw paints the background, an optional label and the
 * countdown string. onReceive then re-arms a one-shot alarm that sends the same broadcast a second
 * later.
 */
package rhpa.DDay;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Calendar;

public class ConnectWidget2 extends AppWidgetProvider {

	
	/**
	 * Background images for back_style 2, 3 and 4, decoded once in init and reused by every draw.
	 */
	static Bitmap bg_dark;
	static Bitmap bg_gray;
	static Bitmap bg_white;
	/**
	 * Static, so it survives between broadcasts in one process; init clears it so setup runs once.
	 */
	static boolean isFirst = true;
	/**
	 * Starts true so the first read happens; the settings receiver sets it and ReadSetting clears
	 * it.
	 */
	static boolean change_setting = true;
	static int update_speed=0;
	static int scroll_speed=0;
	static String DDay_str="";
	/**
	 * "0" selects the whole-day countdown; any other value, including the default "1", selects
	 * days with clock time.
	 */
	static String dday_style="";
	static String back_style="";
	/**
	 * Parsed in draw, so it must hold a decimal integer; Paint alpha uses the range 0 to 255.
	 */
	static String back_alpha="";
	static String bfont_style="";
	static String set_txt="";
	static int set_date_y=0, set_date_m=0, set_date_d=0;
	static int set_time_h=0, set_time_m=0;
	static int back_color=0xFFA0A0FF;
	static int font_size=0, font_color=0, bfont_color=0;
	/**
	 * Shorter screen side in pixels, set in init; both bitmap dimensions derive from it.
	 */
	static int m_Width = 0;
	static int m_Height = 0;
	/**
	 * Divides the screen side to get the bitmap width; at 2, draw takes the three-slice background
	 * branch.
	 */
	static int size = 2;
	static float density= 1.5f;
	static SharedPreferences prefs;
	static IntentFilter pkgFilter = null;
	static BroadcastReceiver mBroadcastReceiver = null;
	


	private static final int WIDGET_UPDATE_INTERVAL = 1 * 1000;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		super.onReceive(context, intent);
		
		// Setup must finish before the first draw, which reads the bitmaps, m_Width and the
		// settings.
		if (isFirst)
			init(context);
	
		
		// Only the alarm's own action repaints. Any other broadcast just falls through to arming
		// the alarm, which starts the refresh loop while a widget is placed.
		if (intent.getAction().equals("android.appwidget.action.DDAYUPDATE")) {
			
			// Tapping the widget opens the settings screen through this pending intent.
			Intent mintent = new Intent(context, SettingActivity.class);	
			mintent.setData(Uri.parse("0"));
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mintent, 0);
	
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.newsscr);

			views.setOnClickPendingIntent(R.id.main_btn_change1, pendingIntent);
			
			// Preferences are reread only after a settings broadcast sets change_setting, so most
			// ticks skip storage.
			if(change_setting)
				ReadSetting(context); 
				
			draw(views);

			

			// Passing a ComponentName sends the same views to every placed instance of this
			// provider.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName cpName = new ComponentName(context, ConnectWidget2.class);

			if (views != null)
				appWidgetManager.updateAppWidget(cpName, views);
		}

		// Re-arm the one-shot alarm so the widget refreshes every second
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent("android.appwidget.action.DDAYUPDATE");

		// The action and request code are the same each time, so this is one PendingIntent, and
		// am.set with it replaces any alarm still pending rather than adding a second.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);



		// ELAPSED_REALTIME does not wake the device, so while it sleeps the next tick waits.
		// Only while a widget of this provider is placed, so the loop ends once the last one is removed.
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ConnectWidget2.class)).length > 0)
			am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WIDGET_UPDATE_INTERVAL, pending);
		

	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

	}
	
	public void init(Context context)
	{	
		isFirst = false;
		
		if(change_setting)
			ReadSetting(context); 
		
		bg_dark = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_dark);
		bg_gray = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_gray);
		bg_white = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_white);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager WinM = 
		(WindowManager) context.
		getSystemService(Context.WINDOW_SERVICE);
		WinM.getDefaultDisplay().
		getMetrics(displayMetrics);  
		// Takes the smaller of width and height so the bitmap size does not change with
		// orientation.
		int width1 = displayMetrics.widthPixels;
		int width2 = displayMetrics.heightPixels;
		if (width1 > width2) width1 = width2;
		m_Width = width1;
		density = displayMetrics.density;
		
		
		// Settings screen broadcasts this so the widget reloads its preferences
		pkgFilter = new IntentFilter();
		pkgFilter.addAction("android.intent.action.rhpa.dday");
		// A filter with a data scheme matches only intents whose data uses that scheme, so the
		// settings broadcast must carry an update: URI.
		pkgFilter.addDataScheme("update");		
		
		mBroadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
								
	        	if (intent.getScheme().equals("update")) {
	        		change_setting = true;
	        	}
	        }

	    };
	    // Registered on the application context because a manifest receiver's own context refuses
	    // registerReceiver.
	    context.getApplicationContext().registerReceiver(mBroadcastReceiver, pkgFilter);
	}
	
	
	
		public void ReadSetting(Context context)
		{	
         // Cleared before reading, so a settings broadcast that arrives during the read sets it
         // again and the next tick rereads.
         change_setting = false;

 		SharedPreferences prefs = context.getSharedPreferences("PrefName",Context.MODE_PRIVATE);
 		
 		dday_style = prefs.getString("dday_style", "1");
 		back_style =prefs.getString("back_style", "1");
 		back_alpha =prefs.getString("back_alpha", "200");
 		bfont_style = prefs.getString("bfont_style", "1");
 		set_txt = prefs.getString("set_txt", "수능");
 	    // Calendar months count from zero, so a stored month of 10 means November.
 	    set_date_y=prefs.getInt("set_date_y", 2015); set_date_m=prefs.getInt("set_date_m", 10); set_date_d=prefs.getInt("set_date_d", 12);
 	   set_time_h=prefs.getInt("set_time_h", 8); set_time_m=prefs.getInt("set_time_m", 40);
 		back_color = prefs.getInt("back_color", 0xFFA0A0FF);
 		font_size =prefs.getInt("font_size", 36);
 		font_color =prefs.getInt("font_color", 0xFFFFFFFF);
 		bfont_color =prefs.getInt("bfont_color", 0xFF000000);
 		
		}
		
		
	public void draw(RemoteViews view) {

				// Worked numbers for a 720-pixel shorter side at density 2: space 16, r_width 360,
				// r_height 225.
				int space = (int)(8*density);
				int r_width = m_Width/size;
				int r_height = m_Width*5/16;
				
				Bitmap bitmap = Bitmap.createBitmap(r_width, r_height, Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bitmap);

				Paint m_paint;
				m_paint = new Paint();
				m_paint.setAntiAlias(true);
				m_paint.setTextSize(22);
				m_paint.setStrokeWidth(2.0f);
				m_paint.setTextAlign(Paint.Align.CENTER);
				
				if(dday_style.equals("0"))
					DDay_str = CalDDay_day();
				else
					DDay_str = CalDDay_sec();
				
				
				// setColor also sets alpha from the color, so setAlpha must come after it; this
				// alpha then applies to the rectangle and to the bitmaps drawn with this paint.
				m_paint.setColor(back_color); 
			    // A non-numeric back_alpha makes parseInt throw, which ends onReceive before the
			    // alarm is re-armed, so ticking stops.
			    m_paint.setAlpha(Integer.parseInt(back_alpha));

				if(back_style.equals("1"))
				canvas.drawRect(space, 4, r_width-space, r_height-4, m_paint);
				
				if(size==1)
				{	
				if(back_style.equals("2"))
				canvas.drawBitmap(bg_dark, null, new Rect(space, 4, r_width-space, r_height-4), m_paint);
				if(back_style.equals("3"))
				canvas.drawBitmap(bg_gray, null, new Rect(space, 4, r_width-space, r_height-4), m_paint);
				if(back_style.equals("4"))
				canvas.drawBitmap(bg_white, null, new Rect(space, 4, r_width-space, r_height-4), m_paint);
				}
				// Narrower widgets: draw left edge, stretched middle and right edge separately
				if(size==2 || size == 4)
				{
				if(back_style.equals("2")) {
				// Source columns 0–50, 50–591 and 591–641 are mapped separately; with r_width 360
				// and space 16 the edges fill x 16–50 and 310–344, while the middle stretches over
				// x 50–310.
				canvas.drawBitmap(bg_dark, new Rect(0, 0, 50, 226), new Rect(space, 4, 50, r_height-4), m_paint);
				canvas.drawBitmap(bg_dark, new Rect(50, 0, 591, 226), new Rect(50, 4, r_width-50, r_height-4), m_paint);
                canvas.drawBitmap(bg_dark, new Rect(591, 0, 641, 226), new Rect(r_width-50, 4, r_width-space, r_height-4), m_paint);
				}
				
                if(back_style.equals("3")){
				canvas.drawBitmap(bg_gray, new Rect(0, 0, 50, 226), new Rect(space, 4, 50, r_height-4), m_paint);
				canvas.drawBitmap(bg_gray, new Rect(50, 0, 591, 226), new Rect(50, 4, r_width-50, r_height-4), m_paint);
                canvas.drawBitmap(bg_gray, new Rect(591, 0, 641, 226), new Rect(r_width-50, 4, r_width-space, r_height-4), m_paint);
				}
                
                if(back_style.equals("4")){
				canvas.drawBitmap(bg_white, new Rect(0, 0, 50, 226), new Rect(space, 4, 50, r_height-4), m_paint);
				canvas.drawBitmap(bg_white, new Rect(50, 0, 591, 226), new Rect(50, 4, r_width-50, r_height-4), m_paint);
                canvas.drawBitmap(bg_white, new Rect(591, 0, 641, 226), new Rect(r_width-50, 4, r_width-space, r_height-4), m_paint);

                }
				}
				
       
			    // Reset to opaque so the text ignores the background alpha.
			    m_paint.setAlpha(255); 
			    
			    // Extra downward shift for the countdown when a label is shown; it stays 0 when
			    // there is no label.
			    int temp=0;
			    m_paint.setTextSize(font_size);	
			    
				if(set_txt.length()>0){
					// With r_height 225, temp is 22500/470 = 47 and the label baseline is
					// 22500/250 = 90.
					temp = r_height*100/470;
					m_paint.setColor(bfont_color); 
					
					m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
					// Style 1 draws a copy in bfont_color one pixel down and right as a shadow.
					// Style 2 draws a stroked copy in place, and its 2-pixel stroke leaves an
					// outline around the fill drawn next. Any other value draws only the fill.
					if(bfont_style.equals("1"))
					canvas.drawText(set_txt, r_width/2+1, (r_height*100/250)+1, m_paint);
					if(bfont_style.equals("2"))
					canvas.drawText(set_txt, r_width/2, (r_height*100/250), m_paint);
					m_paint.setColor(font_color); 
					m_paint.setStyle(Paint.Style.FILL);
					canvas.drawText(set_txt, r_width/2, (r_height*100/250), m_paint);
					
				}
				
				m_paint.setColor(bfont_color); 
				
				m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
				if(bfont_style.equals("1"))
				canvas.drawText(DDay_str, r_width/2+1, (r_height*100/184)+1+temp, m_paint);
				if(bfont_style.equals("2"))
				canvas.drawText(DDay_str, r_width/2, (r_height*100/184) +temp, m_paint);
				m_paint.setColor(font_color); 
				m_paint.setStyle(Paint.Style.FILL);
				canvas.drawText(DDay_str, r_width/2, (r_height*100/184)+temp, m_paint);
		
	
		// onReceive sends the views that carry this bitmap.
		view.setImageViewBitmap(R.id.main_view, bitmap);
		
	}
	
	
	 /**
	  * Prefix is D- while the target lies ahead and D+ once it has passed; at the exact target the
	  * result is D-0.
	  */
	 public String CalDDay_day() {
	       long milis1 = System.currentTimeMillis();
	       
	       Calendar cal2 = Calendar.getInstance();
	       // Setting only the date keeps the current hour, minute, second and millisecond from
	       // getInstance, so the gap is close to a whole number of days.
	       cal2.set(set_date_y, set_date_m, set_date_d);
	       long milis2 = cal2.getTimeInMillis();

	       double diff = (milis2-milis1) / 1000.0;
	       String ret = (diff >= 0) ? "D-" : "D+";
	       			
	       // Rounding to 10 seconds absorbs the milliseconds between the two clock reads:
	       // 172799.996 s becomes 17280 tens, which is 172800 s or exactly 2 days, where plain
	       // truncation would give 1.
	       int diffDays = (int)(Math.round(Math.abs(diff)/10) * 10L / 86400.0);
	       return ret + Integer.toString(diffDays);
	       
	   }

	 public String CalDDay_sec()
	   {
	       long milis1 = System.currentTimeMillis();
	       Calendar cal2 = Calendar.getInstance();
	       // Seconds are set to 0, but milliseconds stay from getInstance; rounding the gap to
	       // whole seconds below absorbs them.
	       cal2.set(set_date_y, set_date_m, set_date_d, set_time_h, set_time_m, 0);
	       long milis2 = cal2.getTimeInMillis();
	       double diff = ( (milis2-milis1) / 1000.0 );
	       String ret = (diff >= 0) ? "D-" : "D+"; 
	       
	       diff = Math.round(Math.abs(diff));
	       long temp;
	       // Example: 93784 s gives 1 day with 7384 s left, then 2 hours with 184 s left, then 3
	       // minutes and 4 seconds, shown as D-1 02:03 04.
	       int diffDays = (int)(diff/86400);
	       temp = diffDays*86400L;
	       int diffHours = (int)((diff - temp)/3600.0);
	       temp = temp + (diffHours*3600L);
	       int diffMinutes = (int)((diff - temp)/60);
	       temp = temp + (diffMinutes*60L);
	       int diffSeconds = (int)(diff - temp);
	       
	       ret += Integer.toString(diffDays) +" ";
	       // Hours, minutes and seconds are padded to two digits; the day count is not padded.
	       if(diffHours<10) ret += "0";
	       ret += Integer.toString(diffHours) + ":";
	       if(diffMinutes<10) ret += "0";
	       ret += Integer.toString(diffMinutes) +" ";
	       if(diffSeconds<10) ret += "0";
	       ret += Integer.toString(diffSeconds);
	       
	       return ret;
	   }
	
	
}
