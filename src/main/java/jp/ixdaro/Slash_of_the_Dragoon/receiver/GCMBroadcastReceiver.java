/*
 * Reacts to push broadcasts by showing their "alert" text in PushDialogActivity, unless the main
 * game activity SlashOfDragoon is already on top of the foreground task, in which case nothing is
 * shown. The intent's "data" extra is parsed as JSON, and the alert string is passed on under the
 * extra key that PushDialogActivity reads in onCreate.
 */
package jp.ixdaro.Slash_of_the_Dragoon.receiver;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParseBroadcastReceiver;

import jp.ixdaro.Slash_of_the_Dragoon.SlashOfDragoon;
import jp.ixdaro.Slash_of_the_Dragoon.view.PushDialogActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM における放送を受信する Receiver.
 * {@link ParseBroadcastReceiver} を継承してカスタマイズを行う.
 */
public class GCMBroadcastReceiver extends ParseBroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(context != null && intent != null && intent.getExtras() != null){
			// アクティビティマネージャーを取得
			ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			// 現在実行中のタスークを1つ取得
			ActivityManager.RunningTaskInfo runningTask = activityManager.getRunningTasks(1).get(0);
			// MainActivity起動中のクラス名をチェック
			String className = runningTask.topActivity.getClassName();
			Log.d("GCMBroadcastReceiver","className is "+ className);
			/* MainActivity以外のクラスの場合のみ以下処理を実行 */
			if(!SlashOfDragoon.class.getCanonicalName().equals(className)){
				Log.d("GCMBroadcastReceiver","プッシュを受信したよ");
				String pushMessage = intent.getStringExtra( "data" );
				if( pushMessage != null ){
					Log.d("GCMBroadcastReceiver","data is " + pushMessage);
					// JSONメッセージを展開して実際のメッセージを取り出す
					try {
						JSONObject jsonObject = new JSONObject(pushMessage);
						// getString throws JSONException when "alert" is absent; the catch below
						// then only prints the trace and no dialog opens.
						String pushDialogMessage = jsonObject.getString("alert");
						Intent pushIntent = new Intent(context, PushDialogActivity.class);
						// NEW_TASK is needed to start an activity from a receiver's context;
						// NO_HISTORY keeps the dialog out of the back stack once the user leaves
						// it.
						pushIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						pushIntent.putExtra("jp.ixdaro.Slash_of_the_Dragoon.msg", pushDialogMessage);
						context.startActivity(pushIntent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
