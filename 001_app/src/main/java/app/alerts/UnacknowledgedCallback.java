package app.alerts;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.network.ResponseCallback;

/**
 * Handles the list of unacknowledged alerts requested in AlertsFragment.onResume.
 */
public class UnacknowledgedCallback implements ResponseCallback{

    public final AlertsFragment fragment;

    public UnacknowledgedCallback(AlertsFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Object response) {

        JSONArray array = null;
        try {
            // Each element must be an object with an int "id". One bad element throws, and the ids
            // after it are skipped.
            array = new JSONArray((String) response);
            for(int i = 0; i < array.length(); i++)    // Iterate through array
            {
                JSONObject jso = (JSONObject) array.get(i);   // Get JSONObject of Array
                Integer Id = jso.getInt("id");

                if(!fragment.containsId(fragment.pendingIds,Id)) {
                    fragment.pendingIds.add(Id);
                }
            }
            // process unacknowledged ids immediately: fetch first, then acknowledge
            for(Integer id : fragment.pendingIds){
                fragment.fetchAlert(id);
                fragment.acknowledgeAlert(id);
            }
            // Not reached after a parse failure, so ids added before it stay pending and are
            // handled with the next good response.
            fragment.pendingIds.clear();
            Log.d(fragment.logTag, "received: " + (String) response);

        } catch (JSONException e) {
            Log.e(fragment.logTag,e.getLocalizedMessage());
        }finally{
            // Runs even on a parse failure, so later onResume calls can poll again.
            fragment.fetching = false;
        }
    }

    @Override
    public void onError(String error) {

        Log.e(fragment.logTag,"Get Unacknowledged Phone Notifications Failed");
        // The same reset on a failed request keeps polling possible.
        fragment.fetching = false;
    }
}
