/*
 * Collects three star ratings and a free-text comment for an order passed in the launching intent,
 * then submits them through OrderPLAccesser. onCreate needs the "order" parcelable and finishes at
 * once without it; otherwise it binds the views and registers this activity as the accesser's
 * observer. onSubmit shows a progress dialog, picks a session id and sends the comment, and update
 * receives the reply, hides the dialog and returns PL_RESULT_CODE_OK to the caller only when
 * status_code is 1.
 */
package com.oblarix.dcar;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.oblarix.dcar.accesser.OrderPLAccesser;
import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.Order;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for Order Comments.
 */
public class DCarOrderPLActivity extends BaseActivity implements Observer {

	private RatingBar ratingBar1;
	private RatingBar ratingBar2;
	private RatingBar ratingBar3;
	private EditText content;
	private OrderPLAccesser mOrderPLAccesser;
	private Order order;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dcar_order_pl);

		// With no "order" extra the activity finishes before binding views or creating the
		// accesser.
		order = getIntent().getParcelableExtra("order");
		if (order == null) {
			finish();
		} else {
			ratingBar1 = (RatingBar) findViewById(R.id.ratingBar1);
			ratingBar2 = (RatingBar) findViewById(R.id.ratingBar2);
			ratingBar3 = (RatingBar) findViewById(R.id.ratingBar3);
			// Each bar starts at 3, so submitting without touching a bar sends grade 3 for it.
			ratingBar1.setRating(3);
			ratingBar2.setRating(3);
			ratingBar3.setRating(3);
			content = (EditText) findViewById(R.id.content);
			mOrderPLAccesser = new OrderPLAccesser();
			mOrderPLAccesser.addObserver(this);
		}
	}

	public void onBack(View v) {
		finish();
	}

	@Override
	public void update(Observable observable, Object data) {
		DialogAPI.hideDialog();
		// Stays -1 when the reply lacks an integer "status_code", so such a reply takes the
		// failure branch and the screen stays open.
		int status_code = -1;
		try {
			status_code = ((JSONObject) data).getInt("status_code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (status_code == 1) {
			// PL_RESULT_CODE_OK is set only on success.
			setResult(DCarApplication.PL_RESULT_CODE_OK);
			finish();
		} else {
			Toast.makeText(this, "评价失败", 3000).show();
		}
	}

	public void onSubmit(View v) {
		// getRating returns a float; the cast truncates, so 3.5 becomes 3.
		int grade = (int) ratingBar1.getRating();
		int grade_2 = (int) ratingBar2.getRating();
		int grade_3 = (int) ratingBar3.getRating();
		int app_id = 3;
		int id_in_app = order.mCart.merchant_id;
		// The cart total is truncated, so 59.9 gives a score of 59; the same value is formatted
		// twice into the description string.
		int score = (int) order.mCart.total_price;
		String description = getString(R.string.comment_description, score, score);
		DialogAPI.showProgressDialog(this, "评价中...", mOrderPLAccesser).show();
		String sid;
		// The login user's sid is used only when it is non-empty; otherwise the guest session id
		// from Preferences is sent.
		if(DCarApplication.getLoginUser() != null && DCarApplication.getLoginUser().sid.length() > 0){
			sid =  DCarApplication.getLoginUser().sid;
		}else{
			sid = Preferences.getGuestSID();
		}
		mOrderPLAccesser.Comment(sid, app_id, id_in_app,
				order.order_id, score, grade, grade_2, grade_3, content
				.getText().toString(), description);

	}

}
