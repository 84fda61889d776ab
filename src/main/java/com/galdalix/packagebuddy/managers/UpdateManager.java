/*
 * Fetches tracking updates for stored packages from the tracking server, parses the XML replies
 * and writes the resulting status back to the package database. A PackageResponse carries one
 * package through the whole path and holds its state: the carriers, the raw replies, the parsed
 * data, the flags, the retry count and the return code. The four-argument getPackageUpdate
 * resolves carriers with prepResponse, then either fetches through getResponse and parses with
 * parseData, or fetches a captcha image when the carrier needs verification. The five- and
 * six-argument overloads wrap that call and choose between a full updateDatabase and a
 * timestamp-only write. updateActivePackages runs this for every non-archived package.
 */
package com.galdalix.packagebuddy.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.Variables;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.handlers.HandlerTracking;
import com.galdalix.packagebuddy.parsers.ParsedTrackingData;
import com.galdalix.packagebuddy.utilities.Carrier;
import com.galdalix.packagebuddy.utilities.PackageDB;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.packagebuddy.utilities.PackageResponse;
import com.galdalix.utilities.Logger;
import com.galdalix.utilities.Time;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateManager {

	/**
	 * Number of extra fetch-and-parse rounds that parseData may trigger through numAttempts before
	 * it falls back to the saved details.
	 */
	private static final int MAX_NUM_ATTEMPTS = 2;

	/**
	 * Return codes stored on PackageResponse; USE_CAPTCHA means a captcha image was loaded and
	 * must be solved before tracking data can be fetched.
	 */
	public static final int ERROR = -202;
	public static final int UPDATE_UI = 200;
	public static final int INIT_UI = 201;
	public static final int RESET_UI = -201;
	public static final int USE_CAPTCHA = 777;
	public static final String UPDATE_INTERVAL_PREF = "updateIntervalPref";
	public static final String STATUS_PREF = "statusPref";
	public static final String LAST_UPDATE_PREF = "lastUpdatePref";
	private static String TAG = "UpdateManager";

	/**
	 * True only when online and not archived, and then either the package is not delivered or its
	 * saved details are empty or lack the "<Version>2.2</Version>" tag, so delivered packages are
	 * fetched again only when their stored XML lacks that tag.
	 */
	public static boolean shouldUpdate(Context context, PackageData data) {
		return (NetworkManager.checkInternetConnection(context) && !data.isArchived() && (data
				.getStatusCode() != PackageData.DELIVERED_ID || data.getDetails().equals("") || !data.getDetails().contains(
				"<Version>2.2</Version>")));
	}

	/**
	 * Builds a query string and fetches it, for example carrier code X and tracknum "1Z 99" give
	 * "?carrier=X&tracknum=1Z99&ver=…". hash must be non-null; a non-empty captcha switches the
	 * request to POST with a URL-encoded payload.
	 */
	public static String getResponse(PackageData data, String captcha, String hash) {
		String response = null;
		if (data != null) {
			String headers = "";
			String method = "GET";
			long time = System.currentTimeMillis();
			int carrier = data.getCarrierCodeIndex();
			int carrier2 = data.getCarrier2CodeIndex();
			// Used when no carrier index was found (index of -1 or lower), so the server still
			// receives the numeric carrier code.
			String carrierName = "error" + Integer.toString(data.getCarrierCode());
			String carrier2Name = "";
			if (carrier > -1) {
				carrierName = CarrierManager.MAP_CARRIERS.get(data.getCarrier()).getCode();
			}
			if (carrier2 > -1) {
				carrier2Name = CarrierManager.MAP_CARRIERS.get(data.getCarrier2()).getCode();
			}
			String trackNum = data.getRealTracknum().replaceAll(" ", "");
			String url = "?carrier=" + carrierName + "&tracknum=" + trackNum;
			// The check uses the carrier2 code rather than its index, so carrier2 can be sent with
			// an empty value when the code is set but no index was found.
			if (data.getCarrier2Code() > -1) {
				url = url + "&carrier2=" + carrier2Name;
			}
			if (!hash.equals("")) {
				url = url + "&hash=" + hash;
			}
			url = url + "&ver=" + Variables.PKG_NAME + "." + Variables.PKG_VER;
			if ((captcha != null) && (!captcha.equals(""))) {
				try {
					headers = "payload=" + URLEncoder.encode(captcha, "UTF-8");
					method = "POST";
				} catch (UnsupportedEncodingException e) {
				}
			}
			// Up to three attempts in all: a second only if the first reply is empty and under 30
			// seconds have passed since the start, a third only under 45 seconds; a first call
			// taking 35 seconds gets no retry.
			response = NetworkManager.getResponse(0, url, headers, method, true);
			if (((response == null) || (response.length() == 0))
					&& (System.currentTimeMillis() - time < 30000)) {
				response = NetworkManager.getResponse(0, url, headers, method, true);
				if (((response == null) || (response.length() == 0))
						&& (System.currentTimeMillis() - time < 45000)) {
					response = NetworkManager.getResponse(0, url, headers, method, true);
				}
			}
			// Server error text is treated like no reply, so callers fall back to the saved
			// details.
			if ((response != null) && (response.contains("Error getting response"))) {
				response = null;
			}
		}
		return response;
	}

	/**
	 * Returns a summary such as "Updated 6 of 7 packages." for ten active packages with three
	 * delivered and skipped; it returns null if anything throws. Carriers needing a captcha are
	 * skipped because no one can answer it here.
	 */
	public static String updateActivePackages(Context context) {
		Cursor c = null;
		try {
			int totalUpdated = 0;
			int delivered = 0;
			PackageResponse pkgRes = new PackageResponse();
			c = Variables.PKG_DB.getAllPackages(PackageDB.FILTEROUT_ARCHIVE, null);
			while (c.moveToNext()) {
				pkgRes.reset();
				PackageData data = new PackageData(c);
				pkgRes.setPackageData(data);
				Carrier carrier = CarrierManager.MAP_CARRIERS.get(data.getCarrier());
				boolean needsCaptcha = (carrier != null) && (carrier.needsVerify());
				if ((shouldUpdate(context, data)) && (!needsCaptcha)) {
					// The flags are not forced, should update, subscription on and no UI rebuild,
					// so the full record is written only when the new status is not lower than the
					// old one.
					getPackageUpdate(context, pkgRes, false, true, true, false);
					totalUpdated++;
				} else if (data.getStatusCode() == PackageData.DELIVERED_ID) {
					delivered++;
				}
			}
			Logger.d(TAG, "Updated " + totalUpdated + " of " + (c.getCount() - delivered)
					+ " packages. " + delivered + " already delivered.");
			return "Updated " + totalUpdated + " of " + (c.getCount() - delivered) + " packages.";
		} catch (Exception e) {
			Logger.e(TAG, "Error updating active packages", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * Fills in the carriers and the carrier tracking URL; each step has its own try, so a failure
	 * in one still lets the later steps run.
	 */
	public static void prepResponse(PackageResponse pkgRes) {
		if (pkgRes != null) {
			try {
				if (pkgRes.getPackageData().getCarrierCodeIndex() > -1) {
					Carrier carrier = CarrierManager.MAP_CARRIERS.get(pkgRes.getPackageData()
							.getCarrier());
					pkgRes.setCarrier1(carrier);
					pkgRes.setCarrierURL(carrier.getURL().replace("_trackID_",
							pkgRes.getPackageData().getRealTracknum()));
				}
			} catch (Exception e) {
				Logger.e(TAG, "Error setting carier 1", e);
			}
			try {
				if (pkgRes.getPackageData().getCarrier2CodeIndex() > -1) {
					Carrier carrier2 = CarrierManager.MAP_CARRIERS.get(pkgRes.getPackageData()
							.getCarrier2());
					pkgRes.setCarrier2(carrier2);
				}
			} catch (Exception e) {
			}
			try {
				if (pkgRes.getPackageData().getRealTracknum().length() > 4) {
				}
				// For tracknum "ABC-12345", _trackAcn_ becomes "ABC" and _trackRef_ becomes
				// "12345"; a number under four characters throws, and the catch leaves the URL
				// unchanged.
				String trackPre = pkgRes.getPackageData().getRealTracknum().substring(0, 3);
				String trackSuff = pkgRes.getPackageData().getRealTracknum().substring(4);
				pkgRes.setCarrierURL(pkgRes.getCarrierURL().replace("_trackRef_", trackSuff)
						.replace("_trackAcn_", trackPre));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same as the five-argument overload, except the caller decides whether the database write
	 * rebuilds the UI. Unless forced, a drop in status, for example 3 falling to 2, or
	 * subscription off gives a timestamp-only write.
	 */
	public static PackageResponse getPackageUpdate(Context context, PackageResponse pkgRes,
			boolean forceUpdate, boolean shouldUpdate, boolean useSubscription, boolean update) {
		if (pkgRes.getPackageData() != null) {
			int currentStatus = pkgRes.getPackageData().getStatusCode();
			pkgRes = getPackageUpdate(context, pkgRes, forceUpdate, shouldUpdate);
			// Only update database if forceUpdate is true or if we have new
			// status that is >= than old status
			if (!forceUpdate && (!useSubscription || pkgRes.getStatusCode() < currentStatus)) {
				// Just update timestamp
				updateDatabaseTimestamp(context, pkgRes, update);
			} else {
				// Perform standard update
				updateDatabase(context, pkgRes, null, pkgRes.getStatusCode(), update);
			}
		}
		return pkgRes;
	}

	/**
	 * Fetches an update for a package and saves the result to the database.
	 */
	public static PackageResponse getPackageUpdate(Context context, PackageResponse pkgRes,
			boolean forceUpdate, boolean shouldUpdate, boolean useSubscription) {
		// Always passes true for the UI rebuild, so every save through this overload refreshes the
		// package list.
		if (pkgRes.getPackageData() != null) {
			int currentStatus = pkgRes.getPackageData().getStatusCode();
			pkgRes = getPackageUpdate(context, pkgRes, forceUpdate, shouldUpdate);
			// Only update database if forceUpdate is true or if we have new
			// status that is >= than old status
			if (!forceUpdate && (!useSubscription || pkgRes.getStatusCode() < currentStatus)) {
				// Just update timestamp
				updateDatabaseTimestamp(context, pkgRes, true);
			} else {
				// Perform standard update
				updateDatabase(context, pkgRes, null, pkgRes.getStatusCode(), true);
			}
		}
		return pkgRes;
	}

	/**
	 * Fetch a new update for the package. IMPORTANT: this does not update the
	 * database. You must manually interpret the result and perform update
	 * accordingly.
	 */
	public static PackageResponse getPackageUpdate(Context context, PackageResponse pkgRes,
			boolean forceUpdate, boolean shouldUpdate) {
		// Stored on pkgRes so that a retry started inside parseData can reuse the same flags.
		pkgRes.setForceUpdate(forceUpdate);
		pkgRes.setShouldUpdate(shouldUpdate);
		if (pkgRes.getPackageData() != null) {
			prepResponse(pkgRes);
			// Offline, unknown-carrier and no-verification cases take the normal path; offline,
			// shouldUpdate is false, so saved details are parsed unless the update is forced.
			if ((!NetworkManager.checkInternetConnection(context)) || (pkgRes == null)
					|| (pkgRes.getCarrier1() == null) || (!pkgRes.getCarrier1().needsVerify())) {
				try {
					SharedPreferences pref = android.preference.PreferenceManager
							.getDefaultSharedPreferences(context);
					if ((forceUpdate) || (shouldUpdate(context, pkgRes.getPackageData()))) {
						// The user hash comes from the "userHashPref" preference and defaults to
						// an empty string, which getResponse then leaves out of the URL.
						String response = getResponse(pkgRes.getPackageData(), "",
								pref.getString("userHashPref", ""));

						// See if response is blank, if so, use response saved
						// in packages table
						if ((response == null) || (response.equals(""))) {
							pkgRes.setResponse1(pkgRes.getPackageData().getDetails());
							pkgRes.setReturnCode(ERROR);
						} else {
							pkgRes.setResponse1(response);
							pkgRes.setReturnCode(UPDATE_UI);
						}
					} else {
						// Nothing is fetched; if response1 is empty, parseData loads the saved
						// details instead.
						pkgRes.setReturnCode(UPDATE_UI);
					}
					// After a failed fetch, ERROR stays set and parseData works from the saved
					// details.
					parseData(context, pkgRes);
				} catch (Exception e) {
					Logger.e(TAG, "Error getting package update", e);
					// Appends the captured exception to any earlier error text rather than
					// replacing it.
					pkgRes.setErrorMsg(pkgRes.getErrorMessage() + Utilities.captureError(e));
					pkgRes.setReturnCode(RESET_UI);
				}
			} else if ((forceUpdate) || (shouldUpdate(context, pkgRes.getPackageData()))) {
				useCaptchaCode(context, pkgRes);
			}
		} else {
			pkgRes.setReturnCode(RESET_UI);
		}
		return pkgRes;
	}

	/**
	 * Loads the carrier's init page, optionally pulls a code out with the carrier regex (group 1),
	 * puts it into the captcha URL and fetches the image with the cookie and referer. USE_CAPTCHA
	 * is set only if every step succeeds; otherwise the return code is left unchanged.
	 */
	private static void useCaptchaCode(Context context, PackageResponse pkgRes) {
		try {
			// Load the carrier's init page to find the captcha code
			String response = NetworkManager.getResponse(pkgRes.getCarrier1().getInitUrl(), "", "",
					"GET", false);
			pkgRes.setCaptchaURL(pkgRes.getCarrier1().getCodeUrl());
			if (pkgRes.getCarrier1().findCodeUrl()) {
				Pattern p = Pattern.compile(pkgRes.getCarrier1().getCodeRegex());
				Matcher m = p.matcher(response);
				String code = "";
				// With no match the code stays empty, so _code_ is replaced by an empty string.
				if (m.find()) {
					code = m.group(1);
				}
				pkgRes.setCaptchaInputCode(code);
				pkgRes.setCaptchaURL(pkgRes.getCaptchaURL()
						.replace("_code_", pkgRes.getCaptchaInputCode()));
			}

			Logger.d(TAG, "Getting captcha code from " + pkgRes.getCaptchaURL());
			pkgRes.setCaptchaImage(NetworkManager.getBitmap(pkgRes.getCaptchaURL(), "", "", "GET",
					pkgRes.getCaptchaCookie(), pkgRes.getCarrier1().getReferUrl()));
			pkgRes.setReturnCode(USE_CAPTCHA);
		} catch (Exception e) {
			Logger.e(TAG, "Error getting captcha code", e);
		}
	}

	/**
	 * Parses response1 and response2 into carrier data and sets the status code, using the saved
	 * details whenever a fresh reply is missing, unusable or unneeded.
	 */
	public static void parseData(Context context, PackageResponse pkgRes) {
		if ((pkgRes != null) && (pkgRes.getPackageData() != null)) {
			if ((pkgRes.getResponse1() == null) || (pkgRes.getResponse1().equals(""))) {
				pkgRes.setResponse1(pkgRes.getPackageData().getDetails());
				pkgRes.setResponse2(pkgRes.getPackageData().getDetails2());
				pkgRes.setUsingSavedData(true);
			}
			// Saved details may hold both replies joined by "+__+", for example "A+__+B" becomes
			// "A" and "B".
			if (pkgRes.getResponse1().contains("+__+")) {
				String[] splitDetails = pkgRes.getResponse1().split("\\+__\\+");
				pkgRes.setResponse1(splitDetails[0]);
				pkgRes.setResponse2(splitDetails[1]);
			}
			try {
				// Fresh data is parsed only when forced or when the package is not yet delivered.
				if ((pkgRes.forceUpdate()) || (pkgRes.getPackageData().getStatusCode() != PackageData.DELIVERED_ID)) {
					pkgRes.setCarrier1Data(parseResponse(pkgRes.getResponse1()));
					pkgRes.setCarrier2Data((!pkgRes.getResponse2().equals("")) ? parseResponse(pkgRes
							.getResponse2()) : null);
					pkgRes.setStatusCode(pkgRes.getCarrier1Data().getStatusCode());
				}
				// Falls back to the saved details when a delivered package is not forced, or when
				// the parsed status is below 1 while saved details exist; a delivered package
				// keeps its stored status.
				if (((!pkgRes.forceUpdate()) && (pkgRes.getPackageData().getStatusCode() == PackageData.DELIVERED_ID))
						|| ((pkgRes.getStatusCode() < 1) && (!pkgRes.getPackageData().getDetails()
								.equals("")))) {
					if (pkgRes.getPackageData().getStatusCode() == PackageData.DELIVERED_ID) {
						pkgRes.setStatusCode(pkgRes.getPackageData().getStatusCode());
					}
					pkgRes.setUsingSavedData(true);
					pkgRes.setResponse1(pkgRes.getPackageData().getDetails());
					pkgRes.setCarrier1Data(parseResponse(pkgRes.getResponse1()));
					if ((pkgRes.getPackageData().getDetails2() != null)
							&& (!pkgRes.getPackageData().getDetails2().equals(""))) {
						pkgRes.setResponse2(pkgRes.getPackageData().getDetails2());
						pkgRes.setCarrier2Data(parseResponse(pkgRes.getResponse2()));
					}
				}
			} catch (Exception e) {
				// On a parse failure the raw reply is kept in the error text and the saved details
				// are restored before any retry.
				pkgRes.setErrorMsg(pkgRes.getErrorMessage() + Utilities.captureError(e) + "\n"
						+ pkgRes.getResponse1());
				pkgRes.setResponse1(pkgRes.getPackageData().getDetails());
				pkgRes.setResponse2(pkgRes.getPackageData().getDetails2());
				// The retry goes back through getPackageUpdate, which calls parseData again;
				// numAttempts goes from 0 to 1 to 2, and then the retries stop.
				if ((pkgRes.getNumAttempts() < MAX_NUM_ATTEMPTS) && (pkgRes.shouldUpdate())) {
					pkgRes.setNumAttempts(pkgRes.getNumAttempts() + 1);
					getPackageUpdate(context, pkgRes, pkgRes.forceUpdate(), true);
				} else {
					// With no retries left, the restored details are parsed once more; if that
					// also fails, the return code becomes -4.
					if ((!pkgRes.isUsingSavedData()) && (!pkgRes.getResponse1().equals(""))) {
						try {
							pkgRes.setCarrier1Data(parseResponse(pkgRes.getResponse1()));
							pkgRes.setStatusCode(pkgRes.getCarrier1Data().getStatusCode());
							pkgRes.setCarrier2Data(parseResponse(pkgRes.getResponse2()));
							pkgRes.setUsingSavedData(true);
						} catch (Exception e2) {
							pkgRes.setErrorMsg(pkgRes.getErrorMessage() + Utilities.captureError(e2)
									+ "\n" + pkgRes.getResponse1());
							pkgRes.setReturnCode(-4);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty reply, for one containing "failed to connect", or when
	 * parsing fails. Escaped quotes (\") are turned into plain quotes before SAX parsing with
	 * HandlerTracking.
	 */
	public static ParsedTrackingData parseResponse(String response) {
		ParsedTrackingData ptd = null;
		if ((response != null) && (response.length() != 0) && (!response.contains("failed to connect"))) {
			try {
				response = response.replace("\\\"", "\"");
				HandlerTracking xmlHandler = new HandlerTracking();
				Xml.parse(response, xmlHandler);
				ptd = xmlHandler.getParsedData();
			} catch (Exception e) {
				Logger.e(TAG, "Error parsing XML. Response length=" + response.length()
						+ "\nResponse=" + response, e);
			}
		}
		return ptd;
	}

	// Save the parsed response to the package in the db
	public static void updateDatabase(Context context, PackageResponse pkgRes, String status,
			int statusCode, boolean updateUI) {
		try {
			// The full record is written only when forced, or when the package is not delivered
			// and the new status is above 0. The status text comes from carrier1's newest event
			// unless carrier2's newest event is at the same time or later; a non-null status
			// argument overrides both.
			if ((pkgRes.forceUpdate())
					|| ((pkgRes.getPackageData().getStatusCode() != PackageData.DELIVERED_ID) && (pkgRes.getStatusCode() > 0))) {
				if (pkgRes.getCarrier1Data() != null) {
					String newStatus = pkgRes.getCarrier1Data().getLatestStatus(0, 0);
					long dttm = Time.convertToTimestamp(pkgRes.getCarrier1Data().getDate(0, 0),
							pkgRes.getCarrier1Data().getTime(0, 0));
					if (pkgRes.getCarrier2Data() != null) {
						long dttm2 = Time.convertToTimestamp(pkgRes.getCarrier2Data().getDate(0, 0),
								pkgRes.getCarrier2Data().getTime(0, 0));
						if (dttm2 >= dttm) {
							newStatus = pkgRes.getCarrier2Data().getLatestStatus(0, 0);
						}
					}
					PackageData data = pkgRes.getPackageData();
					data.setStatus(status == null ? newStatus : status);
					data.setStatusCode(statusCode);
					data.setDTTM(System.currentTimeMillis());
					data.setDetails(pkgRes.getResponse1());
					data.setDetails2(pkgRes.getResponse2());
					try {
						// A failure to open the database is logged and the update is still
						// attempted.
						Utilities.openDB(context);
					} catch (Exception e) {
						Logger.e(TAG, "Error opening db", e);
					}
					try {
						Variables.PKG_DB.updatePackage(data);
						Logger.d(TAG, "package " + data.getCloudID() + " updated with status "
								+ data.getStatus());
					} catch (Exception e) {
						Logger.e(TAG, "updating database error", e);
					}
				}
			}
			// Runs even when no fields changed, so the timestamp is refreshed and the UI rebuild
			// is requested; after a full write the package is saved twice.
			updateDatabaseTimestamp(context, pkgRes, updateUI);
		} catch (Exception e) {
			Logger.e(TAG, "updating database error", e);
		}
	}

	public static void updateDatabaseTimestamp(Context context, PackageResponse pkgRes, boolean updateUI) {
		// Delivered packages are left untouched unless the update is forced; getPackageData must
		// be non-null.
		if ((pkgRes != null) && ((pkgRes.forceUpdate()) || (pkgRes.getPackageData().getStatusCode() != PackageData.DELIVERED_ID))) {
			PackageData pkg = pkgRes.getPackageData();
			pkg.setDTTM(System.currentTimeMillis());
			try {
				Utilities.openDB(context);
			} catch (Exception e) {
				Logger.e(TAG,  "Error opening db", e);
			}
			try {
				Variables.PKG_DB.updatePackage(pkg);
				Logger.d(TAG, "package " + pkg.getCloudID() + " dttm updated.");
				if (updateUI) {
					// The list rebuild is requested only after the write succeeded, because an
					// exception from updatePackage skips this call.
					PackageManager.getInstance().buildPackagesThreadReset(context, BaseListFragment.SELECTED_PKG, true);
				}
			} catch (Exception e) {
				Log.e(TAG, "updating database error", e);
			}
		}
	}
}
