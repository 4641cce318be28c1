/*
 * Opens HTTP(S) GETs as raw streams and gives null on failure. It also reads a whole stream into a
 * String, where a null stream gives an empty string.
 */
package com.valrobex.gratisparaninos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Network {

	public static InputStream Get(String url) {
		try {
			return new URL(url).openStream();
		} catch (IOException e) {
			Utilities.log("GET failed: " + url + " " + e);
			return null;
		}
	}

	public static String convertStreamToString(InputStream is) {
		if (is == null)
			return "";
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Utils.CopyStream(is, os);
		return os.toString();
	}
}
