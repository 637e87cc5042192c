/*
 * Requests reward offers from the Pretio ad service per placement, keeps each parsed reply, and
 * shows it in PretioActivity. loadAd starts a GetPretioAdTask. Its background step gathers a
 * persisted user ID, the advertising ID, the last known location, a country code and the public
 * IP, then posts them to the service. Its completion step runs on the main thread and either
 * stores the JSON through onAdLoaded or clears it through onAdError. showAd needs a stored payload
 * with a url and an Activity context, and a nested ResultReceiver turns PretioActivity's finish
 * into onAdDismissed. initialize must run first, since loadAd returns early while the API key is
 * unset.
 */
package com.sysafen.sdk.pretio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Handles loading of pretio ad unit.
 *
 * Public methods:
 *
 *   initialize       initialize ad unit
 *   setTestMode      enable/disable test mode
 *   getTestMode      check test mode enabled or not
 *   setEventListener set function to call when loading event is finished
 *   <p/>
 *   loadAd	          load ad unit
 */
public class PretioAd {
    public static final String TAG = "FGLSDK::PretioAd";
    /**
     * SharedPreferences file and key under which the generated user ID is stored across runs.
     */
    final String PREFS_FILE = "FGL_pretio_preferences";
    final String PREFS_USER_ID = "user_id_str";

    private Context m_context; // java context, should be activity context
    private String m_appCategory;
    private String m_apiKey;
    private PretioEventListener m_eventListener;
    /**
     * Parsed replies keyed by placement ID, written only from onPostExecute through onAdLoaded or
     * onAdError. showAd leaves the entry in place, so a loaded offer can be shown again until a
     * later load for that placement fails.
     */
    private Map<String, JSONObject> m_loadedAd;
    /**
     * Holds the first non-null advertising ID for the life of this object; m_userIPAddress
     * likewise holds the first looked-up public IP.
     */
    private String m_advertisingId;
    private String m_userIPAddress;
    private boolean m_testMode;

    public PretioAd(Context context) {
        m_context = context;
        m_eventListener = null;
        m_loadedAd = new HashMap<String, JSONObject>();
    }

    /**
     * Initialize ad unit
     */
    public void initialize(String apiKey, String appCategory) {
        Log.d(TAG, "initialize");
        m_apiKey = apiKey;
        m_appCategory = appCategory;
    }

    public boolean getTestMode() {
        return m_testMode;
    }

    public void setTestMode(boolean testMode) {
        m_testMode = testMode;
    }

    public PretioEventListener getEventListener() {
        return m_eventListener;
    }

    public void setEventListener(PretioEventListener eventListener) {
        m_eventListener = eventListener;
    }

