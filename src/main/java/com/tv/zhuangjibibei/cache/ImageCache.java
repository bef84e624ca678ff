/*
 * In-memory bitmap cache keyed by image name, backed by files under Config.SD_PATH and then by the
 * app's image assets. On a miss, load decodes the image (cropping it when the name carries a crop
 * suffix) and stores the result in the persistent or the clearable map. init must run before load
 * or readImage, because both use the name sets it creates.
 */
package com.tv.zhuangjibibei.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;

public class ImageCache {
	/**
	 * 强制使用ARGB_8888的图片，默认使用RGB_565
	 */
	private final static String[] argbKeyArray = {};

	/**
	 * 强制缓存、不会被清除的图片
	 */
	private final static String[] imgs = {};

	/**
	 * Clearable map; its monitor is also the lock for put, load, remove, removeAll and saveImage.
	 */
	private static Hashtable<String, Bitmap> cache = new Hashtable<String, Bitmap>();

	/**
	 * 在{@code noRemove} 中的图片，不会被清除
	 */
	private static Hashtable<String, Bitmap> persistentCache = new Hashtable<String, Bitmap>();

	/**
	 * 不会被清除的图片名称
	 */
	private static HashSet<String> noRemove;

	private static HashSet<String> argbKeys;

	/**
	 * 把在{@code imgs} 数组，先放到{@code noRemove} ， {@code noRemove} 判断时，优先级更高。
	 * 对于argbKeyArray的，放入{@code argbKeys} 优化
	 */
	public static void init() {
		if (noRemove == null) {
			noRemove = new HashSet<String>();
			for (int i = 0; i < imgs.length; i++) {
				noRemove.add(imgs[i]);
			}
		}

		if (argbKeys == null) {
			argbKeys = new HashSet<String>();
			for (int i = 0; i < argbKeyArray.length; i++) {
				argbKeys.add(argbKeyArray[i]);
			}
		}
	}

	public static void put(String name, Bitmap img) {
		synchronized (cache) {
			cache.put(name, img);
		}
	}

	/**
	 * Callers hold the cache lock. The persistent map wins over the clearable one, and a name such
	 * as icon.png falls back to the key icon.
	 */
	private static Bitmap get(String name) {
		Bitmap datas = null;

		if (name != null) {
			if (persistentCache.containsKey(name)) {
				datas = persistentCache.get(name);
			} else if (cache.containsKey(name)) {
				datas = cache.get(name);
			} else if (name.indexOf('.') >= 0) {
				String n1 = name.substring(0, name.indexOf('.'));
				if (persistentCache.containsKey(n1)) {
					datas = persistentCache.get(n1);
				} else if (cache.containsKey(n1)) {
					datas = cache.get(n1);
				}
			}
		}

		return datas;
	}

	public static Bitmap load(String name) {
		synchronized (cache) {
			Bitmap datas = null;
			if (name == null) {
				return null;
			}
			datas = get(name);
			if (datas == null) {
				// A name of the form base#H#start#end crops base horizontally between start and
				// end percent; fs[2] and fs[3] must parse as integers.
				String[] fs = name.split("#");
				if (fs.length > 1) {// 裁剪
					datas = get(fs[0]);
					if (datas == null) {// 读取原图
						datas = readImage(fs[0]);
					}
					datas = getClipImage(datas, fs[1], Integer.parseInt(fs[2]), Integer.parseInt(fs[3]));
				} else {// 直接读取图片
					datas = readImage(fs[0]);
				}

				if (datas != null) {
					// The full requested name, crop suffix included, is the key, so a crop is
					// cached apart from its source image.
					if (noRemove.contains(name)) {
						persistentCache.put(name, datas);
					} else {
						cache.put(name, datas);
					}
				}
			}

			return datas;
		}
	}

	private static Bitmap getClipImage(Bitmap old, String direction, int start, int end) {
		if (old == null) {
			return null;
		}
		Bitmap d = null;
		if (direction.equals("H")) {
			// Percentages become pixel columns: for width 200, start 25 and end 75, the crop
			// begins at x=50 and is 100 pixels wide at full height. Any direction other than H
			// yields null.
			d = Bitmap.createBitmap(old, (old.getWidth() * start) / 100, 0, (old.getWidth() * (end - start)) / 100,
					old.getHeight());
		}
		return d;
	}

	public static Bitmap readImage(String name) {
		Bitmap b = null;
		InputStream in = null;
		try {
			File sdfile = new File(Config.SD_PATH, name);
			File sdfile1 = null;
			int ii = name.indexOf('.');
			if (ii < 0) {
				sdfile1 = null;
			} else {
				sdfile1 = new File(Config.SD_PATH, name.substring(0, ii));
			}
			// A stored file named without its extension comes first, then the exact name, then the
			// bundled asset under image/.
			if (ii >= 0 && sdfile1 != null && sdfile1.exists()) {
				in = new FileInputStream(sdfile1);
			} else if (sdfile.exists()) {
				in = new FileInputStream(sdfile);
			} else {
				in = MainActivity.getInstance().getAssets().open("image/" + name);
			}
			if (in != null) {
				BitmapFactory.Options opt = null;
				// Names registered for ARGB_8888 decode with alpha at four bytes per pixel; all
				// others use RGB_565 at two.
				if (argbKeys.contains(name)) {
					opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
				} else {
					opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					opt.inPurgeable = true;
					opt.inInputShareable = true;
				}
				b = BitmapFactory.decodeStream(in, null, opt);

			}
		} catch (Exception e) {

		} finally {
			try {
				in.close();
			} catch (Exception e) {

			}
		}

		return b;
	}

	public static void removeAll() {
		synchronized (cache) {
			cache.clear();
			// Only the clearable map is emptied; persistent images stay.
			System.gc();
		}
	}

	/**
	 * 
	 * @param b
	 * @param name
	 *            图片路径
	 */
	public static void saveImage(Bitmap b, String name) {
		try {
			synchronized (cache) {
				File file = new File(Config.SD_PATH + "/" + name);
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				if (fos != null) {
					try {
						b.compress(Bitmap.CompressFormat.PNG, 100, fos);
					} finally {
						fos.close();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void remove(String name) {
		synchronized (cache) {
			cache.remove(name);
		}
	}

	/**
	 * 获得一直存在的图片名称，这些图片不会被清除
	 */
	public static HashSet<String> getNoRemove() {
		// Returns the live set, so ImageDownloader adds names to it directly, and later loads of
		// those names go to the persistent map.
		return noRemove;
	}

	public static void putRGB8888(String name) {
		argbKeys.add(name);
	}
}
