/*
 * Shows the signed-in user's favourite messages in a list with four filter tabs (all, text, sound,
 * image), each labelled with its count. Messages come from the local database when the screen is
 * built. If the database yields none, a worker thread pulls them from the server, and a handler
 * holding the activity weakly adds them on the main thread. Each filter clears and refills the one
 * messages list in place and then notifies the adapter. A help overlay, remembered per user in
 * shared preferences, covers the screen until it is touched.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.BaoheListViewAdapter;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.data.WeMessage;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.ServerUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BaoheActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener {
	/**
	 * The what code the worker thread sends once the server fetch ends; handleMessage matches on
	 * it.
	 */
	private final static int HANDLER_MSG_FINISHUPDATE = 3;

	public TextView tvListAll, tvListText, tvListSound, tvListImg;
	public ListView lvMessage;
	public BaoheListViewAdapter adapter;
	public MyHandler handler;
	/**
	 * The list given to the adapter; filters and the server fetch change it in place, each
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<WeMessage> messages;
	private ImageView ivBack;
	private View viewHelp;
	private SharedPreferences sp;

	public WeApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baohe);
		app = (WeApplication) getApplication();
		// The activity is added to the application's activity list here and removed again in
		// onDestroy.
		app.activitys.add(this);
		handler = new MyHandler(BaoheActivity.this);
		initViews();
		sp = getSharedPreferences(app.sharedPreferName, MODE_PRIVATE);
		// The key is prefixed with the user's id, so each account sees the overlay until it
		// dismisses it. The overlay also shows whenever the favourites list is empty at creation,
		// even if it was dismissed before.
		if (!sp.getBoolean(app.me.getWeId()+"help_baohe", false)
				|| messages.isEmpty()) {
			viewHelp = findViewById(R.id.baohe_help);
			viewHelp.setVisibility(View.VISIBLE);
			// Touching the overlay is handled in onTouch, which hides it, stores the flag and
			// consumes the event.
			viewHelp.setOnTouchListener(this);
		}
	}

	/**
	 * Must run after app is set, since it reads app.dbAdapter, and before the isEmpty check in
	 * onCreate, which depends on messages being assigned here.
	 */
	private void initViews() {
		this.tvListAll = (TextView) findViewById(R.id.baohe_listall);
		this.tvListText = (TextView) findViewById(R.id.baohe_listtext);
		this.tvListSound = (TextView) findViewById(R.id.baohe_listsound);
		this.tvListImg = (TextView) findViewById(R.id.baohe_listimg);
		this.tvListAll.setOnTouchListener(this);
		this.tvListAll.setOnClickListener(this);
		this.tvListText.setOnTouchListener(this);
		this.tvListText.setOnClickListener(this);
		this.tvListSound.setOnTouchListener(this);
		this.tvListSound.setOnClickListener(this);
		this.tvListImg.setOnTouchListener(this);
		this.tvListImg.setOnClickListener(this);
		this.lvMessage = (ListView) findViewById(R.id.baohe_list);
		// load favorite messages from the local database
		messages = app.dbAdapter.getFavoriteMessages();
		// If nothing is stored locally, favourites are paged from the server on a worker thread.
		// The first request passes 0L. Each later request passes the server id the database holds
		// for the message just fetched. A null result ends the loop. They are collected apart and
		// handed to the handler, so the adapter's list changes only on the UI thread.
		if (messages.size() == 0) { // if the database is empty, fetch them from the server
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<WeMessage> fetched = new ArrayList<WeMessage>();
					WeMessage msg = ServerUtil.getFevoriteMsg(app,
							BaoheActivity.this, 0L);
					if (msg != null) {
						do {
							fetched.add(msg);
							msg = ServerUtil.getFevoriteMsg(
									app,
									BaoheActivity.this,
									app.dbAdapter.getFavoriteServerId(msg.id));
						} while (msg != null);
						Message message = handler.obtainMessage();
						message.what = HANDLER_MSG_FINISHUPDATE;
						message.obj = fetched;
						handler.sendMessage(message);
					}
				}
			}).start();
		}
		// Counts reflect the list as loaded now; the handler recomputes them if the server fetch
		// delivers messages. Example: 3 text and 2 image favourites give labels 5, 3, 0, 2.
		int[] amounts = getAmounts(messages);
		this.tvListAll.setText(String.valueOf(amounts[0]));
		this.tvListText.setText(String.valueOf(amounts[1]));
		this.tvListSound.setText(String.valueOf(amounts[2]));
		this.tvListImg.setText(String.valueOf(amounts[3]));
		adapter = new BaoheListViewAdapter(this, messages);
		this.lvMessage.setAdapter(adapter);
		ivBack = (ImageView) findViewById(R.id.baohe_back);
		ivBack.setOnClickListener(this);
	}

	// counts: [0] all, [1] text, [2] sound, [3] image
	private int[] getAmounts(ArrayList<WeMessage> messages) {
		int[] amounts = new int[4];
		for (WeMessage msg : messages) {
			amounts[0]++;
			switch (msg.type) {
			case WeMessage.MESSAGE_TYPE_TEXT:
				amounts[1]++;
				break;
			case WeMessage.MESSAGE_TYPE_IMAGE:
				amounts[3]++;
				break;
			case WeMessage.MESSAGE_TYPE_SOUND:
				amounts[2]++;
				break;
			default:
				break;
			}
		}
		return amounts;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The static flag is cleared on every pause and set again in onResume.
		WeService.isFront = false;
		MobclickAgent.onPause(this);
		// The adapter is asked to stop sound on every pause, if it has been created.
		if (adapter != null)
			adapter.stopSound();
	}

	@Override
	protected void onResume() {
		super.onResume();
		WeService.isFront = true;
		WeService.service.showLockScreen();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.activitys.remove(this);
		messages.clear();
	}

	// adapter show types: 4 all, 0 text, 1 sound, 2 image
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.baohe_listall:
			if (adapter.showType != 4) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					this.tvListAll.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listall1, 0, 0, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					this.tvListAll.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listall0, 0, 0, 0);
				}
			}
			break;
		case R.id.baohe_listtext:
			if (adapter.showType != 0) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					this.tvListText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listtext1, 0, 0, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					this.tvListText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listtext0, 0, 0, 0);
				}
			}
			break;
		case R.id.baohe_listsound:
			if (adapter.showType != 1) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					this.tvListSound.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listsound1, 0, 0, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					this.tvListSound.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listsound0, 0, 0, 0);
				}
			}
			break;
		case R.id.baohe_listimg:
			if (adapter.showType != 2) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					this.tvListImg.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listimg1, 0, 0, 0);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					this.tvListImg.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listimg0, 0, 0, 0);
				}
			}
			break;
		case R.id.baohe_help:
			viewHelp.setVisibility(View.GONE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(app.me.getWeId() + "help_baohe", true);
			editor.commit();
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.baohe_back:
			finish();
			break;
		case R.id.baohe_listall:
			if (adapter.showType != 4) {
				this.tvListAll.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.baohe_listall1, 0, 0, 0);
				switch (adapter.showType) {
				case 1:
					this.tvListSound.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listsound0, 0, 0, 0);
					break;
				case 0:
					this.tvListText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listtext0, 0, 0, 0);
					break;
				case 2:
					this.tvListImg.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listimg0, 0, 0, 0);
					break;
				default:
					break;
				}
				messages.clear();
				messages.addAll(app.dbAdapter.getFavoriteMessages());
				adapter.showType = 4;
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.baohe_listtext:
			if (adapter.showType != 0) {
				this.tvListText.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.baohe_listtext1, 0, 0, 0);
				switch (adapter.showType) {
				case 1:
					this.tvListSound.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listsound0, 0, 0, 0);
					break;
				case 4:
					this.tvListAll.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listall0, 0, 0, 0);
					break;
				case 2:
					this.tvListImg.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listimg0, 0, 0, 0);
					break;
				default:
					break;
				}
				messages.clear();
				messages.addAll(app.dbAdapter.getFavoriteTextMessages());
				adapter.showType = 0;
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.baohe_listsound:
			if (adapter.showType != 1) {
				this.tvListSound.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.baohe_listsound1, 0, 0, 0);
				switch (adapter.showType) {
				case 0:
					this.tvListText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listtext0, 0, 0, 0);
					break;
				case 4:
					this.tvListAll.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listall0, 0, 0, 0);
					break;
				case 2:
					this.tvListImg.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listimg0, 0, 0, 0);
					break;
				default:
					break;
				}
				messages.clear();
				messages.addAll(app.dbAdapter.getFavoriteSoundMessages());
				adapter.showType = 1;
				adapter.notifyDataSetChanged();
			}
			break;
		case R.id.baohe_listimg:
			if (adapter.showType != 2) {
				this.tvListImg.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.baohe_listimg1, 0, 0, 0);
				switch (adapter.showType) {
				case 0:
					this.tvListText.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listtext0, 0, 0, 0);
					break;
				case 1:
					this.tvListSound.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listsound0, 0, 0, 0);
					break;
				case 4:
					this.tvListAll.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.baohe_listall0, 0, 0, 0);
					break;
				default:
					break;
				}
				messages.clear();
				messages.addAll(app.dbAdapter.getFavoriteImageMessages());
				adapter.showType = 2;
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Holds the activity only through a WeakReference, so a pending message does not keep a
	 * finished activity reachable.
	 */
	public static class MyHandler extends Handler {
		WeakReference<BaoheActivity> mActivity;

		MyHandler(BaoheActivity activity) {
			mActivity = new WeakReference<BaoheActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaoheActivity theActivity = mActivity.get();
			if (msg != null) {
				switch (msg.what) {
				case HANDLER_MSG_FINISHUPDATE:
					// This runs on the handler's thread after the worker thread has fetched the
					// messages. It adds them, redraws the list and recomputes the counts.
					theActivity.messages.addAll((ArrayList<WeMessage>) msg.obj);
					theActivity.adapter.notifyDataSetChanged();
					int[] amounts = theActivity.getAmounts(theActivity.messages);
					theActivity.tvListAll.setText(String.valueOf(amounts[0]));
					theActivity.tvListText.setText(String.valueOf(amounts[1]));
					theActivity.tvListSound.setText(String.valueOf(amounts[2]));
					theActivity.tvListImg.setText(String.valueOf(amounts[3]));
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	}

}