    /**
     * load ad for the given placement
     */
    @SuppressLint("NewApi")
    @TargetApi(11)
    public void loadAd(String placementId) {
        if (m_context == null || m_apiKey == null) {
            Log.d(TAG, "loadAd: error, ad unit not initialized");
            return;
        }

        Log.d(TAG, "loadAd with placement: " + placementId);
        // From API 11, AsyncTask.execute runs tasks one at a time, so the thread pool lets loads
        // for several placements run at once. Each task keeps its own placement ID, so concurrent
        // results don't mix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new GetPretioAdTask(m_context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, placementId, m_appCategory);
        } else {
            new GetPretioAdTask(m_context).execute(placementId, m_appCategory);
        }
    }

    public boolean isAdLoaded(String placementId) {
        // The Activity check is needed because showAd casts the context and starts PretioActivity
        // from it; a payload without a "url" key counts as not loaded.
        return (m_context != null && m_context instanceof Activity
                && m_apiKey != null
                && m_loadedAd != null
                && m_loadedAd.containsKey(placementId)
                && m_loadedAd.get(placementId).has("url"));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void showAd(String placementId) {
        if (isAdLoaded(placementId)) {
            try {
                Activity activity = (Activity) m_context;
                String url = m_loadedAd.get(placementId).getString("url");
                Log.d(TAG, "showAd for placement: " + placementId);
                // onAdDisplayed fires before the activity starts, so if anything below throws,
                // onAdDismissed follows for the same placement and the two callbacks stay paired.
                if (m_eventListener != null) {
                    m_eventListener.onAdDisplayed(placementId);
                }
                Intent intent = new Intent(activity, PretioActivity.class);
                // With no-history, the offer activity is not kept in the back stack once the user
                // leaves it.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("fgl_pretio_url", url);
                intent.putExtra("fgl_pretio_placement", placementId);
         		// The receiver is parceled into the Intent for PretioActivity to call back from
         		// finish; with a null Handler, its results are not posted through any Handler.
         		intent.putExtra("fgl_pretio_receiver", new PretioActivityResultReceiver(null));
                activity.startActivity(intent);
            } catch (Exception ex) {
                Log.e(TAG, "exception showing ad for placement: " + placementId);
                ex.printStackTrace();
                if (m_eventListener != null) {
                    m_eventListener.onAdDismissed(placementId);
                }
            }
        } else {
            Log.d(TAG, "ignore showAd, ad not loaded for placement: " + placementId);
        }
    }
    
    class PretioActivityResultReceiver extends ResultReceiver 
    {
        public PretioActivityResultReceiver(Handler handler) 
        {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) 
        {
        	try {
				Log.d(TAG, "onReceiveResult: " + resultCode);
	        	// Only the dismissal code triggers a callback; the placement ID comes from the
	        	// Bundle that PretioActivity built in finish.
	        	if (PretioActivity.RESULT_DISMISSED == resultCode) {
	        		if (m_eventListener != null) {
						m_eventListener.onAdDismissed(data.getString("placementId"));
					}
	        	}
        	} catch (Exception ex) {
        		Log.e(TAG, "exception in onReceiveResult: " + ex.toString());
        		ex.printStackTrace();
        	}
        }
    }
    
    
    
    /**
     * called by GetPretioAdTask completion
     */
    void onAdLoaded(String placementId, String jsonPayload) {
        try {
            // A reply that isn't a JSON object throws here and is handled as a load error, which
            // also drops any earlier payload for the placement.
            JSONObject json = new JSONObject(jsonPayload);
            m_loadedAd.put(placementId, json);
            Log.d(TAG, "onAdLoaded, placement: " + placementId + ", payload: " + json);
            if (m_eventListener != null) {
                m_eventListener.onAdLoaded(placementId);
            }
        } catch (Exception ex) {
            Log.e(TAG, "error parsing ad payload: " + ex.toString());
            ex.printStackTrace();
            onAdError(placementId);
        }
    }

    void onAdError(String placementId) {
        Log.d(TAG, "onAdError, placement: " + placementId);
        // Removing the older payload makes isAdLoaded false after a failed reload, so showAd won't
        // present an offer from a previous load.
        if (m_loadedAd.containsKey(placementId)) {
            m_loadedAd.remove(placementId);
        }
        if (m_eventListener != null) {
            m_eventListener.onAdError(placementId);
        }
    }

    /**
     * Synchronized so two tasks running at once can't each find no stored value and save different
     * IDs. The ID is created once, committed synchronously and reused afterwards; any exception
     * returns an empty string, which is still sent as user_id.
     */
    synchronized String getUserId(Context context) {
        String userIdStr = "";
        try {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            userIdStr = prefs.getString(PREFS_USER_ID, null);
            if (userIdStr != null) {
                Log.d(TAG, "use cached user ID");
            } else {
                Log.d(TAG, "generate user ID");
                UUID userId = UUID.randomUUID();
                userIdStr = userId.toString();
                prefs.edit().putString(PREFS_USER_ID, userIdStr).commit();
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception in getUserId: " + ex.toString());
            ex.printStackTrace();
            userIdStr = "";
        }
        return userIdStr;
    }

    String getAdvertisingId(Context context) {
        String advertisingId = null;

        try {
            // The lookup blocks and must run off the main thread, so it is only reached from the
            // task's background step. Only a non-null ID is cached, so a failed attempt is retried
            // on the next load.
            if (m_advertisingId == null) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    advertisingId = adInfo.getId();
                } catch (Exception ex) {
                    Log.e(TAG, "exception getting advertising ID: " + ex.toString());
                }
                if (advertisingId != null) {
                    Log.d(TAG, "advertising ID obtained");
                    m_advertisingId = advertisingId; // cache the advertising ID
                }
            } else {
                Log.d(TAG, "using cached advertising ID");
                advertisingId = m_advertisingId;
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception in getAdvertisingId: " + ex.toString());
            ex.printStackTrace();
        } catch (Error er) {
            Log.e(TAG, "error in getAdvertisingId: " + er.toString());
            er.printStackTrace();
        }

        // Never returns null, because doHttpAdRequest URL-encodes this value and a null there
        // would abort the request.
        if (advertisingId == null) {
            advertisingId = "unknown";
        }

        return advertisingId;
    }

    /**
     * query web service to determine public IP address
     */
    String getPublicIPAddress(Context context) {
        String ip = null;

        // Cached after the first successful lookup; a failed lookup leaves the field null, so the
        // next load tries again.
        if (m_userIPAddress != null) {
            ip = m_userIPAddress;
            Log.d(TAG, "using cached public IP address: " + ip);
        } else {
            try {
                URLConnection urlConnection = new URL("https://api.ipify.org/?format=json").openConnection();

                urlConnection.connect();
                InputStream in = urlConnection.getInputStream();

                try {
                    byte[] bucket = new byte[1024];

                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try {
                        int bytesRead;
                        // Reads the whole body into memory in chunks of up to 1024 bytes until the
                        // end of the stream.
                        while ((bytesRead = in.read(bucket)) != -1) {
                            output.write(bucket, 0, bytesRead);
                        }
                    } finally {
                        output.close();
                    }

                    // parse resulting response, expects JSON object wrapping an IP value
                    String response = output.toString();

                    try {
                        JSONObject json = new JSONObject(response);
                        // The reply is expected to look like {"ip": "..."}; any other shape leaves
                        // ip null.
                        if (json.has("ip")) {
                            ip = json.getString("ip");
                            if (ip != null) {
                                m_userIPAddress = ip;
                                Log.d(TAG, "public IP address: " + ip);
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "exception parsing response as JSON: " + ex, ex);
                        Log.e(TAG, "response was: " + response);
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "exception downloading response: " + ex, ex);
                } catch (Error err) {
                    Log.e(TAG, "error downloading response: " + err, err);
                }

                in.close();
            } catch (Exception ex) {
                Log.e(TAG, "exception in getPublicIPAddress: " + ex.toString());
                ex.printStackTrace();
            }
        }

        // Null when no IP was obtained, whether from a connection, read or parse failure;
        // getPretioAd replaces null with a default.
        return ip;
    }

    String getCountryCode(Context context, Location location) {
        try {
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();

            Geocoder geocoder = new Geocoder(context.getApplicationContext(), Locale.getDefault());
            // Asks for at most one address and lowercases its country code, so "US" becomes "us".
            // No address, a geocoder failure or a null country code (which throws inside the try)
            // all return null.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                String countryCode = address.getCountryCode().toLowerCase();
                Log.d(TAG, "country code: " + countryCode);
                return countryCode;
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception in getCountryCode: " + ex.toString());
            ex.printStackTrace();
        }
        return null;
    }

    Location getDeviceLocation(Context context) {
        Location location = null;
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // GPS is preferred when both providers are enabled. Only the last known fix is used,
            // so the result can be null or stale, and a missing location permission throws and is
            // caught, also returning null.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (Exception ex) {
            Log.e(TAG, "exception in getDeviceLocation: " + ex.toString());
            ex.printStackTrace();
        }
        return location;
    }

    /**
     * make the actual http request to pretio ad service
     */
    String doHttpAdRequest(String apiKey, String userId, String advertisingId, String packageName, String placementId, String longitude, String latitude, String appCategory, String ip, String countryCode) {
        URLConnection urlConnection = null;
        try {
            // build and send HTTP request

            String baseUrl = "https://offers.pretio.in/publishers/" + apiKey + "/api/";
            String charset = "UTF-8";

            // Each value is URL-encoded into a form body; a null argument makes encode throw, so
            // the method returns null through the catch. lat takes the latitude and lng the
            // longitude, even though the signature lists longitude first.
            String query = String.format("user_id=%s&device_id=%s&sub_id=%s&sub_id2=%s&lat=%s&lng=%s&category=%s&ip=%s&country_code=%s",
                    URLEncoder.encode(userId, charset),
                    URLEncoder.encode(advertisingId, charset),
                    URLEncoder.encode(packageName, charset),
                    URLEncoder.encode(placementId, charset),
                    URLEncoder.encode(latitude, charset),
                    URLEncoder.encode(longitude, charset),
                    URLEncoder.encode(appCategory, charset),
                    URLEncoder.encode(ip, charset),
                    URLEncoder.encode(countryCode, charset));

            Log.d(TAG, "doHttpAdRequest with url: " + baseUrl + " and query:" + query);

            urlConnection = new URL(baseUrl).openConnection();
            // setDoOutput turns the request into a POST whose body carries the encoded query
            // instead of a URL query string.
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Accept-Charset", charset);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);

            OutputStream output = urlConnection.getOutputStream();
            output.write(query.getBytes(charset));
            output.close();

            InputStream in = urlConnection.getInputStream();
            String response = null;

            try {
                // The body is read fully in chunks of up to 8192 bytes; a read failure leaves
                // response null, but the status line is still checked.
                byte[] bucket = new byte[8192];

                ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                try {
                    int bytesRead;
                    while ((bytesRead = in.read(bucket)) != -1) {
                        ostream.write(bucket, 0, bytesRead);
                    }
                } finally {
                    ostream.close();
                }
                response = ostream.toString();
            } catch (Exception ex) {
                Log.e(TAG, "exception downloading response: " + ex, ex);
            } catch (Error err) {
                Log.e(TAG, "error downloading response: " + err, err);
            }

            in.close();

            // Defaults to 500, so a missing or unparsable status line counts as a failure.
            int code = HttpURLConnection.HTTP_INTERNAL_ERROR;

            try {
                // getHeaderField(null) returns the status line; for "HTTP/1.1 200 OK" the second
                // space-separated token parses to 200.
                String statusLine = urlConnection.getHeaderField(null);
                if (statusLine != null) {
                    String[] statusLineArr = statusLine.split(" ");
                    if (statusLineArr.length >= 2) {
                        code = Integer.parseInt(statusLineArr[1]);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "exception getting response code: " + ex.toString());
            }

            Log.d(TAG, "http response code: " + code);

            if (response == null || response.length() == 0) {
                Log.d(TAG, "no ad payload");
            } else {
                Log.d(TAG, "ad payload length: " + response.length());
            }

            // Only a 200 reply with a non-empty body is returned. Any other code, an empty body or
            // an exception gives null, which onPostExecute turns into onAdError unless test mode
            // substitutes a payload.
            return code == HttpURLConnection.HTTP_OK && response != null && response.length() != 0 ? response : null;
        } catch (Exception ex) {
            Log.e(TAG, "exception in doHttpAdRequest: " + ex.toString());
            ex.printStackTrace();
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
            return null;
        }
    }

    /**
     * Runs one ad request: doInBackground gathers the inputs and does the network I/O off the main
     * thread, then onPostExecute updates m_loadedAd and notifies the listener on the main thread.
     * Its m_context shadows the outer field.
     */
    class GetPretioAdTask extends AsyncTask<String, Void, String> {
        String m_placementId;
        Context m_context;

        GetPretioAdTask(Context context) {
            m_context = context;
        }

        protected String doInBackground(String... params) {
            // params is {placementId, appCategory}, as passed by loadAd; the ID is kept for
            // onPostExecute.
            m_placementId = params[0];
            return getPretioAd(params);
        }

        protected void onPostExecute(String result) {
            // In test mode a failed request is replaced by a built-in payload that includes a url,
            // so isAdLoaded and showAd can be exercised without a live offer.
            if (result == null && m_testMode) {
                Log.d(TAG, "no ad and test mode enabled, force one");
                result = "{\"banner_url\":\"https://static.pretio.in/assets/creatives/img/prize-grab/prizegrab-banner-v02-25ecb2f4775611e5a5290242ac110019.jpg\",\"code\":200,\"payout\":0.24,\"pretio_offer_id\":\"req-91eb82ea9f4311e580110242ac110015\",\"reward\":{\"brand\":\"Prize Grab\",\"commission\":24,\"created\":1444931125,\"expiration\":1451606400,\"id\":\"949\",\"images\":{\"icon\":\"https://static.pretio.in/reward/image/icon/prizegrab.png\",\"large\":\"https://static.pretio.in/reward/image/large/prizegrab.png\",\"small\":\"https://static.pretio.in/reward/image/small/prizegrab.png\",\"square\":\"https://static.pretio.in/reward/image/square/prizegrab.png\"},\"label\":\"an entry to win $5,000\",\"quantity\":1234,\"tagline\":\"\",\"tags\":[]},\"url\":\"https://d2rvvlyik0xn2s.cloudfront.net/publishers/PRETIO_PUBLISHER_ID/creatives/cr-1ad267c4775611e589920242ac110019/view?funnel_id=req-91eb82ea9f4311e580110242ac110015&created=1449754826\"}";
            }

            if (result != null) {
                onAdLoaded(m_placementId, result);
            } else {
                onAdError(m_placementId);
            }
        }

        String getPretioAd(String[] args) {
            String apiKey = m_apiKey;
            String userId = getUserId(m_context);
            String advertisingId = getAdvertisingId(m_context);
            String packageName = m_context.getPackageName();
            String placementId = args[0];
            String appCategory = args[1];

            Location location = getDeviceLocation(m_context);
            String ip = getPublicIPAddress(m_context);

            // With no location, lat and lng are sent as empty strings and the country code falls
            // back to the default below.
            String longitude = "";
            String latitude = "";
            String countryCode = null;

            if (location != null) {
                longitude = Double.toString(location.getLongitude());
                latitude = Double.toString(location.getLatitude());
                countryCode = getCountryCode(m_context, location);
            }

            if (ip == null) {
                // default to 127.0.0.1
                ip = "127.0.0.1";
            }

            if (countryCode == null) {
                // default to us
                countryCode = "us";
            }

            // Test mode overrides location, IP and country with fixed values; the lookups above
            // still run, but their results are discarded.
            if (m_testMode) {
                longitude = "-84.191607";
                latitude = "39.758948";
                ip = "203.0.113.49";
                countryCode = "us";
            }

            return doHttpAdRequest(apiKey, userId, advertisingId, packageName, placementId, longitude, latitude, appCategory, ip, countryCode);
        }
    }
}
