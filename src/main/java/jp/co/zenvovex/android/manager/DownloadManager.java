/*
 * Keeps a process-wide queue of URLs and downloads them one at a time into a folder under the app
 * cache, mirroring each URL's path there. downloadFile adds a URL to the queue. When no download
 * is running, it takes the head and skips it if the file is already cached or its path would leave
 * the cache folder; otherwise it fetches the file with an async HTTP client. Each outcome reports
 * to MainActivity.downloadCacheFileCallback and calls downloadFile(null) to start the next. The
 * lookup and delete methods map a URL to the same cached path and act only on files that resolve
 * inside the folder.
 */
package jp.co.zenvovex.android.manager;

import android.net.Uri;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.zenvovex.android.MainActivity;
import jp.co.zenvovex.android.util.MyLog;
import jp.co.zenvovex.android.util.Util;

public class DownloadManager {

    private static final String LOCAL_CACHE_FOLDER_NAME = "local_cache_download";

    /**
     * Single shared instance; its queue and busy flag persist across every caller.
     */
    private static DownloadManager instance;

    /**
     * Each caller's activity replaces the one before, so callbacks go to the screen that asked last.
     */
    public static DownloadManager getInstance(MainActivity mContext){
        if(instance == null){
            instance = new DownloadManager(mContext);
        }
        instance.mContext = mContext;
        return instance;
    }

    private MainActivity mContext;

    private String downloadFolderPath;
    private String downloadFileName;

    /**
     * True while a fetch is outstanding; downloadFile starts a new one only when it is false,
     * which runs downloads one after another.
     */
    private boolean isDownloading;
    /**
     * URLs waiting to be fetched, in arrival order and without duplicates; the head is removed
     * when its download starts.
     */
    private List<String> needDownloadFileList;
    private long preDownloadProgress;

    private DownloadManager(MainActivity mContext){

        File cacheFile = new File(mContext.getCacheDir().getPath()+"/"+LOCAL_CACHE_FOLDER_NAME);

        if(!(cacheFile.exists() && cacheFile.isDirectory())){
            cacheFile.mkdir();
        }

        downloadFolderPath = cacheFile.getPath();

        this.mContext = mContext;

        needDownloadFileList = new ArrayList<>();
    }

