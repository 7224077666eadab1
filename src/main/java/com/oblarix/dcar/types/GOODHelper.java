/*
 * Tracks one goods type's list, its accessor, and its paging and loading state; addArrayList
 * appends a page, while setArrayList replaces the whole list.
 */
package com.oblarix.dcar.types;

import com.oblarix.dcar.accesser.GoodlistAccesser;

import java.util.ArrayList;

public class GOODHelper{
	public enum LoadingStatus {normal, loading, ok, error}
	public GoodType goodType;
	public GoodlistAccesser mGoodlistAccesser;
	public ArrayList<GOOD> goodList;
	public boolean hasMoreData;
	public LoadingStatus mLoadingStatus = LoadingStatus.normal;
	public boolean isRefresh = false;
	
	/**
	 * The first page is kept by reference, so later appends also change the list the caller passed
	 * in.
	 */
	public void addArrayList(ArrayList<GOOD> list) {
		if (goodList == null){
			goodList = list;
		} else {
			goodList.addAll(list);
		}
	}
	
	public void setArrayList(ArrayList<GOOD> list) {
		if (goodList != null) {
			goodList.clear();
		}
		goodList = list;
	}
}
