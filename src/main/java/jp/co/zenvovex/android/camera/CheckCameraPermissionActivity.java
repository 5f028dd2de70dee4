/*
 * Decides on resume whether to ask for the camera permission, then opens either the AR camera,
 * when the launching intent carries an imagePath extra, or the recognition AR view. onResume runs
 * the check only while needCheckPermission is set. onRequestPermissionsResult reruns the check on
 * a grant, or shows a dialog whose buttons either finish the activity or open the app's settings
 * page. Opening settings sets the flag again, so the check repeats when the user comes back.
 */
package jp.co.zenvovex.android.camera;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.co.zenvovex.android.R;
import jp.co.zenvovex.android.sevenfair.SevenFairActivity;
import jp.co.zenvovex.android.util.MyLog;

/**
 * Gates the AR camera (with an overlay imagePath) or the AR view behind the camera permission on
 * API 23+, and sends users to the app settings page when it is denied.
 */
public class CheckCameraPermissionActivity extends Activity{

    /**
     * Request codes come back in onRequestPermissionsResult; only the camera code is ever used for
     * a request here, while doNext also accepts the storage code.
     */
    private static int REQUEST_CODE_CHECK_PERMISSION_CAMERA = 2001;
    private static int REQUEST_CODE_CHECK_PERMISSION_SDCARD = 2002;

    /**
     * Cleared before each check, because the permission prompt can pause and resume the activity,
     * and a second request must not start on that resume.
     */
    private boolean needCheckPermission = true;

    private String imagePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_check_camera_permission);

        // Null when the extra is absent, which later selects the AR view instead of the camera.
        imagePath = getIntent().getStringExtra("imagePath");

        MyLog.i("nanoha", "CheckCameraPermissionActivity imagePath:"+imagePath);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if(needCheckPermission == true){
            needCheckPermission = false;

            // Runtime permissions exist only from API 23; older versions grant them at install, so
            // the flow goes straight on.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                checkCameraPermission();
            }else{
                jumpToNext();
            }
        }
    }

    private void checkCameraPermission(){
        // Set while a request is in flight, so navigation waits for the result callback instead of
        // leaving now.
        boolean isBreak = false;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            isBreak = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CHECK_PERMISSION_CAMERA);
        }else{
            // the storage permission is only queried; its result does not block the AR view
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if(isBreak == false){
            jumpToNext();
        }
    }

    /** An overlay image means the AR camera; without one, the recognition AR view. */
    private void jumpToNext() {
        if (imagePath != null) {
            jumpToStartCamera();
        } else {
            jumpToStartSevenFairARView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        doNext(requestCode, grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {

        if(requestCode == REQUEST_CODE_CHECK_PERMISSION_CAMERA || requestCode == REQUEST_CODE_CHECK_PERMISSION_SDCARD){
            // A grant runs the whole check again, so the next step comes from one place. An empty
            // result (a cancelled request) counts as denied.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                checkCameraPermission();
            }else{
                if(requestCode == REQUEST_CODE_CHECK_PERMISSION_CAMERA){
                    showRequestPermissionDialog("カメラへのアクセスを許可してください");
                }else{
                    showRequestPermissionDialog("ストレージへのアクセスを許可してください");
                }
            }
        }
    }

    private void showRequestPermissionDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, and the key listener consumes Back, so the user must pick one of the two
        // buttons.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setTitle(null);
        builder.setNeutralButton("設定画面へ移る", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                jumpToSetPermissionPage();
            }
        });
        builder.setPositiveButton("変更しない", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        builder.create().show();
    }

    private void jumpToSetPermissionPage() {
        // Lets the next onResume, after the user returns from settings, run the whole check again.
        needCheckPermission = true;

        Intent intent = new Intent();
        // Opens the system details page for this package, where the user can grant the permission
        // by hand.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void jumpToStartCamera() {
        Intent intent = new Intent(this, ActivityCamera.class);
        if(imagePath != null){
            intent.putExtra("imagePath", imagePath);
        }
        startActivity(intent);
        // Finishing removes this screen, so Back from the camera does not return to it.
        finish();
    }

	private void jumpToStartSevenFairARView(){
    	// The AR view needs API 19; below that the user only sees an unsupported-version dialog,
    	// and the activity finishes on OK.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
    		Intent intent = new Intent(this, SevenFairActivity.class);
    		startActivity(intent);
    		finish();
    	}else{
    		showUnSupportDialog();
    	}
    }

    private void showUnSupportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage("この機能を利用するには、Androidバージョン4.4以上にアップデートしていただく必要があります。");
        builder.setTitle(null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.create().show();
    }

}
