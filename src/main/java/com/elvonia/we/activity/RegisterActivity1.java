/*
 * This is the first registration screen. It collects an email and a password, suggests full
 * addresses from a fixed list of domains while the email is typed, and toggles whether the
 * password is shown. The go button checks, in order, the terms checkbox, the email pattern and the
 * password length. It then asks ServerUtil.checkEmail in a background task and opens
 * RegisterActivity2 only on one exact reply. Touching a field hides the logo; back and pause
 * restore the logo, hide the keyboard and hide the suggestion list.
 */
package com.elvonia.we.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.elvonia.we.R;
import com.elvonia.we.data.WeApplication;
import com.elvonia.we.otherview.WeLinearLayout;
import com.elvonia.we.util.ServerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity1 extends Activity implements View.OnTouchListener,
	View.OnClickListener,TextWatcher {
	private ImageView ivLogo;
	private TextView tvGo;//注册(next)
	private ImageView ivClear;
	private ImageView ivShowPwd;
	/**
	 * Flips on each click of ivShowPwd: when true the next click masks the password and shows the
	 * abc images, when false it unmasks it and shows the pwd images; onTouch uses it to pick the
	 * pressed and released image.
	 */
	private boolean isShowPwd = true;
	private CheckBox cbChoice;//是否同意条款
	private TextView tvClause;
	/**
	 * Static, so every onCreate overwrites these with the newest instance's views.
	 */
	public static EditText etEmail; //邮箱
	public static EditText etPasswd; //密码
	private WeApplication app;
	/**
	 * Domain suffixes; shown bare at start and appended to the typed name in onTextChanged.
	 */
	private String[] emails = {"@qq.com","@163.com","@sina.com","@hotmail.com","@sohu.com","@126.com","@gmail.com"};
	/**
	 * Backing list of emailListAdapter; it is cleared and refilled in place, so it must stay the
	 * same instance the adapter was built with.
	 */
	private List<String> currEmails;
	private ListView lvEmail;
	private ArrayAdapter<String> emailListAdapter;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute of the email check task.
	 */
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reg1);
		app = (WeApplication) getApplication();
		// Kept in the application's activity list until onDestroy removes it.
		app.activitys.add(this);
		init();
	}

	private void init() {
		tvGo = (TextView) findViewById(R.id.reg1_go);
		ivClear = (ImageView) findViewById(R.id.reg1_clear);
		ivShowPwd = (ImageView) findViewById(R.id.reg1_showpwd);
		
		tvGo.setOnTouchListener(this);
		ivClear.setOnTouchListener(this);
		ivShowPwd.setOnTouchListener(this);
		
		cbChoice = (CheckBox) findViewById(R.id.reg1_checkbox);
		tvClause = (TextView) findViewById(R.id.reg1_viewclause);
		
		tvGo.setOnClickListener(this);
		ivClear.setOnClickListener(this);
		ivShowPwd.setOnClickListener(this);
		tvClause.setOnClickListener(this);
		tvClause.setOnTouchListener(this);
		
		etEmail = (EditText) findViewById(R.id.reg1_email);
		etPasswd = (EditText) findViewById(R.id.reg1_passwd);
		etEmail.setOnTouchListener(this);
		etPasswd.setOnTouchListener(this);

		lvEmail = (ListView)findViewById(R.id.reg1_list);
		//绑定数据
		currEmails = new ArrayList<String>();
		for(String email : emails)
		{
			currEmails.add(email);
		}
		emailListAdapter = new ArrayAdapter<String>(this, R.layout.listview_email, currEmails);
		lvEmail.setAdapter(emailListAdapter);
		//点击每一项后
		lvEmail.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int index,
					long id) {
				// setText fires onTextChanged, which shows the list again while the field is
				// focused, so hiding it must come after.
				etEmail.setText(((TextView)v).getText());
				lvEmail.setVisibility(View.GONE);
			}
		});
		// Added only after currEmails and the adapter exist, because onTextChanged uses both.
		etEmail.addTextChangedListener(this);
		
		ivLogo = (ImageView)findViewById(R.id.reg1_logo);
		((WeLinearLayout)ivLogo.getParent()).setActivity(this);
	}
	
	private boolean isEmail(String email) {
		String regex="\\w+(\\.\\w+)*@\\w+(\\.\\w+)+";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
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
		// Leaves the screen in its starting layout so that it returns without the keyboard or the
		// list covering the logo.
		ivLogo.setVisibility(View.VISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(etPasswd.getWindowToken(), 0);
		lvEmail.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onBackPressed() {
		// Each press undoes one layer: first the suggestion list, then the hidden logo and
		// keyboard, and only then the default back action.
		if(lvEmail.getVisibility()==View.VISIBLE)
		{
			lvEmail.setVisibility(View.GONE);
		}
		else if(ivLogo.getVisibility()==View.GONE)
		{
			ivLogo.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(etPasswd.getWindowToken(), 0);
		}else
		{
		super.onBackPressed();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns false so that onClick and the EditText's own touch handling still run; for the
		// two fields any touch event hides the logo and moves focus.
		switch (v.getId()) {
		case R.id.reg1_email:
			ivLogo.setVisibility(View.GONE);
			etEmail.requestFocus();
			break;
		case R.id.reg1_clear://换图
			// The pressed image is shown on ACTION_DOWN and the normal one on ACTION_UP; other
			// actions leave the image unchanged.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				ivClear.setBackgroundResource(R.drawable.clear1);
			else if (event.getAction() == MotionEvent.ACTION_UP)
				ivClear.setBackgroundResource(R.drawable.clear0);
			break;
		case R.id.reg1_passwd:
			ivLogo.setVisibility(View.GONE);
			etPasswd.requestFocus();
			break;
		case R.id.reg1_showpwd://换图
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				if (isShowPwd)
					ivShowPwd.setBackgroundResource(R.drawable.pwd1);
				else
					ivShowPwd.setBackgroundResource(R.drawable.abc1);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				if (isShowPwd)
					ivShowPwd.setBackgroundResource(R.drawable.pwd0);
				else
					ivShowPwd.setBackgroundResource(R.drawable.abc0);
			}
			break;
		case R.id.reg1_go://换图
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				tvGo.setBackgroundResource(R.drawable.login_btnbgg1);
			else if (event.getAction() == MotionEvent.ACTION_UP)
				tvGo.setBackgroundResource(R.drawable.login_btnbgg0);
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg1_clear:
			etEmail.setText("");
			break;
		case R.id.reg1_showpwd:
			if (isShowPwd) {
				ivShowPwd.setBackgroundResource(R.drawable.abc0);
				etPasswd.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
				isShowPwd = false;
			} else {
				ivShowPwd.setBackgroundResource(R.drawable.pwd0);
				etPasswd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				isShowPwd = true;
			}
			// Puts the cursor back at the end of the text after the input type changes.
			etPasswd.setSelection(etPasswd.length());
			break;
		case R.id.reg1_go:
			// Checks run in order and only the first failure is shown; a 6-character password such
			// as "123456" passes, while "12345" is rejected.
			if(cbChoice.isChecked())
			{
				if(isEmail(etEmail.getText().toString().trim()))
				{
					if(etPasswd.getText().toString().length()>=6)
					{
						//验证邮箱
						new AsyncTask<Void, Void, String>() {

							@Override
							protected void onPostExecute(String result) {
								super.onPostExecute(result);
								progress.dismiss();
								// Only this exact reply text moves on to the next step; any other
								// reply from the server is shown as a toast.
								if(result.equals("邮箱可以使用"))
								{
									Intent intent = new Intent(RegisterActivity1.this, RegisterActivity2.class);
									startActivity(intent);
								}else{
									Toast.makeText(RegisterActivity1.this, result, Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							protected void onPreExecute() {
								super.onPreExecute();
								progress = ProgressDialog.show(RegisterActivity1.this, null, "正在验证注册信息，请稍候...");
							}

							@Override
							protected String doInBackground(Void... params) {
								return ServerUtil.checkEmail(etEmail.getText().toString().trim());
							}
						}.execute();
					}else
					{
						Toast.makeText(this, "温馨提示：密码长度须大于6位", Toast.LENGTH_SHORT).show();
					}	
				}else
				{
					Toast.makeText(this, "温馨提示：请检查邮箱格式", Toast.LENGTH_SHORT).show();
				}
			}else
			{
				Toast.makeText(this, "请详阅协议并选中【已阅读并同意】", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.reg1_viewclause:
			Intent intent = new Intent(this, ViewClauseActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if(etEmail.isFocused()&&etEmail.getText().toString().trim().length()>0)
		{
			String prefix = etEmail.getText().toString().trim();
			int index = prefix.indexOf('@');
			if(index==-1)
			{
				currEmails.clear();
				for(String email : emails)
				{
					currEmails.add(prefix+email);
				}
			}else{
				prefix = prefix.substring(0, prefix.indexOf('@'));
				currEmails.clear();
				for(String email : emails)
				{
					if((prefix+email).startsWith(etEmail.getText().toString().trim())){
						currEmails.add(prefix+email);
					}
				}
			}
			// Needed because currEmails was changed in place rather than given to the adapter
			// again.
			emailListAdapter.notifyDataSetChanged();
			lvEmail.setVisibility(View.VISIBLE);
		}else
		{
			lvEmail.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


}
