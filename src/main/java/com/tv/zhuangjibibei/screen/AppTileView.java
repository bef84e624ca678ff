package com.tv.zhuangjibibei.screen;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.tv.zhuangjibibei.MainActivity;
import com.tv.zhuangjibibei.b.AppConfig;
import com.tv.zhuangjibibei.download.filedl.database.DownloadApkDao;
import com.tv.zhuangjibibei.download.filedl.service.DownloadManager2;
import com.tv.zhuangjibibei.a.ImageCache;
import com.tv.zhuangjibibei.util.ApkInstaller;
import com.tv.zhuangjibibei.util.DebugLog;
import com.tv.zhuangjibibei.util.PackageUtils;
import com.tv.zhuangjibibei.util.ScreenSize;

import java.io.File;

/**
 * Tile for one app. It draws the background, the update or installed badge, the selection frame,
 * the icon, the name and a download sector. Clicks launch, download, install or open the tile
 * menu, depending on the installed, downloadDone and requested flags and the cached apk.
 */
public class AppTileView extends View implements Focus {

    private Path path = new Path();
    private RectF rect = new RectF();
    private Paint paint = new Paint();
    private boolean selected;
    private String icon;
    private String url;
    private String name;
    private String packname;
    private int appId;
    private boolean updateAvailable;
    private boolean installed;
    private boolean requested;
    private String appCode;
    private String ver;
    private String fileName;
    private long progress;
    private long total;
    private boolean fileExists;
    private boolean redownload;
    private boolean downloadDone;

    /**
     * Adds anti-aliasing and bitmap filtering when the canvas scales tile bitmaps.
     */
    protected PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * set attributes.
     *
     * @param context
     */
    public AppTileView(Context context) {
        super(context);
        paint.setAntiAlias(true);
        
        // Set the action for the touch of the items.
        super.setOnTouchListener(new android.view.View.OnTouchListener() {
          int downY;
          boolean dragging;

		  @Override
		  public boolean onTouch(View v, MotionEvent event) 
		    {
			  HomeLayout.sSuppressFocusSync = true;
			  if (event.getAction() == MotionEvent.ACTION_UP)
			  {
				  // a drag of more than 10 pixels is not a click
				  if (dragging)
				  {
					  dragging = false;
					  // Only vertical travel is measured; a move that stays within 10 pixels still
					  // counts as a click.
					  if ((int)Math.abs(event.getY() - downY) > 10)
						  return true;
				  }
			         // The tag is the focus key and must be a String.
			         MainActivity.getInstance().setFocus((String)AppTileView.this.getTag());
			         MainActivity.getInstance().getScreen().getKeyHandler().ok();
			   }
			   else if (event.getAction() == MotionEvent.ACTION_MOVE)
			   {
				  dragging = true;			   
			   }
			   else if (event.getAction() == MotionEvent.ACTION_DOWN)
			   { 
				  dragging = false;
				  downY = (int)event.getY();
				  }
			  // Returning true for every event, ACTION_DOWN included, keeps the rest of the
			  // gesture coming to this listener.
			  return true;
		    }
        });
    }

