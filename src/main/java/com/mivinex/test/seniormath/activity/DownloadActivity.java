/*
 * Downloads practice questions for a chapter and its sub-chapters, stores them locally and then
 * offers to start an exercise. onCreate builds the list of leaf chapters with no stored questions;
 * the button clears the chapter's questions and starts a worker thread in download. For each
 * chapter, that thread fetches an XML list and parses it with GetQuestionList. It then rewrites
 * each image reference to a local file with saveImg and adds the question to the database. The
 * worker reports progress through the shared fields percent and message, which the handler reads.
 * The close flag, set from the back-key confirmation, makes the worker remove partial questions
 * and finish.
 */
package com.mivinex.test.seniormath.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.AppSetting;
import com.mivinex.test.seniormath.entity.Chapter;
import com.mivinex.test.seniormath.entity.Question;
import com.mivinex.test.seniormath.entity.QuestionOption;
import com.mivinex.test.seniormath.utils.ActivityHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

// 下载过程中如果断网，则删除已下载的章节题目
@SuppressLint("HandlerLeak")
public class DownloadActivity extends Activity {

	Button downloadbutton;
	ProgressBar progressBar;
	ImageView imageView;
	EditText downloadCount;

	/**
	 * Root chapter taken from the intent extras; the failure paths delete questions by this id.
	 */
	int chapterId;
	/**
	 * Leaf chapters that still need questions, rebuilt by setChapters before each download.
	 */
	ArrayList<Chapter> chapters;

