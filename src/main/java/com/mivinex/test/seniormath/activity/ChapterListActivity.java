/*
 * Browses the chapter hierarchy one level at a time. mid holds the parent Id of the level on
 * screen. onStart redraws that level from the database whenever the activity becomes visible. Rows
 * depend on the "Type" extra (exercise or download) and on "ExerciseType". Parent chapters drill
 * down, and in download mode can also download their subtree. Leaf chapters offer download,
 * practice, viewing or redoing mistakes, or deletion. The back key and back button climb one level
 * at a time and finish once mid returns to AppSetting.Mid. Each launched activity receives this
 * activity's own intent, with extras added.
 */
package com.mivinex.test.seniormath.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBAdapter;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.AppSetting;
import com.mivinex.test.seniormath.entity.Chapter;
import com.mivinex.test.seniormath.utils.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ChapterListActivity extends Activity {
	/**
	 * Kept for anonymous listeners and dialogs, where this refers to the listener.
	 */
	Context context;
	DBAdapter dbAdapter;
	Cursor cursor;
	SimpleCursorAdapter simpleCursorAdapter;
	ListView listView;
	/**
	 * Parent Id of the chapters currently listed; the key used by redraws and by goBack.
	 */
	int mid;
	/**
	 * Chapter tapped before a confirm dialog; the dialog callback reads it because it has no view
	 * to take a tag from.
	 */
	Chapter currentChapter;
	LinearLayout chaperListLayout;
	LinearLayout linearLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chapter_list);
		chaperListLayout=findViewById(R.id.chaperlistlayout);
		mid = 0;
		context = this;
		Bundle bundle =getIntent().getExtras();
		// "exercise" titles depend on ExerciseType (Order, Random or Mistake; other values leave
		// the default title). Any other Type gets the download title.
		if (bundle.getString("Type").equals("exercise"))
		{
			if(bundle.getString("ExerciseType").equals("Order"))
				setTitle("顺序练习章节选择");
			else if(bundle.getString("ExerciseType").equals("Random"))
				setTitle("随机练习章节选择");
			else if(bundle.getString("ExerciseType").equals("Mistake"))
				setTitle("错题库章节选择");
		}
		else
			setTitle("下载习题章节选择");
		// Browsing starts at the configured root level.
		mid=AppSetting.Mid;
		findViewById(R.id.btn_backchapter).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		findViewById(R.id.btn_exit).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		// Redrawing on every start refreshes the question and mistake counts after a download or
		// exercise returns, at the level that was showing.
		super.onStart();
		ArrayList<Chapter> chapters = DBEntity.getChapterList(ChapterListActivity.this,
				AppSetting.Course,mid);
		showChapterList(chapters);
	}

	/**
	 * Expects a non-empty list, because the level's mid is taken from the first chapter's parent
	 * Id.
	 */
	private void showChapterList(List<Chapter> chapters) {
		mid=chapters.get(0).Mid;
		chaperListLayout.removeAllViews();
		Bundle bundle=getIntent().getExtras();	 		
		// Each chapter gets a row holding its name plus zero to two action buttons, followed by a
		// divider line.
		for (final Chapter chapter : chapters) {
			LinearLayout layout=new LinearLayout(this);
			layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,(int)getResources().getDimension(R.dimen.width_11_80)));
			layout.setGravity(Gravity.CENTER_VERTICAL);
			chaperListLayout.addView(layout);
			TextView textView=new TextView(this);			
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int) getResources().getDimension(R.dimen.width_4_80));
			textView.setTextColor(Color.rgb(61, 61, 61));
			textView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,1));
			textView.setTag(chapter);
			layout.addView(textView);
			// Ends up as the listener of the last action button built for the row, and is shared
			// with the name text; it stays null when the row gets no button.
			OnClickListener textviewOnclick=null;
			// Parents always get a drill-down button; in download mode it is preceded by a
			// download-whole-subtree button.
			if (chapter.HasChild) {
				textView.setText(chapter.Name);
				if (bundle.getString("Type").equals("download"))
				{
					Button button=new Button(this);
					button.setBackgroundResource(R.drawable.button_download);
					button.setLayoutParams(new LayoutParams((int) getResources().getDimension(R.dimen.width_10_80),(int) getResources().getDimension(R.dimen.width_10_80)));
					button.setGravity(Gravity.RIGHT);
					button.setTag(chapter);
					OnClickListener onClickListener =new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							currentChapter =(Chapter)v.getTag();
								ActivityHelper.confirm(context, "确认下载此条目下所有章节习题（不包含已下载章节）？",new DialogInterface.OnClickListener() {
								
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// getIntent returns this activity's own intent, so
										// setClass and putExtra change it, and Type and
										// ExerciseType carry over.
										Intent intent = getIntent();
										intent.setClass(context, DownloadActivity.class);
										intent.putExtra("ChapterId", currentChapter.Id);
										intent.putExtra("ChapterName", currentChapter.Name);
										startActivity(intent);
									}
								});
						}
					};
					button.setOnClickListener(onClickListener);
					layout.addView(button);
				}
				Button button=new Button(this);
				button.setBackgroundResource(R.drawable.button_childchapter);
				button.setLayoutParams(new LayoutParams((int) getResources().getDimension(R.dimen.width_10_80),(int) getResources().getDimension(R.dimen.width_10_80)));
				button.setGravity(Gravity.RIGHT);
				button.setTag(chapter);
				// Loads the tapped chapter's children and redraws; showChapterList then sets mid
				// to their parent Id, which is the tapped chapter.
				textviewOnclick =new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Chapter ch=(Chapter) v.getTag();
						ArrayList<Chapter> chapters = DBEntity.getChapterList(
								ChapterListActivity.this, AppSetting.Course,
								ch.Id);
						showChapterList(chapters);
					}
				};
				button.setOnClickListener(textviewOnclick);
				layout.addView(button);
			} else {
				// Number of questions stored locally; 12 shows as "Name(12/12)".
				int count = DBEntity.GetQuestionCount(this,
						chapter.Id);
				textView.setText(chapter.Name + "(" + count + "/"
						+ count + ")");
				if (bundle.getString("Type").equals("exercise"))
				{					
					// No questions yet offers a download; otherwise it offers practice in
					// ExerciseActivity.
					if(bundle.getString("ExerciseType").equals("Order") || bundle.getString("ExerciseType").equals("Random"))
					{
						if(count==0)
						{
							Button button=new Button(this);
							button.setBackgroundResource(R.drawable.button_download);
							button.setLayoutParams(new LayoutParams((int) getResources().getDimension(R.dimen.width_10_80),(int) getResources().getDimension(R.dimen.width_10_80)));
							button.setGravity(Gravity.RIGHT);
							button.setTag(chapter);
							textviewOnclick =new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Chapter ch=(Chapter) v.getTag();
									Intent intent = getIntent();
									intent.setClass(context, DownloadActivity.class);
									intent.putExtra("ChapterId", ch.Id);
									intent.putExtra("ChapterName", ch.Name);
									startActivity(intent);
								}
							};
							button.setOnClickListener(textviewOnclick);
							layout.addView(button);
						}
						else
						{
							Button button=new Button(this);
							button.setBackgroundResource(R.drawable.button_practice);
							button.setLayoutParams(new LayoutParams((int) getResources().getDimension(R.dimen.width_10_80),(int) getResources().getDimension(R.dimen.width_10_80)));
							button.setGravity(Gravity.RIGHT);
							button.setTag(chapter);
							textviewOnclick =new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Chapter ch=(Chapter) v.getTag();
									Intent intent = getIntent();
									intent.setClass(context, ExerciseActivity.class);
									intent.putExtra("ChapterId", ch.Id);
									intent.putExtra("ChapterName", ch.Name);
									startActivity(intent);
								}
							};
							button.setOnClickListener(textviewOnclick);
							layout.addView(button);
						}
					}
					else if(bundle.getString("ExerciseType").equals("Mistake")  ||bundle.getString("ExerciseType").equals("ViewMistake") || bundle.getString("ExerciseType").equals("RedoMistake"))
					{
						// The label becomes mistakes over total; 3 wrong out of 12 shows
						// "Name(3/12)". Buttons appear only when at least one mistake exists.
						int mistakecount = DBEntity.GetMistakeQuestionCount(this, chapter.Id);
						textView.setText(chapter.Name + "(" + mistakecount + "/"+ count + ")");
						if(mistakecount>0)
						{
							Button button=new Button(this);
							button.setBackgroundResource(R.drawable.button_lookwrong);
							button.setLayoutParams(new LayoutParams((int) getResources().getDimension(R.dimen.width_10_80),(int) getResources().getDimension(R.dimen.width_10_80)));
							button.setGravity(Gravity.RIGHT);
							button.setTag(chapter);
							// This listener also goes on the name text, so tapping the name views
							// the mistakes.
							textviewOnclick =new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Chapter ch=(Chapter) v.getTag();
									Intent intent = getIntent();
									intent.setClass(context, ExerciseActivity.class);
									intent.putExtra("ChapterId", ch.Id);
									intent.putExtra("ChapterName", ch.Name);
									intent.putExtra("ExerciseType", "ViewMistake");
									startActivity(intent);
								}
							};
							button.setOnClickListener(textviewOnclick);
							layout.addView(button);		
							
							// Its listener is separate, so only this button starts a redo.
							Button button1=new Button(this);
							button1.setBackgroundResource(R.drawable.button_practice);
							button1.setLayoutParams(new LayoutParams((int) getResources().getDimension(R.dimen.width_10_80),(int) getResources().getDimension(R.dimen.width_10_80)));
							button1.setGravity(Gravity.RIGHT);
							button1.setTag(chapter);
							button1.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Chapter ch=(Chapter) v.getTag();
									Intent intent = getIntent();
									intent.setClass(context, ExerciseActivity.class);
									intent.putExtra("ChapterId", ch.Id);
									intent.putExtra("ChapterName", ch.Name);
									intent.putExtra("ExerciseType", "RedoMistake");
									startActivity(intent);									
								}
							});
							layout.addView(button1);
						}
					}
				}
				else
				{
					// Download mode: an empty chapter offers a download, and one with questions
					// offers deletion.
					if(count==0)
					{
						Button button=new Button(this);
						button.setBackgroundResource(R.drawable.button_download);
						button.setLayoutParams(new LayoutParams((int) getResources().getDimension(R.dimen.width_10_80),(int) getResources().getDimension(R.dimen.width_10_80)));
						button.setGravity(Gravity.RIGHT);
						button.setTag(chapter);
						textviewOnclick =new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Chapter ch=(Chapter) v.getTag();
								Intent intent = getIntent();
								intent.setClass(context, DownloadActivity.class);
								intent.putExtra("ChapterId", ch.Id);
								intent.putExtra("ChapterName", ch.Name);
								startActivity(intent);
							}
						};
						button.setOnClickListener(textviewOnclick);
						layout.addView(button);
					}
					else
					{
						Button button=new Button(this);
						button.setBackgroundResource(R.drawable.button_delete);
						button.setLayoutParams(new LayoutParams((int) getResources().getDimension(R.dimen.width_10_80),(int) getResources().getDimension(R.dimen.width_10_80)));
						button.setGravity(Gravity.RIGHT);
						button.setTag(chapter);
						textviewOnclick =new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								currentChapter=(Chapter) v.getTag();
								ActivityHelper.confirm(context, "确认删除此章节习题？",new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Redrawing the same level afterwards switches this row to
										// the download button, since its count is now 0.
										DBEntity.deleteQuestions(ChapterListActivity.this,currentChapter.Id);
										ArrayList<Chapter> chapters = DBEntity.getChapterList(
												ChapterListActivity.this, AppSetting.Course,
												mid);
										showChapterList(chapters);
									}
								});
							}
						};
						button.setOnClickListener(textviewOnclick);
						layout.addView(button);
					}
				}
			}
			
			// Tapping the name acts like the row's last button.
			if (textviewOnclick !=null) {
				textView.setOnClickListener(textviewOnclick);
			}
			//添加分割线
			ImageView imageView=new ImageView(this);
			imageView.setImageResource(R.drawable.line);
			imageView.setPadding(0, 5, 0, 5);
			chaperListLayout.addView(imageView);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_chapter_list, menu);
		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and turned into a one-level climb.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * At the root level it finishes. Otherwise mid becomes the parent of the current parent, and
	 * that level is shown: when listing children of chapter 5 whose Mid is 1, mid becomes 1.
	 */
	private void goBack() {
		if (mid == AppSetting.Mid) {
			finish();
		} else {
			mid = DBEntity.getChapter(ChapterListActivity.this, mid).Mid;
			ArrayList<Chapter> chapters = DBEntity.getChapterList(
					ChapterListActivity.this, AppSetting.Course, mid);
			showChapterList(chapters);
		}
	}
}
