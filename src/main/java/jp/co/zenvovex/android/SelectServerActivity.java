/*
 * Provides a selection screen where each button writes a fixed base URL into the static
 * ZenvovexConfig.MAIN_URL, or builds one from typed text, and then opens MainActivityWebView.
 * Other buttons open a video player activity or a camera permission check, or send a test
 * notification, and they leave this screen open. A touch listener on the screen view moves a frame
 * animation to each touch point, and a Handler message hides it 400 ms after the last touch.
 */
package jp.co.zenvovex.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import jp.co.zenvovex.android.camera.CheckCameraPermissionActivity;
import jp.co.zenvovex.android.test.VideoPlayerActivity;
import jp.co.zenvovex.android.util.ZenvovexConfig;
import jp.co.zenvovex.android.util.Util;

public class SelectServerActivity extends Activity {

    private Button stgButton;
    private Button devButton;
    private Button dev2Button;
    private Button event1Button;
    private Button event2Button;
    private Button event3Button;
    private Button freeButton;
    private Button cam1Button;
    private Button cam2Button;
    private Button test3Button;
    private Button okButton;
    private EditText serverInputBox;
    private Button realButton;
    private Button realCheckButton;
    private Button php7Button;
    private Button mysql57Button;
    private Button bionicButton;
    private Button devFocalButton;

