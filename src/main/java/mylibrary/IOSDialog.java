package mylibrary;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's message dialog. Its Builder is used like AlertDialog.Builder: setTitle, setMessage,
 * setPositiveButton, setNegativeButton, setCancelable, show.
 */
public class IOSDialog {

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
