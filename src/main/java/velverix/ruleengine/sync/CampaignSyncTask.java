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

/**
 * Runs one campaign sync off the main thread. The static running flag is shared by every instance,
 * so only one sync proceeds per process at a time.
 */
@SuppressWarnings("unused")
public class CampaignSyncTask extends AsyncTask<Void, Void, Void> {

	Context context = null;
	Intent intent = null;
	private static boolean running = false;
	private boolean skipRun = false;
	public CampaignSyncTask(Intent intent, Context context) {
		this.context = context;
		this.intent = intent;
		// Checked at construction, so a task built while another sync runs never executes, even if
		// that sync ends before this one starts.
		if(running)
			skipRun = true;
    }
    
	protected Void doInBackground(Void... viewsItems) {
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
	 * Only registered devices sync. A missing or empty "RuleId", "RuleAction" or "Forced" extra
	 * becomes an empty string, as does a null intent.
	 */
	public void processIntent(Intent mIntent)
	{
		try{
			if(!Api.isDeviceRegistered(context))
				return;
			
			String ruleIds = "";
			if(mIntent != null)
			{
				String ruleIdsLocal = mIntent.getStringExtra("RuleId");
				if(ruleIdsLocal != null && !ruleIdsLocal.isEmpty())
					ruleIds = ruleIdsLocal;
			}
			
			String ruleAction = "";
			if(mIntent != null)
			{
				String ruleActionLocal = mIntent.getStringExtra("RuleAction");
				if(ruleActionLocal != null && !ruleActionLocal.isEmpty())
					ruleAction = ruleActionLocal;
			}
			
			String isForceLocal = "";
			if(mIntent != null){
				isForceLocal = mIntent.getStringExtra("Forced");
				if(isForceLocal != null && !isForceLocal.isEmpty())
					isForceLocal = isForceLocal;
				else
					isForceLocal = "";
			}
			
			// A "deleted" action, in any case, sends no request.
			if(!ruleAction.equalsIgnoreCase("deleted"))
				DataSyncReceiver.doCombineGetRequest(context, ruleIds, ruleAction, isForceLocal);			
		}
		catch(Exception ex){ }
		finally{ running = false; }
	}

	/**
	 * Each entry needs "t" and "_id". A bad entry is skipped by the inner catch without stopping
	 * the rest. The cached list is read once before the loop, so entries stored during this run
	 * are not matched by later entries.
	 */
	public void processCampaigns(String json, String ruleIds, String ruleAction,
								 String isForce) {
		try {
			JSONArray campaigns = new JSONArray(json);
			if (campaigns == null)
				return;
			CacheDatabase cacheDb = CacheDatabase.getInstance(context);
			List<CachedApiCall> listItems = cacheDb.queryAll();
			ContextSdk mSdk = new ContextSdk(context);
			ContextData currentContext = mSdk.getCurrentContext();
			ArrayList<String> shownCampaigns = new ArrayList();
			// The value -1 means no "st" was read. Otherwise it keeps the largest "st", e.g. 120,
			// 300 and 250 keep 300. Entries with the fixed id are not counted.
			long lastPullTime = -1;

			for (int i = 0; i < campaigns.length(); ++ i) {
				try {
					JSONObject cObj = campaigns.getJSONObject(i);
					String t = cObj.getString("t");
					String cId = cObj.getString("_id");

					try {
						if (! cId.equalsIgnoreCase("xxxxx")) {
							long pullTime = cObj.getLong("st");
							if (pullTime > lastPullTime) {
								lastPullTime = pullTime;
							}
						}
					} catch (Exception e) {}

					// a campaign with this id is stored only once in the feedback table
					int feedbackCmpCase = 0;
					// An entry with the fixed id is stored only if the feedback table holds no
					// entry with that id.
					if (cId.equalsIgnoreCase("xxxxx")) {
						List<CachedApiCall> lstcmps = cacheDb.query(CacheDatabase.CacheTable.EAppFeedbackCmpTbl, 0, "");
						if(lstcmps != null && lstcmps.size() > 0){
							for (CachedApiCall item : lstcmps) {
								JSONObject cmpObj = null;
								try {
									String existingCmp = item.getData();
									cmpObj = new JSONObject(existingCmp);
									if (cmpObj != null) {
										if (cmpObj.getString("_id").equalsIgnoreCase("xxxxx")) {
											feedbackCmpCase = 1;
											break;
										}
									}
								} catch (Exception ex) { }
								
							}
							
						}
					}

					if (feedbackCmpCase == 1){
							continue;
					}
					
					// Tells a missing "d" apart from a "d" of false. Only when "d" was present is
					// an existing copy looked for.
					boolean deleted = false;
					boolean deletedFlagRead = false;
					try {
						deleted = cObj.getBoolean("d");
						deletedFlagRead = true;
					} catch (Exception ex) { }

					boolean showCampaign = true;
					
					// A deleted entry removes the first cached entry with the same id, ignoring
					// case, and is not stored itself.
					if(deleted){
						if(listItems != null && listItems.size() > 0){
							
							for (CachedApiCall item : listItems) {
								JSONObject cmpObj = null;
								try {
									String existingCmp = item.getData();
									cmpObj = new JSONObject(existingCmp);
									if (cmpObj != null) {
										if (cmpObj.getString("_id").equalsIgnoreCase(cId)) {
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
					// A cached copy that is found is replaced and stored hidden, and the audience
					// score below is then ignored.
					if(deletedFlagRead && listItems != null && listItems.size() > 0){
						for (CachedApiCall item : listItems) {
							JSONObject cmpObj = null;
							try {
								String existingCmp = item.getData();
								cmpObj = new JSONObject(existingCmp);
								if (cmpObj != null) {
									if (cmpObj.getString("_id").equalsIgnoreCase(cId)) {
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
						ContextRule mRule = new ContextRule(cObj.toString());
						if(mRule != null){
							if(mRule.hasAudienceConditions()){
								// Score 0 shows the entry, -1 drops it without storing (the
								// continue applies to the for loop), and -2 stores it hidden. Any
								// other score, or a rule that fails to parse, keeps the earlier
								// decision.
								int ruleScore = mRule.getAudienceScore(currentContext);
								if(!foundExistingCampaign){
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
					
					CachedApiCall mItem = new CachedApiCall();
					// Shown entries get type 1. The fixed id is stored but posts no received event
					// and does not start the time trigger.
					if (showCampaign) {
						if (!cId.equalsIgnoreCase("xxxxx")) {
							shownCampaigns.add(cId);
							EventSender2.postMapEventWithContext(SdkEnums.CampaignEvent.Type.CmpTypeReceived.getName(), cId, null, context);
						}
						mItem.setType(1L);
					}
					if (t.equalsIgnoreCase("FEEDBACK")) {
						mItem.setTableName(CacheDatabase.CacheTable.EAppFeedbackCmpTbl.toString());
					} else if (t.equalsIgnoreCase("PUSH")) {
						mItem.setTableName(CacheDatabase.CacheTable.EAppPushCmpTbl.toString());
					} else if (t.equalsIgnoreCase("IN-APP")) {
						mItem.setTableName(CacheDatabase.CacheTable.EAppInAppCmpTbl.toString());
					} else if (t.equalsIgnoreCase("RATING")) {
						mItem.setTableName(CacheDatabase.CacheTable.EAppRatingCmpTbl.toString());
					} else if (t.equalsIgnoreCase("SURVEY")) {
						mItem.setTableName(CacheDatabase.CacheTable.EAppSurveyCmpTbl.toString());
					}
					
					mItem.setData(cObj.toString());
					cacheDb.insert(mItem);
				}
				catch(Exception ex){ }
			}

			
			// Saved only when at least one "st" was read, so an empty array keeps the previous
			// pull time.
			if (lastPullTime != -1) {
				CommonPrefs.putLong("lastCampaignPullTime", lastPullTime, context);
			}
			
			//
			// trigger newly received campaigns with the time trigger
			//
			if(shownCampaigns != null && shownCampaigns.size() > 0){
				// Time triggered campaigns fire only if something new is shown and no campaign is
				// on screen.
				if(! UIEventsHandler.isCampaignVisible)
				{
					try {
						String triggerVal = SdkEnums.CampaignTrigger.TimeEventName.TIME.toString();
						Api.getInstance().triggerCampaigns("votingmgr_already_voted", "votingmgr_voting_type", triggerVal);
					}
					catch(Exception ex){}
				}
			}
			
			// API level 19 and below.
			if(Build.VERSION.SDK_INT <= 19){
				PackageEventReceiver.showFeedbackForm(context);
			}
			
			TimeTickReceiver.setupTimeTickReceiver(context, true);
		}
		catch(Exception ex){ }
	}

	/**
	 * Replaces the whole at-risk table. Invalid JSON throws before the clear, which keeps the old
	 * entries.
	 */
	public void storeAtRiskCampaigns(String json, String ruleIds, String ruleAction, String isForce)
	{
		try{
			JSONArray campaigns = new JSONArray(json);
			if(campaigns == null)
				return;
			CacheDatabase cacheDb = CacheDatabase.getInstance(context);
			clearAtRiskCampaigns(cacheDb);
			for(int i = 0; i < campaigns.length(); i++){

				try{
					JSONObject cObj = campaigns.getJSONObject(i);
					CachedApiCall mItem = new CachedApiCall();
					// Read only so that an entry without "t" throws and is skipped.
					cObj.getString("t");
					String cId = cObj.getString("_id");
					
					mItem.setTableName(CacheDatabase.CacheTable.EAppAtRiskCmpTbl.toString());
					mItem.setData(cObj.toString());
					
					cacheDb.insert(mItem);
					EventSender2.postMapEventWithContext(SdkEnums.CampaignEvent.Type.CmpTypeReceived.getName(), cId, null, context);
				}
				catch(Exception ex){}
			}
		}
		catch(Exception ex){}
	}
	
	/**
	 * Replaces the whole funnel table. Only "_id" is required for each entry.
	 */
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
					JSONObject cObj = campaigns.getJSONObject(i);
					CachedApiCall mItem = new CachedApiCall();
					String cId = cObj.getString("_id");
					
					mItem.setTableName(CacheDatabase.CacheTable.EAppFunnelCmpTbl.toString());
					mItem.setData(cObj.toString());
					
					cacheDb.insert(mItem);
					EventSender2.postMapEventWithContext(SdkEnums.CampaignEvent.Type.CmpTypeReceived.getName(), cId, null, context);
				}
				catch(Exception ex){}
			}
		}
		catch(Exception ex){}
	}
			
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
