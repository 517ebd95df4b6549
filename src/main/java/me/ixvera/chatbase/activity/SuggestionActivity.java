/*
 * Lets the user send feedback text. A tap on send starts a worker thread that posts the text to
 * "feedback/create.json" and reports one of three codes to a main-thread Handler. A reply with
 * state 0 shows a notice panel that a Timer hides after 3000 ms. Other outcomes show a busy or
 * connection-error toast. The back and OK buttons both finish the screen with the same transition.
 */
package me.ixvera.chatbase.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import me.ixvera.chatbase.R;
import me.ixvera.chatbase.utils.HttpUtil;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class SuggestionActivity extends BaseActivity {
	private EditText et_content;
	private Button btn_ok;
	private LinearLayout ll_notify;
	private Timer timer;
	/**
	 * Values of Message.what that the worker thread sends to handler.
	 */
	protected static final int SCCEESS = 0;
	protected static final int SERVER_ERROR = 1;
	protected static final int IO_ERROR = 2;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestion);
		initView();
	}

	/**
	 * Created on the main thread, so handleMessage runs there and can change views and show
	 * toasts.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SCCEESS:
				ll_notify.setVisibility(View.VISIBLE);
				myToast();
				break;
			case SERVER_ERROR:
				Toast.makeText(SuggestionActivity.this, R.string.conn_busy,
						Toast.LENGTH_SHORT).show();
				break;
			case IO_ERROR:
				Toast.makeText(SuggestionActivity.this, R.string.conn_error,
						Toast.LENGTH_SHORT).show();
				break;
			}
		};

	};


	/**
	 * 3秒后自动消失
	 */
	private void myToast() {
		// Hides the notice after 3000 ms. TimerTask runs off the UI thread, hence runOnUiThread.
		// A new call cancels the previous Timer; the latest one is cancelled in onDestroy.
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ll_notify.setVisibility(View.GONE);
					}
				});
			}
		}, 3000);
	}

	private void initView() {
		btn_ok = (Button) findViewById(R.id.btn_ok);
		ll_notify = (LinearLayout) findViewById(R.id.ll_notify);
		et_content = (EditText) findViewById(R.id.et_content);
		findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.tran_pre_in,
						R.anim.tran_pre_out);
			}
		});
		
		sendBtn = (Button) findViewById(R.id.send_btn);
		sendBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(sendBtn.getWindowToken(), 0);
				final String content = et_content.getText().toString();
				// Only an empty string is rejected. Text of only spaces is sent.
				if("".equals(content)) {
					Toast.makeText(SuggestionActivity.this, "说点什么吧", Toast.LENGTH_SHORT).show();
					return;
				}
				new Thread(new Runnable() {

					private Message msg;

					@Override
					public void run() {
						try {
							// The Message is obtained first so the finally block sends exactly one
							// reply: state 0 gives SCCEESS, any other state gives SERVER_ERROR,
							// and any exception (network, bad JSON, missing "state") gives
							// IO_ERROR.
							msg = Message.obtain();
							String response = HttpUtil.post("feedback/create.json",
									"msg=" + URLEncoder.encode(content, "UTF-8"));
							JSONObject jsonObj = new JSONObject(response);
							if (jsonObj.getInt("state") == 0)
								msg.what = SCCEESS;
							else
								msg.what = SERVER_ERROR;
						} catch (Exception e) {
							msg.what = IO_ERROR;
							e.printStackTrace();
						} finally {
							handler.sendMessage(msg);
						}
					}
				}).start();
			}
		});
		
		btn_ok.setOnClickListener(new  OnClickListener() {
			
			@Override
			public void onClick(View v) {
				overridePendingTransition(R.anim.tran_pre_in,
						R.anim.tran_pre_out);
				finish();
			}
		});
	}
	

	private Button sendBtn;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the Timer stops a pending hide task from running after the activity is gone.
		if(timer != null)
			timer.cancel();
	}
	
	
}
