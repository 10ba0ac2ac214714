package com.tordaro.pandemic.Services;

import android.app.Activity;

public class MonitoringActivity extends Activity {
}
