/*
 * Lets the user pick chapters for a mock exam. A background thread loads the whole chapter tree
 * below AppSetting.Mid, then messages a main-thread handler that turns it into one checkbox per
 * chapter, parents before their children. A checkbox is disabled when neither its chapter nor any
 * descendant has questions. Checking a box also checks its enabled descendants. The generate
 * button passes the checked Ids to ExerciseActivity. Pressing back while the tree is still loading
 * sets a stop flag, so the loader gives up and finishes the activity.
 */
package com.mivinex.test.seniormath.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.AppSetting;
import com.mivinex.test.seniormath.entity.Chapter;
import com.mivinex.test.seniormath.utils.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class AutoGenerateActivity extends Activity {
	/**
	 * Every checkbox built, in display order; read both to collect the selection and to cascade
	 * checks to child chapters.
	 */
	ArrayList<CheckBox> chapterBoxList;
	/**
	 * Volatile because onKeyDown writes it on the UI thread while the loader thread reads it.
	 */
	volatile boolean stop;
	/**
	 * Non-null only while the loader runs; onKeyDown uses this to decide whether back should
	 * cancel loading.
	 */
	Thread thread;
	/**
	 * Top level of the loaded tree, written by the loader before it sends the message and read by
	 * the handler.
	 */
	List<Chapter> chapters;
	@SuppressLint("HandlerLeak")
	private Handler handler=new Handler(){
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			((LinearLayout)findViewById(R.id.linearLayout5)).removeAllViews();
			showSubChapterList(chapters);
			((ScrollView)findViewById(R.id.scrollView1)).fullScroll(ScrollView.FOCUS_UP);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_generate);
		setTitle("模拟考试章节选择");
		chapterBoxList = new ArrayList<CheckBox>();
		stop = false;
		thread = new Thread() {
			@Override
			public void run() {
				// 列出所有章节
				chapters = GetChildChapters(AppSetting.Mid);
				// Checked after loading so a back press during the load finishes the activity
				// instead of drawing the list.
				if (stop) {
					finish();
					return;
				}
				handler.sendEmptyMessage(0);
				// From here on, back is no longer intercepted by onKeyDown.
				thread = null;
			}
		};
		thread.start();
		
		
		findViewById(R.id.btn_generatetest).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Comma-separated Ids of the checked boxes; with chapters 3 and 7 checked the
				// extra becomes "3, 7". A parent and its checked children each contribute their
				// own Id.
				String chapters="";
				for(CheckBox checkbox:chapterBoxList)
				{
					if(checkbox.isChecked())
					{
						chapters+=(chapters=="" ? "" : ", ")+((Chapter)checkbox.getTag()).Id;
					}
				}
				if(chapters.equals(""))
				{
					ActivityHelper.alert(AutoGenerateActivity.this, false, "请选择考试章节");
				}
				else
				{
					// Reuses the incoming intent, so every extra this activity was started with
					// travels on to ExerciseActivity.
					Intent intent= getIntent();
					intent.putExtra("Chapters", chapters);
					intent.setClass(AutoGenerateActivity.this, ExerciseActivity.class);			
					startActivity(intent);
				}
			}
		});
		
		findViewById(R.id.btn_quitautogenerate).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	/**
	 * Depth-first: each chapter's childList is filled by a recursive call on its Id. Once stop is
	 * set, the loop stops descending, and later siblings keep the childList that getChapterList
	 * gave them.
	 */
	private List<Chapter> GetChildChapters(int chapterId) {
		List<Chapter> chapters = DBEntity.getChapterList(this, AppSetting.Course,
				chapterId);
		for (Chapter chapter : chapters) {
			if (stop)
				break;
			chapter.childList = GetChildChapters(chapter.Id);
		}
		return chapters;
	}
	@SuppressLint("NewApi")
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Only intercepted while loading; afterwards back goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && thread!=null) { 
			stop=true;	
			return false;
		}
		return super.onKeyDown(keyCode, event);  
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_auto_generate, menu);
		return true;
	}
	/**
	 * Appends a box for each chapter, followed by its subtree. Returns true if any chapter in the
	 * list, or any descendant, has at least one question.
	 */
	private boolean showSubChapterList(List<Chapter> childChapters)
	{
		boolean hasQuestion=false;
		for(Chapter ch:childChapters)
		{
			CheckBox checkbox=new CheckBox(this);
			checkbox.setTag(ch);
			checkbox.setText(ch.Name);
			checkbox.setTextColor(Color.rgb(61, 61, 61));
			checkbox.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)getResources().getDimension(R.dimen.width_3_80));
			checkbox.setButtonDrawable(R.drawable.checkbox);
			chapterBoxList.add(checkbox);
			((LinearLayout)findViewById(R.id.linearLayout5)).addView(checkbox);
			// A parent stays enabled if its subtree has questions or it has questions itself; the
			// count query runs only when the subtree has none.
			if(ch.childList.size()>0)
			{
				if(showSubChapterList(ch.childList))
				{
					hasQuestion=true;
				}
				else if(DBEntity.GetQuestionCount(this, ch.Id)>0)
				{
					hasQuestion=true;
				}
				else
				{
					checkbox.setEnabled(false);
				}
			}
			else{
				if(DBEntity.GetQuestionCount(this, ch.Id)>0)
				{
					hasQuestion=true;
				}
				else
				{
					checkbox.setEnabled(false);
				}
			}
			
			// setChecked calls made during a cascade fire this listener too, whenever a box's
			// state actually changes.
			checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					checkboxOnclick(buttonView,isChecked);
				}
			});
		}
		return hasQuestion;
	}
	
	private void checkboxOnclick(CompoundButton buttonView,boolean isChecked)
	{
		Chapter ch=(Chapter)buttonView.getTag();
		checkChildChapters(ch.Id,isChecked);
	}
	
	/**
	 * Scans all boxes for direct children (Mid equals the given Id) and recurses into each one;
	 * disabled boxes and the subtrees beneath them are skipped.
	 */
	private void checkChildChapters(int chapter,boolean isChecked)
	{
		for(CheckBox checkbox:chapterBoxList)
		{
			Chapter childChapter=(Chapter)checkbox.getTag();
			if(childChapter.Mid==chapter && checkbox.isEnabled())
			{
				checkbox.setChecked(isChecked);
				checkChildChapters(childChapter.Id,isChecked);
			}
		}
	}

}
