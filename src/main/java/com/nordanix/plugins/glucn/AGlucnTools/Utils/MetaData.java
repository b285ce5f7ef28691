package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaData
{
	/**
	 * Returns the application meta-data value for the key as a string, or null when it is absent.
	 */
	public static String GetValue(Context context, String key)
	{
		try
		{
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if ((applicationInfo.metaData != null) && (applicationInfo.metaData.get(key) != null))
			{
				return String.valueOf(applicationInfo.metaData.get(key));
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Debug.e("MetaData.GetValue: Unable to retrieve application info.");
		}

		return null;
	}
}
