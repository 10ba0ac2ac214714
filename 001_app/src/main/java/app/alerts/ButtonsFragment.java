/*
 * Shows a panel of alert buttons with a sign-in switch, and turns long presses on those buttons
 * into broadcast intents that carry the alert's event name. The long-click listener picks the
 * alert by view id and calls one of the static send methods, all of which end in broadcastEvent.
 * It then gives the button its pressed look and starts a CountdownButton on it. The sign-in switch
 * writes a boolean "signedin" flag to the default shared preferences and refreshes the status
 * line. onCreateView must run before either listener fires, because it assigns the
 * motionDescription and signInSwitch fields that both listeners read.
 */
package app.alerts;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.tordaro.pandemic.R;

import app.ui.effects.CountdownButton;

@SuppressWarnings("ALL")
public class ButtonsFragment extends Fragment implements View.OnClickListener  {
    /**
     * Status line below the switch; it is assigned in onCreateView and its text is rewritten only
     * by updateStatusText.
     */
    public TextView motionDescription;
    /**
     * Sign-in toggle. When holster detection is on it is hidden and is never set from the stored
     * flag.
     */
    public Switch signInSwitch;
    public WebView webView;


    public ButtonsFragment() {

        // Required empty public constructor
    }


    /**
     * One instance is shared by all five alert buttons. Returning true consumes the long press, so
     * the regular click is not delivered as well.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v) {
            Log.d("this","got on long click");
            switch (v.getId())
            {
                case R.id.sign_in:
                {
                    if(signInSwitch.isChecked()){
                        enableSignIn();
                    }

                    else{
                        disableSignIn();
                    }
                    updateStatusText();

                }
                    break;
                case R.id.button_panic:
                {
                    // The event is broadcast first. The button then shows its pressed state: the
                    // red_grads background, plus the pressed icon in the top compound-drawable
                    // slot.
                    sendPanicEvent(ButtonsFragment.this);
                    v.setBackgroundResource(R.drawable.red_grads);

                    Button b = (Button)v;

                    Drawable myIcon = getResources().getDrawable( R.drawable.ic_panic_pressed );
                    // Only the top drawable is given; the left, right and bottom slots are cleared
                    // to null.
                    b.setCompoundDrawablesWithIntrinsicBounds(null,myIcon,null,null);

                    // CountdownButton is given the gradients background, the panic icon from
                    // ic_icon_panic and two 500 values, and is started at once.
                    new CountdownButton(b,R.drawable.gradients,getResources().getDrawable(R.drawable.ic_icon_panic),500,500).start();


                }
                break;
                case R.id.button_checkin:
                {
                    sendCheckinEvent(ButtonsFragment.this);
                    // Check-in changes only the background colour, so it passes null as the icon
                    // to CountdownButton.
                    v.setBackgroundResource(R.color.darkGreen);

                    new CountdownButton((Button)v,R.color.colorCheckIn,null,500,500).start();


                }
                break;
                case R.id.button_fire:
                {
                    // Follows the same flow as panic, using the fire icons. Calling through the
                    // class name is equivalent here because the method is static.
                    ButtonsFragment.sendFireEvent(ButtonsFragment.this);
                    v.setBackgroundResource(R.drawable.red_grads);

                    Button b = (Button)v;

                    Drawable myIcon = getResources().getDrawable( R.drawable.ic_fire_pressed );
                    b.setCompoundDrawablesWithIntrinsicBounds(null,myIcon,null,null);

                    new CountdownButton(b,R.drawable.gradients,getResources().getDrawable(R.drawable.ic_icon_fire),500,500).start();

                }
                break;
                case R.id.button_ems:
                {

                    // Follows the same flow as panic, using the EMS icons.
                    ButtonsFragment.sendEmsEvent(ButtonsFragment.this);





                    v.setBackgroundResource(R.drawable.red_grads);

                    Button b = (Button)v;

                    Drawable myIcon = getResources().getDrawable( R.drawable.ic_ems_pressed );
                    b.setCompoundDrawablesWithIntrinsicBounds(null,myIcon,null,null);

                    new CountdownButton(b,R.drawable.gradients,getResources().getDrawable(R.drawable.ic_icon_ems),500,500).start();
                }
                break;
                case R.id.button_shot_fired:
                {
                    // Shots fired uses ic_icon_shooter as the icon passed to CountdownButton.
                    sendShotsFiredEvent(ButtonsFragment.this);
                    v.setBackgroundResource(R.drawable.red_grads);

                    Button b = (Button)v;

                    Drawable myIcon = getResources().getDrawable( R.drawable.ic_shotsfired_pressed );
                    b.setCompoundDrawablesWithIntrinsicBounds(null,myIcon,null,null);

                    new CountdownButton(b,R.drawable.gradients,getResources().getDrawable(R.drawable.ic_icon_shooter),500,500).start();
                }
                break;
            }

            return true;
        }
    };



    /**
     * Each static sender only maps one alert to its event name. The fragment is passed in so that
     * broadcastEvent runs against that fragment's activity.
     */
    public static void sendCheckinEvent(ButtonsFragment f)
    {
        f.broadcastEvent("OMNI_CHECKIN");
    }

