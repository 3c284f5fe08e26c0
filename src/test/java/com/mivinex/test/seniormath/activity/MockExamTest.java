/*
 * Exercises the mock exam from the chapter picker to the score. Setup stores three questions in
 * chapter 111 and one in 112, opens the picker from the main menu and waits for its chapter loader
 * thread. The tests tick boxes found by exact label and generate an exam. They check scoring at
 * hand-in, the one-hour countdown, auto-advance, empty selections, label sizing and back during
 * loading. Held blocks the loader inside getDatabasePath to catch it mid-walk.
 */
package com.mivinex.test.seniormath.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.AppSetting;
import com.mivinex.test.seniormath.entity.Question;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The mock exam: chapters ticked, questions answered against the clock, handed in and scored. */
public class MockExamTest extends AppTest {
	MainActivity main;
	AutoGenerateActivity chapters;

	@Before
	public void questions() throws Exception {
		main = main();
		question(main, 1, 111, "B");
		question(main, 2, 111, "A");
		question(main, 3, 111, "C");
		question(main, 4, 112, "D");
		chapters = open(main, main.findViewById(R.id.btn_test), AutoGenerateActivity.class);
		// The picker fills its boxes on a background thread; the join and looper drain make
		// chapterBoxList complete before any test reads it.
		join(chapters.thread);
	}

	private CheckBox box(String name) {
		for (CheckBox box : chapters.chapterBoxList)
			if (box.getText().toString().equals(name))
				return box;
		throw new AssertionError(name);
	}

	private ExerciseActivity exam() {
		box("集合").setChecked(true);
		return open(chapters, chapters.findViewById(R.id.btn_generatetest), ExerciseActivity.class);
	}

	@Test
	public void examFromTheMenuToTheScore() {
		AppSetting.AutoAddMistake = true;
		AppSetting.TestAutoNext = true;
		ExerciseActivity ex = exam();
		assertTrue(ex.getTitle().toString().startsWith("模拟考试("));
		assertEquals("交卷", ((TextView) ex.findViewById(R.id.checkBtnText)).getText());
		List<Question> questions = ex.currentPractice.QuestionList;
		assertEquals(3, questions.size());
		// Two right, the last wrong; each choice moves on by one question.
		for (int i = 0; i < 3; i++) {
			// Options are numbered 1 to 4; right % 4 + 1 picks the next option as a wrong one and
			// wraps D to A (right 4 gives 1).
			int right = "ABCD".indexOf(questions.get(i).Answer) + 1;
			choose(ex, i < 2 ? right : right % 4 + 1);
			// With TestAutoNext each choice advances one question, and on the last question the
			// index stays at 2.
			assertEquals(Math.min(i + 1, 2), ex.questionIndex);
		}
		for (Question saved : DBEntity.getLastPractice(ex, 4).QuestionList)
			assertEquals(1, saved.UserAnswer.length());

		ex.findViewById(R.id.checkBtn).performClick();
		assertEquals("确认交卷？", message());
		press(AlertDialog.BUTTON_NEGATIVE);
		// Two of three right shows 66, so the ratio is cut down to a whole percent rather than
		// rounded.
		assertEquals("正确率：66%\n得分：66分", message());
		assertEquals(1, DBEntity.GetMistakeQuestionCount(ex, 111));
		assertTrue(questions.get(0).Done && questions.get(2).Done);
		ex.findViewById(R.id.checkBtn).performClick();
		assertEquals("已经交卷", message());

		// A handed-in test is not offered for resuming.
		assertNull(DBEntity.getLastPractice(ex, 4));
		main.findViewById(R.id.btn_test).performClick();
		started(main, AutoGenerateActivity.class);
	}

