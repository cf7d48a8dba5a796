/*
 * Sends a user's campaign responses to the server in the background, or queues them locally when
 * they cannot be sent. It reads app credentials from the manifest metadata, builds a query string
 * of identity and device parameters, and serializes the responses into a JSON payload. It then
 * URL-encodes the payload as args, appends the parameters and posts the result. When the device is
 * not registered or the reply is not 200, the same body goes to the cache database through
 * cacheRequest. Every exception is swallowed, so the task never reports failure.
 */
package velverix.ruleengine.sync;

import android.content.Context;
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

@SuppressWarnings("unused")
public class CampaignResponseTask extends AsyncTask<Void, Void, Void> {

	ArrayList<String> campaignIds = null;
	SdkEnums.CampaignEvent.Type responseType = null;
	String responseValue = "";
	JSONArray dataArray = null;
	Context context = null;
	/**
	 * Constructor for single-value responses: dataArray stays null, and responseValue is sent only
	 * for the rated type and codes 2001, 2002 and 2003.
	 */
	public CampaignResponseTask(Context context, ArrayList<String> campaignIds, SdkEnums.CampaignEvent.Type responseType, String responseValue) {
		this.context = context;
		this.campaignIds = campaignIds;
		this.responseType = responseType;
		this.responseValue = responseValue;
    }

	/**
	 * Constructor for survey responses: the given array is sent unchanged as "data" when the type
	 * code matches CmpTypeSurveyed.
	 */
	public CampaignResponseTask(Context context, ArrayList<String> campaignIds, SdkEnums.CampaignEvent.Type responseType, JSONArray data) {
		this.context = context;
		this.campaignIds = campaignIds;
		this.responseType = responseType;
		this.responseValue = "";
		this.dataArray = data;
    }

	protected Void doInBackground(Void... params) {
		try{
			String appKey = "";
			String appId = "";
			String apiKey = "";
			
			Bundle bundle;
			// If the lookup throws, any credential not yet read keeps its empty-string default.
			try {
				bundle = DeviceInfo.getApplicationInfo(context).metaData;
				appId = bundle.getString("com.velverix.analytics.appid");
				apiKey = bundle.getString("com.velverix.analytics.apikey");
				appKey = bundle.getString("com.velverix.analytics.appkey");
			} catch (Exception e) { }
			
			// Each parameter starts with "&", so appending this string after "args=<payload>"
			// yields one well-formed body.
			String urlParams = "";
			urlParams += "&app_key=" + appKey;
			urlParams += "&app_id=" + appId;
			urlParams += "&api_key=" + apiKey;
			urlParams += "&timestamp=" + System.currentTimeMillis() / 1000;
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
				// The offset is in seconds and includes daylight saving at this instant, e.g.
				// UTC+5:30 gives 19800.
				int currentTimezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
				dataObj.put("_tz", currentTimezoneOffset);
						
				if (this.responseType.getCode() == SdkEnums.CampaignEvent.Type.CmpTypeSurveyed.getCode()){
					dataObj.put("data", this.dataArray);
				}
				else {
					JSONArray dataArray = new JSONArray();
					// Each campaign id gets one entry with a one-element response array, e.g. ids
					// [a, b] give data [{campid:a, response:[{value, extra:"", qid}]}, {campid:b,
					// ...}].
					for (String campaignId : this.campaignIds) {
						JSONObject obj = new JSONObject();
						obj.put("campid", campaignId);
									
					   JSONArray responseArray = new JSONArray();
					   JSONObject ansObj = new JSONObject();
					   int qid = this.responseType.getCode();
					   String responseVal = this.responseType.toString();
					   // For these codes the caller's responseValue is the answer, otherwise the
					   // enum's toString() name is sent as the value.
					   if(qid == SdkEnums.CampaignEvent.Type.CmpTypeRated.getCode() || qid == 2001 ||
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
			
			// If encoding throws, data stays "" and that empty body is what gets sent or cached.
			try {
					String message = dataObj.toString();
					data = URLEncoder.encode(message, "UTF-8");
					data = "args=" + data;
					data += urlParams;
			} catch (Exception ee) {
			}
	        String url = "https://api.campaigns.example/i/V1/campaigns/bulkResponse?";
			//send event
	        if (Api.isDeviceRegistered(context)) {
	        	HttpClient httpClient = new HttpClient(context);
				httpClient.request(url, data, true);
				// Any non-200 status caches the full body.
				if (httpClient.getResponseCode() != 200)
					cacheRequest(data);
			} else 
				cacheRequest(data);
		}
		catch(Exception ex){ }
		return null;
	}
	
	/**
	 * Stores the encoded body with the current epoch seconds in the API-calls table, tagged with
	 * the GET url type and the report call name. A failed insert is ignored, so that response is
	 * dropped.
	 */
	private void cacheRequest(String data) {
		try{
			CacheDatabase cacheDb = CacheDatabase.getInstance(context);
			
			CachedApiCall responseCall = new CachedApiCall();
			responseCall.setTimestamp(System.currentTimeMillis() / 1000L);
			responseCall.setTableName(CacheDatabase.CacheTable.ECachedApiCallsTbl.toString());
			responseCall.setType(SdkEnums.Http.RequestMethod.GET_UrlType.getCode());
			
			responseCall.setApiCallName(SdkEnums.ApiCallType.ApiCallName.CMP_REPORTAPI.getCode());
			responseCall.setData(data);
			cacheDb.insert(responseCall);
		}
		catch(Exception ex){ 
		}
	}
}
