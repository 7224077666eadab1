/*
 * Collects a suggestion or complaint text plus a contact detail and submits them through
 * SuggestionAccesser, with this activity registered as its observer. The isSuggestion extra
 * defaults to false, which switches the title and hint to complaint wording. onSubmit checks both
 * fields, shows a progress dialog and sends type 1 or 2; update hides the dialog and reads the
 * reply's status code.
 */
package com.oblarix.dcar;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.oblarix.dcar.accesser.SuggestionAccesser;
import com.oblarix.dcar.api.DialogAPI;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 投诉页面和建议页面
 */
public class DCarSuggestionActivity extends BaseActivity implements Observer{

	private SuggestionAccesser mSuggestionAccesser;
	private EditText content;
	private EditText contact;
	private boolean isSuggestion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcar_suggestion);
		content = (EditText) findViewById(R.id.content);
		contact = (EditText) findViewById(R.id.contact);
		mSuggestionAccesser = new SuggestionAccesser();
		mSuggestionAccesser.addObserver(this);
		
		// 如果isSuggestion为true, 表示是建议, false表示是投诉
		isSuggestion = getIntent().getBooleanExtra("isSuggestion", false);
		if (!isSuggestion) {
			((TextView)findViewById(R.id.title)).setText("我要投诉");
			content.setHint("请输入您的投诉内容");
		}
		
	}
	
	public void onBack(View v){
		finish();
	}

	@Override
	public void update(Observable observable, Object data) {
		DialogAPI.hideDialog();
		JSONObject json = (JSONObject) data;
		int status_code = -1;
		try {
			status_code = json.getInt("status_code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (status_code == 1) {
			Toast.makeText(DCarSuggestionActivity.this, "提交成功", 3000).show();
			finish();
		}else {
			Toast.makeText(DCarSuggestionActivity.this, "提交失败", 3000).show();
		}
	}
	
	public void onSubmit(View v){
		String contentstr = content.getText().toString();
		String contactstr = contact.getText().toString();
		// 1:建议   2：投诉
		if (contentstr==null || contentstr.length()==0) {
			if (isSuggestion) {
				Toast.makeText(DCarSuggestionActivity.this, "请输入您的建议", 3000).show();
			}else {
				Toast.makeText(DCarSuggestionActivity.this, "请输入您投诉内容", 3000).show();
			}
		}else if (contactstr == null || contactstr.length()==0) {
			Toast.makeText(DCarSuggestionActivity.this, "请输入您的联系方式", 3000).show();
		}else {
			DialogAPI.showProgressDialog(this, "提交 中...", mSuggestionAccesser).show();
			mSuggestionAccesser.Suggestion(contentstr, contactstr, isSuggestion?1:2);
		}
	}

}
