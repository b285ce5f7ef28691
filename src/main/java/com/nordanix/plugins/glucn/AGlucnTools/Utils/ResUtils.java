package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import android.content.Context;

public class ResUtils
{
	/**
	 * Returns the id of the resource of that name and type in the app's package, or 0 when there
	 * is none.
	 */
	public static int getResID(Context context, String name, String type)
	{
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