    private ImageView touchEffectView;
    private AnimationDrawable touchEffectAnim;
    /**
     * Message code the handler uses to stop and hide the touch animation.
     */
    private final int MESSAGE_STOP_TOUCH_EFFECT = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_server);
        stgButton = findViewById(R.id.stgButton);
        stgButton.setOnClickListener(onClickListener);
        devButton = findViewById(R.id.devButton);
        devButton.setOnClickListener(onClickListener);
        dev2Button = findViewById(R.id.dev2Button);
        dev2Button.setOnClickListener(onClickListener);
        event1Button = findViewById(R.id.event1Button);
        event1Button.setOnClickListener(onClickListener);
        event2Button = findViewById(R.id.event2Button);
        event2Button.setOnClickListener(onClickListener);
        event3Button = findViewById(R.id.event3Button);
        event3Button.setOnClickListener(onClickListener);
        freeButton = findViewById(R.id.freeButton);
        freeButton.setOnClickListener(onClickListener);
        cam1Button = findViewById(R.id.cam1Button);
        cam1Button.setOnClickListener(onClickListener);
        cam2Button = findViewById(R.id.cam2Button);
        cam2Button.setOnClickListener(onClickListener);
        test3Button = findViewById(R.id.test3Btn);
        test3Button.setOnClickListener(onClickListener);
        realButton = findViewById(R.id.realButton);
        realButton.setOnClickListener(onClickListener);
        realCheckButton = findViewById(R.id.realCheckButton);
        realCheckButton.setOnClickListener(onClickListener);
        php7Button = findViewById(R.id.php7Button);
        php7Button.setOnClickListener(onClickListener);
        bionicButton = findViewById(R.id.bionicButton);
        bionicButton.setOnClickListener(onClickListener);
        mysql57Button = findViewById(R.id.mysql57Button);
        mysql57Button.setOnClickListener(onClickListener);
        devFocalButton = findViewById(R.id.devFocalButton);
        devFocalButton.setOnClickListener(onClickListener);

        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(onClickListener);

        // Despite its name, this id opens VideoPlayerActivity; camera2Btn opens the camera
        // permission check.
        View playVideoBtn = findViewById(R.id.cameraBtn);
        playVideoBtn.setOnClickListener(onClickListener);

        View checkCameraBtn = findViewById(R.id.camera2Btn);
        checkCameraBtn.setOnClickListener(onClickListener);

        serverInputBox = findViewById(R.id.serverInputBox);

        // touch effect view
        touchEffectAnim = (AnimationDrawable) ContextCompat.getDrawable(this,
                R.drawable.touch_effect_anim);
        touchEffectView = findViewById(R.id.touchEffectView);
        touchEffectView.setBackground(touchEffectAnim);

        // on touch view
        View screenView = findViewById(R.id.screenView);
        screenView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw coordinates are screen-relative. Half the view width is used to centre it on
                // both axes. Example: width 100 and a touch at (300, 500) place the view at (250,
                // 450).
                int touchPositionX = (int) event.getRawX();
                int touchPositionY = (int) event.getRawY();
                float touchEffectWidth = touchEffectView.getWidth() / 2.0f;
                touchEffectView.setX((int) (touchPositionX - touchEffectWidth));
                touchEffectView.setY((int) (touchPositionY - touchEffectWidth));
                if (!touchEffectAnim.isRunning()) {
                    touchEffectView.setVisibility(View.VISIBLE);
                    touchEffectAnim.start();
                    // The first touch starts the animation and schedules the hide in 400 ms.
                    handler.sendEmptyMessageDelayed(MESSAGE_STOP_TOUCH_EFFECT, 400);
                } else {
                    touchEffectView.setVisibility(View.VISIBLE);
                    // Stopping and starting again replays the animation from its first frame.
                    // Removing the pending message delays the hide so it comes 400 ms after the
                    // latest touch.
                    touchEffectAnim.stop();
                    touchEffectAnim.start();
                    handler.removeMessages(MESSAGE_STOP_TOUCH_EFFECT);
                    handler.sendEmptyMessageDelayed(MESSAGE_STOP_TOUCH_EFFECT, 400);
                }
                // Returning false leaves the touch unconsumed, so the view's normal touch handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Created during construction on the main thread, so the hide always runs on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_STOP_TOUCH_EFFECT) {
                // Stops the animation only if it is running and always hides the view, even if it
                // was already stopped.
                if (touchEffectAnim.isRunning()) {
                    touchEffectAnim.stop();
                }
                touchEffectView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Field initialisation runs before onCreate, so this listener already exists when the buttons
     * above are wired to it. Cases that end in return stay on this screen; cases that end in break
     * fall through to jumpToMainPage.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.cameraBtn:
                    Intent intent1 = new Intent(SelectServerActivity.this,
                            VideoPlayerActivity.class);
                    startActivity(intent1);
                    return;
                case R.id.camera2Btn:
                    Intent intent2 = new Intent(SelectServerActivity.this,
                            CheckCameraPermissionActivity.class);
                    startActivity(intent2);
                    return;
                case R.id.stgButton:
                    // MAIN_URL is a static field, so the choice holds for every reader in this
                    // process until it is set again.
                    ZenvovexConfig.MAIN_URL = "http://stg.gameserver.example/";
                    break;
                case R.id.devButton:
                    ZenvovexConfig.MAIN_URL = "http://dev.gameserver.example/";
                    break;
                case R.id.dev2Button:
                    ZenvovexConfig.MAIN_URL = "http://dev2.gameserver.example/";
                    break;
                case R.id.event1Button:
                    ZenvovexConfig.MAIN_URL = "http://event1.dev2.gameserver.example/";
                    break;
                case R.id.event2Button:
                    ZenvovexConfig.MAIN_URL = "http://event2.dev2.gameserver.example/";
                    break;
                case R.id.event3Button:
                    ZenvovexConfig.MAIN_URL = "http://event3.dev2.gameserver.example/";
                    break;
                case R.id.freeButton:
                    ZenvovexConfig.MAIN_URL = "http://free.dev2.gameserver.example/";
                    break;
                case R.id.cam1Button:
                    ZenvovexConfig.MAIN_URL = "http://campaign1.dev2.gameserver.example/";
                    break;
                case R.id.cam2Button:
                    ZenvovexConfig.MAIN_URL = "http://campaign2.dev2.gameserver.example/";
                    break;
                case R.id.realButton:
                    ZenvovexConfig.MAIN_URL = "http://game.gameserver.example/";
                    break;
                case R.id.realCheckButton:
                    ZenvovexConfig.MAIN_URL = "http://prod-eval.game.gameserver.example/";
                    break;
                case R.id.php7Button:
                    ZenvovexConfig.MAIN_URL = "http://203.0.113.10/";
                    break;
                case R.id.bionicButton:
                    ZenvovexConfig.MAIN_URL = "http://203.0.113.11/";
                    break;
                case R.id.mysql57Button:
                    ZenvovexConfig.MAIN_URL = "http://203.0.113.12/";
                    break;
                case R.id.devFocalButton:
                    ZenvovexConfig.MAIN_URL = "http://203.0.113.13/";
                    break;
                case R.id.okButton:
                    String serverUrl = serverInputBox.getText().toString();
                    // Empty input shows a prompt and returns without changing MAIN_URL or leaving
                    // the screen.
                    if (serverUrl.length() == 0) {
                        Toast.makeText(SelectServerActivity.this, "サーバーアドレスを入力してください", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        ZenvovexConfig.MAIN_URL = "http://" + serverUrl + "/";
                    }
                    break;
                case R.id.test3Btn:
                    // Sends a fixed long text and a sound file name, then returns without
                    // navigating.
                    Util.sendNotification(SelectServerActivity.this,
                            "Hello world! This is very long very long text!This is very long very long text!", "morning_10.m4a");
                    return;
            }
            // Reached only through a break, which means MAIN_URL has just been set.
            jumpToMainPage();
        }
    };

    /**
     * Opens the web view activity in a new task and finishes this one, so Back does not return
     * here.
     */
    private void jumpToMainPage() {
        // 进入游戏主页
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(this.getApplication(), MainActivityWebView.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(intent);
        finish();
    }

    /**
     * Matches the signature of a layout click handler and throws on every call, which ends the
     * process unless something catches it.
     */
    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }


}
