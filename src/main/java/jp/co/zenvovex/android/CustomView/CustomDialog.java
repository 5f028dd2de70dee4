/*
 * Builds the app's alert dialogs. The nested Builder passes the title, the message and the two
 * buttons to a platform AlertDialog.Builder created with MyAlertDialogStyle, and returns itself so
 * calls can be chained. create builds the dialog and then turns off dismissal by an outside touch.
 */
package jp.co.zenvovex.android.CustomView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The app's confirmation dialog (title, message, OK and close), not cancelable by touching outside. */
public class CustomDialog {

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context, jp.co.zenvovex.android.R.style.MyAlertDialogStyle);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        public AlertDialog create() {
            AlertDialog dialog = builder.create();
            // This is set on the built dialog, not on the builder. Only outside touches are
            // disabled; the back key can still cancel the dialog.
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
