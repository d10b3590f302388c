/*
 * Loads images by URL into ImageViews and keeps each downloaded file in the app's private files
 * directory for reuse. A request goes through handler into the queue of one ThreadDownloader. The
 * worker calls fetchDrawable, which tries the saved file before downloading and saving a new one,
 * then posts the view and the result to handlerDraw, which sets the image. The constructor removes
 * saved files older than a day, and a new worker is started whenever the current one is missing,
 * has ended or no longer takes requests.
 */
package com.norrinor.FlyScreen;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageDownloader {


	/**
	 * A Handler built with no arguments runs on the looper of the thread that creates this object,
	 * so worker hand-off and restarts happen on that one thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Object[] objects;
			if(msg.obj != null) {
				objects = (Object[]) msg.obj;
				
				Context context = (Context) objects[0];
				String url = (String) objects[1];
				ImageView imageView = (ImageView) objects[2];
				
				// addToList is called only when the thread is alive; if it refuses because the
				// worker is finishing, a fresh worker is created to take the request.
				if (thread == null || !thread.isAlive() || !thread.addToList(context, url, imageView)) {
					thread = new ThreadDownloader();
					thread.addToList(context, url, imageView);
					thread.start();
				}
			}
		};
	};
	
	/**
	 * Drawables are applied here, on the creating thread, rather than on the worker; a null
	 * drawable clears the view's image.
	 */
	Handler handlerDraw = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Object[] objects;
			if(msg.obj != null) {
				objects=(Object[]) msg.obj; 
				ImageView imageView = (ImageView) objects[0];
				imageView.setImageDrawable((Drawable) objects[1]);
			}
		};
	};	
	
	ThreadDownloader thread;
	
	 /**
	  * Keyed by the URL exactly as passed in; every fetch that gets past the cache check or the
	  * download stores its result here.
	  */
	 private final Map<String, Drawable> drawableMap;
	  
	    public ImageDownloader(Context context) {
	        drawableMap = new HashMap<String, Drawable>();
	        try {
		        // Delete all downloaded files that are older than 1 day
		        Calendar now = Calendar.getInstance();
		        File[] files = context.getFilesDir().listFiles(); 
		        for (File file : files) {
		            if (file.isFile() && file.getName().startsWith("http___")) {
		            	// Age is counted in whole hours using integer division, so a file 24.9
		            	// hours old counts as 24 and is kept; only 25 full hours or more lead to
		            	// deletion.
		            	if ((now.getTimeInMillis() - file.lastModified()) / (60*60*1000) > 24) {
		            		file.delete(); // more than one day old. 
		            	}
		            }
		        }
	        }
	        catch(Exception e) { }
	    }
	  
	    public Drawable fetchDrawable(String urlString, Context context) {
	        Drawable drawable=null;

	        try {
	        	// createFromPath gives null when the file is missing or can't be decoded, which
	        	// drops through to a fresh download.
	        	drawable = Drawable.createFromPath(context.getFilesDir().getAbsolutePath() + "/" + urlString.replace('/', '_').replace(':', '_'));
	        	if(drawable != null) {
	        		drawableMap.put(urlString, drawable);
                    return drawable;
	        	}
			} catch (Exception e1) {
			}
	        
	        try {
	              InputStream is = fetch(urlString);
	              BufferedInputStream bis = new BufferedInputStream(is, 8192);
	              //Gets the byte array from the input stream
	              ByteArrayOutputStream baos = new ByteArrayOutputStream();
	              
	              try {
	                    byte[] byteChunk = new byte[1024];
	                    int n;

	                    // Reads 1 KB chunks until read reports end of stream.
	                    while ( (n = bis.read(byteChunk)) > 0 ) {
	                    	baos.write(byteChunk, 0, n);
	                    }
	                    baos.close();
	              } finally {
	                    // a broken download goes to the outer catch and is not saved
	                    bis.close();
	              }
	              byte[] bais = baos.toByteArray(); 
				  // The bytes are written before decoding, so the next request for this URL is
				  // served from disk.
				  FileOutputStream fOut = context.openFileOutput(urlString.replace('/', '_').replace(':', '_'), Context.MODE_PRIVATE);
				  try {
					  fOut.write(bais);
					  fOut.flush();
				  } finally {
					  fOut.close();
				  }
				  
	              // If the saved bytes are not a decodable image this is null, and null is both
	              // stored and returned.
	              drawable = Drawable.createFromPath(context.getFilesDir().getAbsolutePath() + "/" + urlString.replace('/', '_').replace(':', '_'));
	              drawableMap.put(urlString, drawable);
	        } catch (Exception e) {
	            // Any network, IO or decoding failure yields null, which the worker still posts to
	            // handlerDraw.
	            drawable = null;
	        }
	      
	        return drawable;
	    }
	    
	    /**
	     * Only queues a message, so it returns at once; the download happens later on the worker
	     * thread.
	     */
	    public void fetchDrawableOnThread(Context context, String URL, ImageView imageView){
			Object[] objects = new Object[]{context, URL, imageView};
	    	Message msg = handler.obtainMessage(1, objects);
	 		handler.sendMessage(msg);
	    }
	 
	    private final DefaultHttpClient httpClient = new DefaultHttpClient();

	    /**
	     * The response body stream is returned without checking the HTTP status.
	     */
	    private InputStream fetch(String urlString) throws MalformedURLException, IOException {
	        HttpGet request = new HttpGet(urlString);
	        HttpResponse response = httpClient.execute(request);
	        return response.getEntity().getContent();
	    }
	    
	    private class ThreadDownloader extends Thread{
	    	
	    	public ConcurrentLinkedQueue<Object[]> queue = new ConcurrentLinkedQueue<Object[]>();
	    	
	    	private boolean finished = false;
	    	
	    	/**
	    	 * Shares the lock with finish, so a request cannot be added between the emptiness
	    	 * check and the flag being set.
	    	 */
	    	public synchronized boolean addToList(Context context, String url, ImageView imageView){
	    		if (finished)
	    			return false;
				Object[] objects = new Object[]{context, url, imageView};
	    		queue.add(objects);
	    		return true;
	    	}
	    	
	    	// the queue is empty: no more requests are taken
	    	private synchronized boolean finish(){
	    		// Once finished is true it stays true, so later addToList calls return false and
	    		// the handler starts a fresh worker.
	    		finished = queue.isEmpty();
	    		return finished;
	    	}
	    	
	    	public void run(){
	    		
	    		// The peek avoids taking the lock while work remains; when the queue looks empty,
	    		// finish rechecks it under the lock and the loop continues if a request arrived
	    		// meanwhile.
	    		while(queue.peek() != null || !finish()){
	    			Object[] object = queue.poll();
	    			try {
						Context context = (Context) object[0];
						String url = (String) object[1];
	     			   ImageView imageView = (ImageView) object[2];
						Drawable drawable = fetchDrawable(url, context);
						Object[] drawables = new Object[]{imageView, drawable};
						// Each result is sent as an array of the view and the drawable, matching
						// the order handlerDraw reads them in.
						handlerDraw.sendMessage(handlerDraw.obtainMessage(1, drawables));
					} catch (Exception e) {
						e.printStackTrace();
					}
	    		}
	    	}
	    }
}
