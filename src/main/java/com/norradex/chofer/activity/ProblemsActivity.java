/*
 * Shows a troubleshooting menu built from the problems.json asset and runs the diagnostic or
 * repair step behind each entry. onCreate reads the asset, can descend into the submenu named by
 * the node_id extra, filters entries by their ifpref preference, and sends each click either to a
 * new ProblemsActivity (menu) or to one action method. Most actions run an AsyncTask that calls
 * checkConnectionAndUser and then checkUser, stops at the first code that is not CONN_ONLINE or
 * USER_OK, and otherwise makes one server call that yields an int result code. That code usually
 * ends in showResultDialog, which reports it to the server, shows getMessage's text and lets
 * proceed open a follow-up screen. setWorkingState shows the shared progress dialog before each
 * task and hides it after.
 */
package com.norradex.chofer.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.norradex.chofer.R;
import com.norradex.chofer.db.ClientOkDbHelper;
import com.norradex.chofer.db.TripItem;
import com.norradex.chofer.db.TripsDbHelper;
import com.norradex.chofer.helper.AppConstantHost;
import com.norradex.chofer.helper.LogHelper;
import com.norradex.chofer.helper.ProblemBinder;
import com.norradex.chofer.helper.RegisterHelperKt;
import com.norradex.chofer.helper.ServerDirectPost;
import com.norradex.chofer.helper.ServerPost;
import com.norradex.chofer.helper.SignatureHelper;
import com.norradex.chofer.helper.TripHelper;
import com.norradex.chofer.helper.UpgradeHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AppCompatActivity so that getSupportActionBar and the androidx AlertDialog builder used
 * by every action are available.
 */
public class ProblemsActivity extends AppCompatActivity {
	private static final String TAG = "ProblemsActivity";
	/**
	 * Intent extra with the id of the top-level problems.json entry whose items this instance
	 * lists; it is absent on the first screen, which then lists the top level.
	 */
	private static final String EXTRA_NODE_ID = "node_id";

	/**
	 * Keys shared by the JSON entries in problems.json and the row maps handed to ProblemBinder;
	 * KEY_IFPREF is only read from the JSON and never copied into a row map.
	 */
	static final String KEY_ID = "id";
	static final String KEY_TITLE = "title";
	static final String KEY_DESCRIPTION = "description";
	static final String KEY_ICON = "icon";
	static final String KEY_TYPE = "type";
	static final String KEY_IFPREF = "ifpref";
	/**
	 * Values of an entry's type field: menu opens a nested ProblemsActivity, action runs one of
	 * the ACTION_ handlers, and any other type does nothing when clicked.
	 */
	private static final String TYPE_MENU = "menu";
	private static final String TYPE_ACTION = "action";
	/**
	 * Entry ids matched by the click listener; the same string is passed as the problem field to
	 * registerProblemSolution, so renaming one changes both the menu match and what the server
	 * records.
	 */
	private static final String ACTION_ONGOING_UNAVAILABLE = "ongoing_unavailable";
	private static final String ACTION_ONGOING_ANNOYING_NOTIF = "ongoing_annoying_notif";
	private static final String ACTION_WEBAPP_LOADING = "webapp_loading";
	private static final String ACTION_ONGOING_MISSING_NOTIF = "ongoing_missing_notif";
	private static final String ACTION_WEBAPP_LOGIN = "webapp_login";
	private static final String ACTION_SCHEDULE_MISSING_NOTIF = "schedule_missing_notif";
	private static final String ACTION_SIGN_ERROR = "sign_error";
	private static final String ACTION_SIGN_SEND = "sign_send";
	private static final String ACTION_CLOSING_ERROR = "closing_error";
	private static final String ACTION_MISSING_PHOTO = "missing_photo";
	private static final String ACTION_TICKET = "ticket";
	private static final String ACTION_REINITIALIZE = "reinitialize";
	private static final String ACTION_DISPOSITION_CLOSED = "disposition_closed";
	private static final String ACTION_ONGOING_RESTORE = "ongoing_restore";

	/**
	 * Result codes from the checks and server calls. getMessage turns them into user text,
	 * getResultString into log names and proceed into navigation, and the number itself is sent as
	 * solution_code. CONN_ONLINE and USER_OK mark a passed check and are not handed to
	 * showResultDialog by the callers here, because each caller stops only on a different code.
	 * TICKET_CREATED, ANNOYING_NOTIF and REINITIALIZE_APP go straight to registerProblemSolution
	 * and have no text in getMessage.
	 */
	private static final int UNKNOWN_ERROR = 1;
	private static final int CONN_DISCONNECTED = 2;
	private static final int CONN_OFFLINE_WIFI = 3;
	private static final int CONN_OFFLINE_MOBILE = 4;
	private static final int CONN_KARBOOKING_OFFLINE = 5;
	private static final int CONN_ONLINE = 6;
	private static final int USER_DEVICE_KO = 7;
	private static final int USER_INACTIVE = 8;
	private static final int USER_TOKEN_KO = 9;
	private static final int USER_LOGIN_KO = 10;
	private static final int USER_KO = 11;
	private static final int USER_OK = 12;
	private static final int ONGOING_AVAILABLE = 13;
	private static final int ONGOING_NONE = 14;
	private static final int ONGOING_STARTED = 15;
	private static final int RESTART_WEBAPP = 16;
	private static final int WEBAPP_RELOGIN_OK = 17;
	private static final int WEBAPP_RELOGIN_KO = 18;
	private static final int TICKET_CREATED = 19;
	private static final int ONGOING_CLOSED_OK = 20;
	private static final int ANNOYING_NOTIF = 21;
	private static final int REINITIALIZE_APP = 22;
	private static final int RECOVER_HAS_ONGOING = 23;
	private static final int RECOVER_NOT_FOUND = 24;
	private static final int RECOVER_WRONG_DRIVER = 25;
	private static final int RECOVER_DELETED = 26;
	private static final int RECOVER_NOT_CLOSED = 27;
	private static final int RECOVER_CLOSED_AND_CHECKED = 28;
	private static final int RECOVER_CLOSED_TIME = 29;
	private static final int RECOVER_STARTED = 30;
	private static final int CLOSING_HAS_ONGOING = 31;
	private static final int ALERTS_0_AFTER_INIT = 32;
	private static final int ALERTS_ALL_RECEIVED = 33;
	private static final int ALERTS_NOT_RECEIVED = 34;
	private static final int SIGN_ONGOING = 35;
	private static final int JSON_PARSE_ERROR = 36;
	private static final int UNSIGNED_TRIPS_OK = 37;
	private static final int UNSIGNED_TRIPS_EMPTY = 38;
	private static final int SIGN_FROM_SERVER = 39;
	private static final int TRIP_CHECKED = 40;
	private static final int UPLOAD_PHOTO = 41;
	private static final int SIGNED_TRIP_SENT = 42;
	private static final int SIGNED_TRIPS_EMPTY = 43;

	/**
	 * Rows are stored in ListView order, so the click listener can index problemsDataCollection
	 * with the clicked position.
	 */
	ListView list;
	List<HashMap<String, String>> problemsDataCollection;
	/**
	 * Trip number accepted by actionMissingPhoto. It is parsed in that action's background task
	 * and later sent to CameraActivity by proceed when the result is UPLOAD_PHOTO.
	 */
	private long mTripId;
	/**
	 * Holds only the most recent dialog from setWorkingState(true), and stays null until the first
	 * task starts.
	 */
	private ProgressDialog mDialog = null;

