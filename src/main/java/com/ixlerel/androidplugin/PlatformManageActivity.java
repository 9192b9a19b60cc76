/*
 * Static entry points, called from Unity, that keep the app id, player id, user id, test flag and
 * a cached player JSON string in static fields of LCP, and send them as JSON POST bodies to a
 * remote service. init must run first, because it stores the activity that every later request
 * uses as its HTTP context. reportDeviceInfo and invoiceInapppurchase also run their work on that
 * activity's UI thread. getUrl and getOAuthUrl choose the test or live base address from the
 * stored flag. Item add and item use responses replace the cached player and notify the Unity
 * object LCPlatform, while the other calls only log the outcome.
 */
package com.ixlerel.androidplugin;

import android.app.Activity;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import org.json.JSONObject;

public class PlatformManageActivity extends UnityPlayerActivity {
	public static final String TAG = "LCPlatform";

	/**
	 * Created lazily by getInstance. Its only role here is to carry currentActivity for the static
	 * methods.
	 */
	public static PlatformManageActivity mPlatformManageActivity = null;

	/**
	 * Set only by init and read by every request. reportDeviceInfo and invoiceInapppurchase call
	 * runOnUiThread on it directly, so they need init to have run.
	 */
	public Activity currentActivity;

	/**
	 * aid must be a decimal integer string, e.g. "1024" gives _aid 1024. Otherwise parseInt throws
	 * before the activity is stored, though the test flag is already set by then.
	 */
	public static void init(Activity activity, String aid, boolean testMode) {
		LCP._testMode = testMode;
		LCP._aid = Integer.parseInt(aid);

		activity.getResources(); // 取得資源物件
		getInstance().currentActivity = activity;

		// Posts only a log line to the UI thread, which confirms that the stored activity accepts
		// UI work.
		getInstance().currentActivity.runOnUiThread(new Runnable() {

			public void run() {
				Log.d(TAG, "PlatformManageActivity initialize ok");
			}
		});
	}

	/**
	 * Base address for the /v1 endpoints: the test address when init was given testMode true, else
	 * the service address.
	 */
	public static String getUrl(){
		if (LCP._testMode) {
			return LCP.testUrl;
		} else {
			return LCP.serviceUrl;
		}
	}

	/**
	 * Base address for player/update, chosen by the same test flag.
	 */
	public static String getOAuthUrl(){
		if (LCP._testMode) {
			return LCP.testOAuthUrl;
		} else {
			return LCP.serviceOAuthUrl;
		}
	}

