package com.tv.zhuangjibibei.a;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.b.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;

public class ImageCache {
	private static final String[] keptKeyArray = {  };
	private static Hashtable<String, Bitmap> bitmapCache = new Hashtable<String, Bitmap>();
	private static Hashtable<String, Bitmap> persistentCache = new Hashtable<String, Bitmap>();
	private static HashSet<String> keptKeys = null;
	private static final String[] argbKeyArray = {  };
	private static HashSet<String> argbKeys = null;

	public static void initKeySets() {
		if (keptKeys == null) {
			keptKeys = new HashSet<String>();
			for (int i = 0; i < keptKeyArray.length; ++i)
				keptKeys.add(keptKeyArray[i]);
		}
		if (argbKeys == null) {
			argbKeys = new HashSet<String>();
			for (int i = 0; i < argbKeyArray.length; ++i)
				argbKeys.add(argbKeyArray[i]);
		}
	}

	private static Bitmap findCachedBitmap(String key) {
		Bitmap cache = null;
		if (key != null) {
			if (persistentCache.containsKey(key))
				cache = persistentCache.get(key);
			else {
				if (bitmapCache.containsKey(key))
					cache = bitmapCache.get(key);
				else if (key.indexOf('.') >= 0) {
					key = key.substring(0, key.indexOf('.'));
					if (persistentCache.containsKey(key))
						cache = persistentCache.get(key);
					else {
						if (bitmapCache.containsKey(key))
							cache = bitmapCache.get(key);
					}
				}
			}
		}
		return cache;
	}

	// Keys of the form "name#H#start#end" describe a horizontal crop of "name" in percent.
	public static Bitmap getBitmap(String key) {
		synchronized (bitmapCache) {
			if (key == null)
				return null;

			Bitmap cache = findCachedBitmap(key);
			if (cache != null)
				return cache;

			String[] fields = key.split("#");
			if (fields.length > 1) {
				cache = findCachedBitmap(fields[0]);
				if (cache == null)
					cache = loadBitmap(fields[0]);
				cache = cropBitmap(cache, fields[1], Integer
						.parseInt(fields[2]), Integer.parseInt(fields[3]));
			} else
				cache = loadBitmap(fields[0]);
			if (cache != null) {
				if (keptKeys.contains(key))
					persistentCache.put(key, cache);
				else
					bitmapCache.put(key, cache);
			}
			return cache;
		}
	}

	private static Bitmap cropBitmap(Bitmap bitmap, String dir, int startPercent, int endPercent) {
		if (bitmap == null)
			return null;
		Bitmap ret = null;
		if (dir.equals("H"))
			ret = Bitmap.createBitmap(bitmap, bitmap.getWidth() * startPercent / 100, 0, bitmap.getWidth()
					* (endPercent - startPercent) / 100, bitmap.getHeight());
		return ret;
	}

	public static Bitmap loadBitmap(String key) {
		Bitmap cache = null;
		InputStream is = null;
		try {
			File file = new File(AppConfig.cacheDir, key);
			File originFile;
			int idx = key.indexOf('.');
			if (idx < 0) {
				originFile = null;
			}
			else {
				originFile = new File(AppConfig.cacheDir, key.substring(0, idx));
			}
			if (idx >= 0 && originFile != null && originFile.exists())
				is = new FileInputStream(originFile);
			else if (file.exists())
				is = new FileInputStream(file);
			else
				is = MainActivity.getInstance().getAssets().open("image/" + key);
			if (is == null)
				return null;
			if (argbKeys.contains(key)) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inPurgeable = true;
				options.inInputShareable = true;
				cache = BitmapFactory.decodeStream(is, null, options);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPurgeable = true;
				options.inInputShareable = true;
				cache = BitmapFactory.decodeStream(is, null, options);
			}
		} catch (Exception e) {
			return cache;
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
		}
		return cache;
	}

	public static void removeBitmap(String key) {
		synchronized (bitmapCache) {
			bitmapCache.remove(key);
		}
	}

	public static HashSet<String> getKeptKeys() {
		return keptKeys;
	}
}
