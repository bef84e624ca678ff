/*
 * Fetches text over HTTP on a new thread per call and hands the result to a Complete callback on
 * that thread: start sends a GET, and post sends an optional body. The response is decoded as
 * UTF-8, and the callback receives the whole text, or null when the request fails.
 */
package com.tv.zhuangjibibei.download;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class JSONDownloader {
	
	public static void start(final String url,final Complete com) {
		new Thread(new Runnable(){

			@Override
			public void run() {
				InputStream is = null;
				try {
					URL _url = new URL(url);
					HttpURLConnection con = (HttpURLConnection) _url.openConnection();
					con.setRequestMethod("GET");
					con.setDoInput(true);
					con.setDoOutput(false);
					// Three-second connect and read timeouts limit how long the callback waits on
					// a stalled server.
					con.setConnectTimeout(3*1000);
					con.setReadTimeout(3*1000);
					is = con.getInputStream();
					InputStreamReader isr = new InputStreamReader(is,"UTF-8");
					StringWriter sw = new StringWriter();
					char[] buf = new char[1024];
					// A status other than 200 reports null instead of reading the body.
					if(con.getResponseCode()!=HttpURLConnection.HTTP_OK){
						if(com!=null){
							com.complete(null);
						}
						is.close();
						return;
					}
					int len;
					while((len = isr.read(buf))>0){
						sw.write(buf,0,len);
						// The 10 ms pause per 1024-character chunk slows the reading of large
						// responses.
						Thread.sleep(10);
					}
					String str = sw.getBuffer().toString();
					if(com!=null){
						com.complete(str);
					}
					is.close();
				} catch (Exception e) {
					if(com!=null	){
						com.complete(null);
					}
					e.printStackTrace();
				}
			}
			
		}).start();
	}
	
	
	public static void post(final String url,final String data,final Complete com){
		new Thread(new Runnable(){

			@Override
			public void run() {
				InputStream is = null;
				try{
					URL _url = new URL(url);
					HttpURLConnection con = (HttpURLConnection) _url.openConnection();
					con.setRequestMethod("POST");
					con.setDoInput(true);
					con.setDoOutput(true);
					// Only the connect timeout is set, at one second.
					con.setConnectTimeout(1000);
					if(data!=null){
						OutputStream out = con.getOutputStream();
						out.write(data.getBytes());
						out.flush();
						try{
							out.close();
						}catch(Exception e){}
					}
					
					is = con.getInputStream();
					InputStreamReader isr = new InputStreamReader(is,"UTF-8");
					StringWriter sw = new StringWriter();
					char[] buf = new char[1024];
					int len;
					while((len = isr.read(buf))>0){
						sw.write(buf,0,len);
						Thread.sleep(10);
					}
					String str = sw.getBuffer().toString();
					if(com!=null){
						com.complete(str);
					}
				}catch(Exception e){
					// The failure callback is wrapped so that an exception thrown by the handler
					// itself is only logged.
					try{
						if(com!=null){
							com.complete(null);
						}
					}catch(Exception e1){
						e1.printStackTrace();
					}
					e.printStackTrace();
					return;
				}
				try{
					is.close();
				}catch(Exception e){}
			}
			
		}).start();
	}

}
