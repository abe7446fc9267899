/* Stand-in for Google Play games' GamesClient (com.google.android.gms.games): achievements kept and logged per id. Plain, small, no network. */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.account.PlayClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GamesClient extends PlayClient {
	/**
	 * Unlocked ids live only in this object and are lost with it; the real games service keeps
	 * them for the player.
	 */
	private final Set<String> unlocked = new HashSet<>();
	private final Map<String, Integer> steps = new HashMap<>();

	public static class Builder {
		private final GamesClient client;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
			client = new GamesClient(context, callbacks, failed);
		}

		public Builder setScopes(String... scopes) {
			client.scopes = scopes;
			return this;
		}

		public GamesClient create() { return client; }
	}

	private GamesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed) {
		super("PlayGames", context, callbacks, failed);
	}

	public void unlockAchievement(String id) {
		Log.d(tag, "unlockAchievement " + id + (unlocked.add(id) ? " unlocked" : " already unlocked"));
	}

	public void incrementAchievement(String id, int numSteps) {
		Log.d(tag, "incrementAchievement " + id + " +" + numSteps + " steps=" + steps.merge(id, numSteps, Integer::sum));
	}

	public Intent getAchievementsIntent() { return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"); }
}
