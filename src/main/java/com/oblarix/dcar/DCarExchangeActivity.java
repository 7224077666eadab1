/*
 * Shows the presents that can be exchanged for points and opens a full-screen popup with the
 * details of one present. onCreate wraps the list area and its loading, no-data and error views in
 * a ListViewHelper, registers as an observer of PresentlistAccesser and requests the list. The
 * result arrives in update(), which adds one inflated row per present. Tapping a row fills the
 * popup widgets, which are inflated once and reused, and stores the point shortfall in the
 * exchange button's tag for onExchange. The back key or onMaxImagePushIn closes the popup.
 */
package com.oblarix.dcar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.accesser.PresentlistAccesser;
import com.oblarix.dcar.downloadqueue.DownloadUtil;
import com.oblarix.dcar.downloadqueue.ImageViewDownloadTask;
import com.oblarix.dcar.helper.ListViewHelper;
import com.oblarix.dcar.types.Present;
import com.oblarix.dcar.util.Util;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class DCarExchangeActivity extends BaseActivity implements
		Observer {
	private ListViewHelper mListViewHelper;
	private PresentlistAccesser mPresentlistAccesser;
	private LinearLayout presentLayout;
	private PopupWindow popupWindow;
	/**
	 * Root of the popup layout, inflated once in initPhotoWindow; the fields below point into it
	 * and are rewritten for each present shown.
	 */
	private View showmaxImagelayout;
    private ImageView imageicon;
    private TextView score;
    private TextView title;
    private TextView description;
    /**
     * Its tag holds the Integer shortfall set by onMaxImage, and onExchange reads it back.
     */
    private Button exchange;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dcar_exchange_list);
		presentLayout = (LinearLayout) this
				.findViewById(R.id.presentLayout);
		mListViewHelper = new ListViewHelper(this, presentLayout,
				findViewById(R.id.nodata), findViewById(R.id.error),
				findViewById(R.id.loading));

		mPresentlistAccesser = new PresentlistAccesser();
		mPresentlistAccesser.addObserver(this);
		// The request runs before the loading view is shown; the result arrives later through
		// update().
		mPresentlistAccesser.getPresentlist();
		mListViewHelper.showLoading();
		initPhotoWindow();
	}

	/**
	 * Runs in onCreate, so the popup widgets exist before any row can be tapped.
	 */
	private void initPhotoWindow() {
		showmaxImagelayout = LayoutInflater.from(this).inflate(
				R.layout.dcar_popup_present, null);
        imageicon = (ImageView)showmaxImagelayout.findViewById(R.id.imageicon);
        score = (TextView)showmaxImagelayout.findViewById(R.id.score);
        title = (TextView)showmaxImagelayout.findViewById(R.id.title);
        description = (TextView)showmaxImagelayout.findViewById(R.id.description);
        exchange = (Button) showmaxImagelayout.findViewById(R.id.exchange);
		popupWindow = new PopupWindow(showmaxImagelayout,
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
	}

	public void onBack(View v) {
		finish();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data == null) {
			mListViewHelper.showErrorView();
		} else {
			ArrayList<Present> presentList = (ArrayList<Present>) data;
			if (presentList.size() == 0) {
				mListViewHelper.showNoDataView();
			} else {
				mListViewHelper.showListView();
				Present p = null;
				View view = null;
				
				// One LayoutParams object is shared by all rows: full width, with 8dp left, right
				// and top margins converted to pixels through Util.getDimension.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.leftMargin = (int) Util.getDimension(this,
						TypedValue.COMPLEX_UNIT_DIP, 8);
				params.rightMargin = (int) Util.getDimension(this,
						TypedValue.COMPLEX_UNIT_DIP, 8);
				params.topMargin = (int) Util.getDimension(this,
						TypedValue.COMPLEX_UNIT_DIP, 8);

				for (int i = 0; i < presentList.size(); i++) {
					p = presentList.get(i);
					view = LayoutInflater.from(this).inflate(
							R.layout.listitem_exchange, null);
					// The listener reads the Present from the tapped view's tag, not from p,
					// because p is reassigned on every loop pass.
					view.setClickable(true);
					view.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							onMaxImage(v, (Present)v.getTag());
						}
					});
					view.setTag(p);
					((TextView)view.findViewById(R.id.score)).setText(p.score + "积分区");
                    ((TextView)view.findViewById(R.id.title)).setText(p.title);
                    ((TextView)view.findViewById(R.id.description)).setText(p.description);
					// Images whose URL ends in none.jpg are not downloaded, so the row keeps the
					// icon from its layout.
					if (!p.img_url.endsWith("none.jpg"))
						DownloadUtil.getInstance().addTask(
								this,
								new ImageViewDownloadTask(this, p.img_url,
										(ImageView) view
												.findViewById(R.id.presentIcon)));
					presentLayout.addView(view, params);
				}
			}
		}
	}
	
	private void onMaxImage(View v, Present p)
	{
		// A tap while the popup is already showing is ignored.
		if (!popupWindow.isShowing()) { 
            score.setText(p.score + "分");
            title.setText(p.title);
            description.setText(p.description);
            // parseInt throws NumberFormatException if score is not numeric. Example: score "500"
            // and a user with 320 points gives d = 180, so the button shows the shortfall; a user
            // with 600 points gives d = -100, and the button offers a phone exchange.
            int sc = Integer.parseInt(p.score);
            int d = sc - DCarApplication.getLoginUser().score;
            exchange.setTag(d);
            if(d > 0){
                exchange.setText("还差" + d + "分");
            }else{
                exchange.setText("电话兑换");
            }
			// Unlike the list rows, there is no none.jpg check here, so the image is requested
			// every time the popup opens.
			DownloadUtil.getInstance().addTask(
					this,
					new ImageViewDownloadTask(this, p.img_url,
							imageicon));
			popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
		}
	}

    /**
     * The tag is set only in onMaxImage, so this must be reached from the popup's button after a
     * present was opened.
     */
    public void onExchange(View v) {
        int d = (Integer)v.getTag();
        if(d > 0){
            Toast.makeText(this, "您的积分还不够吧", Toast.LENGTH_LONG).show();
        }else{
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call
            // itself.
            Intent intent=new Intent(); 
            intent.setAction("android.intent.action.DIAL");
            intent.setData(Uri.parse("tel:10000000000"));
            startActivity(intent);
        }
    }
	public void onMaxImagePushIn(View v) {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	
	/**
	 * While the popup is showing, the back key's down event only closes it and is consumed, so the
	 * activity is not finished.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

}
