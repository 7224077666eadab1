/*
 * AsyncTask skeleton that maps the Android lifecycle onto three hooks: onPrepared before the
 * background run, onFailure for a null result, and onFinish for every result. The HttpPost it
 * holds is aborted when the task is cancelled.
 */
package com.oblarix.dcar.accesser;

import android.os.AsyncTask;
import android.util.Log;

import com.oblarix.dcar.util.Constants;

import org.apache.http.client.methods.HttpPost;

public abstract class BaseAsyncTask extends AsyncTask<Object, Integer, Object> {
	
	public HttpPost request = null;
	
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(request!=null)
			request.abort();
	}

	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		// A null result triggers onFailure and then still reaches onFinish.
		if (result == null)	onFailure();
		else if (Constants.DEBUG) Log.e("BaseAsyncTask", "result:" + result.toString());
		onFinish(result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		onPrepared();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	protected abstract void onFinish(Object result);
	
	protected abstract void onFailure();
	
	protected abstract void onPrepared();
}
