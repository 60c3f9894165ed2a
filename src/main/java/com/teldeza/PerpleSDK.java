package com.teldeza;

/**
 * SDK-wide settings.
 */
public class PerpleSDK
{

	/**
	 * Turns on verbose, debug and warning output of PerpleLog.
	 */
	public static boolean IsDebug = false;

}
