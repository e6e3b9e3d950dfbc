package me.hada.util;

import android.util.Log;

/**
 * Log wrapper. Every line is tagged with the calling class, and the message starts with the
 * calling method, so callers only pass the text.
 */
public class LogEx
{
	public static void v(String msg)
	{
		StackTraceElement caller = caller();
		Log.v(tag(caller), prefix(caller) + msg);
	}

	public static void d(String msg)
	{
		StackTraceElement caller = caller();
		Log.d(tag(caller), prefix(caller) + msg);
	}

	public static void i(String msg)
	{
		StackTraceElement caller = caller();
		Log.i(tag(caller), prefix(caller) + msg);
	}

	public static void w(String msg)
	{
		StackTraceElement caller = caller();
		Log.w(tag(caller), prefix(caller) + msg);
	}

	public static void e(String msg)
	{
		StackTraceElement caller = caller();
		Log.e(tag(caller), prefix(caller) + msg);
	}

	/**
	 * Index 0 is this method and 1 the LogEx method, so 2 is whoever called LogEx.
	 */
	private static StackTraceElement caller()
	{
		return new Throwable().getStackTrace()[2];
	}

	private static String tag(StackTraceElement caller)
	{
		String name = caller.getClassName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	private static String prefix(StackTraceElement caller)
	{
		return caller.getMethodName() + ": ";
	}
}
