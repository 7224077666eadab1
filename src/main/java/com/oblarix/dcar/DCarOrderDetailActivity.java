/*
 * Shows one order's goods, delivery details and progress, and lets either the buyer or the
 * merchant change its status. The order passed in the launching Intent is drawn at once. An
 * OrderAccesser fetch then replaces it, both at start and on pull-to-refresh, and update redraws
 * from the fetched data. The isBusiness extra picks which of two panels is visible. Each panel's
 * buttons and progress dots follow the order's numeric status. Every button handler tags the
 * single shared OrderEditAccesser with one of the uuid constants before sending a status change,
 * and update reads that tag back to pick the toast and redraw the panel.
 */
package com.oblarix.dcar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.accesser.OrderAccesser;
import com.oblarix.dcar.accesser.OrderEditAccesser;
import com.oblarix.dcar.api.DialogAPI;
import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.Order;
import com.oblarix.dcar.types.OrderGood;
import com.oblarix.dcar.util.Util;
import com.oblarix.dcar.widget.ElasticScrollView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class DCarOrderDetailActivity extends BaseActivity implements Observer {

	/**
	 * Tags written to mOrderEditAccesser.uuid before each edit request. One accesser serves all
	 * six actions, so update compares the tag against these to learn which action has just
	 * completed.
	 */
	private static final String UUID_B_CANCEL = "uuid_b_cancel";
	private static final String UUID_B_OK = "uuid_b_ok";
	private static final String UUID_B_PS = "uuid_b_ps";
	private static final String UUID_U_CANCEL = "uuid_u_cancel";
	private static final String UUID_U_OK = "uuid_u_ok";
	private static final String UUID_U_PL = "uuid_u_pl";

	/**
	 * Set once from the Intent extra. It selects the visible panel, the status-to-button mapping,
	 * and whether edits go through orderBEdit with a merchant id or through orderEdit.
	 */
	private boolean isBusiness;
	private LinearLayout orderinfo;
	private LinearLayout orderlist;
	/**
	 * Sum of price times quantity over all cart goods, rebuilt by initOrderList and compared with
	 * the cart's total_price to decide on an extra discount row.
	 */
	private float count;
	/**
	 * Total quantity of all goods, shown next to the total price.
	 */
	private int share;
	private View userView;
	private View BusinessView;
	private Order order;
	/**
	 * Session id for every accesser call: the logged-in user's sid if non-empty, otherwise the
	 * stored guest sid.
	 */
	private String sid;
	private ElasticScrollView mElasticScrollView;
	private View btn_u_cancel;
	private View btn_u_ok;
	private ImageView u_state_1;
	private ImageView u_state_2;
	private ImageView u_state_3;
	private TextView ustate_1_text2;
	private TextView ustate_1_text3;
	private TextView ustate_2_text2;
	private TextView ustate_2_text3;
	private TextView ustate_3_text2;
	// business user views
	private View btn_b_cancel;
	private View btn_b_ok;
	private View btn_b_ps;
	private ImageView b_state_1;
	private ImageView b_state_2;
	private ImageView b_state_3;
	private TextView bstate_1_text2;
	private TextView bstate_1_text3;
	private TextView bstate_2_text2;
	private TextView bstate_2_text3;
	private TextView bstate_3_text2;
	private View btn_u_pl;
	/**
	 * True only when the guest sid was used; guest fetches call the getOrder overload without a
	 * merchant id.
	 */
	private boolean isGuest;
	/**
	 * Both accessers report back through update, which tells them apart with instanceof.
	 */
	private OrderAccesser mOrderAccesser;
	private OrderEditAccesser mOrderEditAccesser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcar_order_detail);

		// The order extra must be present. Without it the screen closes before any view is looked
		// up.
		isBusiness = getIntent().getBooleanExtra("isBusiness", false);
		order = getIntent().getParcelableExtra("order");
		if (order == null) {
			finish();
			return;
		}
		// A logged-in user with an empty sid is treated like no login, so the guest sid is tried
		// next.
		if (DCarApplication.getLoginUser() != null
				&& DCarApplication.getLoginUser().sid.length() > 0) {
			sid = DCarApplication.getLoginUser().sid;
			isGuest = false;
		} else {
			sid = Preferences.getGuestSID();
			if (sid != null && sid.length() > 0) {
				isGuest = true;
			} else {
				isGuest = false;
			}
		}
		// With neither a logged-in user nor a guest sid the order can't be fetched or changed.
		if (sid == null || sid.length() == 0) {
			finish();
			return;
		}
		// The detail content is inflated separately and added as the scroll view's child, so it
		// scrolls and supports pull-to-refresh.
		mElasticScrollView = (ElasticScrollView) findViewById(R.id.scrollView);
		View v = getLayoutInflater().inflate(
				R.layout.dcar_order_detail_content, null);
		mElasticScrollView.addChild(v);
		mElasticScrollView
				.setonRefreshListener(new ElasticScrollView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Repeats the guest versus logged-in choice made at the end of onCreate.
						// mOrderAccesser is only assigned further down, but this listener runs
						// later, on a refresh gesture.
						if (isGuest) {
							mOrderAccesser.getOrder(sid, order.order_id);
						} else
							mOrderAccesser.getOrder(sid,
									DCarApplication.getLoginUser().merchant_id,
									order.order_id);
						DialogAPI.showProgressDialog(
								DCarOrderDetailActivity.this, "获取订单数据中...",
								mOrderAccesser).show();
					}
				});

		// Both panels contain views with the same ids, such as btn_cancel and state_1. That is why
		// each lookup below is scoped to its own panel rather than to the activity.
		userView = findViewById(R.id.user);
		BusinessView = findViewById(R.id.business);
		userView.setVisibility(isBusiness == false ? View.VISIBLE : View.GONE);
		BusinessView
				.setVisibility(isBusiness == false ? View.GONE : View.VISIBLE);

		btn_u_cancel = userView.findViewById(R.id.btn_cancel);
		btn_u_ok = userView.findViewById(R.id.btn_ok);
		btn_u_pl = userView.findViewById(R.id.btn_pl);
		u_state_1 = (ImageView) userView.findViewById(R.id.state_1);
		u_state_2 = (ImageView) userView.findViewById(R.id.state_2);
		u_state_3 = (ImageView) userView.findViewById(R.id.state_3);
		ustate_1_text2 = (TextView) userView.findViewById(R.id.state_1_text2);
		ustate_1_text3 = (TextView) userView.findViewById(R.id.state_1_text3);
		ustate_2_text2 = (TextView) userView.findViewById(R.id.state_2_text2);
		ustate_2_text3 = (TextView) userView.findViewById(R.id.state_2_text3);
		ustate_3_text2 = (TextView) userView.findViewById(R.id.state_3_text2);

		btn_b_cancel = BusinessView.findViewById(R.id.btn_cancel);
		btn_b_ok = BusinessView.findViewById(R.id.btn_ok);
		btn_b_ps = BusinessView.findViewById(R.id.btn_ps);
		b_state_1 = (ImageView) BusinessView.findViewById(R.id.state_1);
		b_state_2 = (ImageView) BusinessView.findViewById(R.id.state_2);
		b_state_3 = (ImageView) BusinessView.findViewById(R.id.state_3);
		bstate_1_text2 = (TextView) BusinessView
				.findViewById(R.id.state_1_text2);
		bstate_1_text3 = (TextView) BusinessView
				.findViewById(R.id.state_1_text3);
		bstate_2_text2 = (TextView) BusinessView
				.findViewById(R.id.state_2_text2);
		bstate_2_text3 = (TextView) BusinessView
				.findViewById(R.id.state_2_text3);
		bstate_3_text2 = (TextView) BusinessView
				.findViewById(R.id.state_3_text2);

		// The first draw uses the order from the Intent, so the screen has content while the
		// network fetch is in progress.
		if (isBusiness) {
			initBusinessBtn(order.status);
		} else {
			initUserBtn(order.status);
		}

		orderlist = (LinearLayout) findViewById(R.id.orderlist);
		orderinfo = (LinearLayout) findViewById(R.id.orderinfo);

		initOrderList();
		initOrderinfo();

		// Observers are registered before the first getOrder call, so its result is delivered to
		// update.
		mOrderEditAccesser = new OrderEditAccesser();
		mOrderEditAccesser.addObserver(this);
		mOrderAccesser = new OrderAccesser();
		mOrderAccesser.addObserver(this);
		if (isGuest) {
			mOrderAccesser.getOrder(sid, order.order_id);
		} else
			mOrderAccesser.getOrder(sid, DCarApplication.getLoginUser().merchant_id, order.order_id);
		DialogAPI.showProgressDialog(this, "获取订单数据中...", mOrderAccesser)
				.show();
	}

	/**
	 * Rebuilds the delivery-info rows from scratch, so it can be called again after a refresh
	 * without duplicating rows. Name, phone, time and remark rows appear only when that field is
	 * non-empty. The address row always appears and falls back to a fixed text when there is no
	 * address.
	 */
	private void initOrderinfo() {
		orderinfo.removeAllViews();
		// Every info row uses a fixed height of 40dp converted to pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) Util.getDimension(this,
						TypedValue.COMPLEX_UNIT_DIP, 40));
		if (order.send_username != null && order.send_username.length() > 0) {
			TextView v1 = new TextView(this);
			v1.setTextAppearance(this, R.style.grey_lv3_5);
			// Each row formats a string resource with the field inserted and renders it through
			// Html.fromHtml, so the resource may hold markup.
			v1.setText(Html.fromHtml(getString(R.string.order_info_1,order.send_username)));
			orderinfo.addView(v1, params);
		}

		if (order.send_address != null && order.send_address.length() > 0) {
			TextView v2 = new TextView(this);
			v2.setTextAppearance(this, R.style.grey_lv3_5);
			v2.setText(Html.fromHtml(getString(R.string.order_info_2, order.send_address)));
			orderinfo.addView(v2, params);
		}else{
			TextView v2 = new TextView(this);
			v2.setTextAppearance(this, R.style.grey_lv3_5);
			v2.setText(Html.fromHtml(getString(R.string.order_info_2, "自取")));
			orderinfo.addView(v2, params);
		}

		if (order.send_phone != null && order.send_phone.length() > 0) {
			TextView v3 = new TextView(this);
			v3.setTextAppearance(this, R.style.grey_lv3_5);
			v3.setText(Html.fromHtml(getString(R.string.order_info_3, order.send_phone)));
			orderinfo.addView(v3, params);
		}

		if (order.send_time != null && order.send_time.length() > 0) {
			TextView v4 = new TextView(this);
			v4.setTextAppearance(this, R.style.grey_lv3_5);
			v4.setText(Html.fromHtml(getString(R.string.order_info_4, order.send_time)));
			orderinfo.addView(v4, params);
		}

		if (order.requirement_remark != null
				&& order.requirement_remark.length() > 0) {
			TextView v5 = new TextView(this);
			v5.setTextAppearance(this, R.style.grey_lv3_5);
			v5.setText(Html.fromHtml(getString(R.string.order_info_5, order.requirement_remark)));
			orderinfo.addView(v5, params);
		}
	}

	/**
	 * Rebuilds the goods list and recomputes share and count. A cart with no goods closes the
	 * screen instead of drawing an empty list.
	 */
	private void initOrderList() {
		if (order.mCart == null || order.mCart.orderGoodList == null
				|| order.mCart.orderGoodList.size() == 0) {
			finish();
			return;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				(int) Util.getDimension(this,
						TypedValue.COMPLEX_UNIT_DIP, 40));
		orderlist.removeAllViews();
		share = 0;
		count = 0;
		// One row is added per unit, not per good. For example, a good priced 12.5 with count 2
		// plus one priced 8 with count 1 gives three rows, share 3 and count 33.0.
		for (int i = 0; i < order.mCart.orderGoodList.size(); i++) {
			OrderGood val = order.mCart.orderGoodList.get(i);
			for (int j = 0; j < val.count; j++) {
				LinearLayout v = (LinearLayout) LayoutInflater.from(this)
						.inflate(R.layout.listitem_order, null);
				((TextView) v.findViewById(R.id.dishesPrice))
						.setText("" + val.price);
				((TextView) v.findViewById(R.id.dishesName)).setText(val.goods_name);
				orderlist.addView(v, params);
			}
			share += val.count;
			count += (val.count * val.price);
		}
		
		// the difference between the item sum and the cart total is shown as a discount line
		if(count != order.mCart.total_price){
			// Continuing the example, if total_price is 30 this row shows 3.0, because the
			// displayed value is count minus total_price. When the sums match, no row is added.
			LinearLayout v = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.listitem_order, null);
			((TextView) v.findViewById(R.id.dishesPrice))
			.setText("" + (count-order.mCart.total_price));
			((TextView) v.findViewById(R.id.dishesName)).setText("活动优惠");
			orderlist.addView(v, params);
		}

		((TextView) findViewById(R.id.countPirce)).setText(order.mCart.total_price+"元");
		((TextView) findViewById(R.id.share)).setText(share+"份");
		((TextView) findViewById(R.id.merchantName)).setText(order.mCart.merchant_name);
	}

	/**
	 * Sets the buyer panel for a status. Status 1 offers cancel, 2 and 3 offer the ok button, 4
	 * offers btn_pl, and 5, 6 and any other value show no buttons. Each case sets every button,
	 * dot and text, so a redraw never keeps leftovers from the previous status.
	 */
	private void initUserBtn(int status) {
		((Button)findViewById(R.id.phone)).setText("商家电话");
		switch (status) {
		// Only the first dot is filled and the later rows are blanked.
		case 1:
			btn_u_cancel.setVisibility(View.VISIBLE);
			btn_u_ok.setVisibility(View.GONE);
			btn_u_pl.setVisibility(View.GONE);
			u_state_1.setImageResource(R.drawable.round_blue);
			u_state_2.setImageBitmap(null);
			u_state_3.setImageBitmap(null);
			ustate_1_text2.setText(order.create_time+"下单");
			ustate_1_text3
					.setText("等待"+"    "+order.mCart.merchant_name+"    "+"确认您的订单");
			ustate_2_text2.setText("");
			ustate_2_text3.setText("");
			ustate_3_text2.setText("");
			break;
		// Statuses 2 and 3 show the same buttons and dots. They differ only in the second row's
		// text, where 3 adds ps_time.
		case 2:
			btn_u_cancel.setVisibility(View.GONE);
			btn_u_ok.setVisibility(View.VISIBLE);
			btn_u_pl.setVisibility(View.GONE);
			u_state_1.setImageResource(R.drawable.round_blue);
			u_state_2.setImageResource(R.drawable.round_blue);
			u_state_3.setImageBitmap(null);
			ustate_1_text2.setText(order.create_time+"下单");
			ustate_1_text3
					.setText(order.mCart.merchant_name+"已经确认您的订单");
			ustate_2_text2.setText(order.confirm_time+"商家确认");
			ustate_2_text3.setText("等待"+"    "+order.mCart.merchant_name+"    "+"配送您外卖");
			ustate_3_text2.setText("");
			break;
		case 3:
			btn_u_cancel.setVisibility(View.GONE);
			btn_u_ok.setVisibility(View.VISIBLE);
			btn_u_pl.setVisibility(View.GONE);
			u_state_1.setImageResource(R.drawable.round_blue);
			u_state_2.setImageResource(R.drawable.round_blue);
			u_state_3.setImageBitmap(null);
			ustate_1_text2.setText(order.create_time+"下单");
			ustate_1_text3.setText(order.mCart.merchant_name+"    "+"已经确认您的订单");
			ustate_2_text2.setText(order.confirm_time+"商家确认");
			ustate_2_text3.setText(order.ps_time+"配送员出发");
			ustate_3_text2.setText("");
			break;
		// Status 4 fills all three dots, adds receipt_time and shows only btn_pl.
		case 4:
			btn_u_cancel.setVisibility(View.GONE);
			btn_u_ok.setVisibility(View.GONE);
			btn_u_pl.setVisibility(View.VISIBLE);
			u_state_1.setImageResource(R.drawable.round_blue);
			u_state_2.setImageResource(R.drawable.round_blue);
			u_state_3.setImageResource(R.drawable.round_blue);
			ustate_1_text2.setText(order.create_time+"下单");
			ustate_1_text3.setText(order.mCart.merchant_name+"    "+"已经确认您的订单");
			ustate_2_text2.setText(order.confirm_time+"商家确认");
			ustate_2_text3.setText(order.ps_time+"配送员出发");
			ustate_3_text2.setText(order.receipt_time+"确认收货");
			break;
		// Same dots and texts as status 4 but with no buttons. onActivityResult forces this case
		// after a successful result from DCarOrderPLActivity.
		case 5:
			btn_u_cancel.setVisibility(View.GONE);
			btn_u_ok.setVisibility(View.GONE);
			btn_u_pl.setVisibility(View.GONE);
			u_state_1.setImageResource(R.drawable.round_blue);
			u_state_2.setImageResource(R.drawable.round_blue);
			u_state_3.setImageResource(R.drawable.round_blue);
			ustate_1_text2.setText(order.create_time+"下单");
			ustate_1_text3.setText(order.mCart.merchant_name+"    "+"已经确认您的订单");
			ustate_2_text2.setText(order.confirm_time+"商家确认");
			ustate_2_text3.setText(order.ps_time+"配送员出发");
			ustate_3_text2.setText(order.receipt_time+"确认收货");
			break;
		// Status 6 clears all three dots and keeps only the creation time with a fixed message.
		case 6:
			btn_u_cancel.setVisibility(View.GONE);
			btn_u_ok.setVisibility(View.GONE);
			btn_u_pl.setVisibility(View.GONE);
			u_state_1.setImageBitmap(null);
			u_state_2.setImageBitmap(null);
			u_state_3.setImageBitmap(null);
			ustate_1_text2.setText(order.create_time+"下单");
			ustate_1_text3.setText("订单已被取消");
			ustate_2_text2.setText("");
			ustate_2_text3.setText("");
			ustate_3_text2.setText("");
			break;
		// Any other value, including -1 from a failed edit-response parse, clears every dot and
		// text and hides all buttons.
		default:
			btn_u_cancel.setVisibility(View.GONE);
			btn_u_ok.setVisibility(View.GONE);
			btn_u_pl.setVisibility(View.GONE);
			u_state_1.setImageBitmap(null);
			u_state_2.setImageBitmap(null);
			u_state_3.setImageBitmap(null);
			ustate_1_text2.setText("");
			ustate_1_text3.setText("");
			ustate_2_text2.setText("");
			ustate_2_text3.setText("");
			ustate_3_text2.setText("");
			break;
		}
	}

	/**
	 * Sets the merchant panel for a status. Only status 1 (cancel and ok) and status 2 (btn_ps)
	 * offer buttons. The red text style marks the row that is waiting on the merchant: row 1 at
	 * status 1, row 2 at status 2.
	 */
	private void initBusinessBtn(int status) {
		((Button)findViewById(R.id.phone)).setText("买家电话");
		switch (status) {
		case 1:
			btn_b_cancel.setVisibility(View.VISIBLE);
			btn_b_ok.setVisibility(View.VISIBLE);
			btn_b_ps.setVisibility(View.GONE);
			b_state_1.setImageResource(R.drawable.round_blue);
			b_state_2.setImageBitmap(null);
			b_state_3.setImageBitmap(null);
			bstate_1_text3.setTextAppearance(this, R.style.red_lv3_5);
			bstate_2_text3.setTextAppearance(this, R.style.black_lv3_5);
			bstate_1_text2.setText(order.create_time+"下单");
			bstate_1_text3.setText("买家正在等待您的确认");
			bstate_2_text2.setText("");
			bstate_2_text3.setText("");
			bstate_3_text2.setText("");
			break;
		case 2:
			btn_b_cancel.setVisibility(View.GONE);
			btn_b_ok.setVisibility(View.GONE);
			btn_b_ps.setVisibility(View.VISIBLE);
			b_state_1.setImageResource(R.drawable.round_blue);
			b_state_2.setImageResource(R.drawable.round_blue);
			b_state_3.setImageBitmap(null);
			bstate_1_text3.setTextAppearance(this, R.style.black_lv3_5);
			bstate_2_text3.setTextAppearance(this, R.style.red_lv3_5);
			bstate_1_text2.setText(order.create_time+"下单");
			bstate_1_text3.setText("您已确定订单");
			bstate_2_text2.setText(order.confirm_time+"确认订单");
			bstate_2_text3.setText("买家正在等待您的配送");
			bstate_3_text2.setText("");
			break;
		// Statuses 3 to 5 show no merchant buttons and differ only in dots and texts.
		case 3:
			btn_b_cancel.setVisibility(View.GONE);
			btn_b_ok.setVisibility(View.GONE);
			btn_b_ps.setVisibility(View.GONE);
			b_state_1.setImageResource(R.drawable.round_blue);
			b_state_2.setImageResource(R.drawable.round_blue);
			b_state_3.setImageBitmap(null);
			bstate_1_text3.setTextAppearance(this, R.style.black_lv3_5);
			bstate_2_text3.setTextAppearance(this, R.style.black_lv3_5);
			bstate_1_text2.setText(order.create_time+"下单");
			bstate_1_text3.setText("您已确定订单");
			bstate_2_text2.setText(order.confirm_time+"商家确认");
			bstate_2_text3.setText(order.ps_time+"配送员出发");
			bstate_3_text2.setText("等待买家确认收货");
			break;
		case 4:
			btn_b_cancel.setVisibility(View.GONE);
			btn_b_ok.setVisibility(View.GONE);
			btn_b_ps.setVisibility(View.GONE);
			b_state_1.setImageResource(R.drawable.round_blue);
			b_state_2.setImageResource(R.drawable.round_blue);
			b_state_3.setImageResource(R.drawable.round_blue);
			bstate_1_text3.setTextAppearance(this, R.style.black_lv3_5);
			bstate_2_text3.setTextAppearance(this, R.style.black_lv3_5);
			bstate_1_text2.setText(order.create_time+"下单");
			bstate_1_text3.setText("您已确定订单");
			bstate_2_text2.setText(order.confirm_time+"商家确认");
			bstate_2_text3.setText(order.ps_time+"配送员出发");
			bstate_3_text2.setText(order.receipt_time+"确认收货");
			break;
		case 5:
			btn_b_cancel.setVisibility(View.GONE);
			btn_b_ok.setVisibility(View.GONE);
			btn_b_ps.setVisibility(View.GONE);
			b_state_1.setImageResource(R.drawable.round_blue);
			b_state_2.setImageResource(R.drawable.round_blue);
			b_state_3.setImageResource(R.drawable.round_blue);
			bstate_1_text3.setTextAppearance(this, R.style.black_lv3_5);
			bstate_2_text3.setTextAppearance(this, R.style.black_lv3_5);
			bstate_1_text2.setText(order.create_time+"下单");
			bstate_1_text3.setText("您已确定订单");
			bstate_2_text2.setText(order.confirm_time+"商家确认");
			bstate_2_text3.setText(order.ps_time+"配送员出发");
			bstate_3_text2.setText(order.receipt_time+"买家确认收货");
			break;
		case 6:
			btn_b_cancel.setVisibility(View.GONE);
			btn_b_ok.setVisibility(View.GONE);
			btn_b_ps.setVisibility(View.GONE);
			b_state_1.setImageBitmap(null);
			b_state_2.setImageBitmap(null);
			b_state_3.setImageBitmap(null);
			bstate_1_text3.setTextAppearance(this, R.style.black_lv3_5);
			bstate_2_text3.setTextAppearance(this, R.style.black_lv3_5);
			bstate_1_text2.setText(order.create_time+"下单");
			bstate_1_text3.setText("订单已被取消");
			bstate_2_text2.setText("");
			bstate_2_text3.setText("");
			bstate_3_text2.setText("");

			break;
		// Unlike the other cases, the default leaves the text styles unchanged and only blanks the
		// texts.
		default:
			btn_b_cancel.setVisibility(View.GONE);
			btn_b_ok.setVisibility(View.GONE);
			btn_b_ps.setVisibility(View.GONE);
			b_state_1.setImageBitmap(null);
			b_state_2.setImageBitmap(null);
			b_state_3.setImageBitmap(null);
			bstate_1_text2.setText("");
			bstate_1_text3.setText("");
			bstate_2_text2.setText("");
			bstate_2_text3.setText("");
			bstate_3_text2.setText("");
			break;
		}
	}

	public void onBack(View v) {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs when either accesser reports a result. A null data means failure, and in that case only
	 * a toast is shown.
	 */
	@Override
	public void update(Observable observable, Object data) {
		// The progress dialog and the refresh indicator are closed first, on every path, so
		// neither stays on screen after a failure.
		DialogAPI.hideDialog();
		mElasticScrollView.onRefreshComplete();

		if (observable instanceof OrderAccesser) {
			if (data == null) {
				Toast.makeText(this, "交易失败", 3000).show();
				return;
			}
			if (order != null)
				order = null;
			// A fetched order replaces the Intent's order entirely. If parsing throws, the
			// exception is only printed and the redraw uses whatever initOrder filled in before it
			// failed.
			order = new Order();
			try {
				order.initOrder((JSONObject) data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			if (isBusiness) {
				initBusinessBtn(order.status);
			} else {
				initUserBtn(order.status);
			}
			initOrderList();
			initOrderinfo();
		} else {
			// Edit result: the uuid tag set by the button handler decides which success or failure
			// text applies.
			String uuid = ((OrderEditAccesser) observable).uuid;
			if (data == null) {
				Toast.makeText(this, "交易失败", 3000).show();
			} else {
				// -1 defaults stand for values that could not be read. A missing status_code
				// therefore counts as failure, and a missing status falls to the default panel
				// case.
				int status_code = -1;
				int status = -1;
				String orderErro = "";
				String orderOK = "";
				try {
					status_code = ((JSONObject) data).getInt("status_code");
					status = ((JSONObject) data).getInt("status");
					order.initOrder((JSONObject) data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even when parsing threw. After a failed parse, order.status is set to -1.
				order.status = status;
				if (uuid.equals(UUID_U_CANCEL)) {
					if (status_code != 1) {
						orderErro = "取消订单失败，请重新再试。";
					} else {
						orderOK = "取消订单成功。";
					}
				} else if (uuid.equals(UUID_U_OK)) {
					if (status_code != 1) {
						orderErro = "确认收货失败，请重新再试。";
					} else {
						orderOK = "确认收货成功。";
					}
				} else if (uuid.equals(UUID_U_PL)) {
					if (status_code != 1) {
						orderErro = "评论失败，请重新再试。";
					} else {
						orderOK = "评论成功。";
					}
				} else if (uuid.equals(UUID_B_OK)) {
					if (status_code != 1) {
						orderErro = "确认订单失败，请重新再试。";
					} else {
						// On a successful merchant confirm, confirm_time is stamped with the
						// device's current time as yyyy-MM-dd HH:mm:ss. This overwrites whatever
						// initOrder set, so the confirm row shows a time right away.
						DateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						Date curDate = new Date();
						curDate.setTime(System.currentTimeMillis());
						order.confirm_time = formatter.format(curDate);
						orderOK = "确认订单成功。";
					}
				} else if (uuid.equals(UUID_B_CANCEL)) {
					if (status_code != 1) {
						orderErro = "取消订单失败，请重新再试。";
					} else {
						orderOK = "取消订单成功。";
					}
				} else if (uuid.equals(UUID_B_PS)) {
					if (status_code != 1) {
						orderErro = "确定配送失败，请重新再试。";
					} else {
						orderOK = "确定配送成功。";
					}
				}
				// Only status_code 1 counts as success. The panel is redrawn only then, so a
				// failed edit leaves the previous buttons on screen.
				if (status_code != 1) {
					Toast.makeText(this, orderErro, 3000).show();
				} else {
					Toast.makeText(this, orderOK, 3000).show();
					if (isBusiness) {
						initBusinessBtn(order.status);
					} else {
						initUserBtn(order.status);
					}
				}
			}

		}
	}

	/**
	 * Merchant ok asks for status 2. Like the other merchant handlers, it requires getLoginUser()
	 * to be non-null because it reads merchant_id.
	 */
	public void onBok(View v) {
		mOrderEditAccesser.uuid = UUID_B_OK;
		mOrderEditAccesser.orderBEdit(sid, DCarApplication.getLoginUser().merchant_id,
				order.order_id, 2);
		DialogAPI.showProgressDialog(this, "确认订单中..", mOrderEditAccesser);
	}

	/**
	 * Merchant cancel asks for status 6.
	 */
	public void onBcancel(View v) {
		mOrderEditAccesser.uuid = UUID_B_CANCEL;
		mOrderEditAccesser.orderBEdit(sid, DCarApplication.getLoginUser().merchant_id,
				order.order_id, 6);
		DialogAPI.showProgressDialog(this, "取消订单中..", mOrderEditAccesser);
	}

	/**
	 * Merchant btn_ps asks for status 3.
	 */
	public void onBps(View v) {
		mOrderEditAccesser.uuid = UUID_B_PS;
		mOrderEditAccesser.orderBEdit(sid, DCarApplication.getLoginUser().merchant_id,
				order.order_id, 3);
		DialogAPI.showProgressDialog(this, "确认配送中..", mOrderEditAccesser);
	}

	/**
	 * Buyer cancel asks for status 6 through orderEdit, which takes no merchant id and so also
	 * works for a guest sid.
	 */
	public void onUserCancel(View v) {
		mOrderEditAccesser.uuid = UUID_U_CANCEL;
		mOrderEditAccesser.orderEdit(sid, order.order_id, 6);
		DialogAPI.showProgressDialog(this, "取消订单中..", mOrderEditAccesser);
	}

	/**
	 * Buyer ok asks for status 4.
	 */
	public void onUserOk(View v) {
		mOrderEditAccesser.uuid = UUID_U_OK;
		mOrderEditAccesser.orderEdit(sid, order.order_id, 4);
		DialogAPI.showProgressDialog(this, "确认收货中..", mOrderEditAccesser);
	}

	/**
	 * Opens DCarOrderPLActivity with the current order. Its result is handled in onActivityResult
	 * under PL_REQUSET_CODE.
	 */
	public void onUserPl(View v) {
		Intent i = new Intent();
		i.setClass(this, DCarOrderPLActivity.class);
		i.putExtra("order", order);
		startActivityForResult(i, DCarApplication.PL_REQUSET_CODE);

	}

	/**
	 * Opens the dialer prefilled rather than placing the call. The merchant dials the order's
	 * send_phone, and the buyer dials the cart's merchant_phone. Both branches also pass
	 * merchant_phone to option on the application context.
	 */
	public void onPhone(View v) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_DIAL);
		if (isBusiness) {
			intent.setData(Uri.parse("tel:" + order.send_phone));
			DCarApplication.getContext().option(order.mCart.merchant_phone);
		} else {
			intent.setData(Uri.parse("tel:" + order.mCart.merchant_phone));
			DCarApplication.getContext().option(order.mCart.merchant_phone);
		}
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this request code combined with PL_RESULT_CODE_OK counts as a posted review; any other
		// result leaves the panel unchanged.
		if (requestCode == DCarApplication.PL_REQUSET_CODE
				&& resultCode == DCarApplication.PL_RESULT_CODE_OK) {
			Toast.makeText(this, "评论成功!", 3000).show();
			// Only the panel is switched to status 5. order.status itself is unchanged, so the
			// next refresh redraws from the server's status.
			initUserBtn(5);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
