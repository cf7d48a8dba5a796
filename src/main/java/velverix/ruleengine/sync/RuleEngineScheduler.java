/*
 * Decides which cached campaigns to show and shows them. startCampaignTask launches a background
 * CampaignTask, whose evaluateCampaigns reads campaign and history rows from CacheDatabase, runs
 * at-risk then funnel campaigns, writes refreshed event flags into every row, and then filters all
 * campaigns by show limits, context conditions, push spacing and session state. Each show goes
 * through processCampaign, which downloads the images the campaign needs, updates the row's
 * counters and the per-day history JSON, which is passed back into each call and saved once at the
 * end. The static running flag keeps one evaluation at a time across all instances. startWhenReady
 * separately starts a forced CampaignSyncTask, waiting two seconds first if no device ID exists
 * yet.
 */
package velverix.ruleengine.sync;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import velverix.activitysdk.Api;
import velverix.activitysdk.ContextData;
import velverix.activitysdk.ContextSdk;
import velverix.analytics.handler.AppSessionTracker;
import velverix.analytics.handler.EventSender2;
import velverix.core.constants.SdkEnums;
import velverix.core.network.HttpClient;
import velverix.context.counthandler.TimeTickReceiver;
import velverix.context.rules.CacheDatabase;
import velverix.context.rules.CachedApiCall;
import velverix.context.rules.ContextRule;
import velverix.context.ui.NotificationHelper;
import velverix.context.ui.UIEventsHandler;
import velverix.context.util.CommonPrefs;
import velverix.context.util.DeviceInfo;

public class RuleEngineScheduler {

	// Base for relative image paths; the trailing slash is cut off before use
	private static final String DEFAULT_URL = "https://cdn.campaign.example/";

	/**
	 * Static, so it is shared by every scheduler instance. It is set by startCampaignTask and
	 * cleared in CampaignTask.onPostExecute, which still runs when evaluation fails because
	 * evaluateCampaigns catches its own exceptions.
	 */
	private static boolean running = false;
	/**
	 * Static, so setEnabled on any instance changes it for all of them.
	 */
	public static boolean enabled = false;
	/**
	 * Used for preferences, database access, HTTP clients, analytics events and starting the
	 * campaign screens.
	 */
	private Context context = null;

	public RuleEngineScheduler(Context context) {
		this.context = context;
	}

	public void release() {
	}

	/**
	 * Returns true only when lastPushRuleId is non-empty and equals ruleId, ignoring case. A null
	 * or empty value gives false.
	 */
	private boolean isLastPushRule(String ruleId) {
		boolean res = false;
		try {
			if (AppSessionTracker.lastPushRuleId != null) {
				if (AppSessionTracker.lastPushRuleId.length() > 0) {
					if (AppSessionTracker.lastPushRuleId.equalsIgnoreCase(ruleId))
						res = true;
				}
			}
		} catch (Exception ex) {
		}
		return res;
	}

	/**
	 * Starts a CampaignSyncTask with empty rule ID and action and Forced set to "true". On API 11
	 * and later it runs on the shared thread-pool executor, so it does not queue behind other
	 * AsyncTasks on the serial executor; earlier versions use plain execute. Any failure to start
	 * is swallowed.
	 */
	private void runForcedRuleAction() {
		try {
			Intent intent = new Intent();
			intent.putExtra("RuleId", "");
			intent.putExtra("RuleAction", "");
			intent.putExtra("Forced", "true");
			CampaignSyncTask syncTask = new CampaignSyncTask(intent, context);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				syncTask.execute();
		} catch (Exception ex) {
		}
	}

