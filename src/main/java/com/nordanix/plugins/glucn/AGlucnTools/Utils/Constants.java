package com.nordanix.plugins.glucn.AGlucnTools.Utils;

public class Constants
{
	/**
	 * The Unity game object that receives every callback sent through UnityPlayer.UnitySendMessage.
	 */
	public static final String UnityCallbackGameObjectName = "AGlucnTools";
}