	Thread thread;
	/**
	 * Written on the UI thread by close() and polled by the worker between steps, hence volatile.
	 */
	volatile boolean close;
	/**
	 * Progress from 0 to 100. The value 0 marks failure and 100 marks completion; both the handler
	 * and close() test these values.
	 */
	int percent;
	/**
	 * Status text written by the worker just before each sendEmptyMessage; the handler shows
	 * whatever value was last written when it runs.
	 */
	String message;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressBar.setProgress(percent);
			((TextView) findViewById(R.id.textView2)).setText(message);
			// Completion is detected by comparing against the exact text set at the end of
			// download, so both places must keep the same string.
			if (message.equals("下载完成")) {
				downloadbutton.setText("开始练习");
				downloadbutton.setEnabled(true);
				downloadbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Reuses the incoming intent so its extras carry over, and opens the first
						// downloaded chapter in Order mode.
						Intent intent = getIntent();
						intent.putExtra("ExerciseType", "Order");
						intent.putExtra("ChapterId", chapters.get(0).Id);
						intent.setClass(DownloadActivity.this,
								ExerciseActivity.class);
						finish();
						startActivity(intent);
					}
				});
			} else {
				// Failure paths set percent to 0, which re-enables the button for a retry; its
				// click listener is still the delete-and-download one.
				if (percent == 0) {
					downloadbutton.setText("重新下载");
					downloadbutton.setEnabled(true);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		setTitle("下载习题");
		downloadbutton = findViewById(R.id.button1);
		progressBar = findViewById(R.id.progressBar1);
		imageView = findViewById(R.id.imageView1);

		Bundle bundle = getIntent().getExtras();
		chapterId = bundle.getInt("ChapterId");
		setChapters();

		downloadbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chapter's questions are deleted before the worker starts, so the worker's
				// setChapters sees them as missing.
				DBEntity.deleteQuestions(DownloadActivity.this, chapterId);
				downloadbutton.setText("正在下载");
				downloadbutton.setEnabled(false);
				download();
			}
		});
	}

	// 递归获取需要下载的章节列表（包括输入参数chapter）
	private ArrayList<Chapter> needDownload(Chapter chapter) {
		ArrayList<Chapter> arr = new ArrayList<Chapter>();
		if (chapter.childList.size() == 0) {
			if (DBEntity.GetQuestionCount(this, chapter.Id) == 0) {
				arr.add(chapter);
			}
		} else {
			for (Chapter chap : chapter.childList) {
				arr.addAll(needDownload(chap));
			}
		}
		return arr;
	}

	private void setChapters() {
		// Attaches the whole subtree as the root's children so needDownload can walk it.
		Chapter mainChapter = DBEntity.getChapter(this, chapterId);
		mainChapter.childList = DBEntity.getWholeChapterList(this,
				AppSetting.Course, chapterId);
		chapters = needDownload(mainChapter);
		// 如果章节不需要下载，则退出。
		if (chapters.size() == 0) {
			// Either confirming or cancelling the alert closes the activity, since there is
			// nothing to fetch.
			ActivityHelper.alert(this, "提醒", "本章节习题已全部下载完毕，如需重新下载请先删除已下载习题",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DownloadActivity.this.finish();
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							DownloadActivity.this.finish();
						}
					});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_download, menu);
		return true;
	}

	private void download() {
		thread = new Thread() {
			@Override
			public void run() {
				// Recomputes the list on the worker, because the click has just deleted questions
				// from the database.
				setChapters();
				final int score = 25;
				percent = 0;
				try {
					percent = 1;
					message = "设定网络参数";
					handler.sendEmptyMessage(0);
					ArrayList<Question> questionList = new ArrayList<Question>();
					int i = 0;
					for (Chapter chapter : chapters) {
						// The fetch phase spans 1 to 25. With 4 chapters, the first gives 1*24/4+1
						// = 7 and the last gives 4*24/4+1 = 25.
						percent = ++i * (score - 1) / chapters.size() + 1;
						message = "连接网络中";
						handler.sendEmptyMessage(0);

						String url = "http://www.question-bank.example/Index/GetQuestionListXMLByCount?Chapter="
								+ chapter.Id + "&Count=100";
						URL theurl = new URL(url);
						HttpURLConnection connection = (HttpURLConnection) theurl
								.openConnection();// 建立链接
						connection.setConnectTimeout(5000);
						connection.setRequestMethod("GET");// 设置连接的方式：GET或者POST

						// A non-200 status throws a RuntimeException, which the catch below treats
						// as a network failure.
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
							// 返回响应的状态码，“200”代表服务器响应成功
							throw new RuntimeException("请求url失败");

						InputStream is = connection.getInputStream();// 返回服务器端处理完后的数据
						chapter.questionList = GetQuestionList(is, chapter.Id);
						questionList.addAll(chapter.questionList);
						is.close();
						connection.disconnect();
					}

					if (close) {
						finish();
						return;
					}
					percent = score;
					message = "网络信息获取完成";
					handler.sendEmptyMessage(0);

					if (close) {
						finish();
						return;
					}
					// An empty result sets percent to 0, so the handler offers a retry, and
					// returns before the completion message.
					if (questionList.size() == 0) {
						percent = 0;
						message = "网络异常或本章节习题正在完善中，请检查网咯状况后重新下载";
						handler.sendEmptyMessage(0);
						return;
					} else {
						percent = score;
						message = "转化习题：" + 0 + "/" + score * i;
						handler.sendEmptyMessage(0);
					}

					// Here i restarts as the count of questions converted across all chapters.
					i = 0;
					for (Chapter chapter : chapters) {
						int j = 0;
						for (Question question : chapter.questionList) {
							if (close) {
								DBEntity.removeQuestions(DownloadActivity.this,
										question.Chapter);
								finish();
								return;
							}
							// Questions already stored under the same id are neither saved nor
							// counted.
							if (!DBEntity.existQuestion(DownloadActivity.this, question.Id)) {
								try {
									// An exception from any saveImg call skips this one question
									// without adding it, and the loop goes on.
									question.Contents = saveImg(question.Id,
											question.Contents);
									if (close) {
										DBEntity.removeQuestions(
												DownloadActivity.this,
												question.Chapter);
										finish();
										return;
									}

									question.Analysis = saveImg(question.Id,
											question.Analysis);
									if (close) {
										DBEntity.removeQuestions(
												DownloadActivity.this,
												question.Chapter);
										finish();
										return;
									}
									for (QuestionOption option : question.OptionList) {
										if (close) {
											DBEntity.removeQuestions(
													DownloadActivity.this,
													question.Chapter);
											finish();
											return;
										}
										option.Contents = saveImg(
												question.Id,
												option.Contents);
									}
									if (close) {
										DBEntity.removeQuestions(
												DownloadActivity.this,
												question.Chapter);
										finish();
										return;
									}
								} catch (Exception e) {
									// 图片保存失败的题目跳过
									continue;
								}
								DBEntity.addQuestion(DownloadActivity.this,
										question);
								// The conversion phase spans 25 to 100. With 2 chapters and 10
								// converted questions, 25*3*10/(25*2)+25 = 40; at 50 questions it
								// reaches 100.
								percent = score * 3 * (++i)
										/ (score * chapters.size()) + score;
								message = "转化习题：" + i + "/" + score
										* chapters.size();
								handler.sendEmptyMessage(0);
								// 每个章节最多转化score道题
								if (++j >= score || percent >= 100)
									break;
							}
						}
					}
				} catch (IOException e) {
					// Each catch removes questions under the root chapter id, sets percent to 0
					// and shows the retry message.
					DBEntity.removeQuestions(DownloadActivity.this, chapterId);
					percent = 0;
					message = "网络异常，下载失败，\n请检查网咯状况后重新下载";
					handler.sendEmptyMessage(0);
					e.printStackTrace();
					return;
				} catch (RuntimeException e) {
					DBEntity.removeQuestions(DownloadActivity.this, chapterId);
					percent = 0;
					message = "网络异常，下载失败，\n请检查网咯状况后重新下载";
					handler.sendEmptyMessage(0);
					e.printStackTrace();
					return;
				} catch (Exception e) {
					DBEntity.removeQuestions(DownloadActivity.this, chapterId);
					percent = 0;
					message = "网络异常，下载失败，\n请检查网咯状况后重新下载";
					handler.sendEmptyMessage(0);
					e.printStackTrace();
					return;
				}
				// Sets the exact completion text that the handler matches.
				percent = 100;
				message = "下载完成";
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}

	private String saveImg(int id, String contents) throws IOException {
		// 将所有的Img标签的src提取出来，然后网络访问，得到jpg存到手机，以时间戳命名
		Pattern p = Pattern.compile("<img [^>]*src=\"([^\"]*)\"[^>]*>");
		Matcher m = p.matcher(contents);
		contents = saveImg(id, contents, m);

		// 将所有的background: url有关的jpg（contents引入背景图），找到jpg存到手机
		p = Pattern.compile("background: url\\('([^']*)'\\)");
		m = p.matcher(contents);
		contents = saveImg(id, contents, m);
		return contents;
	}

	/**
	 * The matcher scans the original string while replacements go into contents, so match
	 * positions stay valid. Because replace covers every occurrence, a repeated src is rewritten
	 * to the first file saved.
	 */
	private String saveImg(int id, String contents, Matcher m)
			throws IOException {
		while (m.find()) {
			String src = m.group(1);
			URL theurl = new URL("http://www.question-bank.example" + src);
			HttpURLConnection connection = (HttpURLConnection) theurl.openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestMethod("GET");
			// The loop leaves on a 200 status. Non-200 statuses and socket timeouts each count
			// once, and the eleventh failure throws, which download treats as a skipped question.
			int i = 0;
			while (true) {
				// 通过循环尝试10次链接（有时候访问jpg时链接异常），全部超时THROW
				try {
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						break;
					} else if (++i > 10) {
						throw new RuntimeException("网络异常！");
					}
				} catch (SocketTimeoutException e) {
					if (++i > 10) {
						throw new RuntimeException("网络异常！");
					}
				}
			}

			InputStream is = connection.getInputStream();
			// Images go under the app's external files directory, in a questionImage folder with
			// one subfolder per question id.
			String imagePath = getExternalFilesDir("questionImage") + "/" + id;
			String imageName = Calendar.getInstance().getTimeInMillis() + ".jpg";
			if (!new File(imagePath).exists()) {
				new File(imagePath).mkdirs();
			}
			// Names are current milliseconds; while that file already exists, the time is read
			// again until it gives a free name.
			while (new File(imagePath + "/" + imageName).exists()) {
				imageName = Calendar.getInstance().getTimeInMillis() + ".jpg";
			}
			FileOutputStream fos = new FileOutputStream(imagePath + "/"
					+ imageName);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			int temp;
			// Copies one byte at a time through the buffered stream until end of stream.
			while ((temp = is.read()) != -1) {
				bos.write(temp);
			}
			bos.flush();
			bos.close();
			fos.close();
			is.close();
			connection.disconnect();

			String newSrc = "file://" + imagePath + "/" + imageName;
			contents = contents.replace(src, newSrc);
		}
		return contents;
	}

	/**
	 * A pull parser walks the XML. The variables question, questionOption and chapter hold the
	 * element that is currently open and are set to null when that element closes. Each question's
	 * chapter comes from the argument, not from the XML.
	 */
	private ArrayList<Question> GetQuestionList(InputStream is, int chapterId)
			throws XmlPullParserException, NumberFormatException, IOException {
		XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
		parser.setInput(is, "utf-8"); // 设置输入流 并指明编码方式

		int eventType = parser.getEventType();
		ArrayList<Question> questionList = new ArrayList<Question>();
		Question question = null;
		QuestionOption questionOption = null;
		Chapter chapter = null;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String nodeName = "";
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				nodeName = parser.getName();
				if (nodeName.equals("Subject")) {
					question = new Question();
					question.Chapter = chapterId;
				} else if (nodeName.equals("Id")) {
					if (questionOption != null) {
						// nextText consumes the element's end tag, so leaf tags never reach the
						// END_TAG case.
						questionOption.Id = Integer.parseInt(parser.nextText());
					} else if (chapter != null) {
						chapter.Id = Integer.parseInt(parser.nextText());
					} else {
						question.Id = Integer.parseInt(parser.nextText());
					}
				} else if (nodeName.equals("Type")) {
					question.Type = Integer.parseInt(parser.nextText());
				} else if (nodeName.equals("Course")) {
					question.Course = Integer.parseInt(parser.nextText());
				} else if (nodeName.equals("Diffcultly")) {
					question.Difficult = Integer.parseInt(parser.nextText());
				} else if (nodeName.equals("Contents")) {
					question.Contents = parser.nextText();
				} else if (nodeName.equals("Answer")) {
					question.Answer = parser.nextText();
				} else if (nodeName.equals("Analysis")) {
					question.Analysis = parser.nextText();
				} else if (nodeName.equals("prompt")) {
					question.Prompt = parser.nextText();
				} else if (nodeName.equals("Options")) {
					question.OptionList = new ArrayList<QuestionOption>();
				} else if (nodeName.equals("SubjectOption")) {
					questionOption = new QuestionOption();
					// The option takes the question's id when the option opens, so the question's
					// Id must come before its options in the XML.
					questionOption.Question = question.Id;
				} else if (nodeName.equals("Head")) {
					questionOption.Symbol = parser.nextText();
				} else if (nodeName.equals("Content")) {
					questionOption.Contents = parser.nextText();
				} else if (nodeName.equals("ChapterList")) {
					question.ChapterList = new ArrayList<Chapter>();
				} else if (nodeName.equals("Chapter")) {
					chapter = new Chapter();
				}
				break;
			case XmlPullParser.END_TAG:
				nodeName = parser.getName();
				if (nodeName.equals("Subject")) {
					questionList.add(question);
					question = null;
				} else if (nodeName.equals("SubjectOption")) {
					question.OptionList.add(questionOption);
					questionOption = null;
				} else if (nodeName.equals("Chapter")) {
					question.ChapterList.add(chapter);
					chapter = null;
				}
				break;
			}
			eventType = parser.next();
		}
		return questionList;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key shows a confirmation without calling super, so the activity is not finished
		// here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			close();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private void close() {
		ActivityHelper.confirm(this, "确认退出？",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// During a download, with percent strictly between 0 and 100, only the
						// flag is set so the worker cleans up and finishes. Otherwise the activity
						// finishes at once.
						if (thread != null && percent != 0 && percent != 100) {
							close = true;
						} else {
							finish();
						}
					}
				});
	}
}
