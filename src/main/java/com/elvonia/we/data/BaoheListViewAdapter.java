/*
 * Binds the saved-message list of BaoheActivity. Each row shows the message's date and time, the
 * sender's face, name and gender icon, and a text, image or sound body. Tapping a body opens a
 * popup with the full text, opens PhotoShowActivity for an image, or plays or stops a sound. A
 * long press asks whether to remove the row; a confirmed removal first asks the server, then
 * updates the activity's counters, the local database and the list. All sound rows share one
 * MediaPlayer and the row index in currPlayingPos; setPlayer routes audio before each start, and
 * restorePlayer undoes that routing after a stop or completion.
 */
package com.elvonia.we.data;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvonia.we.R;
import com.elvonia.we.activity.BaoheActivity;
import com.elvonia.we.activity.PhotoShowActivity;
import com.elvonia.we.otherview.PhotoPickView;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.MediaFileManager;
import com.elvonia.we.util.ServerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class BaoheListViewAdapter extends BaseAdapter{
	private ArrayList<WeMessage> messages;
	private BaoheActivity context;
	private Calendar cal;
	/**
	 * -1 means no sound row has been played yet, or its row was removed. Otherwise it is the list
	 * position last handed to playSound, moved up when a row above it is removed, used to tell a
	 * toggle from a switch.
	 */
	private int currPlayingPos=-1;
	public int showType=4;
	/**
	 * Set by either long-press handler until its dialog closes. The touch listeners return
	 * false, so the ACTION_UP that ends a long press still reaches them; this flag keeps that
	 * release from also opening, showing or playing the message.
	 */
	private boolean isShowDialog;
	/** Back or a tap outside closes either remove dialog unanswered: the flag is cleared too. */
	private final DialogInterface.OnCancelListener dialogCancelled = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			isShowDialog=false;
		}
	};
	private PopupWindow pw;
	private TextView tvContent;
	/**
	 * playerMessage is created empty and gets a data source only in playSound; playerSoundEnd
	 * plays a short raw sound after a message finishes, unless the service is muted.
	 */
	public MediaPlayer playerMessage;
	public MediaPlayer playerSoundEnd;

	
	public BaoheListViewAdapter(BaoheActivity activity, ArrayList<WeMessage> msgs){
		this.context = activity;
		messages = msgs;
		cal = Calendar.getInstance();
		
		playerMessage = new MediaPlayer();
		playerSoundEnd = MediaPlayer.create(context, R.raw.soundend);
	}
	@Override
	public int getCount(){
		return messages.size();
	}
	@Override
	public Object getItem(int position){
		// Returns a newly built row view for the position, not the WeMessage itself, since no
		// convertView is passed in.
		return getView(position, null, null);
	}
	@Override
	public long getItemId(int position){
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
		// A recycled row keeps every view state from its last message, so each part below is set
		// again rather than assumed.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_baohe, null);
		}
		
		// One Calendar is reused by every getView call; it is reset from this row's timestamp
		// before any field is read.
		cal.setTimeInMillis(messages.get(position).time);
		
		TextView dateView = (TextView) convertView.findViewById(R.id.baohe_day);//设置日
		TextView monthView = (TextView) convertView.findViewById(R.id.baohe_month);//设置月
		TextView yearView = (TextView) convertView.findViewById(R.id.baohe_year);//设置年份
		
		// Calendar.MONTH counts from 0, hence the +1; single digits get a leading zero, so March
		// becomes "03" and day 7 becomes "07".
		String month = String.valueOf(cal.get(Calendar.MONTH)+1);
		if(month.length() == 1)
			month = "0" + month;
		
		String date = String.valueOf(cal.get(Calendar.DATE));
		if(date.length() == 1)
			date = "0" + date;
		
		dateView.setText(date);
		monthView.setText(month);
		yearView.setText(String.valueOf(cal.get(Calendar.YEAR)));
	
		View windowTop = convertView.findViewById(R.id.baohe_datewindow);//显示时间顶栏
		windowTop.setVisibility(View.VISIBLE);
		
		
		//设置头像和用户名
		if(messages.get(position).who == 0 ){
		    // A who value of 0 takes the face, name and gender from app.me, and 1 takes them from
		    // app.ta; any other value leaves what the recycled row showed. The icon is male only
		    // for '男', so any other char, including 0, shows the female icon.
		    ImageView baoheface=(ImageView)convertView.findViewById(R.id.baohe_face);
		    baoheface.setImageBitmap(context.app.me.getSmallFace());
		    TextView baohename=(TextView)convertView.findViewById(R.id.baohe_name);
			baohename.setText(context.app.me.getName());
			ImageView baohesex=(ImageView)convertView.findViewById(R.id.baohe_sex);
			if(context.app.me.getGender() == '男'){
				baohesex.setImageResource(R.drawable.baohe_sexm);
			}else{
				baohesex.setImageResource(R.drawable.baohe_sexf);
			}
		}
		else if(messages.get(position).who == 1 ){
		    ImageView baoheface=(ImageView)convertView.findViewById(R.id.baohe_face);
		    baoheface.setImageBitmap(context.app.ta.getSmallFace());
		    TextView baohename=(TextView)convertView.findViewById(R.id.baohe_name);
			baohename.setText(context.app.ta.getName());
			ImageView baohesex=(ImageView)convertView.findViewById(R.id.baohe_sex);
			if(context.app.ta.getGender() == '男'){
				baohesex.setImageResource(R.drawable.baohe_sexm);
			}else{
				baohesex.setImageResource(R.drawable.baohe_sexf);
			}
		}
		
		TextView timeView = (TextView) convertView.findViewById(R.id.baohe_time);
		// HOUR_OF_DAY gives a 24-hour clock, so 9:05 in the evening shows as 21:05.
		String hour=String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		if(hour.length()==1)
			hour = "0" + hour;
		String min=String.valueOf(cal.get(Calendar.MINUTE));
		if(min.length()==1)
			min = "0" + min;
		timeView.setText(hour + ":" + min);
		
		LinearLayout viewMessageTop = (LinearLayout) convertView.findViewById(R.id.baohe_msgtop);//消息顶部布局
		LinearLayout viewMessage = (LinearLayout) convertView.findViewById(R.id.message);//消息内容父布局
		TextView tvMsg = (TextView) convertView.findViewById(R.id.baohe_msgtext);
		// All three bodies are hidden first and only the one matching the type is shown, since a
		// recycled row may still show another kind.
		tvMsg.setVisibility(View.GONE);
		ImageView ivMsg = (ImageView) convertView.findViewById(R.id.baohe_msgimg);
		ivMsg.setVisibility(View.GONE);
		View viewSoundMsg = convertView.findViewById(R.id.baohe_msgsound);
		viewSoundMsg.setVisibility(View.GONE);
		
		//消息类型：0=文本，1=图片，2=语音
		switch(messages.get(position).type){
		case WeMessage.MESSAGE_TYPE_TEXT:
			tvMsg.setText(WeService.service.mainActivity.getSpanStr(((WeTextMessage)messages.get(position)).msg));
			tvMsg.setVisibility(View.VISIBLE);
			// Acts on ACTION_UP and returns false, so the long-press listener on the same view
			// still receives the gesture.
			viewMessage.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_UP){
						if(!isShowDialog){
							// The popup and its TextView are built on the first tap and then
							// reused for every text row, with only the text changing. It takes 80%
							// of the screen width and 50% of its height, e.g. 864 by 960 on a 1080
							// by 1920 screen.
							if(pw==null){
								ScrollView sv=new ScrollView(context);
								sv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								sv.setBackgroundResource(R.drawable.baohe_popupwindow);
								sv.setPadding(5, 10, 5, 10);
								tvContent=new TextView(context);
								tvContent.setGravity(Gravity.CENTER);
								tvContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
								tvContent.setPadding(5, 10, 5, 10);
								tvContent.setTextColor(0xff757D84);
								sv.addView(tvContent);
								pw=new PopupWindow(sv, (int)(context.app.dm.widthPixels * 0.8), (int)(context.app.dm.heightPixels * 0.5));
								// A background drawable is set so that, with outside touch
								// enabled, a tap outside the popup dismisses it.
								pw.setBackgroundDrawable(new BitmapDrawable());
								pw.setFocusable(true);
								pw.setOutsideTouchable(true);
							}
							tvContent.setText(WeService.service.mainActivity.getSpanStr(((WeTextMessage)messages.get(position)).msg));
							pw.update();
							pw.showAtLocation(tvContent, Gravity.CENTER, 0, 0);
						}
					}
					return false;
				}
			});
			
			break;
		case WeMessage.MESSAGE_TYPE_IMAGE:
			ivMsg.setImageBitmap(((WeImageMessage)messages.get(position)).msg);
			ivMsg.setVisibility(View.VISIBLE);
			viewMessage.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_UP){
						if(!isShowDialog){
					    // The shared pick type is set before PhotoShowActivity starts; the image
					    // is passed only as its file name under "bmpfile".
					    PhotoPickView.pickType = PhotoPickView.PICK_TYPE_IMGMSG;
					    Intent intent = new Intent();
					    intent.setClass(context, PhotoShowActivity.class);
					    intent.putExtra("bmpfile", ((WeImageMessage)messages.get(position)).fileName);
					    context.startActivity(intent);}
					}
					return false;
				}
			});
			
			break;
		case WeMessage.MESSAGE_TYPE_SOUND:
			viewSoundMsg.setVisibility(View.VISIBLE);
			TextView tvTime = (TextView) convertView.findViewById(R.id.baohe_recordtime);
			// The recorded length is shown with a trailing double quote, e.g. 12".
			tvTime.setText(((WeSoundMessage)messages.get(position)).timeLength + "\"");
			ImageView ivSound = (ImageView) convertView.findViewById(R.id.baohe_sound);
			// A recycled row for the playing position gets its animation synced to the player.
			// Other sound rows get the still first frame, as a recycled row may still run one.
			if(currPlayingPos == position){
				AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
				if(playerMessage.isPlaying())
					ad.start();
				else{
					// Clearing the drawable first stops ImageView from treating the same resource
					// id as already set, so the resource is loaded anew.
					ad.stop();
					ivSound.setImageDrawable(null);
					ivSound.setImageResource(R.drawable.animation_playsoundbaohe0);
				}
			}else{
				((AnimationDrawable) ivSound.getDrawable()).stop();
				ivSound.setImageDrawable(null);
				ivSound.setImageResource(R.drawable.animation_playsoundbaohe0);
			}
			
			viewMessage.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_UP){
					if(!isShowDialog){
						playSound(position);}
					}
					return false;
				}
			});
			
			break;
		}
		
		viewMessageTop.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
                       // Opens the same removal dialog as a long press on the body; returning
                       // false leaves the long click unconsumed.
                       isShowDialog=true;
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				builder.setTitle("删除收藏");
				builder.setMessage("确定要从宝盒中移除吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The local message id is mapped to the favorite's server id. The server
						// delete must succeed before anything local changes; on failure the row
						// stays and only a toast appears.
						long serverid=context.app.dbAdapter.getFavoriteServerId(messages.get(position).id);
						boolean result=ServerUtil.delFevoriteMsg(context.app, serverid);
						if(!result){
							Toast.makeText(context, "温馨提示：未能删除收藏，请检查网络环境", Toast.LENGTH_SHORT).show();
							isShowDialog=false;
						}else{
							// Counters are read back from the activity's TextViews. The total
							// always drops by one, and so does the count for the message's own
							// type; any type other than image or sound counts as text. With all at
							// 5 and sound at 2, removing a sound leaves 4 and 1.
							context.tvListAll.setText(String.valueOf(Integer.parseInt(context.tvListAll.getText().toString())-1));
							if(messages.get(position).type==WeMessage.MESSAGE_TYPE_IMAGE){
								context.tvListImg.setText(String.valueOf(Integer.parseInt(context.tvListImg.getText().toString())-1));
							}else if(messages.get(position).type==WeMessage.MESSAGE_TYPE_SOUND){
								context.tvListSound.setText(String.valueOf(Integer.parseInt(context.tvListSound.getText().toString())-1));
							}else{
								context.tvListText.setText(String.valueOf(Integer.parseInt(context.tvListText.getText().toString())-1));
							}
							// The local record is deleted by the server id fetched above.
							context.app.dbAdapter.deleteFavoriteMessageById(serverid);
							messages.remove(position);
							// Rows after the removed one shift up, so the playing index follows
							// them: if row 7 is playing, removing row 3 gives 6. Removing the
							// playing row itself gives -1.
							if(position < currPlayingPos) currPlayingPos--;
							else if(position == currPlayingPos) currPlayingPos = -1;
							// Goes through the activity's adapter field; rebinding gives every row
							// listener its new position.
							context.adapter.notifyDataSetChanged();
							dialog.dismiss();
							isShowDialog=false;
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						isShowDialog=false;
					}
				});
				builder.setOnCancelListener(dialogCancelled);
				builder.create().show();
				return false;
			}

		});
		
		// Mirrors the long press on the top area, so either part of a row opens the same removal
		// dialog.
		viewMessage.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
                       isShowDialog=true;
				AlertDialog.Builder builder=new AlertDialog.Builder(context);
				builder.setTitle("删除收藏");
				builder.setMessage("确定要从宝盒中移除吗？");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						long serverid=context.app.dbAdapter.getFavoriteServerId(messages.get(position).id);
						boolean result=ServerUtil.delFevoriteMsg(context.app, serverid);
						if(!result){
							Toast.makeText(context, "温馨提示：未能删除收藏，请检查网络环境", Toast.LENGTH_SHORT).show();
							isShowDialog=false;
						}else{
							context.tvListAll.setText(String.valueOf(Integer.parseInt(context.tvListAll.getText().toString())-1));
							if(messages.get(position).type==WeMessage.MESSAGE_TYPE_IMAGE){
								context.tvListImg.setText(String.valueOf(Integer.parseInt(context.tvListImg.getText().toString())-1));
							}else if(messages.get(position).type==WeMessage.MESSAGE_TYPE_SOUND){
								context.tvListSound.setText(String.valueOf(Integer.parseInt(context.tvListSound.getText().toString())-1));
							}else{
								context.tvListText.setText(String.valueOf(Integer.parseInt(context.tvListText.getText().toString())-1));
							}
							context.app.dbAdapter.deleteFavoriteMessageById(serverid);
							messages.remove(position);
							if(position < currPlayingPos) currPlayingPos--;
							else if(position == currPlayingPos) currPlayingPos = -1;
							context.adapter.notifyDataSetChanged();
							dialog.dismiss();
							isShowDialog=false;
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						isShowDialog=false;
					}
				});
				builder.setOnCancelListener(dialogCancelled);
				builder.create().show();
				return false;
			}

		});
	
		return convertView;
	}
	
	/**
	 * A tap on the row that last played toggles it: a playing sound pauses and rewinds, otherwise
	 * setPlayer and start resume it. A tap on another row stops any playback, loads that row's
	 * file and starts it. Load and start failures are swallowed, yet currPlayingPos is still set
	 * to the new row.
	 */
	private void playSound(final int position){
		if(currPlayingPos == position){//点击的是当前的，切换播放状态
			if(playerMessage.isPlaying()){
				playerMessage.pause();
				// Pausing and rewinding keeps the player prepared, so the next tap on this row
				// starts from the beginning without reloading.
				playerMessage.seekTo(0);
				restorePlayer();
				// getChildAt takes an index among the visible children: with first visible row 10,
				// position 12 is child 2. An off-screen row gives null, and getView fixes its
				// animation when it is bound.
				View view = context.lvMessage.getChildAt(position - context.lvMessage.getFirstVisiblePosition());
				if(view != null){
					ImageView ivSound = (ImageView) view.findViewById(R.id.baohe_sound);
					AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
					ad.stop();
					ivSound.setImageDrawable(null);
					ivSound.setImageResource(R.drawable.animation_playsoundbaohe0);
				}
			}else{
				try{
					// In the Paused state, prepare throws IllegalStateException, which setPlayer
					// swallows, so start resumes the rewound track; after a completion the same
					// path replays it.
					setPlayer();
					playerMessage.start();
					View view = context.lvMessage.getChildAt(position - context.lvMessage.getFirstVisiblePosition());
					if(view != null){
						ImageView ivSound = (ImageView) view.findViewById(R.id.baohe_sound);
						AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
						ad.start();
					}
				}catch(IllegalStateException ex){}
			}
		}else{//播放新的
			if(playerMessage.isPlaying()){//停止已播放的
				playerMessage.stop();
				// The old row is found through currPlayingPos, which still points at it here.
				View view = context.lvMessage.getChildAt(currPlayingPos - context.lvMessage.getFirstVisiblePosition());
				if(view != null){
					ImageView ivSound = (ImageView) view.findViewById(R.id.baohe_sound);
					AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
					ad.stop();
					ivSound.setImageDrawable(null);
					ivSound.setImageResource(R.drawable.animation_playsoundbaohe0);
				}
			}
			//读取声音文件
			playerMessage.reset();
			try {
				// The sound file is read from the storage for the logged-in user's WeId, using the
				// message's file name.
				playerMessage.setDataSource(MediaFileManager.readMediaFile(context, 
						context.app.me.getWeId(), ((WeSoundMessage)messages.get(position)).fileName).getAbsolutePath());
			} catch (Exception e) {
			}
			playerMessage.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Reads currPlayingPos at completion time, which removals keep aligned with
					// the playing row; a value of -1 yields no child.
					View view = context.lvMessage.getChildAt(currPlayingPos - context.lvMessage.getFirstVisiblePosition());
					if(view != null){
						ImageView ivSound = (ImageView) view.findViewById(R.id.baohe_sound);
						AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
						ad.stop();
						ivSound.setImageDrawable(null);
						ivSound.setImageResource(R.drawable.animation_playsoundbaohe0);
					}
					
					// The end sound is skipped while the service's mute flag is set; restorePlayer
					// then undoes the routing from setPlayer.
					if(!WeService.service.isMute) playerSoundEnd.start();
					restorePlayer();
				}
				
			});
			try{
				setPlayer();
				playerMessage.start();
				View view = context.lvMessage.getChildAt(position - context.lvMessage.getFirstVisiblePosition());
				if(view != null){
					ImageView ivSound = (ImageView) view.findViewById(R.id.baohe_sound);
					AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
					ad.start();
				}
			}catch(Exception e){}
			
			currPlayingPos = position;
		}
	}
	
	/**
	 * Routes output before each start. With a wired headset or Bluetooth A2DP on, it uses normal
	 * mode with the speaker off and no solo stream, and keeps the stream type already set. In ear
	 * mode it uses in-call mode on the soloed voice-call stream. Otherwise it uses the speaker on
	 * the soloed music stream. prepare failures are ignored, so start may then fail in the caller.
	 */
	private void setPlayer(){
		if(WeService.service.mainActivity.audioMgr.isWiredHeadsetOn() 
				|| WeService.service.mainActivity.audioMgr.isBluetoothA2dpOn()){
			WeService.service.mainActivity.audioMgr.setMode(AudioManager.MODE_NORMAL);
			WeService.service.mainActivity.audioMgr.setSpeakerphoneOn(false);
			WeService.service.mainActivity.audioMgr.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
			WeService.service.mainActivity.audioMgr.setStreamSolo(AudioManager.STREAM_MUSIC, false);
		}else if(WeService.service.mainActivity.isEarMode){
			WeService.service.mainActivity.audioMgr.setSpeakerphoneOn(false);
			WeService.service.mainActivity.audioMgr.setMode(AudioManager.MODE_IN_CALL);
			playerMessage.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
			WeService.service.mainActivity.audioMgr.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
		}else{
			WeService.service.mainActivity.audioMgr.setSpeakerphoneOn(true);
			WeService.service.mainActivity.audioMgr.setMode(AudioManager.MODE_NORMAL);
			playerMessage.setAudioStreamType(AudioManager.STREAM_MUSIC);
			WeService.service.mainActivity.audioMgr.setStreamSolo(AudioManager.STREAM_MUSIC, true);
		}
		
		try {
			playerMessage.prepare();
		} catch (IllegalStateException | IOException e) {
		}
	}
	
	/**
	 * Undoes setPlayer's routing by returning to normal mode and unsoloing both streams it may
	 * have soloed; the speakerphone setting is left as it is.
	 */
	private void restorePlayer(){
		WeService.service.mainActivity.audioMgr.setMode(AudioManager.MODE_NORMAL);
		WeService.service.mainActivity.audioMgr.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
		WeService.service.mainActivity.audioMgr.setStreamSolo(AudioManager.STREAM_MUSIC, false);
	}
	
	/**
	 * Lets the activity stop playback from outside the list. Like the toggle, it pauses and
	 * rewinds, so the same row restarts from the beginning. The row's animation is reset by
	 * getView when the row is bound again.
	 */
	public void stopSound(){
		if(playerMessage != null && playerMessage.isPlaying()){
			playerMessage.pause();
			playerMessage.seekTo(0);
			restorePlayer();
		}
	}
	
}
