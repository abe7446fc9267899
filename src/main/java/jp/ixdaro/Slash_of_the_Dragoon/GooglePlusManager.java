/*
 * Wraps a games and Google+ sign-in helper as a singleton that the game reaches through static
 * entry points, and reports outcomes back through native callbacks. signIn marks a new login and
 * starts sign-in. onSignInSucceeded then either fetches an access token plus the player's ID and
 * name, or refreshes the token, depending on the recorded sign-in type. Achievement calls made
 * while signed out store one pending retry and start sign-in, and a later success replays it. The
 * activity must call init first and forward onStart, onStop and onActivityResult here, since the
 * helper depends on those events.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.IOException;
import java.util.ArrayList;

import jp.ixdaro.Slash_of_the_Dragoon.util.GameHelper;

/**
 * GooglePlusManager.java
 * 
 * Google+に関する処理を行う。
 */
public class GooglePlusManager
	implements GameHelper.GameHelperListener
{
	private final static GooglePlusManager _instance = new GooglePlusManager();
	
	// ログに出力するタグ
	private static final String TAG = GooglePlusManager.class.getSimpleName();

	// Activity
	private SlashOfDragoon m_Activity;

	// Play game service games
    private static final int REQUEST_CODE_RESOLVE_ERR = 9003;
    private static final int REQUEST_AUTHORIZATION = 9004;
    /**
     * REQUEST_ACHIEVEMENTS, REQUEST_CODE_SERVICE_DISABLE and REQUEST_CODE_INTERACTIVE_POST are
     * matched in onActivityResult; any code not matched there goes to GameHelper.
     */
    private static final int REQUEST_ACHIEVEMENTS = 9005;
    private static final int REQUEST_CODE_SERVICE_DISABLE = 9006;
	private GameHelper m_GameHelper;
	/**
	 * Sign-in purposes read by the sign-in callbacks. m_SignInType starts at 0, which matches
	 * neither value, and onSignInSucceeded treats that like SIGN_IN_ACCESS_TOKEN.
	 */
	private static final short SIGN_IN_NEW = 10;
	private static final short SIGN_IN_ACCESS_TOKEN = 20;
	private short m_SignInType;
	/**
	 * Which achievement call to replay after the next successful sign-in. Only one can be pending,
	 * so a newer signed-out call replaces the type and id of an older one.
	 */
	private enum RetryType {
		NONE,
		UNLOCK,
		INCREMENT,
		DISPLAY,
	}
	private RetryType m_RetryType = RetryType.NONE;
	private String m_RetryAchievementId;
	private int m_RetryIncrement;

	
	// Google+
	private static final boolean IS_DEBUGGABLE = false;
    private static final String DEEP_LINK_ID = "/action";
    private static final String INTERACTIVE_LABEL_OPEN_APP = "INSTALL_APP";
	private static final int REQUEST_CODE_INTERACTIVE_POST = 3;
	private ProgressDialog mConnectionProgressDialog;
    private ConnectionResult mConnectionResult;
    private String[] mScopes;
    /**
     * Last token obtained; setGooglePlusData and the refresh read it to request or invalidate,
     * then overwrite it with the new token.
     */
    private String m_AccessToken;

	  
	/** インスタンス取得 */
	public static GooglePlusManager shared(){
		return _instance;
	}
	private GooglePlusManager(){
	}
	
	/**
	 * Must run before the other methods, because most of them use m_GameHelper or m_Activity with
	 * no null check.
	 */
	public void init( SlashOfDragoon activity )
	{
		m_Activity = activity;
		m_GameHelper = new GameHelper( activity );
		m_GameHelper.enableDebugLog(true, TAG);
		// ゲームとGoogle+のクライアントを使用
		m_GameHelper.setup(this, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_PLUS );
        m_GameHelper.setSigningInMessage("Signing in...");
	}
	
	@Override
	public void onSignInSucceeded()
	{
		// Token work is posted to the UI thread while the retry below runs at once on the current
		// thread, so the two are not ordered relative to each other.
		m_Activity.runOnUiThread( new Runnable(){
			@Override
			public void run() {
				// A type of 0, meaning neither signIn nor a refresh has run yet, also takes the
				// else branch.
				if( m_SignInType == SIGN_IN_NEW ){
					// ログイン用データの取得
					setGooglePlusData();
				}
				else{
					// 取得済みのアクセストークンの更新
					updateGooglePlusTokenInternal();
				}
			}
		});
		
		// 前回の実行が失敗している場合は再実行する
		if( m_RetryType != RetryType.NONE ){
			Log.d(TAG, "Retry process start!");
			// Replays the stored call through the static entry points. For example,
			// incrementAchievement("x", 2) made while signed out stored INCREMENT, "x" and 2, and
			// is sent now. The fields are cleared right after, so a DISPLAY replay that is only
			// posted to the UI thread already counts as done.
			switch(m_RetryType){
			case UNLOCK:
				unlockAchievement(m_RetryAchievementId);
				break;
				
			case INCREMENT:
				incrementAchievement(m_RetryAchievementId, m_RetryIncrement);
				break;
				
			case DISPLAY:
				displayAchievement();
				break;
				
			default:
				break;
			}
			m_RetryType = RetryType.NONE;
			m_RetryAchievementId = null;
			m_RetryIncrement = 0;
		}
		
		// Sent on every success, after any login or retry handling above has started.
		callBackGooglePlayServicesSignInSucceeded();
	}
	
	@Override
	public void onSignInFailed(){
		// Only a login started by signIn reports a login failure to the game; a refresh reports
		// nothing beyond the general callback below.
		if( m_SignInType == SIGN_IN_NEW ){
			// With no retry pending, the error code goes to the login-failure callback, or "none"
			// when the helper has no error. When a retry is pending, a dialog is shown instead,
			// and the retry stays stored for the next success.
			if( m_RetryType == RetryType.NONE ){
				StringBuffer str = new StringBuffer();
				str.append("onSignInFailed : ");
				if( m_GameHelper != null && m_GameHelper.getSignInError() != null ){
					str.append(m_GameHelper.getSignInError().getErrorCode());
				}
				else{
					str.append("none");
				}
				SlashOfDragoon.callBackFailGplusLogin(str.toString());
			}
			
			else if( m_Activity != null ){
				m_Activity.showDialog(	m_Activity.getString(R.string.app_name),
										m_Activity.getString(R.string.dialog_google_play_game_services_login_failed));
			}
		}

		// Sent on every failure, whatever the sign-in type.
		callBackGooglePlayServicesSignInFailed();
	}


	
	/**
	 * unlockAchievement<br />
	 * Google Play Game Services の達成イベントを解放する
	 * 
	 * @param achievementId 達成ID
	 */
	public static void unlockAchievement(final String achievementId)
	{
		// Static entry points delegate to the shared instance, so callers need no reference to it.
		shared().unlockAchievementInternal( achievementId );
	}
	
	/**
	 * unlockAchievement<br />
	 * Google Play Game Services の達成イベントを解放する
	 * 
	 * @param achievementId 達成ID
	 */
	public void unlockAchievementInternal(final String achievementId)
	{
		// When signed out, the id is stored as the single pending retry and sign-in starts.
		// onSignInSucceeded replays it; if sign-in never succeeds, nothing is sent.
		if( m_GameHelper.isSignedIn() ){
			m_GameHelper.getGamesClient().unlockAchievement( achievementId );
		}
		else{
			Log.d(TAG, "GamesClient is not signing in!");
			m_RetryType = RetryType.UNLOCK;
			m_RetryAchievementId = achievementId;
			m_GameHelper.beginUserInitiatedSignIn();
		}
	}
	
	/**
	 * incrementAchievement<br />
	 * Google Play Game Services の達成状況を増加する
	 * 
	 * @param achievementId 達成ID
	 * @param increment 加算値
	 */
	public static void incrementAchievement(final String achievementId, final int increment)
	{
		shared().incrementAchievementInternal(achievementId, increment);
	}
	
	/**
	 * incrementAchievement<br />
	 * Google Play Game Services の達成状況を増加する
	 * 
	 * @param achievementId 達成ID
	 * @param increment 加算値
	 */
	public void incrementAchievementInternal(final String achievementId, final int increment)
	{
		// Same retry flow as unlocking, but the increment is stored as well.
		if( m_GameHelper.isSignedIn() ){
			m_GameHelper.getGamesClient().incrementAchievement( achievementId, increment );
		}
		else{
			Log.d(TAG, "GamesClient is not signing in!");
			m_RetryType = RetryType.INCREMENT;
			m_RetryAchievementId = achievementId;
			m_RetryIncrement = increment;
			m_GameHelper.beginUserInitiatedSignIn();
		}
	}
	
	/**
	 * displayAchievement<br />
	 * Google Play ゲームサービスの達成状況画面を表示する
	 */
	public static void displayAchievement()
	{
		shared().displayAchievementInternal();
	}
	
	/**
	 * displayAchievement<br />
	 * Google Play ゲームサービスの達成状況画面を表示する
	 */
	public void displayAchievementInternal()
	{
		m_Activity.runOnUiThread( new Runnable(){
			public void run() {
				// The check runs on the UI thread right before launching; results for
				// REQUEST_ACHIEVEMENTS are only logged in onActivityResult.
				if( m_GameHelper.isSignedIn() ){
					m_Activity.startActivityForResult(
							m_GameHelper.getGamesClient().getAchievementsIntent(),
							REQUEST_ACHIEVEMENTS );
				}
				else{
					Log.d(TAG, "GamesClient is not signing in!");
					m_RetryType = RetryType.DISPLAY;
					m_GameHelper.beginUserInitiatedSignIn();
				}
			}
		});
	}
	
	/**
	 * updateGooglePlusToken<br />
	 * アクセストークンの更新<br />
	 */
	public static void updateGooglePlusToken() {
		shared().updateGooglePlusTokenInternal();
	}
	
	/**
	 * updateGooglePlusToken<br />
	 * アクセストークンの更新<br />
	 */
	public void updateGooglePlusTokenInternal() {
		// Marks this as a refresh, so a later sign-in failure reports no login failure and a later
		// success refreshes again instead of fetching player data; signIn sets it back.
		m_SignInType = SIGN_IN_ACCESS_TOKEN;
		
		try {
			PlusClient client = m_GameHelper.getPlusClient();
			// Does nothing, with no callback, unless the Plus client is connected.
			if( client != null && client.isConnected() ){
				// 既存のアクセストークンの破棄
				GoogleAuthUtil.invalidateToken(m_Activity, m_AccessToken);
				
				// アクセストークンの再発行
				Bundle bundle = new Bundle();
				bundle.putString("refresh_token", m_AccessToken);	// リフレッシュトークン
				bundle.putString("grant_type", "refresh_token");		// リフレッシュトークンフラグ
				// The old token was invalidated first, so getToken issues a fresh one instead of
				// returning the cached one; the result is stored and then passed to native code.
				m_AccessToken = GoogleAuthUtil.getToken(m_Activity, client.getAccountName(), m_GameHelper.getScopes(), bundle );
				Log.d(TAG, "Update AccessToken");
				
				updateGooglePlusToken( m_AccessToken );
			}
		} catch (UserRecoverableAuthException e) {
			e.printStackTrace();
			// RC_RESOLVE is not handled in onActivityResult, so its result falls through to
			// GameHelper.
			m_Activity.startActivityForResult(e.getIntent(), GameHelper.RC_RESOLVE);
		} catch (GoogleAuthException e) {
			// Other auth and network errors are only printed, and the native side gets no token
			// update.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/** アクセストークンの送信（updateGooglePlusTokenによるコール用） */
	private static native void updateGooglePlusToken( String token );
	

	/**
	 * interactivePost<br />
	 * Google+でリコメントダイアログを表示する<br />
	 * 
	 * @param postValue 表示文字列
	 * @param contentUrl Google+上で上表示するURL
	 */
	public static void interactivePost(final String postValue, final String contentUrl) {
		shared().interactivePostInternal(postValue, contentUrl);
	}
	
	/**
	 * interactivePost<br />
	 * Google+で特定の相手宛てのリコメントダイアログを表示する<br />
	 * 
	 * @param postValue 表示文字列
	 * @param contentUrl Google+上で上表示するURL
	 * @param gid 投稿先となるGoogle+のID
	 */
	public static void interactivePost(final String postValue, final String contentUrl, final String gid) {
		shared().interactivePostInternal(postValue, contentUrl, gid);
	}
		

	/**
	 * Runs on the UI thread. If Play Services is unavailable, only its error dialog appears and no
	 * native callback is sent; a disconnected client reports a failure. The post result arrives in
	 * onActivityResult under REQUEST_CODE_INTERACTIVE_POST.
	 */
	private void interactivePostInternal(final String postValue, final String contentUrl){
		m_Activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if( existGooglePlusApp() ){
					PlusClient client = m_GameHelper.getPlusClient();
					if( client != null && client.isConnected() ){
						m_Activity.startActivityForResult(getInteractivePostIntent(client, postValue, contentUrl, null), REQUEST_CODE_INTERACTIVE_POST );
					}
					else{
						callBackfailPostInteractive("please sign in Google+!");
					}
				}
			}
		});
	}
	
	private void interactivePostInternal(final String postValue, final String contentUrl, final String gid){
		m_Activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if( existGooglePlusApp() ){
					final PlusClient client = m_GameHelper.getPlusClient();
					if( client != null && client.isConnected() ){
						// loadPeople reports asynchronously. The people loaded for gid become the
						// post's recipients, and a failed lookup reports a failure instead of
						// posting.
						client.loadPeople(new PlusClient.OnPeopleLoadedListener(){
							@Override
							public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken) {
								if( status.isSuccess() ){
									m_Activity.startActivityForResult(getInteractivePostIntent(client, postValue, contentUrl, personBuffer), REQUEST_CODE_INTERACTIVE_POST );
								}
								else{
									callBackfailPostInteractive("fail get person!");
								}
							}
							
						}, gid);
					}
					else{
						callBackfailPostInteractive("please sign in Google+!");
					}
				}
			}
		});
	}

	public static native void callBackCancelPostInteractive();
	public static native void callBackSuccessPostInteractive();
	public static native void callBackfailPostInteractive(String err);
	
	/**
	 * Recipients are set only when the buffer has entries, so an empty lookup yields an
	 * unaddressed post. contentUrl serves as both the content and the call-to-action target, each
	 * with DEEP_LINK_ID.
	 */
	private Intent getInteractivePostIntent(PlusClient plusClient, String postValue, String contentUrl, PersonBuffer personBuffer)
	{
        // ヘルパーを利用して、インテントを構成
        Uri callToActionUrl = Uri.parse(contentUrl);
        PlusShare.Builder builder = new PlusShare.Builder(m_Activity, plusClient);
        builder.addCallToAction(INTERACTIVE_LABEL_OPEN_APP, callToActionUrl, DEEP_LINK_ID);
        builder.setContentUrl(Uri.parse(contentUrl));
        builder.setContentDeepLinkId(DEEP_LINK_ID, null, null, null);
        if( personBuffer!=null && personBuffer.getCount() > 0 ){
        	ArrayList<Person> targets = new ArrayList<Person>();
        	for( int cnt=0; cnt<personBuffer.getCount(); cnt++ ){
        		targets.add( personBuffer.get(cnt) );
        	}
        	builder.setRecipients(targets);
        }
        builder.setText(postValue);
        
        return builder.getIntent();
	}
	

	private void setGooglePlusData(){
		// this is off UI thread.
		m_Activity.runOnGLThread(new Runnable(){
			@Override
			public void run(){
				try{
					// アクセストークンの取得
					PlusClient client = m_GameHelper.getPlusClient();
					Log.d(TAG, "AccountName:"+client.getAccountName());
					Person p = client.getCurrentPerson();
					// Without the current person there is no ID or name to send, so login fails
					// here before any token is requested.
					if( p == null ){
						Log.d(TAG, "CurrentPerson is null.");
						SlashOfDragoon.callBackFailGplusLogin("CurrentPerson is null.");
						return;
					}
					
					// A token kept from an earlier login or refresh is sent as the refresh token;
					// otherwise a plain request is made for the helper's scopes.
					if( m_AccessToken != null ){
						// リフレッシュトークンによるアクセストークンの再発行
						Bundle bundle = new Bundle();
						bundle.putString("refresh_token", m_AccessToken);	// リフレッシュトークン
						bundle.putString("grant_type", "refresh_token");		// リフレッシュトークンフラグ
						m_AccessToken = GoogleAuthUtil.getToken( m_Activity, client.getAccountName(), m_GameHelper.getScopes(), bundle );
					}
					else{
						m_AccessToken = GoogleAuthUtil.getToken( m_Activity, client.getAccountName(), m_GameHelper.getScopes() );
					}
					Log.d(TAG, "AccessToken acquired");
					
					
					// ID
					String id = p.getId();
					
					// 表示名
					String displayName = p.getDisplayName();
					
					Log.d(TAG, "ID:" + id);
					Log.d(TAG, "DisplayName:" + displayName);
					
					SlashOfDragoon.callBackSuccessGplusLogin( m_AccessToken, id, displayName );
				}catch( UserRecoverableAuthException e ){
					e.printStackTrace();				
					// Needs user action: the resolution screen opens with RC_RESOLVE, and no
					// failure is reported here.
					m_Activity.startActivityForResult(e.getIntent(), GameHelper.RC_RESOLVE);
				} catch (IOException e) {
					e.printStackTrace();
					SlashOfDragoon.callBackFailGplusLogin(e.getMessage());
				} catch (GoogleAuthException e) {
					e.printStackTrace();
					SlashOfDragoon.callBackFailGplusLogin(e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					SlashOfDragoon.callBackFailGplusLogin(e.getMessage());
				}
				
			}
		});
	}


	private boolean existGooglePlusApp(){
        // Checks Play Services availability, not a Google+ app. On failure, the error dialog is
        // shown when one exists for the code, using REQUEST_CODE_SERVICE_DISABLE, whose result is
        // only logged.
        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Activity);
        if (available == ConnectionResult.SUCCESS) {
            return true;
        }
        else{
        	Dialog dialog = GooglePlayServicesUtil.getErrorDialog(available, m_Activity, REQUEST_CODE_SERVICE_DISABLE);
        	if(dialog != null){
        		dialog.show();
        	}
        	return false;
        }
	}
	

	/**
	 * Lifecycle hooks the activity must forward, so the helper follows the activity's start and
	 * stop.
	 */
	public void onStart(Activity act)
	{
		m_GameHelper.onStart(act);
	}

	public void onStop()
	{
		m_GameHelper.onStop();
	}

	public void onActivityResult( int requestCode, int responseCode, Intent intent )
	{
        // Codes owned here are handled directly; all others, including GameHelper.RC_RESOLVE, go
        // to GameHelper.
        switch( requestCode ) {
        case REQUEST_ACHIEVEMENTS:
            Log.d(TAG, "[onActivityResult] REQUEST_ACHIEVEMENTS");
            break;
        case REQUEST_CODE_INTERACTIVE_POST:
            Log.d(TAG, "[onActivityResult] REQUEST_CODE_INTERACTIVE_POST");
            // RESULT_OK maps to success and RESULT_CANCELED to cancel; any other result code is
            // reported as a failure.
            if( responseCode == Activity.RESULT_OK ){
            	// success
            	callBackSuccessPostInteractive();
            }
            else if( responseCode == Activity.RESULT_CANCELED ){
            	// cancel
            	callBackCancelPostInteractive();
            }
            else{
            	// failed
            	callBackfailPostInteractive("interactive post is failed.");
            }
            break;
        case REQUEST_CODE_SERVICE_DISABLE:
            Log.d(TAG, "[onActivityResult] REQUEST_CODE_SERVICE_DISABLE");
            break;
		default:
			m_GameHelper.onActivityResult(requestCode, responseCode, intent);
        }
	}

	public void signIn()
	{
		// Set before posting, so the success or failure callback for this sign-in sees
		// SIGN_IN_NEW.
		m_SignInType = SIGN_IN_NEW;

		m_Activity.runOnUiThread( new Runnable(){
			public void run() {
				m_GameHelper.beginUserInitiatedSignIn();
			}
		});
	}

	public void signOut()
	{
		// Guarded because this may be called before init, in which case nothing happens.
		if( m_GameHelper != null ){
			m_Activity.runOnUiThread( new Runnable(){
				public void run() {
					m_GameHelper.signOut();
				}
			});
		}
	}
	
	public static native void callBackGooglePlayServicesSignInSucceeded();
	public static native void callBackGooglePlayServicesSignInFailed();
}
