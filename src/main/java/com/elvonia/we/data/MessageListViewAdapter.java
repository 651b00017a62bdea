/*
 * Builds the chat message list rows and handles every touch, long-press and playback action on
 * them. getView inflates a fresh row for each message, choosing a layout and face from the
 * message's who value and filling it by type (text, image or sound). Each row's listeners call
 * back into this adapter's helpers, which act on the shared messages list, the local database
 * (app.dbAdapter) and MainActivity's lvMessage, then post HANDLER_MSG_LISTCHANGED so the activity
 * rebuilds the rows. A single MediaPlayer plays voice messages; playSound tracks the playing row
 * in currPlayingPos, and setPlayer and restorePlayer switch the AudioManager routing around each
 * playback.
 */
package com.elvonia.we.data;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnPreDrawListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.elvonia.we.R;
import com.elvonia.we.activity.MainActivity;
import com.elvonia.we.activity.PhotoPickActivity;
import com.elvonia.we.activity.PhotoShowActivity;
import com.elvonia.we.activity.SetMsgBgActivity;
import com.elvonia.we.activity.SetupDetailActivity;
import com.elvonia.we.otherview.PhotoPickView;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.MediaFileManager;
import com.elvonia.we.util.ServerUtil;
import com.elvonia.we.xmpputil.XmppTool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;

import org.jivesoftware.smackx.packet.VCard;

public class MessageListViewAdapter extends BaseAdapter {
	private MainActivity context;
	private WeApplication app;
	private SharedPreferences sp;
	private ArrayList<WeMessage> messages;
	/**
	 * Reused on every getView call: cal holds the current row's time and is still read afterwards
	 * by getDateAndLoveDays, while cal1 holds the previous row's time for the date-header test.
	 */
	private Calendar cal;
	private Calendar cal1;
	/**
	 * Shared resend dialog; its positive button is replaced on each error-icon click so that it
	 * acts on the row that was clicked.
	 */
	private AlertDialog.Builder builderResend;
	/**
	 * Shared options-menu builder; each long press replaces its items and item handler before
	 * creating a dialog.
	 */
	private AlertDialog.Builder diaBuilderList;
	/**
	 * Last options dialog created; touch handlers check whether it is showing so that the
	 * ACTION_UP ending a long press does not also open an image or play a sound.
	 */
	private AlertDialog diaList;
	private ClipboardManager clip;
	/**
	 * Pixels of extra padding added to a voice bubble for each second of recording beyond the
	 * first.
	 */
	private int stepLen;
	/**
	 * One player shared by all voice rows, so starting one message stops any other.
	 */
	public MediaPlayer playerMessage;
	public MediaPlayer playerSoundEnd;
	
	/**
	 * Position of the message last given to the player; -1 until the first playback.
	 */
	private int currPlayingPos = -1;
	/**
	 * Set by setMessageDown and cleared by setMessageUp, so a release only restores a bubble that
	 * was actually pressed.
	 */
	private boolean isDown;

	public MessageListViewAdapter(MainActivity context, WeApplication app,
			ArrayList<WeMessage> messages) {
		super();
		this.context = context;
		this.app = app;
		// Preferences file named by the app; the phone number typed in the SMS flow is stored here
		// under the user's id followed by "tatel".
		this.sp = context.getSharedPreferences(context.app.sharedPreferName, Context.MODE_PRIVATE);
		this.messages = messages;

		cal = Calendar.getInstance();
		cal1 = Calendar.getInstance();

		// The negative button is fixed here; the positive button is supplied later, per row.
		builderResend = new Builder(context);
		builderResend.setMessage("需要重新发送消息吗？");
		builderResend.setTitle("重新发送");
		builderResend.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		diaBuilderList = new Builder(context);
		diaBuilderList.setTitle("消息处理");

		clip = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		
		// Forty percent of the screen width split into 60 steps; e.g. a 1080-pixel-wide screen
		// gives floor(432 / 60) = 7 pixels a step.
		stepLen = (int) Math.floor(app.dm.widthPixels * 0.4f / 60f);
		if(stepLen < 0)stepLen = 1;
		
		playerMessage = new MediaPlayer();
		playerMessage.setVolume(1.0f, 1.0f);
		
		// Short sound played after a voice message finishes, unless the service is muted.
		playerSoundEnd = MediaPlayer.create(context,R.raw.soundend);
		
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	/**
	 * Builds and returns a new row view for the position, not the message object.
	 */
	@Override
	public Object getItem(int position) {
		return getView(position, null, null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new row on every call and ignores convertView, so listeners always capture the
	 * current position. Layout depends on who: 0 uses the msgme layout with app.me's face, 1 the
	 * msgta layout with app.ta's face, 2 the msgta layout with a fixed sprite and text only. After
	 * any deletion the activity rebuilds the rows, which keeps captured positions in step with the
	 * list.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// The previous index is clamped to 0, so at position 0 both calendars hold the same time
		// and only the position test can show the header.
		cal.setTimeInMillis(messages.get(position).time);
		cal1.setTimeInMillis(messages
				.get(position - 1 >= 0 ? position - 1 : 0).time);
		// A date header is shown above the first message and above any message whose day,
		// month or year differs from the previous one.
		boolean showDate = position == 0 || cal.get(Calendar.DAY_OF_MONTH) != cal1
				.get(Calendar.DAY_OF_MONTH) || cal.get(Calendar.MONTH) != cal1.get(Calendar.MONTH)
				|| cal.get(Calendar.YEAR) != cal1.get(Calendar.YEAR);

		if (messages.get(position).who == 0) {
			// Inflated with a null parent, so the list supplies layout parameters when it adds the
			// row.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listview_msgme, null);

			if (showDate) {
				TextView date = (TextView) convertView
						.findViewById(R.id.msgme_date);

				this.getDateAndLoveDays(position, date);

				View view = convertView.findViewById(R.id.msgme_datewindow);
				view.setVisibility(View.VISIBLE);
			}

			// Tapping the user's own face opens SetupDetailActivity with type 1 and no tab extra;
			// the other party's face adds tab 1.
			ImageView face = (ImageView) convertView
					.findViewById(R.id.msgme_face);
			face.setImageBitmap(app.me.getSmallFace());

			face.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, SetupDetailActivity.class);
					i.putExtra("type", 1);
					context.startActivity(i);
				}
			});

