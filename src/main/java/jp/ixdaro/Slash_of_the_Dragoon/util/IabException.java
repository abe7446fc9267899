/*
 * A checked exception that carries an IabResult; its message is the result's message, which
 * already ends with the response code.
 */
package jp.ixdaro.Slash_of_the_Dragoon.util;

/**
 * 課金処理の失敗。失敗の IabResult を持つ。
 */
public class IabException extends Exception {
	private final IabResult mResult;

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult result) {
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
