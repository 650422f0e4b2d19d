/*
 * A settings-screen entry that also shows an AdMob banner: each time the preference list builds
 * this entry's view, a new standard-size banner is made with the stored context, given the fixed
 * ad unit id, appended to the inherited row layout and asked to load an ad built with no extra
 * options.
 */
package rhpa.DDay;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdPreference extends Preference {
	
	Context this_context;
	
	public AdPreference(Context context, AttributeSet attrs, int defStyle){
		super(context,attrs,defStyle);
		this_context = context;
	}
	
	public AdPreference(Context context, AttributeSet attrs){
		super(context,attrs);
		this_context = context;
	}
	
	public AdPreference(Context context){
		super(context);
		this_context = context;
	}
	
	private static final String  MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000"; //admob 광고 아이디.
	private AdView adView;
	
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		
		// The inherited row view is cast to LinearLayout when the banner is added below, so the
		// preference layout's root must be a LinearLayout or the cast throws.
		View view = super.onCreateView(parent);
		
		adView = new AdView(this_context);
		
		adView.setAdSize(AdSize.BANNER); //애드뷰의 배너는 기본사이즈로 하겠다.
		
		adView.setAdUnitId(MY_AD_UNIT_ID); //애드뷰에 내 광고 아이디를 설정한다.
		
		((LinearLayout)view).addView(adView); //설정 항목 레이아웃에 광고 뷰를 붙인다.
		
		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest); //배너에 애드 요청을 한다.

		return view;
	}
}
