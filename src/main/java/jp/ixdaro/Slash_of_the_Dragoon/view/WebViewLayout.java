/*
 * Hosts an in-app browser: on the first showWebView it inflates a background image, a WebView, a
 * progress bar and a close button into itself, and resetInnerLayout sets the WebView's margins so
 * it stays inside a fixed region of the background artwork as that artwork is scaled to the
 * layout. The child count doubles as open/closed state, where zero means closed. closeWebView
 * destroys the WebView and drops the child references, so the next showWebView inflates fresh
 * views. Link navigation passes through WebProtocolUtil first, and closing notifies the
 * OnCloseListener.
 */
package jp.ixdaro.Slash_of_the_Dragoon.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import jp.ixdaro.Slash_of_the_Dragoon.R;
import jp.ixdaro.Slash_of_the_Dragoon.util.WebProtocolUtil;

/**
 * WebView のレイアウト。
 * 閉じるボタン等の共通ボタンを画面に配置します。
 * 
 */
public class WebViewLayout extends RelativeLayout {

	private LayoutInflater inflater;
	private ImageView background;
	private WebView webView;
	private ProgressBar progress;
	private ImageButton closeButton;
	/**
	 * Sent with the loads made by showWebView and createInnerViews; links followed inside the page
	 * go through loadUrl(url) without these headers.
	 */
	private Map<String, String> additionalHttpHeaders;
	
	/**
	 * Called at the end of every closeWebView, even when nothing was open.
	 */
	private OnCloseListener listener;
	public interface OnCloseListener {
		void onClose(View v);
	}
	
	public WebViewLayout(Context context) {
		super(context);
		init();
	}

	public WebViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WebViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * All three constructors run this, so the inflater and headers exist before showWebView is
	 * called.
	 */
	private void init() {
		// LayoutInflater を取得。
		inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// HTTPヘッダを作成
		additionalHttpHeaders = new HashMap<String, String>();
		additionalHttpHeaders.put("Accept-Encoding", "gzip, deflate");
	}
	
	public void setOnCloseListener(OnCloseListener listener) {
		this.listener = listener;
	}

	/**
	 * 外部から呼び出す初期化部分。
	 * 該当するURLのWebViewを表示します。
	 * @param path URL
	 */
	public void showWebView(String path) {
		// もし WebView が今表示されていなければ、WebView を作成。
		if (getChildCount() == 0) {
			// Children exist only after inflation, so in the else branch webView is non-null and
			// the existing view is reused for the new URL.
			createInnerViews(path);
			
		} else {
			webView.loadUrl(path, additionalHttpHeaders);
		}
		
		// 背景とWebViewの大きさを調整
		resetInnerLayout(getWidth(), getHeight());
		// getWidth and getHeight are 0 before the first layout pass; onMeasure repeats the sizing
		// once real sizes are known.
		requestFocus();
	}
	
	/**
	 * WebView を閉じる。
	 */
	public void closeWebView() {
		if (getChildCount() > 0) {
			// Views are detached before the WebView is destroyed, and both clients are cleared so
			// their callbacks cannot reach progress after it is nulled.
			removeAllViews();
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
		}
		
		// Nulled even when no views were present, so a closed layout holds no references to old
		// children.
		background = null;
		webView = null;
		progress = null;
		closeButton = null;
		
		if (listener != null) {
			listener.onClose(this);
		}
	}
	
