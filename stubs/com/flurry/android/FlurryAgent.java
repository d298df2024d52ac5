// Stand-in for the Flurry analytics SDK, a remote service that is not rebuilt here (the SDK that
// the registry serves no longer has onStartSession(Context, String)). It has just the two calls
// the app makes, and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