			TextView time = (TextView) convertView
					.findViewById(R.id.msgme_time);
			// Hour and minute are zero-padded to two digits, e.g. 9 and 5 become "09:05".
			String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			if (hour.length() == 1) {
				hour = "0" + hour;
			}
			String minute = String.valueOf(cal.get(Calendar.MINUTE));
			if (minute.length() == 1) {
				minute = "0" + minute;
			}
			time.setText(hour + ":" + minute);

			// Sent messages show one of two status labels: one while unRead is set, the other once
			// the peer has read it; a send error later hides both.
			TextView tvRecieved = (TextView) convertView
					.findViewById(R.id.msgme_isreceived);
			tvRecieved.setVisibility(View.VISIBLE);
			if (messages.get(position).unRead) {
				tvRecieved.setText("送达");
				tvRecieved.setBackgroundColor(0xffa37d3d);
			} else {
				tvRecieved.setText("已读");
				tvRecieved.setBackgroundColor(0xff70c900);
			}

			final TableLayout viewMessage = (TableLayout) convertView
					.findViewById(R.id.messageme);

			switch (messages.get(position).type) {
			case WeMessage.MESSAGE_TYPE_TEXT:
				TextView text = (TextView) convertView
						.findViewById(R.id.msgme_text);
				// Text is rendered through the main activity's getSpanStr, so the row cannot be
				// built without it and the method returns null.
				if(WeService.service.mainActivity == null)return null;
				text.setText(WeService.service.mainActivity
						.getSpanStr(((WeTextMessage) messages.get(position)).msg));
				
				// Every touch event restyles the bubble: ACTION_DOWN applies the pressed frame,
				// any later event except ACTION_MOVE restores it. Returning false lets the
				// long-click detection still see the events.
				viewMessage.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!context.isDownMsg) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								setMessageDown(0, position);
							} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
								setMessageUp(0, position);
							}
						}
						
						return false;
					}
				});
				
				// The long press shows a menu for sent text: delete, copy, send as SMS, or
				// addToBaohe. Returning false does not consume the long click.
				viewMessage.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {

						if (!context.isDownMsg) {
							String[] items = new String[] { "删除消息", "复制消息",
									"以短信形式发送对方", "收藏至记忆宝盒" };

							diaBuilderList.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											switch (which) {
											// Deletion removes the database row first, then the
											// list entry, then asks the activity to refresh, so
											// the list and database stay in step.
											case 0:
												app.dbAdapter.deleteMessageById(messages
														.get(position).id);
												messages.remove(position);
												context.postHandlerMessage(MainActivity.HANDLER_MSG_LISTCHANGED);
												break;
											case 1:
												clip.setText(((WeTextMessage) messages
														.get(position)).msg);
												break;
											case 2:
												// A stored number of "0" means none is known, so the
												// user is first asked for one; otherwise the SMS
												// composer opens directly.
												if(app.ta.getTel().equals("0")){
													final AlertDialog.Builder builder = new AlertDialog.Builder(context);
													final View viewSettel = LayoutInflater.from(context).inflate(R.layout.dialog_settel, null);
													builder.setTitle("保存电话号码");
													builder.setView(viewSettel);
													final AlertDialog diaTmp = builder.create();
													final EditText et = (EditText)viewSettel.findViewById(R.id.dialog_settel_et);
													final Button btnOk = (Button) viewSettel.findViewById(R.id.dialog_settel_ok);
													final Button btnCancel = (Button) viewSettel.findViewById(R.id.dialog_settel_cancel);
													btnCancel.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															diaTmp.dismiss();
														}
													});
													btnOk.setOnClickListener(new OnClickListener() {
														@Override
														public void onClick(View v) {
															// A non-blank number is written to the VCard field
															// "tatel" on the XMPP server, to app.ta and to
															// preferences. If anything throws, a toast is shown
															// and the dialog stays open; blank input stores
															// nothing and the SMS still goes to the current
															// number.
															if(!et.getText().toString().trim().equals("")){
																try {
																	VCard card = new VCard();
																	card.load(XmppTool.con);
																	card.setField("tatel",et.getText().toString().trim());
																	card.save(XmppTool.con);
																	app.ta.setTel(et.getText().toString().trim());
																	Editor editor = sp.edit();
																	editor.putString(app.me.getWeId()+"tatel",et.getText().toString().trim());
																	editor.commit();
																} catch (Exception e) {
																	Toast.makeText(context, "电话号码保存失败,请检查网络环境", Toast.LENGTH_SHORT).show();
																	return;
																}
															}
															diaTmp.dismiss();
															
															sendSms(((WeTextMessage) messages
																.get(position)).msg);
														}
													});
													
													diaTmp.show();
												}else{
													sendSms(((WeTextMessage) messages
														.get(position)).msg);
												}
												break;
											case 3:
												addToBaohe(position);
												break;
											}
										}
									});
							// A new dialog is created from the shared builder on each long press,
							// and diaList keeps it for the touch handlers to check.
							diaList = diaBuilderList.create();
							diaList.show();
						}

						return false;
					}
				});
				text.setVisibility(View.VISIBLE);
				break;
			case WeMessage.MESSAGE_TYPE_IMAGE:

				ImageView ivMsg = (ImageView) convertView
						.findViewById(R.id.msgme_img);
				ivMsg.setImageBitmap(((WeImageMessage) messages.get(position)).msg);
				ivMsg.setVisibility(View.VISIBLE);
				
				// Captured once here, so the viewer opens the file this row was built for.
				final String fileName = ((WeImageMessage) messages.get(position)).fileName;
				
				viewMessage.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!context.isDownMsg) {

							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								setMessageDown(0, position);
							} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
								setMessageUp(0, position);
							}

							// A release opens the full-screen viewer, unless the long-press menu
							// is already showing.
							if (event.getAction() == MotionEvent.ACTION_UP) {
								if (diaList == null || !diaList.isShowing()) {
									PhotoPickView.pickType = PhotoPickView.PICK_TYPE_IMGMSG;
									Intent intent = new Intent(context,
											PhotoShowActivity.class);
									intent.putExtra("bmpfile", fileName);
									context.startActivity(intent);
								}
							}
						}
						return false;
					}
				});
				
				viewMessage.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {

						if (!context.isDownMsg) {
							String[] items = new String[] { "删除消息", "保存至手机相册",
									"设为聊天背景", "收藏至记忆宝盒" };

							diaBuilderList.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											switch (which) {
											case 0:
												// The media file is deleted only when the message is
												// not a favorite, so favorited images keep their
												// file after the message itself is removed.
												if(!app.dbAdapter.isFavorited(messages.get(position).id))
													MediaFileManager.delete(context, app.me.getWeId(), ((WeImageMessage) messages
															.get(position)).fileName);
												app.dbAdapter.deleteMessageById(messages
														.get(position).id);
												messages.remove(position);
												context.postHandlerMessage(MainActivity.HANDLER_MSG_LISTCHANGED);
												break;
											case 1:
												savePicture(position);
												break;
											case 2:
												setMsgBg(position);
												break;
											case 3:
												addToBaohe(position);
												break;
											}
										}
									});
							diaList = diaBuilderList.create();
							diaList.show();
						}

						return false;
					}
				});
				
				break;
			case WeMessage.MESSAGE_TYPE_SOUND:
				// Voice rows show the recording length followed by a double quote mark, e.g. 12
				// becomes 12".
				View layoutSound = convertView.findViewById(R.id.msgme_soundview);
				layoutSound.setVisibility(View.VISIBLE);
				
				TextView tvTime = (TextView) convertView.findViewById(R.id.msgme_recordtime);
				tvTime.setText(String.valueOf((((WeSoundMessage) messages.get(position)).timeLength))+"\"");
				
				final ImageView ivSound = (ImageView) convertView.findViewById(R.id.msgme_sound);
				// The bubble grows with length: a 10-second clip with a stepLen of 7 gets (10 - 1)
				// * 7 = 63 pixels of left padding; a 1-second clip gets none.
				ivSound.setPadding((((WeSoundMessage) messages.get(position)).timeLength - 1)*stepLen, 0, 0, 0);
				
				viewMessage.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!context.isDownMsg) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								setMessageDown(0, position);
							} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
								setMessageUp(0, position);
							}
							if (event.getAction() == MotionEvent.ACTION_UP) {
								if (diaList == null || !diaList.isShowing()) {
									playSound(position, false);
								}
							}
						}
						return false;
					}
				});
				
				viewMessage.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(!context.isDownMsg){
							String[] items = new String[]{"删除消息","设为铃声","收藏至记忆宝盒"};
							diaBuilderList.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch(which){
									case 0:
										if(!app.dbAdapter.isFavorited(messages.get(position).id))
											MediaFileManager.delete(context, app.me.getWeId(), ((WeSoundMessage) messages
													.get(position)).fileName);
										app.dbAdapter.deleteMessageById(messages.get(position).id);
										messages.remove(position);
										context.postHandlerMessage(MainActivity.HANDLER_MSG_LISTCHANGED);
										break;
									case 1:
										setRingTone(position);
										break;
									case 2:
										addToBaohe(position);
										break;
									}
								}
							});
							diaList = diaBuilderList.create();
							diaList.show();
						}
						return false;
					}
				});
				
				// When the row being rebuilt is the one the player holds, the speaker animation is
				// resumed if it is still playing, or stopped otherwise.
				if(currPlayingPos == position){
					AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
					if(playerMessage.isPlaying()){
						// The animation is started from a pre-draw callback so that it begins once
						// the new view is about to be drawn; returning true lets the draw proceed.
						OnPreDrawListener opdl = new OnPreDrawListener() {
							@Override
							public boolean onPreDraw() {
								ad.start();
								return true;
							}
						};
						ivSound.getViewTreeObserver().addOnPreDrawListener(opdl);
					}else{
						ad.stop();
					}
				}
				
				break;
			}

			// A failed send shows the error icon and hides the status label. Confirming the resend
			// dialog takes the message out of the list, clears its error flag, stamps it with the
			// current time and hands it to context.sendMessage.
			if(messages.get(position).sentError){//发送错误
				final ImageView ivSentError = (ImageView) convertView.findViewById(R.id.msgme_error);
				ivSentError.setVisibility(View.VISIBLE);
				tvRecieved.setText("");
				tvRecieved.setVisibility(View.INVISIBLE);
				ivSentError.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!context.isDownMsg) {
							builderResend.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();

									WeMessage tmp = messages.get(position);
									messages.remove(tmp);
									tmp.sentError = false;
									tmp.time = System.currentTimeMillis();
									ivSentError.setVisibility(View.INVISIBLE);
									context.sendMessage(tmp);
								}
							});

							builderResend.create().show();
						}
					}
				});
			}
			
		} else if (messages.get(position).who == 1) {
			// Received messages use the msgta layout and pass 1 to the press helpers so they pick
			// the msgta frame.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listview_msgta, null);
			if (showDate) {
				TextView date = (TextView) convertView
						.findViewById(R.id.msgta_date);

				this.getDateAndLoveDays(position, date);

				View view = convertView.findViewById(R.id.msgta_datewindow);
				view.setVisibility(View.VISIBLE);
			}

			ImageView face = (ImageView) convertView
					.findViewById(R.id.msgta_face);
			face.setImageBitmap(app.ta.getSmallFace());

			face.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(context, SetupDetailActivity.class);
					i.putExtra("type", 1);
					i.putExtra("tab", 1);
					context.startActivity(i);
				}
			});

			TextView time = (TextView) convertView
					.findViewById(R.id.msgta_time);
			String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			if (hour.length() == 1) {
				hour = "0" + hour;
			}
			String minute = String.valueOf(cal.get(Calendar.MINUTE));
			if (minute.length() == 1) {
				minute = "0" + minute;
			}
			time.setText(hour + ":" + minute);

			final TableLayout viewMessage = (TableLayout) convertView
					.findViewById(R.id.messageta);

			switch (messages.get(position).type) {
			case WeMessage.MESSAGE_TYPE_TEXT:
				TextView text = (TextView) convertView
						.findViewById(R.id.msgta_text);
				if(WeService.service.mainActivity == null)return null;
				text.setText(WeService.service.mainActivity
						.getSpanStr(((WeTextMessage) messages.get(position)).msg));
				
				viewMessage.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!context.isDownMsg) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								setMessageDown(1, position);
							} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
								setMessageUp(1, position);
							}
						}
						return false;
					}
				});
				
				viewMessage.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (!context.isDownMsg) {
							String[] items = new String[] { "删除消息", "复制消息",
									"收藏至记忆宝盒" };
							diaBuilderList.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											switch (which) {
											case 0:
												app.dbAdapter
														.deleteMessageById(messages
																.get(position).id);
												messages.remove(position);
												
												context.postHandlerMessage(MainActivity.HANDLER_MSG_LISTCHANGED);
												break;
											case 1:
												clip.setText(((WeTextMessage) messages
														.get(position)).msg);
												break;
											case 2:
												addToBaohe(position);
												break;
											}
										}
									});
							diaList = diaBuilderList.create();
							diaList.show();
						}
						return false;
					}
				});
				
				text.setVisibility(View.VISIBLE);
				break;
			case WeMessage.MESSAGE_TYPE_IMAGE:

				ImageView ivMsg = (ImageView) convertView
						.findViewById(R.id.msgta_img);
				ivMsg.setImageBitmap(((WeImageMessage) messages.get(position)).msg);
				ivMsg.setVisibility(View.VISIBLE);
				
				viewMessage.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!context.isDownMsg) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								setMessageDown(1, position);
							} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
								setMessageUp(1, position);
							}
							if (event.getAction() == MotionEvent.ACTION_UP) {
								if (diaList == null || !diaList.isShowing()) {
									PhotoPickView.pickType = PhotoPickView.PICK_TYPE_IMGMSG;
									Intent intent = new Intent(context,
											PhotoShowActivity.class);
									intent.putExtra(
											"bmpfile",
											((WeImageMessage) messages
													.get(position)).fileName);
									context.startActivity(intent);
								}
							}
						}
						return false;
					}
				});
				
				viewMessage.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (!context.isDownMsg) {
							String[] items = new String[] { "删除消息", "保存至手机相册",
									"设为聊天背景", "收藏至记忆宝盒" };
							diaBuilderList.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											switch (which) {
											case 0:
												if(!app.dbAdapter.isFavorited(messages.get(position).id))
													MediaFileManager.delete(context, app.me.getWeId(), ((WeImageMessage) messages
															.get(position)).fileName);
												app.dbAdapter.deleteMessageById(messages
														.get(position).id);
												messages.remove(position);
												
												context.postHandlerMessage(MainActivity.HANDLER_MSG_LISTCHANGED);
												break;
											case 1:
												savePicture(position);
												break;
											case 2:
												setMsgBg(position);
												break;
											case 3:
												addToBaohe(position);
												break;
											}
										}
									});
							diaList = diaBuilderList.create();
							diaList.show();
						}
						return false;
					}
				});
				
				break;
			case WeMessage.MESSAGE_TYPE_SOUND:
				View layoutSound = convertView.findViewById(R.id.msgta_soundview);
				layoutSound.setVisibility(View.VISIBLE);
				
				TextView tvTime = (TextView) convertView.findViewById(R.id.msgta_recordtime);
				tvTime.setText(String.valueOf((((WeSoundMessage) messages.get(position)).timeLength))+"\"");
				
				// The unread marker shows only for voice messages not yet played; it is hidden
				// again by the completion handler in playSound.
				final ImageView ivUnRead = (ImageView) convertView.findViewById(R.id.msgta_unread);
				final ImageView ivSound = (ImageView) convertView.findViewById(R.id.msgta_sound);
				if(((WeSoundMessage) messages.get(position)).unRead){
					ivUnRead.setVisibility(View.VISIBLE);
				}
				
				// Received bubbles grow on the right instead, using the same (timeLength - 1) *
				// stepLen rule.
				ivSound.setPadding(0,0, (((WeSoundMessage) messages.get(position)).timeLength - 1)*stepLen, 0);
				
				viewMessage.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!context.isDownMsg) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								setMessageDown(1, position);
							} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
								setMessageUp(1, position);
							}
							if (event.getAction() == MotionEvent.ACTION_UP) {
								if (diaList == null || !diaList.isShowing()) {
									// Playing an unread received clip passes true, which makes
									// completion mark it read and chain on to the next unread
									// clip.
									if (((WeSoundMessage) messages.get(position)).unRead) {
										playSound(position, true);
									}else{
										playSound(position, false);
									}
								}
							}
						}
						return false;
					}
				});
				
				viewMessage.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if(!context.isDownMsg){
							String[] items = new String[]{"删除消息","设为铃声","收藏至记忆宝盒"};
							diaBuilderList.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch(which){
									case 0:
										if(!app.dbAdapter.isFavorited(messages.get(position).id))
											MediaFileManager.delete(context, app.me.getWeId(), ((WeSoundMessage) messages
													.get(position)).fileName);
										app.dbAdapter.deleteMessageById(messages.get(position).id);
										messages.remove(position);
										context.postHandlerMessage(MainActivity.HANDLER_MSG_LISTCHANGED);
										break;
									case 1:
										setRingTone(position);
										break;
									case 2:
										addToBaohe(position);
										break;
									}
								}
							});
							diaList = diaBuilderList.create();
							diaList.show();
						}
						return false;
					}
				});
				
				if(currPlayingPos == position){
					AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
					if(playerMessage.isPlaying()){
						OnPreDrawListener opdl = new OnPreDrawListener() {
							@Override
							public boolean onPreDraw() {
								ad.start();
								return true;
							}
						};
						ivSound.getViewTreeObserver().addOnPreDrawListener(opdl);
					}else{
						ad.stop();
					}
				}
				break;
			}

		} else if (messages.get(position).who == 2) {
			// Who value 2 reuses the received layout with a fixed sprite face that has no click
			// action, and only text is handled; other types leave a bare row.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.listview_msgta, null);
			if (showDate) {
				TextView date = (TextView) convertView
						.findViewById(R.id.msgta_date);

				this.getDateAndLoveDays(position, date);

				View view = convertView.findViewById(R.id.msgta_datewindow);
				view.setVisibility(View.VISIBLE);
			}

			ImageView face = (ImageView) convertView
					.findViewById(R.id.msgta_face);
			face.setImageResource(R.drawable.we_sprite);

			TextView time = (TextView) convertView
					.findViewById(R.id.msgta_time);
			String hour = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
			if (hour.length() == 1) {
				hour = "0" + hour;
			}
			String minute = String.valueOf(cal.get(Calendar.MINUTE));
			if (minute.length() == 1) {
				minute = "0" + minute;
			}
			time.setText(hour + ":" + minute);

			final TableLayout viewMessage = (TableLayout) convertView
					.findViewById(R.id.messageta);

			switch (messages.get(position).type) {
			case WeMessage.MESSAGE_TYPE_TEXT:
				TextView text = (TextView) convertView
						.findViewById(R.id.msgta_text);
				if(WeService.service.mainActivity == null)return null;
				text.setText(WeService.service.mainActivity
						.getSpanStr(((WeTextMessage) messages.get(position)).msg));
				
				viewMessage.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (!context.isDownMsg) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								setMessageDown(1, position);
							} else if (event.getAction() != MotionEvent.ACTION_MOVE) {
								setMessageUp(1, position);
							}
						}
						
						return false;
					}
				});
				
				viewMessage.setOnLongClickListener(new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (!context.isDownMsg) {
							// This menu has only delete and copy: no SMS or addToBaohe option.
							String[] items = new String[] { "删除消息", "复制消息" };
							
							diaBuilderList.setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											switch (which) {
											case 0:
												app.dbAdapter
														.deleteMessageById(messages
																.get(position).id);
												messages.remove(position);
												
												context.postHandlerMessage(MainActivity.HANDLER_MSG_LISTCHANGED);
												break;
											case 1:
												clip.setText(((WeTextMessage) messages
														.get(position)).msg);
												break;
											}
										}
									});
							diaList = diaBuilderList.create();
							diaList.show();
						}
						return false;
					}
				});
				
				text.setVisibility(View.VISIBLE);
				
			}

		}

		// The inflated row; null only through the early returns for text rows.
		return convertView;
	}

	/**
	 * Reads the shared cal field, so it depends on getView having set cal to this message's time
	 * first. Calendar.MONTH counts from 0, hence the + 1: month index 2 gives "03", and days are
	 * padded the same way to form year.month.day.
	 */
	private void getDateAndLoveDays(int position, TextView date) {
		String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}
		String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1) {
			day = "0" + day;
		}
		
		date.setText(cal.get(Calendar.YEAR) + "." + month + "."
				+ day);
	}

	/**
	 * Opens the SMS composer addressed to app.ta's stored number with the message as the body. Any
	 * exception, such as there being no app to handle the intent, is ignored and nothing is shown.
	 */
	private void sendSms (String msg){
		try {
			Uri uri = Uri.parse("smsto:" + app.ta.getTel());
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);
			it.putExtra("sms_body", msg);
			context.startActivity(it);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Three cases. Tapping the row already held by the player pauses it if it is playing, or
	 * restarts it from the beginning if it is not. Tapping a different row stops the current one,
	 * resets its icon, loads the new file, installs a completion handler and starts it.
	 * currPlayingPos changes only in that last case.
	 */
	public void playSound(final int position ,final boolean unRead) {

		if (currPlayingPos == position) {
			if(playerMessage.isPlaying()){
				stopSound();
				
				// Row views are found at position minus the first visible position plus one, e.g.
				// position 5 with first visible 3 is child 3. A null result means the row is off
				// screen and only the audio is changed.
				View view = context.lvMessage.getChildAt(position - context.lvMessage.getFirstVisiblePosition()+1);
				if (view != null) {
					ImageView ivSound;
					if(messages.get(position).who == 0){
						ivSound = (ImageView) view.findViewById(R.id.msgme_sound);
					}else{
						ivSound = (ImageView) view.findViewById(R.id.msgta_sound);
					}
					AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
					ad.stop();
					// Clearing the drawable and setting the animation resource again leaves the
					// icon in its resting frame.
					ivSound.setImageDrawable(null);

					if (messages.get(position).who == 0){
						ivSound.setImageResource(R.drawable.animation_playsoundleft);
					}else{
						ivSound.setImageResource(R.drawable.animation_playsoundright);
					}
				}
			}else{
				// reset returns the player to idle, which setDataSource needs before a new source
				// can be given.
				playerMessage.reset();
				try {
					playerMessage.setDataSource(MediaFileManager
							.readMediaFile(context, app.me.getWeId(),
									((WeSoundMessage) messages.get(position)).fileName)
							.getAbsolutePath());
					
				} catch (IllegalArgumentException | IllegalStateException
						| IOException e) {
				}
				// setPlayer chooses the audio route and prepares the player, so it must run after
				// the data source is set and before start.
				setPlayer();
				playerMessage.start();
				
				View view = context.lvMessage.getChildAt(position - context.lvMessage.getFirstVisiblePosition()+1);
				if (view != null) {
					ImageView ivSound;
					if(messages.get(position).who == 0){
						ivSound = (ImageView) view.findViewById(R.id.msgme_sound);
					}else{
						ivSound = (ImageView) view.findViewById(R.id.msgta_sound);
					}
					AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
					ad.start();
				}
			}
			return;
		}
		
		View view;
		
		// The old row's icon is found through currPlayingPos before that field moves to the new
		// position.
		if(playerMessage.isPlaying()){
			playerMessage.stop();
			view = context.lvMessage.getChildAt(currPlayingPos - context.lvMessage.getFirstVisiblePosition()+1);
			if (view != null) {
				ImageView ivSound;
				if(messages.get(currPlayingPos).who == 0){
					ivSound = (ImageView) view.findViewById(R.id.msgme_sound);
				}else{
					ivSound = (ImageView) view.findViewById(R.id.msgta_sound);
				}
				AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
				
				ad.stop();
				ivSound.setImageDrawable(null);

				if (messages.get(currPlayingPos).who == 0){
					ivSound.setImageResource(R.drawable.animation_playsoundleft);
				}else{
					ivSound.setImageResource(R.drawable.animation_playsoundright);
				}

			}
		}
		
		playerMessage.reset();
		
		try {
			playerMessage.setDataSource(MediaFileManager
					.readMediaFile(context, app.me.getWeId(),
							((WeSoundMessage) messages.get(position)).fileName)
					.getAbsolutePath());
		} catch (Exception e) {
		}

		// The handler captures this call's position and unRead flag; a chained playSound call
		// installs a new handler for the next clip.
		playerMessage
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						
						View view = context.lvMessage.getChildAt(position - context.lvMessage.getFirstVisiblePosition()+1);
						if (view != null) {
							ImageView ivSound;
							if(messages.get(position).who == 0){
								ivSound = (ImageView) view.findViewById(R.id.msgme_sound);
							}else{
								ivSound = (ImageView) view.findViewById(R.id.msgta_sound);
							}
							AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
							ad.stop();
							ivSound.setImageDrawable(null);

							if (messages.get(position).who == 0){
								ivSound.setImageResource(R.drawable.animation_playsoundleft);
							}else{
								ivSound.setImageResource(R.drawable.animation_playsoundright);
							}
						}
						
						// The end sound plays only when the service is not muted.
						if(!WeService.service.isMute)
							playerSoundEnd.start();
						
						restorePlayer();

						// The clip is marked read in memory and in the database, its marker hidden
						// and a read notice sent through weService, but only while its row is on
						// screen.
						if (unRead) {
							if(view!=null){
								ImageView ivUnRead = (ImageView) view.findViewById(R.id.msgta_unread);
								((WeSoundMessage) messages.get(position)).unRead = false;
								app.dbAdapter.setRead(messages.get(position).id);
								ivUnRead.setVisibility(View.INVISIBLE);
								context.weService.sendMessageRead(messages.get(position));
							}
							// Searches forward for the next received voice message that is still
							// unread, scrolls to it and plays it, so unread clips play in order.
							// The return stops after the first one found.
							for (int i = position + 1; i < messages.size(); ++i) {
								WeMessage msgtmp = messages.get(i);
								if (msgtmp.type == WeMessage.MESSAGE_TYPE_SOUND && msgtmp.who == 1 && ((WeSoundMessage) msgtmp).unRead) {
									context.lvMessage.setSelection(i);
									playSound(i, true);
									return;
								}
							}

							
						}
					}
				});

		setPlayer();
		playerMessage.start();
		
		view = context.lvMessage.getChildAt(position - context.lvMessage.getFirstVisiblePosition()+1);
		if (view != null) {
			ImageView ivSound;
			if(messages.get(position).who == 0){
				ivSound = (ImageView) view.findViewById(R.id.msgme_sound);
			}else{
				ivSound = (ImageView) view.findViewById(R.id.msgta_sound);
			}
			AnimationDrawable ad = (AnimationDrawable) ivSound.getDrawable();
			ad.start();
		}
		
		// Recorded after starting, so a later tap on this row takes the pause or restart path.
		currPlayingPos = position;
		
	}
	/**
	 * Without a wired headset or Bluetooth A2DP output, ear mode routes through the voice-call
	 * stream in call mode with the speaker off, and otherwise through the music stream on the
	 * speaker, each stream made solo. With a headset, the mode is set to normal, both solos are
	 * cleared and the speaker is off, and the stream type is left unchanged.
	 */
	private void setPlayer(){
		if(!context.audioMgr.isWiredHeadsetOn() && !context.audioMgr.isBluetoothA2dpOn()){
			if(context.isEarMode){
				context.audioMgr.setMode(AudioManager.MODE_IN_CALL);
				playerMessage.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				context.audioMgr.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
				context.audioMgr.setSpeakerphoneOn(false);
			}else{
				context.audioMgr.setMode(AudioManager.MODE_NORMAL);
				playerMessage.setAudioStreamType(AudioManager.STREAM_MUSIC);
				context.audioMgr.setStreamSolo(AudioManager.STREAM_MUSIC, true);
				context.audioMgr.setSpeakerphoneOn(true);
			}
		}else{
			context.audioMgr.setMode(AudioManager.MODE_NORMAL);
			context.audioMgr.setStreamSolo(AudioManager.STREAM_MUSIC, false);
			context.audioMgr.setSpeakerphoneOn(false);
			context.audioMgr.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
		}
		// Prepared synchronously; failures are ignored, so the following start runs on an
		// unprepared player.
		try {
			playerMessage.prepare();
		} catch (IllegalStateException | IOException e) {
		}
	}
	/**
	 * Puts the audio mode back to normal and lifts both stream solos that setPlayer may have set.
	 */
	private void restorePlayer(){
		context.audioMgr.setMode(AudioManager.MODE_NORMAL);
		context.audioMgr.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
		context.audioMgr.setStreamSolo(AudioManager.STREAM_MUSIC, false);
	}
	/**
	 * Pauses and rewinds rather than stopping, so the player stays prepared and playSound can
	 * restart the same file.
	 */
	public void stopSound(){
		if (null != playerMessage && playerMessage.isPlaying()) {
			playerMessage.pause();
			playerMessage.seekTo(0);
			restorePlayer();
		}
	}
	
	/**
	 * Swaps the bubble's nine frame images to their pressed variants and darkens the centre cell.
	 * The bubble is a three-row TableLayout: row 0 is the top edge, row 1 the left side, centre
	 * frame and right side, row 2 the bottom. A sent bubble draws its corner image on the right
	 * cell, a received one on the left.
	 */
	private void setMessageDown(final int who,final int position){
		isDown = true;
		if (who == 0) {
			// Uses the same child offset as playSound: the position plus one minus the first
			// visible position.
			TableLayout viewMessage = (TableLayout) context.lvMessage
					.getChildAt(position + 1 - context.lvMessage
							.getFirstVisiblePosition()).findViewById(
									R.id.messageme);

			if (viewMessage != null) {
				((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_top01d);
				((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(1)).setBackgroundResource(R.drawable.msgframe_top11d);
				((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_top21d);

				((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_left1d);
				((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_right1d);
				((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(2)).setImageResource(R.drawable.msgframe_top31d);

				((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_bottom01d);
				((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(1)).setBackgroundResource(R.drawable.msgframe_bottom11d);
				((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_bottom21d);

				((TableRow)viewMessage.getChildAt(1)).getChildAt(1).setBackgroundColor(0xFF57A500);
				((FrameLayout)((TableRow)viewMessage.getChildAt(1)).getChildAt(1)).getChildAt(0).setPadding(0, 0, 0, -1);
			}
		} else {
			TableLayout viewMessage = (TableLayout) context.lvMessage
					.getChildAt(position + 1 - context.lvMessage
							.getFirstVisiblePosition()).findViewById(
									R.id.messageta);

			if (viewMessage != null) {
				((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_top00d);
				((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(1)).setBackgroundResource(R.drawable.msgframe_top10d);
				((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_top20d);

				((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_left0d);
				((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(0)).setImageResource(R.drawable.msgframe_top30d);
				((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_right0d);

				((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_bottom00d);
				((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(1)).setBackgroundResource(R.drawable.msgframe_bottom10d);
				((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_bottom20d);

				((TableRow)viewMessage.getChildAt(1)).getChildAt(1).setBackgroundColor(0xffDCDCDC);
				((FrameLayout)((TableRow)viewMessage.getChildAt(1)).getChildAt(1)).getChildAt(0).setPadding(0, 0, 0, -1);
			}
		}
	}
	/**
	 * Restores the normal frame images, the normal centre colour and zero bottom padding, but only
	 * after a press was recorded, so repeated up or cancel events do nothing.
	 */
	private void setMessageUp(final int who,final int position){
		if(isDown){
			isDown = false;
			if (who == 0) {
				TableLayout viewMessage = (TableLayout) context.lvMessage
						.getChildAt(position + 1 - context.lvMessage
								.getFirstVisiblePosition()).findViewById(
										R.id.messageme);

				if (viewMessage != null) {
					((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_top01);
					((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(1)).setBackgroundResource(R.drawable.msgframe_top11);
					((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_top21);

					((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_left1);
					((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_right1);
					((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(2)).setImageResource(R.drawable.msgframe_top31);

					((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_bottom01);
					((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(1)).setBackgroundResource(R.drawable.msgframe_bottom11);
					((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_bottom21);

					((TableRow)viewMessage.getChildAt(1)).getChildAt(1).setBackgroundColor(0xFF70C900);
					((FrameLayout)((TableRow)viewMessage.getChildAt(1)).getChildAt(1)).getChildAt(0).setPadding(0, 0, 0, 0);
				}
			} else {
				TableLayout viewMessage = (TableLayout) context.lvMessage
						.getChildAt(position + 1 - context.lvMessage
								.getFirstVisiblePosition()).findViewById(
										R.id.messageta);
				if (viewMessage != null) {
					((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_top00);
					((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(1)).setBackgroundResource(R.drawable.msgframe_top10);
					((ImageView)((TableRow) viewMessage.getChildAt(0)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_top20);

					((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_left0);
					((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(0)).setImageResource(R.drawable.msgframe_top30);
					((ImageView)((TableRow) viewMessage.getChildAt(1)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_right0);

					((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(0)).setBackgroundResource(R.drawable.msgframe_bottom00);
					((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(1)).setBackgroundResource(R.drawable.msgframe_bottom10);
					((ImageView)((TableRow) viewMessage.getChildAt(2)).getChildAt(2)).setBackgroundResource(R.drawable.msgframe_bottom20);

					((TableRow)viewMessage.getChildAt(1)).getChildAt(1).setBackgroundColor(0xfff2f2f2);
					((FrameLayout)((TableRow)viewMessage.getChildAt(1)).getChildAt(1)).getChildAt(0).setPadding(0, 0, 0, 0);
				}
			}
			
		}
	}
	
	/**
	 * Registers the clip as a ringtone-only audio entry in the media store, copies the file's
	 * bytes into the new entry, then makes it the default phone ringtone. A failed copy is ignored
	 * and the success toast is still shown.
	 */
	private void setRingTone(final int position){
		File f = MediaFileManager.readMediaFile(context, app.me.getWeId(), ((WeSoundMessage)messages.get(position)).fileName);
		
		ContentValues values = new ContentValues();   
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());// 媒体库不再接受文件路径（Android 10起），内容在登记后写入
		values.put(MediaStore.MediaColumns.TITLE, "微辣铃声设定");   
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/amr");   
		values.put(MediaStore.Audio.Media.ARTIST, "微辣");   
		  
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);   
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);   
		values.put(MediaStore.Audio.Media.IS_ALARM, false);   
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);   
		  
		// The content URI is chosen from the file's path, so internal and external files go to
		// their matching audio table.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(f.getAbsolutePath());
		Uri newUri = context.getContentResolver().insert(uri, values );
		try (OutputStream out = context.getContentResolver().openOutputStream(newUri)) {
			Files.copy(f.toPath(), out);
		} catch (IOException e) {
		}
		RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE,newUri);
		Toast.makeText(context, "已将该条语音设为来电铃声", Toast.LENGTH_SHORT).show();
	}
	/**
	 * Copies the image file into the system image store under a name built from "we_love_" and the
	 * file name, then shows a toast. If the file cannot be found, it returns without a toast.
	 */
	private void savePicture(final int position){
		File f;
		try {
			f = MediaFileManager.readMediaFile(context, app.me.getWeId(), ((WeImageMessage)messages.get(position)).fileName);
			MediaStore.Images.Media.insertImage(context.getContentResolver(), f.getAbsolutePath(), "we_love_"+f.getName()+".jpg", "微辣图片文件");
			// Asks the media scanner to rescan external storage, so that the
			// gallery lists the new image.
			MediaScannerConnection.scanFile(context, new String[] { Environment.getExternalStorageDirectory().getPath() }, null, null);
			Toast.makeText(context, "已将该图片保存至手机相册", Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {
			return;
		}
	}
	/**
	 * The bitmap is passed through the static SetMsgBgActivity.bmpMsgBg field instead of the
	 * intent, and pickType tells the picker which flow it is in. The activity's onActivityResult
	 * receives the result under request code 23.
	 */
	private void setMsgBg(final int position){
		SetMsgBgActivity.bmpMsgBg = MediaFileManager.readBitmap(context, app.me.getWeId(), ((WeImageMessage)messages.get(position)).fileName);
		Intent i = new Intent(context, PhotoPickActivity.class);
		PhotoPickView.pickType = PhotoPickView.PICK_TYPE_MSGBG;
		context.startActivityForResult(i, 23);
	}
	/**
	 * Adds the message to the favorites only if it is not already there. The server call returns
	 * an id, and 0 means it failed; any other id is stored with the local favorite record.
	 */
	private void addToBaohe(final int position){
		//收藏至宝盒
		if (!app.dbAdapter.isFavorited(messages.get(position).id)) {
			long id = ServerUtil.addFevoriteMsg(app,messages.get(position));
			if(id != 0){
				app.dbAdapter.addFavoriteMessage(messages.get(position),id);
				Toast.makeText(context, "成功收藏至宝盒",Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(context, "温馨提示：未能成功收藏，请检查网络环境",Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(context,"宝盒中已存在该条消息",Toast.LENGTH_SHORT).show();
		}
	}
}
