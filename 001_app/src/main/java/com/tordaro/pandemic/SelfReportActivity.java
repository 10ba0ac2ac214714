/*
 * Builds its form in code: one text field per entry of FIELDS, hinted with the option's text, then
 * one radio button per entry of EVENTS, with the first preselected. send reads the device id,
 * creates a PostableEvent stamped with the current time and the chosen event's id, and adds one
 * PostableOption per field. It then posts the serialized event as JSON to the baseURL preference
 * plus "/api/location". A reply closes the screen with a toast, and an error only shows a toast.
 */
package com.tordaro.pandemic;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Toast;

import app.network.ApiClient;
import app.network.ResponseCallback;

import com.tordaro.pandemic.Services.MainApplication;
import com.tordaro.pandemic.communication.communicationModels.PostableEvent;
import com.tordaro.pandemic.communication.communicationModels.PostableOption;
import com.tordaro.pandemic.communication.enums.Events;
import com.tordaro.pandemic.communication.enums.Options;

import org.json.JSONObject;

/**
 * A COVID self report: one field per COVID option and a choice of the COVID event, posted to the
 * server's event path as the background service posts its events.
 */
public class SelfReportActivity extends Activity {
    /**
     * This order sets both the order of the inputs on screen and the order of the options in the
     * event, and inputs is indexed in step with it.
     */
    public static final Options[] FIELDS = {Options.COVID_TEST_DATE, Options.COVID_CONFIRMED_DATE, Options.COVID_CASE_NUMBER,
            Options.COVID_START_DATE, Options.COVID_TEST_TYPE, Options.COVID_TEST_RESULT};
    /**
     * The entry at index i gets radio id i + 1.
     */
    public static final Events[] EVENTS = {Events.EXPOSED_TO_INFECTED_PERSON, Events.COVID_POSITIVE, Events.INFECTION_TEST_REPORT};

    /**
     * Sized from FIELDS, so each input sits at the same index as its option.
     */
    public final EditText[] inputs = new EditText[FIELDS.length];
    public RadioGroup eventChoice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < FIELDS.length; i++) {
            inputs[i] = new EditText(this);
            inputs[i].setHint(FIELDS[i].toString());
            form.addView(inputs[i]);
        }
        eventChoice = new RadioGroup(this);
        for (int i = 0; i < EVENTS.length; i++) {
            RadioButton choice = new RadioButton(this);
            // Ids start at 1, and send subtracts 1 to get the EVENTS index back: id 2 maps to
            // EVENTS[1], COVID_POSITIVE.
            choice.setId(i + 1);
            choice.setText(EVENTS[i].name().replace('_', ' '));
            eventChoice.addView(choice);
        }
        // Checking id 1 preselects the first event, so a checked id exists when send first reads
        // it.
        eventChoice.check(1);
        form.addView(eventChoice);
        Button send = new Button(this);
        send.setText("Send report");
        send.setOnClickListener(v -> send());
        form.addView(send);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    public void send() {
        // The deviceID stored by RequestCodeActivity wins, and the static MainApplication.deviceId
        // is only the fallback.
        String deviceId = PreferenceManager.getDefaultSharedPreferences(this).getString("deviceID", MainApplication.deviceId);
        // The event is created before the fields are checked, so its timestamp is the time of the
        // tap.
        PostableEvent event = new PostableEvent(deviceId, System.currentTimeMillis(), EVENTS[eventChoice.getCheckedRadioButtonId() - 1].getID());
        for (int i = 0; i < FIELDS.length; i++) {
            String value = inputs[i].getText().toString().trim();
            // Every field is required: the first blank one, in FIELDS order, shows a toast and
            // nothing is sent.
            if (value.isEmpty()) {
                Toast.makeText(this, FIELDS[i] + " is required", Toast.LENGTH_SHORT).show();
                return;
            }
            event.getOptionList().add(new PostableOption(FIELDS[i].getID(), value));
        }
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("baseURL", MainApplication.apiBaseUrl);
        if (baseUrl.indexOf("http") < 0) {
            baseUrl = "https://" + baseUrl;
        }
        try {
            // The serialized event is parsed into a JSONObject before it is sent, and a parse or
            // request failure lands in the catch below, where it is only logged.
            ApiClient.request(this, baseUrl + "/api/location", new JSONObject(event.Serialize()), new ResponseCallback() {
                @Override
                public void onResponse(Object response) {
                    Toast.makeText(SelfReportActivity.this, "Report sent", Toast.LENGTH_SHORT).show();
                    // The form closes only after a reply; on error it stays open with the values
                    // entered.
                    finish();
                }

                @Override
                public void onError(String err) {
                    Toast.makeText(SelfReportActivity.this, "Report failed: " + err, Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            Log.e("SelfReportActivity", "" + e.getLocalizedMessage());
        }
    }
}
