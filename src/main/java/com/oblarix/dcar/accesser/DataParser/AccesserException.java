/*
 * Carries a numeric status code from the access layer as an IOException and maps that code to a
 * fixed Chinese message for display.
 */
package com.oblarix.dcar.accesser.DataParser;

import java.io.IOException;

public class AccesserException extends IOException
{
	private static final long serialVersionUID = -1518258724401656008L;

	public static final int ACCESS_SYSTEM_UNUSUAL = 10000;
	public static final int ACCESS_OK = 10001;
	public static final int ACCESS_PARAMETER_ERROR = 10002;
	public static final int ACCESS_CLASS_EXIST = 10003;
	public static final int ACCESS_METHOD_EXIST = 10004;

	private int code = 0;

	public AccesserException(int code)
	{
		this.code = code;
	}

	public AccesserException(int code, String errorMessage, String msg)
	{
		super(msg);
		this.code = code;
	}

	/**
	 * The text comes from code alone; ACCESS_OK, 0 and any unlisted code fall to the default and
	 * get the same text as ACCESS_SYSTEM_UNUSUAL.
	 */
	public String getErrorMessage()
	{
		String error = null;

		switch (code)
		{
			case ACCESS_SYSTEM_UNUSUAL:
				error = "系统异常";

				break;
			case ACCESS_PARAMETER_ERROR:
				error = "参数错误";

				break;
			case ACCESS_CLASS_EXIST:
				error = "类不存在 ";

				break;
			case ACCESS_METHOD_EXIST:
				error = "方法不存在 ";

				break;
			default:
				error = "系统异常";

				break;
		}

		return error;
	}
}
