/*
 * Base request object for the server API: it posts a string parameter map, and optionally a file
 * map, to the fixed Constants.URL through SimpleXAuth, then passes the reply to registered
 * observers. It registers itself as its own DCAccesser callback, so onPrepared creates the
 * HttpPost that doInBackground later sends and onDismiss can abort. A rejected-token error clears
 * the stored auth info and is returned as the result, and onFinish withholds it from observers.
 * Execution starts only when an available network is present.
 */
package com.oblarix.dcar.accesser;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.auth.FileItem;
import com.oblarix.dcar.auth.SimpleXAuth;
import com.oblarix.dcar.util.Constants;

import java.util.HashMap;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONException;

public class BaseAccesser extends DCAccesser implements DCAccesser.Callback, DialogInterface.OnDismissListener {
    private final static String DEFAULT_ERROR_MSG = "请求数据失败，请重试!";
    /**
     * Error code compared against SimpleXAuth.XAuthException.getCode in doInBackground.
     */
    private static final int TOKEN_REJECTED = 410012;
    private static final boolean DEBUG = Constants.DEBUG;
    
    public BaseAccesser() {
        super();
        // Makes this object its own callback, so the overridden hooks below receive the request
        // lifecycle.
        setCallback(this);
    }

    @Override
    public void onPrepared() {
    	mTask.request = new HttpPost(Constants.URL);
    }

    @Override
    public Object doInBackground(Object... params) {
        SimpleXAuth xuAuth = DCarApplication.getSimpleXAuth();

        HashMap<String, String> message = null;
        HashMap<String, FileItem> file = null;
        // One param is taken as the message map and two as message plus file map; any other count
        // logs in debug mode and returns null without sending anything.
        if (params.length == 1) {
            message = (HashMap<String, String>) params[0];
        } else if (params.length == 2) {
            message = (HashMap<String, String>) params[0];
            file = (HashMap<String, FileItem>) params[1];
        } else {
            if (DEBUG)
                Log.e(getClass().getCanonicalName(),
                        "will not request , params is illegality");
            return null;
        }
        try {
            return xuAuth.sendMessage(mTask.request, message, file);
        } catch (SimpleXAuth.XAuthException e) {
            e.printStackTrace();
            // Only a rejected token is returned as the exception itself, after auth info is
            // cleared, and BaseAccesser.onFinish does not notify observers for it; every other
            // failure falls through to return null.
            if (e.getCode() == TOKEN_REJECTED) {
            	DCarApplication.clearMopAuthInfo();
            	return e;
            }
        } catch (SimpleXAuth.MException e) {
            e.printStackTrace();
        } catch (SimpleXAuth.HTTPConnectionFailedException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return null;
    }

    @Override
    public void onFailure() {
       Toast.makeText(DCarApplication.mContext, DEFAULT_ERROR_MSG, Toast.LENGTH_SHORT).show();
    }

    @Override
	public void onFinish(Object rawResult) {
		// An XAuthException result is dropped here, while null and every other result are
		// forwarded to observers.
		if (!(rawResult instanceof SimpleXAuth.XAuthException )){
			setChanged();
			notifyObservers(rawResult);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Aborting the in-flight HTTP call before cancelling means dismissing the linked dialog
		// also stops the network work.
		if(mTask!=null && mTask.request != null)
		    mTask.request.abort();
		dialog.dismiss();
		super.cancel();
	}

    @Override
    public void execute(Object... params) {
    	ConnectivityManager manager =(ConnectivityManager) DCarApplication.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// Without an active, available network the request never starts and onFinish(null) is
		// called directly, so observers still receive null.
		if(networkInfo!=null && networkInfo.isAvailable()){
			super.execute(params);
		}else{
			onFinish(null);
		}
    }
}
