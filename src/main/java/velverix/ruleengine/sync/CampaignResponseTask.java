package velverix.ruleengine.sync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Bundle;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.DeviceInfoBuilder;
import velverix.core.network.HttpClient;
import velverix.core.constants.SdkEnums;
import velverix.context.rules.CacheDatabase;
import velverix.context.rules.CachedApiCall;
import velverix.context.util.DeviceInfo;

/**
 * Posts campaign responses in one request. The request is cached when the device is unregistered
 * or the reply is not 200.
 */
@SuppressWarnings("unused")
public class CampaignResponseTask extends AsyncTask<Void, Void, Void> {

	ArrayList<String> campaignIds = null;
	SdkEnums.CampaignEvent.Type responseType = null;
	String responseValue = "";
	JSONArray dataArray = null;
	Context context = null;
	private static boolean sending = false;
	public CampaignResponseTask(Context mContext, ArrayList<String> cmpIds, SdkEnums.CampaignEvent.Type responseType, String responseValue) {
		this.context = mContext;
		this.campaignIds = cmpIds;
		this.responseType = responseType;
		this.responseValue = responseValue;
    }

	/**
	 * Used for code 1001, whose array is sent unchanged as "data".
	 */
	public CampaignResponseTask(Context mContext, ArrayList<String> cmpIds, SdkEnums.CampaignEvent.Type responseType, JSONArray data) {
		this.context = mContext;
		this.campaignIds = cmpIds;
		this.responseType = responseType;
		this.responseValue = "";
		this.dataArray = data;
    }

	protected Void doInBackground(Void... viewsItems) {
		try{
			String appKey = "";
			String appId = "";
			String apiKey = "";
			
			Bundle aBundle;
			try {
				ApplicationInfo ai = DeviceInfo.getApplicationInfo(context);
				aBundle = ai.metaData;
				// If the metadata cannot be read, the exception keeps all three values as empty
				// strings.
				appId = aBundle.getString("com.velverix.analytics.appid");
				apiKey = aBundle.getString("com.velverix.analytics.apikey");
				appKey = aBundle.getString("com.velverix.analytics.appkey");
			} catch (Exception e) { }
			
			String urlParams = "";
			// Each parameter starts with "&" so the list can follow "args=...".
			urlParams += "&app_key=" + appKey;
			urlParams += "&app_id=" + appId;
			urlParams += "&api_key=" + apiKey;
			// Converts milliseconds to seconds, e.g. 1700000000123 becomes 1700000000.
			long timstamp = (long) (System.currentTimeMillis() / 1000.0);
			urlParams += "&timestamp=" + timstamp;
			urlParams += "&device_id=" + Api.getDeviceId(context);
			urlParams += "&appuserid=" + Api.getUserId(context);
			urlParams += "&android_id=" + Api.getAndroidId(context);
			urlParams += "&childAppId=" + ContextSdk.getChildId(context);
			urlParams += "&metrics=" + DeviceInfoBuilder.getContextString(context, true);
			urlParams += "&sdk_version=" + "SDK_v2.2.5";
			urlParams += "&sdk_i_version=" + 225;
			urlParams += "&message_id=" + DeviceInfo.generateUniqueId();
			
			String data = "";

			JSONObject dataObj = new JSONObject();
			try {
				// The offset in seconds, daylight saving included, e.g. UTC+5:30 gives 19800.
				int currentTimezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
				dataObj.put("_tz", currentTimezoneOffset);
						
				if (this.responseType.getCode() == 1001){
					dataObj.put("data", this.dataArray);
				}
				else {
					// Each campaign id gets one entry holding a single answer.
					JSONArray dataArray = new JSONArray();
					for (String campaignId : this.campaignIds) {
						JSONObject obj = new JSONObject();
						obj.put("campid", campaignId);
									
					   JSONArray responseArray = new JSONArray();
					   JSONObject ansObj = new JSONObject();
					   int qid = this.responseType.getCode();
					   String responseVal = this.responseType.toString();
					   // These codes send the caller's value. Every other code sends the type's
					   // own text.
					   if(qid == 1000 || qid == 2001 ||
							   qid == 2002 || qid == 2003){
						   responseVal = this.responseValue;
					   }
					   ansObj.put("value", responseVal);
					   ansObj.put("extra", "");
					   ansObj.put("qid", qid);
					   responseArray.put(ansObj);
					   obj.put("response", responseArray);
					   dataArray.put(obj);
					}
					dataObj.put("data", dataArray);
	
				}
			} catch (Exception e) {}
			
			try {
					String message = dataObj.toString();
					// Builds a body of the form "args=<encoded JSON>&app_key=...". Only the JSON
					// part is URL-encoded.
					data = URLEncoder.encode(message, "UTF-8");
					data = "args=" + data;
					data += urlParams;
			} catch (Exception ee) {
			}
	        String url = "https://api.campaigns.example/i/V1/campaigns/bulkResponse?";
			//send event
	        if (Api.isDeviceRegistered(context)) {
	        	HttpClient mHttpClient = new HttpClient(context);
				mHttpClient.request(url, data, true);
				long statusCode = mHttpClient.getResponseCode();
				if (statusCode != 200)
					cacheRequest(data);
				if(sending){
				}
			} else 
				cacheRequest(data);
		}
		catch(Exception ex){ }
		return null;
	}
	
	/**
	 * Stores the full body with a timestamp in seconds, marked as a report call.
	 */
	private void cacheRequest(String data) {
		try{
			CacheDatabase cacheDb = CacheDatabase.getInstance(context);
			
			CachedApiCall mItem = new CachedApiCall();
			long timestampsec = System.currentTimeMillis() / 1000L;;
			mItem.setTimestamp(timestampsec);
			mItem.setTableName(CacheDatabase.CacheTable.ECachedApiCallsTbl.toString());
			mItem.setType(SdkEnums.Http.RequestMethod.GET_UrlType.getCode());
			
			mItem.setApiCallName(SdkEnums.ApiCallType.ApiCallName.CMP_REPORTAPI.getCode());
			mItem.setData(data);
			cacheDb.insert(mItem);
		}
		catch(Exception ex){ 
		}
	}
}
