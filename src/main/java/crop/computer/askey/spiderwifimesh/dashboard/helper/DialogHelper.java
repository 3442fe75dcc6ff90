/*
 * Each public getter pairs one title string with its message string and hands both to create, so
 * every dialog here looks and behaves the same. The caller decides when to show the result:
 * HomeActivity keeps one instance of each kind and reuses it, while MeshNodeActivity builds a new
 * one each time.
 */
package crop.computer.askey.spiderwifimesh.dashboard.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import crop.computer.askey.spiderwifimesh.R;

/**
 * The dialogs many screens share. Each is created, not shown, not cancelable, and OK dismisses it.
 */
public class DialogHelper {

    public static AlertDialog getNoInternetAccessDialog(Activity activity) {
        return create(activity, R.string.dialog_no_internet_access_title, R.string.dialog_no_internet_access_message);
    }

    public static AlertDialog getNoMqttReconnectDialog(Activity activity) {
        return create(activity, R.string.dialog_mqtt_connect_error_title, R.string.dialog_mqtt_connect_error_message);
    }

    public static AlertDialog getConnectionDialog(Activity activity) {
        return create(activity, R.string.dialog_connection_error_title, R.string.dialog_connection_error_message);
    }

    public static AlertDialog getLoginFailedDialog(Activity activity) {
        return create(activity, R.string.dialog_login_failed_title, R.string.dialog_login_failed_message);
    }

    /**
     * With cancelable off, back presses and taps outside leave the dialog up, so the OK button,
     * which only dismisses, is how the user closes it.
     */
    private static AlertDialog create(Activity activity, int title, int message) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
