package com.tordaro.pandemic;

import android.app.Activity;

public class AboutActivity extends Activity {
}
