package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SIM
{

	public static final String SIM_TYPE_CM = "cm";
	public static final String SIM_TYPE_CT = "ct";
	public static final String SIM_TYPE_CU = "cu";

	public static String GetDeviceId(Context context)
	{
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	/**
	 * Returns one of the SIM_TYPE_ constants, or null for an unlisted code. A missing or too-short
	 * subscriber ID throws inside the try and also ends as null.
	 */
	public static String GetSPType(Context context)
	{
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// Log when the SIM card is not in "ready" state
			if (telephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY)
			{
				Debug.d("GetSPType: SIM card not in ready state.");
			}

			// Now grab the mobile country and network codes
			String sim = telephonyManager.getSubscriberId();
			// The subscriber ID begins with the three-digit mobile country code and then the
			// network code. For example, "46001..." gives type "460" and sp "01", which returns
			// SIM_TYPE_CU.
			String type = sim.substring(0, 3);
			String sp = sim.substring(3, 5);

			if (type.equals("460"))
			{
				if (sp.equals("00") || sp.equals("02"))
				{
					return SIM_TYPE_CM;
				}
				else if (sp.equals("01"))
				{
					return SIM_TYPE_CU;
				}
				else if (sp.equals("03"))
				{
					return SIM_TYPE_CT;
				}
			}
			else
			{
				Debug.d("SIM.GetSPType: Type indicates that SIM's SP is not from china.");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// We don't know what SP is used by this SIM card
		return null;
	}

}
