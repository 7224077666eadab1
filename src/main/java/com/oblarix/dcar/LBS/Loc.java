/*
 * Plain holder for a coordinate pair and two place-name strings, both of which default to the
 * unknown-area text.
 */
package com.oblarix.dcar.LBS;

public class Loc{
	public double latitude;
	public double longitude;
	public String name = "未知地区";
	public String allname = "未知地区";
}
