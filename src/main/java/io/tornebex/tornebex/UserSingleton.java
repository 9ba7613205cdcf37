/*
 * Keeps the logged-in session in memory as one process-wide instance and keeps it in step with the
 * local database data sources and the remote API. Getters reload the session from
 * SessionsDataSource whenever it is null. Volley requests go through RequestQueueSingleton to
 * fetch the user, bio, offices, admins, settings, plans and balance, and their listeners write the
 * results into userSession and then save them. Most saves go through updateUserDb, which reloads
 * userSession from the database afterwards, so references taken before a save may no longer be the
 * live session object.
 */
package io.tornebex.tornebex;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.api.PaymentApi;
import io.tornebex.tornebex.api.UserApi;
import io.tornebex.tornebex.bus.MainUpdateEvent;
import io.tornebex.tornebex.db.NotificationsDataSource;
import io.tornebex.tornebex.db.OfficesDataSource;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NotificationsHelper;
import io.tornebex.tornebex.network.PaymentRequestHandler;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Notification;
import io.tornebex.tornebex.objects.ObjectList;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.Plan;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.objects.WalletStatus;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserSingleton {

	/**
	 * Created on the first getInstance call; the context passed to later calls is ignored.
	 */
	private static UserSingleton mInstance;
	/**
	 * Static so the static createBioUpdateRequest can build requests, which means it is only set
	 * once getInstance has run at least once.
	 */
	private static Context context;
	
	/**
	 * Null means not loaded yet or cleared; getUserSession reloads it from the database when it is
	 * null.
	 */
	private UserSession userSession;

	private int officeIndex = 0;
	/**
	 * Username of the doctor being viewed: for a doctor account it is the account's own username,
	 * for an admin account it starts as the first doctor in the list.
	 */
	private String currentUsername;
	/**
	 * Set by initDoctorUsers when the chosen office has no members with role "D".
	 */
	private boolean emptyDoctors = false;
	/**
	 * The same list instance is kept and refilled in place, so a list returned earlier by
	 * getSubscriptionPlans sees later updates.
	 */
	private List<Plan> subscriptionPlans;

	public interface RequestSuccessListener {
		public void onSuccess();
		public void onFail();
	}	

	private UserSingleton(Context context) {
		this.context = context;
		subscriptionPlans = new ArrayList<>();
	}

	/**
	 * Synchronized so two threads calling it at once cannot each create an instance.
	 */
	public static synchronized UserSingleton getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new UserSingleton(context);
		}

		return mInstance;
	}

	/**
	 * Replaces the cached session with whatever the database holds. If an SQLException is thrown,
	 * the previous value is kept.
	 */
	private void updateUserData() {
		SessionsDataSource dataSource = new SessionsDataSource(context);
		try {
			dataSource.open();
			//assuming no users are logged in if userSession empty
			this.userSession = dataSource.getSession();

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			dataSource.close();
		}

	}
	
	
	/**
	 * Needs a loaded session with a user, because userSession.user is read directly. All requests
	 * here run asynchronously, so for an admin account currentUsername comes from the doctors list
	 * held at call time, not from the one the office response rebuilds later.
	 */
	public void initUser() {
		// The second argument is true for admin accounts, so the office response also rebuilds the
		// doctors list from the first office.
		requestOfficeUpdate(userSession.user.username, !isDoctor());
		
		requestNotificationsUpdate();
		requestBioUpdate(true);
		requestSettingsUpdate();
		
		officeIndex = 0;
		if (!isDoctor()) {
			if (!getAdminUser().doctors.isEmpty()) {
				currentUsername = getAdminUser().doctors.get(0).username;				
			}
		} else {
			currentUsername = getUsername();
			requestSubscriberPlans();
		}
	}
	
	/**
	 * Passes null as the third argument to NotificationsHelper.
	 */
	private void requestNotificationsUpdate() {
		NotificationsHelper helper = new NotificationsHelper(context, getUserSession(), null);
		helper.updateNotificationsUntilStored();
	}

	/**
	 * Replaces the admin list on the session user, then saves the whole user as JSON through
	 * saveUserDb.
	 */
	public void addUserAdminList(List<User> admins) {
		/**add admin doctors to doctor admin list of db**/
		getAdminUser().admins = admins;

		saveUserDb();
	}

	public void addUserDoctorList(List<User> doctors) {
		/**add admin doctors to doctor admin list of db**/
		getAdminUser().doctors = doctors;

		saveUserDb();
	}	

	/**
	 * Does the database work on an AsyncTask, off the calling thread, with the list passed as
	 * params[0].
	 */
	public void addUserDb(final List<User> users) {

		new AsyncTask<List<User>, Void, Void>() {

			@Override
			protected Void doInBackground(List<User>... params) {
				SessionsDataSource dataSource = new SessionsDataSource(context);
				try {
					dataSource.open();
					//delete non admins from db
					dataSource.deleteNonAdminUsers(getUsername());
					for (User user : params[0]){
						dataSource.addUser(user);					
					}

				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					dataSource.close();
				}
				return null;
			}

		}.execute(users);


	}

	/**
	 * Saves the entire session user as JSON in the user_dump column, then updateUserDb reloads the
	 * session.
	 */
	public void saveUserDb() {

		Gson gson = new Gson();
		ContentValues cv = new ContentValues();
		String user_dump = gson.toJson(userSession.user);
		cv.put("user_dump", user_dump);

		updateUserDb(cv);

	}


	/**
	 * updateUserData runs in finally, so the in-memory session is replaced by the database content
	 * even when the update throws; changes held only in memory are then dropped.
	 */
	private void updateUserDb(ContentValues cv) {

		SessionsDataSource dataSource = new SessionsDataSource(context);
		try {
			dataSource.open();
			dataSource.updateSession(userSession._id, cv);

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			dataSource.close();
			updateUserData();
		}

	}

	/**
	 * Clears the memory copy first, so the next getUserSession call reloads from the database.
	 */
	public void clearSession(){
		userSession = null;
		SessionsDataSource dataSource = new SessionsDataSource(context);
		try {
			dataSource.open();
			dataSource.clearSession();

		} catch (SQLException e) {
			e.printStackTrace();

		}

	}

	/**
	 * Joins the token type and access token with one space, e.g. token_type "Bearer" and
	 * access_token "abc" give "Bearer abc".
	 */
	public static String getAuthToken(UserSession userSession) {
		return userSession.token_type + " " + userSession.access_token;
	}
	
	public String getAuthToken() {
		return getUserSession().token_type + " " +	getUserSession().access_token;
	}
	
	public String getEmail() {
		return getUserSession().user.email;
	}
	
	public String getUsername() {
		return getAdminUser().username;
	}

	public UserSession getUserSession() {
		if (userSession == null) {
			updateUserData();
		}

		return userSession;
	}
	
	/**
	 * Returns the session's own list rather than a copy, so updateUserOffice changes it in place.
	 */
	public List<Office> getTmpOfficeList() {
		return getUserSession().officeList;
	}

	/**
	 * The username is fixed before the request is sent. On success the user is replaced and saved,
	 * and when init is true, offices and bio are requested for that same name.
	 */
	public void requestUserUpdate(boolean useDefault,  boolean init) {
				
		// Reads the userSession field directly, so the session must already be loaded unless
		// useDefault is true.
		String username = useDefault ? "me" : userSession.user.username;
		requestUserUpdate(useDefault, init, new Response.Listener<User>() {

					@Override
					public void onResponse(User response) {
						userSession.user = response;

						saveUserDb();
						if (init) {
							requestOfficeUpdate(username);
							requestBioUpdate(useDefault);
						}
					}
				});
	}
	
	public void requestUserUpdate(boolean useDefault,  boolean init, Response.Listener listener) {
		String url = DoctorApi.getDoctor(useDefault ? "me" : userSession.user.username);
		
		TorneBexRequest<User> request  =  
				 new TorneBexRequest<User>( 
						 context,
						 Method.GET, 
						 url, 
						 User.class, 
						 TorneBexHelper.generateHeaders(getAuthToken()), 
						 null,
						 listener, 		
						 new Response.ErrorListener() {

							 @Override
							 public void onErrorResponse(VolleyError error) {				
								 LogUtil.d("Error updating user!");

							 }
						 });

		RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
	}
	
	/**
	 * Passes the userSession field, and building the auth header reads its token fields, so the
	 * session must be loaded. A null response is ignored; otherwise the fetched data is merged
	 * through updateUser and then written as user_dump.
	 */
	public void requestBioUpdate(boolean useDefault) {
		
		RequestQueueSingleton.getInstance(context).addToRequestQueue(createBioUpdateRequest(
				userSession, 
				new Response.Listener<User>() {

					@Override
					public void onResponse(User response) {
						if (response != null) {
							ContentValues cv = new ContentValues();

							Gson gson = new Gson();
							userSession.user.updateUser(response);
							String user_dump = gson.toJson(userSession.user);
							cv.put("user_dump", user_dump);

							updateUserDb(cv);
						}

					}
				}, 
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {				
						LogUtil.d("Error updating user!");

					}
				}, useDefault));

	}
	
	/**
	 * On success the admins are set on the session user and passed to addUserDb, which rewrites
	 * the users table in the background; user_dump is not written here.
	 */
	public void requestAdminList(boolean useDefault) {
		
		String url = DoctorApi.getAdminList(useDefault ? "me" : userSession.user.username);
		
		
		TorneBexRequest<ObjectList> request  =  
				 new TorneBexRequest<ObjectList>( 
						 context,
						 Method.GET, 
						 url, 
						 ObjectList.class, 
						 TorneBexHelper.generateHeaders(getAuthToken()), 
						 null,
						 new Response.Listener<ObjectList>() {

								@Override
								public void onResponse(ObjectList response) {
									if (response != null && response.admins != null) {
										getUserSession().user.admins = response.admins;
										addUserDb(response.admins);				
									}
								}
							}, 		
						 new Response.ErrorListener() {

							 @Override
							 public void onErrorResponse(VolleyError error) {				
								 LogUtil.d("Error updating user!");

							 }
						 });

		RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
	}
	
	/**
	 * Static so it can be called with any session; it uses the static context, which needs a prior
	 * getInstance call.
	 */
	public static TorneBexRequest<User> createBioUpdateRequest(UserSession userSession, 
			   Response.Listener successListener, 
			   Response.ErrorListener errorListener, boolean useDefault) {
		
		String url = DoctorApi.getBio(useDefault ? "me" : userSession.user.username);
		
		TorneBexRequest<User> request  =  
				 new TorneBexRequest<User>( 
						 context,
						 Method.GET, 
						 url, 
						 User.class, 
						 TorneBexHelper.generateHeaders(getAuthToken(userSession)), 
						 null,
						 successListener, 		
						 errorListener);
		
		return request;
	}	
	
	
	/**
	 * Loads the account's own offices from the database, and if there are any, builds the doctor
	 * list from the first one.
	 */
	public void initOffices() {
			OfficesDataSource officesDataSource = new OfficesDataSource(context);
			
			try {
				
				officesDataSource.open();			
				getAdminUser().officeList = officesDataSource.getOfficeList(getUsername());
								
				if (!getAdminUser().officeList.isEmpty()) { 
					initDoctorUsers(getAdminUser().officeList.get(0));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				officesDataSource.close();
			}
		
		
	}

	/**
	 * Does nothing for doctor accounts or a null office. Otherwise it replaces the doctors with
	 * the office's role "D" members, records whether that list is empty, saves, requests each
	 * doctor's schedule and posts a sticky event, so subscribers that register later still receive
	 * it.
	 */
	public void initDoctorUsers(Office office) {
		if (!isDoctor()) {
			if (office != null) {
				getAdminUser().doctors = getDoctorOfficeList(office);
				
				emptyDoctors = getAdminUser().doctors.isEmpty();
				
				addUserDoctorList(getAdminUser().doctors);
				requestDoctorSchedules(getAdminUser().doctors);
				EventBus.getDefault().postSticky(new MainUpdateEvent("doctor-schedule-update"));
				
			}
			
		}
	}
	
	public boolean isEmptyDoctors() {
		return emptyDoctors;
	}	
	
	public void setUserSession(UserSession userSession) {
		this.userSession = userSession;
	}
	
	public void setUser(User user) {
		this.userSession.user = user;
	}
	
	public String getRefreshToken() {
		return getUserSession().refresh_token;
	}
	
	/**
	 * Only non-null fields go into the values, and the office list is saved through setOfficeList
	 * under the current account's username. For example, a session with only access_token set
	 * gives one column and one update, and with all fields null there is no database write.
	 */
	public void updateUserSession(UserSession userSession) {
		ContentValues cv = new ContentValues();
		
		if (userSession.access_token != null) {
			cv.put("access_token", userSession.access_token);
		}

		if (userSession.refresh_token != null) {
			cv.put("refresh_token", userSession.refresh_token);
		}
		
		if (userSession.user != null) {
			Gson gson = new Gson();
			String user_dump = gson.toJson(userSession.user);
			cv.put("user_dump", user_dump);
		}
		
		if (userSession.officeList != null) {
			setOfficeList(getUsername(), userSession.officeList);
		}		
		
		if (cv.size() != 0) {
			updateUserDb(cv);	
		}
		
	}

	public boolean isDoctor() {
		// Role "D" marks a doctor; with no user the account counts as not a doctor.
		return getAdminUser() != null ? getAdminUser().role.equals("D") : false;
	}
	
	public User getAdminUser() {
		return getUserSession().user;
	}

	/**
	 * Fills in a lazy default only for doctor accounts; for admin accounts it stays null until
	 * initUser or setCurrentUsername sets it.
	 */
	public String getCurrentUsername() {

		if (currentUsername == null && isDoctor()) {
			currentUsername = getAdminUser().username;
		}

		return currentUsername;
	}

	public void setCurrentUsername(String currentUsername) {
		this.currentUsername = currentUsername;
	}

	/**
	 * A doctor account always gets its own user back; an admin account gets a matching doctor or
	 * null.
	 */
	public User getUserDoctor(String username) {
		return isDoctor() ? getAdminUser(): getAdminDoctor(username);
	}

	/**
	 * Linear search of the session user's doctors by exact username; returns null if no user is
	 * loaded or nothing matches.
	 */
	public User getAdminDoctor(String username) {
		if (getAdminUser() != null) {
			for (User user : getAdminUser().doctors) {
				if (user.username.equals(username)) {
					return user;
				}
			}
		} 

		return null;
	}

	/**
	 * Approved only when the status is "C"; a missing doctor or a null status gives false.
	 */
	public boolean isDoctorApproved(String username) {
		User doctor = getUserSession().getDoctor(username);

		return doctor != null && doctor.useradmin__status != null ? doctor.useradmin__status.equals("C") : false;
	}
	
	/**
	 * Sends one request per doctor; each response is stored under that doctor's username and
	 * attached through setOfficeList.
	 */
	public void requestDoctorSchedules(List<User> doctors) {
		
		for (User doctor : doctors) {
			requestOfficeUpdate(doctor.username);
		}
	}
	
	/**
	 * Returns an empty list for doctor accounts or when the query throws.
	 */
	public List<User> fetchDoctorList() {
		// reads the admin's doctors from the database
		List<User> doctors = new ArrayList<>();
		
		if (!isDoctor()) {
			SessionsDataSource dataSource = new SessionsDataSource(context);
					
			try {					
				dataSource.open();	
				doctors = new ArrayList<User>(dataSource.getAdminDoctors());
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				
				
				dataSource.close();
				LogUtil.d("user doctor list " + doctors.size());
			}
		}
		
		return doctors;
		
	}

	public void requestOfficeUpdate(String username) {
		requestOfficeUpdate(username, false);
	}
	
	/**
	 * When isAdminUser is true, initDoctorUsers gets the first office, or null for an empty list,
	 * which it ignores.
	 */
	public void requestOfficeUpdate(final String username, final boolean isAdminUser) {

		String url = DoctorApi.getAllSchedules(username);

		TorneBexRequest<ObjectList> request  =  
				new TorneBexRequest<ObjectList>( 
						context,
						Method.GET, 
						url, 
						ObjectList.class, 
						TorneBexHelper.generateHeaders(getAuthToken()), 
						null,
						new Response.Listener<ObjectList>() {

							@Override
							public void onResponse(ObjectList response) {
								if (response != null && response.offices != null) {									
									setOfficeList(username, response.offices);
									
									if (isAdminUser) {
										initDoctorUsers(response.offices.isEmpty() ? null : response.offices.get(0));
									}
									
								}

							}
						}, 	    	 			
						new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {         	 			
								LogUtil.d("Error updating user!");
							}
						});

		RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
	}

	private void requestAdminDoctorOfficeSchedule() {

		for (User user : getAdminUser().doctors) {
			LogUtil.d("doc request office " + user.username);
			requestOfficeUpdate(user.username);
		}
	}
	
	/**
	 * A new office is only appended to the in-memory list; setOfficeList writes to the database
	 * only when an existing office with the same id is replaced.
	 */
	public void updateUserOffice(String username, Office office) {
		
		if (getTmpOfficeList() != null) {
			int index = Office.findIndex(getTmpOfficeList(), office.id);
			LogUtil.d("index " + index);
			if (index == -1){
				//new office addition
				getTmpOfficeList().add(office);							
				
			} else {
				
				LogUtil.d("update office");
				JsonUtil.printObjectValues(office);
				getTmpOfficeList().set(index, office);
				LogUtil.d(getTmpOfficeList().toString());
				JsonUtil.printObjectValues(getTmpOfficeList().get(0));
				setOfficeList(username, getTmpOfficeList());
			}
						
		}
		
	}
	
	/**
	 * Returns an empty list if opening or querying throws.
	 */
	public List<Office> getOfficeList(String username) {

		List<Office> officeList = new ArrayList<>();

		OfficesDataSource officesDataSource = new OfficesDataSource(context);

		try {

			officesDataSource.open();			
			officeList = officesDataSource.getOfficeList(username);

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			officesDataSource.close();
		}


		return officeList;
	}
	
	/**
	 * Keeps the members with role "D" in their original order.
	 */
	public List<User> getDoctorOfficeList(Office office) {
		List<User> doctorList = new ArrayList<User>();
		
		for (User user : office.members) {
			if (user.role.equals("D")) {
				doctorList.add(user);
			}
		}
		
		return doctorList;	
	}

	/**
	 * Returns the index of the first member with that username, or -1 if there is none.
	 */
	public int findDoctorMemberIndex(Office office, String username) {

		for (int i = 0; i<office.members.size(); i++) {
			if (office.members.get(i).username.equals(username)){
				return i;
			}
		}

		return -1;
	}

	/**
	 * Stores the list in the database first, then attaches it in memory: to the session itself
	 * when the username is the account's own, otherwise, for admin accounts, to the matching
	 * doctor. It does not reload the session afterwards.
	 */
	public void setOfficeList(String username, List<Office> officeList) {

		OfficesDataSource officesDataSource = new OfficesDataSource(context);

		try {

			officesDataSource.open();
			LogUtil.d("setofficelist " + officeList.size());
			if (!officeList.isEmpty()) JsonUtil.printObjectValues(officeList.get(0));
			officesDataSource.addOfficeList(username, officeList);

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			officesDataSource.close();
		}

		if (getUserSession().user != null && TextUtils.equals(getUserSession().user.username, username)) {
			userSession.officeList = officeList;
		} else {
			// this should be the doctor username request
			if (!isDoctor() && getAdminUser() != null && !getAdminUser().doctors.isEmpty()) {
				if (getUserSession().getDoctor(username) != null) {
					LogUtil.d(username + " =" + getUserSession().getDoctor(username));
					getUserSession().getDoctor(username).officeList = officeList;
				}

			}

		}

	}

	/**
	 * Always queries under "me", whatever account is loaded.
	 */
	public List<Notification> getNotificationList(String status, boolean withMessage) {

		String username = "me";	    	
		List<Notification> notificationList = new ArrayList<>();

		NotificationsDataSource notificationsDataSource = new NotificationsDataSource(context);

		try {

			notificationsDataSource.open();			
			notificationList = notificationsDataSource.getNotifications(username, status, withMessage);

		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			notificationsDataSource.close();
		}


		return notificationList;
	}
	
	/**
	 * Errors are ignored, so the previous plans stay in place.
	 */
	public void requestSubscriberPlans() {
		PaymentRequestHandler.getAllAvailablePlans(
				context, 
				getAuthToken(), 
				getUsername(), 
				new Response.Listener<ObjectList>() {

					@Override
					public void onResponse(ObjectList response) {
						setSubscriptionPlans(response.plans);

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
	}
	
	public void setSubscriptionPlans(List<Plan> plans) {
		subscriptionPlans.clear();
		subscriptionPlans.addAll(plans);
	}
	
	public List<Plan> getSubscriptionPlans() {
		return subscriptionPlans;
	}
	
	/**
	 * Returns the defaults wrapped under a "settings" key, giving the shape {"settings":{...}}.
	 */
	public static JsonObject getDefaultSettings(){
		
		//default value
		
		JsonObject defaultSettings = new JsonObject();
		
		defaultSettings.addProperty("activity__show_bio-office-create", true);
		defaultSettings.addProperty("activity__show_bio-office-delete", true);
		defaultSettings.addProperty("activity__show_bio-office-update", true);		
		defaultSettings.addProperty("activity__show_bio-update", false);		
		defaultSettings.addProperty("activity__show_appointment-create", false);		
		defaultSettings.addProperty("activity__show_appointment-delete", true);		
		defaultSettings.addProperty("activity__show_bio-walkin-create", false);		
		defaultSettings.addProperty("activity__show_bio-walkin-delete", false);
		
		JsonObject settings = new JsonObject();
		settings.add("settings", defaultSettings);
		
		return settings;
	}
	
	/**
	 * Sets the settings in memory and saves them as settings_dump; updateUserDb then reloads the
	 * session object from the database.
	 */
	public void setUserSettings(JsonObject settings) {
		getUserSession().settings = settings;
		ContentValues cv = new ContentValues();
		cv.put("settings_dump", settings.toString());
		
		updateUserDb(cv);
	}
	
	public JsonObject getUserSettings() {
		// Reads the field directly, with no lazy reload, so it throws if the session is not
		// loaded.
		return userSession.settings;
	}
	
	public void requestSettingsUpdate() {
		
		// Settings are always fetched for the logged-in account's own username.
		String url = UserApi.getSettings(getAdminUser().username);
		
		TorneBexRequest<JsonObject> request  =  
				 new TorneBexRequest<JsonObject>( 
						 context,
						 Method.GET, 
						 url, 
						 JsonObject.class, 
						 TorneBexHelper.generateHeaders(getAuthToken()), 
						 null,
						 		new Response.Listener<JsonObject>() {

							 @Override
							 public void onResponse(JsonObject response) {
								 LogUtil.d("got user settings");
								 setUserSettings(response);
							 }
						 },
						 new Response.ErrorListener() {

							 @Override
							 public void onErrorResponse(VolleyError error) {				
								 LogUtil.d("Error updating user settings!");
							 }
						 });

		RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
	
	}
	
	/**
	 * The caller's listener receives a WalletStatus; errors are only logged.
	 */
	public void requestBalanceUpdate(String username, Response.Listener listener) {
		
		String url = PaymentApi.status(username);
		
		LogUtil.d(url);
		
		TorneBexRequest<WalletStatus> request  =  
				 new TorneBexRequest<WalletStatus>( 
						 context,
						 Method.GET, 
						 url, 
						 WalletStatus.class, 
						 TorneBexHelper.generateHeaders(getAuthToken()), 
						 null,
						 listener, 		
						 new Response.ErrorListener() {

							 @Override
							 public void onErrorResponse(VolleyError error) {				
								 LogUtil.d("Error updating user balance!");
							 }
						 });

		RequestQueueSingleton.getInstance(context).addToRequestQueue(request);
		
	}
		
}
