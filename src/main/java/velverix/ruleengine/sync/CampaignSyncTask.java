/*
 * Syncs campaigns from the server into local cache tables. doInBackground calls processIntent
 * unless the static running flag is set. processIntent reads the RuleId, RuleAction and Forced
 * extras and asks DataSyncReceiver for a combined fetch unless the action is "deleted". The three
 * store methods take fetched JSON arrays and write campaigns into the cache database.
 * processCampaigns also drops deleted or already cached copies, applies audience scores, reports
 * received events, saves the newest pull time and fires time-triggered campaigns. Errors are
 * caught per campaign and per method, so one bad entry does not stop the others.
 */
package velverix.ruleengine.sync;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.EventSender2;
import velverix.analytics.handler.PackageEventReceiver;
import velverix.core.constants.SdkEnums;
import velverix.context.counthandler.DataSyncReceiver;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.rules.CacheDatabase;
import velverix.context.rules.CachedApiCall;
import velverix.context.rules.ContextRule;
import velverix.context.ui.UIEventsHandler;
import velverix.context.util.CommonPrefs;

@SuppressWarnings("unused")
public class CampaignSyncTask extends AsyncTask<Void, Void, Void> {

	Context context = null;
	Intent intent = null;
	/**
	 * Shared by all instances: set in doInBackground and cleared in processIntent's finally block.
	 */
	private static boolean running = false;
	private boolean skipRun = false;
	public CampaignSyncTask(Intent intent, Context context) {
		this.context = context;
		this.intent = intent;
		// A task built while another is running keeps skipRun true, so it never syncs even if the
		// other finishes first.
		if(running)
			skipRun = true;
    }
    
	protected Void doInBackground(Void... params) {
		try{
			if(running || skipRun)
				return null;
			// Set before the request and cleared when processIntent ends, however it ends.
			running = true;
			processIntent(intent);
		}
		catch(Exception ex){ }
		return null;
	}
	
	/**
	 * Missing or empty extras become "", and a null intent passes all-empty arguments. The finally
	 * block clears running even on the unregistered early return.
	 */
	public void processIntent(Intent syncIntent)
	{
		try{
			if(!Api.isDeviceRegistered(context))
				return;
			
			String ruleIds = "";
			if(syncIntent != null)
			{
				String ruleIdsLocal = syncIntent.getStringExtra("RuleId");
				if(ruleIdsLocal != null && !ruleIdsLocal.isEmpty())
					ruleIds = ruleIdsLocal;
			}
			
			String ruleAction = "";
			if(syncIntent != null)
			{
				String ruleActionLocal = syncIntent.getStringExtra("RuleAction");
				if(ruleActionLocal != null && !ruleActionLocal.isEmpty())
					ruleAction = ruleActionLocal;
			}
			
			String isForce = "";
			if(syncIntent != null){
				isForce = syncIntent.getStringExtra("Forced");
				if(isForce == null)
					isForce = "";
			}
			
			// The comparison ignores case, so "Deleted" also suppresses the fetch.
			if(!ruleAction.equalsIgnoreCase("deleted"))
				DataSyncReceiver.doCombineGetRequest(context, ruleIds, ruleAction, isForce);			
		}
		catch(Exception ex){ }
		finally{ running = false; }
	}

