package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK v2 PopupClickListener: a click on a PopupOverlay, with the index
 * of the clicked bitmap among those passed to showPopup.
 */
public interface PopupClickListener {

	void onClickedPopup(int index);
}
