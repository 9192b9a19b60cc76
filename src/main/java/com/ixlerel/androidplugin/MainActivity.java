/*
 * Bridges a Unity game to Google Sign-In, Google Play Billing, Firebase Analytics and a backend
 * reached over HTTP, with every result reported to Unity through UnitySendMessage calls aimed at
 * the "LCPlatform" object. The static methods serve as the entry points called from Unity and all
 * work through the single object returned by getInstance, whose fields are filled by init. The
 * product cache, sign-in state and test/production switch live in static fields of LCP, shared
 * between these methods and the async callbacks. init must run before queryProduct, buy,
 * getIdToken, signIn, signOut or logEvent, because those read the activity, sign-in client or
 * billing client that init stores. A completed purchase is consumed, priced from the cached
 * product details, then posted to the backend as an invoice before Unity hears of success.
 */
package com.ixlerel.androidplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity  {
    public static final String TAG = "LCPlatform";
    /**
     * Read only to decide whether extra logs and toasts are shown; no purchase, sign-in or message
     * flow depends on it.
     */
    public static  boolean debugMode = false;
    /**
     * Within this class it is only written by onServiceDisconnected, which clears it to null.
     */
    public IInAppBillingService mService;
    public ServiceConnection mServiceConn;
    public  String googleAppId;
    /**
     * Static so that the object built by getInstance, which is made with the constructor and so
     * never goes through onCreate, still reaches the analytics instance obtained by the running
     * activity.
     */
    public static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Request code passed by signIn to startActivityForResult and matched again in
     * onActivityResult to pick out the sign-in result.
     */
    public static final int RC_GET_TOKEN = 9002;
    /**
     * Lazily filled by getInstance; onCreate does not assign it, so it is not the activity object
     * Android created.
     */
    public static MainActivity mMainActivity = null;
    public GoogleSignInClient mGoogleSignInClient;
    /**
     * Built and connected in init; queryProduct, buy and consume call it directly and throw a
     * NullPointerException if init has not run yet.
     */
    private BillingClient mBillingClient;
    public  String serverClientId;
    /**
     * The activity passed to the first init call, used for UI-thread work, toasts, the billing
     * flow and as the HTTP request context.
     */
    public   Activity currentActivity;
    public Context context;
  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
      Log.d(TAG, "onCreate call");
      this.context  = this;
      // Analytics must be obtained here because the static helpers call setUserId, setUserProperty
      // and logEvent on it without a null check.
      mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
      Log.d(TAG, "FirebaseAnalytics.getInstance(this);");
      mFirebaseAnalytics.getAppInstanceId();
  }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on every resume, so the static field points at the instance for the
        // activity that is currently resumed.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Log.d(TAG, "onResume mFirebaseAnalytics " + mFirebaseAnalytics);

    }
    /**
     * Registers a product id for the next queryProduct call, creating the list on first use;
     * adding an id that is already present does nothing, so repeated calls from Unity leave a
     * single entry.
     */
    public static void addProduct(String id){
        if(LCP.skuList == null){
            LCP.skuList = new ArrayList<>();

        }
        if(!LCP.skuList.contains(id)){
            if(debugMode)
                Log.d(TAG, "addProduct " +id);
            LCP.skuList.add(id);
        }
    }
    /**
     * Returns the cached details JSON for a product id, or the literal "{}" when nothing has been
     * queried yet or the id was not in the last response; for example, before queryProduct
     * completes, getProduct of any id gives "{}".
     */
    public static  String getProduct(String id){
        if(LCP.skuDetailListJson != null){
            if(LCP.skuDetailListJson.containsKey(id) ){
                return LCP.skuDetailListJson.get(id);
            }else {
                return "{}";
            }
        }else {
            return "{}";
        }


    }
    /**
     * Asks the billing client for details of every id collected by addProduct and rebuilds the
     * JSON cache that getProduct and consume read from; Unity is told through OnQueryProduct once
     * the answer arrives.
     */
    public static  void queryProduct(){
        if(LCP.skuList == null){
            LCP.skuList = new ArrayList<>();

        }
        if(LCP.skuDetailsList == null){
            LCP.skuDetailsList = new ArrayList<>();

        }
        if(LCP.skuDetailListJson == null){
            LCP.skuDetailListJson = new HashMap<>();
        }
        // With no ids registered the query is skipped and OnQueryProduct is sent at once, so Unity
        // still gets its callback.
        if(LCP.skuList.size() > 0){
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(LCP.skuList).setType(BillingClient.SkuType.INAPP);
            // Runs on the billing client built by init; calling this before init throws because
            // mBillingClient is still null.
            getInstance().mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            if (skuDetailsList != null) {
                                // A non-null response replaces both caches outright, so products
                                // missing from it disappear; a null list leaves the previous cache
                                // untouched.
                                LCP.skuDetailsList = new ArrayList<>();
                                LCP.skuDetailListJson = new HashMap<>();
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    LCP.skuDetailsList.add(skuDetails);
                                    Log.d(TAG, "test4");
                                    JSONObject sku = new JSONObject();
                                    try {
                                        sku.put("description", skuDetails.getDescription());
                                        sku.put("freeTrialPeriod", skuDetails.getFreeTrialPeriod());
                                        sku.put("introductoryPrice", skuDetails.getIntroductoryPrice());
                                        sku.put("introductoryPriceAmountMicros", skuDetails.getIntroductoryPriceAmountMicros());
                                        sku.put("introductoryPriceCycles", skuDetails.getIntroductoryPriceCycles());
                                        sku.put("introductoryPricePeriod", skuDetails.getIntroductoryPricePeriod());
                                        sku.put("price", skuDetails.getPrice());
                                        sku.put("priceCurrencyCode", skuDetails.getPriceCurrencyCode());
                                        sku.put("sku", skuDetails.getSku());
                                        sku.put("subscriptionPeriod", skuDetails.getSubscriptionPeriod());
                                        sku.put("title", skuDetails.getTitle());
                                        sku.put("type", skuDetails.getType());
                                        sku.put("priceAmountMicros", skuDetails.getPriceAmountMicros());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Keyed by the product id reported in the response, which is
                                    // the key getProduct and consume look up; a JSONException on
                                    // one field still stores whatever fields were put before it.
                                    LCP.skuDetailListJson.put(skuDetails.getSku(), sku.toString());
                                    if(debugMode)
                                        Log.d(TAG, "onSkuDetailsResponse " + sku.toString());
                                }
                            }
                            // OnQueryProduct is sent whatever the response code, so Unity has to
                            // use getProduct to find out which products actually loaded.
                            Log.d(TAG, "onSkuDetailsResponse responseCode");
                            UnityPlayer.UnitySendMessage("LCPlatform", "OnQueryProduct", "");


                        }
                    });
        }else {
            UnityPlayer.UnitySendMessage("LCPlatform", "OnQueryProduct", "");
        }



    }

    /**
     * Sets up Google Sign-In and the billing client for the given activity, then tells Unity
     * through OnInitCallback.
     */
    public static void init(Activity activity){
        // Only the first call reads the clientId string resource and stores the activity; later
        // calls reuse those, even when a different activity is passed.
        if(!LCP.initialize) {
            Resources res = activity.getResources();
            getInstance().serverClientId = res.getString(res.getIdentifier("clientId", "string", activity.getPackageName()));
            getInstance().currentActivity = activity;
            LCP.initialize = true;

        }
        // Client creation and the setup toasts run on the UI thread of the stored activity.
        getInstance().currentActivity.runOnUiThread(new Runnable() {

            public void run() {

                Log.d(TAG, "MainActivity "+getInstance().serverClientId);
                // A client id without the expected suffix only produces a warning log and toast;
                // setup carries on with that id regardless.
                validateServerClientID(getInstance().serverClientId);
                // Configure sign-in to request the user's ID, email address, and basic
                // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(getInstance().serverClientId)
                        .requestEmail()
                        .build();

                // Build a GoogleSignInClient with the options specified by gso.
                getInstance().mGoogleSignInClient = GoogleSignIn.getClient(getInstance().currentActivity, gso);

                // A repeated init ends the old billing connection before replacing the client, so
                // only one connection is kept open.
                if (getInstance().mBillingClient != null)
                    getInstance().mBillingClient.endConnection();
                getInstance().mBillingClient = BillingClient.newBuilder(getInstance().currentActivity).setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                        // Each purchase reported with OK is consumed at once, which is what starts
                        // the invoice step and the success or failure callback.
                        if (responseCode == BillingClient.BillingResponse.OK
                                && purchases != null) {
                            for (Purchase purchase : purchases) {
                                consume(purchase);
                            }
                        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
                            // Handle an error caused by a user cancelling the purchase flow.

                            if (debugMode)
                                Toast.makeText(getInstance().currentActivity, "BillingClient.BillingResponse.USER_CANCELED", Toast.LENGTH_LONG).show();
                            // Unity receives the response code as the message text for a cancelled
                            // purchase.
                            UnityPlayer.UnitySendMessage("LCPlatform", "OnBuyProductCancel", String.valueOf(responseCode));
                        } else {
                            // For any other code, OnBuyProductFailed is sent once per reported
                            // purchase with its sku; when the purchase list is null, Unity
                            // receives no message for that error.
                            if (purchases != null)
                                for (Purchase purchase : purchases) {
                                    // Handle any other error codes.
                                    if (debugMode)
                                        Log.d(TAG, "OnBuyProductFailed ");
                                    UnityPlayer.UnitySendMessage("LCPlatform", "OnBuyProductFailed", purchase.getSku());
                                }
                        }

                    }
                }).build();
                // Callbacks only log, and on disconnect clear mService; no bind call in this class
                // uses this connection.
                getInstance().mServiceConn = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        Log.d(TAG, "mServiceConn onServiceConnected");
                    }
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        Log.d(TAG, "onServiceDisconnected");
                        if (debugMode)
                            Toast.makeText(getInstance().currentActivity, "2 onServiceDisconnected", Toast.LENGTH_SHORT).show();
                        getInstance().mService = null;
                    }
                };
                // Setup outcome is only logged or toasted; a failed setup or a later disconnect is
                // not retried or reported to Unity.
                getInstance().mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(int billingResponseCode) {
                        Log.d(TAG, "onBillingSetupFinished billingResponseCode");
                        if (debugMode)
                            Toast.makeText(getInstance().currentActivity, "3 onBillingSetupFinished billingResponseCode", Toast.LENGTH_SHORT).show();
                        if (billingResponseCode == BillingClient.BillingResponse.OK) {
                            // The billing client is ready. You can query purchases here.
                            Log.d(TAG, "BillingClient.BillingResponse.OK");
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        Log.d(TAG, "onBillingServiceDisconnected");
                        if (debugMode)
                            Toast.makeText(getInstance().currentActivity, "4 onBillingServiceDisconnected", Toast.LENGTH_SHORT).show();

                    }
                });
                // Sent right after startConnection is requested, so Unity may be told before
                // billing setup has finished.
                UnityPlayer.UnitySendMessage("LCPlatform", "OnInitCallback", "");
            }
        });

    }
    /**
     * Returns the shared object, creating it with the plain constructor on first use; its state
     * comes only from what init and the other static methods store in it.
     */
    public static MainActivity getInstance(){
        if(mMainActivity == null) mMainActivity = new MainActivity();
        return mMainActivity;
    }
    /**
     * Builds a compact JWT with subject "guestlogin" that carries the app id, player name, device
     * id, platform "GUEST", environment and locale as claims, signed with HS512 using the literal
     * key string in the call.
     */
    public static String createGuestToken(String app_id, String deviceUniqueIdentifier, String environment, String player_name, String locale) {
        return Jwts.builder().setSubject("guestlogin").claim("application_id", app_id).
                claim("name", player_name).claim("device_unique_identifier", deviceUniqueIdentifier).claim("platform", "GUEST")
                .claim("environment", environment).claim("locale", locale)
                .signWith(SignatureAlgorithm.HS512, "REPLACEWITHSECRETKEY").compact();
    }

    /**
     * Sends the guest token as the id_token query parameter in a GET request to the identity
     * tokeninfo endpoint under PlatformManageActivity's OAuth base URL, and reports the outcome to
     * Unity.
     */
    public static void guestLogin(String token) {
        AsyncHttpClient mHttpClient = new AsyncHttpClient();
        try {
            RequestParams params = new RequestParams();
            params.put("id_token", token);
            mHttpClient.get(PlatformManageActivity.getOAuthUrl() + "/identity/tokeninfo",
                    params,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            System.out.println("onSuccess "+ statusCode + " "+new String(responseBody));
                            try {
                                // Create JSON object from the response data
                                JSONObject json =  new JSONObject(new String(responseBody));
                                // The reply must carry a status field; without one, Unity receives
                                // OnError with "UNAUTHORIZED_CLIENT".
                                if(json.has("status")) {


                                    // Only status "SUCCESS" stores the player's pid, user id and
                                    // JSON in LCP, tags analytics with pid and uid, and sends
                                    // OnSignIn with the pid; any other status string goes to Unity
                                    // as the OnError text.
                                    if("SUCCESS".equals(json.getString("status"))){
                                        JSONObject player = json.getJSONObject("player");
                                        LCP._pid = player.getLong("pid");
                                        LCP._userId = player.getLong("user_id");
                                        LCP._player = player.toString();
                                        mFirebaseAnalytics.setUserProperty("pid", String.valueOf(LCP._pid));
                                        mFirebaseAnalytics.setUserProperty("uid", String.valueOf(LCP._userId));
                                        UnityPlayer.UnitySendMessage("LCPlatform", "OnSignIn", String.valueOf(LCP._pid));
                                    }else {
                                        UnityPlayer.UnitySendMessage("LCPlatform", "OnError", json.getString("status"));
                                    }
                                }else{
                                    UnityPlayer.UnitySendMessage("LCPlatform", "OnError","UNAUTHORIZED_CLIENT");
                                }
                            } catch (Exception e) {
                                UnityPlayer.UnitySendMessage("LCPlatform", "OnError", e.getMessage());
                            }
                        }

                        // On an HTTP failure only the status code is passed on, as the OnError
                        // text.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                            UnityPlayer.UnitySendMessage("LCPlatform", "OnError", String.valueOf(statusCode));
                        }
                    });
        } catch (Exception exception) {
            // Covers exceptions thrown while the request is being built or sent; these are only
            // logged, and Unity gets no message.
            Log.d("deviceinfo error",  exception.getMessage());
        }
    }

    /**
     * Tries a silent Google sign-in on the UI thread; success goes on to signInResult, and the
     * failure cases below either open the interactive sign-in or report to Unity.
     */
    public static void getIdToken(){
        getInstance().currentActivity.runOnUiThread(new Runnable() {

            public void run() {

                getInstance().mGoogleSignInClient.silentSignIn()
                        .addOnSuccessListener(getInstance().currentActivity, new OnSuccessListener<GoogleSignInAccount>() {
                            @Override
                            public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                                signInResult(googleSignInAccount);
                            }
                        }).addOnCompleteListener(getInstance().currentActivity, new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (debugMode)
                            Toast.makeText(getInstance().currentActivity, "OnCompleteListener isComplete " + task.isComplete() + "\nisSuccessful " +task.isSuccessful(), Toast.LENGTH_LONG).show();
                    }
                }).addOnFailureListener(getInstance().currentActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // When the trimmed failure message is exactly "4:" or "4: 4:", the
                        // interactive sign-in screen is opened; every other message is sent to
                        // Unity as OnFailure.
                        if (("4:".equals(e.getMessage().trim()))
                                ||("4: 4:".equals(e.getMessage().trim()))){
                            signIn();
                        }
                        else
                        {
                            if (debugMode)
                                Toast.makeText(getInstance().currentActivity, "addOnFailureListener " +e.getMessage(), Toast.LENGTH_LONG).show();
                            UnityPlayer.UnitySendMessage("LCPlatform", "OnFailure", e.getMessage());

                        }
                    }
                });
            }
            });
    }

    /**
     * Opens the Google sign-in screen; its result comes back through onActivityResult under
     * RC_GET_TOKEN.
     */
    public  static void signIn() {
        getInstance().currentActivity.runOnUiThread(new Runnable() {

            public void run() {

                Intent signInIntent = getInstance().mGoogleSignInClient.getSignInIntent();
                getInstance().currentActivity.startActivityForResult(signInIntent, RC_GET_TOKEN);
            }
        });
    }

    /**
     * Unwraps the account from the finished sign-in task; an ApiException sends its status code as
     * OnFailure, and any other exception sends its message as OnError.
     */
    public static void handleSignInResult(@NonNull Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            signInResult(account);
        } catch (ApiException e) {
            if (debugMode)
                Toast.makeText(getInstance().currentActivity, "addOnFailureListener " +e.getMessage(), Toast.LENGTH_LONG).show();
            UnityPlayer.UnitySendMessage("LCPlatform", "OnFailure", String.valueOf(e.getStatusCode()));
        }catch (Exception e) {
            Log.w(TAG, "handleSignInResult:Exception " + e.getMessage());
            UnityPlayer.UnitySendMessage("LCPlatform", "OnError", e.getMessage());
        }
    }
    /**
     * Exchanges the Google ID token for a platform player by POSTing JSON to the tokeninfo
     * endpoint, storing the player in LCP and telling Unity through OnSignIn.
     */
    public static void signInResult(GoogleSignInAccount account){
        try {
            AsyncHttpClient mHttpClient = new AsyncHttpClient();

            JSONObject state = new JSONObject();
            state.put("platform","GOOGLE");
            state.put("environment", "Android");
            // The app id comes from LCP._aid, so it has to be set before sign-in or the backend
            // receives its default value.
            state.put("application_id", String.valueOf(LCP._aid));

            // Analytics is tagged with the Google account id and display name before the backend
            // call, so these are set even when the exchange fails.
            mFirebaseAnalytics.setUserId(account.getId());
            mFirebaseAnalytics.setUserProperty("name", account.getDisplayName());

            Log.d(TAG, state.toString());
            // Base64.DEFAULT breaks its output into lines, so CR and LF are stripped to send the
            // encoded state JSON as a single-line string.
            String encodedState = new String(Base64.encode(state.toString().getBytes(),Base64.DEFAULT)).replaceAll("[\n\r]", "");
            Log.d(TAG, encodedState);

            JSONObject tokenRequest = new JSONObject();
            tokenRequest.put("id_token", account.getIdToken());
            tokenRequest.put("state", encodedState);

            StringEntity entity = new StringEntity(tokenRequest.toString());
            Log.d(TAG, PlatformManageActivity.getOAuthUrl());
            // The body is JSON with id_token and the encoded state, sent to the tokeninfo endpoint
            // under the OAuth base URL; the response is handled asynchronously.
            mHttpClient.post(getInstance().currentActivity, PlatformManageActivity.getOAuthUrl()  + "/identity/tokeninfo", entity, "application/json",
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // called when response HTTP status is "200 OK"
                            Log.d(TAG, "Http Post Success");
                            Log.d(TAG, "Received Msg:" + new String(responseBody));
                            try {
                                JSONObject json = new JSONObject(new String(responseBody));
                                JSONObject player = json.getJSONObject("player");
                                LCP._pid = player.getLong("pid");
                                LCP._userId = player.getLong("user_id");
                                LCP._player = player.toString();
                                // Throws if the reply has no status, which turns into OnError; its
                                // value is not compared, so any reply carrying player and status
                                // counts as signed in.
                                json.getString("status");
                                mFirebaseAnalytics.setUserProperty("pid", String.valueOf(LCP._pid));
                                mFirebaseAnalytics.setUserProperty("uid", String.valueOf(LCP._userId));
                                UnityPlayer.UnitySendMessage("LCPlatform", "OnSignIn", String.valueOf(LCP._pid));
                            }catch (Exception e) {
                                UnityPlayer.UnitySendMessage("LCPlatform", "OnError", e.getMessage());
                                Log.d(TAG, e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                            Log.d("HttpClient", "Http Post Fail identity/tokeninfo");
                            Log.d("HttpClient", "Status Code:" + statusCode);
                            // HTTP failures reach Unity as OnFailure with the status code, unlike
                            // guestLogin, which uses OnError.
                            UnityPlayer.UnitySendMessage("LCPlatform", "OnFailure", String.valueOf(statusCode));
                        }
                    });

        }
        catch (Exception e){
            // Catches JSON building, entity creation and request errors raised before the request
            // leaves.
            Log.w(TAG, "handleSignInResult:Exception " + e.getMessage());
            UnityPlayer.UnitySendMessage("LCPlatform", "OnError", e.getMessage());
        }
    }

    /**
     * Signs out of Google and, only on success, resets the stored pid and user id to 0 and the
     * player JSON to "{}" before sending OnSignOut; a failed sign-out sends nothing.
     */
    public static void signOut() {
        getInstance().currentActivity.runOnUiThread(new Runnable() {

            public void run() {

                getInstance().mGoogleSignInClient.signOut().addOnSuccessListener(getInstance().currentActivity,new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                LCP._pid = 0;
                                LCP._userId = 0;
                                LCP._player = "{}";
                                UnityPlayer.UnitySendMessage("LCPlatform", "OnSignOut", "");
                            }
                        });
            }
        });
    }
    /**
     * Instance method using this object's fields directly, so it needs the sign-in client and
     * activity set on the same object; OnRevokeAccess is sent with a null message once the task
     * finishes, whether it succeeded or failed.
     */
    public void revokeAccess() {
        mGoogleSignInClient.revokeAccess()
                .addOnCompleteListener(currentActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        UnityPlayer.UnitySendMessage("LCPlatform", "OnRevokeAccess", null);
                    }
                });
    }

    /**
     * Only results tagged RC_GET_TOKEN are handled here; every other request code just passes to
     * the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
        if (requestCode == RC_GET_TOKEN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }
    /**
     * Only checks that the trimmed id ends with the Google OAuth client suffix and warns with a
     * log and toast otherwise; it never blocks setup.
     */
    private  static void validateServerClientID(String serverClientId) {
        String suffix = ".apps.googleusercontent.com";
        if (!serverClientId.trim().endsWith(suffix)) {
            String message = "Invalid server client ID in strings.xml, must end with " + suffix;
            Log.w(TAG, message);
            Toast.makeText(getInstance().currentActivity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a long toast on the stored activity; needs init first, since currentActivity is
     * otherwise null.
     */
    public static void toastShow(String message){
        Toast.makeText(getInstance().currentActivity, message, Toast.LENGTH_LONG).show();
    }
    /**
     * Starts the Play purchase screen for an in-app sku, then looks at the purchases the client
     * already reports and consumes any whose sku is equal to this one.
     */
    public static void buy(String sku) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(sku)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        getInstance().mBillingClient.launchBillingFlow(getInstance().currentActivity, flowParams);

        // queryPurchases runs straight after launchBillingFlow and does not wait for it, so it
        // returns purchases already owned before this flow; consuming them clears an earlier
        // unconsumed purchase of the same product.
        Purchase.PurchasesResult purchasesResult = getInstance().mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        if(purchases != null)
        for(Purchase purchase:purchases){
            if(purchase.getSku().compareTo(sku) == 0){
                consume(purchase);
            }
        }

    }
    /**
     * Consumes the purchase so it can be bought again and, when the consume succeeds, sends it to
     * the backend as an invoice priced from the cached product details; a failed consume sends
     * nothing to Unity.
     */
    public static void consume(final Purchase purchase) {

        getInstance().mBillingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String purchaseToken) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // Handle the success of the consume operation.
                    if(debugMode)
                        Log.d(TAG, "BillingClient.BillingResponse.OK " + purchaseToJson(purchase));
                    // Price stays 0 and currency empty unless the sku was registered with
                    // addProduct and has cached details; for example, cached priceAmountMicros
                    // 990000 with currency "USD" gives price 990000 in micros and currency "USD".
                    long price = 0;
                    String currency = "";
                    try {
                        if(LCP.skuList != null && LCP.skuList.contains(purchase.getSku()))
                        {
                            // If the sku is registered but its details were never loaded,
                            // getProduct returns "{}" and getLong throws, leaving price at 0 and
                            // currency empty.
                            JSONObject object = new JSONObject(getProduct(purchase.getSku()));
                            price  = object.getLong("priceAmountMicros");
                            currency = object.getString("priceCurrencyCode");
                        }

                    } catch (JSONException e) {
                        Log.d(TAG, e.getMessage());
                    }
                    // The store argument is always 1 here; the Play order id, original JSON and
                    // purchase token are sent as the receipt data.
                    invoiceInappPurchase(purchase.getPackageName(), purchase.getPurchaseTime(), purchase.getSku(),
                            price, currency, 1, purchase.getOrderId(),
                            purchase.getOriginalJson(), purchase.getPurchaseToken());
                }
            }
        });
    }

    /**
     * Builds the invoice JSON from the current LCP app, player and user ids plus the purchase
     * fields, POSTs it to the InvoiceInapppurchase endpoint under getUrl, and sends
     * OnBuyProductSuccess or OnBuyProductFailed.
     */
    private static void invoiceInappPurchase(final String bundle_name, final long invoice_time, final String product_id, final long price, final String currency, final int store, final String  order_id, final String receipt, final String purchase_token){
        // The request is made from the UI thread and uses the stored activity as its context.
        getInstance().currentActivity.runOnUiThread(new Runnable() {

            public void run() {
                AsyncHttpClient mHttpClient = new AsyncHttpClient();
                try {
                    JSONObject json = new JSONObject();
                    json.put("aid", LCP._aid);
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
                    json.put("purchase_token", purchase_token);
                    StringEntity entity = new StringEntity(json.toString());
                    mHttpClient.post(getInstance().currentActivity, getUrl() + "/v1/InvoiceInapppurchase", entity, "application/json",
                            new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    // called when response HTTP status is "200 OK"
                                    Log.d(TAG, "/v1/InvoiceInapppurchase Http Post Success " + new String(responseBody) + " " + statusCode);
                                    JSONObject json = null;
                                    try {

                                        json = new JSONObject(new String(responseBody));
                                        String status = json.getString("status");
                                        // Only status "SUCCESS" counts; the receipt sent to Unity
                                        // copies six fields from the server reply and uses an
                                        // empty string for any the reply leaves out.
                                        if("SUCCESS".equals(status)){
                                            JSONObject receipt_json = new JSONObject();
                                            receipt_json.put("order_id", json.has("order_id")? json.getString("order_id") : "");
                                            receipt_json.put("bundle_name", json.has("bundle_name")? json.getString("bundle_name") : "");
                                            receipt_json.put("product_id", json.has("product_id")? json.getString("product_id") : "");
                                            receipt_json.put("purchase_token", json.has("purchase_token")? json.getString("purchase_token") : "");
                                            receipt_json.put("store", json.has("store")? json.getString("store") : "");
                                            receipt_json.put("invoice_time", json.has("invoice_time")? json.getString("invoice_time") : "");
                                            UnityPlayer.UnitySendMessage("LCPlatform","OnBuyProductSuccess", receipt_json.toString());
                                        }else {
                                            // A non-success status, unparsable reply or HTTP
                                            // failure each sends OnBuyProductFailed with the
                                            // product id, after the purchase has already been
                                            // consumed.
                                            UnityPlayer.UnitySendMessage("LCPlatform","OnBuyProductFailed", product_id);
                                        }
                                    } catch (JSONException e1) {
                                        UnityPlayer.UnitySendMessage("LCPlatform","OnBuyProductFailed", product_id);
                                    }
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                                    Log.d(TAG, "Http Post Fail InvoiceInapppurchase Status Code:" + statusCode);
                                    UnityPlayer.UnitySendMessage("LCPlatform","OnBuyProductFailed", product_id);
                                }
                            });
                }
                catch (Exception exception){
                    // Errors while building the request are only logged, so Unity gets no result
                    // for this purchase.
                    Log.d("deviceinfo error", exception.getMessage());
                }
            }
        });
    }
    /**
     * Packs the order id, package name, purchase time, token, signature and sku into a JSON
     * string; here it feeds only the debug log in consume.
     */
    public static String purchaseToJson(Purchase purchase){
        JSONObject object = new JSONObject();
        try {
            object.put("orderId", purchase.getOrderId());
            object.put("packageName", purchase.getPackageName());
            object.put("purchaseTime", purchase.getPurchaseTime());
            object.put("purchaseToken", purchase.getPurchaseToken());
            object.put("signature", purchase.getSignature());
            object.put("sku", purchase.getSku());
            object.put("signature", purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
    private void handlePurchase(Purchase purchase) {
    }
    /**
     * Only logs the pointer capture change.
     */
    @Override
    public  void onPointerCaptureChanged(boolean hasCapture){
        Log.d(TAG, "onPointerCaptureChanged hasCapture "+hasCapture);
    }
    /**
     * LCP._testMode chooses the test host over plain HTTP, otherwise the production host over
     * HTTPS; this is the base for the invoice endpoint.
     */
    public static String getUrl(){
        if(LCP._testMode){
            return "http://test.platform.example";
        }else {
            return "https://api.platform.example";
        }
    }
    /**
     * Same test switch for the sign-in endpoints; in test mode the OAuth host uses plain HTTP on
     * port 8080.
     */
    public  static String getOAuthUrl(){
        if(LCP._testMode){
            return "http://test.platform.example:8080";
        }else {
            return "https://auth.platform.example";
        }
    }
    /**
     * Converts a flat JSON object string into a Bundle and logs it to Firebase Analytics under
     * eventName, on the UI thread.
     */
    public static  void logEvent(final String eventName, final String jsonString){
        getInstance().currentActivity.runOnUiThread(new Runnable() {

            public void run() {

            Bundle bundle = new Bundle();
                try {
                    JSONObject json = new JSONObject(jsonString);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object obj = json.get(key);
                        // Types follow what org.json parsed; for example,
                        // {"level":3,"score":1.5,"name":"a","ok":true} gives putInt level 3,
                        // putDouble score 1.5, and putString for name "a" and ok "true", with
                        // nested objects also stored as their string form.
                        if(obj instanceof Integer){
                            bundle.putInt(key, json.getInt(key));
                        }else if(obj instanceof Long){
                            bundle.putLong(key, json.getLong(key));
                        }else if((obj instanceof Float) || (obj instanceof Double)){
                            bundle.putDouble(key, json.getDouble(key));
                        }else {
                            bundle.putString(key, json.getString(key));
                        }
                    }
                } catch (Exception e) {
                    Log.d("LogEvent", e.getMessage());
                }
                    // The event is logged even after a parse error, so bad input still records the
                    // event with an empty or partial bundle.
                    mFirebaseAnalytics.logEvent(eventName, bundle);

            }
        });
    }
}
