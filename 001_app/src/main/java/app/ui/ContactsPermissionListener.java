/*
 * Click handler asking for the READ_CONTACTS runtime permission for the login screen.
 */
package app.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.view.View;

import com.tordaro.pandemic.LoginActivity;

public class ContactsPermissionListener implements View.OnClickListener {
    public final LoginActivity activity;

    public ContactsPermissionListener(LoginActivity activity) {
        this.activity = activity;
    }

    /**
     * requestPermissions needs API 23; the answer reaches the activity with request code 0.
     */
    @Override
    @TargetApi(23)
    public void onClick(View view) {
        activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
    }
}
