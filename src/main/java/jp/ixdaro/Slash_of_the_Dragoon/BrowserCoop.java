package jp.ixdaro.Slash_of_the_Dragoon;

/**
 * ブラウザゲーム連携クラス
 * 
 */
public class BrowserCoop{
	
	// インスタンス
	private static BrowserCoop instance = null;
	
	/**
	 * ブラウザコールバック
	 */
	public static native void callBackBrowserAction();
	
}
