package com.tordaro.pandemic;

import android.app.Activity;

public class SelfReportActivity extends Activity {
}
