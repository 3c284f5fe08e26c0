package com.mivinex.test.seniormath.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.Chapter;
import com.mivinex.test.seniormath.entity.Question;
import com.mivinex.test.seniormath.entity.QuestionOption;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** What the tests share: the main menu, clicks that open screens, dialogs, chapter rows, questions. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Option n (1 to 4) is at index n - 1.
	 */
	static final int[] OPTIONS = { R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4 };

	@Before
	public void quiet() {
		// The app leaves its cursors to the garbage collector; CloseGuard would print a line for each.
		CloseGuard.setReporter((message, allocationSite) -> { });
	}

	static MainActivity main() {
		// setup() runs onCreate, so a fresh test database gets the chapter import.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks the view and starts the activity that the click asked for, which must be of the type. */
	static <T extends Activity> T open(Activity from, View view, Class<T> type) {
		view.performClick();
		// Idling runs the work the click posted to the main looper before the started intent is
		// read.
		idle();
		return started(from, type);
	}

	static <T extends Activity> T started(Activity from, Class<T> type) {
		// This takes the oldest started intent not yet taken. If none was started it is null, and
		// getComponent throws.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The thread may be null. After the join, idling delivers whatever the thread posted to the
	 * UI.
	 */
	static void join(Thread thread) throws InterruptedException {
		if (thread != null)
			thread.join();
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Presses a button of the latest dialog: ActivityHelper.confirm puts 确认 on NEGATIVE. */
	static void press(int button) {
		// Idling lets the dismissal and the listener's posted work finish before the test goes on.
		dialog().getButton(button).performClick();
		idle();
	}

	/** The row of the chapter list whose text starts with the name. */
	static LinearLayout row(Activity list, String name) {
		LinearLayout layout = (LinearLayout) list.findViewById(R.id.chaperlistlayout);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof LinearLayout) {
				LinearLayout row = (LinearLayout) layout.getChildAt(i);
				// Match the start of the text, because row text carries counts such as "集合(3/3)".
				if (((TextView) row.getChildAt(0)).getText().toString().startsWith(name))
					return row;
			}
		throw new AssertionError("no row " + name);
	}

	static String text(LinearLayout row) {
		return ((TextView) row.getChildAt(0)).getText().toString();
	}

	/** The row's button drawn with the drawable, or null. */
	static View button(LinearLayout row, int drawable) {
		// Start at 1 because child 0 is the row's text.
		for (int i = 1; i < row.getChildCount(); i++)
			if (drawable(row.getChildAt(i).getBackground()) == drawable)
				return row.getChildAt(i);
		return null;
	}

	static int drawable(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/** Opens section 集合 (必修1 / 第一章) from the main menu's button. */
	static ChapterListActivity section(MainActivity main, int menuButton) {
		ChapterListActivity list = open(main, main.findViewById(menuButton), ChapterListActivity.class);
		// Each click opens one level, so 必修1 must open before 第一章 has a row.
		button(row(list, "必修1"), R.drawable.button_childchapter).performClick();
		button(row(list, "第一章"), R.drawable.button_childchapter).performClick();
		return list;
	}

	/** Opens the practice of section 集合 from the main menu's button. */
	static ExerciseActivity practice(MainActivity main, int menuButton) {
		ChapterListActivity list = section(main, menuButton);
		return open(list, button(row(list, "集合"), R.drawable.button_practice), ExerciseActivity.class);
	}

	/** The HTML that a WebView of the activity shows. */
	static String page(Activity activity, int webView) {
		return shadowOf((WebView) activity.findViewById(webView)).getLastLoadDataWithBaseURL().data;
	}

	/** Option n's marker (1 to 4): none, chosen, right or wrong. */
	static int option(Activity activity, int n) {
		return drawable(((ImageView) activity.findViewById(OPTIONS[n - 1])).getDrawable());
	}

	static void choose(Activity activity, int n) {
		activity.findViewById(OPTIONS[n - 1]).performClick();
	}

	/** Stores a question with options A to D, as a download does. */
	static void question(Activity ctx, int id, int chapter, String answer) {
		Question q = new Question();
		q.Id = id;
		q.Type = 1;
		q.Course = 1;
		q.Contents = "题目" + id;
		q.Answer = answer;
		q.Analysis = "解析" + id;
		q.Prompt = "";
		q.Chapter = chapter;
		q.OptionList = new ArrayList<QuestionOption>();
		for (String symbol : new String[] { "A", "B", "C", "D" }) {
			QuestionOption o = new QuestionOption();
			// Option ids are the question id times 10 plus the index, so question 1003 gets 10030
			// to 10033.
			o.Id = id * 10 + q.OptionList.size();
			o.Question = id;
			o.Symbol = symbol;
			o.Contents = "选项" + symbol;
			q.OptionList.add(o);
		}
		q.ChapterList = new ArrayList<Chapter>();
		DBEntity.addQuestion(ctx, q);
	}
}
