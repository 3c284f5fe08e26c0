/*
 * Follows mistakes from a practice into the mistake book. Viewing shows each stored wrong choice
 * beside the right one, and deleting shrinks the count. Redoing saves a type 3 practice, and
 * removing the last mistake closes the view.
 */
package com.mivinex.test.seniormath.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBEntity;

import org.junit.Test;

/** The mistake book: mistakes added in a practice are viewed, redone and deleted. */
public class MistakeBookTest extends AppTest {
	@Test
	public void viewRedoAndDeleteMistakes() {
		MainActivity main = main();
		question(main, 1, 111, "B");
		question(main, 2, 111, "A");
		question(main, 3, 111, "C");
		// Order practice shows question 3 (answer C) first and question 2 (answer A) second, so
		// choosing A and then B makes two mistakes, each added by hand.
		ExerciseActivity ex = practice(main, R.id.btn_order);
		choose(ex, 1);
		ex.findViewById(R.id.checkBtn).performClick();
		ex.findViewById(R.id.mistakeBtn).performClick();
		ex.findViewById(R.id.nextBtn).performClick();
		choose(ex, 2);
		ex.findViewById(R.id.checkBtn).performClick();
		ex.findViewById(R.id.mistakeBtn).performClick();

		ChapterListActivity list = section(main, R.id.btn_myWAset);
		assertEquals("错题库章节选择", list.getTitle());
		// Here the row counts mistakes against questions, and a section with no mistakes gets no
		// view button.
		assertEquals("集合(2/3)", text(row(list, "集合")));
		assertNull(button(row(list, "函数及其表示"), R.drawable.button_lookwrong));

		// View: the stored wrong answer and the right one; delete one.
		ExerciseActivity view = open(list, button(row(list, "集合"), R.drawable.button_lookwrong), ExerciseActivity.class);
		assertEquals("错题查看-集合", view.getTitle());
		assertEquals("删错题", ((TextView) view.findViewById(R.id.mistakeText)).getText());
		// The order of the two mistakes is not fixed, so third picks the expected markers: A wrong
		// and C right for question 3, or B wrong and A right for question 2.
		boolean third = page(view, R.id.webView1).contains("题目3");
		assertEquals(R.drawable.exercise_option_f, option(view, third ? 1 : 2));
		assertEquals(R.drawable.exercise_option_t, option(view, third ? 3 : 1));
		view.findViewById(R.id.mistakeBtn).performClick();
		assertEquals("确认删除？", message());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("删除成功", message());
		assertTrue(page(view, R.id.webView1).contains(third ? "题目2" : "题目3"));
		list.onStart();
		assertEquals("集合(1/3)", text(row(list, "集合")));

		// Redo: answered again as a saved practice.
		ExerciseActivity redo = open(list, button(row(list, "集合"), R.drawable.button_practice), ExerciseActivity.class);
		assertEquals("错题重练-集合", redo.getTitle());
		// The redo screen does not preselect the stored wrong choice; choosing the remaining
		// question's right option marks it right, and the saved practice records it as done.
		assertEquals(R.drawable.exercise_option_n, option(redo, third ? 2 : 1));
		choose(redo, third ? 1 : 3);
		redo.findViewById(R.id.checkBtn).performClick();
		assertEquals(R.drawable.exercise_option_t, option(redo, third ? 1 : 3));
		assertTrue(DBEntity.getLastPractice(redo, 3).QuestionList.get(0).Done);

		// Deleting the last mistake leaves the view.
		view = open(list, button(row(list, "集合"), R.drawable.button_lookwrong), ExerciseActivity.class);
		view.findViewById(R.id.mistakeBtn).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("本章节没有收藏错题", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(view.isFinishing());
		list.onStart();
		assertEquals("集合(0/3)", text(row(list, "集合")));
		assertNull(button(row(list, "集合"), R.drawable.button_lookwrong));
	}
}
