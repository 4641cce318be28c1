/*
 * Loads images by URL on a pool of five background threads and keeps each download as a file under
 * the app's cache folder. The decoded bitmap is then set on the given ImageView from the main
 * thread.
 */
package com.valrobex.gratisparaninos;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

	private File cacheDir;
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	public void DisplayImage(final String url, int position, final ImageView imageView) {
		executorService.submit(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The bitmap is null when the download or the decoding failed, and then
						// the view is left with no image.
						imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap getBitmap(String url) {
		// The cache file is named by the URL's hashCode, so a later request for the same URL
		// decodes this file without going to the network.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		if (!f.exists()) {
			InputStream is = Network.Get(url);
			if (is == null)
				return null;
			try {
				OutputStream os = new FileOutputStream(f);
				Utils.CopyStream(is, os);
				os.close();
				is.close();
			} catch (IOException e) {
				Utilities.log("image cache failed: " + e);
			}
		}
		return BitmapFactory.decodeFile(f.getPath());
	}
}
