/*
 * Wraps Android Log: verbose, debug and warning lines print only when PerpleSDK.IsDebug is true,
 * while error and info lines always print.
 */
package com.teldeza;

import android.util.Log;

import org.json.JSONObject;

public class PerpleLog
{

	static public void v(String tag, String msg)
	{
		if ( PerpleSDK.IsDebug == true )
			Log.v(tag, msg);
	}

	static public void d(String tag, String msg)
	{
		if ( PerpleSDK.IsDebug == true )
			Log.d(tag, msg);
	}
	
	static public void d(String tag, JSONObject json)
	{
		if ( PerpleSDK.IsDebug == true )
			Log.d(tag, json.toString());
	}

	static public void w(String tag, String msg)
	{
		if ( PerpleSDK.IsDebug == true )
			Log.w(tag, msg);
	}

	static public void w(String tag, String msg, Exception tr)
	{
		if ( PerpleSDK.IsDebug == true )
			Log.w(tag, msg, tr);
	}

	static public void e( String tag, String msg)
	{
		Log.e(tag, msg); //error는 항상 찍도록 한다
	}

	static public void i( String tag, String msg)
	{
		Log.i(tag, msg);
	}

}
