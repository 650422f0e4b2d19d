/*
 * Draws a countdown to a saved target date as a bitmap and pushes it to the placed instances of
 * this home-screen widget on each DDAYUPDATE tick. The first broadcast in a process runs init,
 * which loads settings, decodes three background images, measures the screen and registers a
 * listener. That listener's "update"-scheme broadcast sets change_setting, so the next tick
 * rereads SharedPreferences through ReadSetting. Each tick then calls draw, which picks
 * CalDDay_day or CalDDay_sec by dday_style, paints the background and the text, and sets the
 * result on the widget's image view, whose click opens SettingActivity.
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

/**
 * The widget redraws itself every second from a one-shot alarm that is re-armed on every
 * broadcast while a widget of it is placed. State is static because a new receiver instance
 * handles each broadcast.
 */
public class ConnectWidget1 extends AppWidgetProvider {
    private static final int WIDGET_UPDATE_INTERVAL = 1000;
    /**
     * Cleared by init so setup runs once per process; a fresh process starts at true and repeats
     * it.
     */
    static boolean isFirst = true;
    /**
     * Starts true so the first tick loads preferences; the "update" listener sets it and
     * ReadSetting clears it.
     */
    static boolean change_setting = true;

    static int update_speed = 0;
    static int scroll_speed = 0;

    static String DDay_str = "";
    static String dday_style = "";
    static String back_style = "";
    static String back_alpha = "";
    static String bfont_style = "";

    static String set_txt = "";
    static int set_date_y = 0;
    static int set_date_m = 0;
    static int set_date_d = 0;
    static int set_time_h = 0;
    static int set_time_m = 0;

    static int back_color = 0xffa0a0ff;
    static int font_size = 0;
    static int font_color = 0;
    static int bfont_color = 0;


    static SharedPreferences prefs;

    static Bitmap bg_dark;
    static Bitmap bg_gray;
    static Bitmap bg_white;

