/*
 * Hides the soft keyboard when the user touches a view that is not an EditText, and can toggle the
 * keyboard on demand. setupUI adds the listener only to the view it is given, not to that view's
 * children.
 */
package crop.computer.askey.spiderwifimesh.helper;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class HideKeyboardHelper {

    public static void hideSoftKeyboard(final Activity activity) {
        Log.d("HideKeyboardHelper", "hideSoftKeyboard");
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Only hide when some view has focus, since its window token is needed
        if (activity.getCurrentFocus() != null) {
            Log.d("HideKeyboardHelper", "hide");
            // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    // Set up touch listener for non-text box views to hide keyboard.
    public static void setupUI(final Activity activity, View view) {
        Log.d("HideKeyboardHelper", "setupUI");
        Log.d("HideKeyboardHelper", "onTouch v :"+(view instanceof EditText));
        // An EditText gets no listener, so touching a text box never closes the keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(activity);
                    // Returning false leaves the event unconsumed, so the view's own touch
                    // handling still runs after the keyboard is hidden.
                    return false;
                }

            });
        }

    }

    public static void showSoftKeyboard(final Activity activity) {
        Log.d("HideKeyboardHelper", "showSoftKeyboard");
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // This toggles the keyboard rather than forcing it open, so if the keyboard is already
        // showing, this call hides it.
        inputMethodManager.toggleSoftInput(0, 0);
    }


}
