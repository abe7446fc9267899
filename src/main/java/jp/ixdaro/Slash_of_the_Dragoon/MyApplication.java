/*
 * Sets up the Parse backend when the application process starts. The UseProduct flag picks the
 * production or development application ID and client key, and Parse is initialized with them.
 * Anonymous users are then created automatically, new objects default to public read access, and
 * push notifications open the game activity.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseUser;
import com.parse.PushService;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

        // Initialize the Parse SDK.
    	String ParseApplicationID;
    	String ParseClientKey;
        if(this.getResources().getBoolean(R.bool.UseProduct)){
        	// プロダクトセット
        	ParseApplicationID = this.getResources().getString(R.string.ParseProApplicationID);
            ParseClientKey = this.getResources().getString(R.string.ParseProClientKey);
        }
        else{
        	// デベロップセット
        	ParseApplicationID = this.getResources().getString(R.string.ParseDevApplicationID);
            ParseClientKey = this.getResources().getString(R.string.ParseDevClientKey);
        }
        Parse.initialize(this, ParseApplicationID, ParseClientKey);

        // ゲストユーザーを自動作成してくれる機能
        ParseUser.enableAutomaticUser();
        ParseACL defaultACL = new ParseACL();
        // Optionally enable public read access.
        defaultACL.setPublicReadAccess(true);
        // The true argument also grants the current user access to objects that get this default.
        ParseACL.setDefaultACL(defaultACL, true);
        
        PushService.setDefaultPushCallback(this, SlashOfDragoon.class);
    }
}
