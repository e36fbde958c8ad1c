/*
 * Turns an error code from the launching intent into a one-button alert and ties the activity's
 * lifetime to that dialog: dismissing the dialog finishes the activity, and destroying the
 * activity closes the dialog without going through that dismiss path.
 */
package com.talbemex.capture.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.talbemex.dms.R;

/**
 * Shows a camera error when the helper has no error listener. The int extra "ErrorCode" is the
 * ordinal of a CameraHelper.CameraError. The activity finishes when the dialog goes away.
 */
public class AlertDialogActivity extends Activity {
    static final String EXTRA_ERROR_CODE = "ErrorCode";

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int code = getIntent().getIntExtra(EXTRA_ERROR_CODE, -1);
        CameraHelper.CameraError[] errors = CameraHelper.CameraError.values();
        // A code outside the enum's range falls back to the unknown-error text, which covers the
        // -1 default when the extra is missing and any code equal to errors.length or larger.
        String message = code >= 0 && code < errors.length
                ? CameraHelper.getDescriptionForErrorCode(errors[code])
                : getString(R.string.error_camera_text_unknown);

        dialog = new AlertDialog.Builder(this)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            // The listener is removed first so that this dismissal does not call finish() on an
            // activity that is already being destroyed.
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
