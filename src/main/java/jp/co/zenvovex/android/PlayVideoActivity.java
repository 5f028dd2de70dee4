/*
 * Shows a video whose URL arrives as the "videoPath" intent extra, keeping a local copy under a
 * subdirectory of the app cache that mirrors the URL path. If that copy already exists it is
 * played at once; otherwise an AsyncTask downloads it to a ".part" file, renames it into place and
 * then calls playVideo. A VideoView plays the local file, and the screen closes when playback ends
 * or any step fails. The downloadSuccess flag, set only once the player is prepared, decides
 * whether onDestroy keeps the file for the next visit or deletes it.
 */
package jp.co.zenvovex.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.zenvovex.android.CustomView.CustomProgressDialog;
import jp.co.zenvovex.android.util.MyLog;

/**
 * 動画を再生する画面
 */
public class PlayVideoActivity extends Activity {

    private VideoView videoView;

    /**
     * true once the downloaded video has been prepared for playback
     */
    private boolean downloadSuccess;
    /**
     * Created only when a download is needed; it stays null when a cached copy is played directly,
     * and DownloadTask is its only user.
     */
    private CustomProgressDialog mProgressDialog;
    /**
     * Cache subdirectory plus the URL path without its query part. It is assigned only after the
     * isInsideDir check passes, so it stays null if onCreate ends early, and deleteDownloadFile
     * then does nothing.
     */
    private String downloadFilePath;
    private String videoPath;
    private int MESSAGE_DELETE_FILE_AND_FINISH = 1001;
    /**
     * Stays null when the cached file is played, which is why onDestroy checks it before
     * cancelling.
     */
    private DownloadTask downloadTask;

