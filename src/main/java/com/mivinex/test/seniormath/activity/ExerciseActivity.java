/*
 * Runs a multiple-choice practice session. It builds or restores a Practice from the launching
 * intent's extras, shows one Question at a time in WebViews, and records answers, checks, mistakes
 * and elapsed time through DBEntity. The ExerciseType extra chooses the mode (Order, Random,
 * ViewMistake, RedoMistake or Test) and sets Practice.Type from 0 to 4, which later decides
 * whether the session is saved and timed. Every user action reads and writes the question at
 * questionIndex in currentPractice.QuestionList, so that index and list are the state all handlers
 * share. A Timer posts to a main-thread Handler each second to count time up, or down for a test,
 * and the time is saved again on each answer and on destroy.
 */
package com.mivinex.test.seniormath.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.AppSetting;
import com.mivinex.test.seniormath.entity.Practice;
import com.mivinex.test.seniormath.entity.Question;
import com.mivinex.test.seniormath.entity.QuestionOption;
import com.mivinex.test.seniormath.utils.ActivityHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "HandlerLeak", "SetJavaScriptEnabled" })
public class ExerciseActivity extends Activity {
	Button nextBtn;
	Button forwordBtn;
	WebView contentsView;
	WebView answerView;
	// The three option lists are filled in the same order in onCreate and indexed together, so
	// entry i of each belongs to option i of the shown question; each list holds four views.
	ArrayList<WebView> optionViewList;
	ArrayList<ImageView> optionButtonList;
	ArrayList<TextView> optionSymbolList;
	TextView resultView;
	TextView timeView;
	// Zero-based position of the shown question in currentPractice.QuestionList; every handler
	// acts on the question at this index.
	int questionIndex = 0;
	boolean questionDone;
	// Holds the session being shown; it either comes from a serialized Practice extra, which
	// resumes a saved session, or is built fresh from the database in onCreate.
	Practice currentPractice;
	ImageButton imageButton;
	int ChapterId;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise);

		contentsView = findViewById(R.id.webView1);
		contentsView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
		contentsView.getBackground().setAlpha(0); // 设置填充透明度
		nextBtn = findViewById(R.id.nextBtn);
		forwordBtn = findViewById(R.id.forwordBtn);
		answerView = findViewById(R.id.webView6);
		answerView.getSettings().setJavaScriptEnabled(true);
		answerView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
		answerView.getBackground().setAlpha(0); // 设置填充透明度
		timeView = findViewById(R.id.timeView);
		optionViewList = new ArrayList<WebView>();
		optionViewList.add(findViewById(R.id.webView2));
		optionViewList.add(findViewById(R.id.webView3));
		optionViewList.add(findViewById(R.id.webView4));
		optionViewList.add(findViewById(R.id.webView5));
		for (WebView optionView : optionViewList) {
			optionView.setBackgroundColor(Color.TRANSPARENT); // 设置背景色
			optionView.getBackground().setAlpha(0); // 设置填充透明度
			// Touching an option's content WebView selects it like tapping its button, but only
			// while the current question is not Done, so checked or reviewed questions cannot be
			// re-answered.
			optionView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP && !currentPractice.QuestionList.get(questionIndex).Done) {
						chooseOption(((QuestionOption) v.getTag()).Symbol);
						if (AppSetting.ExerciseType == AppSetting.ExerciseType.Test && AppSetting.TestAutoNext)
							gotoNext();
					}
					// Returning false leaves the touch unconsumed, so the WebView still receives
					// it, for example to scroll long option content.
					return false;
				}
			});
		}
		optionButtonList = new ArrayList<ImageView>();
		optionButtonList.add(findViewById(R.id.imageView1));
		optionButtonList.add(findViewById(R.id.imageView2));
		optionButtonList.add(findViewById(R.id.imageView3));
		optionButtonList.add(findViewById(R.id.imageView4));
		optionSymbolList = new ArrayList<TextView>();
		optionSymbolList.add(findViewById(R.id.optionSymbolText1));
		optionSymbolList.add(findViewById(R.id.optionSymbolText2));
		optionSymbolList.add(findViewById(R.id.optionSymbolText3));
		optionSymbolList.add(findViewById(R.id.optionSymbolText4));
		for (ImageView optionButton : optionButtonList) {
			optionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!currentPractice.QuestionList.get(questionIndex).Done) {
						// The QuestionOption was stored as the view tag by showQuestion, so the
						// symbol always belongs to the question currently displayed.
						chooseOption(((QuestionOption) v.getTag()).Symbol);
						if (AppSetting.ExerciseType == AppSetting.ExerciseType.Test && AppSetting.TestAutoNext)
							gotoNext();
					}
				}
			});
		}
		findViewById(R.id.checkBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				checkQuestion(true);
			}
		});
		findViewById(R.id.mistakeBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With AutoAddMistake on, wrong answers are already stored by checkQuestion and
				// completeTest, so the manual button only shows a notice.
				if (!AppSetting.AutoAddMistake)
					addMistake(true);
				else
					ActivityHelper.alert(ExerciseActivity.this, false, "已开启自动收藏错题");
			}
		});
		findViewById(R.id.indexBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showIndex();
			}
		});
		findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoNext();
			}
		});
		forwordBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoPrevious();
			}
		});
		// The launching intent must carry extras with an ExerciseType string; the same intent is
		// later reused by showIndex, showDownload and chooseOption.
		Bundle bundle = this.getIntent().getExtras();

		if (bundle.getString("ExerciseType").equals("Order")) {
			// A Practice extra resumes an existing session as it is; otherwise a new sequential
			// session (Type 1) is built from the chapter's questions with its time starting at
			// zero.
			if (bundle.getSerializable("Practice") != null) {
				currentPractice = (Practice) bundle.getSerializable("Practice");
				setTitle(currentPractice.Name);
			} else {
				currentPractice = new Practice();
				currentPractice.Type = 1;
				currentPractice.Time = 0;
				currentPractice.Name = "顺序练习-" + bundle.getString("ChapterName");
				setTitle(currentPractice.Name);
				ChapterId = bundle.getInt("ChapterId");
				currentPractice.QuestionList = DBEntity.GetQuestionList(this, ChapterId, false);
				// An empty chapter sends the user to the download screen and returns before any
				// timer or display setup.
				if (currentPractice.QuestionList.size() == 0) {
					showDownload();
					return;
				}
			}
		}
		else if (bundle.getString("ExerciseType").equals("Random")) {
			if (bundle.getSerializable("Practice") != null) {
				currentPractice = (Practice) bundle.getSerializable("Practice");
				setTitle(currentPractice.Name);
			} else {
				currentPractice = new Practice();
				// Differs from the Order branch only in Type 2, the name prefix and the true
				// argument to GetQuestionList.
				currentPractice.Type = 2;
				currentPractice.Time = 0;
				currentPractice.Name = "随机练习-" + bundle.getString("ChapterName");
				setTitle(currentPractice.Name);
				ChapterId = bundle.getInt("ChapterId");
				currentPractice.QuestionList = DBEntity.GetQuestionList(this, ChapterId, true);
				if (currentPractice.QuestionList.size() == 0) {
					showDownload();
					return;
				}
			}
		}
		else if (bundle.getString("ExerciseType").equals("ViewMistake")) {
			// Review mode builds a fresh Type 0 practice and never resumes from a Practice extra,
			// so it is neither saved nor timed.
			currentPractice = new Practice();
			currentPractice.Type = 0;
			currentPractice.Name = "错题查看-" + bundle.getString("ChapterName");
			setTitle(currentPractice.Name);
			ChapterId = bundle.getInt("ChapterId");
			currentPractice.QuestionList = DBEntity.GetMistakeQuestionList(this, ChapterId);
			// Marking every question Done shows its answer and analysis at once and makes the
			// option listeners ignore taps.
			for (Question question : currentPractice.QuestionList)
				question.Done = true;
			if (currentPractice.QuestionList.size() == 0) {
				TextView textView = new TextView(this);
				textView.layout(0, 0, 0, 0);
				textView.setText("本章节没有收藏任何错题");
				textView.setTextSize(30);
				setContentView(textView);
				return;
			}
			((TextView) ExerciseActivity.this.findViewById(R.id.mistakeText))
					.setText("删错题");
			// In review mode the mistake button deletes the shown mistake instead of adding one.
			ExerciseActivity.this.findViewById(R.id.mistakeBtn)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeMistake();
						}
					});

		}
		else if (bundle.getString("ExerciseType").equals("RedoMistake")) {
			if (bundle.getSerializable("Practice") != null) {
				currentPractice = (Practice) bundle.getSerializable("Practice");
				setTitle(currentPractice.Name);
			} else {
				currentPractice = new Practice();
				currentPractice.Type = 3;
				currentPractice.Time = 0;
				currentPractice.Name = "错题重练-" + bundle.getString("ChapterName");
				setTitle(currentPractice.Name);
				ChapterId = bundle.getInt("ChapterId");
				currentPractice.QuestionList = DBEntity.GetMistakeQuestionList(this, ChapterId);
				// Clearing UserAnswer makes the stored mistakes answerable again; Done is left as
				// loaded.
				for (Question question : currentPractice.QuestionList)
					question.UserAnswer = "";
				if (currentPractice.QuestionList.size() == 0) {
					TextView textView = new TextView(this);
					textView.layout(0, 0, 0, 0);
					textView.setText("本章节没有收藏任何错题");
					textView.setTextSize(30);
					setContentView(textView);
					return;
				}
				((TextView) ExerciseActivity.this.findViewById(R.id.mistakeText))
						.setText("删错题");
				// Only a newly built redo session rewires the mistake button to removeMistake; a
				// resumed one keeps the add-mistake behaviour set earlier.
				ExerciseActivity.this.findViewById(R.id.mistakeBtn)
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								removeMistake();
							}
						});
			}
		}
		else if (bundle.getString("ExerciseType").equals("Test")) {
			if (bundle.getSerializable("Practice") != null) {
				currentPractice = (Practice) bundle.getSerializable("Practice");
				setTitle(currentPractice.Name);
			} else {
				currentPractice = new Practice();
				currentPractice.Type = 4;
				// A new test starts with 3600 seconds, which the handler counts down to zero; its
				// name carries the current date in the default locale format.
				currentPractice.Time = 3600;
				DateFormat formatter = DateFormat.getDateInstance();
				currentPractice.Name = "模拟考试(" + formatter.format(new Date()) + ")";
				setTitle(currentPractice.Name);
				String Chapters = bundle.getString("Chapters");
				// Chapters is passed to DBEntity as one string, unlike the single ChapterId of the
				// other modes.
				currentPractice.QuestionList = DBEntity.GetQuestionList(this, Chapters);
				if (currentPractice.QuestionList.size() == 0) {
					TextView textView = new TextView(this);
					textView.layout(0, 0, 0, 0);
					textView.setText("所选章节没有题目");
					textView.setTextSize(30);
					setContentView(textView);
					return;
				}
				// Done stays false until completeTest, and the submit button below checks it to
				// refuse a second submission.
				currentPractice.Done = false;
			}
			((TextView) ExerciseActivity.this.findViewById(R.id.checkBtnText)).setText("交卷");
			// For new and resumed tests alike, the check button becomes a submit button that asks
			// for confirmation before scoring the whole test.
			ExerciseActivity.this.findViewById(R.id.checkBtn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (currentPractice.Done)
						ActivityHelper.alert(ExerciseActivity.this, false, "已经交卷");
					else
						ActivityHelper.confirm(ExerciseActivity.this, "确认交卷？", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								completeTest();
							}
						});
				}
			});
		}

		// Only Types 1 to 4 are persisted and timed; review mode (Type 0) hides the clock.
		if (currentPractice.Type > 0) {
			if (currentPractice.Id == 0) {
				// A new practice gets a database Id, and each question gets a TestId row linking
				// it to that practice; chooseOption, checkQuestion and completeTest later update
				// those rows by TestId. A resumed practice only saves its current time and a
				// not-done state.
				currentPractice.Id = DBEntity.addPractice(this, currentPractice.Type, currentPractice.Name,
						currentPractice.Time);
				for (Question question : currentPractice.QuestionList)
					question.TestId = DBEntity.addPracticeQuestion(this, currentPractice.Id, question.Id, "", false);
			} else
				DBEntity.updatePractice(this, currentPractice.Id, currentPractice.Time, false);
			// The Timer thread must not touch views, so the task only posts to handler; the daemon
			// flag keeps this thread from holding the process alive. The first tick comes after
			// one second, then one per second.
			Timer timer = new Timer(true);
			timer.schedule(task, 1000, 1000);
		} else
			timeView.setVisibility(View.INVISIBLE);

		// Display always starts at the first question, even for a resumed practice.
		showQuestion(currentPractice.QuestionList.get(0));

	}

	// Runs on the Timer's background thread and only sends message 0, leaving every state change
	// to the handler.
	TimerTask task = new TimerTask() {
		public void run() {
			ExerciseActivity.this.handler.sendEmptyMessage(0);
		}
	};

	// Created during field initialization on the thread building the activity, so its messages are
	// handled there and it can update views and the practice time without locks.
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Tests count down and submit automatically when time reaches zero; the Time > 0 guard
			// stops any further decrement below zero on later ticks. Other types count elapsed
			// seconds up.
			if (currentPractice.Type == 4) {
				if (currentPractice.Time > 0 && --currentPractice.Time == 0)
					completeTest();
			} else
				++currentPractice.Time;
			// Formats Time as hh:mm:ss, padding each part to two digits; for example 3725 gives
			// 3725/3600 = 1, 3725%3600/60 = 2 and 3725%60 = 5, shown as 01:02:05. Hours above 99
			// are shown in full.
			timeView.setText((String.valueOf(currentPractice.Time / 3600).length() == 1 ? "0"
					+ currentPractice.Time / 3600
					: currentPractice.Time / 3600)
					+ ":" + (String.valueOf(currentPractice.Time % 3600 / 60).length() == 1 ? "0"
					+ currentPractice.Time % 3600 / 60
					: currentPractice.Time % 3600 / 60)
					+ ":" + (String.valueOf(currentPractice.Time % 60).length() == 1 ? "0"
					+ currentPractice.Time % 60
					: currentPractice.Time % 60));
			super.handleMessage(msg);
		}
	};

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes through the same exit confirmation as the back button; returning false
		// without calling super keeps the activity from closing before the user confirms.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void close() {
		ActivityHelper.confirm(ExerciseActivity.this, "确认退出？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ExerciseActivity.this.finish();
			}
		});
	}

	// Reuses the launching intent, so DialogActivity also receives the original extras along with
	// the question list and current index; the request code is 1.
	private void showIndex() {
		Intent intent = this.getIntent();
		intent.putExtra("questionList", currentPractice.QuestionList);
		intent.putExtra("questionIndex", questionIndex);
		intent.setClass(this, DialogActivity.class);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 1 carries a chosen index; any other result code leaves the current
		// question shown.
		if (1 == resultCode) {
			Bundle b = data.getExtras();
			questionIndex = b.getInt("index");
			showQuestion(currentPractice.QuestionList.get(questionIndex));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Both confirming and dismissing the notice forward the original intent, chapter extras
	// included, to DownloadActivity and close this screen.
	private void showDownload() {
		ActivityHelper.alert(ExerciseActivity.this, "提醒", "本章节没有题目，进入下载界面",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = getIntent();
						intent.setClass(ExerciseActivity.this, DownloadActivity.class);
						finish();
						startActivity(intent);
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Intent intent = getIntent();
						intent.setClass(ExerciseActivity.this, DownloadActivity.class);
						finish();
						startActivity(intent);
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_exercise, menu);
		return true;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void showQuestion(Question question) {
		// The shown number is questionIndex + 1, so index 0 reads as 1、 followed by the contents.
		// The answer view is cleared first so a previous analysis never stays on screen.
		String contents = fullHtml((questionIndex + 1) + "、" + question.Contents);
		contentsView.getSettings().setJavaScriptEnabled(true);
		contentsView.loadDataWithBaseURL("", contents, "text/html", "utf-8", "");
		answerView.loadDataWithBaseURL("", "", "text/html", "utf-8", "");
		// Loops over the four option views, so each question's OptionList must hold at least four
		// entries; the option objects are stored as view tags for the tap handlers.
		for (int i = 0; i < optionViewList.size(); i++) {
			optionSymbolList.get(i).setText(question.OptionList.get(i).Symbol);
			optionViewList.get(i).getSettings().setJavaScriptEnabled(true);
			optionViewList.get(i).loadDataWithBaseURL("", fullHtml(question.OptionList.get(i).Contents), "text/html",
					"utf-8", "");
			optionViewList.get(i).setTag(question.OptionList.get(i));
			optionButtonList.get(i).setTag(question.OptionList.get(i));
			// For a finished question the chosen option shows t if right or f if wrong, the
			// correct option shows t, all others n, and the analysis is loaded; for example with
			// Answer B and UserAnswer C, C gets f, B gets t, A and D get n.
			if (question.Done) {
				if (question.UserAnswer != null && question.UserAnswer.equals(question.OptionList.get(i).Symbol)) {
					if (question.Answer.equals(question.UserAnswer))
						optionButtonList.get(i).setImageResource(R.drawable.exercise_option_t);
					else
						optionButtonList.get(i).setImageResource(R.drawable.exercise_option_f);
				} else {
					if (question.Answer.equals(question.OptionList.get(i).Symbol))
						optionButtonList.get(i).setImageResource(R.drawable.exercise_option_t);
					else
						optionButtonList.get(i).setImageResource(R.drawable.exercise_option_n);
				}
				answerView.loadDataWithBaseURL("",
						fullHtml(currentPractice.QuestionList.get(questionIndex).Analysis), "text/html", "utf-8", "");
			} else {
				// An unfinished question only marks its current selection with s, restoring an
				// answer chosen before navigating away.
				if (question.UserAnswer != null && question.UserAnswer.equals(question.OptionList.get(i).Symbol))
					optionButtonList.get(i).setImageResource(R.drawable.exercise_option_s);
				else
					optionButtonList.get(i).setImageResource(R.drawable.exercise_option_n);
			}
		}
	}

	// Wraps question HTML with the stylesheet and scripts from the app's external files css and js
	// folders, then runs renderLatex on the page div; the try/catch keeps a missing or failing
	// script from breaking the page.
	private String fullHtml(String contents) {
		return "<link href='file://" + this.getExternalFilesDir("css")
				+ "/style.css' rel='stylesheet' type='text/css' /><script type='text/javascript' src='file://"
				+ this.getExternalFilesDir("js")
				+ "/mlcore.js' ></script><script type='text/javascript' src='file://"
				+ this.getExternalFilesDir("js") + "/jquery.js' ></script><div class='content_body' id='page'>"
				+ contents
				+ "</div><script type='text/javascript'>try { renderLatex($('#page')[0]); } catch (e) { }</script>";
	}

	// Records the selection in memory and in the database as not yet checked, and redraws the four
	// buttons so only the chosen symbol shows s.
	private void chooseOption(String symbol) {
		currentPractice.QuestionList.get(questionIndex).UserAnswer = symbol;
		for (int i = 0; i < optionButtonList.size(); i++) {
			if (((QuestionOption) optionButtonList.get(i).getTag()).Symbol.equals(symbol))
				optionButtonList.get(i).setImageResource(R.drawable.exercise_option_s);
			else
				optionButtonList.get(i).setImageResource(R.drawable.exercise_option_n);
		}

		// The practice's time is saved alongside each answer so the stored time stays current.
		DBEntity.updatePracticeQuestion(this, currentPractice.QuestionList.get(questionIndex).TestId, symbol, false);
		DBEntity.updatePractice(this, currentPractice.Id, currentPractice.Time, false);

		// In a test with TestAutoNext on, choosing an option moves straight to the next question.
		if (this.getIntent().getExtras().getString("ExerciseType").equals("Test") && AppSetting.TestAutoNext)
			gotoNext();
	}

	// Stops at the last index with a notice instead of wrapping; with 10 questions, index 9 is the
	// end.
	private void gotoNext() {
		if (questionIndex < currentPractice.QuestionList.size() - 1)
			showQuestion(currentPractice.QuestionList.get(++questionIndex));
		else
			ActivityHelper.alert(this, false, "已经到达最后一题");
	}

	// Likewise stops at index 0 with a notice.
	private void gotoPrevious() {
		if (questionIndex > 0)
			showQuestion(currentPractice.QuestionList.get(--questionIndex));
		else
			ActivityHelper.alert(this, false, "已经到达第一题");
	}

	// Only a checked question whose UserAnswer differs from Answer is stored; alert is false when
	// called automatically, so only the manual button shows messages.
	private void addMistake(boolean alert) {
		if (currentPractice.QuestionList.get(questionIndex).Done
				&& !currentPractice.QuestionList.get(questionIndex).Answer.equals(currentPractice.QuestionList
						.get(questionIndex).UserAnswer)) {
			DBEntity.addMistake(this, currentPractice.QuestionList.get(questionIndex));
			if (alert)
				ActivityHelper.alert(this, true, "添加成功");
		} else if (alert)
			ActivityHelper.alert(this, false, "只能添加做错的题目");
	}

	// After a confirmed delete, the question is also dropped from the in-memory list and the index
	// is adjusted.
	private void removeMistake() {
		ActivityHelper.confirm(ExerciseActivity.this, "确认删除？", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DBEntity.removeMistake(ExerciseActivity.this, currentPractice.QuestionList.get(questionIndex).MistakeId);
				ActivityHelper.alert(ExerciseActivity.this, true, "删除成功");
				currentPractice.QuestionList.remove(questionIndex);
				// An emptied list closes the screen after a notice. When the last entry was
				// removed, the index falls back by one; for example deleting index 2 of three
				// leaves size 2, so the index becomes 1.
				if (currentPractice.QuestionList.size() == 0)
					ActivityHelper.alert(ExerciseActivity.this, "提醒", "本章节没有收藏错题",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							});
				else if (questionIndex == currentPractice.QuestionList.size())
					showQuestion(currentPractice.QuestionList.get(--questionIndex));
				else
					showQuestion(currentPractice.QuestionList.get(questionIndex));
			}
		});
	}

	// Checking needs an unchecked question with a non-empty selection; otherwise only an optional
	// notice is shown and nothing changes.
	private void checkQuestion(boolean alert) {
		if (currentPractice.QuestionList.get(questionIndex).Done) {
			if (alert)
				ActivityHelper.alert(this, false, "此题已完成");
		} else if (currentPractice.QuestionList.get(questionIndex).UserAnswer == null
				|| currentPractice.QuestionList.get(questionIndex).UserAnswer.equals("")) {
			if (alert)
				ActivityHelper.alert(this, false, "请先点选选项");
		} else {
			// Done is set before redrawing so the option listeners stop accepting new choices for
			// this question.
			currentPractice.QuestionList.get(questionIndex).Done = true;
			if (currentPractice.QuestionList.get(questionIndex).UserAnswer.equals(currentPractice.QuestionList
					.get(questionIndex).Answer)) {
				for (ImageView optionButton : optionButtonList) {
					if (((QuestionOption) optionButton.getTag()).Symbol.equals(currentPractice.QuestionList
							.get(questionIndex).Answer))
						optionButton.setImageResource(R.drawable.exercise_option_t);
				}
			} else {
				// On a wrong answer the correct option gets t and the chosen one f; on a right
				// answer only the correct option is redrawn, since it equals the choice.
				for (ImageView optionButton : optionButtonList) {
					if (((QuestionOption) optionButton.getTag()).Symbol.equals(currentPractice.QuestionList
							.get(questionIndex).Answer))
						optionButton.setImageResource(R.drawable.exercise_option_t);
					else if (((QuestionOption) optionButton.getTag()).Symbol.equals(currentPractice.QuestionList
							.get(questionIndex).UserAnswer))
						optionButton.setImageResource(R.drawable.exercise_option_f);
				}
				// Auto-add runs after Done is set, which addMistake requires.
				if (AppSetting.AutoAddMistake)
					addMistake(false);
			}
			answerView.loadDataWithBaseURL("", fullHtml(currentPractice.QuestionList.get(questionIndex).Analysis),
					"text/html", "utf-8", "");

			// The true flag saves the answer as checked; the practice time is saved at the same
			// moment.
			DBEntity.updatePracticeQuestion(this, currentPractice.QuestionList.get(questionIndex).TestId,
					currentPractice.QuestionList.get(questionIndex).UserAnswer, true);
			DBEntity.updatePractice(this, currentPractice.Id, currentPractice.Time, false);

			// AutoNext applies to checking in every mode.
			if (AppSetting.AutoNext)
				gotoNext();
		}
	}

	// Scores every question whether answered or not: unanswered ones count as wrong and are stored
	// as mistakes when AutoAddMistake is on, and all are marked Done and saved as checked.
	private void completeTest() {
		currentPractice.Done = true;
		int rightCount = 0;
		for (Question question : currentPractice.QuestionList) {
			if (question.UserAnswer != null && question.UserAnswer.equals(question.Answer))
				++rightCount;
			else if (AppSetting.AutoAddMistake)
				DBEntity.addMistake(this, question);
			question.Done = true;
			DBEntity.updatePracticeQuestion(this, question.TestId, question.UserAnswer, true);
		}
		DBEntity.updatePractice(this, currentPractice.Id, currentPractice.Time, currentPractice.Done);
		// Accuracy and score show the same integer percentage; for example 7 right of 9 gives 700
		// / 9 = 77.
		ActivityHelper.alert(ExerciseActivity.this, true, "正确率：" + (rightCount * 100 / currentPractice.QuestionList.size())
				+ "%\n得分：" + (rightCount * 100 / currentPractice.QuestionList.size()) + "分");

		// Redrawing the current question reveals its answer now that it is Done; cancelling the
		// task stops the countdown.
		showQuestion(currentPractice.QuestionList.get(questionIndex));
		task.cancel();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stops further ticks and saves the final time and done state, so a resumed practice
		// continues from here.
		task.cancel();
		DBEntity.updatePractice(this, currentPractice.Id, currentPractice.Time, currentPractice.Done);
	}

}
