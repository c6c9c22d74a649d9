/*
 * Keeps a single background image in the controller's background image directory, matching a given
 * URL. getBackgroundImg derives a file name from the URL and does nothing if that file already
 * exists. Otherwise a new thread runs DownloadRunnable, which empties the directory, fetches the
 * bytes with AsyncHttpClient, writes the file, links Background.png to it and clears the cached
 * bitmap. A null URL, or the string "null", only empties the directory.
 */
package com.garbevan.api.networklmpl.http;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.garbevan.GarbevanController;
import com.garbevan.api.manager.WebUiResourceUpdateManager;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackgroundImgDownloader {
    /**
     * URL のgame_image imgのダウンロードを行う
     *
     * @param url
     */
    public static void getBackgroundImg(String url) {
    	if ( GarbevanController.getInstance() != null ) {
            String resDir       = GarbevanController.getInstance().getBackgroundImgDirectory();

    		File resDirF = new File(resDir);
    		if(!resDirF.exists()){
    			PNLog.w("The resource directory doesn't exist. ->" + resDir);
    			resDirF.mkdirs();
    		}

    		String resPath = null;
    		if(url == null || url.equals("null")){
    			PNLog.i(LogFilter.GARBEVAN_CONTROLLER, "Background Image not setting");
    			deleteAllFilesInDir(resDirF);
    		} else {
	    		String[] temp_url = url.split("/");
	    		String temp_path = temp_url[temp_url.length - 1];
	    		int quetion_mark = temp_path.indexOf("?");
	    		resPath = new StringBuilder()
	    				.append(resDir)
	        			.append(File.separator)
	        			.append(temp_path.substring(quetion_mark + 1, temp_path.length()))
	        			.append(".png").toString();
	
	            File resourcePathFile = new File(resPath);
	            // An existing file means this URL's image is already stored, so no download
	            // starts.
	            if(!resourcePathFile.exists()){
	            	Thread thread = new Thread(new DownloadRunnable(url, resDirF, resPath));
	            	thread.start();
	
	            }
    		}
    	}

    }

	/**
	 * Deletes each direct child of the directory, including the Background.png link.
	 */
	private static void deleteAllFilesInDir(File resDirF) {
		String [] children = resDirF.list();
		for (int i=0; i<children.length; i++) {
			File deleatefile = new File(resDirF,children[i]);
			PNLog.d(LogFilter.GARBEVAN_CONTROLLER, "Deleate " + deleatefile.getName());
			deleatefile.delete();
		}
	}

    static class DownloadRunnable implements Runnable {
    	private String mResourceURL;
    	private File mResourceDirectory;
    	String mResourcePath;
    	
		public DownloadRunnable(String url, File resDirF, String resPath) {
            this.mResourceURL = url;
            this.mResourceDirectory = resDirF;
            this.mResourcePath = resPath;
		}

		@Override
		public void run() {
		    PNLog.i(LogFilter.GARBEVAN_CONTROLLER, "Start to Get Image. " + mResourceURL);
		    
		    // Clear the background images in the directory.
		    deleteAllFilesInDir(mResourceDirectory);
		
			// Request the game_image from the URL.
			AsyncHttpClient client = new AsyncHttpClient();
			client.get(mResourceURL, new BinaryHttpResponseHandler() {
			    @Override
			    public void onSuccess(byte[] binaryData) {	    	
			    	File pathFile = new File(mResourcePath);
			    	// Recreates the directory in case it is missing when the response arrives.
			    	pathFile.getParentFile().mkdirs();
					try {
						pathFile.createNewFile();
						try {
							FileOutputStream   outputStream   = new FileOutputStream(pathFile);
							try {
							    outputStream.write(binaryData);
							} finally {
							    outputStream.close();
							}
						    // Points the fixed Background.png name at the newly written file, so
						    // readers need only that one path.
						    MiscUtil.createSymbolicLink(mResourcePath, GarbevanController.getInstance().getBackgroundImgDirectory() + "/" + "Background" + ".png");
						    PNLog.i(LogFilter.GARBEVAN_CONTROLLER, "Finish Download Game Image");
						    
						    // Clear the held bitmap to load a new background.png.
						    WebUiResourceUpdateManager.getInstance().clearBackgroundBitmap();
						} catch (IOException e) {
							PNLog.e(e);
						}			    	
					} catch (IOException e) {
						PNLog.e(e);
					}
			    }

			    @Override
			    public void onFailure(Throwable error, String content){
			    	PNLog.e(error);
			    }

			});
		}    	
    }
    
}
