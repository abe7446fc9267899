/*
 * Hosts the cocos2d-x game activity and bridges the native game library to Android services:
 * Facebook login, requests and wall posts, Google Play in-app billing, Parse push registration,
 * Google Analytics, Metaps offer walls, AdMob banners, Google+ and a WebView overlay. Native code
 * calls the public static methods, which act through the static me activity and post view work
 * with runOnUiThread. Results return through the native callBack* methods, usually posted with
 * runOnGLThread. A purchase runs addPaymentProduct, then launchPurchaseFlow, then consumeAsync,
 * then a POST of the shared mComsumeFinishSendData to the stored URL, retried with a growing wait
 * until the server answers; only then does a dialog appear and native code get the result. Most
 * state is static and sized for one live activity and one purchase or restore at a time, so
 * onCreate must run before any static entry point.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.metaps.Exchanger;
import com.metaps.ExchangerListener;
import com.mobileapptracker.MobileAppTracker;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ixdaro.Slash_of_the_Dragoon.NetworkManager.NetworkHandler;
import jp.ixdaro.Slash_of_the_Dragoon.util.IabException;
import jp.ixdaro.Slash_of_the_Dragoon.util.IabHelper;
import jp.ixdaro.Slash_of_the_Dragoon.util.IabResult;
import jp.ixdaro.Slash_of_the_Dragoon.util.Inventory;
import jp.ixdaro.Slash_of_the_Dragoon.util.Purchase;
import jp.ixdaro.Slash_of_the_Dragoon.util.SkuDetails;
import jp.ixdaro.Slash_of_the_Dragoon.view.WebViewLayout;

import net.metaps.sdk.Factory;
import net.sqlcipher.database.SQLiteDatabase;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its own NetworkHandler methods forward plain server results straight to the native connection
 * callbacks.
 */
public class SlashOfDragoon extends Cocos2dxActivity implements NetworkHandler{
	// static field:
	private static Activity me;
	private static NetworkHandler networkHandler;
	private static final String TAG = SlashOfDragoon.class.getSimpleName();

	// Facebook:
	private static final String DIALOG_OK = "OK";
    /**
     * Facebook lifecycle helper created in onCreate; each lifecycle method of the activity
     * forwards to it, and fbStatusCallback receives its session changes.
     */
    private static UiLifecycleHelper uiHelper;
    /**
     * Set by postWall when publish permissions must be requested first; onSessionStateChange
     * clears it and posts the story once the session reports OPENED_TOKEN_UPDATED.
     */
    private static boolean pendingPublishReauthorization = false;
    /**
     * Set only by fbLogin; until then onSessionStateChange ignores every session change, including
     * the reauthorization that postWall waits on.
     */
    private static boolean isTappedFbLogin = false;
    /**
     * True between onPause and onResume; session changes arriving in that window are parked in
     * savedSession and savedException instead of being handled.
     */
    private static boolean isBackGround = false;
    /**
     * Filled by the login path in onSessionStateChange and handed to callBackSuccessFbLogin
     * together with the id and name below.
     */
    private static String accessToken;
    private static String facebookId;
    private static String facebookUsername;
    private static Date expirationDate;
    /**
     * Session change that arrived while in the background; onResume replays it through
     * onSessionStateChange and then clears both fields.
     */
    private static Session savedSession;
    private static Exception savedException;
    /**
     * Kept static because publishStory may run later, after a permission round trip, and still
     * needs the parameters of the last postWall call.
     */
    private static Bundle postWallParams;

    // In-App-Billing
    private static IabHelper mHelper;
    /**
     * Dialog texts set by setBillingMessage; they must be set before any purchase or restore,
     * since the dialogs show them unchanged.
     */
    private static String mMsgSuccessBilling;
    private static String mMsgCancelBilling;
    private static String mMsgFailBilling;
    private static String mMsgRestoreBilling;
    // WebView Layout
    private static WebViewLayout m_webLayout;
    // 決済処理中のデータを一時的に格納するデータ領域
    private static String mComsumeFinishUrl;
    /**
     * Together with mComsumeFinishUrl this is the one pending report: built by addPaymentProduct
     * or consumeRemainingProducts, extended on consume, and resent unchanged on every retry, so a
     * purchase started before the report is answered replaces it.
     */
    private static JSONObject mComsumeFinishSendData;
    // 決済報告を再送するまでの待ち時間(ミリ秒)。失敗のたびに倍にし(最大1分)、報告が届くと戻す
    private static final long FIRST_RESEND_WAIT = 1000;
    /**
     * Sleeps across consecutive failures run 1000, 2000, 4000, 8000, 16000, 32000 ms, then 60000
     * ms for every later one.
     */
    private static long mResendWait = FIRST_RESEND_WAIT;
    // Volley Network Request Manager
    private static RequestQueue mQueue;
    // Google Analytics
    private static GoogleAnalytics mGaInstance;
    /**
     * Tracker chosen in initGoogleAnalytics; every send* helper uses it, so those helpers must not
     * be called before onCreate.
     */
    private static Tracker mGaTracker;

    /**
     * Last value passed to onWindowFocusChanged; onResume uses it to tell whether the window
     * already has focus.
     */
    private static boolean isFocusChanged = false;
    /**
     * Set by showReward once the offer wall opens; the next successful Metaps init in onResume
     * fires callBackShowRewardCompleted once and clears it.
     */
    private static boolean showReward = false;
    
	/**
	 * Desired keep-screen-on state, read back by getSleepDisabled and applied on the UI thread by
	 * setSleepDisabled.
	 */
	private static boolean sleepDisabled = false;
	/**
	 * Marks that onResume postponed the music until the window regains focus.
	 */
	private static boolean hasResumeBGM = false;
	
	/**
	 * Filled from PackageInfo in onCreate; both keep their initial values if the package lookup
	 * fails.
	 */
	private static String APP_VERSION_NAME = "";
	private static String APP_VERSION_CODE = "";
	
	/**
	 * Metaps settings fetched from native code on each onResume and passed to Factory.initialize.
	 */
	private static String METAPS_USER_ID;
	private static String METAPS_APP_ID;
	private static String METAPS_APP_KEY;
	private static int    METAPS_SDK_MODE;
	
	/**
	 * Read from native code in onCreate and used to pick the debug or release keys for
	 * Crittercism, Analytics and MobileAppTracker.
	 */
	public static boolean isBuildDebugFlg = false;
	/**
	 * Instance field, unlike most state here; onStart uses it, so initMobileAppTrackerSdk in
	 * onCreate must run first.
	 */
	private MobileAppTracker mobileAppTracker = null;

