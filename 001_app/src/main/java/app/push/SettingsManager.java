package app.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the device token and pulls per-phone settings into the default SharedPreferences.
 * Subclasses supply the PushService methods.
 */
public abstract class SettingsManager implements PushService {
	public String phoneKey = "phone";
	public String phoneNumber;
	public Uri settingsUrl, tokenUrl = null;
	/**
	 * Static, so all instances share it. updateSettings clears it and sets it again only after the
	 * parsed settings are committed.
	 */
	public static boolean updateDone = true;
	public Map<String, String> settingTypes;
	public Context context;
	public String tokenKey = "phoneDeviceToken";
	public SharedPreferences preferences;
	public boolean multiSettings = true;
	public Class handlerClass, listenerClass = null;
	
	public SettingsManager(Context context) {
		this.context = context;
	}
	
	public boolean isUpdateDone() {
		return updateDone;
	}
	
	public void setHandlerClass(Class handlerClass) { this.handlerClass = handlerClass; }
	
	public void setListenerClass(Class listenerClass) { this.listenerClass = listenerClass; }

	/**
	 * The token is posted only when tokenUrl, phoneKey and tokenKey are all non-null. The handler
	 * step below runs either way.
	 */
	public void sendToken(final Context context, final String token) {
		Log.d(SettingsManager.class.getSimpleName(), "Token: " + token);

		if ((tokenUrl != null) && (phoneKey != null) && (tokenKey != null)) {
			JSONObject obj = new JSONObject();

			try {
				// With org.json, putting a null phoneNumber removes the key, so the body then
				// carries only the token.
				obj.put(phoneKey, phoneNumber);
				obj.put(tokenKey, token);

				// 1 = POST
				StringRequest req = new StringRequest(1, tokenUrl.toString(),
						new Response.Listener<String>() {
							// The reply body is ignored and errors are only logged. Nothing is
							// retried.
							@Override
							public void onResponse(String response) {
							}
						},
						new Response.ErrorListener() {
							public void onErrorResponse(VolleyError error) {
								Log.e(SettingsManager.class.getSimpleName(), "" + error.getLocalizedMessage());
							}
						}) {
					@Override
					public String getBodyContentType() { return "application/json; charset=utf-8"; }
					@Override
					public byte[] getBody() {
						try {
							Log.i(SettingsManager.class.getSimpleName(), "request body: " + obj.toString());
							return obj == null ? null : obj.toString().getBytes("utf-8");
						} catch (UnsupportedEncodingException uee) {
							Log.e(SettingsManager.class.getSimpleName(), "" + uee.getLocalizedMessage());
							return null;
						}
					}

					// The result is the string form of response.statusCode, or "" when response is null.
					@Override
					public Response<String> parseNetworkResponse(NetworkResponse response) {
						String responseString = "";
						if (response != null) {
							responseString = String.valueOf(response.statusCode);
						}
						return Response.success(responseString, HttpHeaderParser.parseCacheHeaders(response));
					}
				};
				( RequestManager.getInstance(context)).addToRequestQueue(req);
			} catch (JSONException je) {
				Log.e(SettingsManager.class.getSimpleName(), "" + je.getLocalizedMessage());
			}
		}

		//execute the settingsHandler task
		if (handlerClass != null) {
			// handlerClass must be a ResettableRunnable with an accessible no-argument
			// constructor. Any other class is skipped, and a failed instantiation is only logged.
			ResettableRunnable handler = null;

			if (ResettableRunnable.class.isAssignableFrom(handlerClass)) {
				try {
					handler = (ResettableRunnable) handlerClass.newInstance();
				} catch (InstantiationException e) {
					Log.e(SettingsManager.class.getSimpleName(), e.getLocalizedMessage());
				} catch (IllegalAccessException e) {
					Log.e(SettingsManager.class.getSimpleName(), e.getLocalizedMessage());
				}
			}

			// A fresh handler gets the context and token, then runs later on the main thread.
			if (handler != null) {
				handler.context = this.context;
				handler.token = token;

				(new Handler(Looper.getMainLooper())).post(handler);
			}
		}
	}
	
