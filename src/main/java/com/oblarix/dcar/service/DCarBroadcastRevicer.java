/*
 * Handles the broadcasts sent when the notifications posted by CommuniateAlarmService are tapped.
 * An order notification opens the order detail screen as a business user, passing the tapped order
 * along. A confirmed-order notification opens the splash screen or the order detail screen,
 * depending on whether a process of this app is running and on Preferences.getExit.
 */
package com.oblarix.dcar.service;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.oblarix.dcar.DCarOrderDetailActivity;
import com.oblarix.dcar.SplashActivity;
import com.oblarix.dcar.preferences.Preferences;

import java.util.List;

public class DCarBroadcastRevicer extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.oblarix.dcar.wake.DCAR_RECOMMEND"))
		{
			Intent i = new Intent(context, DCarOrderDetailActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("isBusiness", true);
			i.putExtra("isGuest",false);
			// The cast picks the putExtra overload for Parcelable.
			i.putExtra("order",(Parcelable)intent.getParcelableExtra("order"));
			context.startActivity(i);

		}
		else if(intent.getAction().equals("com.oblarix.dcar.wake.DCAR_RECOMMEND_USER"))
		{
			if(isBackground(context))
			{
				// A running process plus a true result from getExit leads to the splash screen;
				// otherwise the order detail screen opens without any order extra.
				if(Preferences.getExit())
				{
					Intent i = new Intent(context, SplashActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}else{
					Intent i = new Intent(context, DCarOrderDetailActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			}
			else
			{
				// When no process of this package is found, the app starts from the splash screen.
				Intent i = new Intent(context, SplashActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i);
			}

		}
	}
	/** 
	 * Returns true if the top activity of the most recent task belongs to this package.
	 * 
	 * @param context 
	 * @return 
	 */  
	public static   boolean isApplicationBroughtToBackground(Context context) {  
	        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
	        // At most one task is requested, so the loop checks only the most recent task.
	        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);  
	        if (!tasks.isEmpty()) {  
	            for(int i = 0;i<tasks.size();i++){
	                ComponentName topActivity = tasks.get(i).topActivity;  
	                if (topActivity.getPackageName().equals(context.getPackageName())) {  
	                    return true;  
	                }  
	            }  
	        }  
	        return false;  
	   }  

	// true if a process of this package is running
	public static boolean isBackground(Context context) {  
        ActivityManager activityManager = (ActivityManager) context  
                .getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager  
                .getRunningAppProcesses();  
        boolean isBG = false;  
        // No early exit; the result is true if any running process name equals the package name
        // exactly, so processes whose names add a suffix do not match.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
            if (appProcess.processName.equals(context.getPackageName())) {  
                isBG =  true;  
            }  
        }  
        return isBG;  
    }  
	
	/**
	 * Looks at the first process whose name starts with the package name. It returns true if that
	 * process is neither foreground nor visible, or if the keyguard is restricting input. It
	 * returns false if no process matches or there is no ActivityManager.
	 */
	private boolean isBackgroundRunning(Context context)  
	{  
	    String processName     = context.getPackageName();  
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
	    KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);  
	    if(activityManager == null)  
	        return false;  
	          
	    List<ActivityManager.RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();  
	    for(ActivityManager.RunningAppProcessInfo process : processList)  
	    {  
	        if(process.processName.startsWith(processName))  
	        {  
	            boolean isBackground = process.importance  
	                    != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND  
	                    && process.importance  
	                    != ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;  
	              
	            boolean isLockedState = keyguardManager.inKeyguardRestrictedInputMode();  
	              
	            if(isBackground || isLockedState)  
	                return true;  
	            else  
	                return false;  
	        }  
	    }  
	    return false;  
	}  


}
