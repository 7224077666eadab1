/*
 * Wraps one background job in a BaseAsyncTask and routes each stage of it to an optional Callback.
 * execute builds a fresh task on every call and stores it in mTask, which cancel acts on; each
 * hook reads mCallback when it runs, so a callback set after execute still receives the later
 * stages.
 */
package com.oblarix.dcar.accesser;

import android.util.Log;

import com.oblarix.dcar.util.Constants;

import java.util.Observable;

public abstract class DCAccesser extends Observable{
	
	public String uuid;
	
	protected BaseAsyncTask mTask;
	
	protected Callback mCallback=null;
	
	public DCAccesser(){
		
	}
	public DCAccesser(Callback callback){
		mCallback=callback;
	}
	
	/**
	 * Each call replaces mTask, so cancel reaches only the most recent task. Inside the anonymous
	 * class, getClass() names the task class, not this accesser.
	 */
	public void execute(Object... params) {
		mTask = new BaseAsyncTask() {
			@Override
			public void onPrepared() {
				if(Constants.DEBUG)Log.d(this.getClass().getName(),"prepared to do the task:"+this.getClass().getCanonicalName());
				
				if(mCallback!=null)
					mCallback.onPrepared();
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				// With no callback the background step does no work and returns null.
				if(mCallback!=null)return mCallback.doInBackground(params); else return null;
				
			}
			
			@Override
			public  void onFinish(Object result) {
				if(Constants.DEBUG){
					if(result == null){
						Log.d(this.getClass().getName(), "result is null");
					}else{
						Log.d(this.getClass().getCanonicalName(), "result:"+result);
					}
				}
				
				if(mCallback!=null)
					mCallback.onFinish(result);

			}
			
			@Override
			public void onFailure() {
				if(Constants.DEBUG)Log.w(this.getClass().getName(),"failed on the task :"+ this.getClass().getCanonicalName());
				
				if(mCallback!=null)
					mCallback.onFailure();
			}
			
		};
		
		mTask.execute(params);
	}	
	
	
	public void cancel(){
		if(mTask!=null){
			mTask.cancel(true);
		}
	}

	
    public Callback getCallback() {
		return mCallback;
	}
	public void setCallback(Callback mCallback) {
		this.mCallback = mCallback;
	}
	public static interface Callback {
    	public void onPrepared();
    	public Object doInBackground(Object... params);
    	public void onFinish(Object result);
    	public void onFailure();
    }
}
