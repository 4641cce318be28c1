/*
 * Sends a message to the Android log at verbose level under the tag "logs".
 */
package com.valrobex.gratisparaninos;

import android.util.Log;

public class Utilities {
	
	public static void log(String str) {
		Log.v("logs", str);
	}
}