    /**
     * Resolves both paths canonically, so .. segments or symlinks cannot place a file outside the
     * folder. The trailing separator keeps a sibling such as local_cache_download_x from matching,
     * and the folder itself does not count. Any IOException counts as outside.
     */
    private boolean isInsideDownloadFolder(File file) {
        try {
            String base = new File(downloadFolderPath).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public File checkLocalFileExist(Uri fileUri) {

        String path = fileUri.getPath();
        // Uri.getPath already leaves out the query, so this cut only matters for a path holding a
        // decoded %3F.
        if(path != null && path.contains("?")){
            path = path.substring(0, path.indexOf("?"));
        }
        File result = null;
        if(path != null && path.length() >= 3){
            String fileName = fileUri.getLastPathSegment();
            if(fileName != null && fileName.contains("?")){
                fileName = fileName.substring(0, fileName.indexOf("?"));
            }

            if(fileName != null && fileName.length() != 0){
                File file = new File(downloadFolderPath+"/"+path);
                if(file.exists() && isInsideDownloadFolder(file)){
                    result = file;
                }
            }
        }

        return result;
    }

    /**
     * Uses the same URL-to-path mapping as checkLocalFileExist; a missing file, or one outside the
     * folder, is left alone without any report.
     */
    public void deleteLocalImageByUrl(String imageUrl){

        Uri fileUri = Uri.parse(imageUrl);
        String path = fileUri.getPath();
        if(path != null && path.contains("?")){
            path = path.substring(0, path.indexOf("?"));
        }
        if(path != null && path.length() >= 3){
            String fileName = fileUri.getLastPathSegment();
            if(fileName != null && fileName.contains("?")){
                fileName = fileName.substring(0, fileName.indexOf("?"));
            }

            if(fileName != null && fileName.length() != 0){
                File file = new File(downloadFolderPath+"/"+path);
                if(file.exists() && isInsideDownloadFolder(file)){
                    file.delete();
                }
            }
        }
    }

    /**
     * Deletes through Util.recursionDeleteFile, then recreates the folder if it no longer exists,
     * so later downloads and lookups have a place to write.
     */
    public void deleteAllLocalImage(){
        MyLog.e("nanoha", "call delete all local cache file");
        Util.recursionDeleteFile(new File(downloadFolderPath));

        File cacheFile = new File(mContext.getCacheDir().getPath()+"/"+LOCAL_CACHE_FOLDER_NAME);

        if(!(cacheFile.exists() && cacheFile.isDirectory())){
            cacheFile.mkdir();
        }
        downloadFolderPath = cacheFile.getPath();
    }

    /**
     * synchronized keeps the queue add and the busy check together for concurrent callers; the
     * callbacks re-enter through downloadFile(null), which only advances the queue.
     */
    public synchronized void downloadFile(String url) {

        if(url != null && url.length() > 0){
            // target url have never in need download file list, then add
            if(!needDownloadFileList.contains(url)){
                needDownloadFileList.add(url);
            }
        }

        // if now can download a file, then continue next file
        if(isDownloading == false && needDownloadFileList.size() != 0) {

            preDownloadProgress = 0;
            isDownloading = true;
            // Takes the head of the queue; a call with a null or empty url adds nothing and only
            // advances it.
            final String downloadUrl = needDownloadFileList.get(0);
            needDownloadFileList.remove(0);

            Uri fileUri = Uri.parse(downloadUrl);

            downloadFileName = fileUri.getPath();

            if(downloadFileName.contains("?")){
                downloadFileName = downloadFileName.substring(0, downloadFileName.indexOf("?"));
            }
            String last = fileUri.getLastPathSegment();
            if(last != null && last.contains("?")){
                last = last.substring(0, last.indexOf("?"));
            }

            // A path that would leave the cache folder is reported as failed, and the queue moves
            // on without any request.
            if(!isInsideDownloadFolder(new File(downloadFolderPath + "/" + downloadFileName))){
                mContext.downloadCacheFileCallback(false, downloadUrl, null);
                isDownloading = false;
                downloadFile(null);
                return;
            }

            if (downloadFileName != null && last != null && downloadFileName.length() >= 3) {
                // Removes the last segment to get the parent directory, which must exist before
                // the file is copied in. Only the trailing occurrence of that segment is removed.
                String folderStr = downloadFolderPath + "/" + downloadFileName.substring(0, downloadFileName.lastIndexOf(last));
                File folder = new File(folderStr);
                if (!(folder.exists() && folder.isDirectory())) {
                    folder.mkdirs();
                }
            }

            // if target file has download, then continue download next file
            final String savePath = downloadFolderPath + downloadFileName;
            File localFile = new File(savePath);
            if(localFile.exists()){
                // Clearing the flag before the recursive call lets it start the next download at
                // once; a cached file is reported as a success with its path.
                isDownloading = false;
                downloadFile(null);
                mContext.downloadCacheFileCallback(true, downloadUrl, savePath);
                return;
            }

            // A new client is used per download; the handler has the library write the body to a
            // temporary file, which is passed to onSuccess.
            AsyncHttpClient client = new AsyncHttpClient();
            client.get(downloadUrl, new FileAsyncHttpResponseHandler(mContext) {
                @Override
                public void onFailure(int i, Header[] headers, Throwable throwable, File file) {

                    mContext.downloadCacheFileCallback(false, downloadUrl, null);
                    isDownloading = false;
                    downloadFile(null);
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    // Percent done: 512 of 2048 bytes gives 25. preDownloadProgress moves only in
                    // steps larger than five points.
                    long progress = (bytesWritten * 100) / totalSize;
                    if ((progress - preDownloadProgress) > 5) {
                        preDownloadProgress = progress;
                    }
                }

                @Override
                public void onSuccess(int i, Header[] headers, File file) {

                    // Copies into the mirrored path whose parent was created above; the callback
                    // gets destPath even when the copy fails, with result false.
                    String destPath = downloadFolderPath + "/" + downloadFileName;
                    File destFile = new File(destPath);
                    boolean result = Util.copyFile(file, destFile);
                    // the temporary download is not kept beside its copy
                    file.delete();
                    mContext.downloadCacheFileCallback(result, downloadUrl, destPath);
                    // Runs after the callback, so the next queued URL starts only once the caller
                    // has heard about this one.
                    isDownloading = false;
                    downloadFile(null);
                }

            });
        }
    }
}
