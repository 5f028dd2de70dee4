/*
 * Shows an image whose content URI string arrives in the bitmapUri extra and lets the user save it
 * or go back. Saving writes a timestamped JPEG into Pictures/zenvovex and asks the media scanner to
 * index it. Both buttons share one listener that ignores taps arriving within 1500 ms of the last
 * accepted tap. On destroy, the fixed file nogikoiar.jpg in the same folder is deleted and its
 * path rescanned.
 */
package jp.co.zenvovex.android.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.zenvovex.android.R;

public class CameraImageViewActivity extends Activity {

    /**
     * Set only when the extra is present and loading succeeds. If it stays null, saving reports
     * failure.
     */
    Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_image_view);
        ImageView imageView = findViewById(R.id.imageView);
        Intent intent = getIntent();
        if (intent != null) {
            String localStoreBitmapPath = intent.getStringExtra("bitmapUri");
            if (localStoreBitmapPath != null && localStoreBitmapPath.length() > 0) {
                Uri imageUri = Uri.parse(localStoreBitmapPath);
                try {
                    Bitmap image = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    mBitmap = image;
                    if (image != null) {
                        imageView.setImageBitmap(image);
                    }
                } catch (IOException e) {
                    Log.e("nanoha", "load image fail:" + e);
                }
            }
        }
        findViewById(R.id.backBtn).setOnClickListener(onClickListener);
        findViewById(R.id.saveBtn).setOnClickListener(onClickListener);
    }

    /**
     * Formats the current time to the second with a 24-hour HH field. For example, hour 14, minute
     * 5, second 9 gives the tail 14_05_09.
     */
    private String getNoneDuplicateName() {
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        return dateFormat.format(date);
    }

    /**
     * Returns true only when external storage is mounted and JPEG compression at quality 100
     * succeeds. A null bitmap returns false before anything is written.
     */
    private boolean saveImageToSD(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        String saveStringName = getNoneDuplicateName();
        boolean flag = false;
        saveStringName = saveStringName + ".jpg";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            File file = new File(path, "zenvovex" + "/" + saveStringName);
            FileOutputStream outStream = null;
            try {
                // Creates Pictures/zenvovex if it is missing, so the stream can open inside it.
                file.getParentFile().mkdirs();
                if (!file.exists()) {
                    file.createNewFile();
                }
                outStream = new FileOutputStream(file);
                boolean quality = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                if (quality) {
                    outStream.flush();
                    outStream.close();
                    flag = true;
                    // notify the media scanner about the new file
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(file);
                    intent.setData(uri);
                    sendBroadcast(intent);
                    flag = true;
                }
            } catch (Exception e) {
                Log.e("nanoha", "save image to sd fail:" + e);
            } finally {
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return flag;
    }

    /**
     * Removes nogikoiar.jpg if it exists, and sends the scan broadcast for that path either way so
     * the media index reflects the result.
     */
    private void deleteOriImage() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File file = new File(path, "zenvovex" + "/" + "nogikoiar.jpg");
        if (file.exists()) {
            file.delete();
        }

        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);
    }

    /**
     * On a successful save the screen closes after the success toast. On failure the failure toast
     * shows and the screen stays open.
     */
    NoDoubleClickListener onClickListener = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            switch (v.getId()) {
                case R.id.backBtn:
                    finish();
                    break;
                case R.id.saveBtn:
                    if (saveImageToSD(mBitmap)) {
                        Toast.makeText(CameraImageViewActivity.this, "画像セーブ成功しました", Toast.LENGTH_SHORT).show();
                        finish();
                    } else {
                        Toast.makeText(CameraImageViewActivity.this, "画像セーブ失敗しました", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Passes a click on to onNoDoubleClick only when enough time has passed since the last
     * accepted click on the same instance.
     */
    public abstract class NoDoubleClickListener implements View.OnClickListener {

        public static final int MIN_CLICK_DELAY_TIME = 1500;
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // The first click always passes because lastClickTime starts at 0. Save and back share
            // one instance, so a back tap within 1500 ms of an accepted save tap is ignored.
            if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
                lastClickTime = currentTime;
                onNoDoubleClick(v);
            }
        }

        public abstract void onNoDoubleClick(View v);
    }

    @Override
    protected void onDestroy() {
        deleteOriImage();//delete the original image
        super.onDestroy();
    }
}