	public void processCampaigns(String json, String ruleIds, String ruleAction,
								 String isForce) {
		try {
			JSONArray campaigns = new JSONArray(json);
			if (campaigns == null)
				return;
			CacheDatabase cacheDb = CacheDatabase.getInstance(context);
			// The cached rows are read once here, and both existing-copy searches below match
			// against this list.
			List<CachedApiCall> listItems = cacheDb.queryAll();
			ContextSdk contextSdk = new ContextSdk(context);
			ContextData currentContext = contextSdk.getCurrentContext();
			ArrayList<String> shownCampaigns = new ArrayList<>();
			// -1 means no "st" was read. For example, st values 100, 250 and 180 leave 250.
			long lastPullTime = -1;

			for (int i = 0; i < campaigns.length(); ++ i) {
				try {
					JSONObject campaign = campaigns.getJSONObject(i);
					String type = campaign.getString("t");
					String campaignId = campaign.getString("_id");

					try {
						// The xxxxx id never contributes to the pull time.
						if (! campaignId.equalsIgnoreCase("xxxxx")) {
							long pullTime = campaign.getLong("st");
							if (pullTime > lastPullTime) {
								lastPullTime = pullTime;
							}
						}
					} catch (Exception e) {}

					// a campaign with this id is stored only once in the feedback table
					int feedbackCampaignCase = 0;
					if (campaignId.equalsIgnoreCase("xxxxx")) {
						List<CachedApiCall> feedbackCampaigns = cacheDb.query(CacheDatabase.CacheTable.EAppFeedbackCmpTbl, 0, "");
						if(feedbackCampaigns != null && feedbackCampaigns.size() > 0){
							for (CachedApiCall item : feedbackCampaigns) {
								JSONObject cmpObj = null;
								try {
									String existingCmp = item.getData();
									cmpObj = new JSONObject(existingCmp);
									if (cmpObj != null) {
										if (cmpObj.getString("_id").equalsIgnoreCase("xxxxx")) {
											feedbackCampaignCase = 1;
											break;
										}
									}
								} catch (Exception ex) { }
								
							}
							
						}
					}

					if (feedbackCampaignCase == 1){
							continue;
					}
					
					// deletedFlagRead is true only when "d" exists and parses as a boolean. It
					// gates the existing-copy search below.
					boolean deleted = false;
					boolean deletedFlagRead = false;
					try {
						deleted = campaign.getBoolean("d");
						deletedFlagRead = true;
					} catch (Exception ex) { }

					boolean showCampaign = true;
					
					// Only the first cached row with a matching id is removed, and nothing is
					// inserted for a deleted campaign.
					if(deleted){
						if(listItems != null && listItems.size() > 0){
							
							for (CachedApiCall item : listItems) {
								JSONObject cmpObj = null;
								try {
									String existingCmp = item.getData();
									cmpObj = new JSONObject(existingCmp);
									if (cmpObj != null) {
										if (cmpObj.getString("_id").equalsIgnoreCase(campaignId)) {
											cacheDb.deleteItem(item);
											break;
										}
									}
								} catch (Exception ex) { }
								
							}
							
						}
						continue;
					}
					//find and delete existing copy
					
					boolean foundExistingCampaign = false;
					// A matched old copy is removed and re-inserted below with showCampaign false,
					// so it is not reported as received again. Without a readable "d" flag no
					// search runs and the campaign counts as new.
					if(deletedFlagRead && listItems != null && listItems.size() > 0){
						for (CachedApiCall item : listItems) {
							JSONObject cmpObj = null;
							try {
								String existingCmp = item.getData();
								cmpObj = new JSONObject(existingCmp);
								if (cmpObj != null) {
									if (cmpObj.getString("_id").equalsIgnoreCase(campaignId)) {
										cacheDb.deleteItem(item);
										showCampaign = false;
										foundExistingCampaign = true;
										break;
									}
								}
							} catch (Exception ex) { }
						}
					}
					else{
						showCampaign = true;
					}
					try{
						ContextRule rule = new ContextRule(campaign.toString());
						if(rule != null){
							if(rule.hasAudienceConditions()){
								int ruleScore = rule.getAudienceScore(currentContext);
								if(!foundExistingCampaign){
									// The score only affects new campaigns: 0 shows the campaign,
									// -1 leaves the loop iteration so nothing is stored, and -2
									// stores it hidden. Any other score keeps the current value.
									switch(ruleScore){
									case 0:
										showCampaign = true;
										break;
									case  -1:
										continue; //skip campaign
									case  -2:
										showCampaign = false;
										break;
							
									}
								}
							}
						}
					}catch(Exception ex){}
					
					// Type 1 is set only for shown campaigns, and hidden ones keep the default.
					CachedApiCall campaignCall = new CachedApiCall();
					if (showCampaign) {
						if (!campaignId.equalsIgnoreCase("xxxxx")) {
							shownCampaigns.add(campaignId);
							EventSender2.postMapEventWithContext(SdkEnums.CampaignEvent.Type.CmpTypeReceived.getName(), campaignId, null, context);
						}
						campaignCall.setType(1L);
					}
					// A type outside these five leaves the table name unset.
					if (type.equalsIgnoreCase("FEEDBACK")) {
						campaignCall.setTableName(CacheDatabase.CacheTable.EAppFeedbackCmpTbl.toString());
					} else if (type.equalsIgnoreCase("PUSH")) {
						campaignCall.setTableName(CacheDatabase.CacheTable.EAppPushCmpTbl.toString());
					} else if (type.equalsIgnoreCase("IN-APP")) {
						campaignCall.setTableName(CacheDatabase.CacheTable.EAppInAppCmpTbl.toString());
					} else if (type.equalsIgnoreCase("RATING")) {
						campaignCall.setTableName(CacheDatabase.CacheTable.EAppRatingCmpTbl.toString());
					} else if (type.equalsIgnoreCase("SURVEY")) {
						campaignCall.setTableName(CacheDatabase.CacheTable.EAppSurveyCmpTbl.toString());
					}
					
					campaignCall.setData(campaign.toString());
					cacheDb.insert(campaignCall);
				}
				catch(Exception ex){ }
			}

			
			// The pull time is saved only when some campaign carried a readable "st".
			if (lastPullTime != -1) {
				CommonPrefs.putLong("lastCampaignPullTime", lastPullTime, context);
			}
			
			//
			// trigger newly received campaigns with the time trigger
			//
			if(shownCampaigns != null && shownCampaigns.size() > 0){
				// Time-triggered campaigns fire only if this batch shown something new and no
				// campaign is currently on screen.
				if(! UIEventsHandler.isCampaignVisible)
				{
					try {
						String triggerVal = SdkEnums.CampaignTrigger.TimeEventName.TIME.toString();
						Api.getInstance().triggerCampaigns("votingmgr_already_voted", "votingmgr_voting_type", triggerVal);
					}
					catch(Exception ex){}
				}
			}
			
			// Applies on API 19 (KitKat) and below.
			if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
				PackageEventReceiver.showFeedbackForm(context);
			}
			
			// This runs after every processed batch, even an empty one.
			TimeTickReceiver.setupTimeTickReceiver(context, true);
		}
		catch(Exception ex){ }
	}

	public void storeAtRiskCampaigns(String json, String ruleIds, String ruleAction, String isForce)
	{
		try{
			JSONArray campaigns = new JSONArray(json);
			if(campaigns == null)
				return;
			CacheDatabase cacheDb = CacheDatabase.getInstance(context);
			// An unparsable JSON string throws before this point, so the old rows survive.
			// Otherwise the table ends up holding only this batch.
			clearAtRiskCampaigns(cacheDb);
			for(int i = 0; i < campaigns.length(); i++){

				try{
					JSONObject campaign = campaigns.getJSONObject(i);
					CachedApiCall campaignCall = new CachedApiCall();
					// The value is discarded, but a missing "t" throws, so that entry is neither
					// stored nor reported.
					campaign.getString("t");
					String campaignId = campaign.getString("_id");
					
					campaignCall.setTableName(CacheDatabase.CacheTable.EAppAtRiskCmpTbl.toString());
					campaignCall.setData(campaign.toString());
					
					cacheDb.insert(campaignCall);
					EventSender2.postMapEventWithContext(SdkEnums.CampaignEvent.Type.CmpTypeReceived.getName(), campaignId, null, context);
				}
				catch(Exception ex){}
			}
		}
		catch(Exception ex){}
	}
	
	public void storeFunnelCampaigns(String json, String ruleIds, String ruleAction, String isForce)
	{
		try{
			JSONArray campaigns = new JSONArray(json);
			if(campaigns == null)
				return;
			CacheDatabase cacheDb = CacheDatabase.getInstance(context);
			clearFunnelCampaigns(cacheDb);
			for(int i = 0; i < campaigns.length(); i++){

				try{
					JSONObject campaign = campaigns.getJSONObject(i);
					CachedApiCall campaignCall = new CachedApiCall();
					// Funnel entries need only "_id" to be stored.
					String campaignId = campaign.getString("_id");
					
					campaignCall.setTableName(CacheDatabase.CacheTable.EAppFunnelCmpTbl.toString());
					campaignCall.setData(campaign.toString());
					
					cacheDb.insert(campaignCall);
					EventSender2.postMapEventWithContext(SdkEnums.CampaignEvent.Type.CmpTypeReceived.getName(), campaignId, null, context);
				}
				catch(Exception ex){}
			}
		}
		catch(Exception ex){}
	}
			
	/**
	 * Deletes rows one at a time, so an exception partway leaves the remaining rows in place.
	 */
	private void clearAtRiskCampaigns(CacheDatabase cacheDb)
	{
			try{
				List<CachedApiCall> listItems = cacheDb.query(CacheDatabase.CacheTable.EAppAtRiskCmpTbl, 0, "");
				
				if(listItems != null && listItems.size() > 0){
					for(CachedApiCall item : listItems){
						cacheDb.deleteItem(item);
					}
				}
			}
			catch(Exception ex){}
			
	}
	
	private void clearFunnelCampaigns(CacheDatabase cacheDb)
	{
			try{
				List<CachedApiCall> listItems = cacheDb.query(CacheDatabase.CacheTable.EAppFunnelCmpTbl, 0, "");
				
				if(listItems != null && listItems.size() > 0){
					for(CachedApiCall item : listItems){
						cacheDb.deleteItem(item);
					}
				}
			}
			catch(Exception ex){}
			
	}
}