	/**
	 * phoneNumber is appended to the URL text with no separator, so settingsUrl must end where the
	 * number belongs. A null settingsUrl or phoneNumber throws here, before any request is queued.
	 */
	public void updateSettings() {
        // Stays false until a response is parsed and committed. A failed request leaves it false.
        updateDone = false;
		// HTTP GET (method 0) of the settings for this phone number
		StringRequest req = new StringRequest(0, settingsUrl.toString().concat(phoneNumber),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						String key = "";
						Object value = new Object();
						// Writes go to the default preferences of context, not to the preferences
						// field.
						SharedPreferences.Editor editor = (PreferenceManager.getDefaultSharedPreferences(context)).edit();
                        Log.v(SettingsManager.class.getSimpleName(), "<updateSettings> response: " + response);

						try {
							JSONArray arr;
							try {
								// A top-level array is used as it is. Each element must be a
								// JSONObject, or the cast below throws and the whole update is
								// dropped.
								arr = new JSONArray(response);
							} catch (JSONException notArray) {
								// not an array: collect the settings objects of a single response object
								arr = new JSONArray();
								try {
									// Sections are applied in the order customerSettings,
									// userSettings, deviceSettings, then the whole response
									// object. A key found in several of them keeps the last value
									// written.
									if (multiSettings) {
										// A section is skipped when it is missing, empty or the
										// text "null". A section that is present but is not an
										// object throws, and the catch below keeps what was
										// already collected.
										if ((new JSONObject(response).has("customerSettings")) && (new JSONObject(response).getString("customerSettings") != null) && !(new JSONObject(response).getString("customerSettings").isEmpty()) && !(new JSONObject(response).getString("customerSettings").equals("null"))) {
											arr.put(new JSONObject(response).getJSONObject("customerSettings"));
										}
										if ((new JSONObject(response).has("userSettings")) && (new JSONObject(response).getString("userSettings") != null) && !(new JSONObject(response).getString("userSettings").isEmpty()) && !(new JSONObject(response).getString("userSettings").equals("null"))) {
											arr.put(new JSONObject(response).getJSONObject("userSettings"));
										}
										if ((new JSONObject(response).has("deviceSettings")) && (new JSONObject(response).getString("deviceSettings") != null) && !(new JSONObject(response).getString("deviceSettings").isEmpty()) && !(new JSONObject(response).getString("deviceSettings").equals("null"))) {
											arr.put(new JSONObject(response).getJSONObject("deviceSettings"));
										}
										arr.put(new JSONObject(response));
									} else {
										arr.put(new JSONObject(response));
									}
								} catch (JSONException je) {
									Log.e(SettingsManager.class.getSimpleName(), "" + je.getLocalizedMessage());
									// With nothing collected, as for a body that is no JSON,
									// nothing is committed and updateDone stays false.
									if (arr.length() == 0) return;
								}
							}
							for (int i = 0; i < arr.length(); i++) {
								JSONObject json = (JSONObject) arr.get(i);
								Log.d(SettingsManager.class.getSimpleName(), "response: " + json);
								Iterator<String> keys = json.keys();
								while (keys.hasNext()) {
									key = keys.next();
									// An error converting one key is logged by the catch at 450.
									// The remaining keys are still applied.
									try {
										//type check, remove nulls and convert
										value = json.get(key);
										Log.d(SettingsManager.class.getSimpleName(), "key: " + key + ", value: " + value);
										// The string "null" becomes "". The typed branches below
										// read that as false or zero.
										if ((value == null) || ("null".equals(value))) {
											value = "";
										}
										Log.d(SettingsManager.class.getSimpleName(), "type: " + SettingType.fromString(settingTypes.get(key)));
										// A key missing from settingTypes, or one with an unknown
										// type name, maps to UNDEF and is not stored.
										switch (SettingType.fromString(settingTypes.get(key))) {
											case BOOLEAN:
												if ("".equals(value)) {
													editor.putBoolean(key, false);
												} else if (value instanceof String) {
													// Only "true", in any case, gives true. Any other
													// string gives false. A value that is neither a
													// String nor a Boolean fails the cast and the key is
													// skipped.
													editor.putBoolean(key, "true".equalsIgnoreCase((String) value));
												} else {
													editor.putBoolean(key, (Boolean) value);
												}
												break;
											case STRING:
												// Integer, Float and Double are stored as their
												// text. Any other non-String value fails the cast
												// and the key is skipped.
												if ((value instanceof Integer) || (value instanceof Float) || (value instanceof Double)) {
													editor.putString(key, value.toString());
												} else {
													editor.putString(key, (String) value);
												}
												break;
											case FLOAT:
												if ("".equals(value)) {
													editor.putFloat(key, 0.0f);
												} else if (value instanceof String) {
													// Strings are parsed, so "2.5" becomes 2.5f. Other
													// numbers, such as 113 or 2.5, are converted to
													// float.
													editor.putFloat(key, Float.parseFloat((String) value));
												} else if (value instanceof Number) {
													editor.putFloat(key, ((Number) value).floatValue());
												}
												break;
											case INT:
												if ("".equals(value)) {
													editor.putInt(key, 0);
												} else if (value instanceof String) {
													// A string that is not a whole number, such as
													// "1.5", throws and the key is skipped.
													editor.putInt(key, Integer.parseInt((String) value));
												} else {
													editor.putInt(key, (Integer) value);
												}
												break;
											case LONG:
												if ("".equals(value)) {
													editor.putLong(key, 0L);
												} else if (value instanceof String) {
													editor.putLong(key, Long.parseLong((String) value));
												} else {
													editor.putLong(key, ((Number) value).longValue());
												}
												break;
										}
									} catch (Throwable t) {
										Log.e(SettingsManager.class.getSimpleName(), "" + t.getLocalizedMessage());
									}
								}
							}

							// The settings are committed before updateDone is set. The finish time
							// in epoch milliseconds goes out in a second commit, so readers may
							// briefly see updateDone true without it.
							editor.commit();
                            updateDone = true;

							//record when the update finished
							editor.putLong("SETTINGS_UPDATE_IS_DONE", (new Date()).getTime());
							editor.commit();
						} catch (ClassCastException cce) {
							Log.e(SettingsManager.class.getSimpleName(), "key: " + key + ", value " + value + "\n" + cce.getLocalizedMessage());
						} catch (JSONException je) {
							Log.e(SettingsManager.class.getSimpleName(), "" + je.getLocalizedMessage());
						} catch (Throwable t) {
                            Log.e(SettingsManager.class.getSimpleName(), "" + t.getLocalizedMessage());
                        }
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failures are only logged. updateDone stays false.
						Log.e(SettingsManager.class.getSimpleName(), "" + error.getLocalizedMessage());
					}
				});
		( RequestManager.getInstance(context)).addToRequestQueue(req);
	}
	
	public void setTokenUrl(Uri url) { tokenUrl = url; }
	
	public void setPhoneNumber(String phone) { phoneNumber = phone; }
	
	/**
	 * Maps each setting key to a type name, which SettingType.fromString matches
	 * case-insensitively.
	 */
	public void setSettingTypes(Map types) { settingTypes = types; }
	
	public void setSettingsUrl(Uri url) { settingsUrl = url; }
	
	public void setPreferences(SharedPreferences p) { preferences = p; }

	public void setContext(Context context) { this.context = context; }

	public void attachActivity(Activity activity) { setContext(activity.getApplicationContext()); }

	/** Registers with the push service, then listens for its messages. */
	public void start() {
		ensureRegistered();
		startListening(context);
	}

	public void initialize() { start(); }
	
}