    /**
     * draw the window.
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	// This is the shorter side; the icon is half of it.
    	int min = Math.min(super.getHeight(), super.getWidth());
    	canvas.setDrawFilter(drawFilter);
    	Bitmap bitmap;
    	
    	{
    		// draw the background
    		bitmap = ImageCache.getBitmap("weixuanzhong.png");
    		rect.left = ScreenSize.scaleMinSide(24);
    		rect.top = ScreenSize.scaleMinSide(24);
    		rect.right =  super.getWidth() - ScreenSize.scaleMinSide(24);
    		rect.bottom = super.getHeight() -  ScreenSize.scaleMinSide(24);
    		canvas.drawBitmap(bitmap, null, rect, null);
    		
    	}
    	
    	// The update badge takes precedence over the installed badge.
    	if(updateAvailable)
    	{
    		int iconsize = ScreenSize.scaleMinSide(160);
    		rect.left = (float) super.getWidth() -iconsize - ScreenSize.scaleMinSide(30);
    		rect.top = ScreenSize.scaleMinSide(30);
    		rect.right = rect.left + iconsize;
    		rect.bottom = rect.top + iconsize;
    		bitmap = ImageCache.getBitmap("new.png");  
    		canvas.drawBitmap(bitmap, null, rect, null);
    	}
    	else if(installed)
    	{
    		int iconsize = ScreenSize.scaleMinSide(160);
    		rect.left =  super.getWidth() - iconsize - ScreenSize.scaleMinSide(30);
    		rect.top = ScreenSize.scaleMinSide(30);
    		rect.right = rect.left + iconsize;
    		rect.bottom = rect.top + iconsize;
    		bitmap = ImageCache.getBitmap("yianzhuang.png");  
    		canvas.drawBitmap(bitmap, null, rect, null);
    	}
    	
    	
    	if(selected)
    	{
    		rect.left = 0;
    		rect.top = 0;
    		rect.right = super.getWidth();
    		rect.bottom = super.getHeight();
    		canvas.drawBitmap(ImageCache.getBitmap("xuanzhong.png"), null, rect, null);
    	}

        // Centred horizontally, with top taken from left. Width and height 400,
        // scaleMinSide(40)=40: left 100, top 55, size 200.
        rect.left = (super.getWidth() - (int)(min*0.5f))/2;
        rect.top = rect.left - ScreenSize.scaleMinSide(40) - 5f;
        rect.right =  rect.left + (int)(min*0.5f);
        rect.bottom = rect.top + (int)(min*0.5f);
        if (icon != null) {
            Bitmap icon = ImageCache.getBitmap(this.icon);

            if (icon != null) {
            	canvas.drawBitmap(icon, null, rect, null);
            }
        }
        
        if(name!=null)
        {
        	paint.setColor(0xFFFFFFFF);
        	paint.setTextSize(ScreenSize.scaleMinSide(60));
        	int length = (int)paint.measureText(name);   	
        	// Sits under the icon's place, drawn or not. The baseline is one ascent plus 15 pixels below it.
        	canvas.drawText(name, (super.getWidth() - length)/2, rect.bottom + Math.abs(paint.ascent()) + 15, paint);
        }
    
        // Any non-zero total shows the progress frame; zero hides it.
        if (total != 0) {
            bitmap = ImageCache.getBitmap("jindutiao.png");
            rect.left = ScreenSize.scaleMinSide(24);
    		rect.top = ScreenSize.scaleMinSide(24);
    		rect.right =  super.getWidth() - ScreenSize.scaleMinSide(24);
    		rect.bottom = super.getHeight() -  ScreenSize.scaleMinSide(24);
    		canvas.drawBitmap(bitmap, null, rect, null);
    		
    		paint.setColor(0xCC0D1528);
            
            rect.left = ScreenSize.scaleMinSide(78);
    		rect.top = ScreenSize.scaleMinSide(78);
    		rect.right =  super.getWidth() - ScreenSize.scaleMinSide(78);
    		rect.bottom = super.getHeight() -  ScreenSize.scaleMinSide(78);       
            
            
            if (total > 0) {
            	// the remaining part of the download is covered by a sector
            	canvas.drawArc(rect, -90f, (float)( 360L*progress/total - 360L), true, paint);
            }
        }
    }

    /**
     * Handle the click event.
     */
    public void handleClick() {
        // Installed launches the app. Otherwise, a cached apk or a finished download rechecks
        // installation: installed opens the menu, a missing file re-queues the download, and a
        // present file of a finished download installs it.
        if (installed) {
            PackageUtils.launchPackage(packname);
        } else {
            File apkFile = new File(AppConfig.cacheDir, fileName);
            fileExists = apkFile.exists();
            if (fileExists || downloadDone) {
                installed = PackageUtils.isPackageInstalled(packname);
                if (installed) {
                	((HomeLayout)MainActivity.getInstance().getScreen()).showTileMenu(this);
                } else if (!fileExists) {
                    // This retry goes straight to the download manager and leaves requested and
                    // downloadDone as they are.
                    DownloadManager2.getInstance().addDownload(packname,appId, url,false);
                    startProgress();
                } else if (downloadDone) {
                	ApkInstaller.installApk(MainActivity.getInstance(), apkFile, packname);
				}
            } else {
            	if(!downloadDone && !requested)
            		startDownload();
            }
        }
    }
    
    /**
     * Handle the long click event.
     */
    public void handleAlternateClick()
    { 	  
    	  {  
        	// Same rules as handleClick, except that an installed app opens the tile menu instead
        	// of launching.
        	if (installed) {
            	  ((HomeLayout)MainActivity.getInstance().getScreen()).showTileMenu(this);
	            } else {
	                File apkFile = new File(AppConfig.cacheDir, fileName);
	                fileExists = apkFile.exists();
	                if (fileExists || downloadDone) {
	                    installed = PackageUtils.isPackageInstalled(packname);
	                    if (installed) { 
	                    	((HomeLayout)MainActivity.getInstance().getScreen()).showTileMenu(this);
	                    } else if (!fileExists) {
	                        DownloadManager2.getInstance().addDownload(packname,appId, url,false);
	                        startProgress();
	                    } else if (downloadDone) {
	                    	ApkInstaller.installApk(MainActivity.getInstance(), apkFile, packname);
						}
	                } else {
	                	if(!downloadDone && !requested)
	                		startDownload();
	                }
	            }
    	  } 
    }

    /**
     * The view id.
     *
     * @return
     */
    @Override
    public int getId() {
        // The View id is replaced by appId; setId does not call super.
        return appId;
    }

    /**
     * set the view id.
     *
     * @param id
     */
    @Override
    public void setId(int id) {
        this.appId = id;
    }

    /**
     * set the view state.
     *
     * @param selected
     */
    @Override
    public void focusChanged(boolean selected) {
        this.selected = selected;
    }

