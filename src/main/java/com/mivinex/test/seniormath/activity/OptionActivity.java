/*
 * Shows the three practice options as check boxes seeded from the static AppSetting fields. Save
 * copies the boxes back into AppSetting, persists them through DBEntity and closes the screen.
 * Quit closes without touching AppSetting, so unsaved ticks are lost.
 */
package com.mivinex.test.seniormath.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.AppSetting;

/**
 * The settings screen: the boxes show AppSetting, save stores them, quit leaves them unchanged.
 */
public class OptionActivity extends Activity {
	CheckBox autoNext;
	CheckBox autoAddMistake;
	CheckBox testAutoNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_option);
		setTitle("设置");
		autoNext = findViewById(R.id.opt_autoNext);
		autoAddMistake = findViewById(R.id.opt_autoAddMistake);
		testAutoNext = findViewById(R.id.opt_testAutoNext);
		autoNext.setChecked(AppSetting.AutoNext);
		autoAddMistake.setChecked(AppSetting.AutoAddMistake);
		testAutoNext.setChecked(AppSetting.TestAutoNext);

		findViewById(R.id.btn_saveoption).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The static fields are updated first, so the save call, which receives only the
				// context, has the new values to store.
				AppSetting.AutoNext = autoNext.isChecked();
				AppSetting.AutoAddMistake = autoAddMistake.isChecked();
				AppSetting.TestAutoNext = testAutoNext.isChecked();
				DBEntity.SaveAppSetting(OptionActivity.this);
				finish();
			}
		});
		findViewById(R.id.btn_quitoption).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
