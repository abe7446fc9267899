/*
 * Sends one purchase report off the calling thread: start stores the purchase JSON and launches
 * the thread, and run forwards it to two tracking calls. Each call sits in its own try block, so a
 * missing key or a bad price in one still lets the other run, and errors go to sendException.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import java.util.Currency;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * 課金報告のためのバックグラウンドスレッドクラス
 *
 */
public class BillingReport extends Thread
{
	private SlashOfDragoon m_Activity = null;
	private JSONObject m_JsonObject = null;
	
	public BillingReport( SlashOfDragoon activity ){
		m_Activity = activity;
	}
	
	
	/**
	 * run reads the JSON stored here, which is set before the thread starts.
	 */
	public void start( JSONObject jsonObj )
	{
		m_JsonObject = jsonObj;
		super.start();
	}
	
	
	@Override
	public void run()
	{
		// GAの課金情報送信
		try{
			SlashOfDragoon.sendGAITransaction(
					m_JsonObject.getString("user_id"),
					m_JsonObject.getString("pid"),
					Float.valueOf(m_JsonObject.getString("price")));
		}catch( Exception e ){
			SlashOfDragoon.sendException(e, false);
		}
		
		
		// MATの課金情報送信
		try{
			m_Activity.getMobileAppTracker().trackAction("870276452",	// このアクションのアドバタイザ側でのジョブID
					Float.valueOf(m_JsonObject.getString("price")).floatValue(),
					Cocos2dxHelper.getStringForKey(m_JsonObject.getString("pid") + "_currency_code", Currency.getInstance(Locale.getDefault()).getCurrencyCode()), //通貨コード
					m_Activity.getMobileAppTracker().getRefId(),
					m_JsonObject.getString("original"),
					m_JsonObject.getString("signature"));
		}catch( Exception e ){
			SlashOfDragoon.sendException(e, false);
		}
	}
}
