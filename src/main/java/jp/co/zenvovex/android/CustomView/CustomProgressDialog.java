package jp.co.zenvovex.android.CustomView;

import android.app.ProgressDialog;
import android.content.Context;

/** The download progress dialog of PlayVideoActivity, in the app's dialog theme. */
public class CustomProgressDialog extends ProgressDialog {
    public CustomProgressDialog(Context context, int theme) {
        super(context, theme);
        setMessage("ダウンロード中...");
    }
}
