// Stand-in for the native engine's logger: prints to standard error.
package com.ideateca.core.util;

public class Log
{
	public enum LogLevel { IDTK_LOG_ERROR }

	public static void log(LogLevel level, String message)
	{
		System.err.println(level + ": " + message);
	}
}
