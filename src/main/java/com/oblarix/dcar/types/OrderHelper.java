/*
 * Holds one paged list of orders together with its loading flags and accessor.
 */
package com.oblarix.dcar.types;

import com.oblarix.dcar.accesser.OrderlistAccesser;

import java.util.ArrayList;

public class OrderHelper {
    public ArrayList<Order> orderList;
    public int orderlistStatus;
    public int index;//记录返回数据多每个类型的位置
    public boolean hasMoreData;
    public OrderlistAccesser mOrderlistAccesser;
    public GOODHelper.LoadingStatus mLoadingStatus = GOODHelper.LoadingStatus.normal;
   public boolean isRefresh = false;
    /**
     * The first batch becomes orderList itself, so the caller's list is shared rather than copied;
     * later batches are appended to it.
     */
    public void  	addArrayList(ArrayList<Order> gocaList)
    {
    	if(orderList == null)orderList = gocaList;
    	else orderList.addAll(gocaList);
    }
    public void  	setArrayList(ArrayList<Order> gocaList)
    {
    	// The old list is emptied before it is replaced, which also empties it for any other code
    	// holding that list.
    	if(orderList !=null)orderList.clear();
    	orderList = gocaList;
    }
}