    public boolean isFocuzed() {
        return selected;
    }

    /**
     * The view name(tile name, app name).
     *
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * The view name.
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * The icon url.
     *
     * @return
     */
    public String getIcon() {
        return icon;
    }

    /**
     * The icon url.
     *
     * @param icon
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Download url.
     *
     * @return
     */
    public String getUrl() {
        return url;
    }

    /**
     * download url.
     *
     * @param url
     */
    public void setUrl(String url) {
        this.url = url;
        // fileName comes only from here, so setUrl must run before handleClick or deleteApkFile.
        this.fileName = PackageUtils.getApkFileName(url);
    }

    /**
     * set the total value of the progress.
     *
     * @param value
     */
    public void setTotal(int value) {
        this.total = value;
        this.postInvalidate();
    }

    /**
     * set the progress.
     *
     * @param value
     */
    public void setProgress(int value) {
        this.progress = value;
        this.postInvalidate();
    }

    /**
     * Called when the download ends.
     */
    public void onEnd()
    {
    	// Clearing total removes the overlay; downloadDone switches later clicks to retry or install.
    	downloadDone = true;
    	progress = 0L;
    	total = 0L;
    	postInvalidate();
    }

    /**
     * start to downloading.
     */
    public void startProgress() {
        // total 1 with progress 0 draws the full cover until real values arrive.
        this.total = 1;
        this.postInvalidate();
    }



    /**
     * Start to download.
     */
    public void startDownload() {
        // requested is set only after addDownload succeeds, so an exception lets a later click try
        // again.
        if (requested == false) {
            try {
                DownloadManager2.getInstance().addDownload(packname,appId, url,false);
                startProgress();
            } catch (Exception ex) {
                return;
            }
            requested = true;
        }
    }

    /**
     * The packageName of the apk.
     *
     * @return
     */
    public String getPackname() {
        return packname;
    }

    /**
     * The package name of the apk.
     *
     * @param packname
     */
    public void setPackname(String packname) {
        this.packname = packname;
        // The installed state is read once here; later installs are reported through deleteApkFile
        // or resetState.
        this.installed = PackageUtils.isPackageInstalled(packname);
        this.postInvalidate();
    }

    /**
     * Marks the app as installed and removes the cached apk.
     */
    public void deleteApkFile() {
        // Drops both the download record and the cached apk of this package.
        this.installed = true;
        this.updateAvailable = false;
        postInvalidate();
        // delete cache record.
        new DownloadApkDao(MainActivity.getInstance()).deleteByField("packName", packname);
        // delete apk file.
        File file = new File(AppConfig.cacheDir, fileName);
        if (file.exists()){
        	file.delete();
        }
    }

    /**
     * Clears the installed state and restarts a pending download.
     */
    public void resetState() {
        this.installed = false;
        this.updateAvailable = false;
        // A download restarts only when setDown(true) was called. requested and downloadDone are cleared
        // first so startDownload passes its guard.
        if(redownload)
        {
        	total = 0;
        	progress = 0;
        	redownload = false;
        	requested = false;
        	downloadDone = false;
        	startDownload();
        }
        DebugLog.log("---postinvalidate----");
        postInvalidate();
    }
    
    public void setDown(boolean down)
    {
    	this.redownload = down;
    }
    
    
    /**
     * @param appCode version code
     */
    public void setAppCode(String appCode) 
    {
		this.appCode = appCode;
    }
    
    /**
     * @return version code
     */
    public String getAppCode() 
    {
		return appCode;    
    }
    
    /**
     * @return version
     */
    public String getVer()
    {
    	return ver;
    }
    
    /**
     * Sets the version and flags an update when the installed version code is lower than the app code.
     * @param ver version
     */
    public void setVer(String ver)
    {
    	this.ver = ver;
    	String appver  = this.getVersion();
    	String appCode = this.getAppCode();
    	// Needs setPackname and setAppCode first. A non-numeric appCode throws
    	// NumberFormatException. This only ever sets the flag; deleteApkFile, resetState and
    	// setUpdate clear it.
    	if(appver != null && ver != null && appCode != null && !appCode.isEmpty() && Integer.valueOf(appver) < Integer.valueOf(appCode))
    	{
    		this.updateAvailable = true;
    	}
    	
    }
    
    /**
     * @return version code of the installed app, or null if it is not installed
     */
    public String getVersion()
    {
    	String ver = null;
    	PackageInfo  packag = null;
    	try 
    	{
    		// Throws when the package is not installed; the catch leaves packag null, so null is
    		// returned.
    		packag = MainActivity.getInstance().getPackageManager().getPackageInfo(packname, 0);
    	}
    	catch (Exception e) 
    		{
    			e.printStackTrace();
			}
    	if(packag != null)
    	ver = "" + packag.versionCode ;
    	return ver;
    
    }
    
    
    public boolean isUpdateAvailable()
    {
    	return updateAvailable;
    }
    
    public void setUpdate(boolean update)
    {
    	this.updateAvailable = update;
    }
    
}
