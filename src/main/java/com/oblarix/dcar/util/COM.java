/*
 * Gathers static helpers shared across the app: level-filtered wrappers around android.util.Log,
 * an appending text logger for a file on the SD card, connectivity and location-provider checks,
 * GBK-aware string truncation, lenient number parsing that falls back to zero, an icon-name
 * rewriter and a down-sampling bitmap decoder. The log wrappers all pass through isDebug, which
 * compares the call's level with DBG_LEVEL and then defers to DEBUG. The file logger keeps a
 * static pending buffer and a shared date formatter, both reached only through the synchronized
 * LOGTOFILE_STR.
 */
package com.oblarix.dcar.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class COM {
	
	/**
	 * Captured from Constants.DEBUG when this class is initialized, so later changes to
	 * Constants.DEBUG do not reach it.
	 */
	public static final boolean DEBUG = Constants.DEBUG;
	
	public static String ERRMSG_FILE = "/errmsg.log";
	/**
	 * Absolute path that LOGTOFILE_STR appends to; it is not final, so assigning it redirects
	 * later writes.
	 */
	public static String LOGMSG_FILE = "/sdcard/logmsg.log";
	
	public static String WISH_DETAIL_MODE_TA = "WISH_DETAIL_MODE_TA";
	public static String WISH_DETAIL_FROM_NEARBY = "WISH_DETAIL_FROM_NEARBY";
	public static String WISH_ID = "WISH_ID";
	
	/**
	 * A level below DBG_LEVEL is always off; otherwise DEBUG decides. With DBG_LEVEL 0 every level
	 * (0, 1, 2) passes the first test, so the result is just DEBUG.
	 */
	public static boolean isDebug(int level)
	{
		if(DBG_LEVEL > level)
			return false;
		else
			return DEBUG;
	}
	
	public static final boolean UPLOAD_ERROR_MESSAGE = true;//是否上报错误
	
	public static final boolean LOGTOFILE = false;//是否log输出文件
	
	public static final String UPLOAD_ERR_IP = "192.168.31.123";
	public static final int UPLOAD_ERR_PORT = 50003;
	
	// log levels
	public static final int INFO = 0;
	public static final int WAR = 1;
	public static final int ERR = 2;
	
	/**
	 * Raising this to 1 would silence LOGI while LOGW and LOGE still follow DEBUG; at 3 every
	 * wrapper is silent.
	 */
	public static final int DBG_LEVEL = 0;
	
	/**
	 * Each entry is a blank line (CRLF twice), a timestamp ending in a tab, the tag if non-empty,
	 * a tab, then the message if non-empty. If the file cannot be opened the entry is dropped;
	 * failed writes leave their text in sPendingLog.
	 */
	public static synchronized void LOGTOFILE_STR(String TAG, String msg)
	{  
		 File logFile = new File(LOGMSG_FILE); 
         FileOutputStream fileout = null;
         try {
			fileout = new FileOutputStream(logFile, true);
			writeLog(fileout,"\r\n\r\n");
	        
	        // java.sql.Date serves only as a java.util.Date for the formatter, which gives
	        // month.day, a tab, hour:minute:second.millis and a tab.
	        String time = sDateformat.format(new Date(System.currentTimeMillis()));
	        writeLog(fileout,time);
	        if(TAG != null && TAG.length()>0)
	        	writeLog(fileout,TAG);
	        writeLog(fileout,"\t");
	        if(msg != null && msg.length()>0)
	        	writeLog(fileout,msg);
	        fileout.flush();
			fileout.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}       
	 } 
	
	 /**
	  * SimpleDateFormat keeps internal state between calls and is not thread-safe; the
	  * synchronized logger is its only user here.
	  */
	 private static SimpleDateFormat sDateformat = new SimpleDateFormat("MM.dd\tHH:mm:ss.SSS\t");
	    
	    private static StringBuffer sPendingLog = new StringBuffer();
	    
	    /**
	     * Flushes text left from earlier failed writes before the new text, so log order is kept;
	     * the pending text is encoded with the platform default charset, new text as GBK. If
	     * either write throws, str joins the pending buffer to be retried on the next call.
	     */
	    private static void writeLog(OutputStream os, String str) {
	        try {
	        	if(sPendingLog.length()>0)// 写日志失败时的缓存
	        	{
	        		os.write(sPendingLog.toString().getBytes());// 之前未写的日志
	        		sPendingLog = new StringBuffer();//清空
	        	}
	            os.write(str.getBytes("GBK"));
	        } catch (Exception e) {
	            sPendingLog.append(str);
	        }
	    }
	
	public static void LOGI(String TAG,String str)
	{
		if(isDebug(INFO))
		{
			Log.i(TAG, str);
		}
	}
	
	public static void LOGW(String TAG,String str)
	{
		if(isDebug(WAR))
		{
			Log.w(TAG, str);
		}
	}
	
	public static void LOGE(String TAG,String str)
	{
		if(isDebug(ERR))
		{
			Log.e(TAG, str);
		}
	}
	
	public static void LOGE(String TAG,String str, Exception e)
	{
		if(isDebug(ERR))
		{
			Log.e(TAG, str, e);
		}
	}
	
	/*
	 * 判断移动网络或wifi是否已连接或正在连接
	 */
	public static boolean CheckNetworkState(Context context)
	{
	    // True if the mobile or the Wi-Fi network is connected or still connecting; a missing
	    // radio gives a null state, which matches neither.
	    boolean connect = false;
	    ConnectivityManager connManager = (ConnectivityManager) context
	            .getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    // A device may lack either radio, and then has no info for it.
	    NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
	    NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();
	    
	    if (mobile == NetworkInfo.State.CONNECTED
	            || mobile == NetworkInfo.State.CONNECTING)
	    {
	        connect = true;
	    }
	    else if ((wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING))
	    {
	        connect = true;
	    }
	    return connect;
	}
	
	/**
	 * True when either the network-based or the GPS location provider is enabled; the GPS provider
	 * is queried only if the network one is off.
	 */
	public static boolean isGpsEnable(Context cx) {
        LocationManager lm = (LocationManager)
             cx.getSystemService(Context.LOCATION_SERVICE);

        if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        		||lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
             return true;
        	 else
        		 return false;
    }
	
	/*
	 * 判断是否开启了定位
	 */
	public static final boolean gpsOrAgpsIsOPen(Context context)
	{
		// Both providers are always queried here; the result is true if either is enabled.
		boolean b = false;
		LocationManager alm = (LocationManager)
		context.getSystemService(Context.LOCATION_SERVICE);
		if(alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) b=true;
		
		if(alm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) b=true;
		
		return b;
	}
	
	//显示字符串
	public static String strcut(String nstr,
			int cutlen)
	{
		String str = nstr;
		String newstr = "";
		boolean isDelete = false;
		
		byte [] bstr;
		try {
			if(str == null)
			{
				str = "";
				return str;
			}
			bstr = str.getBytes("gbk");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return str;
		}
		// Cuts the GBK encoding to at most cutlen bytes without splitting a two-byte character; a
		// null input returns an empty string and an input that already fits is returned unchanged.
		if(bstr.length > cutlen)
		{
			LOGE("debug","str length-2:"+(cutlen-2));
			for(int i=0;i<cutlen;i++)
			{
				// A byte that is zero or negative (high bit set) is taken as the lead of a
				// two-byte GBK character and its trail byte is skipped. For "ab中文" (6 bytes) with
				// cutlen 5, leads sit at 2 and 4; the one at 4 is the last allowed position, so
				// only 4 bytes, "ab中", are kept.
				if((bstr[i] > 127) || (bstr[i] <= 0))
				{
					// a double-byte character starting at the last position would be cut in half
					if(i == cutlen-1)
					{
						isDelete = true;
						break;
					}
					i++;
				}
			}
			try {
				if(isDelete)
				{
					newstr =  new String(bstr,0,cutlen-1,"gbk");
				}
				else
				{
					newstr =  new String(bstr,0,cutlen,"gbk");
				}
			} catch (UnsupportedEncodingException e) {
				// If decoding fails, newstr stays empty and the empty string is returned.
				e.printStackTrace();
			}
			str = newstr;
		}
		return str;
	}
	
	public static final int PORT = 0;
	public static final String HOST = "localhost";
	
    /**
     * Get price int value.
     * @param strPrice
     * @return
     */
    public static int getInteger(String strPrice) {
    	// Null or unparsable input yields 0, so a caller cannot tell "0" from bad data; "12.5"
    	// also gives 0 here because Integer.parseInt accepts no fraction.
    	int price = 0;
    	try {
    		if (strPrice == null) {
    			price = 0;
    		} else {
    			price = Integer.parseInt(strPrice);
    		}
    	} catch (NumberFormatException e) {
    		if (DEBUG) {
    			e.printStackTrace();
    		}
    		price = 0;
    	}
    	return price;
    }
    
    /**
     * Get price long value.
     * @param strPrice
     * @return
     */
    public static long getLong(String strPrice) {
    	// Same fallback as getInteger over the long range; a value beyond it, such as
    	// "9223372036854775808", makes parseLong throw and 0 is returned.
    	long price = 0;
    	try {
    		if (strPrice == null) {
    			price = 0;
    		} else {
    			price = Long.parseLong(strPrice);
    		}
    	} catch (NumberFormatException e) {
    		if (DEBUG) {
    			e.printStackTrace();
    		}
    		price = 0;
    	}
    	return price;
    }
    
    /**
     * Get price float value.
     * @param strPrice
     * @return
     */
    public static float getFloat(String strPrice) {
    	// Same fallback; Float.parseFloat also accepts forms such as "1e3" and surrounding
    	// whitespace.
    	float price = 0;
    	try {
    		if (strPrice == null) {
    			price = 0;
    		} else {
    			price = Float.parseFloat(strPrice);
    		}
    	} catch (NumberFormatException e) {
    		if (DEBUG) {
    			e.printStackTrace();
    		}
    		price = 0;
    	}
    	return price;
    }
    
    /**
     * Inserts flag before the last dot: "img/shop.png" with "_s" gives "img/shop_s.png". Null,
     * empty or dot-free names come back as they are.
     */
    public static String getWishNearByIconName(String head_img, String flag) {
        String head_img_shop = head_img;
        if (head_img_shop == null || head_img_shop.length() == 0) {
            return head_img_shop;
        }
        if (head_img_shop.lastIndexOf('.') < 0) {
            return head_img_shop;
        }
        head_img_shop = head_img_shop.substring(0, head_img_shop.lastIndexOf(".")) + flag
                + head_img_shop.substring(head_img_shop.lastIndexOf("."));

        return head_img_shop;
    }
    
    public static Bitmap BitmapByteArrayToSmallBitmap(byte[] bt,float sx,float sy)
    {
    	Bitmap bitmap = null;
    	if(bt == null) return null;
    	// A bounds-only decode reads the image size without allocating pixels.
    	BitmapFactory.Options option = new BitmapFactory.Options();
    	option.inJustDecodeBounds = true;
    	
    	BitmapFactory.decodeByteArray(bt, 0, bt.length, option);
    	
    	float height = option.outHeight;
    	float width = option.outWidth;
    	
    	// A zero target in either direction means the image's own size, so no down-sampling
    	// happens.
    	if(sx == 0|| sy == 0)
    	{
    		sx = width;
    		sy = height;
    	}
    	LOGE("BitmapByteArrayToSmallBitmap","oriHeight:"+height+" oriWidth:"+width);
    	float scale = 1.0f;
    	// Scale is the larger of the two ratios, so both sides end up within the target: for
    	// 1000x600 into 300x300 the ratios are 3.33 and 2, so scale is 3.33.
    	if(width>sx||height >sy)
    	{
    		float scaleX = width /sx;
    		float scaleY = height/sy;
    		if(scaleX >scaleY)
    			scale = scaleX;
    		else
    			scale = scaleY;
    	}
    	LOGE("COM BitmapToSmall","scale:"+scale);
    	option.inPreferredConfig = Bitmap.Config.ALPHA_8;
    	if(scale > 1.0)
    	{
    		// The sample size is the scale rounded to the nearest whole number, with an exact .5
    		// rounding down: 3.33 gives 3, 3.6 gives 4.
    		option.inSampleSize = (int)scale;
    		if(scale-option.inSampleSize > 0.5)
    		{
    			option.inSampleSize++;
    		}
    		
    		LOGE("BitmapByteArrayToSmallBitmap","options.inSampleSize:"+option.inSampleSize);
    		option.inJustDecodeBounds = false;
    		
    		bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length,option);
    	}
    	else
    	{
    		// Within bounds the bytes are decoded without the options, so the preferred config set
    		// above is not applied.
    		bitmap = BitmapFactory.decodeByteArray(bt, 0, bt.length);
    	}
    	
    	return bitmap;
    }
}
