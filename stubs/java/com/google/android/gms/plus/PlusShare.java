/* Stand-in for Google+'s PlusShare (com.google.android.gms.plus): builds the share Intent with plain extras. */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public class PlusShare {
	public static class Builder {
		private final Intent intent = new Intent("com.google.android.gms.plus.action.SHARE_GOOGLE");

		/**
		 * Both arguments are ignored here.
		 */
		public Builder(Activity activity, PlusClient plusClient) {}

		public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
			intent.putExtra("call_to_action_label", label).putExtra("call_to_action_url", uri)
					.putExtra("call_to_action_deep_link_id", deepLinkId);
			return this;
		}

		public Builder setContentUrl(Uri uri) {
			intent.putExtra("content_url", uri);
			return this;
		}

		public Builder setContentDeepLinkId(String deepLinkId, String title, String description, Uri thumbnailUri) {
			// The title, description and thumbnailUri are dropped; the SDK builder also sets them
			// on the share intent.
			intent.putExtra("content_deep_link_id", deepLinkId);
			return this;
		}

		public Builder setRecipients(List<Person> recipients) {
			ArrayList<String> ids = new ArrayList<>();
			for (Person p : recipients) ids.add(p.getId());
			intent.putStringArrayListExtra("recipient_ids", ids);
			return this;
		}

		public Builder setText(CharSequence text) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
			return this;
		}

		public Intent getIntent() { return new Intent(intent); }
	}
}
