/*
 * Dialog button handler that closes the dialog and then finishes the registration activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.tordaro.pandemic.RegisterActivity;

public class RegisterFinishListener implements DialogInterface.OnClickListener {
    public final RegisterActivity activity;

    public RegisterFinishListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The dialog is dismissed before its activity finishes, not left attached to it.
        dialog.dismiss();

        activity.finish();
    }
}
