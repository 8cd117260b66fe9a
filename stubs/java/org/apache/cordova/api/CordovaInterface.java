// Stand-in for Cordova 2.x's CordovaInterface: what the host hands each plugin.
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
	Activity getActivity();
}
