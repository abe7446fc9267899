/* Stand-in for Google+'s PlusClient (com.google.android.gms.plus): PlayAccount's player as a Person. Plain, small, no network. */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.account.PlayAccount;
import com.google.android.gms.common.account.PlayClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.List;

public class PlusClient extends PlayClient {
	public interface OnPeopleLoadedListener {
		void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken);
	}

	public static class Builder {
		private final PlusClient client;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
			client = new PlusClient(context, callbacks, failed);
		}

		public Builder setScopes(String... scopes) {
			client.scopes = scopes;
			return this;
		}

		public PlusClient build() { return client; }
	}

	/** A person: the record's accessors are Person's getters. */
	private record P(String getId, String getDisplayName) implements Person {}

	private PlusClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
		super("GooglePlus", context, callbacks, failed);
	}

	public String getAccountName() { return isConnected() ? PlayAccount.accountName : null; }

	public Person getCurrentPerson() { return isConnected() ? new P(PlayAccount.id, PlayAccount.displayName) : null; }

	public void loadPeople(OnPeopleLoadedListener listener, String personId) {
		Log.d(tag, "loadPeople " + personId);
		// Any id but PlayAccount.id gets a null display name; the real client loads that person
		// from the server.
		Person p = new P(personId, PlayAccount.id.equals(personId) ? PlayAccount.displayName : null);
		main.post(() -> listener.onPeopleLoaded(new ConnectionResult(ConnectionResult.SUCCESS, null), new PersonBuffer(List.of(p)), null));
	}
}
