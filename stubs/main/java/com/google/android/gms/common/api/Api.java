// Stand-in for Google Play services' API key type.
package com.google.android.gms.common.api;

public class Api
{
}
