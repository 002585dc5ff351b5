/*
 * Asks the system media scanner to index one file and blocks the caller until the scan reports
 * completion or a deadline passes. The constructor starts connecting at once. ScanNow polls every
 * 25 ms, first for the connection (reconnecting once if none arrives within a second), then for
 * scanPending, which onScanCompleted clears. Disconnect releases the connection.
 */
package com.fentevio.skeditorFree;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

public class RefreshCacheFile  implements MediaScannerConnection.MediaScannerConnectionClient {
	
  public MediaScannerConnection scanner = null;
  /**
   * Volatile so the polling loop in ScanNow sees the write made by the onScanCompleted callback.
   */
  public volatile boolean scanPending;
  public String scanPath;

  public RefreshCacheFile(Context context) {
    Log.i("RefreshCacheFile","connecting to mediaScanner...");
    scanner = new MediaScannerConnection(context, this);
    scanner.connect(); 	 
  }
  
  public void Disconnect() {
    if (scanner==null) {return;}
    try {
      scanner.disconnect();
    } catch (Exception e) {}
  }
  
  public void ScanNow(String filePath) {
    if (scanner==null) {return;}
    scanPath = filePath;
    long timeout = 1000;  // milliseconds
    // One deadline covers both the connection wait and the scan wait: if the connection arrives
    // after 300 ms, the scan gets only the remaining 700 ms.
    long limit = SystemClock.uptimeMillis() + timeout;
    boolean timedOut = false;
    
    if (!scanner.isConnected()){
      Log.i("RefreshCacheFile","not connected: wait for connection to establish...");
      while (!scanner.isConnected()) {
        if (SystemClock.uptimeMillis() > limit) {
        	timedOut = true;
        	break;
        }
        try {Thread.sleep(25);} catch (Exception e) {}
      }
      if (!timedOut) { Log.i("RefreshCacheFile","connected"); }
      else {
    	Log.i("RefreshCacheFile","didn't connect. trying to reconnect...");
        scanner.connect();
        // The retry gets a fresh one-second deadline, again shared with the scan wait, so with the
        // failed first second a call can block about two seconds in all.
        limit = SystemClock.uptimeMillis() + timeout;
        timedOut = false;
        while (!scanner.isConnected()) {
          if (SystemClock.uptimeMillis() > limit) {
            timedOut = true;
            break;
          }
  	  	  try {Thread.sleep(25);} catch (Exception e) {}
        }
        if (timedOut) {Log.e("RefreshCacheFile","connection attempt timed out: aborting"); return;}
        else {Log.i("RefreshCacheFile","connected finally");}
      }
    }

	Log.i("RefreshCacheFile","begin scan for '" + filePath + "'");
    // Set before the request, so a scan that completes at once still ends the wait.
    scanPending = true;
    scanner.scanFile(filePath, null);
    timedOut = false;
    while (scanPending) {
      if (SystemClock.uptimeMillis() > limit) {
    	  timedOut = true;
    	  break;
      }
      try {Thread.sleep(25);} catch (Exception e) {}
    }
    if (timedOut) {
  	  // limit minus timeout is when the current deadline was set, so the reported time includes
  	  // any connection wait after that point.
  	  Log.e("RefreshCacheFile","scan timed out after " + (SystemClock.uptimeMillis() - (limit-timeout)) + "ms" + " for " + filePath);
    }
    else {
  	  Log.i("RefreshCacheFile","scan complete after " + (SystemClock.uptimeMillis() - (limit-timeout)) + "ms" + " for " + filePath);
    }
    // Yield a moment
    try {Thread.sleep(50);} catch (Exception e) {}
  }

  @Override
 public void onMediaScannerConnected() {
    Log.i("RefreshCacheFile","connected to mediaScanner");
  }

  @Override
  public void onScanCompleted(String path, Uri uri) {
    // Any completed scan clears the flag; the path is not compared with scanPath.
    scanPending = false;
  }
}