    public static void sendPanicEvent(ButtonsFragment f)
    {
        f.broadcastEvent("OMNI_PANIC");
    }

    public static void sendEmsEvent(ButtonsFragment f)
    {
        f.broadcastEvent("OMNI_EMS");
    }

    public static void sendFireEvent(ButtonsFragment f)
    {
        f.broadcastEvent("OMNI_FIRE");
    }

    public static void sendShotsFiredEvent (ButtonsFragment f)
    {
        f.broadcastEvent("OMNI_SHOTS_FIRED");
    }

    /**
     * Stores signedin=true with commit(), which writes synchronously on the calling thread before
     * it returns.
     */
    public final void enableSignIn(){
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor editor = mPrefs.edit();
        boolean signedIn = true;
        editor.putBoolean("signedin", signedIn).commit();
    }

    /**
     * Mirror of enableSignIn that stores false.
     */
    public final void disableSignIn(){
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final SharedPreferences.Editor editor = mPrefs.edit();
        boolean signedIn = false;
        editor.putBoolean("signedin", signedIn).commit();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Builds an implicit broadcast with a fixed custom action, the event name and the current
     * wall-clock time in milliseconds. getActivity() is null when the fragment is not attached, so
     * the call must happen while it is attached.
     */
    public final void broadcastEvent (String eventName)
    {
        Intent intent = new Intent();
        intent.setAction("com.HDWB.Intent.action.OMNI_EVENT");
        intent.putExtra("event_name",eventName);
        intent.putExtra("timestamp",System.currentTimeMillis());
        getActivity().sendBroadcast(intent);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // a short tap on panic only refreshes the sign-in state; the alert itself needs a long click
            case R.id.button_panic:
                // with the switch hidden (holster mode) the stored flag stays as it was
                if (signInSwitch.getVisibility() != View.VISIBLE) break;
            // The switch's click listener runs after the switch has toggled, so isChecked()
            // already reflects the user's new choice.
            case R.id.sign_in:
                if(signInSwitch.isChecked()) {
                    enableSignIn();
                }
                else {
                    disableSignIn();
                }
                updateStatusText();
                break;

        }}


    /**
     * Picks one of four messages. The outer test adds shot detection to the wording when either
     * power-domain or time-domain settings are on, and the switch's checked state chooses enabled
     * or disabled. Example: time-domain on with the switch checked gives the message that man
     * down, impact and shot detection are enabled.
     */
    public final void updateStatusText(){

        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if ((mPrefs.getBoolean("enablePowerDomainSettings", false)) || (mPrefs.getBoolean("enableTimeDomainSettings", false))){

            if (signInSwitch.isChecked()) {
                motionDescription.setText("Man down, impact, and shot detection are enabled");
            }
            else
            {
                motionDescription.setText("Man down, impact, and shot detection are disabled");
            }

        }
        else
        {
            if (signInSwitch.isChecked()) {
                motionDescription.setText("Man down and impact detection are enabled");
            }
            else {
                motionDescription.setText("Man down and impact detection are disabled");
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_buttons, container, false);


        this.webView = view.findViewById(R.id.webview);
        this.webView.loadUrl("https://status.example/?token=YOUR_ACCESS_TOKEN");

        WebSettings webSettings = this.webView.getSettings();
        // JavaScript is enabled for the page loaded above.
        webSettings.setJavaScriptEnabled(true);

        //set the callback event to avoid button from opening a new windows
        this.webView.setWebViewClient(new WebViewClient());
        Button button;

        // Set long click listeners
        button = (Button) view.findViewById(R.id.button_panic);//Panic Button
        // Panic is the only alert button that also gets a short-click handler, which onClick uses
        // to resync the sign-in state.
        button.setOnClickListener(this);
        button.setOnLongClickListener(longClickListener);

        button = (Button) view.findViewById(R.id.button_checkin); //Check In Button
        button.setOnLongClickListener(longClickListener);

        button = (Button) view.findViewById(R.id.button_shot_fired);
        button.setOnLongClickListener(longClickListener);

        button = (Button) view.findViewById(R.id.button_fire);
        button.setOnLongClickListener(longClickListener);

        button = (Button) view.findViewById(R.id.button_ems);
        button.setOnLongClickListener(longClickListener);


        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to false, so when no value is stored the switch and status line are shown.
        boolean mHolsterIsEnabled = mPrefs.getBoolean("holsterDetection", false);

        motionDescription = view.findViewById(R.id.motion_monitor_description);
        signInSwitch = view.findViewById(R.id.sign_in);

        // sign in only applies to holster mode, otherwise hide
        if(mHolsterIsEnabled == false)
        {
            motionDescription.setVisibility(View.VISIBLE);
            signInSwitch.setVisibility(View.VISIBLE);

            // The switch is set from the stored flag before updateStatusText runs, because that
            // method reads isChecked().
            boolean signedIn = mPrefs.getBoolean("signedin", false);
            signInSwitch.setChecked(signedIn);
            updateStatusText();
            signInSwitch.setOnClickListener(this);
        }
        else
        {
            // GONE also removes the views' space from the layout.
            motionDescription.setVisibility(View.GONE);
            signInSwitch.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }
}
