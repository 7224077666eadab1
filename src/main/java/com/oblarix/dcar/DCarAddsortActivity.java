/*
 * Lets the user choose a category either from a stored list or by typing one, with two tabs
 * switching between the two inputs. onCreate parses the stored list once from a JSON string kept
 * in Preferences. The selector button offers the list's names in a dialog and keeps the chosen
 * name as its text and tag. Mode records which tab is active, and that decides whether the button
 * or the edit field is shown.
 */
package com.oblarix.dcar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;

import com.oblarix.dcar.preferences.Preferences;
import com.oblarix.dcar.types.MerchantType;
import com.oblarix.dcar.types.MerchantTypeParser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DCarAddsortActivity extends BaseActivity{
	
	/**
	 * Starts as MODE_SYSTEM to match the initial visibility set in onCreate, where the button is
	 * shown and the edit field is hidden.
	 */
	private int Mode = DCarAddsortActivity.MODE_SYSTEM; 
	
	private static final int MODE_SYSTEM = 1;
	
	private static final int MODE_CUSTOM = 2;

	//系统自带分类内容集合
	private ArrayList<MerchantType> arrayMerchantType;
	
	//系统自带分类选择器
	private Button mButton;
	
	//自定义字段
	private EditText mEdit;
	
	private View tab1,tab2;
	
	/*
	 * (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dcar_add_sort);
		
		// A null or empty preference is turned into an empty string before parsing, so the parser
		// always gets a non-null value.
		String merchantInfo = Preferences.getMerchantType();
		if (merchantInfo == null||merchantInfo.length() == 0) {
			merchantInfo = "";
		}
		try {
			arrayMerchantType = MerchantTypeParser.ParserMerchantType(new JSONObject(merchantInfo));
		} catch (JSONException e) {
			// When parsing fails, the list is left null, and the selector button then ignores
			// clicks.
			arrayMerchantType = null;
			e.printStackTrace();
		}
		
		tab1 = findViewById(R.id.tab1);
		tab2 = findViewById(R.id.tab2);
		mEdit = (EditText) findViewById(R.id.sortED);
		mButton = (Button) findViewById(R.id.sort_type);
		
		tab1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each tab checks Mode first, so tapping the tab that is already active does not
				// redraw anything.
				if(Mode != DCarAddsortActivity.MODE_SYSTEM){
					Mode = DCarAddsortActivity.MODE_SYSTEM;
					tab1.setBackgroundResource(R.drawable.hostry_blue_bg);
					tab2.setBackgroundResource(R.drawable.hostry_bg_seletor);
					mEdit.setVisibility(View.GONE);
					mButton.setVisibility(View.VISIBLE);
				}
			}
		});
		tab2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Mode != DCarAddsortActivity.MODE_CUSTOM) {
					Mode = DCarAddsortActivity.MODE_CUSTOM;
					tab1.setBackgroundResource(R.drawable.hostry_bg_seletor);
					tab2.setBackgroundResource(R.drawable.hostry_blue_bg);
					mEdit.setVisibility(View.VISIBLE);
					mButton.setVisibility(View.GONE);
				}
			}
		});
		mEdit.setVisibility(View.GONE);
		mButton.setVisibility(View.VISIBLE);
		mButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (arrayMerchantType == null || arrayMerchantType.size() == 0) {
					return;
				}
				// Display labels and stored values are both taken from each entry's name. As a
				// result, the tag set on the button is the same string as its visible text.
				final String[] data = new String[arrayMerchantType.size()];
				final String[] values = new String[arrayMerchantType.size()];
				for(int i = 0;i<data.length;i++){
					data[i] = (arrayMerchantType.get(i)).name;
					values[i] = (arrayMerchantType.get(i)).name;
				}
				showItemSelecter("选择添加的分类", data, values);
			}
		});
	}

	/*
	 * 系统分类的选择页
	 */
	private void showItemSelecter(String title,final String[] data
			,final String[] values){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.simple_spinner_item, data);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// which is the tapped row's position in the adapter, so it indexes data and values
            	// in the same order they were built.
            	mButton.setText(data[which]);
            	mButton.setTag(values[which]);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/*
	 * 提交页面的方法
	 */
	public void onSubmit(View v){
		
	}
}
