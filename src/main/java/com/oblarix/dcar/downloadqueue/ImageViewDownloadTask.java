/*
 * Image download task that fills ImageViews even when list rows reuse them for other URLs. Each
 * activity owns a buffer of weak ImageView references, and a shared weak map records the URL each
 * view last requested. When a download finishes, only views whose latest URL still matches get the
 * bitmap, posted to the UI thread. Those views and any cleared references then leave the buffer.
 */
package com.oblarix.dcar.downloadqueue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.oblarix.dcar.util.Constants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageViewDownloadTask extends ImageDownloadTask {

	// Synchronized itself: each activity's tasks lock their own buffer, not this shared map.
	private static Map<ImageView, String> sImageViewUrlMap = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Keyed weakly by activity, so each activity's buffer can be collected along with it.
	 */
	private static WeakHashMap<Object, List<WeakReference<ImageView>>> sBufferMap = new WeakHashMap<Object, List<WeakReference<ImageView>>>();

	private List<WeakReference<ImageView>> mBuffer;
	private Activity mActivity;

	private DownloadListener mDownloadListener = new DownloadListener() {

		@Override
		public void onFinish(String url, Bitmap img) {
			if (img == null && Constants.DEBUG) {
				System.out.println("invalid image: " + url);
			}
			List<WeakReference<ImageView>> imageViewToBeRemoved = new ArrayList<WeakReference<ImageView>>();
			synchronized (mBuffer) {
				for (final WeakReference<ImageView> imageViewRef : mBuffer) {
					if (imageViewRef.get() != null) {
						// Example: a reused view requests A and then B, so the map holds B. When A
						// finishes, the view is neither updated nor removed; B's finish later sets
						// it.
						if (url.equals(sImageViewUrlMap.get(imageViewRef.get()))) {
							mActivity.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (imageViewRef.get() != null) {
										// A null bitmap leaves the view's current image in place.
										if (img != null) {
											imageViewRef.get().setImageBitmap(img);
										}
									}
								}
							});
							imageViewToBeRemoved.add(imageViewRef);
						}
					} else {
						// 结果弱引用的被回收了，移除元素，防止占用更多内存
						imageViewToBeRemoved.add(imageViewRef);
					}
					
				}
				mBuffer.removeAll(imageViewToBeRemoved);
			}
		}

		@Override
		public void onError(String url, Exception e) {
		}

	};

	private static List<WeakReference<ImageView>> getBuffer(Object key) {
		if (!sBufferMap.containsKey(key)) {
			sBufferMap.put(key, new ArrayList<WeakReference<ImageView>>());
		}
		return sBufferMap.get(key);
	}

	public ImageViewDownloadTask(Activity activity, String url, ImageView view) {
		this(activity, url, view, getBuffer(activity));
	}

	public ImageViewDownloadTask(Activity activity, String url, ImageView view,
			List<WeakReference<ImageView>> buffer) {
		super(url);
		// A passed-in buffer is registered only if the activity has none yet. Otherwise this task
		// uses the passed buffer while the map keeps the existing one.
		if (!sBufferMap.containsKey(activity)) {
			sBufferMap.put(activity, buffer);
		}
		mActivity = activity;
		mBuffer = buffer;
		boolean inRow = false;
		synchronized (mBuffer) {
			// Recording the URL under the buffer's lock orders it against a finish callback, which
			// takes the same lock, so the newest request wins.
			sImageViewUrlMap.put(view, url);
			// A view already in the buffer is not added again, so a view reused for several URLs
			// keeps one entry.
			for (WeakReference<ImageView> imageViewRef : mBuffer) {
				if (view.equals(imageViewRef.get())) {
					inRow = true;
					break;
				}
			}
			if (!inRow) {
				mBuffer.add(new WeakReference<ImageView>(view));
			}
		}
		addListener(mDownloadListener);
	}

}
