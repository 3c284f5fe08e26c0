package com.mivinex.test.seniormath.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.AppSetting;
import com.mivinex.test.seniormath.entity.Question;

import org.junit.Before;
import org.junit.Test;

import java.util.List;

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
			int right = "ABCD".indexOf(questions.get(i).Answer) + 1;
			choose(ex, i < 2 ? right : right % 4 + 1);
			assertEquals(Math.min(i + 1, 2), ex.questionIndex);
		}
		for (Question saved : DBEntity.getLastPractice(ex, 4).QuestionList)
			assertEquals(1, saved.UserAnswer.length());

		ex.findViewById(R.id.checkBtn).performClick();
		assertEquals("确认交卷？", message());
		press(AlertDialog.BUTTON_NEGATIVE);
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
		assertFalse(box("函数的基本性质").isEnabled());
		assertFalse(box("第二章 基本初等函数(Ⅰ)").isEnabled());
		assertFalse(box("必修2").isEnabled());
		assertTrue(box("函数及其表示").isEnabled());

		box("必修1").setChecked(true);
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
		assertEquals("00:59:59", time.getText());
		ex.currentPractice.Time = 1;
		for (int i = 0; i < 100 && !ex.currentPractice.Done; i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("正确率：0%\n得分：0分", message());
		assertEquals("00:00:00", time.getText());
	}
}
