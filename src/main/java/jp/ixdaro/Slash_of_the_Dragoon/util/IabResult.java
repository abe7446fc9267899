package jp.ixdaro.Slash_of_the_Dragoon.util;

/**
 * 課金処理の結果。response は Play の応答コード (0 = OK) か IabHelper 自身のコード (負の値)。
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	/** The user backed out: the helper's own cancel code or Play's USER_CANCELED. */
	public boolean isCancel() {
		return mResponse == IabHelper.IABHELPER_USER_CANCELLED || mResponse == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED;
	}

	public String getMessage() {
		return mMessage;
	}
}