    /**
     * Built on the main thread, so handleMessage runs there and can call finish().
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_DELETE_FILE_AND_FINISH) {
                deleteDownloadFile();
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_play_video);
        videoView = findViewById(R.id.videoView);

        // get video path
        videoPath = getIntent().getStringExtra("videoPath");
        // True for both null and empty strings; the return is needed because finish() does not
        // stop the rest of onCreate from running.
        if (videoPath != null && videoPath.length() == 0 || videoPath == null) {
            finish();
            return;
        }

        // create cache dir
        final File file = new File(getCacheDir().getPath() + "/local_cache_download");
        // mkdir creates only this one level, which is enough because the cache directory itself
        // already exists.
        if (!file.exists() || !file.isDirectory()) {
            file.mkdir();
        }

        // = /data/data/jp.co.zenvovex.android/cache/local_cache_download
        String fileDownloadDir = file.getPath();
        Uri uri = Uri.parse(videoPath);
        // = /video/movie1/ikimono.mp4
        String path = uri.getPath();
        // 有可能是 path = "/video/movie1/MUX1022_CUT.mp4?500b2d30db98cfa3ea100428367038bd"
        if (path.contains("?")) {
            // Keeps only the text before the first "?", so a trailing token does not become part
            // of the file name.
            path = path.substring(0, path.indexOf("?"));
        }
        // Example: <cache>/local_cache_download + "/video/movie1/ikimono.mp4".
        String candidatePath = fileDownloadDir + path;
        // Canonical paths resolve ".." segments, so a URL path that climbs out of
        // local_cache_download ends the screen before any file is created or written.
        if (!isInsideDir(file, new File(candidatePath))) {
            finish();
            return;
        }
        downloadFilePath = candidatePath;

        // create last path
        // = /ikimono.mp4
        String lastPath = uri.getLastPathSegment();
        if (lastPath != null) {
            // 若lastPath = "MUX1022_CUT.mp4?500b2d30db98cfa3ea100428367038bd"
            // 去掉后面的hashcode
            if (lastPath.contains("?")) {
                lastPath = lastPath.substring(0, lastPath.indexOf("?"));
            }
        }
        // 创建缓存路径 = /video/movie1/ = resources/upload/team_photo/
        if (lastPath != null && path.length() >= 3) {
            // String.replace removes every occurrence of lastPath, not only the trailing one.
            // Example: "/video/movie1/ikimono.mp4" minus "ikimono.mp4" gives "/video/movie1/".
            String pathStr = path.replace(lastPath, "");
            String filePathCreateStr = fileDownloadDir + "/" + pathStr;
            File fileCreate = new File(filePathCreateStr);
            if (isInsideDir(file, fileCreate)
                    && (!fileCreate.exists() || !fileCreate.isDirectory())) {
                // mkdirs creates all missing parents, so the later rename of the ".part" file has
                // an existing target directory.
                fileCreate.mkdirs();
            }
        }

        // 检查本地视频有没有下载过，有直接播放
        File localVideoFile = new File(downloadFilePath);
        // A file already at the target path is played without a network request. A download is
        // written to a ".part" file first and moved here only once complete.
        if (localVideoFile.exists()) {
            MyLog.i("nanoha", "local file already exist, play it.");
            playVideo();
            return;
        }

        // 下载网络视频
        mProgressDialog = new CustomProgressDialog(PlayVideoActivity.this, R.style.DialogTheme);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(CustomProgressDialog.STYLE_HORIZONTAL);
        // The back key cannot cancel the dialog, so the cancel listener below runs only if
        // something cancels the dialog in code.
        mProgressDialog.setCancelable(false);

        downloadTask = new DownloadTask(PlayVideoActivity.this);
        downloadTask.execute(videoPath);

        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel(true);
                // Deletion and finish() are posted 500 ms later rather than done immediately.
                mHandler.sendEmptyMessageDelayed(MESSAGE_DELETE_FILE_AND_FINISH, 500);
            }
        });
    }

    // 下载完了 播放网络视频
    private void playVideo() {
        // Reached from onCreate for a cached file and from onPostExecute after a successful
        // download; in both cases downloadFilePath already points at a complete file.
        try {
            getWindow().setFormat(PixelFormat.TRANSLUCENT);
            // 创建多媒体控制器
            MediaController mediaController = new MediaController(this);
            // 设置VideoView与mediaController建立关联
            mediaController.setAnchorView(videoView);
            // 设置 VideoVew需要播放的视频源
            Uri uri = Uri.parse(downloadFilePath);
            // 设置 videoView与 mediaController建立关联
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(uri);
            // 让videoView获取焦点
            videoView.requestFocus();
            // Marking success only here means a file that downloads but never prepares for
            // playback is still removed in onDestroy.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    videoView.start();
                    downloadSuccess = true;
                }
            });

            // Because downloadSuccess is already true at this point, the finish() below keeps the
            // file for later visits.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    MyLog.i("nanoha", "play video end");
                    finish();
                }
            });

        } catch (Exception e) {
            // Any exception while setting up the player removes the local copy and closes the
            // screen.
            downloadSuccess = false;
            MyLog.i("nanoha", "Video Play Error :" + e.toString());
            deleteDownloadFile();
            finish();
        }
    }

    /**
     * Appending the separator stops a sibling such as ".../local_cache_downloadX" from matching
     * the prefix ".../local_cache_download". The directory itself also counts as inside. An
     * IOException from canonicalisation returns false, which callers treat as rejected.
     */
    private static boolean isInsideDir(File dir, File target) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base)
                    || target.getCanonicalPath().equals(dir.getCanonicalPath());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes only the final file at downloadFilePath; nothing happens when the path is null or no
     * file exists there.
     */
    private void deleteDownloadFile() {
        if (downloadFilePath != null) {
            try {
                File localVideoFile = new File(downloadFilePath);
                if (localVideoFile.exists()) {
                    localVideoFile.delete();
                }
            } catch (Exception e) {
                MyLog.i("nanoha", "PlayVideoActivity onDestroy error:" + e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // a download still running stops here and reports to no screen
        if (downloadTask != null) {
            // cancel(true) interrupts the worker, and AsyncTask then skips onPostExecute, so no
            // playVideo or finish runs against a destroyed screen.
            downloadTask.cancel(true);
        }
        // drop incomplete or unplayable downloads
        if (!downloadSuccess) {
            // downloadSuccess stays false if the player never prepared, whether the file was
            // cached or freshly downloaded.
            deleteDownloadFile();
        }
    }

    // usually, subclasses of AsyncTask are declared inside the activity class.
    // that way, you can easily modify the UI thread from here
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * Used only to show the failure Toast.
         */
        private Context context;

        public DownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Returns null on success or cancellation and an error description otherwise;
         * onPostExecute treats any non-null result as a failure.
         */
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The status text becomes the error result, so nothing is written for a
                    // non-200 reply.
                    return "Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                }
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                // Writing to ".part" means an interrupted download never sits at the path that
                // onCreate treats as a complete cached copy.
                File outputFile = new File(downloadFilePath + ".part");
                // create empty file
                output = new FileOutputStream(outputFile);

                // 4 KB read buffer; count holds the bytes actually filled on each pass and can be
                // fewer than 4096.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop when the task has been cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long so total * 100 cannot overflow. With an int, the product
                    // would overflow past about 21 MB. Example: 2048 of 8192 bytes gives 25.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                // Closing before the rename makes sure every byte is flushed to the ".part" file.
                output.close();
                // A failed rename becomes an error result, which leads onPostExecute to delete the
                // file and finish.
                if (!outputFile.renameTo(new File(downloadFilePath))) {
                    return "could not save " + downloadFilePath;
                }
            } catch (Exception e) {
                // Any exception, including a malformed URL or an I/O error, is reported as its
                // toString() text.
                return e.toString();
            } finally {
                // Runs on every exit path, including the early returns above.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground starts.
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed first, whatever the outcome.
            mProgressDialog.dismiss();
            if (result != null) {
                MyLog.i("nanoha", "download video error:" + result);
                Toast.makeText(context, "ダウンロードに失敗しました: " + result, Toast.LENGTH_LONG).show();
                // Removes whatever is at the final path before closing the screen.
                deleteDownloadFile();
                finish();
            } else {
                playVideo();
            }
        }

    }

}
