/*
 * A focusable app tile that draws a frame, the app icon and name, an update or installed badge, a
 * selection highlight and a circular download progress ring. Taps move focus to the tile by its
 * tag and fire the current screen's OK key. doClick and doMenu choose between running the app,
 * showing the menu, starting a download and installing, based on the installed flag, the download
 * file on SD and downloadDone. Download callbacks update max and now and request a redraw from any
 * thread.
 */
package com.tv.zhuangjibibei.screen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.cache.ImageCache;
import com.tv.zhuangjibibei.config.Config;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkEntityDao;
import com.tv.zhuangjibibei.download.filedl.service.DownloadService;
import com.tv.zhuangjibibei.util.AndroidUtil;
import com.tv.zhuangjibibei.util.AppManager;
import com.tv.zhuangjibibei.util.Axis;
import com.tv.zhuangjibibei.util.LogUtil;

import java.io.File;

public class Tile extends View implements Focus {

	private String packname;

	private String name;

	private String icon;

	private String url;

	private String appcode;

	private String ver;

	private boolean isFileExist;

	private int id;

	private String fileName;

	private long max;

	private long now;

	private boolean downloadDone;

	private boolean selected;

	private boolean installed;

	private Path path;

	private RectF dst;

	private Paint paint;

	private boolean isStarted;

