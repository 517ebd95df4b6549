/*
 * Records a voice clip while the talk button is held and, on confirm, hands the clip's path and
 * length back to the caller as the activity result. A touch listener starts recording on press,
 * arms a timer that forces a stop after the configured limit, and on release stops the recording.
 * It keeps the clip when the finger is still over the button and cancels it when the finger has
 * moved off. The recorder is handed one Handler, which also receives the limit timer's message;
 * that handler relabels the button or saves the clip. Saving renames the fixed-name output file to
 * a timestamped one and sets the path, length and ready flag that the play and confirm buttons
 * read.
 */
package me.ixvera.groups.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.activity.BaseActivity;
import me.ixvera.chatbase.utils.SpeexPlay;
import me.ixvera.chatbase.view.RecordHelper;
import me.ixvera.groups.R;

/**
 * 录制语音，确认后返回录音文件路径和时长。
 */
public class DialogActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DialogActivity";
    private TextView btn_speak;
    public RecordHelper mRecordHelper;
    /**
     * Pending auto-stop task for the current press; replaced on each press and cancelled on
     * release.
     */
    private LimitTimeTask mLimitTimeTask;
    private Timer mTimer;
    private String audioPath;
    /**
     * True only when the last save renamed the clip and the renamed file is not empty; confirm
     * returns no result until it is set.
     */
    private boolean isRecordOk;
    /**
     * Copied from the recorder's voiceTimeLen at save time and returned to the caller as
     * audioLength.
     */
    private int audioLength;
    private ImageView btn_play;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_act_create_voice);
        mRecordHelper = new RecordHelper(this);

        btn_speak = (TextView) findViewById(R.id.img_talk_btn);
        btn_speak.setOnTouchListener(btnSpeakTouchListener);

        btn_play = (ImageView) findViewById(R.id.btn_play);
        btn_play.setOnClickListener(this);

        findViewById(R.id.tv_back_btn).setOnClickListener(this);
        findViewById(R.id.tv_confirm_btn).setOnClickListener(this);
    }

    /**
     * Created with the activity on the main thread, so messages posted from the limit timer's
     * background thread are handled here, where views may be touched.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Consts.RECORD_SUCCESS:// 录音完成，保存语音文件
                    upLoadAudioTask();
                    break;
                case Consts.PUSH_DOWN_RECORD:// 切换为录音状态
                    btn_speak.setText(R.string.record_press);
                    break;
                case Consts.RECORD_STOP_FLAG:// 停止录音
                    // Timeout path: stops and keeps the clip, the same call a release over the
                    // button makes.
                    mRecordHelper.stopRecord(true, handler);
                    btn_speak.setText(R.string.record_press);
                    Toast.makeText(DialogActivity.this, "录音时间不要超过十五秒哦~", Toast.LENGTH_SHORT).show();
                    break;
                case Consts.RECORD_CANCEL:
                    btn_speak.setText(R.string.record_cancle);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Fires once when the recording limit elapses and only posts RECORD_STOP_FLAG, so the stop
     * itself runs on the handler's thread.
     */
    private class LimitTimeTask extends TimerTask {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = Consts.RECORD_STOP_FLAG;
            handler.sendMessage(msg);
        }
    }

    // 语音按钮触摸监听,实现录制功能
    private View.OnTouchListener btnSpeakTouchListener = new View.OnTouchListener() {
        // Each press creates one daemon Timer for its limit task, and the release cancels it.
        // Exceptions are printed and swallowed, and the touch is always consumed so the press
        // keeps receiving MOVE and UP.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A fresh daemon Timer per press, because a cancelled java.util.Timer
                        // cannot schedule again.
                        mTimer = new Timer(true);
                        mRecordHelper.startRecord(handler);
                        if (mLimitTimeTask != null) {
                            mLimitTimeTask.cancel();
                        }
                        // 录音时长限制定时
                        mLimitTimeTask = new LimitTimeTask();
                        // 延迟time
                        mTimer.schedule(mLimitTimeTask, BaseApplication.max_sound_time * 1000);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Cancelling both here keeps the auto-stop from firing after the finger
                        // has already lifted.
                        mLimitTimeTask.cancel();
                        mTimer.cancel();
                        // 发送语音的后续操作，移到stoprecord状态中去。
                        if (inRageOfView(btn_speak, event)) {
                            // 录音结束，准备发送语音.
                            mRecordHelper.stopRecord(true, handler);
                        } else {
                            // 取消了录音
                            mRecordHelper.stopRecord(false, handler);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        checkPosition(event);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * Called on every MOVE so the label tells the user whether releasing now keeps or cancels the
     * clip.
     */
    public void checkPosition(MotionEvent event) {
        if (inRageOfView(btn_speak, event)) {
            btn_speak.setText(R.string.record_end);
        } else {
            btn_speak.setText(R.string.record_cancle);
        }
    }

    /**
     * 判断手指位置函数，位于录制按钮位置则响应录制事件，远离则取消录制。
     */
    private boolean inRageOfView(View v, MotionEvent ev) {
        // Hit test in raw screen coordinates with strict bounds, using btn_speak's size. For a
        // button at screen (100, 500) sized 200x80, a touch at (150, 540) is inside, while (100,
        // 540) on the left edge counts as outside.
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if (ev.getRawX() > x && ev.getRawY() > y && ev.getRawX() < btn_speak.getWidth() + x && ev.getRawY() < btn_speak.getHeight() + y) {
            return true;
        }
        return false;
    }

    /**
     * 保存录制的语音文件，显示播放按钮
     */
    public void upLoadAudioTask() {
        // 将发送语音替换为播放图片
        File f = new File(BaseApplication.getCacheFile().getAbsoluteFile() + "/output1.spx");
        Log.d(TAG, f.length() + "size");
        // Each kept clip gets a timestamp name, so the next recording into output1.spx cannot
        // overwrite it.
        File f2 = new File(BaseApplication.getCacheFile().getAbsoluteFile() + "/" + System.currentTimeMillis() + ".spx");
        if (f.renameTo(f2)) {
            audioPath = f2.getAbsolutePath();
            audioLength = mRecordHelper.voiceTimeLen;
            isRecordOk = true;
            btn_play.setVisibility(View.VISIBLE);
            Log.i(TAG, f2.length() + "size");
        }
        // If the rename failed, f2 does not exist and length() is 0, so this also catches failed
        // saves. It clears isRecordOk even when an earlier clip had been saved.
        if (f2.length() == 0) {
            toastStr("OMG,遇到点问题，再录一次吧");
            isRecordOk = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                // Play does nothing until a save has set audioPath.
                if (isNotNull(audioPath)) {
                    SpeexPlay.SoundUtil.play(audioPath, null);
                }
                break;
            case R.id.tv_back_btn:
                finish();
                break;
            case R.id.tv_confirm_btn:
                if (isRecordOk) {
                    // The launching intent is reused as the result, so any extras the caller put
                    // in it come back too.
                    Intent intent = getIntent();
                    intent.putExtra("audioPath", audioPath);
                    intent.putExtra("audioLength", audioLength);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    toastStr("OMG,遇到点问题，再录一次吧");
                }
                break;
            default:
                break;
        }
    }
}
