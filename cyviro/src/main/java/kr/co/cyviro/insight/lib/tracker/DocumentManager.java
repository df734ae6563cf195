/*
 * Persists analytics "documents" as JSON files under files/cyviro and sends them to the configured
 * URL one at a time, oldest first. Each document holds a session section built from Config,
 * InstallInfoStore and visit counters kept in the "DocumentDB" preferences. Its id goes at the end
 * of documentNames, which is stored under "DocumentTarget". On its first send attempt, the goal,
 * page, click, revenue and push records queued in per-document QueueFiles are drained into it and
 * the file is rewritten. sendNextDocument then removes the head id, deletes its files and
 * schedules the next attempt. getInstance must run first, because the constructor loads the list
 * and makes sure a current document exists.
 */
package kr.co.cyviro.insight.lib.tracker;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kr.co.cyviro.insight.BSTracker;
import kr.co.cyviro.insight.CyviRoCore;

import kr.co.cyviro.insight.lib.config.Config;
import kr.co.cyviro.insight.lib.network.HttpMethod;
import kr.co.cyviro.insight.lib.network.HttpRequest;
import kr.co.cyviro.insight.lib.postback.PostbackManager;
import kr.co.cyviro.insight.lib.squareup.tape.QueueFile;
import kr.co.cyviro.insight.lib.util.DateUtil;
import kr.co.cyviro.insight.lib.util.DebugLog;
import kr.co.cyviro.insight.lib.util.DeflateCompressor;
import kr.co.cyviro.insight.lib.util.NetworkUtils;
import kr.co.cyviro.insight.lib.util.PreferenceStore;
import kr.co.cyviro.insight.lib.values.DataType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage document and run send task.
 *
 */
public class DocumentManager {
	/**
	 * Kept for the singleton's lifetime and used for every files-dir path and for the Activity
	 * check in saveDocument.
	 */
	Context context;
	private SessionManager sessionManager;
	/**
	 * documentDb holds the id list and the visit counters (ltvt, ltvi, udVt, recentVisitPtm and
	 * the expiry times). It also holds the carried page-view totals (vs, csPV, vtTz) that
	 * mergePageViews starts from.
	 */
	PreferenceStore documentDb, pageDb;
	// current (last) document
	JSONObject currentDocument;
	/**
	 * Ordered ids: index 0 is the oldest and is always the one sent, and the last index is the
	 * current document that events attach to. Every add or remove is followed by putStringList so
	 * the stored order matches memory.
	 */
	volatile ArrayList documentNames;
	InstallInfoStore installInfoStore;
	/**
	 * Compared with retryCount after the increment. A document gets count 1 on its first attempt
	 * and 2 and 3 on later ones, and on the fourth visit 4 > 3 drops it. So this method POSTs one
	 * document at most three times.
	 */
	private final int MAX_RETRY_COUNT = 3;
	/**
	 * Built by the first getInstance call. Later calls return it and ignore their arguments.
	 */
	private static DocumentManager instance = null;
	/**
	 * Set when the instance is constructed. Sends that run within 30 seconds of that leave the
	 * install and retention flags untouched.
	 */
	long earliestSendTime = System.currentTimeMillis() + 30000L;

	/**
	 * The order matters: installInfoStore and the id list must be ready before
	 * restoreLastDocument, because createDocument reads both.
	 */
	private DocumentManager(Context context, SessionManager sessionManager) {
		this.context = context;
		this.sessionManager = sessionManager;
		this.documentDb = new PreferenceStore(this.context, "DocumentDB");
		this.pageDb = new PreferenceStore(this.context, "PageDB");
		// A missing list comes back as null and is replaced with an empty list just below.
		this.documentNames = this.documentDb.getStringList("DocumentTarget");
		this.installInfoStore = InstallInfoStore.getInstance(this.context);
		if (this.documentNames == null) {
			this.documentNames = new ArrayList();
		}
		restoreLastDocument();
	}

	/**
	 * The last listed id is the current document. If the session manager reports a new visit, a
	 * new document starts instead, as it does when reading or parsing fails.
	 */
	private void restoreLastDocument() {
		// With no listed ids, a fresh document is created, which also appends its id.
		if (this.documentNames.size() == 0) {
			this.currentDocument = createDocument();
		} else {
			String documentId = (String) this.documentNames
					.get(this.documentNames.size() - 1);

			// The newest id is passed because the current document is always the last entry.
			String strVisitNew = this.sessionManager.checkVisitNew(documentId, true);

			if (CyviRoCore.FLAG_OF_PRINT_LOG) {
				Log.i(
						"DEBUG_CYVIRO_SESSION_TIME",
						"loadDocument called.(  documetNameList : "
								+ this.documentNames.toString() + ")");
				Log.i("DEBUG_CYVIRO_SESSION_TIME",
						"loadDocument called.(  documentId : " + documentId
								+ ", visitNew : " + strVisitNew + ")");
			}
			if (strVisitNew.equalsIgnoreCase("Y")) {
				this.currentDocument = createDocument();
			} else {
				try {
					// Documents live at files/cyviro/<id>.CyviRo. Queue files add a
					// prefix such as "/GOAL_FILE" before the id.
					String path = this.context.getFilesDir().getPath() + "/cyviro/" + documentId + ".CyviRo";
					// Lines are joined without separators. JSON does not need them, since the file
					// is written as a single toString line.
					FileInputStream is = new FileInputStream(path);
					String strLine = "";
					String data = "";
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					try {
						while ((strLine = reader.readLine()) != null) {
							data += strLine;
						}
						this.currentDocument = new JSONObject(data);
					} finally {
						reader.close();
						is.close();
					}
				} catch (FileNotFoundException e) {
					DebugLog.logException(e, this);
				} catch (JSONException e) {
					DebugLog.logException(e, this);
				} catch (IOException e) {
					DebugLog.logException(e, this);
				} catch (Exception e) {
					DebugLog.logException(e, this);
				}
				// Any read or parse failure leaves currentDocument null. A new document is then
				// appended, and the unreadable id stays at its place in the list.
				if (this.currentDocument == null) {
					this.currentDocument = createDocument();
				}
			}
		}
	}

	/**
	 * Bound to the main looper and created lazily on the first send. sendDocumentsWithReset and
	 * sendNextDocument post their delayed runnables to it.
	 */
	Handler handler;
	/**
	 * Holds the most recently scheduled runnable, either the empty-file cleanup or the next-send
	 * task.
	 */
	Runnable pendingRunnable;

	/**
	 * Plain entry point that does not reset the ThreadChecker delay.
	 */
	public void sendDocuments() {
		sendDocumentsWithReset(false);
	}

	/**
	 * While true, sends return before any file is read. Here it is set true just before execute
	 * and false only in the traffic-limit branch.
	 */
	boolean sendLocked = false;

	/**
	 * Tries to send the head document once, after several gates: the thread check, the install
	 * store, the send lock and network connectivity. An empty, expired, over-retried or empty
	 * non-new document is dropped through sendNextDocument. A sent one carries one-shot config
	 * flags that are then cleared.
	 */
	public void sendDocumentsWithReset(boolean withReset) {
		// With reset, ThreadChecker.previousDelay runs before the thread check.
		if (withReset)
			ThreadChecker.previousDelay();
		// skip if another thread is working
		if (!ThreadChecker.checkThreadFinished(this.documentNames != null && this.documentNames.size() > 0 ? (String) this.documentNames
				.get(0) : "")) {
			return;
		}

		if (CyviRoCore.FLAG_OF_PRINT_LOG) {
			logDocumentFiles();
		}

		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}

		// The advertising id and its flag are read once here and copied into the session if
		// isUseAdvId ends up true.
		String curADID = this.sessionManager.getConfig().getAdvtId();
		int curFlag = this.sessionManager.getConfig().getAdvtIdFlag();

		boolean isUseAdvId = false;

		// Only null, "" and "_" leave isUseAdvId false. For example, "_" gives false, and the
		// marker "AdvertisingIdClient_is_null" gives true through the second check.
		if (curADID != null && !curADID.equals("") && !curADID.equals("_")
				&& !curADID.equals("AdvertisingIdClient_is_null")) {
			isUseAdvId = true;
		}
		if (curADID != null && curADID.equals("AdvertisingIdClient_is_null")) {
			isUseAdvId = true;
		}

		// These flags are read once into locals. Later config writes in this call do not change
		// what this document carries.
		boolean isNeedCheckInstallReferrer = (Boolean) this.sessionManager
				.getConfig().get("INSTALL_CHECKED", Boolean.class);
		boolean isCustomNeedCheckInstallReferrer = (Boolean) this.sessionManager
				.getConfig().get("INSTALL_CUSTOM_CHECKED", Boolean.class);

