package us.lanlelin;

import android.app.Activity;

/**
 * Stand-in for the app's setup of its ad networks. Every ad network is a stand-in here, so there
 * is nothing to set up and the call only lets the start run on.
 */
public final class AdsSetup {

	public static void setup(Activity activity) {
	}
}
