/*
 * Holds the plugin's process-wide static state: the four endpoint base URLs, the test-mode flag,
 * the app, player and user ids, the cached player JSON (an empty object at start), and the store
 * product lists.
 */
package com.ixlerel.androidplugin;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.List;

public class LCP {

	public static final String testUrl = "http://test.backend.example";
	public static final String testOAuthUrl = testUrl+":8080";
	public static final String serviceUrl = "https://api.backend.example";
	public static final String serviceOAuthUrl = "https://auth.backend.example";

	public static boolean _testMode = false;
	public static int _aid = 0;
	public static long _pid = 0;
	public static long _userId = 0;
	public static String _player = "{}";
	public static boolean initialize = false;
	public static List<SkuDetails> skuDetailsList;
	public static List<String> skuList;
	public static HashMap<String,String> skuDetailListJson;
}
