/*
 * A Volley string request that also sends a given JSON text as its UTF-8 body, with the same JSON
 * content type that NetworkManager uses.
 */
package jp.ixdaro.Slash_of_the_Dragoon;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

/**
 * JSON テキストを body として送る Volley の StringRequest。
 * StringRequest は body を送らないので、渡された JSON を NetworkManager と同じ形で送る。
 */
public class WpStringRequest extends StringRequest {
	private final String mBody;

	public WpStringRequest(int method, String url, String body, Response.Listener<String> listener, Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
		mBody = body;
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() {
		try {
			// A null body sends no bytes.
			return (mBody == null) ? null : mBody.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is not available, the request goes out with no body.
			return null;
		}
	}
}
