/*
 * Shows a swipeable list of alerts fetched from a server, and keeps a count badge on a tab in step
 * with it. Alert ids come from three places: a registered broadcast receiver, the fragment
 * arguments, and a poll in onResume that UnacknowledgedCallback handles. Each id goes through
 * fetchAlert, and addAlert turns the JSON response into an Alert, appends it to the shared
 * adapter, then refreshes the count text and updateBadge. The adapter, id lists, views and both
 * flags are static, so every instance shares them and they outlive any one fragment. The receiver
 * is registered in onCreate and unregistered in onDestroy, so getActivity must be non-null in
 * both.
 */
package app.alerts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordaro.pandemic.MainActivity2;
import com.tordaro.pandemic.R;
import com.tordaro.pandemic.Services.MainApplication;

import app.network.ApiClient;
import app.network.ResponseCallback;
import app.ui.AlertAdapter;
import app.ui.model.Alert;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertsFragment  extends Fragment {
    public String logTag = AlertsFragment.class.getName();
    public static TextView alertsText;
    public static TextView deleteAlertsButton;

    public static View rootView;
    public RecyclerView alertsList;
    public static AlertAdapter alertStore;
    /**
     * Ids from the latest unacknowledged poll waiting to be fetched and acknowledged;
     * UnacknowledgedCallback adds them without duplicates and clears the list after processing.
     */
    public static List<Integer> pendingIds   = new ArrayList<>();
    /**
     * Every id fetchAlert has requested; an id is added before its request completes, so the same
     * id is never requested twice, even when the first request fails.
     */
    public static List<Integer> shownIds = new ArrayList<>();
    public Integer alertId;
    public View badgeContainer;
    public Context appContext;
    public AlertReceiver alertReceiver;
    public AlertCountListener alertCountListener;
    /**
     * Set once updateBadge has shown a count; the next updateBadge call uses it to hide the
     * previous badge first.
     */
    public static boolean badgeShown = false;
    /**
     * Keeps onResume from starting a second unacknowledged poll while one is in flight;
     * UnacknowledgedCallback resets it on success, parse failure or error.
     */
    public static boolean fetching = false;

    /**
     * Receives the adapter's item count; only onCreateView calls it, and only when the field has
     * been set.
     */
    public interface AlertCountListener{
        void onUnreadCountChanged(int i);
    }

    /**
     * Reacts only to the alert-notification action, reads the id extra stored under
     * MainActivity2.alertIdKey and passes ids not yet in shownIds to fetchAlert.
     */
    public class AlertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("com.HDWB.Intent.action.OMNI_ALERT_NOTIFICATION")) {

                //read intent extras here
                Bundle extras = intent.getExtras();
                // Bundle.getInt returns 0 when the key is missing, so a broadcast without the
                // extra is handled as id 0.
                alertId = extras.getInt(MainActivity2.alertIdKey);
                if(containsId(shownIds,alertId)) { // skip alerts that were already fetched
                   return;
                }
                Log.d(AlertReceiver.class.getSimpleName(), "received new alert notification id: " + alertId);

                fetchAlert(alertId);

            }
        }
    }

    /**
     * Replaces the tab's custom view with the badged layout on every call and then writes the
     * adapter count into it. With zero alerts the new layout is still set, but the container keeps
     * its layout-defined visibility and badgeShown stays false.
     */
    public void updateBadge(){
        if(badgeShown){
            hideBadge();
        }

        // Returns early while the activity has not provided the tab yet, so no badge is set up.
        TabLayout.Tab tab = MainActivity2.notificationsTab;
        if(tab == null){
            return;
        }
        if (tab.getCustomView() != null) {
            tab.getCustomView().setVisibility(View.GONE);
        }
        // The old custom view is hidden before setCustomView is called with the badged layout.
        tab.setCustomView(R.layout.badged_tab);

        int notifications = alertStore.getItemCount();
        if (notifications > 0) {
            TextView badgeTextView = null;
            if (tab.getCustomView() != null) {
                badgeTextView = (TextView) tab.getCustomView().findViewById(R.id.badge);
                badgeContainer = tab.getCustomView().findViewById(R.id.badgeContainer);
                if(badgeTextView != null) {
                    badgeTextView.setText(String.valueOf(notifications));
                    // Counts of 10 or more get wrap-content params with a 6-pixel left margin
                    // (setMargins takes pixels); counts 1 to 9 keep the layout's own params. For
                    // example, 12 alerts shows "12" with the margin.
                    if(notifications > 9){
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.setMargins(6, 0, 0, 0);
                        badgeTextView.setLayoutParams(params);
                    }
                }
                if(badgeContainer != null){
                    badgeContainer.setVisibility(View.VISIBLE);
                }
            }
            badgeShown = true;
        }
    }
    /**
     * Acts only on the container found by the most recent updateBadge call.
     */
    public void hideBadge(){
        if(badgeContainer != null){
            badgeContainer.setVisibility(View.GONE);
        }
        badgeShown = false;
    }

    /**
     * Requests one notification by id. Because the id goes into shownIds first, a repeat call for
     * the same id does nothing, whether it comes from the receiver, the arguments or the poll. The
     * response must be a JSON object string; a parse or missing-key error is logged and that alert
     * is dropped.
     */
    public void fetchAlert(final Integer alertId){
        if(alertId != null && !containsId(shownIds,alertId)) {
            shownIds.add(alertId);
           String startUrl = serverUrl() + "/api/phonenotifications/" + alertId;
           ApiClient.request(appContext, startUrl,
                   new ResponseCallback() {
                       @Override
                       public void onResponse(Object response) {
                           Log.v(getClass().getSimpleName(), "<fetchAlert> response: " + (String) response);
                           JSONObject jsonResponse = null;
                           try {
                               jsonResponse = new JSONObject((String) response);
                               addAlert(alertId, jsonResponse);
                           } catch (JSONException e) {
                               Log.e(logTag, e.getLocalizedMessage());
                           }
                       }

                       @Override
                       public void onError(String error) {
                           Log.e(logTag, "Fetch Notification Failed");
                       }
                   });
       }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same server as fetchAlert and acknowledgeAlert.
        if(!fetching) {
            // The flag is set before the request, so later resumes skip polling until the callback
            // clears it.
            fetching = true;
            ApiClient.request(appContext, serverUrl() + "/api/phonenotifications/", new UnacknowledgedCallback(this));
        }
    }

    /**
     * The server the preference baseURL names (apiBaseUrl when none is stored), with https:// added
     * when it has no scheme.
     */
    public final String serverUrl() {
        // The activity's preferences are used when set; otherwise the default preferences come
        // from appContext, which must already be assigned by then.
        SharedPreferences preferences = MainActivity2.preferences;
        if(preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        }
        String baseUrl = preferences.getString("baseURL", MainApplication.apiBaseUrl);
        if (baseUrl.indexOf("http") < 0) {
            baseUrl = "https://" + baseUrl;
        }
        return baseUrl;
    }

    public AlertAdapter getAlertStore(){
        return alertStore;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       if(getArguments() != null){
          // getInt returns a primitive, so alertId is boxed from 0 when the key is absent.
          alertId = getArguments().getInt(MainActivity2.alertIdKey);
           if(alertId != null){
               fetchAlert(alertId);
           }
       }

        // Kept for the later requests in fetchAlert, acknowledgeAlert and onResume.
        appContext = getActivity().getApplicationContext();

        alertReceiver = new AlertReceiver();
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.HDWB.Intent.action.OMNI_ALERT_NOTIFICATION");
        // Paired with the unregisterReceiver call in onDestroy; registering again without
        // unregistering would deliver each broadcast to both receivers.
        getActivity().registerReceiver(alertReceiver, filters);

       if(isAdded()){
       }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(alertReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
            alertsText = rootView.findViewById(R.id.alertsText);

            deleteAlertsButton  = rootView.findViewById(R.id.deleteAlerts);

            // The adapter is created once and shared, so a recreated view shows the alerts already
            // collected.
            if(alertStore == null) {
                alertStore = new AlertAdapter(getContext(), getFragmentManager());
            }
            alertsText.setText(alertStore.getItemCount() + " new notification(s)");

            // Tells the listener the current count each time the view is built, not each time an
            // alert is added.
            if(alertCountListener != null){
                alertCountListener.onUnreadCountChanged(alertStore.getItemCount());
            }


            alertsList = rootView.findViewById(R.id.alertsList);
            alertsList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
            alertsList.setHasFixedSize(true);
            alertsList.setAdapter(alertStore);


// We are using ItemTouchHelper to enable swipe to delete functionality and to detect the swipe event. We will attach a SwipeDeleteCallback with it.
            ItemTouchHelper mIth;

            // 4: swipe to the left
            SwipeDeleteCallback mSimpleItemTouchCallback = new SwipeDeleteCallback(this, 0, 4);
            mIth = new ItemTouchHelper(mSimpleItemTouchCallback);

// Attach the ItemTouchHelper to the recyclerview
            mIth.attachToRecyclerView(alertsList);

// Draw a background behind the items while they animate after a swipe
                alertsList.addItemDecoration(new SwipeBackgroundDecoration( this));

            if(alertStore.getItemCount() < 1){
                deleteAlertsButton.setVisibility(View.GONE);
            }
            // Empties the shared list and resets the count text, the badge and the button in one
            // step, so the list, text and badge agree again.
            deleteAlertsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    alertStore.alerts.clear();
                    alertStore.alerts.removeAll(new ArrayList<Alert>());
                    alertStore.notifyDataSetChanged();
                    alertsText.setText(alertStore.getItemCount() + " new notifications");
                    hideBadge();
                    badgeShown = false;
                    deleteAlertsButton.setVisibility(View.GONE);
                }
            });

            // Runs after the adapter is attached so the badge matches the count at view creation.
            updateBadge();

        return rootView;
    }

    /**
     * Uses the same server as fetchAlert. A failure is only logged and the call is not retried.
     */
    public final void acknowledgeAlert(final Integer alertId){
        String ackUrl = serverUrl() + "/api/phonenotifications/" + alertId + "/acknowledge";
        ApiClient.request(appContext, ackUrl, new JSONObject(),
                new ResponseCallback() {
                    @Override
                    public void onResponse(Object response) {
                        Log.d(logTag,"Phone Notification Acknowledge success id: "+alertId);
                    }

                    @Override
                    public void onError(String error) {
                        Log.e(logTag,"Phone Notification Acknowledge Failed");
                    }
                });
    }

    /**
     * All six keys must be present, because getString and getLong throw JSONException on a missing
     * key, and that exception reaches fetchAlert's catch. The timestamp is read as milliseconds
     * since the epoch. rootView must exist, so onCreateView has to have run first.
     */
    public final void addAlert(Integer id, JSONObject response) throws JSONException {
        Alert newAlert = new Alert(
                id,
                response.getString("title"),
                response.getString("body"),
                response.getString("severity"),
                response.getString("from"),
                new Date(response.getLong("timestamp"))
        );
            alertStore.alerts.add(newAlert);
            alertStore.notifyDataSetChanged();
        // alertsText is looked up again from rootView so that the text shown is the current
        // view's.
        alertsText = rootView.findViewById(R.id.alertsText);
        alertsText.setText(alertStore.getItemCount() + " new notification(s)");
        updateBadge();
    }

    /**
     * Compares int values rather than Integer references, because == on two Integer objects can be
     * false for equal values such as 1000. The target must be non-null.
     */
    public final boolean containsId(List<Integer> items, Integer target){
        for(Integer id: items){
            if(id.intValue() == target.intValue()){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

}