    /**
     * Shorter screen side in pixels, set in init; both bitmap dimensions derive from it.
     */
    static int m_Width = 0;
    static int m_Height = 0;
    /**
     * Divides m_Width to get the bitmap width; 1 selects the single stretched background, 2 or 4
     * the three-slice one.
     */
    static int size = 4;
    static float density = 1.5f;
    static IntentFilter pkgFilter = null;
    static BroadcastReceiver mBroadcastReceiver = null;


    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (isFirst) init(context);
        // Other actions, including the framework's widget broadcasts, skip drawing but still reach
        // the alarm re-arming below.
        if (intent.getAction().equals("android.appwidget.action.DDAYUPDATE")) {
            Intent mintent = new Intent(context, SettingActivity.class);
            mintent.setData(Uri.parse("0"));
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mintent, 0);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.newsscr);
            views.setOnClickPendingIntent(R.id.main_btn_change1, pendingIntent);
            if (change_setting)
                ReadSetting(context);
            draw(views);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName cpName = new ComponentName(context, ConnectWidget1.class);
            // Updating by ComponentName pushes the same views to every widget id of this provider.
            if (views != null) appWidgetManager.updateAppWidget(cpName, views);
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("android.appwidget.action.DDAYUPDATE");
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // AlarmManager.set fires once, so without this the loop stops. The same request code plus
        // FLAG_UPDATE_CURRENT replaces the pending alarm instead of stacking another one.
        // Only while a widget of this provider is placed, so the loop ends once the last one is removed.
        if (AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ConnectWidget1.class)).length > 0)
            am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WIDGET_UPDATE_INTERVAL, pending);
    }

    /**
     * Left empty because drawing happens only on the DDAYUPDATE tick, and any broadcast reaching
     * onReceive re-arms the alarm that drives it.
     */
    public void onUpdate(Context context, AppWidgetManager appWM, int[] appWIDs) {
    }

    public void init(Context context) {
        isFirst = false;
        if (change_setting)
            ReadSetting(context);
        bg_dark = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_dark);
        bg_gray = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_gray);
        bg_white = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_white);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager WinM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        WinM.getDefaultDisplay().getMetrics(displayMetrics);
        int width1 = displayMetrics.widthPixels;
        int width2 = displayMetrics.heightPixels;
        // Taking the smaller of width and height keeps the widget the same size in portrait and
        // landscape.
        if (width1 > width2)
            width1 = width2;
        m_Width = width1;
        density = displayMetrics.density;


        //설정 변경 알림("update" 스킴)을 받는 BroadcastReceiver
        pkgFilter = new IntentFilter();
        pkgFilter.addAction("android.intent.action.rhpa.dday");
        pkgFilter.addDataScheme("update");

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getScheme().equals("update")) {
                    change_setting = true;
                }
            }
        };

        // Registered on the application context because the context given to a manifest receiver's
        // onReceive does not allow registering receivers; the static field keeps the listener
        // referenced.
        context.getApplicationContext().registerReceiver(mBroadcastReceiver, pkgFilter);

    }

    public void ReadSetting(Context context) {
        // Cleared before the reads, so a change notice arriving meanwhile sets it again and causes
        // another read on the next tick.
        change_setting = false;
        SharedPreferences prefs = context.getSharedPreferences("PrefName", Context.MODE_PRIVATE);

        //설정값을 불러와서 변수에 대입한다.
        dday_style = prefs.getString("dday_style", "1");
        back_style = prefs.getString("back_style", "1");
        // Kept as a string and parsed with Integer.parseInt in draw, so it must hold a whole
        // number; Paint alpha runs 0 to 255.
        back_alpha = prefs.getString("back_alpha", "200");
        bfont_style = prefs.getString("bfont_style", "1");

        set_txt = prefs.getString("set_txt", "수능");
        set_date_y = prefs.getInt("set_date_y", 2015);
        // Calendar months are zero-based, so the stored month is 0 for January through 11 for
        // December.
        set_date_m = prefs.getInt("set_date_m", 10);
        set_date_d = prefs.getInt("set_date_d", 12);
        set_time_h = prefs.getInt("set_time_h", 8);
        set_time_m = prefs.getInt("set_time_m", 40);

        back_color = prefs.getInt("back_color", 0xffa0a0ff);
        font_size = prefs.getInt("font_size", 36);
        font_color = prefs.getInt("font_color", 0xffffffff);
        bfont_color = prefs.getInt("bfont_color", 0xff000000);

    }

    public void draw(RemoteViews view) {
        // With m_Width 1080, density 3 and size 4: space is 24, r_width 270 and r_height 1080*5/16
        // = 337.
        int space = (int) (8 * density);
        int r_width = m_Width / size;
        int r_height = m_Width * 5 / 16;
        Bitmap bitmap = Bitmap.createBitmap(r_width, r_height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint m_paint = new Paint();

        int temp;
        m_paint.setAntiAlias(true);
        m_paint.setTextSize(22);
        m_paint.setStrokeWidth(2);
        m_paint.setTextAlign(Paint.Align.CENTER);
        if (dday_style.equals("0")) DDay_str = CalDDay_day();
        else DDay_str = CalDDay_sec();

        m_paint.setColor(back_color);
        // setColor also takes alpha from back_color's top byte, so back_alpha must be applied
        // after it; the image draws below use the same paint and take this alpha too.
        m_paint.setAlpha(Integer.parseInt(back_alpha));
        if (back_style.equals("1"))
            canvas.drawRect(space, 4, r_width - space, r_height - 4, m_paint);
        if (size == 1) {
            if (back_style.equals("2"))
                canvas.drawBitmap(bg_dark, null, new Rect(space, 4, r_width - space, r_height - 4), m_paint);
            if (back_style.equals("3"))
                canvas.drawBitmap(bg_gray, null, new Rect(space, 4, r_width - space, r_height - 4), m_paint);
            if (back_style.equals("4"))
                canvas.drawBitmap(bg_white, null, new Rect(space, 4, r_width - space, r_height - 4), m_paint);
        }
        // Images are sliced at source columns 50 and 591 of a 641 by 226 area, so the end caps
        // keep at most 50 pixels of width and only the middle slice stretches across r_width.
        if (size == 2 || size == 4) {
            if (back_style.equals("2")) {
                canvas.drawBitmap(bg_dark, new Rect(0, 0, 50, 226), new Rect(space, 4, 50, r_height - 4), m_paint);
                canvas.drawBitmap(bg_dark, new Rect(50, 0, 591, 226), new Rect(50, 4, r_width - 50, r_height - 4), m_paint);
                canvas.drawBitmap(bg_dark, new Rect(591, 0, 641, 226), new Rect(r_width - 50, 4, r_width - space, r_height - 4), m_paint);
            }
            if (back_style.equals("3")) {
                canvas.drawBitmap(bg_gray, new Rect(0, 0, 50, 226), new Rect(space, 4, 50, r_height - 4), m_paint);
                canvas.drawBitmap(bg_gray, new Rect(50, 0, 591, 226), new Rect(50, 4, r_width - 50, r_height - 4), m_paint);
                canvas.drawBitmap(bg_gray, new Rect(591, 0, 641, 226), new Rect(r_width - 50, 4, r_width - space, r_height - 4), m_paint);
            }
            if (back_style.equals("4")) {
                canvas.drawBitmap(bg_white, new Rect(0, 0, 50, 226), new Rect(space, 4, 50, r_height - 4), m_paint);
                canvas.drawBitmap(bg_white, new Rect(50, 0, 591, 226), new Rect(50, 4, r_width - 50, r_height - 4), m_paint);
                canvas.drawBitmap(bg_white, new Rect(591, 0, 641, 226), new Rect(r_width - 50, 4, r_width - space, r_height - 4), m_paint);
            }
        }

        // Text is always drawn fully opaque, whatever back_alpha is.
        m_paint.setAlpha(255);
        temp = 0;
        m_paint.setTextSize(font_size);
        // An empty label skips the label line and leaves temp 0, so the countdown stays at its
        // base height.
        if (set_txt.length() > 0) {
            // For r_height 337: label baseline 33700/250 = 134, temp 33700/470 = 71, countdown
            // baseline 183 + 71 = 254.
            temp = r_height * 100 / 470;

            m_paint.setColor(bfont_color);
            m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // Style "1" puts a stroked copy one pixel right and down as a shadow, style "2" an
            // outline in place; the font_color fill comes last so it sits on top, and any other
            // value draws no border.
            if (bfont_style.equals("1"))
                canvas.drawText(set_txt, r_width / 2 + 1, r_height * 100 / 250 + 1, m_paint);
            if (bfont_style.equals("2"))
                canvas.drawText(set_txt, r_width / 2, r_height * 100 / 250, m_paint);

            m_paint.setColor(font_color);
            m_paint.setStyle(Paint.Style.FILL);
            canvas.drawText(set_txt, r_width / 2, r_height * 100 / 250, m_paint);
        }

        m_paint.setColor(bfont_color);
        m_paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (bfont_style.equals("1"))
            canvas.drawText(DDay_str, r_width / 2 + 1, r_height * 100 / 184 + 1 + temp, m_paint);
        if (bfont_style.equals("2"))
            canvas.drawText(DDay_str, r_width / 2, r_height * 100 / 184 + temp, m_paint);
        m_paint.setColor(font_color);
        m_paint.setStyle(Paint.Style.FILL);
        canvas.drawText(DDay_str, r_width / 2, r_height * 100 / 184 + temp, m_paint);

        view.setImageViewBitmap(R.id.main_view, bitmap);

    }

    public String CalDDay_day() {
        long milis1 = System.currentTimeMillis();
        Calendar cal2 = Calendar.getInstance();
        // set(y, m, d) keeps the current hour, minute, second and millisecond, so the gap is
        // measured to this clock time on the target date and is close to whole days.
        cal2.set(set_date_y, set_date_m, set_date_d);
        long milis2 = cal2.getTimeInMillis();

        double diff = (milis2 - milis1) / 1000.0;
        int iDay;
        String ret;
        // A target ahead or exactly now gives "D-", a past one "D+", followed by the absolute
        // count.
        if (diff >= 0) ret = "D-";
        else ret = "D+";
        // Rounding to the nearest 10 seconds absorbs the milliseconds between the two clock reads
        // before the cast truncates: 3 days less 5 ms is 259199.995 s, rounds to 259200, giving 3,
        // not 2.
        iDay = (int) (Math.round(Math.abs(diff) / 10) * 10 / 86400.0);
        return ret + Integer.toString(iDay);
    }


    public String CalDDay_sec() {
        long milis1 = System.currentTimeMillis();
        Calendar cal2 = Calendar.getInstance();
        // Seconds are set to 0 but milliseconds keep their current value; the rounding below drops
        // them.
        cal2.set(set_date_y, set_date_m, set_date_d, set_time_h, set_time_m, 0);
        long milis2 = cal2.getTimeInMillis();

        double diff = (milis2 - milis1) / 1000.0;
        int iSec;
        int iMin;
        int iHour;
        int iDay;
        String ret;
        if (diff >= 0) ret = "D-";
        else ret = "D+";

        diff = Math.round(Math.abs(diff));

        iDay = (int) (diff / (24 * 60 * 60));
        // The L literals make each product a long, so it cannot overflow int for large day counts.
        diff -= iDay * (24 * 60 * 60L);
        iHour = (int) (diff / (60 * 60));
        diff -= iHour * (60 * 60L);
        iMin = (int) (diff / (60));
        diff -= iMin * (60L);
        iSec = (int) diff;

        // Output is D-days HH:MM SS with two-digit padding: 90061 s gives "D-1 01:01 01".
        ret += Integer.toString(iDay);

        ret += " ";
        if (iHour < 10) ret += "0";
        ret += Integer.toString(iHour);
        ret += ":";
        if (iMin < 10) ret += "0";
        ret += Integer.toString(iMin);
        ret += " ";
        if (iSec < 10) ret += "0";
        ret += Integer.toString(iSec);

        return ret;
    }

}
