/*
 * An activity that lets the user choose one of six chat message backgrounds, marking the current
 * choice and saving it per user. Options 1, 2, 4, 5 and 6 take effect at once. Option 3 opens a
 * gallery-or-camera dialog, decodes the chosen image at reduced size and passes it through the
 * static bmpMsgBg to PhotoPickActivity. When that activity returns OK, the image is written to
 * storage and index 3 is recorded. The choice lives in mainActivity.bgIndex, which other code
 * reads through the running WeService. It is also saved in SharedPreferences under the user's WeId
 * followed by "bgIndex".
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.PhotoPickView;
import com.elvonia.we.otherview.WeService;
import com.elvonia.we.util.MediaFileManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Acts as its own touch, click and dialog listener, so each handler switches on the view id or the
 * dialog item index.
 */
public class SetMsgBgActivity extends Activity implements View.OnTouchListener,
		View.OnClickListener,DialogInterface.OnClickListener{
	
	private WeApplication app;
	private SharedPreferences sp;
	private ImageView ivBack;
	/**
	 * Static hand-off of the decoded picture to PhotoPickActivity. It is set just before request 3
	 * is launched, then recycled and nulled once the picture has been written.
	 */
	public static Bitmap bmpMsgBg;
	/**
	 * Taken from the running service. Its bgIndex is the selection state this screen reads and
	 * writes.
	 */
	private MainActivity mainActivity;
	//私聊背景设置项，
	private TextView tvBg1,tvBg2,tvBg3,tvBg4,tvBg5,tvBg6;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setmsgbg);
		app=(WeApplication) getApplication();
		sp=getSharedPreferences(app.sharedPreferName, MODE_PRIVATE);
		// Registers with the application's activity list; onDestroy removes it again.
		app.activitys.add(this);
		// WeService.service must already exist when this screen opens, since its mainActivity is
		// used here and in every selection handler.
		mainActivity=WeService.service.mainActivity;
		
		ivBack=(ImageView) findViewById(R.id.setup_back);
		ivBack.setOnTouchListener(this);
		ivBack.setOnClickListener(this);
		
		// Each option's check mark is child 1 of the FrameLayout that holds the option's TextView.
		// Every branch below toggles those marks so only one shows.
		tvBg1=(TextView) findViewById(R.id.setup_setbg_bg1);
		tvBg2=(TextView) findViewById(R.id.setup_setbg_bg2);
		tvBg3=(TextView) findViewById(R.id.setup_setbg_bg3);
		tvBg4=(TextView) findViewById(R.id.setup_setbg_bg4);
		tvBg5=(TextView) findViewById(R.id.setup_setbg_bg5);
		tvBg6=(TextView) findViewById(R.id.setup_setbg_bg6);
		tvBg1.setOnClickListener(this);
		tvBg2.setOnClickListener(this);
		tvBg3.setOnClickListener(this);
		tvBg4.setOnClickListener(this);
		tvBg5.setOnClickListener(this);
		tvBg6.setOnClickListener(this);
		// Shows the mark for the stored index only. A value outside 1 to 6 leaves every mark as
		// the layout defines it.
		switch(mainActivity.bgIndex){
		case 1:
			((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.GONE);
			break;
		case 2:
			((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.GONE);
			break;
		case 3:
			((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.GONE);
			break;
		case 4:
			((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.GONE);
			break;
		case 5:
			((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.GONE);
			break;
		case 6:
			((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Tells the service this app is no longer in the foreground.
		WeService.isFront = false;
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		WeService.isFront = true;
		// Runs on every resume, including the return from the gallery, camera and crop screens.
		WeService.service.showLockScreen();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.activitys.remove(this);
	}
	

	@Override
	public void onClick(View v) {
		// The five fixed options each mark themselves, set bgIndex, show a toast and persist the
		// index. Option 3 only opens a dialog and is recorded later in onActivityResult.
		switch(v.getId()){
		case R.id.setup_back:
			finish();
			break;
		case R.id.setup_setbg_bg1:{//显示背景
			((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.GONE);
			
			mainActivity.bgIndex=1;
			Toast.makeText(this, "聊天背景已设置，请返回主界面查看", Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor=sp.edit();
			// The key is the user's WeId with "bgIndex" appended, so each account on the device
			// keeps its own choice. For example, WeId 1001 gives the key "1001bgIndex". commit
			// writes synchronously before returning.
			editor.putInt(app.me.getWeId()+"bgIndex", mainActivity.bgIndex);
			editor.commit();
		}
		break;
		case R.id.setup_setbg_bg2:{//显示背景
			((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.GONE);
			
			mainActivity.bgIndex=2;
			Toast.makeText(this, "聊天背景已设置，请返回主界面查看", Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor=sp.edit();
			editor.putInt(app.me.getWeId()+"bgIndex", mainActivity.bgIndex);
			editor.commit();
		}
		break;
		case R.id.setup_setbg_bg3:
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setTitle("设置聊天背景");
			// Item order matters: index 0 is the gallery and index 1 is the camera, matching the
			// cases in onClick(DialogInterface, int).
			builder.setItems(new String[]{"从相册选择","拍照"}, this);
			builder.create().show();
			break;
		case R.id.setup_setbg_bg4:{
			((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.GONE);
			mainActivity.bgIndex=4;
			Toast.makeText(this, "聊天背景已设置，请返回主界面查看", Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor=sp.edit();
			editor.putInt(app.me.getWeId()+"bgIndex", mainActivity.bgIndex);
			editor.commit();
		}
		break;
		case R.id.setup_setbg_bg5:{
			((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.GONE);
			mainActivity.bgIndex=5;
			Toast.makeText(this, "聊天背景已设置，请返回主界面查看", Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor=sp.edit();
			editor.putInt(app.me.getWeId()+"bgIndex", mainActivity.bgIndex);
			editor.commit();
		}
		break;
		case R.id.setup_setbg_bg6:{
			((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.GONE);
			((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
			mainActivity.bgIndex=6;
			Toast.makeText(this, "聊天背景已设置，请返回主界面查看", Toast.LENGTH_SHORT).show();
			SharedPreferences.Editor editor=sp.edit();
			editor.putInt(app.me.getWeId()+"bgIndex", mainActivity.bgIndex);
			editor.commit();
		}
		break;
		}
	}
	
	/**
	 * Swaps the back icon to its pressed image on ACTION_DOWN and restores it on any later action
	 * except ACTION_MOVE. Returning false lets the click listener still fire finish().
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.setup_back:
			if(event.getAction()==MotionEvent.ACTION_DOWN){
				ivBack.setImageResource(R.drawable.reg2_back1);
			}else if(event.getAction()!=MotionEvent.ACTION_MOVE){
				ivBack.setImageResource(R.drawable.reg2_back0);
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The request code passed to startActivityForResult equals the chosen item index, so
		// onActivityResult can tell gallery results (0) from camera results (1).
		switch(which){
		case 0:
			Intent intent=new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent=Intent.createChooser(intent, "选择图片");
			startActivityForResult(intent, 0);
			break;
		case 1:
			intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to DCIM/we/msgbg.jpg. mkdir creates only the last folder, so this
			// depends on DCIM already existing.
			File bgPhoto=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/we/msgbg.jpg");
			// If the folder exists or can be created, the camera saves a full-size file there.
			// Otherwise no EXTRA_OUTPUT is given, and the camera returns a small bitmap in the
			// "data" extra instead.
			if(bgPhoto.getParentFile().exists()||bgPhoto.getParentFile().mkdir()){
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(bgPhoto));
			}else{
				intent.putExtra("orientation", 0);
			}
			startActivityForResult(intent, 1);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results do nothing, so the previous background and its mark stay in place.
		if(resultCode==RESULT_OK){
			// Request 3 is the return from PhotoPickActivity, which works on bmpMsgBg. Only now is
			// option 3 marked and saved as the selection.
			if(requestCode==3){
				((FrameLayout)tvBg3.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
				((FrameLayout)tvBg1.getParent()).getChildAt(1).setVisibility(View.GONE);
				((FrameLayout)tvBg2.getParent()).getChildAt(1).setVisibility(View.GONE);
				((FrameLayout)tvBg4.getParent()).getChildAt(1).setVisibility(View.GONE);
				((FrameLayout)tvBg5.getParent()).getChildAt(1).setVisibility(View.GONE);
				((FrameLayout)tvBg6.getParent()).getChildAt(1).setVisibility(View.GONE);
				mainActivity.bgIndex=3;
				
				SharedPreferences.Editor editor=sp.edit();
				editor.putInt(app.me.getWeId()+"bgIndex", mainActivity.bgIndex);
				editor.commit();
				try {
					// Writes the picture as msgbg.jpg under the user's WeId. A
					// FileNotFoundException skips the toast and the bitmap release.
					String sdCardPath=MediaFileManager.writeBitmap(this, app.me.getWeId(), "msgbg.jpg", bmpMsgBg);
					if(!sdCardPath.equals("")){
						Toast.makeText(this, "聊天背景已设置，请返回主界面查看", Toast.LENGTH_SHORT).show();
						// Recycled only after the write has finished, because writeBitmap still
						// needs the pixels.
						bmpMsgBg.recycle();
						bmpMsgBg=null;
						System.gc();
					}
				} catch (FileNotFoundException e) {
				}
			}else{
				Bitmap bitmap=null;
				File photo=null;
				Options opt=null;
				boolean isThum=false;
				switch(requestCode){
				case 0://从相册选择
					if(data!=null){
						Uri uri = data.getData();
						// Resolves the gallery Uri to a File on disk so it can be decoded by path.
						photo=RegisterActivity2.pickedFile(this, uri);
					}else
						return;
					try{
						opt=new Options();
						// A bounds-only decode fills outWidth and outHeight without loading
						// pixels, so bitmap stays null until the second decode.
						opt.inJustDecodeBounds = true;
						bitmap=BitmapFactory.decodeFile(photo.getAbsolutePath(),opt);
					}catch(Exception e){}
					break;
				case 1://拍照
					// When the camera returned a thumbnail in the "data" extra, it is used as is
					// and isThum skips the resampling step.
					if(data!=null&&data.hasExtra("data")){
						bitmap=(Bitmap) data.getExtras().get("data");
						isThum=true;
					}else{
						photo=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),"/we/msgbg.jpg");
						try{
							opt=new Options();
							opt.inJustDecodeBounds = true;
							bitmap=BitmapFactory.decodeFile(photo.getAbsolutePath(),opt);
						}catch(Exception e){}
					}
					break;
				}
				// The sample size compares the picture's longer side against the screen. Portrait
				// pictures use height and landscape ones use width. Example: a 3264x2448 photo on
				// a 1080-pixel-wide screen gives 3264/1080 = 3 in integer division, so
				// inSampleSize is 3.
				if(!isThum){
					int picWidth=opt.outWidth;
					int picHeight=opt.outHeight;
					opt.inSampleSize=1;
					if(picWidth<picHeight){
						if(picHeight > app.dm.heightPixels){//如果高度超出屏幕高度
							opt.inSampleSize=Math.round(picHeight/app.dm.heightPixels);
						}
					}else{
						if (picWidth > app.dm.widthPixels )//如果宽度大的话根据宽度固定大小缩放
				       		opt.inSampleSize=Math.round(picWidth/app.dm.widthPixels);
					}
					// Switches to a full decode, so this call loads real pixels at the chosen
					// sample size.
					opt.inJustDecodeBounds = false;
					bitmap=BitmapFactory.decodeFile(photo.getAbsolutePath(),opt);
					// Only the camera's temporary file is deleted. A gallery file is left
					// untouched.
					if(requestCode==1)
						photo.delete();
				}
				// If decoding produced nothing, no crop screen opens and the selection stays
				// unchanged.
				if(bitmap!=null){
					bmpMsgBg=bitmap;
					Intent i=new Intent(this, PhotoPickActivity.class);
					// Set before launch so the crop view knows it is handling a message
					// background.
					PhotoPickView.pickType=PhotoPickView.PICK_TYPE_MSGBG;
					startActivityForResult(i, 3);
				}
			}
		}
	}

	/**
	 * Android calls this only for configuration changes the activity declares it handles; here it
	 * only passes the change to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
