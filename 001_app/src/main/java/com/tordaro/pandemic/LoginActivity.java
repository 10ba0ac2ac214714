package com.tordaro.pandemic;

import android.app.Activity;

public class LoginActivity extends Activity {
}