    /**
     * Order matters: both native libraries load first, the native debug flag is read before the
     * init calls that branch on it, and me is set before any static helper can run. The WebView
     * overlay is added on top of the GL view after the SDKs start, and its close button reports to
     * native code through callBackBrowserClose.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// encode data base
    	SQLiteDatabase.loadLibs(this);

    	// load native library
    	System.loadLibrary("game");
    	super.onCreate(savedInstanceState);
    	
    	isBuildDebugFlg = getBuildDebugFlag();
    	me = this;
    	networkHandler = this;

    	initCrittercism();  
        // FacebookSDK:
        uiHelper = new UiLifecycleHelper(this, fbStatusCallback);
        // Receives the saved state so the Facebook session can be restored when the activity is
        // recreated.
        uiHelper.onCreate(savedInstanceState);
        // In-App-BillingSDK:
        initInAppBilling();
        initParseSdk();
        // init Google Analytics
        initGoogleAnalytics();
        // init Google Plus
        GooglePlusManager.shared().init(this);
        // init tracking
        initMobileAppTrackerSdk();
        // init admob
        AdMobManager.shared().init(this);
        
        // widget生成
        // 1. メインレイアウトファイル読み込む
        m_webLayout = (WebViewLayout) getLayoutInflater().inflate(R.layout.main, null);
        // 2. コールバックを設定する。
        m_webLayout.setOnCloseListener( new WebViewLayout.OnCloseListener(){
        	@Override
        	public void onClose(View v) {
        		callBackBrowserClose();
        	}
        });
        // 3. 画面に貼り付ける
        addContentView(m_webLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // Volley 初期化
        mQueue = Volley.newRequestQueue(getApplicationContext());
        // Start Metaps SDK
        Exchanger.start(this, "YOUR_METAPS_APP_ID", 1, false);
        
		// Cleared on each creation; onStop sets it and onDestroy then kills the process.
		willRestart = false;

		PackageManager packageManager = getPackageManager();
		try {
			// The version code is turned into a string so native code reads both values as text.
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(),PackageManager.GET_ACTIVITIES);
			APP_VERSION_CODE = Integer.toString(packageInfo.versionCode);
			APP_VERSION_NAME = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    }

    /**
     * Version code goes into the version string and native crash reporting is on, so crashes
     * inside the game library are captured as well.
     */
    private void initCrittercism() {
		String crittercismId;
		if ( isBuildDebugFlg ) {
			crittercismId = "YOUR_CRITTERCISM_DEBUG_APP_ID";
		} else {
			crittercismId = "YOUR_CRITTERCISM_APP_ID";
		}

		CrittercismConfig config = new CrittercismConfig();
		config.setVersionCodeToBeIncludedInVersionString(true);
		config.setNdkCrashReportingEnabled(true);
		Crittercism.initialize(getApplicationContext(), crittercismId, config);
	}

    /**
     * Registers this install for push: 'channels' ends with the one entry 'language_<code>', for
     * example 'language_ja', and 'country' with the device country. The save runs in the
     * background; on success the installation ID goes to native code through setAPID, on failure
     * the error is sent to Analytics as non-fatal.
     */
    private void initParseSdk() {
		// Parse.com Push配信サービスの設定
		ParseAnalytics.trackAppOpened(getIntent());
		ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
		List<String> channels = currentInstallation.getList("channels");
		// An existing list is emptied and refilled with the one current value, so a changed
		// language does not stay subscribed beside the old one; an empty or missing list gets the
		// value through addUnique.
		if(channels != null && !channels.isEmpty()) {
			channels.clear();
			channels.add("language_" + getLanguageCode());
		} else {
			currentInstallation.addUnique("channels", "language_" + getLanguageCode());
		}
		List<String> countryArray = currentInstallation.getList("country");
		if(countryArray != null && !countryArray.isEmpty()) {
			countryArray.clear();
			countryArray.add(getCountryCode());
		} else {
			currentInstallation.addUnique("country", getCountryCode());
		}
		currentInstallation.saveInBackground(new SaveCallback(){
			@Override
			public void done(ParseException e) {
				if ( e == null ) {
					String installationID = ParseInstallation.getCurrentInstallation().getInstallationId();
					setAPID(installationID);
				}  else {
					sendException(e, false);
				}
			}
		});
	}
    
    /**
     * Stores the user ID and the group number uid % group on the installation: uid 1234 with group
     * 10 gives user_group 4. group must be non-zero, since 0 throws ArithmeticException before
     * anything is saved.
     */
    public static void updateParseSdk(int uid, int group) {
    	ParseInstallation installation = ParseInstallation.getCurrentInstallation();
    	installation.put("user_id", uid);
    	installation.put("user_group", uid % group);
    	installation.saveInBackground(new SaveCallback(){
    		@Override
    		public void done(ParseException error) {
    			if ( error != null ) {
    				sendException(error, false);
    			}
    		}
    	});
    }
    
    /**
     * Debug builds report to a separate tracking ID so test hits stay apart from release data.
     */
    private void initGoogleAnalytics() {
    	String trackingCode;
    	if ( isBuildDebugFlg ) {
    		trackingCode = "YOUR_GA_DEBUG_TRACKING_ID";
    	} else {
    		trackingCode = "YOUR_GA_TRACKING_ID";
    	}
		mGaTracker = GoogleAnalytics.getInstance(this).getTracker(trackingCode);   	
    }
    
