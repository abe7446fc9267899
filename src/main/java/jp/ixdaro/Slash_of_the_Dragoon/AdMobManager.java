/*
 * Keeps one shared banner ad for the game activity. init adds a full-screen layout that pins its
 * child to the bottom center, builds the ad view with a size chosen from the screen width, and
 * starts loading the ad. showBanner and hideBanner then attach or detach that view on the UI
 * thread. init must run first, because both methods read the layout and activity it sets.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import android.content.res.Configuration;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * AdMobマネージャ
 * 
 * バナー広告の表示/非表示を行う
 */

public class AdMobManager {
	private static final AdMobManager _instance = new AdMobManager();
	
	private SlashOfDragoon m_Activity;
	private AdView adView;
	
	/**
	 * Holds at most the one ad view, so its child count is the shown or hidden state.
	 */
	private LinearLayout m_Layout;
	
	
	public static AdMobManager shared(){
		return _instance;
	}
	
	private AdMobManager(){
		
	}
	
	// 初期化
	public void init(final SlashOfDragoon activity){
		m_Activity = activity;
		
		m_Layout = new LinearLayout(activity);
		m_Layout.setVerticalGravity(Gravity.BOTTOM);
		m_Layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
		m_Activity.addContentView(m_Layout,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
		
		Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
		adView = new AdView(activity);
		adView.setAdUnitId("YOUR_ADMOB_AD_UNIT_ID");
		// smallestScreenWidthDp does not change with rotation. For example, a 360dp phone gets
		// BANNER and a 720dp tablet gets FULL_BANNER in either orientation.
		if( configuration.smallestScreenWidthDp < 600 ){
			adView.setAdSize(AdSize.BANNER);	// 最小幅600dp未満は小さいバナーを使用
	        
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	                                RelativeLayout.LayoutParams.WRAP_CONTENT,
	                                RelativeLayout.LayoutParams.WRAP_CONTENT);				// 位置調整
		
	        adView.setLayoutParams(layoutParams);
        }
		else{
	        adView.setAdSize(AdSize.FULL_BANNER);			// 最小幅600dp以上は大きいバナーを使用
	        
	        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
	                                RelativeLayout.LayoutParams.WRAP_CONTENT,
	                                RelativeLayout.LayoutParams.WRAP_CONTENT);				// 位置調整
		
	        adView.setLayoutParams(layoutParams);
        }
        
        // リクエストの生成
        AdRequest request =  new AdRequest.Builder().build();
        
        // 広告データのロードを開始
		adView.loadAd(request);
		
	}
	
	
	// バナー広告を表示する
	public void showBanner(){
		// Tested here to avoid posting, and again on the UI thread, because two calls can both
		// pass this test before either runnable runs. Adding the same view twice would fail, since
		// it would already have a parent.
		if( m_Layout.getChildCount() == 0 ){
			m_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if( m_Layout.getChildCount() == 0 ){
						m_Layout.addView( adView );
						adView.resume();
					}
				}
			});
		}
	}
	
	public void hideBanner(){
		if( m_Layout.getChildCount() != 0 ){
			m_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Re-tested on the UI thread for the same reason as in showBanner; the ad is
					// paused before it leaves the layout.
					if( m_Layout.getChildCount() != 0 ){
						adView.pause();
						m_Layout.removeAllViews();
					}
				}
			});
		}
	}
	
}