		boolean use_install_fingerprint = false;
		boolean use_appopen_fingerprint = false;
		boolean delete_appopen_fingerprint = false;
		if (CyviRoCore.FLAG_SERVER_FINGERPRINT) {
			use_install_fingerprint = (Boolean) this.sessionManager.getConfig().get("USE_INSTALL_FINGERPRINT", Boolean.class);
			use_appopen_fingerprint = (Boolean) this.sessionManager.getConfig().get("USE_APPOPEN_FINGERPRINT", Boolean.class);
			delete_appopen_fingerprint = (Boolean) this.sessionManager.getConfig().get("DELETE_APPOPEN_FINGERPRINT", Boolean.class);
		}

		boolean isCommitRetention = (Boolean) this.sessionManager.getConfig().get("COMMIT_RETENTION", Boolean.class);
		boolean appOpenFlagTmp = (Boolean) this.sessionManager.getConfig().get("appOpenFlag", Boolean.class);

		// When retention is not committed and no install check is pending, the flags are set once
		// the 30-second buffer has passed. The locals read above stay false, so this document
		// still reports INSTALL_CHECKED false. The next call sees the stored true.
		if (!isCommitRetention && !isNeedCheckInstallReferrer) {
			long cTime = System.currentTimeMillis();
			if (this.earliestSendTime <= cTime) {
				// once the send buffer (30 seconds from start) has passed,
				// mark install and retention as checked.
				isUseAdvId = true;
				this.sessionManager.getConfig().put("INSTALL_CHECKED", true);
				this.sessionManager.getConfig().put("COMMIT_RETENTION", true);

				if (CyviRoCore.FLAG_SERVER_FINGERPRINT) {
					this.sessionManager.getConfig().put("USE_INSTALL_FINGERPRINT", true);
				}
			}
		}

		// This return happens before the network check, so no stale-file cleanup runs on this
		// path.
		if (!installInfoStore.shouldSend(true)) {
			if (CyviRoCore.FLAG_OF_PRINT_LOG) {
				Log.i("DEBUG_CYVIRO_JSON", "EXIT BY shouldSend is false. ");
			}
			return;
		}

        if (sendLocked) {
            if (CyviRoCore.FLAG_OF_PRINT_LOG) {
                Log.i("DEBUG_CYVIRO_JSON", "EXIT BY sendLock is true. ");
            }
            return;
        }

		if (CyviRoCore.FLAG_OF_PRINT_LOG) {
			Log.i("DEBUG_CYVIRO_JSON", "documetNameList :: "
					+ this.documentNames.toString());
		}