	/**
	 * The user id is stored before anything else, so it stays set even if the JSON rewrite or the
	 * POST below fails.
	 */
	public static void setUserId(long userId){
		LCP._userId = userId;
		// Rewrites user_id inside the cached player JSON. If _player does not parse as a JSON
		// object, the error is logged, the cache is left as it was, and the POST below still goes
		// out.
		try {
			JSONObject tempPlayer= new JSONObject(LCP._player);
			tempPlayer.put("user_id", LCP._userId);
			LCP._player = tempPlayer.toString();
		} catch (Exception e) {
			Log.d(TAG,e.getMessage());
		}
		AsyncHttpClient mHttpClient = new AsyncHttpClient();
		try {
			JSONObject json = new JSONObject();
			json.put("aid",LCP._aid);
			json.put("pid", LCP._pid);
			json.put("user_id", userId);
			StringEntity entity = new StringEntity(json.toString());
			// The response is only logged, and no message goes back to Unity for this call.
			mHttpClient.post(PlatformManageActivity.getInstance().currentActivity,
					PlatformManageActivity.getOAuthUrl()+"/player/update", entity,
					"application/json", new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {
							Log.d(TAG, "Http Post Success " + new String(responseBody));
						}
						@Override
						public void onFailure(int statusCode, Header[] headers,
											  byte[] responseBody, Throwable throwable) {
							Log.d(TAG, "Http Post Fail player/update Status Code:" + statusCode);
						}
					});
		} catch (Exception e) {
			Log.d(TAG,e.getMessage());
		}
	}

	/**
	 * Asks the server to add count of itemSlug for the user id last given to setUserId.
	 */
	public static void itemAdd(String itemSlug,int count){
		AsyncHttpClient mHttpClient = new AsyncHttpClient();

		try {
			JSONObject json = new JSONObject();
			json.put("aid",LCP._aid);
			json.put("pid", LCP._pid);
			json.put("user_id", LCP._userId);
			json.put("item", itemSlug);
			json.put("count", count);
			StringEntity entity = new StringEntity(json.toString());
			mHttpClient.post(PlatformManageActivity.getInstance().currentActivity,
					PlatformManageActivity.getUrl()+"/v1/PlayerItemAdd", entity,
					"application/json", new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {
							Log.d(TAG, "Http Post Success " + new String(responseBody));
							String result = new String(responseBody);
							// The response must hold a "player" object, which replaces the cached
							// player. If that parse fails, the handler returns after logging, so
							// Unity is told ITEM_ADD only when the cache was updated.
							try {
								JSONObject tempJSON= new JSONObject(result);
								JSONObject playerJSON = tempJSON.getJSONObject("player");
								LCP._player = playerJSON.toString();
								Log.d(TAG,LCP._player);
							} catch (Exception e) {
								Log.d(TAG,e.getMessage());
								return;
							}
							UnityPlayer.UnitySendMessage("LCPlatform", "PlayerUpdateSuccessCallback", "ITEM_ADD");
						}
						@Override
						public void onFailure(int statusCode, Header[] headers,
											  byte[] responseBody, Throwable throwable) {
							// On failure only the status code is logged, and no Unity message is
							// sent.
							Log.d(TAG, "Http Post Fail PlayerItemAdd Status Code:" + statusCode);
						}
					});
		} catch (Exception e) {
			Log.d(TAG,e.getMessage());
		}
	}

	/**
	 * Same request and response handling as itemAdd, but against PlayerItemUse, with ITEM_USE as
	 * the Unity message argument.
	 */
	public static void itemUse(String itemSlug,int count){
		AsyncHttpClient mHttpClient = new AsyncHttpClient();

		try {
			JSONObject json = new JSONObject();
			json.put("aid",LCP._aid);
			json.put("pid", LCP._pid);
			json.put("user_id", LCP._userId);
			json.put("item", itemSlug);
			json.put("count", count);
			StringEntity entity = new StringEntity(json.toString());
			mHttpClient.post(PlatformManageActivity.getInstance().currentActivity,
					PlatformManageActivity.getUrl()+"/v1/PlayerItemUse", entity,
					"application/json", new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
											  byte[] responseBody) {
							Log.d(TAG, "Http Post Success " + new String(responseBody));
							String result = new String(responseBody);
							try {
								JSONObject tempJSON= new JSONObject(result);
								JSONObject playerJSON = tempJSON.getJSONObject("player");
								LCP._player = playerJSON.toString();
								Log.d(TAG,LCP._player);
							} catch (Exception e) {
								Log.d(TAG,e.getMessage());
								return;
							}
							UnityPlayer.UnitySendMessage("LCPlatform", "PlayerUpdateSuccessCallback", "ITEM_USE");
						}
						@Override
						public void onFailure(int statusCode, Header[] headers,
											  byte[] responseBody, Throwable throwable) {
							Log.d(TAG, "Http Post Fail PlayerItemUse Status Code:" + statusCode);
						}
					});
		} catch (Exception e) {
			Log.d(TAG,e.getMessage());
		}
	}



	public static long getUserId_2() {
		return LCP._userId;
	}

	@SuppressWarnings("unused")
	private static void setPlayerId(long _pid) {
		LCP._pid = _pid;
	}

	public static long getPlayerId() {
		return LCP._pid;
	}

	public static String getPlayer(){
		return LCP._player;
	}

	/**
	 * The app id as a decimal string, e.g. 1024 becomes "1024"; getAid returns the same value as
	 * an int.
	 */
	public static String getApplicationId() {
		return String.valueOf(LCP._aid);
	}

	public static int getAid() {
		return LCP._aid;
	}

	public static long getPid() {
		return LCP._pid;
	}

	/**
	 * Builds the instance with new on the first call and returns that same one afterwards.
	 */
	public static PlatformManageActivity getInstance() {
		if (mPlatformManageActivity == null) {
			mPlatformManageActivity = new PlatformManageActivity();
		}
		return mPlatformManageActivity;
	}

	public static void reportDeviceInfo(final String deviceUniqueIdentifier,
										final String productName,
										final String platform,
										final String bundleIdentifier,
										final String ipAddress,
										final String deviceName,
										final String deviceType,
										final String operatingSystem) {

		// The JSON is built and the request started on the stored activity's UI thread rather than
		// the caller's thread.
		getInstance().currentActivity.runOnUiThread(new Runnable() {


			public void run() {
				AsyncHttpClient mHttpClient = new AsyncHttpClient();
				Log.d(TAG,"aid "+LCP._aid+" pid "+LCP._pid+" "+PlatformManageActivity.getUrl()+"/v1/ReportDeviceInfo");
				try {
					JSONObject json = new JSONObject();
					json.put("aid",LCP._aid);
					json.put("pid", LCP._pid);
					json.put("device_unique_identifier", deviceUniqueIdentifier);
					json.put("product_name", productName);
					json.put("platform", platform);
					json.put("bundle_identifier", bundleIdentifier);
					json.put("ip_address", ipAddress);
					json.put("device_name", deviceName);
					json.put("device_type", deviceType);
					json.put("operating_system", operatingSystem);
					Log.d(TAG,json.toString());
					// When the identifier is the empty string the JSON is still built and logged,
					// but no request is sent.
					if(!"".equals(deviceUniqueIdentifier))
					{
						StringEntity entity = new StringEntity(json.toString());
						mHttpClient.post(PlatformManageActivity.getInstance().currentActivity, PlatformManageActivity.getUrl()+"/v1/ReportDeviceInfo", entity,
								"application/json", new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode, Header[] headers,
														  byte[] responseBody) {
										Log.d(TAG, "Http Post Success " + new String(responseBody));
									}

									@Override
									public void onFailure(int statusCode, Header[] headers,
														  byte[] responseBody, Throwable throwable) {
										Log.d(TAG, "Http Post Fail ReportDeviceInfo Status Code:" + statusCode);
									}
								});
					}
				} catch (Exception e) {
					Log.d("deviceinfo error",e.getMessage());
				}
			}
		});
	}

	/**
	 * Sends the stored aid, pid and user id with the purchase. price and invoice_time go out as
	 * the given strings, and store and item_count as JSON numbers. The result is only logged.
	 */
	public static void invoiceInapppurchase( final String bundle_name,
											final String invoice_time,
											final String product_id,
											final String price,
											final String currency,
											final int store,
											final String order_id,
											final String receipt,
											final int item_count) {
		getInstance().currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				AsyncHttpClient mHttpClient = new AsyncHttpClient();
				try {
					JSONObject json = new JSONObject();
					json.put("aid",LCP._aid);
					json.put("pid", LCP._pid);
					json.put("user_id", LCP._userId);
					json.put("bundle_name", bundle_name);
					json.put("invoice_time", invoice_time);
					json.put("product_id", product_id);
					json.put("price", price);
					json.put("currency", currency);
					json.put("store", store);
					json.put("order_id", order_id);
					json.put("receipt", receipt);
					json.put("item_count", item_count);
					StringEntity entity = new StringEntity(json.toString());

					mHttpClient.post(PlatformManageActivity.getInstance().currentActivity,
							PlatformManageActivity.getUrl()+"/v1/InvoiceInapppurchase", entity,
							"application/json", new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
									Log.d(TAG, "/v1/InvoiceInapppurchase Http Post Success " + new String(responseBody));
								}

								@Override
								public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
									Log.d(TAG, "Http Post Fail InvoiceInapppurchase Status Code:" + statusCode);
								}
							});
				} catch (Exception e) {
					Log.d("deviceinfo error",e.getMessage());
				}
			}
		});
	}
}
