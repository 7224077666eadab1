/*
 * Carries the device and notification settings from ServiceManager to CommuniateAlarmService
 * inside the start intent. The service mirrors these settings in shared preferences, and
 * initDevice rebuilds them from there.
 */
package com.oblarix.dcar.service;

import java.io.Serializable;

public class UdpDeviceMsg implements Serializable{
	private static final long serialVersionUID = 5749684600739502746L;
	public String productype;
	public String userid;
	public int merchant_id;
	public String deviceId;
	public int followTime;
	public int udpfreq;
	public String platform;
	public int rId;
	public String notifyTitle;
	public int soundtype;
	public int ctimes;
	/**
	 * Set to 1 by the service's onDestroy.
	 */
	public int allow;
	/**
	 * Parameter order differs from field order: deviceid comes before udpfreq, and followTime
	 * after it.
	 */
	public UdpDeviceMsg(String productype, String userid, int merchant_id, String deviceid,int udpfreq,int followTime,String platform,int rId,String notifyTitle,int soundtype,int ctimes,int allow)
	{
		this.productype = productype;
		this.userid = userid;
		this.merchant_id = merchant_id;
		this.deviceId = deviceid;
		this.udpfreq = udpfreq;
		this.followTime = followTime;
		this.platform = platform;
		this.rId = rId;
		this.notifyTitle = notifyTitle;
		this.soundtype = soundtype;
		this.ctimes = ctimes;
		this.allow = allow;
	}
	/**
	 * Used by initDevice, which sets the fields one by one; fields it does not set keep Java
	 * defaults, 0 or null.
	 */
	public UdpDeviceMsg()
	{
		
	}
}
