/*
 * Downloads images on a fixed pool of three threads into files under Config.SD_PATH, then repaints
 * the views that wait on them. Each task takes a name from the URL and asks ImageCache for it. On
 * a miss, it streams the URL to name.temp and renames that file to name. If the temp file already
 * exists, another task is taken to be downloading it, so the view is queued in the shared views
 * map and repainted by whichever task for that name finishes.
 */
package com.tv.zhuangjibibei.download;

import android.graphics.Bitmap;
import android.view.View;

import com.tv.zhuangjibibei.cache.ImageCache;
import com.tv.zhuangjibibei.config.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ImageDownloader {
	private BlockingQueue<Runnable> workQueue;
	private ThreadPoolExecutor pool;
	/**
	 * Name to views waiting on a download in progress; weak references let those views be
	 * collected while they wait.
	 */
	private static Map<String,ArrayList<WeakReference<View>>> views;
	private ImageDownloader() {
		views = Collections.synchronizedMap(new HashMap<String, ArrayList<WeakReference<View>>>());
		workQueue = new ArrayBlockingQueue<Runnable>(1000);
		// Up to 1000 tasks can queue; when the queue is full, DiscardOldestPolicy drops the oldest
		// waiting task to admit the new one.
		pool = new ThreadPoolExecutor(3, 3, 120000, TimeUnit.MILLISECONDS, workQueue, new ThreadPoolExecutor.DiscardOldestPolicy());
		
	}
	
	public void start(String imgURL, View v) {
		try {
			pool.execute(new AsyncImageTask(imgURL, v));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * 
	 * @param imgURL
	 * @param v
	 * @param cached
	 */
	public void start(String imgURL, View v,boolean cached) {
		if(cached){
			// The key is the text between the last '/' and the last '.', the extension-free name
			// that readImage prefers; for .../a/logo.png it is logo.
			String n = imgURL.substring(imgURL.lastIndexOf('/')+1,imgURL.lastIndexOf('.'));
			HashSet<String> set = ImageCache.getNoRemove();
			if(!set.contains(n)){
				set.add(n);
			}
		}
		try {
			pool.execute(new AsyncImageTask(imgURL, v));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	public void start(String url,String type,String mtime) {
		try {
			pool.execute(new AsyncImageTask(url,type,mtime));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	private static ImageDownloader instance;

	public static ImageDownloader getInstance() {
		instance = instance == null ? new ImageDownloader() : instance;
		return instance;
	}
	
	/**
	 * 关闭线程池
	 */
	public void shutdown() {
		this.pool.shutdown();
	}
	
	 public static class HttpUtils {

		    public static InputStream getStreamFromURL(String imageURL) {
		        InputStream in = null;
		        try {
		            URL url = new URL(imageURL);
		            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		            in = connection.getInputStream();
		        } catch (Exception ex) {
		        }
		        return in;
		    }
		}
	
//	---------------异步加载线程--------------------
	private final class AsyncImageTask implements Runnable {
		private String url;
		private WeakReference<View> v;
		private int retry = 5;
		private String name;
		private String mtime;

		public AsyncImageTask(String url,View v) {
			this.url = url;
			this.v = new WeakReference<View>(v);
		}
		public AsyncImageTask(String url,String type,String mtime) {
			this.url = url;
			this.v = null;
			this.name = type;
			this.mtime = mtime;
		}
		@Override
		public void run() {
			// With no dot, or a dot before the last slash, there is no extension and the name runs
			// to the end, so .../v1.2/pic gives pic.
			int e = url.lastIndexOf('.');
			int e1 = url.lastIndexOf('/');
			if(e<0||e<e1){
				e = url.length();
			}
			String name = url.substring(e1+1, e);
			try {
				View v = this.v==null?null:this.v.get();
				Bitmap d = ImageCache.load(name);
				if (d != null) {
					if (v != null) {
						v.postInvalidate();
					}
					ArrayList<WeakReference<View>> l = views.remove(name);
					if(l!=null){
						for(WeakReference<View> wv : l){
							v = wv.get();
							if(v!=null){
								v.postInvalidate();
							}
						}
					}
				} else {
					// load the image
					load();
					Thread.sleep(100);
					ImageCache.load(name);
					// remove clears only the clearable map, so an image kept in the persistent map
					// stays cached.
					ImageCache.remove(name);
					if (v != null) {
						v.postInvalidate();
					}
					ArrayList<WeakReference<View>> l = views.remove(name);
					if(l!=null){
						for(WeakReference<View> wv : l){
							v = wv.get();
							if(v!=null){
								v.postInvalidate();
							}
						}
					}					
				}

			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
		private void load(){
			File f = null;
			try{
				int e = url.lastIndexOf('.');
				int e1 = url.lastIndexOf('/');
				if(e<0||e<e1){
					e = url.length();
				}
				String name = url.substring(e1+1, e);
				InputStream is =  HttpUtils.getStreamFromURL(url);
				// The .temp file doubles as an in-progress marker: creating it claims the
				// download, and renaming it makes the image visible to readImage.
				f = new File(Config.SD_PATH,name+".temp");
				if(!f.exists()){
					f.createNewFile();
				}else{
					// 已在下载中，等待下载完成后刷新
					synchronized(views){
						ArrayList<WeakReference<View>> l = views.get(name);
						if(l==null){
							l = new ArrayList<WeakReference<View>>();
							views.put(name, l);
						}
						l.add(v);
					}
					return;
				}
				FileOutputStream fos = new FileOutputStream(f);
				
				int len;
				byte[] buf = new byte[1024];
				// Copies in 1 KB chunks with a 10 ms pause after each, so a 100 KB image takes at
				// least about one second.
				while((len=is.read(buf))>0){
					fos.write(buf,0,len);
					Thread.sleep(10);
				}
				fos.flush();
				try{
					fos.close();
				}catch(Exception e2){}
				File f1 = new File(Config.SD_PATH,name);
				f.renameTo(f1);
			}catch(Exception e){
				// On failure the partial temp file is deleted so a retry can claim it again; up to
				// five retries follow, one second apart, by recursion.
				if(f!=null){
					f.delete();
				}
				if(retry>0){
					retry--;
					try{
						Thread.sleep(1000);
					}catch(Exception e2){}
					load();
				}
			}
		}
	}

}
