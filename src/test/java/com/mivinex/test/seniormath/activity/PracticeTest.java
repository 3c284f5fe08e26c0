/*
 * Covers order and random practice reached from the main menu through section 集合, which setup
 * fills with three questions. Tests answer, check and move between questions, and add mistakes by
 * hand and automatically. They open the question grid as a result activity, resume a saved
 * practice from the menu and verify what getLastPractice stores after each step. Option markers
 * are read back as drawable ids: n untouched, s chosen, t right, f wrong.
 */
package com.mivinex.test.seniormath.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.AppSetting;
import com.mivinex.test.seniormath.entity.Question;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.List;

/** Order and random practice, the question grid and resuming, from the main menu. */
public class PracticeTest extends AppTest {
	MainActivity main;

	@Before
	public void questions() {
		main = main();
		question(main, 1, 111, "B");
		question(main, 2, 111, "A");
		question(main, 3, 111, "C");
	}

	@Test
	public void orderPracticeChecksAndSavesAnAnswer() throws Exception {
		ChapterListActivity list = section(main, R.id.btn_order);
		assertEquals("集合(3/3)", text(row(list, "集合")));
		ExerciseActivity ex = open(list, button(row(list, "集合"), R.drawable.button_practice), ExerciseActivity.class);
		assertEquals("顺序练习-集合", ex.getTitle());
		// Order practice numbers its questions from 1 but starts with question 3; webView5 holds
		// option D's text.
		assertTrue(page(ex, R.id.webView1).contains("1、题目3"));
		assertTrue(page(ex, R.id.webView5).contains("选项D"));
		assertEquals("D", ((TextView) ex.findViewById(R.id.optionSymbolText4)).getText());

		ex.findViewById(R.id.checkBtn).performClick();
		assertEquals("请先点选选项", message());
		choose(ex, 1);
		assertEquals(R.drawable.exercise_option_s, option(ex, 1));
		ex.findViewById(R.id.checkBtn).performClick();
		// Question 3's answer is C, so after the check A is marked wrong, C right and B untouched.
		assertEquals(R.drawable.exercise_option_f, option(ex, 1));
		assertEquals(R.drawable.exercise_option_t, option(ex, 3));
		assertEquals(R.drawable.exercise_option_n, option(ex, 2));
		assertTrue(page(ex, R.id.webView6).contains("解析3"));
		ex.findViewById(R.id.mistakeBtn).performClick();
		assertEquals("添加成功", message());
		assertEquals(1, DBEntity.GetMistakeQuestionCount(ex, 111));
		Question saved = DBEntity.getLastPractice(ex, 1).QuestionList.get(0);
		assertEquals("A", saved.UserAnswer);
		assertTrue(saved.Done);

		// The timer counts up once a second.
		TextView time = (TextView) ex.findViewById(R.id.timeView);
		// The timer counts up; the loop waits up to 5 s for the first second to pass.
		for (int i = 0; i < 100 && time.getText().equals("00:00:00"); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("00:00:01", time.getText());
		// Leaving stops it.
		ex.onDestroy();
		idle();
		int seconds = ex.currentPractice.Time;
		Thread.sleep(1500);
		idle();
		assertEquals(seconds, ex.currentPractice.Time);
	}

	@Test
	public void randomPracticeHoldsTheSection() {
		ExerciseActivity ex = practice(main, R.id.btn_rdm);
		assertEquals("随机练习-集合", ex.getTitle());
		// Random practice keeps all three questions of the section under practice type 2.
		assertEquals(3, DBEntity.getLastPractice(ex, 2).QuestionList.size());
	}

	@Test
	public void navigationAndMistakeRules() {
		AppSetting.AutoAddMistake = true;
		ExerciseActivity ex = practice(main, R.id.btn_order);
		ex.findViewById(R.id.forwordBtn).performClick();
		assertEquals("已经到达第一题", message());
		ex.findViewById(R.id.mistakeBtn).performClick();
		// With auto-add on, the manual mistake button only reports that mistakes are added
		// automatically.
		assertEquals("已开启自动收藏错题", message());
		choose(ex, 3);
		ex.findViewById(R.id.checkBtn).performClick();
		// A second check on a checked question is refused, and the right answer added no mistake.
		ex.findViewById(R.id.checkBtn).performClick();
		assertEquals("此题已完成", message());
		assertEquals(0, DBEntity.GetMistakeQuestionCount(ex, 111));
		ex.findViewById(R.id.nextBtn).performClick();
		choose(ex, 4);
		ex.findViewById(R.id.checkBtn).performClick();
		// Choosing D for question 2, whose answer is A, makes a mistake that auto-add stores at
		// once.
		assertEquals(1, DBEntity.GetMistakeQuestionCount(ex, 111));
		ex.findViewById(R.id.nextBtn).performClick();
		ex.findViewById(R.id.nextBtn).performClick();
		assertEquals("已经到达最后一题", message());
		ex.findViewById(R.id.forwordBtn).performClick();
		// From the end, one step back shows the second question, which is question 2.
		assertTrue(page(ex, R.id.webView1).contains("2、题目2"));

		AppSetting.AutoAddMistake = false;
		ex.findViewById(R.id.forwordBtn).performClick();
		ex.findViewById(R.id.mistakeBtn).performClick();
		// With auto-add off, the first question was answered right and so cannot be added.
		assertEquals("只能添加做错的题目", message());
	}

	@Test
	public void gridShowsStatesAndJumps() {
		ExerciseActivity ex = practice(main, R.id.btn_order);
		choose(ex, 3);
		ex.findViewById(R.id.checkBtn).performClick();
		ex.findViewById(R.id.nextBtn).performClick();
		choose(ex, 2);
		ex.findViewById(R.id.checkBtn).performClick();
		ex.findViewById(R.id.nextBtn).performClick();
		choose(ex, 1);

		ex.findViewById(R.id.indexBtn).performClick();
		IntentForResult forResult = shadowOf(ex).getNextStartedActivityForResult();
		DialogActivity grid = Robolectric.buildActivity(DialogActivity.class, forResult.intent).setup().get();
		TableRow buttons = (TableRow) ((TableLayout) grid.findViewById(R.id.tableLayout)).getChildAt(0);
		// There is one button per question: right, wrong, then the current one chosen but not
		// checked.
		assertEquals(3, buttons.getChildCount());
		assertEquals(R.drawable.exercise_list_3, drawable(buttons.getChildAt(0).getBackground()));
		assertEquals(R.drawable.exercise_list_4, drawable(buttons.getChildAt(1).getBackground()));
		assertEquals(R.drawable.exercise_list_2_s, drawable(buttons.getChildAt(2).getBackground()));
		buttons.getChildAt(0).performClick();
		assertEquals(1, shadowOf(grid).getResultCode());
		// The grid reports the chosen index through its result; feeding that back jumps to the
		// first question, which still shows its right marker.
		shadowOf(ex).receiveResult(forResult.intent, 1, shadowOf(grid).getResultIntent());
		assertTrue(page(ex, R.id.webView1).contains("1、题目3"));
		assertEquals(R.drawable.exercise_option_t, option(ex, 3));
	}

	@Test
	public void resumeShowsTheSavedAnswer() {
		ExerciseActivity ex = practice(main, R.id.btn_order);
		choose(ex, 2);

		main.findViewById(R.id.btn_order).performClick();
		assertEquals("继续未完成的顺序练习-集合？", message());
		// The negative button runs MainActivity's resume branch, which restores the saved choice
		// of option 2.
		press(AlertDialog.BUTTON_NEGATIVE);
		ExerciseActivity resumed = started(main, ExerciseActivity.class);
		assertEquals("顺序练习-集合", resumed.getTitle());
		assertTrue(page(resumed, R.id.webView1).contains("1、题目3"));
		assertEquals(R.drawable.exercise_option_s, option(resumed, 2));

		main.findViewById(R.id.btn_order).performClick();
		// The positive button declines the offer and opens a fresh chapter list.
		press(AlertDialog.BUTTON_POSITIVE);
		started(main, ChapterListActivity.class);
	}

	@Test
	public void autoNextSavesTheCheckedQuestion() {
		AppSetting.AutoNext = true;
		ExerciseActivity ex = practice(main, R.id.btn_order);
		choose(ex, 3);
		ex.findViewById(R.id.checkBtn).performClick();
		// AutoNext moves on right after the check and the practice is saved: question 1 holds C
		// and is done, while question 2 holds an empty answer and is not done.
		assertTrue(page(ex, R.id.webView1).contains("2、题目2"));
		List<Question> saved = DBEntity.getLastPractice(ex, 1).QuestionList;
		assertEquals("C", saved.get(0).UserAnswer);
		assertTrue(saved.get(0).Done);
		assertEquals("", saved.get(1).UserAnswer);
		assertFalse(saved.get(1).Done);
	}
}
