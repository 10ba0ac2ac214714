/*
 * Dialog button handler that dismisses the dialog and then finishes the request-code activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.tordaro.pandemic.RequestCodeActivity;

public class RequestCodeFinishListener implements DialogInterface.OnClickListener {
    public final RequestCodeActivity activity;

    public RequestCodeFinishListener(RequestCodeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The dialog is closed first, so it is not left on a finishing activity.
        dialog.dismiss();

        activity.finish();
    }
}
