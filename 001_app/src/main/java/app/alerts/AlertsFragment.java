package app.alerts;

import a.c.h.a.u;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordaro.pandemic.MainActivity2;
import com.tordaro.pandemic.R;
import com.tordaro.pandemic.Services.MainApplication;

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
    /**
     * These static fields are shared by every instance and outlive view recreation, so seen ids
     * and stored alerts persist across fragments.
     */
    public static TextView alertsText;
    public static TextView deleteAlertsButton;

    public static View rootView;
    public RecyclerView alertsList;
    public static AlertAdapter alertStore;
    public static List<Integer> pendingIds   = new ArrayList<>();
    public static List<Integer> shownIds = new ArrayList<>();
    public Integer alertId;
    public View badgeContainer;
    public Context appContext;
    public AlertCountListener countListener;
    public static boolean badgeShown = false;
    /**
     * Guards w so only one unacknowledged-list request is in flight. UnacknowledgedCallback clears
     * it on success, parse failure and error.
     */
    public static boolean fetching = false;

    public interface AlertCountListener{
        void onCountChanged(int i);
    }

    /**
     * Reacts only to the alert action and fetches each id at most once.
     */
    public class AlertReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("com.HDWB.Intent.action.OMNI_ALERT_NOTIFICATION")) {

                //read intent extras here
                Bundle extras = intent.getExtras();
                // Bundle.getInt returns 0 when the key is absent, so 0 then goes through as an id.
                alertId = extras.getInt(MainActivity2.alertIdKey);
                // Returning here also skips the log line. fetchAlert repeats the same check.
                if(containsId(shownIds,alertId)) { // skip alerts that were already fetched
                   return;
                }
                Log.d(AlertReceiver.class.getSimpleName(), "received new alert notification id: " + alertId);

                fetchAlert(alertId);

            }
        }
    }

    /**
     * Any badge is hidden first, so a count of 0 leaves it hidden.
     */
    public void updateBadge(){
        if(badgeShown){
            hideBadge();
        }

        TabLayout.g tab = MainActivity2.notificationsTab;
        if(tab == null){
            return;
        }
        if (tab.e != null) {
            tab.e.setVisibility(View.GONE);
        }
        // The old tab.e view is hidden before tab.a is called with the badged layout.
        tab.a(R.layout.badged_tab);

        int notifications = alertStore.a();
        if (notifications > 0) {
            TextView badgeTextView = null;
            if (tab.e != null) {
                badgeTextView = (TextView) tab.e.findViewById(R.id.badge);
                badgeContainer = tab.e.findViewById(R.id.badgeContainer);
                if(badgeTextView != null) {
                    badgeTextView.setText(new Integer(notifications).toString());
                    // Above 9 the count has two or more digits, so the badge wraps its content and
                    // gets a 6 px left margin.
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
            // Set whenever the count is positive, even if the badge views were not found.
            badgeShown = true;
        }
    }
    public void hideBadge(){
        if(badgeContainer != null){
            badgeContainer.setVisibility(View.GONE);
        }
        badgeShown = false;
    }

    public void fetchAlert(final Integer alertId){
        // The id is recorded before the request, so a failed or unparseable response is not
        // fetched again for that id.
        if(alertId != null && !containsId(shownIds,alertId)) {
            shownIds.add(alertId);
           SharedPreferences preferences = MainActivity2.preferences;
           if(preferences == null) {
               preferences = PreferenceManager.getDefaultSharedPreferences(e().getBaseContext());
           }
           String baseUrl = preferences.getString("baseURL", MainApplication.apiBaseUrl);
           if (baseUrl.indexOf("http") < 0) {
               baseUrl = "https://" + baseUrl;
           }
           String startUrl = baseUrl + "/api/phonenotifications/" + alertId;
           u.a(appContext, startUrl,
                   new ResponseCallback() {
                       @Override
                       public void onResponse(Object response) {
                           // The response is expected to be a String; both the log and the parse
                           // cast it.
                           Log.v(getClass().getSimpleName(), "<fetchAlert> response: " + (String) response);
                           JSONObject jsonResponse = null;
                           try {
                               jsonResponse = new JSONObject((String) response);
                               // Any missing field throws before the list changes, so no partial
                               // alert is added.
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
    public void w() {
        super.w();
        // Uses apiBaseUrl directly, without the preference lookup or the https prefix that
        // fetchAlert applies.
        if(!fetching) {
            fetching = true;
            u.a(appContext, MainApplication.apiBaseUrl + "/api/phonenotifications/", new UnacknowledgedCallback(this));
        }
    }

    public AlertAdapter getAlertStore(){
        return alertStore;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

       if(h != null){
          alertId = h.getInt(MainActivity2.alertIdKey);
           if(alertId != null){
               fetchAlert(alertId);
           }
       }

        // Kept for the later u.a calls in fetchAlert, acknowledgeAlert and w.
        appContext = e().getApplicationContext();

        AlertReceiver alertReceiver = new AlertReceiver();
        IntentFilter filters = new IntentFilter();
        filters.addAction("com.HDWB.Intent.action.OMNI_ALERT_NOTIFICATION");
        e().registerReceiver(alertReceiver, filters);

       if(s()){
       }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
            alertsText = rootView.findViewById(R.id.alertsText);

            deleteAlertsButton  = rootView.findViewById(R.id.deleteAlerts);

            // Created once and kept in a static field, so alerts added earlier survive a new view.
            if(alertStore == null) {
                alertStore = new AlertAdapter(h(), s);
            }
            alertsText.setText(alertStore.a() + " new notification(s)");

            if(countListener != null){
                // The listener gets the starting value as soon as the view is built.
                countListener.onCountChanged(alertStore.a());
            }


            alertsList = rootView.findViewById(R.id.alertsList);
            h();
            alertsList.setLayoutManager(new LinearLayoutManager(LinearLayoutManager.VERTICAL, false));
            alertsList.setHasFixedSize(true);
            alertsList.setAdapter(alertStore);


// We are using ItemTouchHelper to enable swipe to delete functionality and to detect the swipe event. We will attach a SwipeDeleteCallback with it.
            a.c.h.h.b2.a_2 mIth;

            // 4: swipe to the left
            SwipeDeleteCallback mSimpleItemTouchCallback = new SwipeDeleteCallback(this, 0, 4);
            mIth = new a.c.h.h.b2.a_2(mSimpleItemTouchCallback);

// Attach the ItemTouchHelper to the recyclerview
            RecyclerView previousList = mIth.r;
            // Detaches mIth from any previous list before registering on alertsList, so one helper
            // never listens to two lists.
            if (previousList != alertsList) {
                if (previousList != null) {
                    previousList.b((RecyclerView.m) mIth);
                    mIth.r.b(mIth.B);
                    mIth.r.b((RecyclerView.p) mIth);
                    for (int i = mIth.p.size() - 1; i >= 0; i--) {
                        a.c.h.h.b2.a_2.f recoverAnimation = mIth.p.get(0);
                        mIth.m.a(recoverAnimation.e);
                    }
                    mIth.p.clear();
                    mIth.x = null;
                    mIth.y = -1;
                    mIth.a();
                    a.c.h.h.b2.a_2.e_2 gestureListener = mIth.A;
                    if (gestureListener != null) {
                        gestureListener.b = false;
                        mIth.A = null;
                    }
                    if (mIth.z != null) {
                        mIth.z = null;
                    }
                }
                mIth.r = alertsList;
                if (alertsList != null) {
                    Resources resources = alertsList.getResources();
                    mIth.f = resources.getDimension(a.c.h.f.a_2.item_touch_helper_swipe_escape_velocity);
                    mIth.g = resources.getDimension(a.c.h.f.a_2.item_touch_helper_swipe_escape_max_velocity);
                    // Touch slop comes from ViewConfiguration and is scaled for the device.
                    mIth.q_2 = ViewConfiguration.get(mIth.r.getContext()).getScaledTouchSlop();
                    mIth.r.a((RecyclerView.m) mIth);
                    mIth.r.a(mIth.B);
                    mIth.r.a((RecyclerView.p) mIth);
                    mIth.A = mIth.new e_2();
                    Context listContext = mIth.r.getContext();
                    a.c.h.h.b2.a_2.e_2 gestureListener = mIth.A;
                    mIth.z = new a.c.g.j.d_2(listContext, gestureListener);
                }
            }

// Draw a background behind the items while they animate after a swipe
                alertsList.a(new SwipeBackgroundDecoration( this));

            // Hidden when the list starts empty. The click handler hides it after clearing.
            if(alertStore.a() < 1){
                deleteAlertsButton.setVisibility(View.GONE);
            }
            deleteAlertsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The list is cleared before the adapter is told and the text refreshed, so
                    // both see the empty list.
                    alertStore.alerts.clear();
                    alertStore.alerts.removeAll(new ArrayList<Alert>());
                    alertStore.a_5.a();
                    alertsText.setText(alertStore.a() + " new notifications");
                    hideBadge();
                    badgeShown = false;
                    deleteAlertsButton.setVisibility(View.GONE);
                }
            });

            // Runs last, after alertStore exists and the list is attached.
            updateBadge();

        return rootView;
    }

    /**
     * Uses MainApplication.baseUrl and the same https rule as fetchAlert. A failure is only logged
     * and the call is not retried.
     */
    public final void acknowledgeAlert(final Integer alertId){
        String baseUrl = MainApplication.baseUrl;
        if (baseUrl.indexOf("http") < 0) {
            baseUrl = "https://" + baseUrl;
        }
        String ackUrl = baseUrl + "/api/phonenotifications/" + alertId + "/acknowledge";
        u.a(appContext, ackUrl, new JSONObject(),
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
     * All six fields are required. The timestamp is read as epoch milliseconds, so 1000 is one
     * second after 1970-01-01 UTC.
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
            alertStore.a_5.a();
        // Looked up again from the static rootView, which points to the most recently built view.
        alertsText = rootView.findViewById(R.id.alertsText);
        alertsText.setText(alertStore.a() + " new notification(s)");
        updateBadge();
    }

    /**
     * Compares int values because == on two Integer objects compares references outside the small
     * cached range. A null target or element throws.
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
    public void b(Bundle savedInstanceState) {

    }

}