	/**
	 * Smooths scaled bitmaps and edges on every draw.
	 */
	protected PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public Tile(Context ctx) {
		super(ctx);
		this.path = new Path();
		this.dst = new RectF();
		this.paint = new Paint();
		paint.setAntiAlias(true);
		// Always consumes the touch, so taps never reach views behind the tile.
		super.setOnTouchListener(new OnTouchListener() {
			boolean move;
			int y;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Main.isMouse = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (move) {
						move = false;
						// A release more than 10 px vertically from the press counts as a scroll,
						// so the tile is not activated.
						if ((int) Math.abs(event.getY() - y) > 10) {
							return true;
						}
					}
					// Focus is set by this view's tag, so the tag must be the key the activity
					// uses for focus.
					MainActivity.getInstance().setFocus((String) getTag());
					MainActivity.getInstance().getCurScr().getKeyHandler().ok();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					move = true;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					move = false;
					y = (int) event.getY();
				}
				return true;
			}
		});
	}

	private boolean update;

	@Override
	protected void onDraw(Canvas canvas) {
		// Shorter side of the tile; the icon is drawn at half this size.
		int min = Math.min(super.getHeight(), super.getWidth());

		canvas.setDrawFilter(this.pfd);

		RectF dst = this.dst;
		Paint paint = this.paint;
		Bitmap bmp = ImageCache.load("weixuanzhong.png");

		dst.left = Axis.scale(24);
		dst.top = Axis.scale(24);
		dst.right = super.getWidth() - Axis.scale(24);
		dst.bottom = super.getHeight() - Axis.scale(24);
		canvas.drawBitmap(bmp, null, dst, null);

		// The update badge takes precedence over the installed badge, and both are drawn under the
		// selection image.
		if (update) {
			int sw = Axis.scale(160);
			dst.left = super.getWidth() - sw - Axis.scale(30);
			dst.top = Axis.scale(30);
			dst.right = dst.left + sw;
			dst.bottom = dst.top + sw;
			Bitmap rec = ImageCache.load("new.png");
			canvas.drawBitmap(rec, null, dst, null);
		} else if (installed) {
			int sw = Axis.scale(160);
			dst.left = super.getWidth() - sw - Axis.scale(30);
			dst.top = Axis.scale(30);
			dst.right = dst.left + sw;
			dst.bottom = dst.top + sw;
			Bitmap rec = ImageCache.load("yianzhuang.png");
			canvas.drawBitmap(rec, null, dst, null);
		}
		if (selected) {
			dst.left = 0;
			dst.top = 0;
			dst.right = super.getWidth();
			dst.bottom = super.getHeight();
			bmp = ImageCache.load("xuanzhong.png");
			canvas.drawBitmap(bmp, null, dst, null);
		}

		// Centres the icon horizontally and raises it above that line. For a 400x400 tile, left is
		// (400-200)/2 = 100, right 300, and top is 100 - scale(40) - 5.
		dst.left = (super.getWidth() - (int) (min * 0.5f)) / 2;
		dst.top = dst.left - Axis.scale(40) - 5;
		dst.right = dst.left + (int) (min * 0.5f);
		dst.bottom = dst.top + (int) (min * 0.5f);
		if (this.icon != null) {
			Bitmap ico = ImageCache.load(this.icon);
			if (ico != null) {
				canvas.drawBitmap(ico, null, dst, null);
			}
		}

		if (this.name != null) {
			paint.setColor(Color.WHITE);
			paint.setTextSize(Axis.scale(60));
			int textWidth = (int) paint.measureText(this.name);
			// The name sits under the icon's place, whether or not an icon was drawn.
			canvas.drawText(this.name, (super.getWidth() - textWidth) / 2, dst.bottom + Math.abs(paint.ascent()) + 15, paint);
		}

		// max is 0 when idle and after onEnd; onReady sets it to 1 so the ring shows fully shaded
		// until the real size arrives.
		if (this.max != 0) {
			bmp = ImageCache.load("jindutiao.png");
			dst.left = Axis.scale(24);
			dst.top = Axis.scale(24);
			dst.right = super.getWidth() - Axis.scale(24);
			dst.bottom = super.getHeight() - Axis.scale(24);
			canvas.drawBitmap(bmp, null, dst, null);

			paint.setColor(0xCC0D1528);
			dst.left = Axis.scale(78);
			dst.top = Axis.scale(78);
			dst.right = super.getWidth() - Axis.scale(78);
			dst.bottom = super.getHeight() - Axis.scale(78);
			// For now=300 and max=1000 the sweep is 108-360 = -252, so 252 degrees
			// counterclockwise from the top stay shaded.
			if (this.max > 0) {
				// Shade the part of the circle that has not been downloaded yet
				canvas.drawArc(dst, -90, 360 * this.now / this.max - 360, true, paint);
			}
		}
	}

	/**
	 * Tapping an installed app launches it. Otherwise, with no file and no finished download, a
	 * download starts once. If the app turns out to be installed, the menu is shown; a finished
	 * download whose file is gone is requested again; an existing, finished file is installed.
	 */
	public void doClick() {
		if (installed) {
			AppManager.run(this.packname);
		} else {
			File currentFile = new File(Config.SD_PATH, fileName);
			isFileExist = currentFile.exists();
			// Reads fileName, so setUrl must come before this.
			if (!isFileExist && !downloadDone) {
				if (!downloadDone && !isStarted)
					startupdate();
			} else {
				installed = AppManager.checkIfInstalled(this.packname);
				if (installed) {
					final Main m = (Main) MainActivity.getInstance().getCurScr();
					m.showMenu(this);
				} else {
					if (!isFileExist) {
						DownloadService.getInstance().onStartCommand(packname, id, url, false);
						onReady();
					} else
						if (downloadDone)
							AndroidUtil.install(MainActivity.getInstance(), currentFile, this.packname);
				}
			}

		}
	}

	/**
	 * Same decision path as doClick, except that an installed app shows the menu instead of
	 * launching.
	 */
	public void doMenu() {
		if (installed) {
			final Main m = (Main) MainActivity.getInstance().getCurScr();
			m.showMenu(this);
		} else {
			File currentFile = new File(Config.SD_PATH, fileName);
			isFileExist = currentFile.exists();
			if (!isFileExist && !downloadDone) {
				if (!downloadDone && !isStarted)
					startupdate();
			} else {
				installed = AppManager.checkIfInstalled(this.packname);
				if (installed) {
					final Main m = (Main) MainActivity.getInstance().getCurScr();
					m.showMenu(this);
				} else {
					if (!isFileExist) {
						DownloadService.getInstance().onStartCommand(packname, id, url, false);
						onReady();
					} else
						if (downloadDone) {
							AndroidUtil.install(MainActivity.getInstance(), currentFile, this.packname);
						}
				}
			}

		}
	}

	/**
	 * isStarted is set only after the service call succeeds, so an exception leaves the tile able
	 * to retry on the next click.
	 */
	public void startupdate() {
		if (!isStarted) {
			try {
				DownloadService.getInstance().onStartCommand(packname, id, url, false);
				onReady();
			} catch (Exception e) {
				return;
			}
			isStarted = true;
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Derives fileName, which the click paths and installed() use to find the download on SD.
	 */
	public void setUrl(String url) {
		this.url = url;
		this.fileName = AppManager.getFileName(url);
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void focusChanged(boolean b) {
		this.selected = b;
	}

	@Override
	public boolean isFocuzed() {
		return this.selected;
	}

	/**
	 * A positive max switches the progress ring on; postInvalidate lets the download thread
	 * request a redraw.
	 */
	public void onStart(int max) {
		this.max = max;
		this.postInvalidate();
	}

	public void onDownloadSize(int len) {
		this.now = len;
		this.postInvalidate();
	}

	/**
	 * Resetting max to 0 hides the ring; downloadDone lets the next click install the file.
	 */
	public void onEnd() {
		this.downloadDone = true;
		this.now = 0;
		this.max = 0;
		this.postInvalidate();
	}

	public void onReady() {
		this.max = 1;
		this.postInvalidate();
	}

	public String getPackname() {
		return packname;
	}

	public void setPackname(String packname) {
		this.packname = packname;
		installed = AppManager.checkIfInstalled(this.packname);
		this.postInvalidate();
	}

	/**
	 * After installation, clears the update badge, deletes the stored download record for this
	 * package and removes the downloaded file.
	 */
	public void installed() {
		this.installed = true;
		this.update = false;
		this.postInvalidate();
		DownloadApkEntityDao dao = new DownloadApkEntityDao(MainActivity.getInstance());
		dao.deleteForEq("packName", packname);
		File file = new File(Config.SD_PATH, fileName);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * When setDown marked this tile, progress state is reset and the download restarts from
	 * scratch.
	 */
	public void uninstalled() {
		this.installed = false;
		this.update = false;
		if (down) {
			this.max = 0;
			this.now = 0;
			this.down = false;
			this.isStarted = false;
			this.downloadDone = false;
			startupdate();
		}
		LogUtil.d("---postinvalidate----");
		this.postInvalidate();
	}

	private boolean down;

	public void setDown(boolean down) {
		this.down = down;
	}

	public void setAppCode(String appcode) {
		this.appcode = appcode;
	}

	public String getAppCode() {
		return appcode;
	}

	public String getVer() {
		return ver;
	}

	/**
	 * setAppCode must come first with a numeric string. For example, an installed versionCode of 5
	 * and an appcode of "7" set update to true. This method never clears update, and ver is only
	 * checked for null.
	 */
	public void setVer(String ver) {
		this.ver = ver;
		String appver = getVersion();
		String appCode = getAppCode();
		if (appver != null && ver != null) {
			if (!"".equals(appCode)) {
				if ((Integer.valueOf(appver)) < Integer.valueOf(appCode))
					this.update = true;
			}
		}
	}

	/**
	 * Returns the installed versionCode as text, or null when the package lookup fails, for
	 * example when it is not installed.
	 */
	public String getVersion() {
		String packageVersion = null;
		try {
			PackageManager manager = MainActivity.getInstance().getPackageManager();
			PackageInfo info = manager.getPackageInfo(packname, 0);
			packageVersion = info.versionCode + "";
		} catch (Exception e) {
			e.printStackTrace();
			packageVersion = null;
		}
		return packageVersion;
	}

	public boolean isUpdate() {
		return update;
	}

	public void setUpdate(boolean update) {
		this.update = update;
	}
}