		// Verify mobile network state.
		if (NetworkUtils.isConnected(this.context)) {
			// The head id is the oldest pending document. It may also be the current one when the
			// list has a single entry.
			if (this.documentNames.size() > 0) {
				String sendUrl = this.sessionManager.getConfig().getSendUrl();
				String documentId = this.documentNames != null && this.documentNames.size() > 0 ? (String) this.documentNames.get(0) : "";
				if (documentId != null && !documentId.equals("")) {
					try {
						FileInputStream is = new FileInputStream(this.context.getFilesDir().getPath() + "/cyviro/" + documentId + ".CyviRo");
						String strLine = "";
						String data = "";
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						while ((strLine = reader.readLine()) != null) {
							data += strLine;
						}
						reader.close();
						// An empty file is not dropped here. DocumentCleanupRunnable is posted to
						// the main thread after one second, and the id stays at the head.
						if (data.equalsIgnoreCase("")) {
							this.pendingRunnable = new DocumentCleanupRunnable(this);
							handler.postDelayed(this.pendingRunnable, 1000);
							if (CyviRoCore.FLAG_OF_PRINT_LOG) {
								Log.i("DEBUG_CYVIRO_JSON",
										"jsonString.equalsIgnoreCase is empty");
							}
							return;
						}

						JSONObject document = new JSONObject(data);
						// createTime is stored as a string by createDocument, and org.json getLong
						// converts numeric strings. A missing session or createTime throws, and
						// the outer catch drops the document.
						long old = document.getJSONObject(DataType.TYPE_SESSION.toString()).getLong("createTime");
						long diff = System.currentTimeMillis() - old;
						// document is older than the rule time: skip it
						if (diff > Config.getInstance(this.context).getRuleTimeHours() * 60 * 60 * 1000) {
							sendNextDocument();
							if (CyviRoCore.FLAG_OF_PRINT_LOG) {
								Log.i("DEBUG_CYVIRO_JSON",
										"diff>ruleTime");
							}
							return;
						}

						// A retryCount means the queues were already merged on an earlier attempt.
						// Only the counter changes now, so the records are not drained twice.
						if (document.has("retryCount")) {
							int rCount = document.getInt("retryCount");
							rCount = rCount + 1;
							document.put("retryCount", rCount);
							if (rCount > MAX_RETRY_COUNT) {
								sendNextDocument();
								if (CyviRoCore.FLAG_OF_PRINT_LOG) {
									Log.i("DEBUG_CYVIRO_JSON",
											"rCount>MAX_RETRY_COUNT_FOR_SENDDOCUMENT ");
								}
								return;
							}
						} else {
							// readQueuedRecords removes each record as it reads it. From here on
							// these events exist only in this JSON, which is why the document is
							// written back before any send.
							document.put(DataType.TYPE_GOAL.toString(), readQueuedRecords("/GOAL_FILE", documentId));
							// Page records are compacted before storage. Short entries are summed
							// into totals by mergePageViews.
							document.put(DataType.TYPE_PAGES.toString(), mergePageViews(readQueuedRecords("/PAGES_FILE", documentId)));
							document.put(DataType.TYPE_CLICK.toString(), readQueuedRecords("/CLICK_FILE", documentId));
							document.put(DataType.TYPE_REVENUE.toString(), readQueuedRecords("/REVENUE_FILE", documentId));

							// Only the first queued push record is kept, as a single object rather
							// than an array.
							JSONArray pushes = readQueuedRecords("/PUSH_FILE", documentId);
							if (pushes.length() > 0) {
								document.put(DataType.TYPE_PUSH.toString(), pushes.get(0));
							}
							// add information
							document.put("retryCount", 1);
							// Non-new visits carry the server time stored in Config. New visits
							// leave it out.
							String visitNew = document.getJSONObject(DataType.TYPE_SESSION.toString()).getString("visitNew");

							if (!visitNew.equalsIgnoreCase("Y")) {
								String visitNewServerTime = (String) Config.getInstance(this.context).get("visitNewServerTime", String.class);
								document.getJSONObject(DataType.TYPE_SESSION.toString()).put("visitNewServerTime", visitNewServerTime);
							}
							// sdk_version and apVr are added only on this first-merge path.
							// Retries reuse the stored values.
							document = this.addSdkInfoToSections(document);
						}

						// Written before the send decision, so the incremented retryCount or the
						// merged records persist even if the request never completes. The flags
						// added below are not in the file, so a retry takes them from the config
						// values cleared in this call.
						writeDocumentFile(documentId, document);
						boolean goNext = false;
						// New-visit documents are always sent. Others are sent only if some event
						// array is non-empty or a push exists. An empty non-new document is
						// dropped unsent.
						if (document.getJSONObject(DataType.TYPE_SESSION.toString()).getString("visitNew").equalsIgnoreCase("Y")) {
							goNext = true;
						} else {
							JSONObject jDocument = document.getJSONObject(DataType.TYPE_SESSION.toString());
							JSONArray jGoals = document.getJSONArray(DataType.TYPE_GOAL.toString());
							JSONArray jPages = document.getJSONArray(DataType.TYPE_PAGES.toString());
							JSONArray jClicks = document.getJSONArray(DataType.TYPE_CLICK.toString());
							JSONArray jRevenues = document.getJSONArray(DataType.TYPE_REVENUE.toString());
							String visitNew = jDocument.getString("visitNew");

							if (!(jGoals.length() == 0 && jPages.length() == 0
									&& jClicks.length() == 0
									&& jRevenues.length() == 0
									&& !document
									.has(DataType.TYPE_PUSH.toString()))) {
								goNext = true;
							} else {
								Log.d("VisitNew?", visitNew);
							}
						}

						if (goNext) {
							if (CyviRoCore.FLAG_OF_PRINT_LOG) {
								Log.i("DEBUG_CYVIRO_JSON_THREAD(sendFlag=true):", String.valueOf(Thread.currentThread().getId()));
							}

							// INSTALL_CHECKED is reported true only when the stored check is
							// pending and an advertising id value is usable.
							document.getJSONObject(DataType.TYPE_SESSION.toString()).put("INSTALL_CHECKED", isNeedCheckInstallReferrer && isUseAdvId);
							document.getJSONObject(DataType.TYPE_SESSION.toString()).put("INSTALL_CUSTOM_CHECKED", isCustomNeedCheckInstallReferrer);

							if (CyviRoCore.FLAG_SERVER_FINGERPRINT) {
								if (isNeedCheckInstallReferrer && isUseAdvId) {
									document.getJSONObject(DataType.TYPE_SESSION.toString()).put("USE_INSTALL_FINGERPRINT", use_install_fingerprint);
								}
								if (use_appopen_fingerprint) {
									document.getJSONObject(DataType.TYPE_SESSION.toString()).put("USE_APPOPEN_FINGERPRINT", use_appopen_fingerprint);
								}
								if (delete_appopen_fingerprint) {
									document.getJSONObject(DataType.TYPE_SESSION.toString()).put("DELETE_APPOPEN_FINGERPRINT", delete_appopen_fingerprint);
								}
							}

							document.getJSONObject(DataType.TYPE_SESSION.toString()).put("appOpenFlag", appOpenFlagTmp);

							// Attached whenever PostbackManager holds a non-empty JSON. This
							// method does not clear it.
							if (PostbackManager.getInstance(this.context).getPostbackJson() != null && PostbackManager.getInstance(this.context).getPostbackJson().length() > 0) {
								if (CyviRoCore.FLAG_OF_PRINT_LOG) {
									DebugLog.log("DEBUG_CYVIRO_POSTBACK", "CyviroPostback.getInstance(mContext).getPostbackJosn() " + PostbackManager.getInstance(this.context).getPostbackJson());
								}
								document.put(DataType.TYPE_POSTBACK.toString(), PostbackManager.getInstance(this.context).getPostbackJson());
								if (CyviRoCore.FLAG_OF_PRINT_LOG) {
									DebugLog.log("DEBUG_CYVIRO_POSTBACK", "sendDocument.document(before)" + document);
								}
							}
							// Custom push data replaces any queued push record. It is cleared and
							// nulled after attaching, so it rides on exactly one document.
							if (BSTracker.customPushMapData != null && BSTracker.customPushMapData.size() > 0) {
								JSONObject customPushData = new JSONObject(BSTracker.customPushMapData);
								document.put(DataType.TYPE_PUSH.toString(), customPushData);

								BSTracker.customPushMapData.clear();
								BSTracker.customPushMapData = null;
							}

							// The session's advertising id may predate an id that became available
							// later, so it is overwritten with the current one.
							if (isUseAdvId) {
								String preAdvId = (String) document.getJSONObject(DataType.TYPE_SESSION.toString()).opt("advtId");

								if (CyviRoCore.FLAG_OF_PRINT_LOG) {
									System.out.println("### DEBUG_CYVIRO_JSON : "
													+ preAdvId
													+ "==>"
													+ curADID);
								}
								document.getJSONObject(DataType.TYPE_SESSION.toString()).put("advtId", curADID);
								document.getJSONObject(DataType.TYPE_SESSION.toString()).put("advtIdFlag", curFlag);
							}

							if (CyviRoCore.FLAG_OF_PRINT_LOG) {
								System.out
										.println("### DEBUG_CYVIRO_JSON "
												+ isUseAdvId
												+ "/"
												+ isNeedCheckInstallReferrer
												+ "/"
												+ (isNeedCheckInstallReferrer && isUseAdvId));
							}
							// The one-shot flags are cleared in config as soon as the request is
							// built, before its outcome is known. The next document will not
							// repeat them.
							if (isNeedCheckInstallReferrer
									&& isUseAdvId) {
								if (CyviRoCore.FLAG_OF_PRINT_LOG) {
									System.out
											.println("### DEBUG_CYVIRO_JSON clear install check !! ");
								}
								this.sessionManager.getConfig().put("INSTALL_CHECKED", false);

								if (CyviRoCore.FLAG_SERVER_FINGERPRINT) {
									this.sessionManager.getConfig().put("USE_INSTALL_FINGERPRINT", false);
								}
							}

							if (isCustomNeedCheckInstallReferrer) {
								this.sessionManager.getConfig().put("INSTALL_CUSTOM_CHECKED", false);
							}

							if (appOpenFlagTmp) {
								this.sessionManager.getConfig().put("appOpenFlag", false);
							}

							if (CyviRoCore.FLAG_SERVER_FINGERPRINT) {
								if (use_install_fingerprint) {
									this.sessionManager.getConfig().put("USE_INSTALL_FINGERPRINT", false);
								}
								if (use_appopen_fingerprint) {
									this.sessionManager.getConfig().put("USE_APPOPEN_FINGERPRINT", false);
								}
								if (delete_appopen_fingerprint) {
									this.sessionManager.getConfig().put("DELETE_APPOPEN_FINGERPRINT", false);
								}
							}

							if (CyviRoCore.FLAG_OF_PRINT_LOG) {
								System.out
										.println("### DEBUG_CYVIRO_JSON "
												+ isUseAdvId
												+ "/"
												+ isNeedCheckInstallReferrer
												+ "/"
												+ (isNeedCheckInstallReferrer && isUseAdvId));
							}
							if (CyviRoCore.FLAG_OF_PRINT_LOG) {
								Log.i("DEBUG_CYVIRO_JSON[SDK->SERVER]:", document.toString());
							}

							// The JSON is compressed with DeflateCompressor and POSTed.
							// SendCallback receives this manager to handle the response.
							HttpRequest httpRequest = new HttpRequest(sendUrl, DeflateCompressor.compress(document.toString()),
									HttpMethod.POST, new SendCallback(this), CyviRoCore.SOCKET_TIMEOUT_WITH_RESTTASK);

							// Over the traffic limit, nothing is sent and the head document is
							// dropped as if it had been handled.
							if (!BSTracker.FLAG_OF_TrafficLimitExceeded) {
								sendLocked = true;
								httpRequest.execute();
							} else {
								if (CyviRoCore.FLAG_OF_PRINT_LOG) {
									Log.i("DEBUG_CYVIRO_JSON", "This Service exceeded analytic traffic limit. Your request is skipped.");
								}

                                sendLocked = false;
								try {
									if (!this.documentNames.isEmpty()) {
										if (CyviRoCore.FLAG_OF_PRINT_LOG) {
											Log.i("DEBUG_CYVIRO_JSON",
													"nextSendDocument asap called.(postion 2.**)/"
															+ Thread.currentThread().getId());
										}

										sendNextDocument();
									} else {
										this.currentDocument = createDocument();
										if (CyviRoCore.FLAG_OF_PRINT_LOG) {
											Log.i("DEBUG_CYVIRO_JSON", "skip by documetNameList size is zero. ");
										}
									}
								} catch (Exception e) {
									DebugLog.logException(e, this);
								}
								return;
							}
						} else {
							if (CyviRoCore.FLAG_OF_PRINT_LOG) {
								Log.i("DEBUG_CYVIRO_JSON",
										"nextSendDocument asap called.(postion 3.**)/"
												+ Thread.currentThread().getId());
							}

							sendNextDocument();
						}
					} catch (Exception e) {
						sendNextDocument();
						DebugLog.logException(e, this);
					}
				} else {
					// A null or empty head id is not removed. A new document is only appended
					// after it.
					this.currentDocument = createDocument();
					if (CyviRoCore.FLAG_OF_PRINT_LOG) {
						Log.i("DEBUG_CYVIRO_JSON", "skip by documetNameList size is zero. ");
					}
				}
			} else {
				// With nothing queued, a fresh document is started so events always have a current
				// document.
				this.currentDocument = createDocument();
				if (CyviRoCore.FLAG_OF_PRINT_LOG) {
					Log.i("DEBUG_CYVIRO_JSON", "skip by documetNameList size is zero. ");
				}
			}
		} else {
			// Offline, only files past FILE_MAX_AGE_MS are purged. The list itself is not changed.
			deleteStaleFiles();
			if (CyviRoCore.FLAG_OF_PRINT_LOG) {
				Log.i("DEBUG_CYVIRO_JSON[SERVER->SDK]:", "Network is not connected.");
			}
		}
	}

	/**
	 * Add sdk_version and apVr to every section of the document.
	 * @param document
	 * @return
	 */
	private JSONObject addSdkInfoToSections(JSONObject document) {
		try {
			if (document.has(DataType.TYPE_GOAL.toString())) {
				JSONArray goals = addSdkInfoToEach(document.getJSONArray(DataType.TYPE_GOAL.toString()));
				document = document.put(DataType.TYPE_GOAL.toString(), goals);
			}
			if (document.has(DataType.TYPE_REVENUE.toString())) {
				JSONArray revenues = addSdkInfoToEach(document.getJSONArray(DataType.TYPE_REVENUE.toString()));
				document = document.put(DataType.TYPE_REVENUE.toString(), revenues);
			}
			if (document.has(DataType.TYPE_PAGES.toString())) {
				JSONArray pages = addSdkInfoToEach(document.getJSONArray(DataType.TYPE_PAGES.toString()));
				document = document.put(DataType.TYPE_PAGES.toString(), pages);
			}
			if (document.has(DataType.TYPE_CLICK.toString())) {
				JSONArray clicks = addSdkInfoToEach(document.getJSONArray(DataType.TYPE_CLICK.toString()));
				document = document.put(DataType.TYPE_CLICK.toString(), clicks);
			}
			if (document.has(DataType.TYPE_SESSION.toString())) {
				JSONObject session = addSdkInfo(document.getJSONObject(DataType.TYPE_SESSION.toString()));
				document = document.put(DataType.TYPE_SESSION.toString(), session);
			}
			if (document.has(DataType.TYPE_PUSH.toString())) {
				JSONObject push = addSdkInfo(document.getJSONObject(DataType.TYPE_PUSH.toString()));
				document = document.put(DataType.TYPE_PUSH.toString(), push);
			}
		} catch (JSONException e) {
			DebugLog.logException(e);
		}
		return document;
	}

	/**
	 * Add sdk info to each object of the array.
	 * 
	 * @param jsObjArray
	 * @return
	 */
	private JSONArray addSdkInfoToEach(JSONArray jsObjArray) {
		for (int idx = 0; idx < jsObjArray.length(); idx++) {
			try {
				jsObjArray.put(idx, addSdkInfo(jsObjArray.getJSONObject(idx)));
			} catch (JSONException e) {
				DebugLog.logException(e);
			}
		}
		return jsObjArray;
	}

	/**
	 * Add sdk info(sdk_version, apVr) to object.
	 * 
	 * @param jsObj
	 * @return
	 */
	private JSONObject addSdkInfo(JSONObject jsObj) {
		try {
			jsObj.put("sdk_version", CyviRoCore.SDK_VERSION);
			jsObj.put("apVr", Config.getInstance(this.context).getAppVersion());
		} catch (JSONException e) {
			DebugLog.logException(e);
		}
		return jsObj;
	}

	/**
	 * Drops the head document. This releases its ThreadChecker entry, removes and persists the id,
	 * and deletes its files. The next send is scheduled only when ids remain and ThreadChecker
	 * gives a positive delay.
	 */
	final void sendNextDocument() {
		try{
			if (this.documentNames != null && this.documentNames.size() > 0) {
				String lastId = (String) this.documentNames.get(0);
				// Releases the check keyed on this same head id in sendDocumentsWithReset, so the
				// next attempt is not blocked by it.
				ThreadChecker.removeThreadCheck(lastId);

				this.documentNames.remove(0);
				this.documentDb.putStringList("DocumentTarget",
						this.documentNames);

				deleteDocumentFiles(lastId);

				// If the dropped document was the only one, it was also the current document, so a
				// replacement is created at once.
				if(this.documentNames.isEmpty()) {
					this.currentDocument = createDocument();
				} else {
					long delay = ThreadChecker.nextDelay();
					if (delay > 0) {
						this.pendingRunnable = new SessionRunnable(this);
						this.handler.postDelayed(this.pendingRunnable, delay);
						if (CyviRoCore.FLAG_OF_PRINT_LOG) {
							Log.i("DEBUG_CYVIRO_JSON",
									"nextSendDocument -> sendDocument called.(postion 5.**)/"
											+ delay + "/"
											+ Thread.currentThread().getId());
						}
					} else {
					if (CyviRoCore.FLAG_OF_PRINT_LOG) {
						Log.i("DEBUG_CYVIRO_JSON",
								"nextSendDocument -x-> sendDocument skip.(postion 5.**)/"
										+ delay + "/"
										+ Thread.currentThread().getId());
					}
				}

			}
		}
		} catch (Exception e) {
			DebugLog.logException(e, this);
		}
	}

	/**
	 * 1000*60*60*3 = 10,800,000 ms.
	 */
	private final long FILE_MAX_AGE_MS = 1000 * 60 * 60 * 3; //3 hours

	/**
	 * Runs after an id is removed from the list. It purges old preference files and stale cyviro
	 * files, then deletes the goal, pages, revenue and push queue files and the document file for
	 * lastId.
	 */
	private void deleteDocumentFiles(String lastId) {
		try {
			// delete old shared preference files
			String previous_sp_file = this.context.getFilesDir().getPath() +"/../shared_prefs/";
			File previous_sp = new File(previous_sp_file);
			File[] files = previous_sp.listFiles();
			Date d_now = new Date();
			if (files != null) {
				for(int i=0; i<files.length; i++){
					File file = files[i];
					// Only XML files ending in "CyviRo.xml" that are not in this list of five live
					// stores can be purged, and only when untouched for more than three hours.
					if (	!file.getName().equalsIgnoreCase("BS_SESSION.CyviRo.xml") &&
							!file.getName().equalsIgnoreCase("DocumentDB.CyviRo.xml") &&
							!file.getName().equalsIgnoreCase("profileDB.CyviRo.xml") &&
							!file.getName().equalsIgnoreCase("BS_INSIGHT_PREFRENCE.xml") &&
							!file.getName().equalsIgnoreCase("postbackDB.CyviRo.xml") &&
						file.getName().endsWith("CyviRo.xml")) {
						Date d_last = new Date(file.lastModified());
						if(d_now.getTime() - d_last.getTime() > FILE_MAX_AGE_MS){
							try{
								file.delete();
							} catch (Exception e) {
								DebugLog.logException(e, this);
							}
						}
					}
				}
			}

			deleteStaleFiles();

			//common files
			try {
				// The doubled slash from "/cyviro/" + "/GOAL_FILE" is collapsed by java.io.File. A
				// file that does not exist makes delete return false without throwing.
				new File(this.context.getFilesDir().getPath()+"/cyviro/" + "/GOAL_FILE" +lastId+".CyviRo").delete();
				new File(this.context.getFilesDir().getPath()+"/cyviro/" + "/PAGES_FILE" +lastId+".CyviRo").delete();
				new File(this.context.getFilesDir().getPath()+"/cyviro/" + "/REVENUE_FILE" +lastId+".CyviRo").delete();
				new File(this.context.getFilesDir().getPath()+"/cyviro/" + "/PUSH_FILE" +lastId+".CyviRo").delete();
				new File(this.context.getFilesDir().getPath()+"/cyviro/" + lastId+".CyviRo").delete();

				if (CyviRoCore.FLAG_OF_PRINT_LOG) {
					Log.i("DEBUG_CYVIRO_REMOVE_DOCUMENT",
							this.context.getFilesDir().getPath() + "/cyviro/"
									+ "/GOAL_FILE" + lastId + ".CyviRo");
					Log.i("DEBUG_CYVIRO_REMOVE_DOCUMENT",
							this.context.getFilesDir().getPath() + "/cyviro/"
									+ "/PAGES_FILE" + lastId + ".CyviRo");
					Log.i("DEBUG_CYVIRO_REMOVE_DOCUMENT",
							this.context.getFilesDir().getPath() + "/cyviro/"
									+ "/REVENUE_FILE" + lastId + ".CyviRo");
					Log.i("DEBUG_CYVIRO_REMOVE_DOCUMENT",
							this.context.getFilesDir().getPath() + "/cyviro/"
									+ "/PUSH_FILE" + lastId + ".CyviRo");
					Log.i("DEBUG_CYVIRO_REMOVE_DOCUMENT", this.context
							.getFilesDir().getPath()
							+ "/cyviro/"
							+ lastId
							+ ".CyviRo");
				}
			} catch (Exception e) {
				DebugLog.logException(e, this);
			}
		} catch (Exception e) {
			DebugLog.logException(e, this);
		}
	}

	/**
	 * This deletes every file ending in "CyviRo" that was last modified more than
	 * FILE_MAX_AGE_MS ago, including queued documents. Their ids stay in documentNames, and the
	 * failed read at send time then drops them. If the directory is missing, listFiles returns
	 * null and the empty catch ends the method.
	 */
	private void deleteStaleFiles() {
		try {
			Date d_now = new Date();
			File[] logFiles = new File(
					this.context.getFilesDir().getPath() + "/cyviro/")
			.listFiles();

			for (int i = 0; i < logFiles.length; i++) {
				File file = logFiles[i];
				// Matches both document files and queue files, because every name built here ends
				// in ".CyviRo".
				if (file.getName().endsWith("CyviRo")) {
					Date d_last = new Date(file.lastModified());

					if (d_now.getTime() - d_last.getTime() > FILE_MAX_AGE_MS) {
						try {
							if (file.delete()) {
								if (CyviRoCore.FLAG_OF_PRINT_LOG) {
									Log.d("DEBUG_CYVIRO_DELETE_OLDEST",
											"FileName:"
													+ file.getName()
													+ "/"
													+ DateUtil
													.format(d_last
															.getTime())
															+ "["
															+ d_now.getTime()
															+ "/"
															+ d_last.getTime() + "]");
								}
							}
						} catch (Exception e) {
							DebugLog.logException(e, this);
						}
					}
				}
			}

			if (CyviRoCore.FLAG_OF_PRINT_LOG) {
				logDocumentFiles();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * print log document directory
	 */
	private void logDocumentFiles() {
		try {
			if (CyviRoCore.FLAG_OF_PRINT_LOG) {
				File file = new File(
						this.context.getFilesDir().getPath() + "/cyviro/");
				if (file.exists() == true) {
					File[] list = file.listFiles();
					if (list != null) {
						if (CyviRoCore.FLAG_OF_PRINT_LOG) {
							Log.i("DEBUG_CYVIRO_CURRENT_DOCUMENT", " remains file count is "
									+ list.length);
						}
						for (File f : list) {
							if (CyviRoCore.FLAG_OF_PRINT_LOG) {
								Log.i("DEBUG_CYVIRO_CURRENT_DOCUMENT", " File name : "
										+ f.getName() + "/" + f.length());
							}
						}
					}
				} else {
					if (CyviRoCore.FLAG_OF_PRINT_LOG) {
						Log.i("DEBUG_CYVIRO_CURRENT_DOCUMENT", "Error Package name not found ");
					}
				}
			}
		} catch (Exception e) {
			if (CyviRoCore.FLAG_OF_PRINT_LOG) {
				Log.i("DEBUG_CYVIRO_CURRENT_DOCUMENT","Error Package name not found ", e);
			}
		}
	}

	/**
	 * Merge consecutive short page view records into one record.
	 * 
	 * @param jsArray JSONArray
	 * @return
	 */
	private JSONArray mergePageViews(JSONArray jsArray) {
		JSONArray retArray = new JSONArray();


		// get previous record
		String vtTz = this.documentDb.getString("vtTz");
		// No stored zone falls back to the current one from Config.
		if (vtTz.length() == 0) {
			vtTz = Config.getCurrentVtTz();
		}
		int vs = this.documentDb.getInt("vs");
		int csPV = this.documentDb.getInt("csPV");

		JSONObject previous = new JSONObject();
		JSONObject current = null;
		try {
			previous.put("vtTz", vtTz);
			previous.put("vs", vs);
			previous.put("csPV", csPV);

			for (int i = 0; i < jsArray.length(); i++) {
				current = (JSONObject) jsArray.get(i);
				if (CyviRoCore.FLAG_OF_PRINT_LOG) {
					Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " original : "
									+ current.toString()
									);
				}

				// Example: start vs=0 and csPV=0. Input {vtTz:A,vs:5,csPV:1},
				// {vtTz:B,vs:3,csPV:2}, full, {vtTz:C,vs:1,csPV:1} gives {vtTz:B,vs:8,csPV:3},
				// full, {vtTz:C,vs:1,csPV:1}.
				if (current.length() > 4) {
					if (previous.getInt("csPV") != 0) {
						retArray.put(previous);
					}
					retArray.put(current);

					// After a full record, the total restarts at zero with the current zone, so
					// carried values are used only once.
					previous = new JSONObject();
					previous.put("vtTz", Config.getCurrentVtTz());
					previous.put("vs", 0);
					previous.put("csPV", 0);
				} else {
					// A short record missing vtTz, vs or csPV throws. The catch then returns only
					// what was added so far, and the rest of the input is lost.
					previous.put("vtTz", current.getString("vtTz"));
					previous.put("vs",
							previous.getInt("vs") + current.getInt("vs"));
					previous.put("csPV",
							previous.getInt("csPV") + current.getInt("csPV"));
				}
			}
			// A non-zero stored csPV is emitted even when the input array is empty.
			if (previous.getInt("csPV") != 0) {
				retArray.put(previous);
			}
		} catch (JSONException e) {
			DebugLog.logException(e, this);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (CyviRoCore.FLAG_OF_PRINT_LOG) {
				Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " before : "
						+ jsArray.toString());
				Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " after : "
						+ retArray.toString());
			}
		}

		return retArray;
	}

	/**
	 * Read and remove all queued records of a document's queue file.
	 * @param fileName
	 * @param documentId
	 * @return
	 */
	private JSONArray readQueuedRecords(String fileName, String documentId) {
		JSONArray array = new JSONArray();

		String filePathName = this.context.getFilesDir().getPath() + "/cyviro/" + fileName + documentId + ".CyviRo";


		QueueFile targetQueue = null;
		try {
			targetQueue = new QueueFile(new File(filePathName));
			// A constructor never yields null, so this branch does not run. Open failures arrive
			// as IOException instead.
			if (targetQueue == null) {
				if (CyviRoCore.FLAG_OF_PRINT_LOG) {
					Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " targetQueueFileNotFound : " + filePathName);
				}
				return array;
			}
			if (targetQueue.isEmpty()) {
				if (CyviRoCore.FLAG_OF_PRINT_LOG) {
					Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " targetQueue is Empty : " + filePathName);
				}
			}
			while (!targetQueue.isEmpty()) {
				// Each record is removed right after peek, so a record counts as consumed even
				// when it fails to parse. After an IOException, the records already removed exist
				// only in the returned array.
				byte[] b = targetQueue.peek();
				targetQueue.remove();
				if (b != null && b.length > 0) {
					if (CyviRoCore.FLAG_OF_PRINT_LOG) {
						Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " targetQueue's byte is not null  : " + new String(b));
					}
					JSONObject record = null;
					try {
						record = new JSONObject(new String(b));
					} catch (JSONException e) {
						DebugLog.logException(e, this);
						// An unparseable record becomes an empty object, which keeps the record
						// count. Empty byte records are skipped.
						record = new JSONObject();
					}

					array.put(record);
				} else {
					if (CyviRoCore.FLAG_OF_PRINT_LOG) {
						Log.i("DEBUG_CYVIRO_JSON_MERGEPAGES", " targetQueue's byte is null  : " + filePathName);
					}
				}
			}
		} catch (IOException e) {
			DebugLog.logException(e, this);
		} finally {
			try {
				if (targetQueue != null) {
					targetQueue.close();
				}
			} catch (IOException e) {
				DebugLog.logException(e, this);
			}
		}

		return array;
	}

	
	
	/**
	 * Build device information from the stored configuration.
	 * 
	 * @return device info object
	 */
	private JSONObject buildDeviceInfo() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("debug",
					this.sessionManager.getConfig().getDebug());
			jsonObject.put("ak",
					this.sessionManager.getConfig().getAk());
			jsonObject.put("pfno",
					this.sessionManager.getConfig().getPfno());
			jsonObject.put("uuid",
					this.sessionManager.getConfig().getUuid());
			jsonObject.put("advtId",
					this.sessionManager.getConfig().getAdvtId());
			jsonObject.put("advtIdFlag",
					this.sessionManager.getConfig().getAdvtIdFlag());
			jsonObject.put("venId",
					this.sessionManager.getConfig().getVenId());
			jsonObject.put("installDate",
					this.sessionManager.getConfig().getInstallDate());
			jsonObject
					.put("installTimeMillis",
							this.sessionManager.getConfig().getInstallTimeMillis());
			jsonObject.put("apVr",
					this.sessionManager.getConfig().getAppVersion());
			jsonObject.put("os", this.sessionManager.getConfig().getOs());
			jsonObject.put("phone", this.sessionManager.getConfig().getPhone());
			jsonObject.put("telCom", this.sessionManager.getConfig().getTelCom());
			jsonObject.put("wifiTp", this.sessionManager.getConfig().getWifiTp());
			jsonObject.put("sr", this.sessionManager.getConfig().getSr());
			jsonObject.put("cntr", this.sessionManager.getConfig().getCntr());
			jsonObject.put("lng", this.sessionManager.getConfig().getLng());
			jsonObject.put("inch", this.sessionManager.getConfig().getInch());
			jsonObject.put("tz", this.sessionManager.getConfig().getTz());

		} catch (JSONException e) {
			DebugLog.logException(e, this);
		}

		return jsonObject; // deviceInfo
	}

	/**
	 * Generate session information.
	 * @param jsonObject device info object.
	 * @param documentId
	 * @return session(s) information object.
	 */
	private JSONObject putSessionDefaults(JSONObject jsonObject, String documentId) {
		try {
			String visitNew = this.sessionManager.isVisitNew(documentId);

			if (CyviRoCore.FLAG_OF_PRINT_LOG) {
				Log.i("DEBUG_CYVIRO_SESSION_TIME",
						"putSessionDefault called.(  documentId : "
								+ documentId + ", visitNew : " + visitNew
								+ ")");
			}
			// ltvt counts new visits over the lifetime. It rises only when visitNew is "Y".
			int totalVisitCount = this.documentDb.getInt("ltvt");
			// new visit, increase lifetime count
			if (visitNew.equalsIgnoreCase("Y")) {
				totalVisitCount++;
				this.documentDb.putInt("ltvt", totalVisitCount);
				// The install store's first-visit steps run only on the very first counted visit,
				// when ltvt goes from 0 to 1.
				if (totalVisitCount == 1) {
							this.installInfoStore.prepareFirstVisit();
							this.installInfoStore.finishFirstVisit();
				}

				updateLtvi();
				updateUdVt();
			}

			jsonObject.put("responseTp", "json");
			jsonObject.put("ltvt", totalVisitCount);
			jsonObject.put("sid", this.sessionManager.getSessionId(false));
			jsonObject.put("slotNo", this.sessionManager.getAppSlotNo(this.sessionManager.getSession(false)));
			jsonObject.put("visitNew", visitNew);
			jsonObject.put("vtTz",this.sessionManager.getVtTz(this.sessionManager.getSession(false)));

			// Both helpers work out their answers from expiry times stored by earlier visits,
			// before this call overwrites them.
			String isWfUs = computeWeeklyVisit(visitNew);
			int isUniVt = updateExpiryAndVisitType(visitNew);

			jsonObject.put("isWfUs", isWfUs);
			jsonObject.put("isUniVt", isUniVt);
			jsonObject.put("profileId", getPackageName());

		} catch (JSONException e) {
			DebugLog.logException(e, this);
		}
		return jsonObject;
	}

	private String getPackageName() {
		return this.context.getApplicationContext().getPackageName();
	}

	/**
	 * Put marketing and referrer data to session.
	 * 
	 * @param jsonObject
	 * @param isPreventCharacteristic
	 *            skip the trace values
	 * @return session(s) information object.
	 */
	private JSONObject putMarketingData(JSONObject jsonObject,
			boolean isPreventCharacteristic) {

		try {
			jsonObject.put("mat_source", this.installInfoStore.getValue("mat_source"));
			jsonObject.put("mat_medium", this.installInfoStore.getValue("mat_medium"));
			jsonObject.put("mat_kwd", this.installInfoStore.getValue("mat_kwd"));
			jsonObject.put("mat_campaign",  this.installInfoStore.getValue("mat_campaign"));
			jsonObject.put("mat_affiliate", this.installInfoStore.getValue("mat_affiliate"));
			jsonObject.put("mat_affiliate_sub", this.installInfoStore.getValue("mat_affiliate_sub"));

			// The time and session id of the last mat_period update, as written by putInstallData.
			jsonObject.put("_wtUpdTime", this.installInfoStore.getLong("mat_uptime"));

			String preSid = this.installInfoStore.getValue("mat_upsid");
			jsonObject.put("_wtUpdSid", preSid);

			if (!isPreventCharacteristic) {
				jsonObject.put("mat_source_trace", this.installInfoStore.getTrace("mat_source_trace"));
				jsonObject.put("mat_campaign_trace", this.installInfoStore.getTrace("mat_campaign_trace"));
			}

			jsonObject.put("WACampaign", this.installInfoStore.getValue("WACampaign"));
			jsonObject.put("WASource", this.installInfoStore.getValue("WASource"));
			jsonObject.put("WAApp", this.installInfoStore.getValue("WAApp"));
			jsonObject.put("WAClassification", this.installInfoStore.getValue("WAClassification"));
			jsonObject.put("WAAd", this.installInfoStore.getValue("WAAd"));
			jsonObject.put("WALocation", this.installInfoStore.getValue("WALocation"));
			jsonObject.put("WAKeyword", this.installInfoStore.getValue("WAKeyword"));
			
			// install referrer values
			jsonObject.put("iat_source", this.installInfoStore.getValue("iat_source"));
			jsonObject.put("iat_medium", this.installInfoStore.getValue("iat_medium"));
			jsonObject.put("iat_kwd", this.installInfoStore.getValue("iat_kwd"));
			jsonObject.put("iat_campaign", this.installInfoStore.getValue("iat_campaign"));
			jsonObject.put("iat_affiliate", this.installInfoStore.getValue("iat_affiliate"));
			jsonObject.put("iat_affiliate_sub", this.installInfoStore.getValue("iat_affiliate_sub"));
			// converting type
			jsonObject.put("convTp", this.installInfoStore.getConversionValue("convTp"));

			jsonObject.put("fb_source", this.installInfoStore.getValue("fb_source"));

			jsonObject.put("utm_campaign", this.installInfoStore.getValue("utm_campaign"));
			jsonObject.put("utm_content", this.installInfoStore.getValue("utm_content"));
			jsonObject.put("utm_medium", this.installInfoStore.getValue("utm_medium"));
			jsonObject.put("utm_source", this.installInfoStore.getValue("utm_source"));
			jsonObject.put("utm_term", this.installInfoStore.getValue("utm_term"));
			jsonObject.put("gclid", this.installInfoStore.getValue("gclid"));
			
			jsonObject.put("icmp", this.installInfoStore.getValue("icmp"));
			jsonObject.put("icmp_trace", this.installInfoStore.getValue("icmp_trace"));
			// ocmp is written again by putUserData with the same store lookup.
			jsonObject.put("ocmp", this.installInfoStore.getValue("ocmp"));

			jsonObject.put("sessionReferrer", this.installInfoStore.getValue("sessionReferrer"));
		} catch (JSONException e) {
			DebugLog.logException(e, this);
		}

		return jsonObject;
	}

	/**
	 * Put experiment value to generate session.
	 * 
	 * @param jsonObject
	 * @return session(s) information object.
	 */
	private JSONObject putMvtData(JSONObject jsonObject) {
		try {
			jsonObject.put("mvt1",
					this.installInfoStore.getValue("mvt1"));
			jsonObject.put("mvt2",
					this.installInfoStore.getValue("mvt2"));
			jsonObject.put("mvt3",
					this.installInfoStore.getValue("mvt3"));
		} catch (JSONException e) {
			DebugLog.logException(e, this);
		}

		return jsonObject;
	}

	/**
	 * Refresh the session of the current document with stored values and save it.
	 * 
	 * @return
	 */
	public JSONObject refreshLastDocument() {
		try {
			JSONObject sessionObject = this.putMarketingData(this
					.putUserData(this
							.putVisitCounters(this.currentDocument
									.getJSONObject(DataType.TYPE_SESSION
											.toString()))), false);
			this.currentDocument.put(DataType.TYPE_SESSION.toString(),
					sessionObject);
			// Arguments are evaluated left to right. With an empty list, getLastDocumentName first
			// creates and stores a new currentDocument, and that new document, not the refreshed
			// one, is written and returned.
			writeDocumentFile(getLastDocumentName(), this.currentDocument);
		} catch (JSONException e) {
			DebugLog.logException(e, this);
		}
		return this.currentDocument;
	}

	/**
	 * Generate document. This document contains session information.
	 * 
	 * @return
	 */
	public JSONObject createDocument() {

		// Expired traces are cleared before the session copies them, so a new document never
		// carries stale trace lists.
		if (this.installInfoStore.isTraceExpired()) {
			this.installInfoStore.clearTrace("mat_source_trace");
			this.installInfoStore.clearTrace("mat_campaign_trace");
			this.installInfoStore.resetTraceExpiry();
		}

		// Document information.
		String documentId = this.sessionManager.getSession(false)
				+ "_" + String.valueOf(System.currentTimeMillis());

		// Document information container.
		JSONObject documentObject = new JSONObject();

		try {
			// Generate all information objects.
			JSONObject deviceInfoObject = buildDeviceInfo();
			deviceInfoObject = putSessionDefaults(deviceInfoObject, documentId);
			// Runs after putSessionDefaults so the session gets the ltvi and udVt values that were
			// just updated.
			deviceInfoObject = putVisitCounters(deviceInfoObject);
			deviceInfoObject = putUserData(deviceInfoObject);
			deviceInfoObject = this.putMarketingData(deviceInfoObject, false);
			deviceInfoObject = putMvtData(deviceInfoObject);
			// Stored as a string. sendDocumentsWithReset reads it back with getLong to check the
			// document's age.
			deviceInfoObject.put("createTime",String.valueOf(System.currentTimeMillis()));

			documentObject.put(DataType.TYPE_SESSION.toString(),
					deviceInfoObject);
		} catch (JSONException e) {
			DebugLog.logException(e, this);
		}

		// The document is saved, and its id listed, even when building it threw partway.
		saveDocument(documentId, documentObject);

		if (CyviRoCore.FLAG_OF_PRINT_LOG) {
			Log.i("DEBUG_CYVIRO_CREATE_DOCUMENT", "Create Document id : "
					+ documentId);
		}

		// Add generated document id to document list.
		this.documentNames.add(documentId);

		// Save document list in DocumentDB.
		this.documentDb.putStringList("DocumentTarget", this.documentNames);

		this.sessionManager.setLastSessionId(
				this.sessionManager.getSession(false));

		this.currentDocument = documentObject;
		return documentObject;
	}

	/**
	 * Reads a new PreferenceStore, so it sees the persisted list rather than the in-memory one. An
	 * empty list gives "".
	 */
	public static String getLastDocumentId(Context context) {
		PreferenceStore documentDb = new PreferenceStore(context, "DocumentDB");

		ArrayList documentNames = documentDb.getStringList("DocumentTarget");

		if (documentNames.isEmpty()) {
			return "";
		} else {
			String documentId = (String) documentNames
					.get(documentNames.size() - 1);

			return documentId;
		}

	}

	/**
	 * Set member information.
	 * 
	 * @param jsonObject
	 * @return
	 */
	private JSONObject putUserData(JSONObject jsonObject) {
		try {
			jsonObject.put("mbr",
					this.installInfoStore.getMbr());
			jsonObject.put("memLvl",
					this.installInfoStore.getMemLvl());
			jsonObject.put("memCd",
					this.installInfoStore.getMemCd());
			jsonObject.put("sex",
					this.installInfoStore.getSex());
			jsonObject.put("age",
					this.installInfoStore.getAge());
			jsonObject.put("uvp1",
					this.installInfoStore.getUvp1());
			jsonObject.put("uvp2",
					this.installInfoStore.getUvp2());
			jsonObject.put("uvp3",
					this.installInfoStore.getUvp3());
			jsonObject.put("uvp4",
					this.installInfoStore.getUvp4());
			jsonObject.put("uvp5",
					this.installInfoStore.getUvp5());
			jsonObject.put("ltrvnc",
					this.installInfoStore.getLtrvnc());
			jsonObject.put("ltrvni",
					this.installInfoStore.getLtrvni());
	        jsonObject.put("udRvnc",
                this.installInfoStore.getUdRvnc());

			jsonObject.put("pdtk",
					this.installInfoStore.getValue("pdtk"));
			jsonObject.put("ocmp",
					this.installInfoStore.getValue("ocmp"));
		} catch (JSONException e) {
			DebugLog.logException(e, this);
		}
		return jsonObject;
	}

	/**
	 * Put the lifetime visit interval (ltvi) and recent visit count (udVt).
	 * 
	 * @param jsonObject
	 * @return
	 */
	private JSONObject putVisitCounters(JSONObject jsonObject) {
		try {
			jsonObject.put("ltvi", this.documentDb.getInt("ltvi"));
			jsonObject.put("udVt", this.documentDb.getInt("udVt"));
		} catch (JSONException e) {
			DebugLog.logException(e, this);
		}

		return jsonObject;
	}

	/**
	 * With an Activity context, the write is handed to AsyncSendTask. Otherwise the file is
	 * written here, on the calling thread.
	 */
	private void saveDocument(String documentId, JSONObject jsonObject) {

		if (this.context instanceof Activity) {
			new AsyncSendTask(this, documentId, jsonObject)
					.execute();
		} else {
			writeDocumentFile(documentId, jsonObject);
		}
	}

	/**
	 * This overwrites the whole file. If the cyviro directory is missing, opening fails, the
	 * error is logged and nothing is written.
	 */
	void writeDocumentFile(String documentId, JSONObject jsonObject) {

		try {
			FileOutputStream os = new FileOutputStream(this.context
					.getFilesDir().getPath()
					+ "/cyviro/" + documentId + ".CyviRo");

			OutputStreamWriter writer = new OutputStreamWriter(os);
			BufferedWriter buf = new BufferedWriter(writer);
			try {
				buf.write(jsonObject.toString());
				// Flush and close happen in this order so the buffered JSON reaches the file
				// before the streams close.
				buf.flush();
				buf.close();

				writer.close();
                os.close();
			} catch (IOException e) {
				DebugLog.logException(e, this);
			}

		} catch (FileNotFoundException e) {
			DebugLog.logException(e, this);
		}
	}

	/**
	 * udVt counts visits in a run whose gaps are shorter than recentStartDays, and a value of 0 or
	 * less disables it. Integer division truncates the gap, so 200,000 s gives 2 days. With
	 * recentStartDays 3 that increments udVt, and a gap of 3 days or more resets it to 1.
	 */
	private void updateUdVt() {
		int recentStartDays = this.sessionManager.getConfig().getRecentStartDays();
		if (recentStartDays > 0) {
			long recentVisitPtm = this.documentDb.getLong("recentVisitPtm");
			long now = System.currentTimeMillis() / 1000;

			int udVt = this.documentDb.getInt("udVt");

			// With no earlier visit, recentVisitPtm is 0, so the gap is huge and udVt becomes 1.
			double diffTimeToDay = Math.round((now - recentVisitPtm) / 60 / 60 / 24);

			if( diffTimeToDay >= recentStartDays){
				udVt = 1;
			} else {
				udVt++;
			}
			this.documentDb.putInt("udVt", udVt);

		}
	}

	/**
	 * Adds the whole days since the previous visit to ltvi. For example, ltvi 10 with the last
	 * visit 3 days ago gives 13. A first visit adds 0 because recentVisitPtm is not positive.
	 */
	private void updateLtvi() {

		long recentVisitPtm = this.documentDb.getLong("recentVisitPtm");
		long now = System.currentTimeMillis() / 1000;


		int days = 0;
		if (recentVisitPtm > 0) {
			days = (int) Math.round((now - recentVisitPtm) / 60 / 60 / 24);

		}
		int ltvi = this.documentDb.getInt("ltvi");
		ltvi = ltvi + days;

		this.documentDb.putInt("ltvi", ltvi);

	}

	/**
	 * Returns "Y" only for a new visit with no earlier visit recorded or with the stored weekly
	 * expiry passed, and only then stores the next expiry from DateUtil. Otherwise it returns "N".
	 */
	private String computeWeeklyVisit(String visitNew) {
		String isWfUs = "N";

        try {
            long last = this.documentDb.getLong("recentVisitPtm");

            Calendar cal = Calendar.getInstance();

            boolean isExpired = false;
            if (last <= 0) {
                isExpired = true;
            } else {
                if (cal.getTimeInMillis() > this.documentDb.getLong("expireTimeWeeklyMs"))
                    isExpired = true;
            }


            // new visit
            if (visitNew.equalsIgnoreCase("Y")) {

                if (isExpired) {
                    isWfUs = "Y";
                    long expireTimeWeeklyMs = DateUtil.getWeeklyExpireTime(System.currentTimeMillis() / 1000);

                    this.documentDb.putLong("expireTimeWeeklyMs", expireTimeWeeklyMs);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

		return isWfUs;
	}

	/**
	 * Expiry is judged against the old stored values, then all three expiries and recentVisitPtm
	 * are rewritten on every call, new visit or not. New visits get 1 for daily only, 2 for daily
	 * and weekly, 3 for all three, and 4 for daily and monthly without weekly. Otherwise the
	 * result is 0.
	 */
	private int updateExpiryAndVisitType(String visitNew) {
		int isUniVt = 0;

		long last = this.documentDb.getLong("recentVisitPtm");

        Calendar cal = Calendar.getInstance();

		boolean isExpiredDaily = false;
		boolean isExpiredWeekly = false;
		boolean isExpiredMonthly = false;

        // With no earlier visit, all three periods count as expired, so a first new visit yields
        // 3.
        if (last <= 0) {
            isExpiredDaily = true;
            isExpiredWeekly = true;
            isExpiredMonthly = true;
        } else {
            if (cal.getTimeInMillis() > this.documentDb.getLong("expireTimeDaily"))
                isExpiredDaily = true;
            if (cal.getTimeInMillis() > this.documentDb.getLong("expireTimeWeekly"))
                isExpiredWeekly = true;
            if (cal.getTimeInMillis() > this.documentDb.getLong("expireTimeMonthly"))
                isExpiredMonthly = true;
        }

        // expiry times
        long expireTimeDaily = DateUtil.getExpireTime(System.currentTimeMillis() / 1000, 1);
        this.documentDb.putLong("expireTimeDaily", expireTimeDaily);
        long expireTimeWeekly = DateUtil.getExpireTime(System.currentTimeMillis() / 1000, 2);
        this.documentDb.putLong("expireTimeWeekly", expireTimeWeekly);
        long expireTimeMonthly = DateUtil.getExpireTime(System.currentTimeMillis() / 1000, 3);
        this.documentDb.putLong("expireTimeMonthly", expireTimeMonthly);

		// recent visit time
		long recentVisitPtm = System.currentTimeMillis() / 1000;
		this.documentDb.putLong("recentVisitPtm", recentVisitPtm);

		// new visit
		if(visitNew.equalsIgnoreCase("Y")){

			if (isExpiredDaily && (isExpiredWeekly == false) && (isExpiredMonthly == false)) {
				isUniVt = 1;
			} else if (isExpiredDaily && isExpiredWeekly && (isExpiredMonthly == false)) {
				isUniVt = 2;
			} else if (isExpiredDaily && isExpiredWeekly && isExpiredMonthly) {
				isUniVt = 3;
			} else if (isExpiredDaily && (isExpiredWeekly == false) && isExpiredMonthly) {
				isUniVt = 4;
			}
		}

		return isUniVt;
	}

	/**
	 * The first call's context and session manager are kept for the lifetime of the instance.
	 */
	public static DocumentManager getInstance(Context context, SessionManager sessionManager) {
		if (instance == null) {
			instance = new DocumentManager(context, sessionManager);
		}
		return instance;
	}

	/**
	 * Stores only the keys present in preProps. The mat_* values are mirrored into iat_*, and
	 * campaign and source are also appended to their traces. A non-String value throws
	 * ClassCastException in the catch-all, which skips every key after it.
	 */
	public void putInstallData(Map preProps) {
		try {
			if (CyviRoCore.FLAG_OF_PRINT_LOG) {
				Log.i("DEBUG_CYVIRO", "DocumentManager.putInstallData : "+preProps.toString());
			}

			if (preProps.containsKey("utm_campaign")) {
				this.installInfoStore.putValue("utm_campaign", (String)preProps.get("utm_campaign"));
			}
			if (preProps.containsKey("utm_source")) {
				this.installInfoStore.putValue("utm_source", (String)preProps.get("utm_source"));
			}
			if (preProps.containsKey("utm_medium")) {
				this.installInfoStore.putValue("utm_medium", (String)preProps.get("utm_medium"));
			}
			if (preProps.containsKey("utm_term")) {
				this.installInfoStore.putValue("utm_term", (String)preProps.get("utm_term"));
			}
			if (preProps.containsKey("utm_content")) {
				this.installInfoStore.putValue("utm_content", (String)preProps.get("utm_content"));
			}
			if (preProps.containsKey("gclid")) {
				this.installInfoStore.putValue("gclid", (String)preProps.get("gclid"));
			}

			if (preProps.containsKey("mat_campaign")) {
				this.installInfoStore.putValue("mat_campaign", (String)preProps.get("mat_campaign"));
				this.installInfoStore.putValue("iat_campaign", (String)preProps.get("mat_campaign"));
				this.installInfoStore.addTrace("mat_campaign_trace", (String)preProps.get("mat_campaign"));
			}
			if (preProps.containsKey("mat_source")) {
				this.installInfoStore.putValue("mat_source", (String)preProps.get("mat_source"));
				this.installInfoStore.putValue("iat_source", (String)preProps.get("mat_source"));				
				this.installInfoStore.addTrace("mat_source_trace", (String)preProps.get("mat_source"));
			}
			if (preProps.containsKey("mat_medium")) {
				this.installInfoStore.putValue("mat_medium", (String)preProps.get("mat_medium"));
				this.installInfoStore.putValue("iat_medium", (String)preProps.get("mat_medium"));	
			}
			if (preProps.containsKey("mat_kwd")) {
				this.installInfoStore.putValue("mat_kwd", (String)preProps.get("mat_kwd"));
				this.installInfoStore.putValue("iat_kwd", (String)preProps.get("mat_kwd"));
			}
			if (preProps.containsKey("mat_affiliate")) {
				this.installInfoStore.putValue("mat_affiliate", (String)preProps.get("mat_affiliate"));
				this.installInfoStore.putValue("iat_affiliate", (String)preProps.get("mat_affiliate"));	
			}
			if (preProps.containsKey("mat_affiliate_sub")) {
				this.installInfoStore.putValue("mat_affiliate_sub", (String)preProps.get("mat_affiliate_sub"));
				this.installInfoStore.putValue("iat_affiliate_sub", (String)preProps.get("mat_affiliate_sub"));	
			}
			// The update time, current session id and parsed period are recorded together.
			// putMarketingData reports the first two as _wtUpdTime and _wtUpdSid.
			if (preProps.containsKey("mat_period")) {
				this.installInfoStore.putLong("mat_uptime", Calendar.getInstance().getTimeInMillis());
				this.installInfoStore.putValue("mat_upsid", SessionManager.getInstance(this.context, Config.getInstance(this.context)).getSession(false));
				
				this.installInfoStore.putLong("mat_period", DateUtil.parsePeriod((String)preProps.get("mat_period")));
			}
			
			if (preProps.containsKey("WACampaign")) {
				this.installInfoStore.putValue("WACampaign", (String)preProps.get("WACampaign"));
			}
			if (preProps.containsKey("WASource")) {
				this.installInfoStore.putValue("WASource", (String)preProps.get("WASource"));
			}
			if (preProps.containsKey("WAApp")) {
				this.installInfoStore.putValue("WAApp", (String)preProps.get("WAApp"));
			}
			if (preProps.containsKey("WAClassification")) {
				this.installInfoStore.putValue("WAClassification", (String)preProps.get("WAClassification"));
			}
			if (preProps.containsKey("WAAd")) {
				this.installInfoStore.putValue("WAAd", (String)preProps.get("WAAd"));
			}
			if (preProps.containsKey("WALocation")) {
				this.installInfoStore.putValue("WALocation", (String)preProps.get("WALocation"));
			}
			if (preProps.containsKey("WAKeyword")) {
				this.installInfoStore.putValue("WAKeyword", (String)preProps.get("WAKeyword"));
			}
			
		} catch (Exception e) {
			DebugLog.logException(e, this);
		}
	}

	/**
	 * Never returns without an id, because an empty list first gets a new document.
	 */
	private String getLastDocumentName() {
		if (this.documentNames.size() > 0) {
			return (String) this.documentNames.get(this.documentNames.size() - 1);
		} else {
			this.createDocument();

			return (String) this.documentNames.get(this.documentNames.size() - 1);
		}
	}

	/**
	 * Rewrites the session of every listed document file with fresh counters, user data and
	 * marketing data. A missing or unparseable file is skipped, but an empty file ends the loop
	 * for all later ids. currentDocument in memory is not changed.
	 */
	public void updateStoredSessions() {
		for (int i = 0; i < this.documentNames.size(); i++) {
			String documentId = (String) this.documentNames.get(i);
			try {
				FileInputStream is = new FileInputStream(this.context.getFilesDir().getPath() + "/cyviro/" + documentId + ".CyviRo");
				String strLine = "";
				String data = "";
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));

				while ((strLine = reader.readLine()) != null) {
					data += strLine;
				}
				reader.close();
				if (data.equalsIgnoreCase("")) {
					return;
				}

				JSONObject document = new JSONObject(data);
				JSONObject camp = this.putMarketingData(this.putUserData(this
						.putVisitCounters(document.getJSONObject(DataType.TYPE_SESSION
								.toString()))), false);
				document.put(DataType.TYPE_SESSION.toString(), camp);

				writeDocumentFile(documentId, document);
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Lifetime count of new visits, incremented in putSessionDefaults.
	 */
	public int getLtvt() {
		return this.documentDb.getInt("ltvt");
	}

}
