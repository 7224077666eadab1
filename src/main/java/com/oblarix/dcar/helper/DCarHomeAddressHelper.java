/*
 * Drives an address bar through three states (loading, ok, error) while the app's location service
 * looks for a fix. requestAddressUpdate, also run by the refresh button, shows the loading state
 * and starts location if it is not running. showLocating posts a 15-second timeout on the address
 * text view; if that call is still the latest attempt and the status is still loading when it
 * fires, the bar switches to the error state and location is stopped. updateAddress and
 * showCanNotQueryAddress change the status, so a pending timeout then does nothing.
 */
package com.oblarix.dcar.helper;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.DCarApplication;
import com.oblarix.dcar.R;

/**
 * 地址条的填充
 *
 */
public class DCarHomeAddressHelper {
    /**
     * Timeout in milliseconds, 15 * 1000 = 15000.
     */
    private static final long MAX_REQUEST_ADDRESS_DURATION = 15 * 1000;

    private Context mContext;

    private View loclayout;
    private View mProgressBar;
    private TextView mAddress;
    private View btn_refresh_address;

    /**
     * Read by each pending timeout to decide whether it still applies.
     */
    private AddressBarStatus mAddressBarStatus = AddressBarStatus.loading;
    /** Counts the locating attempts; only the latest one's timeout may act. */
    private int mAttempt;

    private enum AddressBarStatus {
        loading, ok, error
    }

    public DCarHomeAddressHelper(Context context, View loclayout) {
        this.mContext = context;
        this.loclayout = loclayout;

        this.mProgressBar = loclayout.findViewById(R.id.progress_bar);
        this.mAddress = (TextView) loclayout.findViewById(R.id.add_text);
        this.btn_refresh_address = loclayout.findViewById(R.id.btn_refresh_address);
        btn_refresh_address.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestAddressUpdate();
            }
        });
    }

    /**
     * 请求更新地址
     */
    public void requestAddressUpdate() {
        showLocating();
        // Start only when the manager reports it is not already running, so repeated refreshes do
        // not start it twice.
        if (!DCarApplication.getLBSManagement().mIsStart) {
            DCarApplication.getLBSManagement().startLoc();
        }
    }

    /**
     * 显示定位中状态，超时后显示无法定位
     */
    public void showLocating() {
        this.mProgressBar.setVisibility(View.VISIBLE);
        this.mAddress.setText("正在定位...");
        loclayout.setVisibility(View.VISIBLE);
        this.btn_refresh_address.setVisibility(View.INVISIBLE);
        // Each call posts its own timeout and none is removed, so repeated calls leave several
        // pending. Only the latest attempt's acts, and only if the status is still loading then.
        final int attempt = ++mAttempt;
        mAddress.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (attempt == mAttempt && mAddressBarStatus == AddressBarStatus.loading) {
                    showCanNotQueryAddress();
                    // Also stops location, so the service does not keep running behind the error
                    // message.
                    DCarApplication.getLBSManagement().stopLoc();
                }
            }
        }, MAX_REQUEST_ADDRESS_DURATION);
        // Marks this attempt as loading; the timeout posted above acts only if neither
        // updateAddress nor showCanNotQueryAddress runs before it fires.
        mAddressBarStatus = AddressBarStatus.loading;
    }

    public void showCanNotQueryAddress() {
        this.mAddress.setText("无法获取当前位置");
        this.mProgressBar.setVisibility(View.GONE);
        loclayout.setVisibility(View.VISIBLE);
        this.btn_refresh_address.setVisibility(View.VISIBLE);
        // Leaving loading makes any pending timeout a no-op, and the visible refresh button lets
        // the user try again.
        mAddressBarStatus = AddressBarStatus.error;
        Toast.makeText(mContext, "无法获取当前位置", Toast.LENGTH_LONG).show();
    }

    /**
     * 更新地址信息
     */
    public void updateAddress() {
        // Success hides the whole bar; this method does not set any address text.
        loclayout.setVisibility(View.GONE);
        mAddressBarStatus = AddressBarStatus.ok;
    }

}
