package jp.ixdaro.Slash_of_the_Dragoon.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import jp.ixdaro.Slash_of_the_Dragoon.R;
import jp.ixdaro.Slash_of_the_Dragoon.SlashOfDragoon;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Standard Protocols (mailto: など) のリクエストを処理。
 *
 */
public class WebProtocolUtil {

    /**
     * Native にリクエストイベントを発行する。
     *
     * @param context
     * @param url URL
     * @return Native 向けの URL として処理したかどうか
     */
    public static boolean startSpecialAction(final Context context, final String url) {
        // HTML 上からの画面切替リクエストURLを処理し、シーン切替イベントを発行する。
        if (url.startsWith("native://scene/")) {
            final URI uri;
            try {
                uri = new URI(url);
                final String path = uri.getPath();
                if (path != null) {
                    final String[] paths = path.split("/");
                    final String key = paths[1];
                    SlashOfDragoon.callBackBrowserLinkAction(key);
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            return true;

        } else if (url.startsWith("native://copy/")) {
            copyInvitationCodeToClipboard(context, url);
            return true;
        }

        // Native にイベントは発行されていない。
        return false;
    }

    /**
     * Standard Protocols (mailto: など) のリクエストを処理。
     *
     * @param context
     * @param url URL
     * @return 対応しているプロトコルとして処理したかどうか
     */
    public static boolean startActivity(final Context context, final String url) {
        // サポートしているプロトコルだけ Intent を設定
        Intent intent = null;
        // URL opened instead when no installed app handles the intent; it stays null for Play
        // links, which therefore have no fallback.
        String market = null;
        boolean result = false;
        if (url.startsWith("mailto:")) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            market = "market://details?id=com.google.android.gm";
        } else if (url.startsWith("line://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            market = "market://details?id=jp.naver.line.android";
        } else if (url.startsWith("twitter://")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            market = "https://twitter.com/intent/tweet?text=" + Uri.encode(extractTwitterText(url));
        } else if (url.startsWith("fb://")) {
            // Facebook gets a plain-text share aimed at its package, with the body taken from the
            // URL's "text" parameter.
            intent = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, extractFaceBookText(url))
                    .setPackage("com.facebook.katana");
            market = "market://details?id=com.facebook.katana";
        } else if (url.startsWith("https://play")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        if (intent != null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A failure of the fallback launch is ignored.
                if (market != null) try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market)));
                } catch (Exception e2) {
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // True whenever a supported prefix matched, even if neither launch succeeded.
            result = true;
        }

        return result;
    }

    /**
     * 招待コードを取り出す
     *
     * @param context
     * @param urlString URL
     */
    public static void copyInvitationCodeToClipboard(final Context context, final String urlString) {
        try {
            final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(new URI(urlString).getQuery());
            Toast.makeText(context, R.string.toast_copied_invitation_code, Toast.LENGTH_LONG).show();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static String extractTwitterText(final String url) {
        try {
            final List<NameValuePair> nameValueList =
                    URLEncodedUtils.parse(new URI(url), "UTF-8");
            for (final NameValuePair nameValue : nameValueList) {
                if (nameValue.getName().equals("message")) {
                    return nameValue.getValue();
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same lookup as extractTwitterText, but for the "text" parameter.
     */
    public static String extractFaceBookText(final String url) {
        try {
            final List<NameValuePair> nameValueList =
                    URLEncodedUtils.parse(new URI(url), "UTF-8");
            for (final NameValuePair nameValue : nameValueList) {
                if (nameValue.getName().equals("text")) {
                    return nameValue.getValue();
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }


}