	@Test
	public void ticksSpreadAndChaptersWithoutQuestionsAreDisabled() {
		chapters.findViewById(R.id.btn_generatetest).performClick();
		assertEquals("请选择考试章节", message());
		// Boxes of chapters without stored questions, up to a whole book, are disabled; 函数及其表示
		// holds question 4 and stays enabled.
		assertFalse(box("函数的基本性质").isEnabled());
		assertFalse(box("第二章 基本初等函数(Ⅰ)").isEnabled());
		assertFalse(box("必修2").isEnabled());
		assertTrue(box("函数及其表示").isEnabled());

		box("必修1").setChecked(true);
		// Ticking a book ticks its enabled descendants while the disabled section stays clear;
		// unticking clears them again.
		assertTrue(box("第一章 集合与函数概念").isChecked() && box("集合").isChecked() && box("函数及其表示").isChecked());
		assertFalse(box("函数的基本性质").isChecked());
		box("必修1").setChecked(false);
		assertFalse(box("第一章 集合与函数概念").isChecked() || box("集合").isChecked());
	}

	@Test
	public void theClockCountsDownAndHandsInAtZero() throws Exception {
		ExerciseActivity ex = exam();
		TextView time = (TextView) ex.findViewById(R.id.timeView);
		for (int i = 0; i < 100 && !time.getText().equals("00:59:59"); i++) {
			Thread.sleep(50);
			idle();
		}
		// The exam counts down from one hour, so the first tick shows 00:59:59; the loops poll
		// every 50 ms for up to 5 s.
		assertEquals("00:59:59", time.getText());
		// Setting the remaining time to 1 second makes the next tick hand in the unanswered exam,
		// which scores 0.
		ex.currentPractice.Time = 1;
		for (int i = 0; i < 100 && !ex.currentPractice.Done; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("正确率：0%\n得分：0分", message());
		assertEquals("00:00:00", time.getText());
	}

	@Test
	public void aTapOnAnOptionTextMovesOnByOneQuestion() {
		AppSetting.TestAutoNext = true;
		ExerciseActivity ex = exam();
		View text = ex.findViewById(R.id.webView2);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			text.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		// A tap on an option's text chooses it and moves on exactly one question, leaving the next
		// question unanswered.
		assertEquals(1, ex.questionIndex);
		assertNull(ex.currentPractice.QuestionList.get(1).UserAnswer);
	}

	@Test
	public void anExamOfChaptersWithoutQuestionsSaysSo() {
		box("第一章 集合与函数概念").setChecked(true);
		box("集合").setChecked(false);
		box("函数及其表示").setChecked(false);
		ExerciseActivity ex = open(chapters, chapters.findViewById(R.id.btn_generatetest), ExerciseActivity.class);
		// When every ticked chapter is empty, the exam screen replaces its layout with a single
		// message view.
		View content = ((ViewGroup) ex.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("所选章节没有题目", ((TextView) content).getText());
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void chapterNamesKeepTheirSizeOnDenseScreens() {
		// On an xhdpi screen the label size must equal the dimension in whole pixels, with no
		// further scaling.
		assertEquals((int) chapters.getResources().getDimension(R.dimen.width_3_80), box("集合").getTextSize(), 0);
	}

	/** Holds the chapter loader at its first database open until the test lets it go. */
	public static class Held extends AutoGenerateActivity {
		final CountDownLatch reached = new CountDownLatch(1);
		final CountDownLatch go = new CountDownLatch(1);
		final AtomicInteger opens = new AtomicInteger();

		@Override
		public File getDatabasePath(String name) {
			// Only calls made off the main thread, such as the loader's, are counted and held;
			// main-thread calls pass straight through.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				opens.incrementAndGet();
				reached.countDown();
				try {
					go.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			return super.getDatabasePath(name);
		}
	}

	@Test
	public void backWhileTheChaptersLoadEndsTheWalk() throws Exception {
		Held held = Robolectric.buildActivity(Held.class, chapters.getIntent()).setup().get();
		assertTrue(held.reached.await(10, TimeUnit.SECONDS));
		held.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Thread loader = held.thread;
		held.go.countDown();
		join(loader);
		assertTrue(held.isFinishing());
		// Back during loading must finish the activity and stop the loader after its first
		// database open, so it walks no further chapters.
		assertEquals(1, held.opens.get());
	}
}