    /**
     * Created once per activity and reports the install right away; debug builds turn on the SDK's
     * debug mode first.
     */
    private void initMobileAppTrackerSdk() {
    	mobileAppTracker = new MobileAppTracker(this, "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
    	
    	if ( isBuildDebugFlg ) {
    		mobileAppTracker.setDebugMode(true);
    	}
		mobileAppTracker.trackInstall();
    }
    
    /**
     * The billing helper is disposed and cleared so the next activity's initInAppBilling builds a
     * fresh one. If the activity was stopped before being destroyed, willRestart is true and the
     * whole process is killed, so the next launch starts native code from scratch.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
        
        if (mHelper != null )  {
        	mHelper.dispose();
        	mHelper = null;
        }
        
        // Kill process
        if ( willRestart ) {
			Log.d("ActivityLifecycle","Finish");
			willRestart = false;
			android.os.Process.killProcess(android.os.Process.myPid());
		}
    }

    /**
     * Each start forwards to Analytics and Google+, then records the calling package as referrer
     * and logs a tracking action.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	EasyTracker.getInstance(this).activityStart(this); 
    	GooglePlusManager.shared().onStart(this);
    	
		mobileAppTracker.setReferrer(getCallingPackage());
		mobileAppTracker.trackAction("YOUR_MAT_ACTION_ID");
    }
    
    /**
     * Marks willRestart on every stop, so an onDestroy that follows ends the process.
     */
    @Override
    public void onStop() {
    	EasyTracker.getInstance(this).activityStop(this); 
    	GooglePlusManager.shared().onStop();
    	super.onStop();
		willRestart = true;
    }
    
    /**
     * Facebook and Google+ always see the result; the base class gets it only when the billing
     * helper is absent or does not claim it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        uiHelper.onActivityResult(requestCode, resultCode, data);
        GooglePlusManager.shared().onActivityResult(requestCode, resultCode, data);
        
    	// Pass on the activity result to the helper for handling
        if( mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * After the music decision, Facebook app events are activated, a session change parked while
     * paused is replayed, Metaps is initialized again with values from native code, and native
     * code is told the app is active.
     */
    @Override
    public void onResume() {
    	super.onResume();

    	// isFocusChanged holds the last focus value; coming back from background without focus
    	// defers the music to onWindowFocusChanged, otherwise it resumes now.
    	if (isBackGround && !isFocusChanged) { 
    		hasResumeBGM = true;
    	} else {
    		resumeBackgroundMusic();
    	}
    	
    	AppEventsLogger.activateApp(this.getContext(), getString(R.string.app_id));
    	uiHelper.onResume();
    	// Cleared before the replay below, otherwise onSessionStateChange would see the activity
    	// as background and park the same session again.
    	isBackGround = false;
        // Facebook Status Change
    	if (savedSession != null) {
    		Log.d(TAG, "Facebook session state changed during sleeping!  state = "  + savedSession + " exception = " + savedException);
    		// Replays with the session's current state, not the state reported while paused.
    		onSessionStateChange(savedSession, savedSession.getState(), savedException);
    		savedSession = null;
    		savedException = null;
    	}
    	// initMetaps
    	try {
    		METAPS_USER_ID = getMetapsUserId();
    		METAPS_APP_ID = getMetapsAppId();
    		METAPS_APP_KEY = getMetapsAppKey();
    		METAPS_SDK_MODE = getMetapsSdkMode();
    	
			// Runs on every resume, not once, and reports the install each time; native code
			// learns the outcome through callBackMetapsInitialized.
			Factory.initialize(this, null, METAPS_USER_ID,METAPS_APP_ID, METAPS_APP_KEY, METAPS_SDK_MODE);
			Factory.runInstallReport();
			callBackMetapsInitialized(true);
			// Reached only after a successful init, so a failed init keeps the reward flag for the
			// next resume.
			if ( showReward ) {
				callBackShowRewardCompleted();
				showReward = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			sendException(e.getMessage(), true);
			callBackMetapsInitialized(false);
		}
    	
    	notifyApplicationDidBecomeActive();
    }

    /**
     * isBackGround is set after the Facebook helper pauses, so session callbacks from here until
     * onResume are parked.
     */
    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
        
        isBackGround = true;
    }
	
	/**
	 * Runs a music resume postponed by onResume and clears the mark; the focus value is kept for
	 * the next onResume.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
                super.onWindowFocusChanged(hasFocus);
                isFocusChanged = hasFocus;
                if (hasResumeBGM) {
                    resumeBackgroundMusic();
                }
                hasResumeBGM = false;
    }

    /**
     * With a WebView present, Back walks its history, or closes the overlay and gives focus back
     * to the GL view when there is no history; the key is consumed either way. Other keys go to
     * the base class, after a long press of power is reported to native code.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean ret;
		WebView webView = m_webLayout.getWebView();
		if ( (webView != null) && ( keyCode == KeyEvent.KEYCODE_BACK ) ) {
			if (webView.canGoBack()) {
				webView.goBack();
		    } else {
		    	m_webLayout.closeWebView();
				mGLSurfaceView.requestFocus();
		    }
			ret = true;
		} else {
			if ( event.isLongPress()) {
				if ( keyCode == KeyEvent.KEYCODE_POWER ) {
					// event hidden tap power
					notifyPowerKeyLongPress();
				}
			}
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
    
    /**
     * The Facebook helper saves its session state alongside the activity's own.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //
    // native call 宣言
    //
    /////////////////////////////////////////////////////////////////////////////////////

	public static native String getMetapsAppId();
	/**
	 * Implemented in the native game library: the Metaps getters feed onResume, getBuildDebugFlag
	 * feeds onCreate, and the callBack* methods below carry results back to the game.
	 */
	public static native String getMetapsAppKey();
	public static native int getMetapsSdkMode();
	public static native String getMetapsUserId();
	public static native void setAPID(String string);
	public static native void resumeBackgroundMusic();
	public static native void notifyApplicationDidBecomeActive();
	public static native boolean getBuildDebugFlag();
	public static native void notifyPowerKeyLongPress();
	public static native String getMyUserId();

    // Android Original 追加 callbback インターフェース
	//Metaps
	public static native void callBackMetapsAppFinish();
	/**
	 * Reports whether the per-resume Metaps initialization in onResume succeeded.
	 */
	public static native void callBackMetapsInitialized(boolean success);
	public static native void callBackErrorShowFullScreen();
	//Facebook
    public static native void callBackCancelFbLogin();
    public static native void callBackFailFbLogin(String errorMessage);
    public static native void callBackSuccessFbLogin(String userToken, String userId, String userName);
	// app store callback
	public static native void callBackFailRequestProducts();
	public static native void callBackSuccessRequestProducts(String strJson);
	public static native void callBackFailPayProduct();
	/**
	 * qty is the item count read from the server's answer to the purchase report.
	 */
	public static native void callBackSuccessPayProduct(int qty);
	// errot connection
	public static native void callBackFeildConnection(String errorMessage);
	public static native void callBackSuccessConnection(String strJson);
	// Facebook投稿
	public static native void callBackSuccessPostWall();
	public static native void callBackFailPostWall(String errorMessage);
	// Facebook リクエスト
	public static native void callBackSuccessSendRequest();
	public static native void callBackFailSendRequest(String errorMessage);
	public static native void callBackCancelSendRequest();
	/**
	 * Result of consumeRemainingProducts: 0 when nothing was pending or the report failed,
	 * otherwise the quantity from the server.
	 */
	public static native void callBackConsumeFinished(int qty);
	// メンテナンス画面を閉じる処理を別にした。
	public static native void callBackMaintenancePayProduct(int qty);
	// webview が閉じられる時に実行されるもの
	public static native void callBackBrowserClose();
	// webview でリンクが叩かれた時に実行される
	public static native void callBackBrowserLinkAction(String url);
	/**
	 * true once a downloaded image has been written to disk, false on a download or write error.
	 */
	public static native void callBackDownloadImage(boolean masterCompleted);
	
	public static native void callBackShowRewardCompleted();
	// google plus 
	public static native void callBackSuccessGplusLogin(String userToken, String userId, String userName);
	public static native void callBackFailGplusLogin(String errorMessage);
	public static native void callBackCancelGplusLogin();
	public static native void callBackSuccessGplusSendRequest();
	public static native void callBackFailGplusSendRequest(String errorMessage);
	public static native void callBackCancelGplsSendRequest();
    
    /////////////////////////////////////////////////////////////////////////////////////
    //
    // In-App-Billing の処理
    //
    /////////////////////////////////////////////////////////////////////////////////////
    private void initInAppBilling(){
    	// Guarded so a helper surviving in the static field is not set up twice; onDestroy clears
    	// it. Setup is asynchronous and a failure is only logged, so later billing calls fail
    	// through their own catch blocks.
    	if (mHelper == null) {
    		mHelper = new IabHelper(this);
    		mHelper.enableDebugLogging(true);
    		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
    			public void onIabSetupFinished(IabResult result) {
    				if(!result.isSuccess()){
    					Log.e(TAG, result.getMessage());
    					Log.d("test","しっぱい！");
    				}
    			}
    		});
    	}
    }
    
    public static void setBillingMessage( String success, String cancel, String failed, String restore ) {
    	mMsgSuccessBilling = success;
    	mMsgCancelBilling = cancel;
    	mMsgFailBilling = failed;
    	mMsgRestoreBilling = restore;
    }
    
    /**
     * Blocks while the helper queries details for the given SKUs, then hands native code a JSON
     * array with one object per SKU in input order, each gaining a numericPrice string. The price
     * is also saved as a float under the SKU name and the currency code under
     * '<sku>_currency_code', where consumeRemainingProducts reads the price later. Any error is
     * sent to Analytics and ends in callBackFailRequestProducts.
     */
    public static void requestProduct(final String[] productId) {
    	List<String> additionalSkuList = new ArrayList<String>(productId.length);
    	for ( int i = 0; i < productId.length; i ++ ) {
    		additionalSkuList.add(productId[i]);
    	}
    	
    	try {
    		
    		Inventory inventory = mHelper.queryInventory(true, additionalSkuList);
        	StringBuffer sb = new StringBuffer();
        	sb.append("[");
        	for ( int i = 0; i < productId.length; i ++ ) {
        	
    			SkuDetails detail = inventory.getSkuDetails(productId[i]);
    			JSONObject o = new JSONObject(detail.getJson());
    			float numPrice = 0.0f;
    			// price_amount_micros counts millionths of the currency unit, so '1990000' becomes
    			// 1.99; without it the display price is parsed by decodePrice.
    			if ( o.has("price_amount_micros") ) {
    				numPrice = NumberFormat.getInstance().parse(o.optString("price_amount_micros")).floatValue() / 1000000.0f;
    			} else {
    				numPrice = decodePrice(o.optString("price")); 
    			}
    			o.putOpt("numericPrice", String.valueOf(numPrice));
    			sb.append(o.toString());
    			// A comma goes only between objects so the buffer stays valid JSON: two SKUs give
    			// [{...},{...}].
    			if ( i < productId.length - 1 ) {
    				sb.append(",");
    			}
    			Cocos2dxHelper.setFloatForKey(productId[i],numPrice);
    			if ( o.has("price_currency_code") ){
    				Cocos2dxHelper.setStringForKey(productId[i] + "_currency_code",o.optString("price_currency_code"));
    			}
        	}
        	sb.append("]");
        	callBackSuccessRequestProducts(sb.toString());
		} catch (IabException e) {
			e.printStackTrace();
			sendException(e.getMessage(), true);
			callBackFailRequestProducts();
		} catch (JSONException e) {
			e.printStackTrace();
			sendException(e.getMessage(), true);
			callBackFailRequestProducts();
		} catch (Exception e) {
			e.printStackTrace();
			sendException(e.getMessage(), true);
			callBackFailRequestProducts();
		}
    }

    /**
     * 価格情報をパースするメソッド。 文字列情報に記号、文字情報が含まれていても、数値のみを抽出しパースする。
     * 
     * @param strPrice パース対象の価格表現文字列
     * @return 数値解析された価格
     */
    private static float decodePrice(String strPrice) throws java.text.ParseException {
        // Takes the first run of digits, commas and dots: '¥1,200' yields '1,200' and '$0.99'
        // yields '0.99'. NumberFormat.getInstance follows the device locale, so where comma is the
        // decimal mark '1,200' reads as 1.2.
        String regex = "[0-9,.]+";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(strPrice);
        String noCurrencyPrice = "";
        if (matcher.find()) {
            noCurrencyPrice = strPrice.substring(matcher.start(),
                    matcher.end());
        }
        return NumberFormat.getInstance().parse(noCurrencyPrice).floatValue();
    }
    
    /**
     * Starts one purchase: refuses while an unconsumed purchase is pending, stores the report URL
     * and base fields, then launches the Play purchase flow. Cancel shows the cancel dialog,
     * failure the fail dialog, and success moves on to consumeAsync; nothing reaches the server
     * until the consume succeeds.
     */
    public static void addPaymentProduct( String uid, String sku, float price, String url, String lang ){
    	// 課金処理を行う前に未消化商品があるかどうかをチェックする。
    	try{
    		// A pending unconsumed item blocks new purchases until consumeRemainingProducts has
    		// handled it; an error during the check is treated the same way.
    		if ( mHelper.hasConsumeRemaining() ) {
    			// 未消化商品が存在するので、ダイアログ出して処理をしない。
    			failBilling();
    			return;
    		}
    	}catch(Exception e){
    		e.printStackTrace();
    		sendException(e.getMessage(), true);
    		Log.d("cocos2d-x","addPaymentProduct");
    		failBilling();
    		return;
    	}
    	
		// Billing成功時にpostするデータ
		mComsumeFinishUrl = url;
		// A fresh object per purchase; the consume listener and every retry read this shared
		// field, so it must stay untouched until the report has been answered.
		mComsumeFinishSendData = new JSONObject();
		try{
			mComsumeFinishSendData.putOpt("user_id", uid);
			mComsumeFinishSendData.putOpt("pid", sku);
			mComsumeFinishSendData.putOpt("price",String.valueOf(price));
			mComsumeFinishSendData.putOpt("language", lang);
			mComsumeFinishSendData.putOpt("country", getCountryCode());
			// Offset from Japan in seconds, from getTimeDifference.
			mComsumeFinishSendData.putOpt("timezone", String.valueOf(getTimeDifference()));	
			mComsumeFinishSendData.putOpt("user_agent", getDeviceInfo());	
		}catch(JSONException e){
			e.printStackTrace();
			sendException(e.getMessage(), true);
			Log.d("cocos2d-x","addPaymentProduct");
			failBilling();
			return;
		}
		// 課金処理
		mHelper.launchPurchaseFlow(me, sku, 10001,
				new IabHelper.OnIabPurchaseFinishedListener(){
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
						if (result.isCancel()){
							// ユーザーキャンセル
							cancelBilling();
						}else if(result.isFailure()){
							// 課金処理実行中の失敗処理
							sendException(result.getMessage(), true);
							Log.d("cocos2d-x","launchPurchaseFlow");
							failBilling();
							return;
						}else{
							// 課金終了
							mHelper.consumeAsync(purchase,mConsumeFinishedListener );		
						}
					}
		});		
	}
	
	/*
	 * 課金監視のリスナー
	 */
	private static final IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		
		// On a successful consume the order ID, token, signature and original JSON are added to
		// the pending report, the three social fields are sent as '-1', and the report is posted
		// to mComsumeFinishUrl. A failed consume or a JSON error ends in failBilling.
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			// 消化終了イベント
			if (result.isSuccess()) {
				// postのdataを作成
				try {
					mComsumeFinishSendData.putOpt("oid",purchase.getOrderId());
					mComsumeFinishSendData.putOpt("tid",purchase.getToken());
					mComsumeFinishSendData.putOpt("signature",purchase.getSignature());
					mComsumeFinishSendData.putOpt("original",purchase.getOriginalJson());
					mComsumeFinishSendData.putOpt("sns", "-1");
					mComsumeFinishSendData.putOpt("sns_id", "-1");
					mComsumeFinishSendData.putOpt("access_token", "-1");

				} catch (JSONException e) {
					e.printStackTrace();
					sendException(e.getMessage(), true);
					failBilling();
					return;
				}
				// サーバー側に課金したことをpost
				NetworkManager netmanager = new NetworkManager(mConsumeNetHandler, mComsumeFinishUrl, mComsumeFinishSendData.toString());
				netmanager.start();
			} else {
				sendException(result.getMessage(), true);
				failBilling();
			}
		}
	};
	
	/**
	 * Handles the server's answer to a purchase report. Element 0 holds the return code under
	 * 'value'; element 2 holds a 'value' array whose first object has 'qty'. For
	 * [{"value":0},{...},{"value":[{"qty":3}]}] the report goes to BillingReport and
	 * successBilling(3, false) runs; code -2000 gives successBilling(3, true). Any other code, or
	 * a missing field, which makes org.json throw JSONException, ends in failBilling.
	 */
	private static final NetworkHandler mConsumeNetHandler = new NetworkHandler() {

		@Override
		public void didSuccessConection(String data) {
			// Any answer counts as delivered, even an error code, so the retry wait restarts from
			// one second.
			mResendWait = FIRST_RESEND_WAIT;
			try {
				JSONArray result = new JSONArray(data);
				int retCode = result.getJSONObject(0).getInt("value");
				if(retCode != 0 && retCode != -2000 ){
					// retCodeが0,-2000以外の時は失敗
					sendException(result.toString(), true);
					failBilling();
				}else{
					// retCodeを見て課金成功,Pt付与してもらえなかったで処理をわけるけど
					// 成功報告はこっちでやる
					int qty = 0;
					JSONArray detail = result.getJSONObject(2).getJSONArray("value");
					if(detail != null){
						qty = detail.getJSONObject(0).getInt("qty");
					}
					BillingReport report = new BillingReport((SlashOfDragoon)me);
					report.start(mComsumeFinishSendData);
					Log.d(TAG,"return In-App Billing");
					successBilling(qty, retCode==-2000);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				sendException(e, true);
				failBilling();
			}

		}

		// A failed connection never gives up: it reports, sleeps for the current wait and sends
		// the same URL and data again with this same handler, so the loop ends only when some
		// answer arrives.
		@Override
		public void didFailedConection(String error) {
			sendException(error, true);
			// 待ってから再度通信を行う
			waitBeforeResend();
			NetworkManager netmanager = new NetworkManager(mConsumeNetHandler, mComsumeFinishUrl, mComsumeFinishSendData.toString());
			netmanager.start();
			
		}

	};
	
	
	/** Waits on the report's thread before it is sent again, twice as long after each failure. */
	private static void waitBeforeResend(){
		// An interrupt cuts the sleep short, but the wait is still doubled.
		try {
			Thread.sleep(mResendWait);
		} catch (InterruptedException e) {
		}
		// The cap applies after doubling: 32000 becomes 60000, not 64000.
		mResendWait = Math.min(mResendWait * 2, 60000);
	}
	
	/**
	 * Shows the success text on the UI thread; closing the dialog with OK or by cancelling runs
	 * the native callback on the GL thread, the maintenance one when isMaintenance is true. The
	 * game hears of the purchase only after the player dismisses the dialog.
	 */
	private static void successBilling(final int qty,final boolean isMaintenance){
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(me);
				alertDialog.setMessage(mMsgSuccessBilling);
				alertDialog.setPositiveButton(DIALOG_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						((SlashOfDragoon) me).runOnGLThread(new Runnable() {
							@Override
							public void run() {
								if( isMaintenance ){
									callBackMaintenancePayProduct(qty);
								}
								else{
									callBackSuccessPayProduct(qty);
								}
							}
						});
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						((SlashOfDragoon) me).runOnGLThread(new Runnable() {
							@Override
							public void run() {
								if( isMaintenance ){
									callBackMaintenancePayProduct(qty);
								}
								else{
									callBackSuccessPayProduct(qty);
								}
							}
						});
					}
				});
				alertDialog.create();
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Same dialog pattern with the cancel text; both ways of closing report
	 * callBackFailPayProduct, so native code sees a cancel and a failure alike.
	 */
	private static void cancelBilling(){
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(me);
				alertDialog.setMessage(mMsgCancelBilling);
				alertDialog.setPositiveButton(DIALOG_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						((SlashOfDragoon) me).runOnGLThread(new Runnable() {
							@Override
							public void run() {
								callBackFailPayProduct();
							}
						});
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						((SlashOfDragoon) me).runOnGLThread(new Runnable() {
							@Override
							public void run() {
								callBackFailPayProduct();
							}
						});
					}
				});
				alertDialog.create();
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Every billing error path ends here: the fail text is shown and dismissal reports
	 * callBackFailPayProduct on the GL thread. The dialog is built on me, so a live activity is
	 * needed.
	 */
	private static void failBilling(){
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(me);
				alertDialog.setMessage(mMsgFailBilling);
				alertDialog.setPositiveButton(DIALOG_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						((SlashOfDragoon) me).runOnGLThread(new Runnable() {
							@Override
							public void run() {
								callBackFailPayProduct();
							}
						});
					}
				});
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						((SlashOfDragoon) me).runOnGLThread(new Runnable() {
							@Override
							public void run() {
								callBackFailPayProduct();
							}
						});
					}
				});
				alertDialog.create();
				alertDialog.show();
			}
		});
	}
	
	/*********************************************************************************
	 * 残っている課金を消化する
	 * @param uid user ID
	 * @param url 消化する時に叩くURL
	 * @param lang 言語コード
	 * 
	 * 消化すべきものがない場合と、サーバーがエラーを返した時は 0 を返す
	 * 成功した時は、購入商品の個数を返す
	 *********************************************************************************/
	public static void consumeRemainingProducts( String uid, String url, String lang ){
		// 課金処理を行う前に未消化商品があるかどうかをチェックする。
		try{
			// Takes one pending purchase per call; with none, native code gets 0 at once, on the
			// calling thread.
			Purchase purchase = mHelper.consumeRemainingProduct();
			if(purchase == null){
				// 消化するものがないので何もしない。
				callBackConsumeFinished(0);
				return;
			}
			
			// Billing成功時にpostするデータ
			mComsumeFinishSendData = new JSONObject();
			mComsumeFinishSendData.putOpt("user_id", uid);
			mComsumeFinishSendData.putOpt("pid", purchase.getSku());
			// The price is the value requestProduct saved for this SKU, or 0.0 if none was saved;
			// here it is stored as a number, whereas addPaymentProduct stores a string.
			mComsumeFinishSendData.putOpt("price",Cocos2dxHelper.getFloatForKey(purchase.getSku(),0.0f));
			mComsumeFinishSendData.putOpt("language",lang);
			mComsumeFinishSendData.putOpt("country",getCountryCode());
			mComsumeFinishSendData.putOpt("timezone",String.valueOf(getTimeDifference()));	
			mComsumeFinishSendData.putOpt("oid",purchase.getOrderId());
			mComsumeFinishSendData.putOpt("tid",purchase.getToken());
			mComsumeFinishSendData.putOpt("signature",purchase.getSignature());
			mComsumeFinishSendData.putOpt("original",purchase.getOriginalJson());
			mComsumeFinishSendData.putOpt("sns", "-1");
			mComsumeFinishSendData.putOpt("sns_id", "-1");
			mComsumeFinishSendData.putOpt("access_token", "-1");
			mComsumeFinishSendData.putOpt("user_agent", getDeviceInfo());	
			// The URL is set last, but both fields are in place before the first send and are
			// reused by every retry.
			mComsumeFinishUrl = url;
			// サーバー側に課金したことをpost
			NetworkManager netmanager = new NetworkManager(mConsumeRemainingNetHandler, mComsumeFinishUrl, mComsumeFinishSendData.toString());
			netmanager.start();
		}catch(Exception e){
			e.printStackTrace();
			sendException(e, true);
			callBackConsumeFinished(0);
			return;
		}
	}
	
	/**
	 * Same answer parsing and endless retry as mConsumeNetHandler, but success shows the restore
	 * text and passes the quantity to callBackConsumeFinished; a rejected code or bad JSON gives 0
	 * with no dialog.
	 */
	private static final NetworkHandler mConsumeRemainingNetHandler = new NetworkHandler() {

		@Override
		public void didSuccessConection(String data) {
			mResendWait = FIRST_RESEND_WAIT;
			try {
				JSONArray result = new JSONArray(data);
				int retCode = result.getJSONObject(0).getInt("value");
				if(retCode != 0 && retCode != -2000 ){
					sendException(result.toString(), true);
					callBackConsumeFinished(0);
				}else{
					int qty = 0;
					JSONArray detail = result.getJSONObject(2).getJSONArray("value");
					if(detail != null){
						qty = detail.getJSONObject(0).getInt("qty");
					}
					BillingReport report = new BillingReport((SlashOfDragoon)me);
					report.start(mComsumeFinishSendData);
					// Copied to a final local so the nested runnables can capture it.
					final int fqty = qty;
					me.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder alertDialog = new AlertDialog.Builder(me);
					        alertDialog.setMessage( mMsgRestoreBilling);
					        alertDialog.setPositiveButton(DIALOG_OK, new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int whichButton) {
			                    	((SlashOfDragoon) me).runOnGLThread(new Runnable() {
										public void run() {
											Log.d(TAG,"return In-App Billing");
											callBackConsumeFinished(fqty);
										}
									});
			                    }
			                });
					        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									((SlashOfDragoon) me).runOnGLThread(new Runnable() {
											public void run() {
												Log.d(TAG,"return In-App Billing");
												callBackConsumeFinished(fqty);
											}
										});
				                    }
			                  });
					        alertDialog.create();
					        alertDialog.show();
						}
			        });
				}
			} catch (JSONException e) {
				e.printStackTrace();
				sendException(e, true);
				callBackConsumeFinished(0);
			}

		}

		@Override
		public void didFailedConection(String error) {
			sendException(error, true);
			// 待ってから再度通信を行う
			waitBeforeResend();
			NetworkManager netmanager = new NetworkManager(mConsumeRemainingNetHandler, mComsumeFinishUrl, mComsumeFinishSendData.toString());
			netmanager.start();
		}
	};
    
    /////////////////////////////////////////////////////////////////////////////////////
    //
    // ＦＢログ処理
    //
    /////////////////////////////////////////////////////////////////////////////////////
    private static final Session.StatusCallback fbStatusCallback = new Session.StatusCallback() {
        // Routes every Facebook session change, from uiHelper and from the login requests, into
        // onSessionStateChange.
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };

    /**
     * Ignored until fbLogin has run, and parked for onResume while paused. A token update awaited
     * by postWall posts the story. An opened session saves token and expiry, then asks the Graph
     * 'fql' path for the user's uid and name in the device locale and reports login success or
     * failure on the GL thread. A session that is not open but carries an exception reports cancel
     * or failure.
     */
    private static final  void onSessionStateChange(Session session, SessionState state, Exception exception) {
    	
    	if (isTappedFbLogin) {
        	if(isBackGround){
        		Log.d(TAG,"Facebook session state changed! but activity is background...  state = "  + state + " exception = " + exception);
        		// onResume で処理し直すために保存しておく
        		savedSession = session;
        		savedException = exception;
        		return;
        	}
            // Checked before isOpened, since an updated token leaves the session open and would
            // otherwise start a second login lookup.
            if (pendingPublishReauthorization && SessionState.OPENED_TOKEN_UPDATED.equals(state)) {
                pendingPublishReauthorization = false;
                publishStory();
            }
    	// check authorize
            else if (session.isOpened()) {
                accessToken = session.getAccessToken();
                expirationDate = session.getExpirationDate();
        		Request request = Request.newGraphPathRequest(session, "fql", new Request.Callback(){
        			@Override
                    public void onCompleted(Response response) {
        				// A null response ends without any callback to native code.
        				if ( response != null ) {
            				try {
            					// Both values come from the first row of the 'data' array; an
            					// empty array or a missing key throws and goes to the failure
            					// branch.
            					facebookId = response.getGraphObject().getInnerJSONObject().getJSONArray("data").getJSONObject(0).getString("uid");
            					facebookUsername = response.getGraphObject().getInnerJSONObject().getJSONArray("data").getJSONObject(0).getString("name");
            					
            				} catch ( Exception e ) {
            					e.printStackTrace();
            					// Uses the Graph error text when the response carries one,
            					// otherwise the exception text.
            					String msg = ( response.getError() != null ) ? response.getError().getErrorMessage() : e.toString();
    							((SlashOfDragoon) me).runOnGLThread(new Runnable() {
    								@Override
    								public void run()
    								{
    									callBackFailFbLogin( msg );
    								}
    							});
    							return;
            				}
            				((SlashOfDragoon) me).runOnGLThread(new Runnable() {
								@Override
								public void run()
								{
									callBackSuccessFbLogin(accessToken, facebookId, facebookUsername);
								}
							});
        				}
        			}
        		});
        		
        		String locale = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
        		Bundle parameters = new Bundle();
        		parameters.putString("q","SELECT uid, name FROM user WHERE uid = me()");
        		parameters.putString("locale", locale);
        		request.setParameters(parameters);
        		request.executeAsync();
            } else if (exception != null) {
            	// An operation-cancelled exception counts as the user backing out, any other as a
            	// login failure; these two callbacks run on the current thread, not through
            	// runOnGLThread.
            	if( exception instanceof FacebookOperationCanceledException  ){
            		callBackCancelFbLogin();
            	}
            	else{
            		callBackFailFbLogin(exception.getLocalizedMessage());	
            	}
            }
        }
    }
    
    // google plus
    public static void  gplusLogin() {
    	GooglePlusManager.shared().signIn();
    }
    
    public static void  gplusSignOut() {
    	GooglePlusManager.shared().signOut();
    }
    
    // login facebook.
    public static void  fbLogin() {
    	
        // Arms onSessionStateChange before the session opens, so the callback from this login is
        // acted on.
        isTappedFbLogin = true;
        Session session = Session.getActiveSession();
        // A session that is neither opened nor closed is opened for read with basic_info;
        // otherwise a new active session is opened, with login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(me)
                    .setPermissions(Arrays.asList("basic_info"))
                    .setCallback(fbStatusCallback));
        } else {
        	Session.openActiveSession(me, true, fbStatusCallback);
        }
    }

    /**
     * Shows the Facebook requests dialog on the UI thread; 'to' is set only for a non-empty fid.
     * The result is judged on the GL thread: a cancelled operation or a missing request ID counts
     * as cancel, any other error as failure, and a request ID as success.
     */
    public static void sendFbRequest( final String fid, final String title, final String message) {
    	Bundle params = new Bundle();
        params.putString("title", title);
        params.putString("message", message);
        if ( fid != null && !fid.isEmpty() ) {
        	params.putString("to", fid);
        }
    	
    	me.runOnUiThread(new Runnable() {
    		@Override
			public void run() {
    			WebDialog requestDialog = ( new WebDialog.RequestsDialogBuilder(me, Session.getActiveSession(), params))
    					.setOnCompleteListener(new WebDialog.OnCompleteListener() {
    						@Override
                            public void onComplete(Bundle values, FacebookException error) {
    							((SlashOfDragoon) me).runOnGLThread(new Runnable() {
    								@Override
    								public void run()
    								{	
                                if (error != null) {
                                
                                    if ( error instanceof FacebookOperationCanceledException ) {
                                        callBackCancelSendRequest();
                                    }
                                    else {
                                        callBackFailSendRequest(error.getLocalizedMessage());
                                    }
                                }
                                else {
                                    final String requestId = values.getString("request");
                                    if (requestId != null) {
                                        callBackSuccessSendRequest();
                                    } else {
                                        callBackCancelSendRequest();
                                    }
                                }
    								}
    							});
                            }
    					})
    					.build();
    			requestDialog.show();
    		}
    	});
    }

    /**
     * Parameters are stored first so publishStory can use them even after a permission round trip.
     * With no active session nothing happens and no callback fires. If any permission in
     * PFDefine.PERMISSIONS is missing, publish permissions are requested and the story waits for
     * the token update seen by onSessionStateChange.
     */
    public static void postWall(String name, String message, String pict, String description, String link ) {
    	postWallParams = new Bundle();
    	postWallParams.putString("name", name);
    	postWallParams.putString("message", message);
    	postWallParams.putString("picture", pict);
    	postWallParams.putString("link", link);
    	postWallParams.putString("description", description);
    	// check permissions
    	Session session = Session.getActiveSession();
        if (session != null){

            // Check for publish permissions
            List<String> permissions = session.getPermissions();
            if (!isSubsetOf(PFDefine.PERMISSIONS, permissions)) {
                pendingPublishReauthorization = true;
            	Session.NewPermissionsRequest newPermissionRequest = new Session.NewPermissionsRequest(me, PFDefine.PERMISSIONS);
            	session.requestNewPublishPermissions(newPermissionRequest);
                return;
            }
        	// post story
        	publishStory();
        }
    }

    /**
     * Builds the request on the UI thread and runs it as an async task POST to me/feed with
     * postWallParams; the outcome goes to the native post-wall callbacks on the GL thread.
     */
    private static void publishStory() {
    	me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Request.Callback callback = new Request.Callback() {
           		    @Override
           		    public void onCompleted(Response response) {
           		    	final FacebookRequestError error = response.getError();
           				((SlashOfDragoon) me).runOnGLThread(new Runnable() {
           					@Override
           					public void run() {
	           		    		if (error != null) {
		           		    		callBackFailPostWall(error.getErrorMessage());
		           		    	} else {
		           		    		callBackSuccessPostWall();
		           		    	}
           					}
           				});
           		    }
           		};
    	
           		Request request = new Request(Session.getActiveSession(), "me/feed", postWallParams, HttpMethod.POST, callback);
           		RequestAsyncTask task = new RequestAsyncTask(request);
           		task.execute();
			}
    	});
    }

    /**
     * True when every item of subset is in superset; an empty subset gives true.
     */
    private static boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Volley POST of a JSON string through WpStringRequest; the answer text goes to
     * callBackSuccessConnection. Errors with a message go to Analytics and are passed on; errors
     * without one report 'Unknown Error.' and skip Analytics. Volley delivers both listeners on
     * the main thread.
     */
    public static void postServer(String strUrl, String strJson ){
		mQueue.add( new WpStringRequest(
				com.android.volley.Request.Method.POST, 
				strUrl, 
				strJson,
				new com.android.volley.Response.Listener<String>(){
						@Override
						public void onResponse(String response) {
							callBackSuccessConnection(response);
						}
				},
				new com.android.volley.Response.ErrorListener() {
						@Override
						public void onErrorResponse(final VolleyError error) {
							String errorMsg = error.getMessage();
							if ( errorMsg != null ) {
								sendException(error.getMessage(), true);
								callBackFeildConnection(error.getLocalizedMessage());
							} else {
								callBackFeildConnection("Unknown Error.");
							}
						}
				}
		));
	}

	/**
	 * Results reported to this activity go straight to the native connection callbacks, on
	 * whatever thread reports them.
	 */
	@Override
	public void didSuccessConection(String data) {
		callBackSuccessConnection(data);
	}

	@Override
	public void didFailedConection(String error) {
		callBackFeildConnection(error);
	}
	
	/**
	 * Asynchronous download: parent folders are made first, and Volley decodes the image at full
	 * size (0 by 0 means no scaling) with caching off. URLs ending in '.png' are written as PNG,
	 * all others as JPEG at quality 100, so transparency survives only for '.png'. true is
	 * reported once the write and flush finish, even if close then fails, which is only sent to
	 * Analytics; any other error reports false.
	 */
	public static void downloadImage(String urlPath, final String filePath){
		File f = new File(filePath);
		if(!f.getParentFile().exists()){
			f.getParentFile().mkdirs();
		}
		try {
			ImageRequest req = new ImageRequest( urlPath, new com.android.volley.Response.Listener<Bitmap>(){
				@Override
				public void onResponse(Bitmap response) {
					FileOutputStream fos = null;
					try{
						fos = new FileOutputStream(filePath);
						if(urlPath.endsWith(".png")){
							response.compress(Bitmap.CompressFormat.PNG, 100, fos);
						}else{
							response.compress(Bitmap.CompressFormat.JPEG,100,fos);
						}
						fos.flush();
					}catch(FileNotFoundException e){
						SlashOfDragoon.sendException(e.getMessage(), true);
						SlashOfDragoon.callBackDownloadImage(false);
						return;
					}catch (IOException e) {
						SlashOfDragoon.sendException(e.getMessage(), true);
						SlashOfDragoon.callBackDownloadImage(false);
						return;
					}finally{
						if(fos != null){
							try{fos.close();}catch(IOException e){SlashOfDragoon.sendException(e.getMessage(), false);}
						}
					}
					SlashOfDragoon.callBackDownloadImage(true);
				}
			},	0,
			0,
			Bitmap.Config.ARGB_8888,  //BitmapのColorConfig
			new com.android.volley.Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					SlashOfDragoon.sendException(error.getMessage(), true);
					SlashOfDragoon.callBackDownloadImage(false);
				}
			});
			req.setShouldCache(false);
			mQueue.add(req);
			mQueue.start();
		}catch(Exception e){
			SlashOfDragoon.sendException(e.getMessage(), true);
			SlashOfDragoon.callBackDownloadImage(false);
		}
		return;
	}
	
	/**
	 * Blocking variant with no callback: an existing file is left alone, otherwise the URL's bytes
	 * are copied in 1024-byte chunks. It waits on the network, so Android requires it to run off
	 * the main thread.
	 */
	public static void downloadImageSync(String urlPath, String filePath){
		File f = new File(filePath);
		if(!f.exists()){
			if(!f.getParentFile().exists()){
				f.getParentFile().mkdirs();
			}
			
			FileOutputStream fos = null;
			BufferedInputStream bIStream = null;
			try {
				URL url = new URL(urlPath);
				URLConnection conn = url.openConnection();
				InputStream istream = conn.getInputStream();
				bIStream = new BufferedInputStream(istream);
				
				fos = new FileOutputStream(filePath);
				
			    byte[] buffer = new byte[1024];
			    int b;
			    while((b = bIStream.read(buffer,0,buffer.length)) != -1){
			      fos.write(buffer,0,b);
			    }
			    fos.flush();
			    System.out.println("download 成功");
			}catch (IOException e) {
				System.out.println("ERROR");
				// A partial file would be kept as if it were whole, so it is removed.
				f.delete();
			}finally{
				if(bIStream != null){try {bIStream.close();} catch (IOException e) {}}
				if(fos != null){try {fos.close();} catch (IOException e) {}}
			}
		}
	}

    
    //////////////////////////////////////////////////////////////////////////////////
    //
    // Google Analytics SDK
    //
    //////////////////////////////////////////////////////////////////////////////////
    
	public static void setUserDimension(String dimention) {
		// Sets custom dimension index 1 on the tracker, so it rides along with every hit sent
		// afterwards.
		mGaTracker.set(Fields.customDimension(1)   , dimention);
	}
    
	/**
	 * The screen name is set on the tracker before the app view hit, so later hits keep this name
	 * too.
	 */
	public static void sendView( String view) {
		mGaTracker.set(Fields.SCREEN_NAME   , view);
		mGaTracker.send(MapBuilder.createAppView().build());
	}
	
	public static void sendException( String description, Boolean isfatal ) {
		mGaTracker.send(MapBuilder.createException(description,isfatal).build());
	}
	
	/**
	 * Sends the whole printed stack trace as the description instead of only the message.
	 */
	public static void sendException( Throwable exception, Boolean isfatal ) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		pw.flush();
		mGaTracker.send(MapBuilder.createException(sw.toString(),isfatal).build());
		try {
			pw.close();
			sw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void sendEvent(String category, String action , String label, Long value) {
		mGaTracker.send(MapBuilder
			    .createEvent(category,
			                 action,
			                 label,
			                 value)
			   .build()
			);
	}

	// 一緒にsendしないとうまく集計できないのでkeyも渡す
	public static void sendGAITransaction(String userId, String sku, float price) {
		//  Build and send a transaction.
		mGaTracker.send(MapBuilder
		    .createTransaction(userId,     // Transaction ID.
		                       "In-App Store",   // Affiliation.
		                       (double) price,          // Revenue.
		                       0.0,           // Tax.
		                       0.0,            // Shipping.
		                       "JPY")            // Currency.
		   .build());

		// Build and send an item.
		mGaTracker.send(MapBuilder
		    .createItem(userId,          // Transaction ID.
		                sku,  // SKU/code.
		                sku,  // Product name.
		                "Android",            // Category.
		                (double) price,                // Unit price.
		                1L,                  // Quantity.
		                "JPY")                  // Currency.
		    .build());

	}


	/**
	 * Views may only be touched on the UI thread, so requests from native code are posted there.
	 */
	public static void addWebView( final String path ){
		
		me.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				m_webLayout.showWebView(path);
			}
		});		
	}
	
	/**
	 * Focus goes back to the GL view so key events reach the game again.
	 */
	public static void closeWebView(){
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_webLayout.closeWebView();
				((SlashOfDragoon) me).mGLSurfaceView.requestFocus();
			}
		});	
	}
	
	/**
	 * Opens the path with whatever app handles ACTION_VIEW for that URI.
	 */
	public static void launchUrl(final String path){
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(path));
				me.startActivity(i); 
			}
		});
	}
	
	/**
	 * Uses the older text ClipboardManager; a failure is only logged, and the toast shows only
	 * after a successful copy.
	 */
	public static void copyClipboard(final String path){
		me.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, path);
				try {
					ClipboardManager cm = (ClipboardManager)me.getSystemService(CLIPBOARD_SERVICE);
					cm.setText(path);
					Toast.makeText(me,R.string.MESSAGE_TOAST_COPIED_INQUIRY_CODE,Toast.LENGTH_LONG).show();
				} catch ( Exception e ) {
					Log.d(TAG, "コピー失敗");
					e.printStackTrace();
				}
			}
		});
	}
	
	public static void openChat( final String userId ) {		
		me.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				ArrayList<String> userIds = new ArrayList<String>();
				userIds.add( userId );
			}
		});
	}
	
	/**
	 * Only the model name is sent as user_agent in purchase reports.
	 */
	public static String getDeviceInfo() {
				return android.os.Build.MODEL;
	}
	
	/**
	 * Keeps ja, ko and en; any language starting with zh becomes 'zh-Hant' and everything else
	 * 'en', so 'fr' gives 'en' and 'zh' gives 'zh-Hant'.
	 */
	public static String getLanguageCode() {
		String code = Locale.getDefault().getLanguage();
		if ( !code.equals("ja") && !code.equals("ko") && !code.equals("en")) {
			if ( code.startsWith("zh") ) {
				code = "zh-Hant";
			} else {
				code = "en";
			}
		}
		return code;
	}
	
	/**
	 * Country of the default locale as the locale reports it.
	 */
	public static String getCountryCode() {
		return Locale.getDefault().getCountry();
	}
	
	/**
	 * Seconds between the device time zone and Japan at this moment, negative west of Japan: a
	 * device on UTC gives 0 - 32400 = -32400, one in Tokyo gives 0. Offsets are taken for the
	 * current instant, so daylight saving on the device side is included.
	 */
	public static int getTimeDifference() {
		int diff = TimeZone.getDefault().getOffset(System.currentTimeMillis())/1000;
		int diffFromJapan =  TimeZone.getTimeZone("Asia/Tokyo").getOffset(System.currentTimeMillis())/1000;
		return diff  - diffFromJapan;
	}
    
	public static void setPlusButtonVisible( boolean isVisible ) {
	}
	
	/**
	 * The flag is set only when the launch did not throw, so onResume reports completion only for
	 * a wall that opened.
	 */
	public static void showReward(String userId, String scenario) {
		try {
			Factory.launchOfferWall(me, userId, scenario);
			showReward = true;
		} catch (Exception e) {
			e.printStackTrace();
			sendException(e.getMessage(), true);
		}
	}

	/**
	 * Shows the Metaps finish screen on the UI thread; exchangerListener turns its outcomes into
	 * native callbacks.
	 */
	public static void showFinishScreen() {
		me.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				Exchanger.showFinishScreen(me, exchangerListener, false);
			}
		});
	}

	/**
	 * Only two events reach native code: a screen that cannot be shown calls
	 * callBackErrorShowFullScreen, and a dismissal with cause 2 calls callBackMetapsAppFinish;
	 * onShowNotPossible always returns true.
	 */
	private static final ExchangerListener exchangerListener = new ExchangerListener(){
		@Override
		public void onStartWaiting(Activity activity) {
		}
		
		@Override
		public boolean onShowNotPossible(Activity activity, int cause) {
			((SlashOfDragoon) me).runOnGLThread(new Runnable() {
				@Override
				public void run()
				{
					callBackErrorShowFullScreen();
				}
			});
			return true;
		}
		
		@Override
		public void onShow(Activity activity) {
		}
		
		@Override
		public void onDismiss(Activity activity, int cause) {
			if (cause == 2 ) {
				((SlashOfDragoon) me).runOnGLThread(new Runnable() {
					@Override
					public void run() {
						callBackMetapsAppFinish();					
					}
				});
			}
		}
	};
	
	/**
	 * バナー表示 as part of admob SDK.
	 */
	public static void showBanner()
	{
		AdMobManager.shared().showBanner();
	}
	
	/**
	 * バナー非表示 as part of admob SDK.
	 */
	public static void hideBanner()
	{
		AdMobManager.shared().hideBanner();
	}
	
	public static boolean getSleepDisabled() {
		return sleepDisabled;
	}
	
	/**
	 * The runnable reads the field when it runs, so after several quick calls the window ends up
	 * matching the last value.
	 */
	public static void setSleepDisabled(boolean disable) {
		sleepDisabled = disable;
		me.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				if ( sleepDisabled ) {
					me.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					me.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}
	
	
	/**
	 * Starts OpenUDID sync and polls its ready flag up to three times, 100 ms apart, so the wait
	 * after sync is about 300 ms at most. An ID still missing then comes back as an empty string
	 * rather than null.
	 */
	public static String getUDID() {
		// udid制作ライブラリ
		OpenUDID_manager.sync(me);
		int cnt = 0;
		while(!OpenUDID_manager.isInitialized() && ++cnt <= 3 ) {
			try {
				Thread.sleep(100);
				Log.d(TAG,"OpenUDID 取得リトライ！");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		String udid = OpenUDID_manager.getOpenUDID();
		return (udid != null) ? udid : "";
	}
	
	/**
	 * Codes: 0 not connected, 1 mobile, 2 Wi-Fi, 3 connected by any other network type.
	 */
	public static int getNetworkStatus() {
		ConnectivityManager cm = (ConnectivityManager)me.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean connect = (info != null) && info.isConnected();
		int retval = 3;
		if (!connect) {
			retval = 0;
		} else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
			retval = 1;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			retval = 2;
		}
		return retval;
	}
	
	/**
	 * Free bytes on the data partition: available blocks times block size, multiplied as long so
	 * large storage does not overflow; 1000 blocks of 4096 bytes give 4096000.
	 */
	public static long getDeviceFreeSpace() {
		StatFs sf = new StatFs(Environment.getDataDirectory().getAbsolutePath());
		long blocks = sf.getAvailableBlocks();
		long size = sf.getBlockSize();
		
		return blocks * size;
	}
	
	public static int getOsVersion() {
		return Build.VERSION.SDK_INT;
	}
	
	public static String getAppVersionName() {
		return APP_VERSION_NAME;
	}
	
	public static String getAppVersionCode() {
		return APP_VERSION_CODE;
	}
	
	/**
	 * Locks the screen to its current orientation, picking the reverse variant from the display
	 * rotation: landscape at 180 or 270 degrees becomes reverse landscape, portrait at 90 or 180
	 * becomes reverse portrait, and other rotations get the normal variant. An orientation that is
	 * neither landscape nor portrait leaves the request unchanged; false unlocks with UNSPECIFIED.
	 */
	public static void setScreenOrientationFixed(boolean fixed) {
		if (fixed) {
			Configuration config = me.getResources().getConfiguration();
			Display display = ((WindowManager)me.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if ((display.getRotation() == Surface.ROTATION_270) ||
				    (display.getRotation() == Surface.ROTATION_180)) {
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				} else {
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}
			else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				if ((display.getRotation() == Surface.ROTATION_90) ||
					(display.getRotation() == Surface.ROTATION_180)) {
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		} else {
			me.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	
	/**
	 * Gives other classes the tracker created in onCreate; null before that.
	 */
	public MobileAppTracker getMobileAppTracker() {
		return mobileAppTracker;
	}
	
	/**
	 * Wraps the text in a new exception so Crittercism records it as a handled exception whose
	 * stack starts at this call.
	 */
	public void sendErrorReport(String msg) {
		Exception ex = new Exception(msg);
		Crittercism.logHandledException(ex);
	}
	
	/**
	 * Per instance: cleared in onCreate, set in onStop, and checked by onDestroy to kill the
	 * process after a stop.
	 */
	private boolean willRestart;
}
