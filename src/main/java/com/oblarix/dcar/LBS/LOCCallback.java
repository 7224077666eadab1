/*
 * Callback interface through which a location lookup hands back its Loc result.
 */
package com.oblarix.dcar.LBS;

/**
 * 获取定位回调
 */
public interface LOCCallback {
	public abstract void onLoc(Loc loc);
}
