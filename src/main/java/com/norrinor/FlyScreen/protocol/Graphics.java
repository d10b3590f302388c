/*
 * Makes sure each widget's graphics are present in the app's private files directory, downloading
 * a zip over HTTP and unpacking it there when they are not. CheckAndDownloadAllImages decides per
 * widget whether a download is needed, download fetches the archive and reports an HTTP status,
 * and extract writes each zip entry as a private file.
 */
package com.norrinor.FlyScreen.protocol;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Graphics {
	/*
	 * Returns 200 if everything went ok, otherwise the failing status code
	 */
    public static int CheckAndDownloadAllImages(ArrayList<Widget> widgets, Context context){
    	// Iterates over a shallow copy, so changes made to the passed list during the downloads do
    	// not disturb this loop.
    	ArrayList<Widget> widgetsClone = (ArrayList<Widget>) widgets.clone();
    	String ds = context.getFilesDir().getAbsolutePath();
    	for(Widget widget:widgetsClone){
    		String gu = widget.getGraphicsUrl();
    		if(gu != null && ! gu.equals("")){
    			// Checking if header has last -> no download
    			int version = gu.indexOf("v", gu.lastIndexOf('/'));
	    		String url = gu.substring(0, version) + "_header_last" + ".png";
	    		String url1 = gu.substring(0, version) + "_header" + ".png";
	    		File file = new File(ds + url1.substring(url1.lastIndexOf('/')));
	    		File file2 = new File(ds + url.substring(url.lastIndexOf('/')));
	    		// Either file being present counts as already downloaded; the first failing
	    		// download returns its status at once, and later widgets are not checked.
	    		if(!file.exists()  && !file2.exists()){
		    		int result = download(gu, context);
		    		if(result != 200)
		    			return result;
	    		}
    		}
    	}
    	return 200;
    }
    
    private static int download(String url, Context context){
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);

		HttpResponse httpResponse;
		// 600 stands for any caught exception, apart from real HTTP codes; a non-200 HTTP status
		// is passed back unchanged and nothing is extracted.
		int status = 600;
		try {
			httpResponse = httpClient.execute(request);
			status = httpResponse.getStatusLine().getStatusCode();
			if (status == 200) {
				InputStream is = httpResponse.getEntity().getContent();
				Graphics.extract(is, context);
				status = 200;
			}
		} catch (ClientProtocolException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			Protocol.writeToFile("ProtocolException: ");
			status = 600;
		} catch (FileNotFoundException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			Protocol.writeToFile("ProtocolException: ");
			status = 600;
		} catch (IOException e) {
			Log.e("httpPost", e.getMessage());
			e.printStackTrace();
			Protocol.writeToFile("IOException: " + e.getMessage()
					+ e.getStackTrace().toString());
			status = 600;
		}
		// Runs after both success and a caught exception, releasing the client's connections.
		httpClient.getConnectionManager().shutdown();
		return status;
    }
    
    private static void extract(InputStream is, Context context) throws FileNotFoundException, IOException{
    	ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(is));
    	ZipEntry entry;
    	try {
        while((entry = zis.getNextEntry()) != null) {
           System.out.println("Extracting: " + entry);
           int count;
           byte data[] = new byte[2048];
           // write the files to the disk
           FileOutputStream fos = context.openFileOutput(entry.getName(), Context.MODE_PRIVATE);
           BufferedOutputStream dest = new BufferedOutputStream(fos,
              2048);
           try {
           while ((count = zis.read(data, 0, 2048)) != -1) {
              dest.write(data, 0, count);
           }
              dest.flush();
           } finally {
              dest.close();
           }
           }
    	} finally {
        // Closing the zip stream also closes the HTTP content stream it wraps.
        zis.close();
    	}
    }
}
