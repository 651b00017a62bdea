/*
 * Second step of sign-up: collects a nickname, a gender and an optional face photo, then registers
 * on a background task. The task reads the email and password from RegisterActivity1's static
 * fields and calls ServerUtil.register. If the result starts with the success prefix, it creates
 * an XMPP account, logs into it, saves a vCard, fills app.me and writes login preferences, and the
 * screen then moves on to MatchActivity. The face photo comes from the gallery or the camera and
 * passes through onActivityResult and a downsampled decode into the static bmpPhoto. It then goes
 * to PhotoPickActivity, and when that returns with request code 3, bmpPhoto is shown in ivFace.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.PhotoPickView;
import com.elvonia.we.util.PasswdEncoder;
import com.elvonia.we.util.ServerUtil;
import com.elvonia.we.xmpputil.XmppTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smackx.packet.VCard;

public class RegisterActivity2 extends Activity implements View.OnTouchListener,
		View.OnClickListener, DialogInterface.OnClickListener {

	private WeApplication app;

	private ImageView ivBack,ivFace;
	private TextView tvOk;
	private EditText etName;
	private ImageView sexm, sexf;
	/**
	 * Starts at 0, becomes 1 after tapping reg2_sexm and 2 after tapping reg2_sexf; the register
	 * button refuses 0, and doInBackground maps 1 to "男" and any other value to "女".
	 */
	private int sexSelect;

	private ProgressDialog progress;

	/**
	 * Public and static so the decoded bitmap stays reachable across the hop to PhotoPickActivity;
	 * it is set just before that screen starts and scaled into ivFace when it returns with request
	 * code 3.
	 */
	public static Bitmap bmpPhoto;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg2);
		app = (WeApplication) getApplication();
		// Registers this screen in the application's shared activity list; onDestroy removes it,
		// as does the successful-registration path before it starts MatchActivity.
		app.activitys.add(this);
		init();
	}

	private void init() {

		ivBack = (ImageView) findViewById(R.id.reg2_back);
		ivBack.setOnTouchListener(this);
		ivBack.setOnClickListener(this);

		tvOk = (TextView) findViewById(R.id.reg2_btn);
		tvOk.setOnTouchListener(this);
		tvOk.setOnClickListener(this);

		etName = (EditText) findViewById(R.id.reg2_name);
		// Only a touch listener is set; onTouch has no case for this id and returns false, so the
		// field keeps its normal editing behaviour.
		etName.setOnTouchListener(this);

		sexm = (ImageView) findViewById(R.id.reg2_sexm);
		sexf = (ImageView) findViewById(R.id.reg2_sexf);
		sexm.setOnClickListener(this);
		sexf.setOnClickListener(this);

		ivFace=(ImageView)findViewById(R.id.reg2_face);
		ivFace.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.activitys.remove(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Swaps the pressed and released images on ACTION_DOWN and ACTION_UP; returning false leaves
	 * the event unconsumed, so the click listener still fires and runs finish or registration.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.reg2_back:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ivBack.setImageResource(R.drawable.reg2_back1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				ivBack.setImageResource(R.drawable.reg2_back0);
			}
			break;
		case R.id.reg2_btn:
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tvOk.setBackgroundResource(R.drawable.login_btnbgg1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				tvOk.setBackgroundResource(R.drawable.login_btnbgg0);
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg2_back:
			finish();
			break;
		case R.id.reg2_sexm:
			// Tapping reg2_sexm hides it and reveals reg2_sexf, and the next case does the
			// reverse, so the last image tapped decides sexSelect.
			sexm.setVisibility(View.INVISIBLE);
			sexf.setVisibility(View.VISIBLE);
			sexSelect = 1;
			break;
		case R.id.reg2_sexf:
			sexm.setVisibility(View.VISIBLE);
			sexf.setVisibility(View.INVISIBLE);
			sexSelect = 2;
			break;
		case R.id.reg2_face:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("设置头像");
			String[] items = { "从相册选择", "拍照" };
			// Passing this routes the choice to onClick(DialogInterface, int), where item 0 opens
			// the gallery and item 1 the camera.
			builder.setItems(items, this);
			builder.create().show();
			break;
		case R.id.reg2_btn:
			// Checks run in order and show a toast only for the first failure: a blank trimmed
			// nickname, then a ';' anywhere in the untrimmed text, then no gender chosen.
			if (etName.getText().toString().trim().equals("")) {
				Toast.makeText(this, "温馨提示：请填写昵称", Toast.LENGTH_SHORT).show();
			} else if (etName.getText().toString().indexOf(';') != -1) {
				Toast.makeText(this, "温馨提示：昵称有非法字符", Toast.LENGTH_SHORT).show();
			}else if (sexSelect == 0) {
				Toast.makeText(this, "温馨提示：请选择性别", Toast.LENGTH_SHORT).show();
			} else {
				new AsyncTask<Void, Void, String>() {

					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						// progress is created in onPreExecute on the UI thread, so it is always
						// set by the time this runs.
						progress.dismiss();
						// Failure results, including the network message substituted in the catch
						// below, do not carry the success prefix, so they fall through to the
						// toast.
						if (result.startsWith("恭喜您")) {
							finish();
							Intent intent = new Intent(RegisterActivity2.this,
									MatchActivity.class);
							// Finishing and leaving the activity list before MatchActivity starts
							// means back navigation does not return to this screen.
							app.activitys.remove(RegisterActivity2.this);
							startActivity(intent);
						} else {
							Toast.makeText(RegisterActivity2.this, result,
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						progress = ProgressDialog.show(RegisterActivity2.this,
								null, "注册中，请稍候...");
					}

					@Override
					protected String doInBackground(Void... params) {
						String sex;
						if (sexSelect == 1) {
							sex = "男";
						} else {
							sex = "女";
						}
						// The email is read from RegisterActivity1's static etEmail, so that
						// screen's views must still exist when this task runs.
						String result = ServerUtil.register(app,
								RegisterActivity2.this,
								RegisterActivity1.etEmail.getText().toString()
										.trim());

						if (result.startsWith("恭喜您")) {
							try {
								// Closing first makes openConnection build a fresh connection; a
								// null con afterwards means no server was reached, so the
								// temporary user is deleted before returning.
								XmppTool.closeConnection();
								XmppTool.openConnection();
								if (XmppTool.con == null) {
									ServerUtil.deleteTmpUser(app);
									return "温馨提示：网络异常，请检查网络环境";
								}
								AccountManager accountMan = XmppTool.con
										.getAccountManager();
								// The XMPP account name is app.me.getWeId(), read only after
								// register succeeded, with the trimmed password from
								// RegisterActivity1; login then uses the resource "we_love".
								accountMan.createAccount(app.me.getWeId(),
										RegisterActivity1.etPasswd.getText()
												.toString().trim());
								XmppTool.con.login(app.me.getWeId(),
										RegisterActivity1.etPasswd.getText()
												.toString().trim(), "we_love");
								VCard vCard = new VCard();
								vCard.setField("VC", app.me.getCertificate(),
										true);
								vCard.setField("taweid", String.valueOf(0),
										true);
								vCard.setField("email", RegisterActivity1.etEmail.getText().toString().trim(), true);
								vCard.setField("gender", sex, true);
								 // The vCard nickname holds the Base64 of the UTF-8 bytes with
								 // flag 0 (Base64.DEFAULT), while app.me keeps the plain trimmed
								 // text.
								 vCard.setNickName(Base64.encodeToString(etName.getText().toString().trim()
										 .getBytes("utf-8"),0));
								vCard.setField("face", "face", true);
								vCard.setField("ourphoto", "ourphoto", true);
								vCard.setField("tatel", String.valueOf(0), true);
								vCard.save(XmppTool.con);
								app.me.setName(etName.getText().toString().trim());
								// charAt(0) keeps the one-character sex string; it is compared
								// with '男' again when the boolean gender preference is written.
								app.me.setGender(sex.charAt(0));
								app.me.setEmail(RegisterActivity1.etEmail.getText().toString().trim());
								app.me.setTel("0");
								app.me.setOurPhoto(BitmapFactory.decodeResource(getResources(),
												R.drawable.ourphoto_default),app);
								// Keys prefixed with the WeId are per user; loginid, isRemPwd and
								// the PasswdEncoder form of the password hold the new credentials,
								// and matched starts false.
								SharedPreferences sp =getSharedPreferences(app.sharedPreferName, MODE_PRIVATE);
								SharedPreferences.Editor editor = sp.edit();
								PackageManager pm=getPackageManager();
                                editor.putString(app.me.getWeId()+"vc",app.me.getCertificate());
								editor.putInt("version",pm.getPackageInfo(getPackageName(), 0).versionCode);
								editor.putBoolean("isRemPwd", true);
								editor.putString("loginid", app.me.getWeId());
								editor.putString("passwd",
										PasswdEncoder.encodeLoginPwd(RegisterActivity1.etPasswd
														.getText().toString().trim()));
								editor.putBoolean("matched", false);
                                editor.putString(app.me.getWeId()+"email", app.me.getEmail());
								editor.putBoolean(app.me.getWeId()+"gender", app.me.getGender() == '男');
                                editor.putString(app.me.getWeId()+"name", app.me.getName());
								// commit writes synchronously, which runs here on the background
								// thread rather than the UI thread.
								editor.commit();
							} catch (Exception e) {
								// Any exception after server registration (connecting, creating
								// the account, logging in, saving the vCard or writing
								// preferences) yields the network message and closes the XMPP
								// connection.
								result = "温馨提示：网络异常，请检查网络环境";
								XmppTool.closeConnection();
							}
						} else {
							// A failed server registration clears app.me so no partial profile is
							// left behind.
							app.me.clearAll();
						}
						// Runs after success, failure and caught exceptions; only the
						// null-connection return skips it, having already called it.
						ServerUtil.deleteTmpUser(app);
						return result;
					}
				}.execute();
			}
			break;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch(which){
		case 0:
			// Request code 0 marks the gallery; onActivityResult turns the returned Uri into a
			// file through pickedFile.
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			Intent wrapperIntent = Intent.createChooser(intent, "选择图片");
			startActivityForResult(wrapperIntent, 0);
			break;
		case 1:
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to DCIM/we/face.jpg; mkdir creates only the last directory level.
			// If it fails, the camera starts without EXTRA_OUTPUT and returns a thumbnail in the
			// "data" extra, which onActivityResult treats as isThum.
			File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/we/face.jpg");
			if(!photo.getParentFile().exists()){
				if(!photo.getParentFile().mkdir()){
					i.putExtra("orientation", 0);
					startActivityForResult(i, 1);
					break;
				}
			}
			i.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(i, 1);
			break;
		}
	}

	  @Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        super.onActivityResult(requestCode, resultCode, data);
	        // Any result other than RESULT_OK, such as a cancelled picker, does nothing.
	        if (resultCode == RESULT_OK) {
	            if(requestCode==3){
                    ivFace.setImageBitmap(Bitmap.createScaledBitmap(bmpPhoto,app.faceLength,app.faceLength,false));
	            }else {
                    Bitmap bitmap = null;
                    File photo = null;
                    BitmapFactory.Options opt = null;
                    boolean isThum = false;
                    switch (requestCode) {
                        case 0:
                            if (data != null) {
                                Uri uri = data.getData();
                                photo = pickedFile(this, uri);
                                try {
                                    opt = new BitmapFactory.Options();
                                    // This first decode only fills outWidth and outHeight; with
                                    // inJustDecodeBounds set, it returns no bitmap.
                                    opt.inJustDecodeBounds = true;
                                    bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(), opt);
                                } catch (Exception e) {
                                }
                            } else {
                                return;
                            }
                            break;
                        case 1:
                            // A camera result carrying a "data" bitmap is a thumbnail used as is,
                            // skipping the file and the resampling.
                            if (data != null && data.hasExtra("data")) {
                                bitmap = (Bitmap) data.getExtras().get("data");
                                isThum = true;
                            } else {
                                photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "/we/face.jpg");
                                try {
                                    opt = new BitmapFactory.Options();
                                    opt.inJustDecodeBounds = true;
                                    bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(), opt);
                                } catch (Exception e) {
                                }
                            }
                            break;
                    }
                    // Sampling follows the longer side with integer division: 3000x4000 gives
                    // 4000/800 = 5, about 600x800, while any side from 801 to 1599 gives 1 and
                    // decodes at full size.
                    if (!isThum) {
                        int picWidth = opt.outWidth;
                        int picHeight = opt.outHeight;
                        opt.inSampleSize = 1;
                        if (picWidth < picHeight) {
                            if (picHeight > 800) {
                                opt.inSampleSize = Math.round(picHeight / 800);
                            }
                        } else {
                            if (picWidth > 800) {
                                opt.inSampleSize = Math.round(picWidth / 800);
                            }
                        }
                        opt.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath(), opt);
                        if (requestCode == 1) {
                            // Only the camera's file is deleted after decoding; a gallery file
                            // found through the media DATA column is left alone.
                            photo.delete();
                        }
                    }
                    // A failed decode leaves bitmap null and ends the flow without a message.
                    if (bitmap != null) {
                        bmpPhoto = bitmap;
                        Intent i = new Intent(this, PhotoPickActivity.class);
                        // The static pickType must be set before PhotoPickActivity starts; that
                        // screen's result comes back as request code 3.
                        PhotoPickView.pickType = PhotoPickView.PICK_TYPE_FACE;
                        startActivityForResult(i, 3);
                    }
                }
	        }
	    }

	/**
	 * The file of a picked image: its path from the media DATA column of the first row, or, where
	 * document and cloud pickers give none (no cursor, no such column, or an empty value), a copy
	 * of its content in the cache; on a failed copy the file is removed and the decode finds none.
	 */
	static File pickedFile(Activity activity, Uri uri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		try {
			// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here;
			// a null cursor or a missing column throws and falls through to the copy.
			Cursor actualimagecursor = activity.managedQuery(uri, proj, null, null, null);
			int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			String img_path = actualimagecursor.getString(actual_image_column_index);
			if (img_path != null)
				return new File(img_path);
		} catch (Exception e) {
		}
		File file = new File(activity.getCacheDir(), "picked");
		try (InputStream in = activity.getContentResolver().openInputStream(uri);
				OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
		} catch (Exception e) {
			file.delete();
		}
		return file;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
