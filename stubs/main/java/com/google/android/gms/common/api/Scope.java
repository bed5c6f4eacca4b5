// Stand-in for Google Play services' OAuth scope.
package com.google.android.gms.common.api;

public class Scope
{
	/**
	 * The URI is dropped here; Play services' Scope keeps it.
	 */
	public Scope(String uri)
	{
	}
}