	/**
	 * Builds the rows from problems.json and wires up clicks. With a node_id extra, the loop swaps
	 * data for the items array of the top-level entry whose id matches; only top-level entries are
	 * searched. If none matches, items is still data and the top level is shown again. A
	 * JSONException anywhere in the build is logged, and the list is left without an adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_problems);
		// Shows the up arrow that onOptionsItemSelected treats as a back press.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent = getIntent();
		String node = intent.getStringExtra(EXTRA_NODE_ID);

		problemsDataCollection = new ArrayList<>();
		try {
			JSONArray data = new JSONArray(loadJSONFromAsset());
			JSONObject jsonData;
			if (node != null) {
				JSONArray items = data;
				// The loop does not break on a match, so with duplicate ids the last matching
				// entry's items are used.
				for (int i = 0; i < data.length(); i++) {
					jsonData = (JSONObject) data.get(i);
					if (jsonData.getString(KEY_ID).equals(node))
						items = jsonData.getJSONArray("items");
				}
				data = items;
			}

			for (int i = 0; i < data.length(); i++) {
				jsonData = (JSONObject) data.get(i);
				// An entry with ifpref is kept only if the boolean preference it names is true
				// (default false); an entry without ifpref is always kept. For example, an entry
				// with ifpref photo_enabled appears only after that preference becomes true.
				boolean addItem = jsonData.has(KEY_IFPREF) ? prefs.getBoolean(jsonData.getString(KEY_IFPREF), false) : true;
				if (addItem) {
					HashMap<String, String> map = new HashMap<>();
					map.put(KEY_ID, jsonData.getString(KEY_ID));
					map.put(KEY_TITLE, jsonData.getString(KEY_TITLE));
					map.put(KEY_DESCRIPTION, jsonData.getString(KEY_DESCRIPTION));
					map.put(KEY_ICON, jsonData.getString(KEY_ICON));
					map.put(KEY_TYPE, jsonData.getString(KEY_TYPE));
					problemsDataCollection.add(map);
				}
			}

			ProblemBinder adapter = new ProblemBinder(this, problemsDataCollection);
			list = findViewById(R.id.list);
			list.setAdapter(adapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "ACTION", problemsDataCollection.get(position).get(KEY_ID));
					// A menu row starts another instance of this activity on top of the current
					// one, with the row id as node_id, so back returns to the parent level.
					if (problemsDataCollection.get(position).get(KEY_TYPE).equals(TYPE_MENU)) {
						Intent intent = new Intent();
						intent.setClass(ProblemsActivity.this, ProblemsActivity.class);
						intent.putExtra(EXTRA_NODE_ID, problemsDataCollection.get(position).get(KEY_ID));
						startActivity(intent);

					} else if (problemsDataCollection.get(position).get(KEY_TYPE).equals(TYPE_ACTION)) {
						// Action ids are compared one by one; an action row whose id has no branch
						// here is logged above and otherwise ignored.
						if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_ONGOING_UNAVAILABLE)) {
							actionOngoingUnavailable();

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_WEBAPP_LOADING)) {
							actionWebappLoading();

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_WEBAPP_LOGIN)) {
							actionWebappRelogin();

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_CLOSING_ERROR)) {
							actionStopOngoingTrips();

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_ONGOING_ANNOYING_NOTIF)) {
							actionAnnoyingNotif();

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_TICKET)) {
							actionCreateTicket();

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_REINITIALIZE)) {
							actionReinitialize();

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_DISPOSITION_CLOSED)) {
							// One recovery flow serves both ids; the boolean picks the action name
							// reported with the result and the disposition flag sent to the
							// server.
							actionRestoreOngoingClosed(true);

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_ONGOING_RESTORE)) {
							actionRestoreOngoingClosed(false);

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_ONGOING_MISSING_NOTIF)) {
							// Both missing-notification ids share one handler; the id decides
							// which server action and which received-list preference
							// controlAlertsReceived sends.
							actionControlAlertReceived(ACTION_ONGOING_MISSING_NOTIF);

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_SCHEDULE_MISSING_NOTIF)) {
							actionControlAlertReceived(ACTION_SCHEDULE_MISSING_NOTIF);

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_SIGN_ERROR)) {
							actionSignTrip();

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_SIGN_SEND)) {
							actionSendSignature();

						} else if (problemsDataCollection.get(position).get(KEY_ID).equals(ACTION_MISSING_PHOTO)) {
							actionMissingPhoto();
						}
					}
				}
			});
		} catch (JSONException e) {
			LogHelper.getInstance(this).logError(TAG, "onCreate", e);
		}
		LogHelper.getInstance(this).logInfo(TAG, "onCreate", "finished");
	}

	/**
	 * The up arrow behaves like the back button, going back to the previous menu level or leaving
	 * the problems screens.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return (true);
		}
		return (super.onOptionsItemSelected(item));
	}

	/**
	 * If the local database holds an open trip, the driver chooses between reopening it
	 * (ONGOING_AVAILABLE, which proceed turns into NewTripActivity) and closing trips through
	 * actionCloseAllTrips. Without an open trip, a background task runs both checks and then asks
	 * the server for an ongoing trip to restore.
	 */
	private void actionOngoingUnavailable() {
		// check open trip
		TripsDbHelper tripsDbHelper = new TripsDbHelper(this);
		TripItem trip = tripsDbHelper.getOpen();
		if (trip != null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.problemsTitle)
					.setMessage(R.string.prblm_ask_open_ongoing_trip)
					.setCancelable(false)
					.setPositiveButton(R.string.open_trip, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showResultDialog(ACTION_ONGOING_UNAVAILABLE, ONGOING_AVAILABLE);
						}
					})
					.setNegativeButton(R.string.close_trip, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							actionCloseAllTrips();
						}
					})
					.show();

		} else {
			// ask for ongoing trip
			@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> actionAsk = new AsyncTask<Void, Void, Integer>() {
				@Override
				protected void onPreExecute() {
					setWorkingState(true);
				}

				@Override
				protected Integer doInBackground(Void... voids) {
					// The checks run in this order so the most basic failure is reported first:
					// with no network, the credentials are never checked, and checkUser runs only
					// when the connection is CONN_ONLINE.
					int error = checkConnectionAndUser(ProblemsActivity.this);
					if (error != CONN_ONLINE)
						return error;

					error = checkUser(ProblemsActivity.this);
					if (error != USER_OK)
						return error;

					// displayAll true is forwarded to TripHelper.startTrip. The result is
					// ONGOING_STARTED once the trip has been started locally, ONGOING_NONE, or
					// UNKNOWN_ERROR when the call fails.
					return startTripIfOngoing(ProblemsActivity.this, true);
				}

				@Override
				protected void onPostExecute(Integer result) {
					setWorkingState(false);
					showResultDialog(ACTION_ONGOING_UNAVAILABLE, result);
				}
			};
			actionAsk.execute();
		}
	}

	/**
	 * Makes no server request beyond the two checks. When both pass, RESTART_WEBAPP makes proceed
	 * restart WebappActivity after the driver presses OK.
	 */
	private void actionWebappLoading() {
		@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> taskLoading = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				setWorkingState(true);
			}

			@Override
			protected Integer doInBackground(Void... voids) {
				int error = checkConnectionAndUser(ProblemsActivity.this);
				if (error != CONN_ONLINE)
					return error;

				error = checkUser(ProblemsActivity.this);
				if (error != USER_OK)
					return error;

				return RESTART_WEBAPP;
			}

			@Override
			protected void onPostExecute(Integer result) {
				setWorkingState(false);
				showResultDialog(ACTION_WEBAPP_LOADING, result);
			}
		};
		taskLoading.execute();
	}

	/**
	 * Checks connection and user, then decides from the login_error_counter preference whether a
	 * ticket is needed. Every path reports its code under ACTION_WEBAPP_LOGIN.
	 */
	private void actionWebappRelogin() {
		@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> taskWebapp = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				setWorkingState(true);
			}

			@Override
			protected Integer doInBackground(Void... voids) {
				int error = checkConnectionAndUser(ProblemsActivity.this);
				if (error != CONN_ONLINE)
					return error;

				error = checkUser(ProblemsActivity.this);
				if (error != USER_OK)
					return error;

				// check login error counter
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProblemsActivity.this);
				// A counter of 0, also the default when unset, gives WEBAPP_RELOGIN_OK. Any other
				// value, for example 3, files a ticket whose comment is the relogin title followed
				// by ": 3", resets the counter to 0 and returns WEBAPP_RELOGIN_KO.
				int loginErrorCounter = prefs.getInt("login_error_counter", 0);
				if (loginErrorCounter == 0) {
					return WEBAPP_RELOGIN_OK;
				} else {
					createTicket(ProblemsActivity.this, getString(R.string.prblm_webapp_relogin_ticket_title), getString(R.string.prblm_webapp_relogin_ticket_title) + ": " + loginErrorCounter);
					// Because of the reset, running this action again straight away gives
					// WEBAPP_RELOGIN_OK unless the counter changes in between.
					prefs.edit().putInt("login_error_counter", 0).apply();
					return WEBAPP_RELOGIN_KO;
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				setWorkingState(false);
				showResultDialog(ACTION_WEBAPP_LOGIN, result);
			}
		};
		taskWebapp.execute();
	}

	/**
	 * action is final so the task can use it; it chooses the server request type and is also the
	 * problem name passed to showResultDialog.
	 */
	private void actionControlAlertReceived(final String action) {
		@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> taskControlAlerts = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				setWorkingState(true);
			}

			@Override
			protected Integer doInBackground(Void... voids) {
				int error = checkConnectionAndUser(ProblemsActivity.this);
				if (error != CONN_ONLINE)
					return error;

				error = checkUser(ProblemsActivity.this);
				if (error != USER_OK)
					return error;

				return controlAlertsReceived(ProblemsActivity.this, action);
			}

			@Override
			protected void onPostExecute(Integer result) {
				setWorkingState(false);
				showResultDialog(action, result);
			}
		};
		taskControlAlerts.execute();
	}

	/**
	 * With a locally open trip, the positive button reports CLOSING_HAS_ONGOING, which proceed
	 * turns into reopening NewTripActivity, and the negative button goes on to close trips.
	 * Without one, the closing flow starts directly.
	 */
	private void actionStopOngoingTrips() {
		// check if has an open not saved trip
		TripsDbHelper tripsDbHelper = new TripsDbHelper(this);
		TripItem trip = tripsDbHelper.getOpen();
		if (trip != null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.problemsTitle)
					.setMessage(R.string.prblm_ask_close_ongoing_trip)
					.setCancelable(false)
					.setPositiveButton(R.string.open_trip, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionStopOngoingTrips", "open trip");
							showResultDialog(ACTION_CLOSING_ERROR, CLOSING_HAS_ONGOING);
						}
					})
					.setNegativeButton(R.string.close_trip, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionStopOngoingTrips", "close trip");
							actionCloseAllTrips();
						}
					})
					.show();

		} else {
			// ask for ongoing trips
			actionCloseAllTrips();
		}
	}

	/**
	 * Three chained AsyncTasks: the checks, then a count of the server's ongoing trips, then,
	 * after the driver confirms, the close request. Each stage starts from the previous stage's
	 * onPostExecute, so they never overlap.
	 */
	private void actionCloseAllTrips() {
		@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> action = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				setWorkingState(true);
			}

			@Override
			protected Integer doInBackground(Void... voids) {
				int error = checkConnectionAndUser(ProblemsActivity.this);
				if (error != CONN_ONLINE)
					return error;

				error = checkUser(ProblemsActivity.this);
				return error;
			}

			@Override
			protected void onPostExecute(Integer result) {

				// The progress dialog stays up through this stage and the count request. It is
				// dismissed here only on failure, or else in the count task's onPostExecute,
				// because that task has no onPreExecute of its own.
				if (result != USER_OK) {
					setWorkingState(false);
					showResultDialog(ACTION_CLOSING_ERROR, result);
					return;

				} else {
					// ask for ongoing trips
					@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> actionAsk = new AsyncTask<Void, Void, Integer>() {
						@Override
						protected Integer doInBackground(Void... voids) {
							// getOngoingTrips returns the server's count, or -1 when the call
							// fails.
							return getOngoingTrips(ProblemsActivity.this);
						}

						@Override
						protected void onPostExecute(Integer result) {
							setWorkingState(false);
							// For example, -1 shows UNKNOWN_ERROR and 0 shows ONGOING_NONE. A
							// count of 1 asks with the singular message, and a count of 3 asks
							// with the plural message formatted with 3.
							if (result <= 0) {
								showResultDialog(ACTION_CLOSING_ERROR, result == 0 ? ONGOING_NONE : UNKNOWN_ERROR);

							} else {
								new AlertDialog.Builder(ProblemsActivity.this)
										.setTitle(R.string.problemsTitle)
										.setMessage(getString(result == 1 ? R.string.prblm_ongoing_close_one : R.string.prblm_ongoing_close_many, result))
										.setCancelable(false)
										.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionCloseAllTrips", "close all");
												@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> actionClose = new AsyncTask<Void, Void, Integer>() {
													@Override
													protected void onPreExecute() {
														setWorkingState(true);
													}

													@Override
													protected Integer doInBackground(Void... voids) {
														return closeOngoingTrips(ProblemsActivity.this);
													}

													@Override
													protected void onPostExecute(Integer result2) {
														setWorkingState(false);
														// The local trip is stopped and any running
														// NewTripActivity finished only after the server
														// confirms the close; on UNKNOWN_ERROR the local
														// state is left as it was.
														if (result2 == ONGOING_CLOSED_OK) {
															// if new trip start activity is running, stop the current trip
															TripHelper.stopTrip(ProblemsActivity.this, 0);
															NewTripActivity.finishIfRunning();
														}
														showResultDialog(ACTION_CLOSING_ERROR, result2);
													}
												};
												actionClose.execute();
											}
										})
										.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionCloseAllTrips", "do not close");
											}
										})
										.show();
							}
						}
					};
					actionAsk.execute();
				}
			}
		};
		action.execute();
	}

	/**
	 * Toggles the controls_tripid_for_notif_sound preference. Its current value (default false)
	 * picks the question. Yes saves the inverse through UpgradeHelper.savePrefInServer, shows the
	 * matching toast and records the change with ANNOYING_NOTIF. value is final, so the click uses
	 * the value read when the dialog opened.
	 */
	private void actionAnnoyingNotif() {
		// ask for changing the preference
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ProblemsActivity.this);
		final boolean value = prefs.getBoolean("controls_tripid_for_notif_sound", false);
		int message;
		if (value)
			message = R.string.prblm_controls_tripid_for_notif_disable;
		else
			message = R.string.prblm_controls_tripid_for_notif_enable;
		new AlertDialog.Builder(this)
				.setTitle(R.string.problemsTitle)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionAnnoyingNotif", "enable");
						UpgradeHelper.savePrefInServer(ProblemsActivity.this, prefs, "controls_tripid_for_notif_sound", !value);
						Toast.makeText(getApplicationContext(),
								value ? R.string.prblm_controls_tripid_for_notif_disabled : R.string.prblm_controls_tripid_for_notif_enabled,
								Toast.LENGTH_LONG).show();
						// The solution text is "New Value: " followed by the saved boolean, for
						// example "New Value: true" when the preference was false.
						registerProblemSolution(ProblemsActivity.this, ACTION_ONGOING_ANNOYING_NOTIF, ANNOYING_NOTIF, "New Value: " + !value);
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionAnnoyingNotif", "do not enable");
					}
				})
				.show();
	}

	/**
	 * Collects free text with the prblm_send_ticket layout. OK records it as TICKET_CREATED and
	 * files a ticket under the unlisted-problem title; both posts run on their own threads, and
	 * the toast appears without waiting for either.
	 */
	private void actionCreateTicket() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(inflater.inflate(R.layout.prblm_send_ticket, null))
				.setTitle(R.string.enter_ticket_title)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// The EditText is looked up on the dialog when OK is pressed, because the
						// inflated view is not kept anywhere else.
						Dialog d = (Dialog) dialog;
						final EditText comments = d.findViewById(R.id.comments);
						String comm = comments.getText().toString();
						LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionCreateTicket", comm);
						// register in server
						registerProblemSolution(ProblemsActivity.this, ACTION_TICKET, TICKET_CREATED, comm);
						// create ticket
						createTicket(ProblemsActivity.this, getString(R.string.prblm_unlisted_ticket_title), comm);
						Toast.makeText(getApplicationContext(), R.string.ticket_created, Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(R.string.enter_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionCreateTicket", "do not create");
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Asks for confirmation before reinitializeApp, which calls RegisterHelperKt.unregister and
	 * then opens the login screen with the saved credentials.
	 */
	private void actionReinitialize() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.problemsTitle)
				.setMessage(R.string.prblm_reinitialize_confirm)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionReinitialize", "reinitialize");
						reinitializeApp();
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionReinitialize", "do not reinitialize");
					}
				})
				.show();
	}

	/**
	 * Recovers a closed trip by its number. A locally open trip stops the flow with
	 * RECOVER_HAS_ONGOING before any dialog. Otherwise the entered number goes to startClosedTrip
	 * after the two checks, with isDisposition as the disposition flag.
	 */
	private void actionRestoreOngoingClosed(boolean isDisposition) {
		final String action;
		if (isDisposition)
			action = ACTION_DISPOSITION_CLOSED;
		else
			action = ACTION_ONGOING_RESTORE;

		// check if has an open trip
		TripsDbHelper tripsDbHelper = new TripsDbHelper(this);
		TripItem trip = tripsDbHelper.getOpen();
		if (trip != null) {
			showResultDialog(action, RECOVER_HAS_ONGOING);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(inflater.inflate(R.layout.prblm_trip_number_recover, null))
				.setTitle(R.string.recover_trip_title)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Dialog d = (Dialog) dialog;
						final EditText tripText = d.findViewById(R.id.trip);
						// The text is not checked on the device; an empty or non-numeric entry is
						// sent to the server as typed, and the server's reason decides the result
						// code.
						final String number = tripText.getText().toString();

						LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionRestoreOngoingClosed", "trip: " + number);
						@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> taskRecover = new AsyncTask<Void, Void, Integer>() {
							@Override
							protected void onPreExecute() {
								setWorkingState(true);
							}

							@Override
							protected Integer doInBackground(Void... voids) {
								int resultCode = checkConnectionAndUser(ProblemsActivity.this);
								if (resultCode != CONN_ONLINE)
									return resultCode;

								resultCode = checkUser(ProblemsActivity.this);
								if (resultCode != USER_OK)
									return resultCode;

								return startClosedTrip(ProblemsActivity.this, number, isDisposition);
							}

							@Override
							protected void onPostExecute(Integer result) {
								setWorkingState(false);
								showResultDialog(action, result);
							}
						};
						taskRecover.execute();
					}
				})
				.setNegativeButton(R.string.enter_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionRestoreOngoingClosed", "do not recover");
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * With a locally open trip, the driver can sign that trip or pick another unsigned trip from
	 * the server. Re-signing a trip that ClientOkDbHelper already reports as signed needs a second
	 * Yes, which calls signTrip(id, false) before SIGN_ONGOING opens ConfirmClientActivity.
	 * Without an open trip, the server list is shown straight away.
	 */
	private void actionSignTrip() {
		// check if has an open trip
		final TripsDbHelper tripsDbHelper = new TripsDbHelper(this);
		final TripItem openTrip = tripsDbHelper.getOpen();
		if (openTrip != null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.problemsTitle)
					.setMessage(getString(R.string.prblm_ask_sign_ongoing_trip, openTrip.getTripId() + " - " + openTrip.getRequestTime().substring(0, 5) + " - " + openTrip.getClient()))
					.setCancelable(false)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionSignTrip", "sign ongoing trip");
							ClientOkDbHelper dbHelper = new ClientOkDbHelper(ProblemsActivity.this);
							if (dbHelper.isSigned(openTrip.getTripId())) {
								new AlertDialog.Builder(ProblemsActivity.this)
										.setTitle(R.string.problemsTitle)
										.setMessage(R.string.prblm_ask_re_sign_ongoing_trip)
										.setCancelable(false)
										.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionRestoreOngoingClosed", "sign already signed trip");
												ClientOkDbHelper dbHelper = new ClientOkDbHelper(ProblemsActivity.this);
												// verify again (maybe if has been signed while dialog was open)
												if (dbHelper.isSigned(openTrip.getTripId())) {
													dbHelper.signTrip(openTrip.getTripId(), false);
													showResultDialog(ACTION_SIGN_ERROR, SIGN_ONGOING);
												}
											}
										})
										.setNegativeButton(R.string.no, null)
										.show();

							} else {
								// new sign
								showResultDialog(ACTION_SIGN_ERROR, SIGN_ONGOING);
							}
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionRestoreOngoingClosed", "select unsigned trip");
							selectUnsignedTrip();
						}
					})
					.show();

		} else {
			// ask for unsigned trip (CLOSED or OPEN)
			LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionRestoreOngoingClosed", "select unsigned trip");
			selectUnsignedTrip();
		}
	}

	/**
	 * Lists the files that SignatureActivity.SignatureFilter accepts in the app's files directory,
	 * oldest first, and sends the chosen name through sendSignatureToServer. The builder is always
	 * prepared but shown only when at least one file exists; otherwise SIGNED_TRIPS_EMPTY is
	 * reported.
	 */
	private void actionSendSignature() {
		// check if there is a signature created
		File dir = getFilesDir();
		final File[] files = dir.listFiles(new SignatureActivity.SignatureFilter());
		// sort files by modification time, oldest first
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(Long.valueOf(b.lastModified()));
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.prblm_select_signed_trip);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
		for (int i = 0; i < files.length; i++) {
			arrayAdapter.add(files[i].getName());
		}

		builder.setNegativeButton(R.string.enter_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionSendSignature", "cancel");
				dialog.dismiss();
			}
		});

		builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the row index; it matches the files index because the adapter was
				// filled from files in the same sorted order.
				LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionSendSignature", "send " + files[which].getName());
				// send signature
				sendSignatureToServer(ProblemsActivity.this, files[which].getName());
			}
		});

		if (files.length > 0) {
			builder.show();

		} else {
			showResultDialog(ACTION_SIGN_SEND, SIGNED_TRIPS_EMPTY);
		}
	}

	/**
	 * Checks a closed trip number with the server. TRIP_CHECKED becomes UPLOAD_PHOTO after the
	 * number is stored in mTripId, and proceed then opens CameraActivity with that id and
	 * photo_send_immediate true.
	 */
	private void actionMissingPhoto() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Get the layout inflater
		LayoutInflater inflater = getLayoutInflater();
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder.setView(inflater.inflate(R.layout.prblm_trip_number_photo, null))
				.setTitle(R.string.add_photo_title)
				.setCancelable(false)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Dialog d = (Dialog) dialog;
						final EditText tripText = d.findViewById(R.id.trip);
						final String number = tripText.getText().toString();
						LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionMissingPhoto", "trip: " + number);
						@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> taskPhoto = new AsyncTask<Void, Void, Integer>() {
							@Override
							protected void onPreExecute() {
								setWorkingState(true);
							}

							@Override
							protected Integer doInBackground(Void... voids) {
								int resultCode = checkConnectionAndUser(ProblemsActivity.this);
								if (resultCode != CONN_ONLINE)
									return resultCode;

								resultCode = checkUser(ProblemsActivity.this);
								if (resultCode != USER_OK)
									return resultCode;

								resultCode = checkClosedTrip(ProblemsActivity.this, number);
								if (resultCode == TRIP_CHECKED) {
									// mTripId is written on the background thread and read on the
									// UI thread only after the driver presses OK in the result
									// dialog.
									mTripId = Long.parseLong(number);
									return UPLOAD_PHOTO;
								}

								return resultCode;
							}

							@Override
							protected void onPostExecute(Integer result) {
								setWorkingState(false);
								showResultDialog(ACTION_MISSING_PHOTO, result);
							}
						};
						taskPhoto.execute();
					}
				})
				.setNegativeButton(R.string.enter_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogHelper.getInstance(ProblemsActivity.this).logInfo(TAG, "actionMissingPhoto", "action cancelled");
					}
				});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Classifies connectivity from the cheapest step to the costliest: CONN_DISCONNECTED with no
	 * active network, then an internet probe (CONN_OFFLINE_WIFI or CONN_OFFLINE_MOBILE by network
	 * type), then pingKarbooking (CONN_KARBOOKING_OFFLINE on failure). CONN_ONLINE is returned
	 * only when all three pass. It does blocking network I/O, so callers run it inside
	 * doInBackground; credentials are checked separately by checkUser.
	 */
	private int checkConnectionAndUser(Context context) {
		// check internet connection
		int error = CONN_DISCONNECTED;
		if (isConnected(context)) {
			if (!isOnline()) {
				if (isConnectedToWifi(context))
					error = CONN_OFFLINE_WIFI;
				else
					error = CONN_OFFLINE_MOBILE;
			} else {
				// check karbooking connection
				if (!pingKarbooking()) {
					error = CONN_KARBOOKING_OFFLINE;
				} else {
					error = CONN_ONLINE;
				}
			}
		}

		LogHelper.getInstance(this).logInfo(TAG, "checkConnectionAndUser", getResultString(error));
		return error;
	}

	/**
	 * A network that is still connecting counts as connected, so the decision is left to the
	 * probes that follow.
	 */
	private boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * Any active network other than Wi-Fi returns false, so checkConnectionAndUser reports every
	 * non-Wi-Fi offline case as CONN_OFFLINE_MOBILE.
	 */
	private boolean isConnectedToWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * Probes the address in the online_check_url preference, or a built-in default when it is
	 * unset. The device counts as online only on HTTP 204 with a zero content length; a 200 page
	 * or any other status gives false. Connect and read each time out after 1500 ms, and any
	 * IOException is logged and gives false.
	 */
	private boolean isOnline() {
		try {
			String checkUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("online_check_url", "https://clients3.google.com/generate_204");
			HttpURLConnection urlc = (HttpURLConnection) (new URL(checkUrl).openConnection());
			urlc.setRequestProperty("User-Agent", "Android");
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(1500);
			urlc.setReadTimeout(1500);
			urlc.connect();
			boolean online = (urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && urlc.getContentLength() == 0);
			urlc.disconnect();
			return online;
		} catch (IOException e) {
			LogHelper.getInstance(this).logError(TAG, "isOnline", e);
		}
		return false;
	}

	/**
	 * Posts an empty parameter map to location/ping and returns the success flag. A null response,
	 * a missing flag, or any JSON or IO error gives false.
	 */
	private boolean pingKarbooking() {
		boolean exists = false;
		// call server
		try {
			HashMap params = new HashMap();
			JSONObject json = ServerDirectPost.performPost(AppConstantHost.getHost(this, "location/ping"), params, this);
			if (json != null) {
				exists = json.getBoolean("success");
			}

		} catch (JSONException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		} catch (IOException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		}
		return exists;
	}

	/**
	 * Sends the stored credentials to location/check-user and turns the first false flag, in the
	 * order active, login_ok, device_ok, token_ok, into a code. For example, active and login_ok
	 * true with device_ok false gives USER_DEVICE_KO even if token_ok is also false. A null
	 * response, or any exception including a missing flag, leaves USER_KO.
	 */
	private int checkUser(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int error = USER_KO;

		// call server
		try {
			HashMap params = new HashMap();
			// Unset preferences are sent as "0" for user and as empty strings for the other
			// fields.
			params.put("user", String.valueOf(prefs.getInt("user", 0)));
			params.put("username", prefs.getString("username", ""));
			params.put("password", prefs.getString("password", ""));
			params.put("token", prefs.getString("token", ""));
			params.put("device_id", prefs.getString("device_id", ""));
			JSONObject json = ServerDirectPost.performPost(AppConstantHost.getHost(this, "location/check-user"), params, context);
			if (json != null) {
				if (!json.getBoolean("active"))
					error = USER_INACTIVE;

				else if (!json.getBoolean("login_ok"))
					error = USER_LOGIN_KO;

				else if (!json.getBoolean("device_ok"))
					error = USER_DEVICE_KO;

				else if (!json.getBoolean("token_ok"))
					error = USER_TOKEN_KO;

				else
					error = USER_OK;
			}

		} catch (JSONException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		} catch (IOException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		}

		LogHelper.getInstance(this).logInfo(TAG, "checkUser", getResultString(error));
		return error;
	}

	/**
	 * Public and static, so it needs only a ContextWrapper and no activity instance. When the
	 * response says ongoing, the trip, params, route and both price lists go to
	 * TripHelper.startTrip with displayAll. All five fields are read before that call, so a
	 * missing field throws first, no trip is started, and the result stays UNKNOWN_ERROR.
	 */
	public static int startTripIfOngoing(ContextWrapper cont, boolean displayAll) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
		int resultCode = UNKNOWN_ERROR;
		// call server
		try {
			HashMap params = new HashMap();
			params.put("user", String.valueOf(prefs.getInt("user", 0)));
			// call server for ongoing trip
			JSONObject json = ServerDirectPost.performPost(AppConstantHost.getHost(cont, "location/check-send-ongoing-trip"), params, cont);
			if (json != null) {
				if (!json.getBoolean("ongoing")) {
					resultCode = ONGOING_NONE;

				} else {
					TripHelper.startTrip(cont, json.getString("trip_obj"), json.getString("params_obj"), json.getString("route_obj"),
										 json.getString("price_list"), json.getString("price_list2"), displayAll);
					resultCode = ONGOING_STARTED;
				}
			}

		} catch (JSONException e) {
			LogHelper.getInstance(cont).logError(TAG, "onHandleIntent", e);
		} catch (IOException e) {
			LogHelper.getInstance(cont).logError(TAG, "onHandleIntent", e);
		}
		LogHelper.getInstance(cont).logInfo(TAG, "startTripIfOngoing", getResultString(resultCode));
		return resultCode;
	}

	/**
	 * Fire-and-forget: the post runs on a new thread, so callers get no result. The ticket carries
	 * the user id, title, comments, and the stored username and password, which are read when the
	 * thread runs.
	 */
	private void createTicket(final Context context, String subject, String comments) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final HashMap params = new HashMap();
				params.put("user", String.valueOf(prefs.getInt("user", 0)));
				params.put("title", subject);
				params.put("comments", comments);
				params.put("username", prefs.getString("username", ""));
				params.put("password", prefs.getString("password", ""));
				// call server
				ServerPost.post(context, AppConstantHost.getHost(context, "location/create-ticket"), params);
			}
		}).start();
	}

	/**
	 * The count decides what actionCloseAllTrips does next: ONGOING_NONE, UNKNOWN_ERROR, or the
	 * singular or plural close prompt.
	 */
	private int getOngoingTrips(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int ongoing = -1; // no count when the call fails
		// call server
		try {
			HashMap params = new HashMap();
			params.put("user", String.valueOf(prefs.getInt("user", 0)));
			JSONObject json = ServerDirectPost.performPost(AppConstantHost.getHost(this, "location/get-ongoing-trips"), params, context);
			if (json != null) {
				ongoing = json.getInt("ongoing");
			}

		} catch (JSONException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		} catch (IOException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		}
		return ongoing;
	}

	/**
	 * Returns ONGOING_CLOSED_OK only when the server answers success true; a false flag, a null
	 * response or any error all give UNKNOWN_ERROR.
	 */
	private int closeOngoingTrips(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int resultCode = UNKNOWN_ERROR;

		// call server
		try {
			HashMap params = new HashMap();
			params.put("user", String.valueOf(prefs.getInt("user", 0)));
			JSONObject json = ServerDirectPost.performPost(AppConstantHost.getHost(this, "location/close-ongoing-trips"), params, context);
			if (json != null) {
				if (json.getBoolean("success"))
					resultCode = ONGOING_CLOSED_OK;
			}

		} catch (JSONException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		} catch (IOException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		}
		return resultCode;
	}

	/**
	 * Asks location/check-send-closed-trip to restore the given trip number for this user and
	 * changes nothing on the device itself. Success gives RECOVER_STARTED, and a null response or
	 * any exception gives UNKNOWN_ERROR.
	 */
	public static int startClosedTrip(ContextWrapper cont, String number, boolean disposition) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
		int resultCode = UNKNOWN_ERROR;

		// call server
		try {
			HashMap params = new HashMap();
			params.put("user", String.valueOf(prefs.getInt("user", 0)));
			params.put("trip", number);
			// The boolean is sent as "1" for the disposition flow and "0" for ongoing-trip
			// recovery.
			params.put("disposition", disposition ? "1" : "0");
			JSONObject json = ServerDirectPost.performPost(AppConstantHost.getHost(cont, "location/check-send-closed-trip"), params, cont);
			if (json != null) {
				if (!json.getBoolean("success")) {
					String reason = json.getString("reason");
					// WRONG_DRIVER, DELETED, NOT_CLOSED, CLOSED_AND_CHECKED and CLOSED_TIME map to
					// their RECOVER_ codes; any other reason, including an unfamiliar one, becomes
					// RECOVER_NOT_FOUND.
					if (reason.equals("WRONG_DRIVER"))
						resultCode = RECOVER_WRONG_DRIVER;
					else if (reason.equals("DELETED"))
						resultCode = RECOVER_DELETED;
					else if (reason.equals("NOT_CLOSED"))
						resultCode = RECOVER_NOT_CLOSED;
					else if (reason.equals("CLOSED_AND_CHECKED"))
						resultCode = RECOVER_CLOSED_AND_CHECKED;
					else if (reason.equals("CLOSED_TIME"))
						resultCode = RECOVER_CLOSED_TIME;
					else
						resultCode = RECOVER_NOT_FOUND;

				} else {
					resultCode = RECOVER_STARTED;
				}
			}

		} catch (JSONException e) {
			LogHelper.getInstance(cont).logError(TAG, "onHandleIntent", e);
		} catch (IOException e) {
			LogHelper.getInstance(cont).logError(TAG, "onHandleIntent", e);
		}
		return resultCode;
	}

	/**
	 * Same request as startClosedTrip but sent to location/check-closed-trip without a disposition
	 * flag. Success gives TRIP_CHECKED, which actionMissingPhoto turns into UPLOAD_PHOTO.
	 */
	public static int checkClosedTrip(ContextWrapper cont, String number) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cont);
		int resultCode = UNKNOWN_ERROR;

		// call server
		try {
			HashMap params = new HashMap();
			params.put("user", String.valueOf(prefs.getInt("user", 0)));
			params.put("trip", number);
			JSONObject json = ServerDirectPost.performPost(AppConstantHost.getHost(cont, "location/check-closed-trip"), params, cont);
			if (json != null) {
				if (!json.getBoolean("success")) {
					// Only three reasons are recognised here; any other reason, including
					// CLOSED_AND_CHECKED or CLOSED_TIME, becomes RECOVER_NOT_FOUND.
					String reason = json.getString("reason");
					if (reason.equals("WRONG_DRIVER"))
						resultCode = RECOVER_WRONG_DRIVER;
					else if (reason.equals("DELETED"))
						resultCode = RECOVER_DELETED;
					else if (reason.equals("NOT_CLOSED"))
						resultCode = RECOVER_NOT_CLOSED;
					else
						resultCode = RECOVER_NOT_FOUND;

				} else {
					resultCode = TRIP_CHECKED;
				}
			}

		} catch (JSONException e) {
			LogHelper.getInstance(cont).logError(TAG, "onHandleIntent", e);
		} catch (IOException e) {
			LogHelper.getInstance(cont).logError(TAG, "onHandleIntent", e);
		}
		return resultCode;
	}

	/**
	 * Asks location/control-alerts-received whether the alerts the device recorded match what the
	 * server sent. success false, a null response or any error give UNKNOWN_ERROR.
	 */
	private int controlAlertsReceived(Context context, String action) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int resultCode = UNKNOWN_ERROR;

		// Formats times with the device's default time zone and locale, as yyyy-MM-dd HH:mm:ss.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// call server
		try {
			HashMap params = new HashMap();
			params.put("user", String.valueOf(prefs.getInt("user", 0)));
			// ACTION_ONGOING_MISSING_NOTIF sends "start" with the received_trips preference; any
			// other id sends "schedule" with received_sched.
			params.put("action", action.equals(ACTION_ONGOING_MISSING_NOTIF) ? "start" : "schedule");
			params.put("initialized", prefs.getString("time_initialized", ""));
			params.put("received", prefs.getString(action.equals(ACTION_ONGOING_MISSING_NOTIF) ? "received_trips" : "received_sched", ""));
			params.put("time", format.format(new Date()));
			JSONObject json = ServerDirectPost.performPost(AppConstantHost.getHost(this, "location/control-alerts-received"), params, context);
			if (json != null) {
				if (json.getBoolean("success")) {
					// 0_AFTER_INIT and ALL_RECEIVED map to their own codes, and every other result
					// string becomes ALERTS_NOT_RECEIVED.
					String result = json.getString("result");
					if (result.equals("0_AFTER_INIT"))
						resultCode = ALERTS_0_AFTER_INIT;
					else if (result.equals("ALL_RECEIVED"))
						resultCode = ALERTS_ALL_RECEIVED;
					else
						resultCode = ALERTS_NOT_RECEIVED;
				}
			}

		} catch (JSONException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		} catch (IOException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		}

		LogHelper.getInstance(context).logInfo(TAG, "controlAlertsReceived", getResultString(resultCode));

		return resultCode;
	}

	/**
	 * Steps in doInBackground run in a fixed order. registerProblemSolution runs synchronously
	 * here because this is not the main thread, and username and password are read before
	 * RegisterHelperKt.unregister. Then the subset saved by getPrefsToRestore is written back and
	 * just_reinitialized is set. onPostExecute opens LoginActivityKt with the saved credentials as
	 * extras, and this activity is left on the back stack.
	 */
	private void reinitializeApp() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, UsernamePassword> actionReinitialize = new AsyncTask<Void, Void, UsernamePassword>() {
			@Override
			protected void onPreExecute() {
				setWorkingState(true);
			}

			@Override
			protected UsernamePassword doInBackground(Void... voids) {
				// register solution
				registerProblemSolution(ProblemsActivity.this, ACTION_REINITIALIZE, REINITIALIZE_APP, "");
				// get username and password before deleting them
				UsernamePassword loginData = new UsernamePassword();
				loginData.username = prefs.getString("username", "");
				loginData.password = prefs.getString("password", "");

				// save preferences to restore after reinitialize
				HashMap<String, Object> restorePrefs = getPrefsToRestore(prefs);

				// unregister
				RegisterHelperKt.unregister(ProblemsActivity.this);
				// restore preferences
				restorePreferences(prefs, restorePrefs);
				// set just reinitialized flag
				prefs.edit().putBoolean("just_reinitialized", true).apply();
				return loginData;
			}

			@Override
			protected void onPostExecute(UsernamePassword loginData) {
				setWorkingState(false);

				Intent intent = new Intent();
				intent.setClass(ProblemsActivity.this, LoginActivityKt.class);
				intent.putExtra("username", loginData.username);
				intent.putExtra("password", loginData.password);
				startActivity(intent);
			}
		};
		actionReinitialize.execute();
	}

	/**
	 * Every outcome of the background step becomes a JSONObject with an int result: a failed check
	 * as {"result": code}, server data from getUnsignedTrips with result added, or null when the
	 * call fails, which onPostExecute turns into JSON_PARSE_ERROR. Only UNSIGNED_TRIPS_OK shows
	 * the trip picker; every other code goes to showResultDialog.
	 */
	private void selectUnsignedTrip() {
		@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, JSONObject> actionAsk = new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected void onPreExecute() {
				setWorkingState(true);
			}

			@Override
			protected JSONObject doInBackground(Void... voids) {
				try {
					int error = checkConnectionAndUser(ProblemsActivity.this);
					if (error != CONN_ONLINE)
						return new JSONObject("{\"result\": " + error + "}");

					error = checkUser(ProblemsActivity.this);
					if (error != USER_OK)
						return new JSONObject("{\"result\": " + error + "}");

					return getUnsignedTrips(ProblemsActivity.this);

				} catch (JSONException e) {
					LogHelper.getInstance(ProblemsActivity.this).logError(TAG, "actionSignTrip", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				int resultCode = JSON_PARSE_ERROR;

				try {
					if (result != null)
						resultCode = result.getInt("result");

				} catch (JSONException e) {
					LogHelper.getInstance(ProblemsActivity.this).logError(TAG, "actionSignTrip", e);
				}

				setWorkingState(false);
				if (resultCode == UNSIGNED_TRIPS_OK) {
					try {
						// show dialog with the unsigned trips
						AlertDialog.Builder builder = new AlertDialog.Builder(ProblemsActivity.this);
						builder.setTitle(R.string.prblm_select_unsigned_trip);
						final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(ProblemsActivity.this, android.R.layout.select_dialog_singlechoice);
						// tripsArray is final so the item click can map the chosen row index back
						// to that trip's id.
						final JSONArray tripsArray = result.getJSONArray("trips");
						for (int i = 0; i < tripsArray.length(); i++) {
							JSONObject jsonObject = tripsArray.getJSONObject(i);
							arrayAdapter.add(jsonObject.getString("title"));
						}

						builder.setNegativeButton(R.string.enter_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// sign selected client
									signFromServer(ProblemsActivity.this, tripsArray.getJSONObject(which).getLong("id"));

								} catch (JSONException e) {
									LogHelper.getInstance(ProblemsActivity.this).logError(TAG, "selectUnsignedTrip", e);
								}
							}
						});

						builder.show();

					} catch (JSONException e) {
						LogHelper.getInstance(ProblemsActivity.this).logError(TAG, "selectUnsignedTrip", e);
					}

				} else {
					showResultDialog(ACTION_SIGN_ERROR, resultCode);
				}
			}
		};
		actionAsk.execute();
	}

	/**
	 * Reads the local open trip and then calls the server, so it runs inside doInBackground.
	 */
	private JSONObject getUnsignedTrips(Context context) {
		String number = "0"; // get unsigned trips without taking into account opened trip
		TripsDbHelper tripsDbHelper = new TripsDbHelper(ProblemsActivity.this);
		TripItem trip = tripsDbHelper.getOpen();
		// An open trip's id replaces "0" in the request.
		if (trip != null)
			number = String.valueOf(trip.getTripId());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject json = null;
		// call server
		try {
			HashMap params = new HashMap();
			params.put("user", String.valueOf(prefs.getInt("user", 0)));
			params.put("device_id", prefs.getString("device_id", ""));
			params.put("trip_id", number);
			json = ServerDirectPost.performPost(AppConstantHost.getHost(context, "location/get-unsigned-trips"), params, context);
			if (json != null && json.getBoolean("success")) {
				// The response is returned only when success is true, with result set to
				// UNSIGNED_TRIPS_OK for a non-empty trips array or UNSIGNED_TRIPS_EMPTY for an
				// empty one. A false success, a null response, a missing trips array or any error
				// returns null.
				JSONArray trips = json.getJSONArray("trips");
				// check for no unsigned trips
				if (trips.length() > 0)
					json.put("result", UNSIGNED_TRIPS_OK);
				else
					json.put("result", UNSIGNED_TRIPS_EMPTY);
				return json;
			}

		} catch (JSONException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		} catch (IOException e) {
			LogHelper.getInstance(this).logError(TAG, "onHandleIntent", e);
		}
		return null;
	}

	/**
	 * Fetches the chosen trip from location/get-trip and stores it locally as a closed trip
	 * flagged toSign, after calling deleteToSign. success false gives ONGOING_NONE, and a stored
	 * trip gives SIGN_FROM_SERVER, which proceed turns into ConfirmClientActivity with
	 * open_to_sign.
	 */
	private void signFromServer(final Context context, final long tripId) {
		@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> actionSign = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				setWorkingState(true);
			}

			@Override
			protected Integer doInBackground(Void... voids) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				int resultCode = UNKNOWN_ERROR;
				// call server
				try {
					HashMap params = new HashMap();
					params.put("user", String.valueOf(prefs.getInt("user", 0)));
					params.put("device_id", prefs.getString("device_id", ""));
					params.put("trip_id", String.valueOf(tripId));
					// call server for the selected trip
					JSONObject json = ServerDirectPost.performPost(AppConstantHost.getHost(context, "location/get-trip"), params, context);
					if (json != null) {
						if (!json.getBoolean("success")) {
							resultCode = ONGOING_NONE;

						} else {
							// save new trip in db
							TripsDbHelper dbHelper = new TripsDbHelper(context);

							// delete trips with flag toSign set true
							dbHelper.deleteToSign();

							TripItem tripItem = new TripItem();
							// The row is saved as not open, so getOpen, which the other actions
							// use to detect the driver's current trip, is not expected to return
							// it.
							tripItem.setOpen(false);
							tripItem.setToSign(true);
							tripItem.setTripObj(json.getString("trip_obj"));
							tripItem.setParamsObj(json.getString("params_obj"));
							dbHelper.addItem(tripItem);

							resultCode = SIGN_FROM_SERVER;
						}
					}

				} catch (JSONException e) {
					LogHelper.getInstance(context).logError(TAG, "onHandleIntent", e);
				} catch (IOException e) {
					LogHelper.getInstance(context).logError(TAG, "onHandleIntent", e);
				}
				return resultCode;
			}

			@Override
			protected void onPostExecute(Integer result) {
				setWorkingState(false);
				showResultDialog(ACTION_SIGN_ERROR, result);
			}
		};

		actionSign.execute();
	}

	/**
	 * Runs both checks, then hands the file name to SignatureHelper.sendSignature.
	 * SIGNED_TRIP_SENT is returned once that call returns; no status from it is inspected here.
	 */
	private void sendSignatureToServer(final ContextWrapper contextWrapper, final String tripName) {
		@SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Integer> sendSignature = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				setWorkingState(true);
			}

			@Override
			protected Integer doInBackground(Void... voids) {
				int error = checkConnectionAndUser(ProblemsActivity.this);
				if (error != CONN_ONLINE)
					return error;

				error = checkUser(ProblemsActivity.this);
				if (error != USER_OK)
					return error;

				SignatureHelper.sendSignature(contextWrapper, tripName);

				return SIGNED_TRIP_SENT;
			}

			@Override
			protected void onPostExecute(Integer error) {
				setWorkingState(false);
				showResultDialog(ACTION_SIGN_SEND, error);
			}
		};
		sendSignature.execute();
	}

	/**
	 * Shared end point for action results. The message is built once and used both as the
	 * solution_text sent to the server and as the dialog text. The dialog cannot be cancelled, so
	 * proceed runs only when OK is pressed, and codes that proceed does not handle just close the
	 * dialog. Any exception is logged instead of being thrown.
	 */
	private void showResultDialog(String action, int resultCode) {
		try {
			final String message = getMessage(this, resultCode);

			// register solution
			registerProblemSolution(this, action, resultCode, message);

			// show result dialog
			new AlertDialog.Builder(this)
					.setTitle(R.string.problemsTitle)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							proceed(ProblemsActivity.this, resultCode);
						}
					})
					.show();

		} catch (Exception e) {
			LogHelper.getInstance(this).logError(TAG, "showResultDialog", e);
		}
	}

	/**
	 * Posts the user id, problem id, numeric code, text and local time to
	 * location/register-problem-solution, after calling LogHelper.logCrash on the same thread. On
	 * the main thread the work moves to a new thread so the network call does not block the UI.
	 */
	private void registerProblemSolution(Context context, String problem, int solutionCode, String solutionText) {
		// register the solution in the server from a new thread
		Runnable register = new Runnable() {
			@Override
			public void run() {
				LogHelper.logCrash();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				HashMap params = new HashMap();
				params.put("user", String.valueOf(prefs.getInt("user", 0)));
				params.put("problem", problem);
				params.put("solution_code", String.valueOf(solutionCode));
				params.put("solution_text", solutionText);
				params.put("time", format.format(new Date()));
				String url = AppConstantHost.getHost(context, "location/register-problem-solution");
				ServerPost.post(context, url, params);
			}
		};
		// off the main thread (reinitializeApp) it runs now, before the preferences are cleared
		if (Looper.myLooper() == Looper.getMainLooper())
			new Thread(register).start();
		else
			register.run();
	}

	/**
	 * Maps a result code to its string resource. Codes without a case here, such as
	 * TICKET_CREATED, UNSIGNED_TRIPS_OK or TRIP_CHECKED, return an empty string.
	 */
	private String getMessage(Context context, int resultCode) {
		if (resultCode == CONN_DISCONNECTED)
			return context.getString(R.string.prblm_conn_disconnected);
		if (resultCode == CONN_DISCONNECTED)
			return context.getString(R.string.prblm_conn_disconnected);
		if (resultCode == CONN_OFFLINE_WIFI)
			return context.getString(R.string.prblm_conn_offline_wifi);
		if (resultCode == CONN_OFFLINE_MOBILE)
			return context.getString(R.string.prblm_conn_offline_mobile);
		if (resultCode == CONN_KARBOOKING_OFFLINE)
			return context.getString(R.string.prblm_conn_karbooking_offline);
		if (resultCode == USER_DEVICE_KO)
			return context.getString(R.string.prblm_user_device_ko);
		if (resultCode == USER_INACTIVE)
			return context.getString(R.string.prblm_user_inactive);
		if (resultCode == USER_TOKEN_KO)
			return context.getString(R.string.prblm_user_token_ko);
		if (resultCode == USER_LOGIN_KO)
			return context.getString(R.string.prblm_user_login_ko);
		if (resultCode == USER_KO)
			return context.getString(R.string.prblm_user_ko);
		if (resultCode == UNKNOWN_ERROR)
			return context.getString(R.string.prblm_unknown_error);
		if (resultCode == ONGOING_AVAILABLE)
			return context.getString(R.string.prblm_ongoing_available);
		if (resultCode == ONGOING_NONE)
			return context.getString(R.string.prblm_ongoing_none);
		if (resultCode == ONGOING_STARTED)
			return context.getString(R.string.prblm_ongoing_started);
		if (resultCode == RESTART_WEBAPP)
			return context.getString(R.string.prblm_restart_webapp);
		if (resultCode == WEBAPP_RELOGIN_OK)
			return context.getString(R.string.prblm_webapp_relogin_ok);
		if (resultCode == WEBAPP_RELOGIN_KO)
			return context.getString(R.string.prblm_webapp_relogin_ko);
		if (resultCode == ONGOING_CLOSED_OK)
			return context.getString(R.string.prblm_ongoing_closed_ok);
		if (resultCode == RECOVER_HAS_ONGOING)
			return context.getString(R.string.prblm_recover_has_ongoing);
		if (resultCode == RECOVER_NOT_FOUND)
			return context.getString(R.string.prblm_recover_not_found);
		if (resultCode == RECOVER_WRONG_DRIVER)
			return context.getString(R.string.prblm_recover_wrong_driver);
		if (resultCode == RECOVER_DELETED)
			return context.getString(R.string.prblm_recover_deleted);
		if (resultCode == RECOVER_NOT_CLOSED)
			return context.getString(R.string.prblm_recover_not_closed);
		if (resultCode == RECOVER_CLOSED_AND_CHECKED)
			return context.getString(R.string.prblm_recover_closed_and_checked);
		if (resultCode == RECOVER_CLOSED_TIME)
			return context.getString(R.string.prblm_recover_closed_time);
		if (resultCode == RECOVER_STARTED)
			return context.getString(R.string.prblm_recover_started);
		if (resultCode == CLOSING_HAS_ONGOING)
			return context.getString(R.string.prblm_closing_has_ongoing);
		if (resultCode == ALERTS_0_AFTER_INIT)
			return context.getString(R.string.prblm_alerts_0_after_init);
		if (resultCode == ALERTS_ALL_RECEIVED)
			return context.getString(R.string.prblm_alerts_all_received);
		if (resultCode == ALERTS_NOT_RECEIVED)
			return context.getString(R.string.prblm_alerts_not_received);
		if (resultCode == SIGN_ONGOING)
			return context.getString(R.string.prblm_sign_ongoing);
		if (resultCode == JSON_PARSE_ERROR)
			return context.getString(R.string.prblm_json_parse_error);
		if (resultCode == UNSIGNED_TRIPS_EMPTY)
			return context.getString(R.string.prblm_unsigned_trips_empty);
		if (resultCode == SIGN_FROM_SERVER)
			return context.getString(R.string.prblm_sign_from_server);
		if (resultCode == SIGNED_TRIP_SENT)
			return context.getString(R.string.prblm_signed_trip_sent);
		if (resultCode == UPLOAD_PHOTO)
			return context.getString(R.string.prblm_upload_photo_msg);
		if (resultCode == SIGNED_TRIPS_EMPTY)
			return context.getString(R.string.prblm_signed_trips_empty);
		return "";
	}

	/**
	 * Navigation after a result. Trip codes open NewTripActivity as a new task, and credential
	 * failures (USER_DEVICE_KO, USER_INACTIVE, USER_TOKEN_KO, USER_LOGIN_KO, USER_KO) reinitialize
	 * the app. RESTART_WEBAPP restarts WebappActivity, the signing codes open
	 * ConfirmClientActivity, and UPLOAD_PHOTO opens CameraActivity for mTripId. Every branch
	 * except reinitialize finishes this activity, and other codes do nothing.
	 */
	private void proceed(Context context, int resultCode) {
		Intent intent;
		if (resultCode == ONGOING_AVAILABLE || resultCode == ONGOING_STARTED ||
			resultCode == CLOSING_HAS_ONGOING) {
			intent = new Intent(context, NewTripActivity.class);
			// NEW_TASK with CLEAR_TASK clears the target's existing task before NewTripActivity
			// starts, so these problem screens do not remain behind it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

		} else if (resultCode == USER_DEVICE_KO || resultCode == USER_INACTIVE ||
				   resultCode == USER_TOKEN_KO || resultCode == USER_LOGIN_KO ||
				   resultCode == USER_KO) {
			reinitializeApp();

		} else if (resultCode == RESTART_WEBAPP) {
			// Any running WebappActivity is finished before the new one is started.
			WebappActivity.finishIfRunning();
			intent = new Intent(context, WebappActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

		} else if (resultCode == SIGN_ONGOING) {
			intent = new Intent();
			intent.setClass(this, ConfirmClientActivity.class);
			// SIGN_ONGOING sends only open_normal false; SIGN_FROM_SERVER also sets open_to_sign,
			// which marks the trip stored by signFromServer.
			intent.putExtra("open_normal", false);
			startActivity(intent);
			finish();

		} else if (resultCode == SIGN_FROM_SERVER) {
			intent = new Intent();
			intent.setClass(this, ConfirmClientActivity.class);
			intent.putExtra("open_normal", false);
			intent.putExtra("open_to_sign", true);
			startActivity(intent);
			finish();

		} else if (resultCode == UPLOAD_PHOTO) {
			intent = new Intent();
			intent.setClass(this, CameraActivity.class);
			intent.putExtra("trip_id", mTripId);
			intent.putExtra("photo_send_immediate", true);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Reads the whole problems.json asset into one UTF-8 string, with the buffer sized by
	 * available(). On IOException it prints the stack trace and returns null.
	 */
	private String loadJSONFromAsset() {
		String json = null;
		try {
			InputStream is = getAssets().open("problems.json");
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}

	/**
	 * true shows an indeterminate progress dialog with no title and keeps it in mDialog. false
	 * dismisses that dialog and ignores any exception, for example a null mDialog when nothing was
	 * shown. Calls come from onPreExecute and onPostExecute, so they run on the UI thread.
	 */
	private void setWorkingState(boolean working) {
		if (working) {
			mDialog = ProgressDialog.show(this, "", getString(R.string.problems_working), true);
		} else {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Snapshots the preferences that must survive reinitialization, each read with the type that
	 * restorePreferences writes back. The two methods must list the same keys with matching types:
	 * restorePreferences unboxes every value, so a key missing here gives a NullPointerException
	 * and a type mismatch gives a ClassCastException.
	 */
	private HashMap<String, Object> getPrefsToRestore(SharedPreferences prefs) {
		HashMap<String, Object> restorePrefs = new HashMap<>();
		restorePrefs.put("host", prefs.getString("host", ""));
		// These two default to null, and writing null back with putString removes the key, so an
		// unset value stays unset after the restore.
		restorePrefs.put("online_check_url", prefs.getString("online_check_url", null));
		restorePrefs.put("directions_url", prefs.getString("directions_url", null));
		restorePrefs.put("trip_id", prefs.getLong("trip_id", 0));
		restorePrefs.put("closed", prefs.getBoolean("closed", false));
		restorePrefs.put("status", prefs.getString("status", ""));
		restorePrefs.put("confirmed", prefs.getBoolean("confirmed", false));
		restorePrefs.put("time_status_free", prefs.getString("time_status_free", ""));
		restorePrefs.put("time_status_busy", prefs.getString("time_status_busy", ""));
		restorePrefs.put("time_status_free_ms", prefs.getLong("time_status_free_ms", 0));
		restorePrefs.put("time_status_busy_ms", prefs.getLong("time_status_busy_ms", 0));
		restorePrefs.put("trip_automatic_app_close", prefs.getBoolean("trip_automatic_app_close", false));
		restorePrefs.put("trip_automatic_old_close", prefs.getBoolean("trip_automatic_old_close", false));
		restorePrefs.put("must_sign_trip", prefs.getBoolean("must_sign_trip", false));
		restorePrefs.put("photo_enabled", prefs.getBoolean("photo_enabled", false));
		restorePrefs.put("rate_counter", prefs.getInt("rate_counter", 0));
		restorePrefs.put("max_route_poly_len", prefs.getInt("max_route_poly_len", 100));
		restorePrefs.put("is_first_run", prefs.getBoolean("is_first_run", true));
		restorePrefs.put("trip_distance", prefs.getFloat("trip_distance", 0));
		restorePrefs.put("trip_distance_total", prefs.getFloat("trip_distance_total", 0));
		// The coordinates are stored as the raw long bits of a double and decoded here.
		// restorePreferences re-encodes them with doubleToRawLongBits, and when no value is stored
		// the default 0 decodes to 0.0.
		restorePrefs.put("trip_last_lat", Double.longBitsToDouble(prefs.getLong("trip_last_lat", 0)));
		restorePrefs.put("trip_last_lng", Double.longBitsToDouble(prefs.getLong("trip_last_lng", 0)));
		restorePrefs.put("is_available", prefs.getBoolean("is_available", false));
		restorePrefs.put("available_service", prefs.getBoolean("available_service", true));
		restorePrefs.put("wait_time", prefs.getInt("wait_time", 0));
		restorePrefs.put("wait_last_start", prefs.getLong("wait_last_start", 0));
		restorePrefs.put("msg_initialized", prefs.getBoolean("msg_initialized", false));
		restorePrefs.put("ignore_location_unavailable", prefs.getBoolean("ignore_location_unavailable", false));
		restorePrefs.put("enable_maps", prefs.getBoolean("enable_maps", true));
		restorePrefs.put("time_to_origin_seconds_next", prefs.getLong("time_to_origin_seconds_next", 0));
		restorePrefs.put("time_to_origin_seconds_array", prefs.getString("time_to_origin_seconds_array", ""));
		return restorePrefs;
	}

	/**
	 * Writes each saved value back through its own edit and apply. The casts assume the boxed
	 * types that getPrefsToRestore produced: Long for trip_id, Integer for rate_counter, Float for
	 * trip_distance and Double for the coordinates.
	 */
	private void restorePreferences(SharedPreferences prefs, HashMap<String, Object> params) {
		prefs.edit().putString("host", (String) params.get("host")).apply();
		prefs.edit().putString("online_check_url", (String) params.get("online_check_url")).apply();
		prefs.edit().putString("directions_url", (String) params.get("directions_url")).apply();
		prefs.edit().putLong("trip_id", (long) params.get("trip_id")).apply();
		prefs.edit().putBoolean("closed", (boolean) params.get("closed")).apply();
		prefs.edit().putString("status", (String) params.get("status")).apply();
		prefs.edit().putBoolean("confirmed", (boolean) params.get("confirmed")).apply();
		prefs.edit().putString("time_status_free", (String) params.get("time_status_free")).apply();
		prefs.edit().putString("time_status_busy", (String) params.get("time_status_busy")).apply();
		prefs.edit().putLong("time_status_free_ms", (long) params.get("time_status_free_ms")).apply();
		prefs.edit().putLong("time_status_busy_ms", (long) params.get("time_status_busy_ms")).apply();
		prefs.edit().putBoolean("trip_automatic_app_close", (boolean) params.get("trip_automatic_app_close")).apply();
		prefs.edit().putBoolean("trip_automatic_old_close", (boolean) params.get("trip_automatic_old_close")).apply();
		prefs.edit().putBoolean("must_sign_trip", (boolean) params.get("must_sign_trip")).apply();
		prefs.edit().putBoolean("photo_enabled", (boolean) params.get("photo_enabled")).apply();
		prefs.edit().putInt("rate_counter", (int) params.get("rate_counter")).apply();
		prefs.edit().putInt("max_route_poly_len", (int) params.get("max_route_poly_len")).apply();
		prefs.edit().putBoolean("is_first_run", (boolean) params.get("is_first_run")).apply();
		prefs.edit().putFloat("trip_distance", (float) params.get("trip_distance")).apply();
		prefs.edit().putFloat("trip_distance_total", (float) params.get("trip_distance_total")).apply();
		prefs.edit().putLong("trip_last_lat", Double.doubleToRawLongBits((double) params.get("trip_last_lat"))).apply();
		prefs.edit().putLong("trip_last_lng", Double.doubleToRawLongBits((double) params.get("trip_last_lng"))).apply();
		prefs.edit().putBoolean("is_available", (boolean) params.get("is_available")).apply();
		prefs.edit().putBoolean("available_service", (boolean) params.get("available_service")).apply();
		prefs.edit().putInt("wait_time", (int) params.get("wait_time")).apply();
		prefs.edit().putLong("wait_last_start", (long) params.get("wait_last_start")).apply();
		prefs.edit().putBoolean("msg_initialized", (boolean) params.get("msg_initialized")).apply();
		prefs.edit().putBoolean("ignore_location_unavailable", (boolean) params.get("ignore_location_unavailable")).apply();
		prefs.edit().putBoolean("enable_maps", (boolean) params.get("enable_maps")).apply();
		prefs.edit().putLong("time_to_origin_seconds_next", (long) params.get("time_to_origin_seconds_next")).apply();
		prefs.edit().putString("time_to_origin_seconds_array", (String) params.get("time_to_origin_seconds_array")).apply();
	}

	/**
	 * Carries the credentials, read before unregistering, from doInBackground to onPostExecute in
	 * reinitializeApp.
	 */
	static class UsernamePassword {
		String username;
		String password;
	}

	/**
	 * Turns a code into its constant name for log lines, returning "" for values it does not know.
	 * Unlike getMessage it also names CONN_ONLINE and USER_OK, which checkConnectionAndUser and
	 * checkUser log when a check passes.
	 */
	private static String getResultString(int result) {
		if (result == UNKNOWN_ERROR)
			return "UNKNOWN_ERROR";
		if (result == CONN_DISCONNECTED)
			return "CONN_DISCONNECTED";
		if (result == CONN_OFFLINE_WIFI)
			return "CONN_OFFLINE_WIFI";
		if (result == CONN_OFFLINE_MOBILE)
			return "CONN_OFFLINE_MOBILE";
		if (result == CONN_KARBOOKING_OFFLINE)
			return "CONN_KARBOOKING_OFFLINE";
		if (result == CONN_ONLINE)
			return "CONN_ONLINE";
		if (result == USER_DEVICE_KO)
			return "USER_DEVICE_KO";
		if (result == USER_INACTIVE)
			return "USER_INACTIVE";
		if (result == USER_TOKEN_KO)
			return "USER_TOKEN_KO";
		if (result == USER_LOGIN_KO)
			return "USER_LOGIN_KO";
		if (result == USER_KO)
			return "USER_KO";
		if (result == USER_OK)
			return "USER_OK";
		if (result == ONGOING_AVAILABLE)
			return "ONGOING_AVAILABLE";
		if (result == ONGOING_NONE)
			return "ONGOING_NONE";
		if (result == ONGOING_STARTED)
			return "ONGOING_STARTED";
		if (result == RESTART_WEBAPP)
			return "RESTART_WEBAPP";
		if (result == WEBAPP_RELOGIN_OK)
			return "WEBAPP_RELOGIN_OK";
		if (result == WEBAPP_RELOGIN_KO)
			return "WEBAPP_RELOGIN_KO";
		if (result == TICKET_CREATED)
			return "TICKET_CREATED";
		if (result == ONGOING_CLOSED_OK)
			return "ONGOING_CLOSED_OK";
		if (result == ANNOYING_NOTIF)
			return "ANNOYING_NOTIF";
		if (result == REINITIALIZE_APP)
			return "REINITIALIZE_APP";
		if (result == RECOVER_HAS_ONGOING)
			return "RECOVER_HAS_ONGOING";
		if (result == RECOVER_NOT_FOUND)
			return "RECOVER_NOT_FOUND";
		if (result == RECOVER_WRONG_DRIVER)
			return "RECOVER_WRONG_DRIVER";
		if (result == RECOVER_DELETED)
			return "RECOVER_DELETED";
		if (result == RECOVER_NOT_CLOSED)
			return "RECOVER_NOT_CLOSED";
		if (result == RECOVER_CLOSED_AND_CHECKED)
			return "RECOVER_CLOSED_AND_CHECKED";
		if (result == RECOVER_CLOSED_TIME)
			return "RECOVER_CLOSED_TIME";
		if (result == RECOVER_STARTED)
			return "RECOVER_STARTED";
		if (result == CLOSING_HAS_ONGOING)
			return "CLOSING_HAS_ONGOING";
		if (result == ALERTS_0_AFTER_INIT)
			return "ALERTS_0_AFTER_INIT";
		if (result == ALERTS_ALL_RECEIVED)
			return "ALERTS_ALL_RECEIVED";
		if (result == ALERTS_NOT_RECEIVED)
			return "ALERTS_NOT_RECEIVED";
		if (result == SIGN_ONGOING)
			return "SIGN_ONGOING";
		if (result == JSON_PARSE_ERROR)
			return "JSON_PARSE_ERROR";
		if (result == UNSIGNED_TRIPS_EMPTY)
			return "UNSIGNED_TRIPS_EMPTY";
		if (result == SIGN_FROM_SERVER)
			return "SIGN_FROM_SERVER";
		if (result == UPLOAD_PHOTO)
			return "UPLOAD_PHOTO";
		if (result == SIGNED_TRIP_SENT)
			return "SIGNED_TRIP_SENT";
		if (result == SIGNED_TRIPS_EMPTY)
			return "SIGNED_TRIPS_EMPTY";
		return "";
	}
}
