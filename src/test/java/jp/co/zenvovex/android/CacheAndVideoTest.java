/*
 * Checks the page's image-cache and movie commands against files the page's server serves from
 * stubs/server/www, and the web view client's answers to requests for cached files. Downloads land
 * under the app cache's "local_cache_download/" folder at the URL's path with its query dropped,
 * which cached() builds. Image fetches finish asynchronously with a "Native.callEnd_loadImage()"
 * script, which callEnds() counts so tests can wait for them. Each test builds its own page;
 * helpers that log in more than once stop each server themselves, and stopServer stops the last
 * one.
 */
package jp.co.zenvovex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.VideoView;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import jp.co.zenvovex.AppTestSupport;
import jp.co.zenvovex.android.test.VideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The page's image cache and the movie screens, with files from the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.RecordingWebView.class)
public class CacheAndVideoTest {

    private GamePage page;

    @After
    public void stopServer() {
        page.server.stop();
    }

    private String asset(String path) {
        // Paths are given without a leading slash and appended to the page's main URL.
        return GamePage.mainUrl(page.server) + path;
    }

    private static File cached(String path) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "local_cache_download/" + path);
    }

    private long callEnds() {
        return page.scripts().stream().filter("Native.callEnd_loadImage()"::equals).count();
    }

    @Test
    public void loadImageFetchesOnceIntoTheCacheWhileTheSwitchIsOn() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
        page.open("nogikoijs://loadImage?" + URLEncoder.encode(asset("assets/img/bg_main.jpg?1461062298"), "UTF-8"));
        // With the cache switch off, loadImage requests nothing from the server.
        assertTrue(page.server.requests("/assets/img/bg_main.jpg").isEmpty());

        page.open("nogikoijs://setLocalCacheSwitch?1");
        page.open("nogikoijs://loadImage?" + URLEncoder.encode(asset("assets/img/bg_main.jpg?1461062298"), "UTF-8"));
        page.open("nogikoijs://loadImage?" + URLEncoder.encode(asset("assets/img/ar_frame.png"), "UTF-8"));
        // Both fetches run in the background; the test waits for both completion scripts.
        AppTestSupport.idleUntil(() -> callEnds() == 2, 20000);
        assertTrue(cached("assets/img/ar_frame.png").exists());
        // The cached file has the served file's full size, and its name has lost the "?1461062298"
        // query.
        assertEquals(Files.size(new File("stubs/server/www/assets/img/bg_main.jpg").toPath()), cached("assets/img/bg_main.jpg").length());

        page.open("nogikoijs://loadImage?" + URLEncoder.encode(asset("assets/img/bg_main.jpg"), "UTF-8"));
        // The first is the same path without a query, already cached, so it is not fetched again;
        // the second's encoded parent segments leave nothing outside the cache folder.
        page.open("nogikoijs://loadImage?" + URLEncoder.encode(asset("assets/%2e%2e/%2e%2e/%2e%2e/outside.jpg"), "UTF-8"));
        AppTestSupport.idleUntil(() -> callEnds() == 4, 20000);
        assertEquals(1, page.server.requests("/assets/img/bg_main.jpg").size());
        assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), "../outside.jpg").exists());
        // Only the two first fetches reached the server under /assets/.
        assertEquals(2, page.server.requests.stream().filter(r -> r.path.startsWith("/assets/")).count());

        // With a URL, clearCacheImage deletes that one file; without one it deletes the cached
        // files but keeps the cache folder itself.
        page.open("nogikoijs://clearCacheImage?" + URLEncoder.encode(asset("assets/img/bg_main.jpg"), "UTF-8"));
        assertFalse(cached("assets/img/bg_main.jpg").exists());
        assertTrue(cached("assets/img/ar_frame.png").exists());
        page.open("nogikoijs://clearCacheImage");
        assertFalse(cached("assets/img/ar_frame.png").exists());
        assertTrue(cached("").isDirectory());
    }

    /**
     * Opens "#mypage" in a new screen from the given variant and checks that the new
     * MainActivityWebView, built from the intent the first one started, answers loadImage and
     * arcamera.
     */
    private void assertJumpedScreenGetsTheReplies(Class<? extends MainActivity> screen) throws Exception {
        page = GamePage.loggedIn(screen);
        page.open("nogikoijs://openUrlInNewPage?#mypage");
        // From here page refers to the new screen, which shares the first one's server.
        page = GamePage.start(page.server, MainActivityWebView.class, shadowOf(page.activity).getNextStartedActivity());
        page.waitForLoad(asset("#mypage"));
        page.open("nogikoijs://setLocalCacheSwitch?1");
        page.open("nogikoijs://loadImage?" + URLEncoder.encode(asset("assets/img/bg_main.jpg"), "UTF-8"));
        AppTestSupport.idleUntil(() -> callEnds() == 1, 20000);
        page.open("nogikoijs://arcamera?" + URLEncoder.encode(asset("assets/img/ar_frame.png"), "UTF-8"));
        AppTestSupport.idleUntil(() -> shadowOf(page.activity).peekNextStartedActivity() != null, 20000);
        // The camera screen is started with the overlay's location in the image cache as its
        // "imagePath".
        assertEquals(cached("assets/img/ar_frame.png"), new File(shadowOf(page.activity).getNextStartedActivity().getStringExtra("imagePath")));
        // This helper runs twice per test, and the @After stops only the last page's server, so
        // each run stops its own.
        page.server.stop();
    }

    @Test
    public void screenOpenedByAJumpGetsItsImageRepliesAndArCameraInBothVariants() throws Exception {
        assertJumpedScreenGetsTheReplies(MainActivityWebView.class);
        assertJumpedScreenGetsTheReplies(MainActivityCross.class);
    }

    private static WebResourceRequest request(String url) {
        // A bare GET for a sub-resource with no headers: all shouldInterceptRequest needs to look
        // up the URL.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private void assertCachedFileIsServed(Class<? extends MainActivity> screen) throws Exception {
        page = GamePage.loggedIn(screen);
        File file = cached("assets/img/cached.png");
        file.getParentFile().mkdirs();
        // Three bytes are written straight into the cache, so serving them needs no download.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        String url = asset("assets/img/cached.png");
        page.open("nogikoijs://setLocalCacheSwitch?0");
        // With the switch off the client returns null, leaving the request to the network.
        assertNull(page.shadow().getWebViewClient().shouldInterceptRequest(page.webView, request(url)));

        page.open("nogikoijs://setLocalCacheSwitch?1");
        // With the switch on the cached file is answered from disk, its MIME type taken from the
        // .png name.
        WebResourceResponse response = page.shadow().getWebViewClient().shouldInterceptRequest(page.webView, request(url));
        assertEquals("image/png", response.getMimeType());
        assertEquals(3, response.getData().readAllBytes().length);
        // A file that is not cached is still left to the network.
        assertNull(page.shadow().getWebViewClient().shouldInterceptRequest(page.webView, request(asset("assets/img/other.png"))));
        page.server.stop();
    }

    @Test
    public void cachedFilesAreAnsweredFromDiskInBothVariants() throws Exception {
        assertCachedFileIsServed(MainActivityWebView.class);
        assertCachedFileIsServed(MainActivityCross.class);
    }

    private ActivityController<PlayVideoActivity> playVideo(String url) throws Exception {
        // Plenty of free blocks, so the space check passes; the command starts PlayVideoActivity,
        // which is built from that intent.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 100000, 100000, 100000);
        page.open("nogikoijs://playVideo?" + URLEncoder.encode(url, "UTF-8"));
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
    }

    @Test
    public void playVideoDownloadsPlaysAndKeepsTheMovie() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
        // Only ten available blocks: the app shows a toast and starts no screen.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 100, 10, 10);
        page.open("nogikoijs://playVideo?" + URLEncoder.encode(asset("assets/movie/test.mp4"), "UTF-8"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("端末の容量が足りないため"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());

        // The "?v=2" query is dropped, so the movie is cached as test.mp4.
        ActivityController<PlayVideoActivity> video = playVideo(asset("assets/movie/test.mp4?v=2"));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog stays up while the movie downloads; its dismissal marks the end of
        // the download.
        assertTrue(progress instanceof jp.co.zenvovex.android.CustomView.CustomProgressDialog);
        File movie = cached("assets/movie/test.mp4");
        AppTestSupport.idleUntil(() -> !progress.isShowing(), 20000);
        VideoView view = video.get().findViewById(R.id.videoView);
        assertEquals(movie.getPath(), shadowOf(view).getVideoURIString());
        assertEquals(Files.size(new File("stubs/server/www/assets/movie/test.mp4").toPath()), movie.length());
        // Nothing really plays, so the prepared and completion callbacks are called by hand;
        // completion closes the screen.
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(video.get().isFinishing());
        video.pause().stop().destroy();
        // The movie stays cached after the screen is destroyed.
        assertTrue(movie.exists());

        ActivityController<PlayVideoActivity> again = playVideo(asset("assets/movie/test.mp4"));
        assertEquals(movie.getPath(), shadowOf((VideoView) again.get().findViewById(R.id.videoView)).getVideoURIString());
        // The second play uses the cached movie, so the server saw only one request.
        assertEquals(1, page.server.requests("/assets/movie/test.mp4").size());
    }

    @Test
    public void playVideoFailuresCloseTheScreen() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
        ActivityController<PlayVideoActivity> missing = playVideo(asset("assets/movie/missing.mp4"));
        AppTestSupport.idleUntil(() -> missing.get().isFinishing(), 20000);
        // A 404 closes the screen with a toast carrying the HTTP status, and leaves no partial
        // file.
        assertEquals("ダウンロードに失敗しました: Server returned HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        assertFalse(cached("assets/movie/missing.mp4").exists());

        // An empty videoPath closes the screen at once.
        PlayVideoActivity empty = Robolectric.buildActivity(PlayVideoActivity.class, new Intent().putExtra("videoPath", "")).setup().get();
        assertTrue(empty.isFinishing());

        ActivityController<PlayVideoActivity> cancelled = playVideo(asset("assets/movie/test.mp4"));
        ShadowDialog.getLatestDialog().cancel();
        // Cancelling the download dialog closes the screen once queued work has run, and the
        // partial file is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(cancelled.get().isFinishing());
        assertFalse(cached("assets/movie/test.mp4").exists());

        // the screen goes away before its download has run: the download stops, and plays on no screen
        List<Runnable> pending = new ArrayList<>();
        // Background tasks are only queued, so the download runs only after the screen is
        // destroyed.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        ActivityController<PlayVideoActivity> left = playVideo(asset("assets/movie/test.mp4"));
        left.pause().stop().destroy();
        // The pool is restored before the queued tasks run, so work they queue runs normally.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        pending.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // The late download sets no video on the destroyed screen and keeps no file.
        assertNull(shadowOf((VideoView) left.get().findViewById(R.id.videoView)).getVideoURIString());
        assertFalse(cached("assets/movie/test.mp4").exists());

        page.server.stop();
        // With the server stopped the connection is refused, and the toast names the
        // ConnectException.
        ActivityController<PlayVideoActivity> offline = playVideo(asset("assets/movie/test.mp4"));
        AppTestSupport.idleUntil(() -> offline.get().isFinishing(), 20000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ダウンロードに失敗しました: java.net.ConnectException"));
    }

    @Test
    public void serverPickerVideoButtonPlaysTheTestMovie() throws Exception {
        page = GamePage.loggedIn(MainActivityWebView.class);
        SelectServerActivity picker = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        // cameraBtn starts the test player with the app's raw test_movie; once prepared, the view
        // is playing.
        picker.findViewById(R.id.cameraBtn).performClick();
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView view = player.findViewById(R.id.videoView);
        assertEquals("android.resource://jp.co.zenvovex.android/" + R.raw.test_movie, shadowOf(view).getVideoURIString());
        shadowOf(view).getOnPreparedListener().onPrepared(null);
        assertTrue(view.isPlaying());
    }
}
