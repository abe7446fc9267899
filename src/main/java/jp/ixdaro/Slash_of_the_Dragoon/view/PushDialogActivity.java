/*
 * Shows a pushed message in a non-cancelable alert dialog that can appear over the lock screen and
 * turn the screen on; GCMBroadcastReceiver starts it with the message in an extra. OK opens
 * SlashOfDragoon and Cancel does not; both record an analytics event and finish the activity.
 */
package jp.ixdaro.Slash_of_the_Dragoon.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import jp.ixdaro.Slash_of_the_Dragoon.R;
import jp.ixdaro.Slash_of_the_Dragoon.SlashOfDragoon;
import jp.ixdaro.Slash_of_the_Dragoon.util.GoogleAnalyticsWrapper;

public class PushDialogActivity extends Activity {
	// 3つフラグを追加する。
	private final int LOCK_SCREEN_FLAGS =
		WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD // キーガードを解除する
		| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED // ロック画面の上に表示する
		| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON; // 画面を点灯させる

	/**
	 * Created in onCreate before the dialog is shown, so both button listeners can use it.
	 */
	private GoogleAnalyticsWrapper analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String LOG_TAG =  PushDialogActivity.class.getCanonicalName();

        Log.d(LOG_TAG, "PushDialog Create Start");

        // 前の画面からIntentを取得
    	Intent intent = getIntent();
        //最前面を描画するためのWindowFlagの設定
        getWindow().addFlags(LOCK_SCREEN_FLAGS);

        // タイトルバーを消します
        requestWindowFeature(Window.FEATURE_NO_TITLE) ;

        // 前の画面からメッセージ文言を取得
    	String pushMessage = intent.getStringExtra("jp.ixdaro.Slash_of_the_Dragoon.msg");
    	Log.d(LOG_TAG, "Push Message is " + pushMessage);

    	// Google Analytics
        boolean isProduct = getResources().getBoolean(R.bool.UseProduct);
        // UseProduct false selects the debug tracking ID; because the tracker is static, this also
        // changes the ID used by every other GoogleAnalyticsWrapper instance.
        analytics = new GoogleAnalyticsWrapper(getApplicationContext(),!isProduct);

        // No content view is set, so the dialog is the activity's only UI.
        showDialog(pushMessage);

        Log.d(LOG_TAG, "PushDialog Create End");
    }

    /**
     * Only the keyguard and lock-screen flags are cleared here; FLAG_TURN_SCREEN_ON stays set.
     */
    @Override
    public void onDestroy() {
        // キーガード解除とロック画面上表示のフラグを解除する
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        super.onDestroy();
    }

    private void showDialog(String msg){
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    	alertDialogBuilder.setTitle(R.string.app_name);
    	// メッセージをセット
    	alertDialogBuilder.setMessage(msg);
    	// ダイアログのボタンをクリックしたときのリスナーを登録
    	alertDialogBuilder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog,int which) {
    			// Launches the main game activity from the application context, with no flags
    			// added to this intent.
    			Intent i = new Intent(getApplicationContext(),SlashOfDragoon.class);
    			startActivity(i);
    			analytics.sendEvent("PushDialog", "ButtonTap", "OK_Button", null);
    			Log.d(PushDialogActivity.class.getCanonicalName(), "PushDialog's OK is Pushed!");
    			finish();
    		}
    	});
    	// キャンセルボタンのリスナーを登録
    	alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			analytics.sendEvent("PushDialog", "ButtonTap", "Cancel_Button", null);
    			Log.d(PushDialogActivity.class.getCanonicalName(), "PushDialog's Cancel is Pushed!");
    			finish();
    		}
    	});
    	alertDialogBuilder.setIcon(R.drawable.icon);
    	// The back key and outside taps cannot dismiss the dialog, so finish() happens only
    	// through the two buttons.
    	alertDialogBuilder.setCancelable(false);
    	// ダイアログの作成
    	AlertDialog alertDialog = alertDialogBuilder.create();
    	// ダイアログの表示
    	alertDialog.show();
   }
}
