/*
 * Builds the app's main menu. On create it fixes the course and root level in AppSetting, points
 * the image folder at the app's external questionImage directory and loads the stored settings.
 * When the root chapter list is empty, it also imports the bundled chapter rows. Each practice
 * button goes through start, which first offers to resume the last unfinished practice of that
 * type and otherwise opens the usual screen. The download and settings buttons open their screens
 * directly.
 */
package com.mivinex.test.seniormath.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBAdapter;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.AppSetting;
import com.mivinex.test.seniormath.entity.Practice;
import com.mivinex.test.seniormath.utils.ActivityHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The main menu. It sets the course, the root level and the image folder, loads the saved settings
 * and fills the chapter tree on the first run.
 */
public class MainActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Course and Mid must be set before the chapter query below, because that query reads them
		// to pick the root list.
		AppSetting.Course = 1;
		AppSetting.Mid = 0;
		AppSetting.ImageFolder = getExternalFilesDir("questionImage").toString();
		DBEntity.GetAppSetting(this);
		// An empty root list means a fresh database, so the import runs once; later starts find
		// the rows and skip it.
		if (DBEntity.getChapterList(this, AppSetting.Course, AppSetting.Mid).size() == 0)
			importChapters();

		findViewById(R.id.btn_order).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number passed to start is the practice type used to look up a resumable
				// practice: 1 order, 2 random, 3 mistake redo, 4 test.
				start(1, "Order", chapterList("exercise", "Order"));
			}
		});
		findViewById(R.id.btn_rdm).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				start(2, "Random", chapterList("exercise", "Random"));
			}
		});
		findViewById(R.id.btn_myWAset).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The resume screen gets RedoMistake as its exercise type, while the chapter list
				// gets Mistake.
				start(3, "RedoMistake", chapterList("exercise", "Mistake"));
			}
		});
		findViewById(R.id.btn_test).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, AutoGenerateActivity.class);
				intent.putExtra("ExerciseType", "Test");
				// The test mode skips the chapter list and opens the chapter picker of a generated
				// test; a resumed test still goes to ExerciseActivity through start.
				start(4, "Test", intent);
			}
		});
		findViewById(R.id.btn_download).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Download passes no exercise type and never offers to resume.
				startActivity(chapterList("download", null));
			}
		});
		findViewById(R.id.btn_option).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, OptionActivity.class));
			}
		});
	}

	private Intent chapterList(String type, String exerciseType) {
		Intent intent = new Intent(this, ChapterListActivity.class);
		intent.putExtra("Type", type);
		intent.putExtra("ExerciseType", exerciseType);
		return intent;
	}

	/// 有未完成的练习时询问是否继续，否则打开本模式的界面
	private void start(int practiceType, final String exerciseType, final Intent intent) {
		// A null result means no unfinished practice of this type, so the fresh screen opens
		// without a dialog.
		final Practice practice = DBEntity.getLastPractice(this, practiceType);
		if (practice == null) {
			startActivity(intent);
			return;
		}
		// The first listener resumes into ExerciseActivity with the saved Practice and the given
		// exercise type; the second ignores the saved practice and opens the intent built by the
		// caller.
		ActivityHelper.confirm(this, "继续未完成的" + practice.Name + "？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent resume = new Intent(MainActivity.this, ExerciseActivity.class);
				resume.putExtra("ExerciseType", exerciseType);
				resume.putExtra("Practice", practice);
				startActivity(resume);
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(intent);
			}
		});
	}

	/// 首次运行时导入章节，res/raw/chapterlist 每行：Id,Course,Mid,Type,Name
	private void importChapters() {
		// One connection stays open for every insert and is closed after the try, on success or
		// after a caught IOException.
		DBAdapter db = new DBAdapter(this);
		db.open();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getResources().openRawResource(R.raw.chapterlist), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split(",", 5);
				ContentValues values = new ContentValues();
				values.put("Id", Integer.parseInt(fields[0]));
				values.put("Course", Integer.parseInt(fields[1]));
				values.put("Mid", Integer.parseInt(fields[2]));
				values.put("Type", Integer.parseInt(fields[3]));
				values.put("Name", fields[4]);
				db.DBInsert("Chapter", values);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		db.close();
	}
}