	/**
	 * WebView を取得。
	 * @return WebView
	 */
	public WebView getWebView() {
		return webView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first pass gives this layout its own measured size, which resetInnerLayout needs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// WebView が表示されている時のみ処理を実行。
		if (getChildCount() > 0) {
			// 自身の大きさを取得し、レイアウトを更新。

			final int width = getMeasuredWidth();
			final int height = getMeasuredHeight();
			
			resetInnerLayout(width, height);
			
			// Measured again so the children pick up the margins and close-button size just
			// written to their LayoutParams.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	

	/**
	 * WebView の表示に必要なビューを作成・追加する。
	 * @param path URL
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void createInnerViews(String path) {
		//inflate
		inflater.inflate(R.layout.web_view_layout_contents, this);
		
		// Viewを取得
		background = (ImageView) findViewById(R.id.webviewlayout_background);
		webView = (WebView) findViewById(R.id.webviewlayout_webview);
		progress = (ProgressBar) findViewById(R.id.webviewlayout_progress);
		closeButton = (ImageButton) findViewById(R.id.webviewlayout_closebutton);
		
		// WebView の背景色を黒に設定
		webView.setBackgroundColor(Color.BLACK);
		// Forwards page console messages, JavaScript errors included, to the verbose log.
		webView.setWebChromeClient(new WebChromeClient() {
			// JavaScriptエラーをログに出力
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.v("WebViewLayout.WebChromeClient", consoleMessage.message() + " -- From line "
                     + consoleMessage.lineNumber() + " of "
                     + consoleMessage.sourceId() );
				return super.onConsoleMessage(consoleMessage);
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			// ローディングインジケータを表示
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progress.setVisibility(View.VISIBLE);
			}
			// ローディングインジケータを非表示
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The cache, disk files included, is cleared after every finished page, so each
				// load fetches from the network again.
				view.clearCache(true);
				progress.setVisibility(View.INVISIBLE);
			}
			// エラー時もローディングインジケータを非表示
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				progress.setVisibility(View.INVISIBLE);
			}
			// filter Native protocols/Standard protocols
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Context context= view.getContext();
				// Returns true in all cases, so the WebView never navigates by itself: a URL is
				// either handled natively, sent to an external app, or reloaded here with loadUrl.
				if (!WebProtocolUtil.startSpecialAction(context, url)
						&& !WebProtocolUtil.startActivity(context, url)) {
					view.loadUrl(url);
				}
				return true;
			}
		});
		// WebView の設定
		webView.getSettings().setJavaScriptEnabled(true);
		// Together with the wide view port, pages render at their declared width and are zoomed
		// out to fit the WebView.
		webView.getSettings().setLoadWithOverviewMode( true );
		webView.getSettings().setUseWideViewPort(true);
		
		// webpage を Load
		webView.loadUrl(path, additionalHttpHeaders);
		
		// 閉じるボタン
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Closes first, then sends a back key-down to the hosting activity; the cast
				// requires this layout's context to be an Activity.
				closeWebView();
				
				// バックボタン処理
				Activity activity = (Activity) v.getContext();
				if( activity != null ) {
					activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
				}
			}
		});
	}
	
	/**
	 * 自身の大きさを元にレイアウトをリセットする。
	 * @param width 自身の幅
	 * @param height 自身の高さ
	 */
	private void resetInnerLayout(int width, int height) {
		// WebView を表示中でなければ、動作しません。
		if (getChildCount() == 0) {
			return;
		}
		
		// リソースを取得
		Resources res = getResources();
		// webView 表示領域の Width, Height を取得。
		float webViewRawWidth = res.getDimension(R.dimen.webviewlayout_webview_raw_width);
		// Design-time size of the WebView region; dividing the layout's width or height by it
		// gives the scale factor passed to the fit methods.
		float webViewRawHeight = res.getDimension(R.dimen.webviewlayout_webview_raw_height);
		
		// 開いている方向で処理を変える。
		switch (res.getConfiguration().orientation) {
		// 縦向き
		case Configuration.ORIENTATION_PORTRAIT:
			// 背景画像を設定
			background.setImageResource(R.drawable.webview_bg_pl);
			
			// 背景画像の大きさを取得
			int bgPlWidth = background.getDrawable().getIntrinsicWidth();
			// The virtual size computed below uses integer arithmetic and is truncated before it
			// becomes a float.
			int bgPlHeight = background.getDrawable().getIntrinsicHeight();
			// 縦向き時に width いっぱいに使った時の背景の仮想的な高さ
			float virtualHeight = width * bgPlHeight / bgPlWidth;
			
			// 仮想的な高さが画面より大きければ、WebView の高さを調整。
			if (virtualHeight >= height) {
				// Example: width 720, height 1184 and a 640x1136 background give virtualHeight =
				// 720*1136/640 = 1278, which is at least 1184. The background therefore fills the
				// width and overflows by 94 px, and setFitWidthLayout takes half of that off both
				// the top and bottom margins.
				float overHeight = virtualHeight - height;
				float ratio = (width / webViewRawWidth);
				setFitWidthLayout(overHeight, ratio);
				
			// 仮想的な高さが画面以下ならば、WebView の幅を調整。
			} else {
				// Here the background fills the height instead and overflows horizontally;
				// setFitHeightLayout takes half of overWidth off the left and right margins.
				float virtualWidth = height * bgPlWidth / bgPlHeight;
				float overWidth = virtualWidth - width;
				float ratio = (height / webViewRawHeight);
				setFitHeightLayout(overWidth, ratio);
			}
			break;
	
		// 横向き
		case Configuration.ORIENTATION_LANDSCAPE:
		// Square screens are treated as landscape.
		case Configuration.ORIENTATION_SQUARE:
			// 背景画像を設定
			background.setImageResource(R.drawable.webview_bg_ls);
			
			// 背景画像の大きさを取得
			int bgLsWidth = background.getDrawable().getIntrinsicWidth();
			int bgLsHeight = background.getDrawable().getIntrinsicHeight();
			// 横向き時に height いっぱいに使った時の背景の仮想的な幅
			float virtualWidth = height * bgLsWidth / bgLsHeight;
	
			// 仮想的な幅が画面よりも大きかった場合
			if (virtualWidth >= width) {
				float overWidth = virtualWidth - width;
				float ratio = (height / webViewRawHeight);
				setFitHeightLayout(overWidth, ratio);
			} else {
				// Reuses the virtualHeight declared in the portrait case, since all cases share
				// the switch's scope. Example: width 1280, height 720 and a 1136x640 background
				// give virtualWidth = 720*1136/640 = 1278, which is less than 1280, so
				// virtualHeight = 1280*640/1136 = 721 after integer division and overHeight is 1.
				virtualHeight = width * bgLsHeight / bgLsWidth;
				float overHeight = virtualHeight - height;
				float ratio = (width / webViewRawWidth);
				setFitWidthLayout(overHeight, ratio);
			}
			break;
			
		// 横縦以外の向きは処理を行わない。
		default:
			// For other orientations the previous margins stay as they were.
			Log.d("WebViewLayout", "orientation not supported!");
			break;
		}
	}
	
	/**
	 * WebView の横幅を調整。
	 * @param overHeight WebView をはみ出ている高さ
	 * @param ratio WebView を画面にフィットさせる為の倍率
	 */
	private void setFitWidthLayout(float overHeight, float ratio) {
		// リソースを取得
		Resources res = getResources();
		
		// WebView LayoutParams
		RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		// 下Margin と 上Margin 値を使って webView のはみ出した縦領域を補正。
		// 左右 Margin は画面サイズに合わせて伸ばし縮め
		webViewParams.setMargins(
				(int)(res.getDimension(R.dimen.webviewlayout_webview_raw_marginLeft) * ratio),
				(int)(res.getDimension(R.dimen.webviewlayout_webview_raw_marginTop) * ratio - 0.5f * overHeight),
				(int)(res.getDimension(R.dimen.webviewlayout_webview_raw_marginRight) * ratio),
				(int)(res.getDimension(R.dimen.webviewlayout_webview_raw_marginBottom) * ratio - 0.5f * overHeight));
		
		// 閉じるボタン LayoutParams
		RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
		// 閉じるボタンを縮め
		closeButtonParams.width = closeButtonParams.height = (int)(res.getDimension(R.dimen.webviewlayout_closebutton_raw_width) * ratio);
		// 閉じるボタンの位置を調整
		// 閉じるボタンは画面右に常時フィットさせています。
		closeButtonParams.setMargins(
				0,
				(int)(res.getDimension(R.dimen.webviewlayout_closebutton_raw_marginTop) * ratio - 0.5f * overHeight),
				(int)(res.getDimension(R.dimen.webviewlayout_closebutton_raw_marginRight) * ratio),
				0);
	}
	
	/**
	 * WebView の縦幅を調整。
	 * @param overWidth WebView をはみ出ている幅
	 * @param ratio WebView を画面にフィットさせる為の倍率
	 */
	private void setFitHeightLayout(float overWidth, float ratio) {
		// リソースを取得
		Resources res = getResources();
		
		// WebView LayoutParams
		RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) webView.getLayoutParams();
		// 左Margin と 右Margin 値を使って webView のはみ出した横領域を補正。
		// 上下 Margin は画面サイズに合わせて伸ばし縮め
		webViewParams.setMargins(
				(int)(res.getDimension(R.dimen.webviewlayout_webview_raw_marginLeft) * ratio - 0.5f * overWidth),
				(int)(res.getDimension(R.dimen.webviewlayout_webview_raw_marginTop) * ratio),
				(int)(res.getDimension(R.dimen.webviewlayout_webview_raw_marginRight) * ratio - 0.5f * overWidth),
				(int)(res.getDimension(R.dimen.webviewlayout_webview_raw_marginBottom) * ratio));
				
		// 閉じるボタン LayoutParams
		RelativeLayout.LayoutParams closeButtonParams = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();
		// 閉じるボタンを縮め
		closeButtonParams.width = closeButtonParams.height = (int)(res.getDimension(R.dimen.webviewlayout_closebutton_raw_width) * ratio);
		// 閉じるボタンの位置を調整
		// 閉じるボタンは必ず画面右に配置されます。
		// webView のはみ出した横幅を補正
		closeButtonParams.setMargins(
				0,
				(int)(res.getDimension(R.dimen.webviewlayout_closebutton_raw_marginTop) * ratio),
				(int)(res.getDimension(R.dimen.webviewlayout_closebutton_raw_marginRight) * ratio - 0.5f * overWidth),
				0);
	}
}
