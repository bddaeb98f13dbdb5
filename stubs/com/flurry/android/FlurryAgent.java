/*
 * Stand-in for the Flurry analytics library, which no registry serves with these calls. An
 * analytics service is not rebuilt here: this sends nothing and only logs each session's start
 * and end.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";
	
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session started by " + context.getClass().getName());
	}
	
	public static void onEndSession(Context context) {
		Log.i(TAG, "session ended by " + context.getClass().getName());
	}
}