	/**
	 * Decides whether a non-push campaign must wait. It returns true while UIEventsHandler reports
	 * a campaign on screen, while no session is active, or once one campaign was shown in this
	 * session; an exception counts as not blocked.
	 */
	private boolean isCampaignBlocked() {
		try {
			if (UIEventsHandler.isCampaignVisible)
				return true;
			// Blocked while no session is active or a campaign was already shown in it
			return !AppSessionTracker.sessionActive || AppSessionTracker.sessionCampaignsShown > 0;
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Treats an active session as the app being in the foreground; this gates in-app, rating and
	 * survey campaigns and splits the push counters into foreground and background.
	 */
	private boolean isAppForeground() {
		return AppSessionTracker.sessionActive;
	}

	private boolean checkLastRule() {
		try {
			if (AppSessionTracker.lastPushRuleId != null) {
				if (AppSessionTracker.lastPushRuleId.length() > 0) {
					return false;
				}
			}
		} catch (Exception ex) {
		}
		return false;
	}

	// --- Start / Schedule ---

	public void start() {
		startWhenReady();
	}

	/**
	 * Starts a campaign evaluation for the given trigger unless one is already running.
	 */
	public void startCampaignTask(String triggerSource) {
		try {
			// While an evaluation runs, further triggers are dropped, not queued, until
			// onPostExecute clears the flag.
			if (!running) {
				running = true;
				CampaignTask task = new CampaignTask(triggerSource);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					task.execute();
			}
		} catch (Exception ex) {
		}
	}

	public void setEnabled(boolean enabled) {
		RuleEngineScheduler.enabled = enabled;
	}

	/**
	 * Runs the forced sync now if Api reports a non-empty device ID. Otherwise it schedules one
	 * try after 2000 ms, which runs the forced sync without checking the ID again.
	 */
	public void startWhenReady() {
		try {
			String deviceId = Api.getDeviceId(context);
			if (deviceId != null && deviceId.length() > 0) {
				// Device ready - run the forced rule action now
				runForcedRuleAction();
			} else {
				// Device not ready - wait 2 seconds and retry
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Cancelling inside run ends the Timer's thread after this single run.
						timer.cancel();
						runForcedRuleAction();
					}
				}, 2000);
			}
		} catch (Exception ex) {
		}
	}

	// --- Campaign Evaluation Task ---

	class CampaignTask extends AsyncTask<Void, Void, Void> {

		private String trigger = "";

		public CampaignTask(String trigger) {
			this.trigger = trigger;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				evaluateCampaigns(trigger);
			} catch (Exception ex) {
			}
			return null;
		}

		/**
		 * Runs on the UI thread after doInBackground returns, letting startCampaignTask accept the
		 * next trigger.
		 */
		@Override
		protected void onPostExecute(Void result) {
			running = false;
		}

		/**
		 * Runs one full evaluation for a trigger name; any exception ends it silently and also
		 * skips the history save at the end.
		 */
		public void evaluateCampaigns(String trigger) {
			try {
				// Determine which trigger flags should be checked based on caller
				boolean checkTimeTrigger = false;
				boolean checkLocationTrigger = false;
				boolean checkEventTrigger = false;
				boolean checkAudienceTrigger = false;

				// Map caller's trigger to the appropriate flags
				if (trigger == SdkEnums.CampaignTrigger.TimeEventName.LOCATION.toString()) {
					checkLocationTrigger = true;
					checkTimeTrigger = true;
					checkAudienceTrigger = true;
				} else if (trigger == SdkEnums.CampaignTrigger.TimeEventName.TIME.toString()) {
					checkTimeTrigger = true;
					checkLocationTrigger = true;
					checkAudienceTrigger = true;
				} else if (trigger == SdkEnums.CampaignTrigger.TimeEventName.INTEREST.toString()) {
					checkTimeTrigger = true;
					checkLocationTrigger = true;
					checkAudienceTrigger = true;
				} else if (trigger == SdkEnums.CampaignTrigger.TimeEventName.EVENTS.toString()) {
					checkEventTrigger = true;
					checkTimeTrigger = true;
					checkLocationTrigger = true;
					checkAudienceTrigger = true;
				} else if (trigger == SdkEnums.CampaignTrigger.TimeEventName.VARIABLES.toString()) {
					checkTimeTrigger = true;
					checkLocationTrigger = true;
					checkAudienceTrigger = true;
				}

				ContextSdk contextSdk = new ContextSdk(context);
				ContextData contextData = contextSdk.getCurrentContext();

				// Load history for show count tracking
				CacheDatabase db = CacheDatabase.getInstance(context);
				// Only the first history row is used; its data is a JSON object of per-day show
				// counts. An empty or unparsable row leaves historyJson null, which is passed to
				// canShow as is and replaced by a new object on the first show.
				List<CachedApiCall> historyRecords = db.query(CacheDatabase.CacheTable.ECampaignHistoryTbl, 0, "");
				JSONObject historyJson = null;
				if (historyRecords != null && historyRecords.size() > 0) {
					String content = historyRecords.get(0).getData();
					if (content != null && content.length() > 0) {
						try {
							historyJson = new JSONObject(content);
						} catch (Exception e) {
							historyJson = null;
						}
					}
				} else {
					// With no history row, an empty one is inserted so the save at the end has a
					// row to update.
					CachedApiCall historyCall = new CachedApiCall();
					historyCall.setTableName(CacheDatabase.CacheTable.ECampaignHistoryTbl.toString());
					historyCall.setData("");
					db.insert(historyCall);
				}

				// Collect all campaigns by type for priority ordering
				List<CachedApiCall> pushCampaigns = db.query(CacheDatabase.CacheTable.EAppPushCmpTbl, 0, "");
				List<CachedApiCall> atRiskCampaigns = db.query(CacheDatabase.CacheTable.EAppAtRiskCmpTbl, 0, "");
				List<CachedApiCall> funnelCampaigns = db.query(CacheDatabase.CacheTable.EAppFunnelCmpTbl, 0, "");
				List<CachedApiCall> allCampaigns = db.queryAll();

				// Phase 1: at-risk campaigns
				if (atRiskCampaigns != null && atRiskCampaigns.size() > 0) {
					for (CachedApiCall campaign : atRiskCampaigns) {
						String payload = campaign.getData();
						ContextRule rule = new ContextRule(payload);
						historyJson = processCampaign(rule, campaign, contextData, historyJson);
					}
				}

				// Phase 2: funnel campaigns
				if (funnelCampaigns != null && funnelCampaigns.size() > 0) {
					for (CachedApiCall campaign : funnelCampaigns) {
						String payload = campaign.getData();
						ContextRule rule = new ContextRule(payload);
						historyJson = processCampaign(rule, campaign, contextData, historyJson);
					}
				}

				// Phase 3: mark event triggers for all campaigns and store the updated rules. The
				// rows are read again, so shows made in phases 1 and 2 are not written over.
				allCampaigns = db.queryAll();
				for (CachedApiCall campaign : allCampaigns) {
					String payload = campaign.getData();
					ContextRule rule = new ContextRule(payload);
					// The rule's raw config after markEventTriggered is written back to the row,
					// so the main loop below builds its rules from the updated payload.
					rule.markEventTriggered(contextData);
					campaign.setData(rule.getRawConfig().toString());
					db.update(campaign);
				}

				// Evaluate all campaigns; one push campaign may be deferred to the end
				CachedApiCall deferredPushCampaign = null;
				boolean hasLastPushCustom = false;

				for (CachedApiCall campaign : allCampaigns) {
					String payload = campaign.getData();
					ContextRule rule = new ContextRule(payload);

					// Checks show limits against the row's shownCount and the history, and checks
					// the context conditions; processCampaign repeats both checks before showing.
					boolean shownCheck = rule.canShow(rule.getRuleType(), context, campaign.getShownCount(), historyJson);
					boolean conditionsCheck = rule.allConditionsMet(contextData);

					if (shownCheck && conditionsCheck) {
						if (rule.getRuleType().equalsIgnoreCase("PUSH")) {
							// Push spacing example: with a 300000 ms delay and a last show 240000
							// ms ago, the campaign is skipped. Once 300000 ms or more have passed,
							// or if it was never shown (lastShown 0 or less), it passes.
							long notifDiffTime = getCampaignDelay(rule, campaign);
							long lastShown = campaign.getLastShownTime();
							long currentTime = System.currentTimeMillis();
							boolean canShowNotification = false;

							if (lastShown <= 0) {
								canShowNotification = true;
							} else {
								long diffFromLastShown = currentTime - lastShown;
								if (diffFromLastShown >= notifDiffTime)
									canShowNotification = true;
							}
							if (!canShowNotification) {
								continue;
							}
						} else {
							// Non-push campaigns need an active session and no block from
							// isCampaignBlocked.
							boolean isForeground = isAppForeground();
							boolean isBlocked = isCampaignBlocked();
							if (!isForeground || isBlocked) {
								continue;
							}
						}
						rule.setCampaignId(campaign.getCampaignId());
						rule.setLastShown(campaign.getLastShownTime());

						// Only condition types enabled by the trigger count. The campaign goes on
						// only if it has at least one of them and is not expired.
						boolean hasAudienceConditions = checkAudienceTrigger ? rule.hasAudienceConditions() : false;
						boolean hasEventConditions = checkEventTrigger ? rule.hasEventConditions() : false;
						boolean hasLocationConditions = checkLocationTrigger ? rule.hasLocationConditions() : false;
						boolean hasTimeConditions = checkTimeTrigger ? rule.hasTimeConditions() : false;
						boolean shouldProcess = (hasTimeConditions || hasLocationConditions || hasAudienceConditions || hasEventConditions);
						boolean isExpired = rule.isExpired();
						if (shouldProcess && !isExpired) {
							// Deferred push: last push campaign goes to end
							if (rule.getRuleType().equalsIgnoreCase("PUSH")) {
								if (!checkLastRule()) {
									// When the last-pushed rule passes and more than one push
									// campaign exists, it is held back and the loop moves on, so
									// another push gets the chance to show first.
									if (isLastPushRule(rule.getRuleId()) && pushCampaigns.size() > 1 && deferredPushCampaign == null) {
										deferredPushCampaign = campaign;
										hasLastPushCustom = true;
										continue;
									}
									// Otherwise the first push that passes is recorded but still
									// processed at once, and the record is cleared right after.
									// While the last-pushed rule is held, another match for it is
									// skipped. Other pushes are processed and clear the held
									// campaign, so it is shown at the end only if no later push
									// got through.
									if (!hasLastPushCustom && deferredPushCampaign == null) {
										deferredPushCampaign = campaign;
									} else if (isLastPushRule(rule.getRuleId()) && deferredPushCampaign != null) {
										hasLastPushCustom = true;
										continue;
									} else if (deferredPushCampaign != null && !hasLastPushCustom) {
										continue;
									}
								}
							}
							// Carries the returned history forward. For push campaigns the held
							// record is then cleared, even if processCampaign did not show the
							// campaign.
							historyJson = processCampaign(rule, campaign, contextData, historyJson);
							if (rule.getRuleType().equalsIgnoreCase("PUSH")) {
								deferredPushCampaign = null;
							}
						}
					}
				}

				// Process deferred PUSH campaign
				if (deferredPushCampaign != null) {
					String deferredPayload = deferredPushCampaign.getData();
					ContextRule deferredRule = new ContextRule(deferredPayload);
					historyJson = processCampaign(deferredRule, deferredPushCampaign, contextData, historyJson);
				}

				// Save show count history
				List<CachedApiCall> updatedHistoryRecords = db.query(CacheDatabase.CacheTable.ECampaignHistoryTbl, 0, "");
				if (updatedHistoryRecords != null && updatedHistoryRecords.size() > 0) {
					CachedApiCall historyDataUpdated = updatedHistoryRecords.get(0);
					if (historyDataUpdated != null && historyJson != null)
						historyDataUpdated.setData(historyJson.toString());
					db.update(historyDataUpdated);
				}
				// Reached only when the evaluation got this far without an exception.
				TimeTickReceiver.setupTimeTickReceiver(context, false);
			} catch (Exception ex) {
			}
		}

		// --- Centralized Campaign Processing ---
		// Checks the show and context conditions, downloads the campaign's images,
		// and shows the campaign only if everything it needs was loaded. Updates the
		// campaign's show counters and the per-day history before showing it.
		private JSONObject processCampaign(ContextRule rule, CachedApiCall campaign, ContextData contextData, JSONObject historyJson) {
			try {

				// The checks are repeated because phases 1 and 2 and the held push call this
				// method directly; on failure the history is returned unchanged.
				int shownCount = campaign.getShownCount();
				if (!rule.canShow(rule.getRuleType(), context, shownCount, historyJson) || !rule.allConditionsMet(contextData)) {
					return historyJson;
				}

				// Starts true and is cleared by any failed image fetch. An image whose key is
				// missing or empty is not fetched and does not block the show.
				boolean canShowNotification = true;
				String ruleType = rule.getRuleType();
				Bitmap largeIconBitmap = null, bigBitmap = null;
				byte[] gifBytes = null;
				String campaignPayload = "";
				String campaignPayloadVal = campaign.getData();

				// Download and verify assets
				if (ruleType.equalsIgnoreCase("PUSH")) {
					JSONObject pushPayload = null;
					try {
						// Push display fields live under the payload's data object; if it is
						// missing, no icon URLs are read.
						pushPayload = new JSONObject(campaignPayloadVal).getJSONObject("data");
					} catch (Exception ex) {
					}
					// Check small icon
					String smallIconURL = "";
					try {
						if (pushPayload != null)
							smallIconURL = pushPayload.getString("ni");
					} catch (Exception ex) {
					}
					if (smallIconURL != null && smallIconURL.length() > 0) {
						if (!smallIconURL.startsWith("http")) {
							// A relative path is appended to the base with its trailing slash
							// removed. Anything starting with http, https included, is used as
							// given.
							smallIconURL = DEFAULT_URL.substring(0, DEFAULT_URL.length() - 1) + smallIconURL;
						}
						try {
							HttpClient httpClient = new HttpClient(context);
							InputStream stream = httpClient.fetch(smallIconURL);
							if (stream != null) {
								largeIconBitmap = BitmapFactory.decodeStream(stream, null, null);
								// The show is blocked when the body cannot be decoded as an image
								// or the response code is not 200; a null stream blocks it too.
								if (largeIconBitmap == null || httpClient.getResponseCode() != 200)
									canShowNotification = false;
							} else {
								largeIconBitmap = null;
								canShowNotification = false;
							}
							try {
								// The code is checked again before the stream is closed; failures
								// of that check or of the close are ignored.
								if (httpClient.getResponseCode() != 200)
									canShowNotification = false;
								if (stream != null) {
									try {
										stream.close();
									} catch (Exception ex) {
									}
								}
							} catch (Exception ex) {
							}
						} catch (Exception ex) {
							// An exception from the client or the decode blocks the show.
							canShowNotification = false;
						}
					}
					// Check big icon
					String bigIconURL = "";
					try {
						if (pushPayload != null)
							bigIconURL = pushPayload.getString("eni");
					} catch (Exception ex) {
					}
					if (bigIconURL != null && bigIconURL.length() > 0) {
						if (!bigIconURL.startsWith("http")) {
							bigIconURL = DEFAULT_URL.substring(0, DEFAULT_URL.length() - 1) + bigIconURL;
						}
						try {
							HttpClient httpClient = new HttpClient(context);
							InputStream stream = httpClient.fetch(bigIconURL);
							if (stream != null) {
								bigBitmap = BitmapFactory.decodeStream(stream, null, null);
								if (bigBitmap == null || httpClient.getResponseCode() != 200)
									canShowNotification = false;
							} else {
								bigBitmap = null;
								canShowNotification = false;
							}
							try {
								if (httpClient.getResponseCode() != 200)
									canShowNotification = false;
								if (stream != null) {
									try {
										stream.close();
									} catch (Exception ex) {
									}
								}
							} catch (Exception ex) {
							}
						} catch (Exception ex) {
							canShowNotification = false;
						}
					}
				} else if (ruleType.equalsIgnoreCase("IN-APP")) {
					JSONObject inappPayload = null;
					try {
						inappPayload = new JSONObject(campaignPayloadVal).getJSONObject("data");
					} catch (Exception ex) {
					}
					String campaignMode = "";
					try {
						// A missing data object or mode leaves campaignMode empty, which matches
						// no mode below and so blocks the show.
						campaignMode = inappPayload.getString("mode");
					} catch (Exception ex) {
					}
					if (campaignMode.equalsIgnoreCase("Fullscreen")) {
						String imageURL = "";
						try {
							if (inappPayload != null)
								imageURL = inappPayload.getString("ni");
						} catch (Exception ex) {
						}
						try {
							if (imageURL != null && imageURL.length() > 0) {
								if (!imageURL.startsWith("http")) {
									imageURL = DEFAULT_URL.substring(0, DEFAULT_URL.length() - 1) + imageURL;
								}
								// A URL containing .gif anywhere is read raw through
								// URL.openStream in chunks of up to 65535 bytes, so the animation
								// bytes are kept instead of being decoded to a bitmap.
								if (imageURL.contains(".gif")) {
									InputStream gifStream = new URL(imageURL).openStream();
									byte buffer[] = new byte[65535];
									ByteArrayOutputStream bos = new ByteArrayOutputStream();
									int nRead;
									while ((nRead = gifStream.read(buffer)) != -1) {
										bos.write(buffer, 0, nRead);
									}
									bos.flush();
									gifBytes = bos.toByteArray();
									// toByteArray returns an array, possibly empty, so a completed
									// read sets the flag to true; a failure while reading clears
									// it in the outer catch.
									canShowNotification = gifBytes != null;
									try {
										gifStream.close();
									} catch (Exception e) {
									}
								} else {
									HttpClient httpClient = new HttpClient(context);
									InputStream stream = httpClient.fetch(imageURL);
									if (stream != null) {
										largeIconBitmap = BitmapFactory.decodeStream(stream, null, null);
										if (largeIconBitmap == null || httpClient.getResponseCode() != 200)
											canShowNotification = false;
									} else {
										largeIconBitmap = null;
										canShowNotification = false;
									}
									try {
										if (httpClient.getResponseCode() != 200)
											canShowNotification = false;
										if (stream != null) {
											try {
												stream.close();
											} catch (Exception ex) {
											}
										}
									} catch (Exception ex) {
									}
								}
							}
						} catch (Exception ex) {
							canShowNotification = false;
						}
					} else if (campaignMode.equalsIgnoreCase("Mini") || campaignMode.equalsIgnoreCase("Header")
							|| campaignMode.equalsIgnoreCase("Footer")) {
						String imageURL = "";
						try {
							if (inappPayload != null)
								imageURL = inappPayload.getString("ii");
						} catch (Exception ex) {
						}
						if (imageURL != null && imageURL.length() > 0) {
							if (!imageURL.startsWith("http")) {
								imageURL = DEFAULT_URL.substring(0, DEFAULT_URL.length() - 1) + imageURL;
							}
							try {
								HttpClient httpClient = new HttpClient(context);
								InputStream stream = httpClient.fetch(imageURL);
								if (stream != null) {
									largeIconBitmap = BitmapFactory.decodeStream(stream, null, null);
									if (largeIconBitmap == null || httpClient.getResponseCode() != 200)
										canShowNotification = false;
								} else {
									largeIconBitmap = null;
									canShowNotification = false;
								}
								try {
									if (httpClient.getResponseCode() != 200)
										canShowNotification = false;
									if (stream != null) {
										try {
											stream.close();
										} catch (Exception ex) {
										}
									}
								} catch (Exception ex) {
								}
							} catch (Exception ex) {
								canShowNotification = false;
							}
						}
					} else {
						canShowNotification = false;
					}
					// An in-app campaign is dropped when the app is not in the foreground, even
					// after its images were downloaded.
					if (!isAppForeground()) {
						return historyJson;
					}
				} else if (ruleType.equalsIgnoreCase("RATING")) {
					JSONObject rateMeCampaign = null;
					try {
						// Rating images come from key di, decoded into the large bitmap, and key
						// ai, decoded into the big bitmap; each is fetched only when present.
						rateMeCampaign = new JSONObject(campaignPayloadVal).getJSONObject("data");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					try {
						String ratingUrl = "";
						try {
							if (rateMeCampaign != null)
								ratingUrl = rateMeCampaign.getString("di");
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (ratingUrl != null && ratingUrl.length() > 0) {
							if (!ratingUrl.startsWith("http")) {
								ratingUrl = DEFAULT_URL.substring(0, DEFAULT_URL.length() - 1) + ratingUrl;
							}
							HttpClient httpClient = new HttpClient(context);
							InputStream stream = httpClient.fetch(ratingUrl);
							if (stream != null) {
								largeIconBitmap = BitmapFactory.decodeStream(stream, null, null);
								if (largeIconBitmap == null || httpClient.getResponseCode() != 200)
									canShowNotification = false;
							} else {
								largeIconBitmap = null;
								canShowNotification = false;
							}
							try {
								if (httpClient.getResponseCode() != 200)
									canShowNotification = false;
								try {
									if (stream != null)
										stream.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						canShowNotification = false;
					}
					try {
						String emoji = "";
						try {
							if (rateMeCampaign != null)
								emoji = rateMeCampaign.getString("ai");
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (emoji != null && emoji.length() > 0) {
							if (!emoji.startsWith("http")) {
								emoji = DEFAULT_URL.substring(0, DEFAULT_URL.length() - 1) + emoji;
							}
							HttpClient httpClient = new HttpClient(context);
							InputStream stream = httpClient.fetch(emoji);
							if (stream != null) {
								bigBitmap = BitmapFactory.decodeStream(stream, null, null);
								if (bigBitmap == null || httpClient.getResponseCode() != 200)
									canShowNotification = false;
							} else {
								bigBitmap = null;
								canShowNotification = false;
							}
							try {
								if (httpClient.getResponseCode() != 200)
									canShowNotification = false;
								try {
									if (stream != null)
										stream.close();
								} catch (IOException e1) {
									e1.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						canShowNotification = false;
					}
					// Rating campaigns likewise need the foreground after their downloads.
					if (!isAppForeground()) {
						return historyJson;
					}
				} else if (ruleType.equalsIgnoreCase("SURVEY")) {
					// Surveys download nothing and are shown only in the foreground.
					if (isAppForeground()) {
						canShowNotification = true;
					} else {
						return historyJson;
					}
				} else {
					// Any other rule type is never shown.
					canShowNotification = false;
				}

				if (canShowNotification) {
					// Handle push session tracking
					if (!rule.getRuleType().equalsIgnoreCase("PUSH")) {
						// A non-push show raises sessionCampaignsShown, and isCampaignBlocked then
						// blocks further non-push campaigns in this session.
						AppSessionTracker.sessionCampaignsShown++;
					} else {
						// Push shows are counted as foreground or background. lastPushRuleId is
						// set so the next evaluation treats this rule as the last push in
						// isLastPushRule and getCampaignDelay.
						if (isAppForeground())
							AppSessionTracker.sessionForegroundPushes++;
						else
							AppSessionTracker.sessionBackgroundPushes++;
						AppSessionTracker.lastPushRuleId = rule.getRuleId();
					}

					CacheDatabase db = CacheDatabase.getInstance(context);
					// The row's last-shown time and count are saved before any screen starts, so
					// later canShow calls and push spacing see this show.
					campaign.setLastShownTime(System.currentTimeMillis());
					campaign.setShownCount(shownCount + 1);

					// firstShownTime is set once, on a push campaign's first show.
					if (rule.getRuleType().equalsIgnoreCase("PUSH") && campaign.getFirstShownTime() == 0) {
						long currentTime = System.currentTimeMillis();
						campaign.setFirstShownTime(currentTime);
					}

					boolean isFirstTime = false;
					// A showTotal of 0 or less marks the first show: it is set to 1, and the
					// received event below is sent only then.
					if (campaign.getShowTotal() <= 0) {
						campaign.setShowTotal(1);
						isFirstTime = true;
					}
					db.update(campaign);

					// Update day count
					Calendar cal = Calendar.getInstance();
					cal.setTime(new Date());
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					Date currentDate = cal.getTime();
					if (historyJson == null)
						historyJson = new JSONObject();
					long key = currentDate.getTime();
					int currentCount = 0;
					try {
						currentCount = historyJson.getInt("" + key);
					} catch (Exception ex) {
						currentCount = 0;
					}
					try {
						historyJson.put("" + key, currentCount + 1);
					} catch (Exception ex) {
					}

					try {
						// Screens get only the data object as a string, or the whole payload when
						// it has none. The campaign ID comes from the top-level _id and stays
						// empty if it is missing.
						JSONObject jsonPayload = new JSONObject(campaignPayloadVal);
						JSONObject dataPayload = jsonPayload.getJSONObject("data");
						campaignPayload = dataPayload.toString();
					} catch (Exception ex) {
						campaignPayload = campaignPayloadVal;
					}
					String campaignId = "";
					try {
						JSONObject jsonPayload = new JSONObject(campaignPayloadVal);
						campaignId = jsonPayload.getString("_id");
					} catch (Exception ex) {
					}

					if (isFirstTime) {
						EventSender2.postMapEventWithContext(SdkEnums.CampaignEvent.Type.CmpTypeReceived.getName(), campaignId, null, context);
					}
					// The viewed event is sent on every show.
					EventSender2.postMapEventWithContext(SdkEnums.CampaignEvent.Type.CmpTypeViewed.getName(), campaignId, null, context);

					if (ruleType.equalsIgnoreCase("PUSH")) {
						NotificationHelper helper = new NotificationHelper();
						helper.showNotification(context, campaignId, campaignPayload, largeIconBitmap, bigBitmap);
					} else if (ruleType.equalsIgnoreCase("IN-APP")) {
						// Mode is read again from the string passed to the screens. If it cannot
						// be read there, no in-app screen starts, although the counters were
						// already updated.
						String campaignMode = "";
						try {
							JSONObject jsonPayload = new JSONObject(campaignPayload);
							campaignMode = jsonPayload.getString("mode");
						} catch (Exception ex) {
						}
						if (campaignMode.equalsIgnoreCase("Fullscreen")) {
							DeviceInfo.startFullActivity(context, campaignId, campaignPayload, largeIconBitmap, bigBitmap, gifBytes);
						} else if (campaignMode.equalsIgnoreCase("Mini") || campaignMode.equalsIgnoreCase("Header")
								|| campaignMode.equalsIgnoreCase("Footer")) {
							DeviceInfo.startInAppActivity(context, campaignMode, campaignId, campaignPayload, largeIconBitmap, bigBitmap);
						}
					} else if (ruleType.equalsIgnoreCase("RATING")) {
						DeviceInfo.startRatingActivity(context, campaignId, campaignPayload, largeIconBitmap, bigBitmap);
					} else if (ruleType.equalsIgnoreCase("SURVEY")) {
						DeviceInfo.startSurveyActivity(context, campaignId, campaignPayload);
					}
				}
			} catch (Exception ex) {
			}
			return historyJson;
		}

		/**
		 * Gives the minimum time between shows of a push campaign, in ms, treating -1 as unset.
		 * For the rule pushed last it uses the rule's interval, else the pushGlobalDiffTime pref,
		 * else 300000 ms; for other rules it uses the interval or 0. Example: the last-pushed rule
		 * with interval -1 and a global value of 600000 gives 600000, while another rule with
		 * interval -1 gives 0 and can show at any time.
		 */
		private long getCampaignDelay(ContextRule rule, CachedApiCall campaign) {
			long finalTime = 0;
			try {
				boolean isLastCmp = isLastPushRule(rule.getRuleId());
				long globalDiffTime = CommonPrefs.getLong("pushGlobalDiffTime", context);
				long diffTimeImmediate = rule.getIntervalMillis();

				if (isLastCmp) {
					if (diffTimeImmediate != -1)
						finalTime = diffTimeImmediate;
					else if (globalDiffTime != -1)
						finalTime = globalDiffTime;
					else
						finalTime = (5 * 60 * 1000);
				} else {
					if (diffTimeImmediate != -1)
						finalTime = diffTimeImmediate;
					else
						finalTime = 0;
				}
			} catch (Exception ex) {
			}
			return finalTime;
		}
	}
}
