/*
 * Robolectric tests that drive the app's start screen, its chapter list and its settings screen
 * through real clicks and key events. Each test except launch begins from a fresh main screen via
 * helpers inherited from AppTest, and opens further screens from its buttons. The launcher
 * activity's button labels, the intents each button sends, a walk down and back up the chapter
 * tree, and settings that are saved or discarded are all checked. The static AppSetting flags are
 * state shared across screens, so the settings test resets them before it checks that they are
 * read back.
 */
package com.mivinex.test.seniormath.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.AppSetting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The start (README: mvn -q test -Dtest=StartTest prints the main menu) and the settings. */
public class StartTest extends AppTest {
	@Test
	public void launch() throws Exception {
		// The launch intent resolves the launcher activity from the manifest rather than naming a
		// class, so the test follows whatever the package declares.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.mivinex.test.seniormath");
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		List<String> labels = new ArrayList<String>();
		// The walk is depth-first, so labels arrive in layout order, and the assertion compares
		// the whole list as one string.
		labels(activity.getWindow().getDecorView(), labels);
		System.out.println(activity.getTitle());
		System.out.println(labels);
		assertEquals("[顺序练习, 随机练习, 模拟考试, 错题库, 下载习题, 设置]", labels.toString());

		// The chapter tree is filled on the first run, three levels deep, and a second start keeps it.
		main();
		assertEquals(5, DBEntity.getChapterList(activity, 1, 0).size());
		assertEquals(3, DBEntity.getWholeChapterList(activity, 1, 1).get(0).childList.size());
	}

	/**
	 * CheckBox is itself a Button subclass, so any check box in the tree would add its text here
	 * too.
	 */
	private void labels(View view, List<String> labels) {
		if (view instanceof Button)
			labels.add(((Button) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				labels(((ViewGroup) view).getChildAt(i), labels);
	}

	@Test
	public void eachButtonOpensItsScreen() {
		MainActivity main = main();
		// Each row holds the button id, the expected activity class, the expected "Type" extra and
		// the expected "ExerciseType" extra. A null means the extra must be absent, because
		// getStringExtra then returns null.
		Object[][] buttons = { { R.id.btn_order, ChapterListActivity.class, "exercise", "Order" },
				{ R.id.btn_rdm, ChapterListActivity.class, "exercise", "Random" },
				{ R.id.btn_myWAset, ChapterListActivity.class, "exercise", "Mistake" },
				{ R.id.btn_download, ChapterListActivity.class, "download", null },
				{ R.id.btn_test, AutoGenerateActivity.class, null, "Test" },
				{ R.id.btn_option, OptionActivity.class, null, null } };
		for (Object[] b : buttons) {
			main.findViewById((Integer) b[0]).performClick();
			// getNextStartedActivity consumes the intent, so each click is checked against its own
			// intent. A click that started nothing yields null and fails on getComponent.
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) b[1]).getName(), intent.getComponent().getClassName());
			assertEquals(b[2], intent.getStringExtra("Type"));
			assertEquals(b[3], intent.getStringExtra("ExerciseType"));
		}
	}

	@Test
	public void chapterListWalksTheTree() {
		MainActivity main = main();
		ChapterListActivity list = open(main, main.findViewById(R.id.btn_order), ChapterListActivity.class);
		assertEquals("顺序练习章节选择", list.getTitle());
		assertEquals("必修1", text(row(list, "必修1")));
		row(list, "必修5");
		button(row(list, "必修1"), R.drawable.button_childchapter).performClick();
		assertEquals("第一章 集合与函数概念", text(row(list, "第一章")));
		// A tap on a name opens the level too; sections without questions offer a download.
		row(list, "第一章").getChildAt(0).performClick();
		assertEquals("集合(0/0)", text(row(list, "集合")));
		assertTrue(button(row(list, "集合"), R.drawable.button_download) != null);
		list.findViewById(R.id.btn_backchapter).performClick();
		row(list, "第二章");
		// The back key climbs one level just as the back-chapter button does. Only at the top
		// level does that button finish the activity.
		list.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		row(list, "必修1");
		assertFalse(list.isFinishing());
		list.findViewById(R.id.btn_backchapter).performClick();
		assertTrue(list.isFinishing());
	}

	@Test
	public void settingsAreSavedAndReadBack() {
		MainActivity main = main();
		OptionActivity option = open(main, main.findViewById(R.id.btn_option), OptionActivity.class);
		assertFalse(((CheckBox) option.findViewById(R.id.opt_autoNext)).isChecked());
		((CheckBox) option.findViewById(R.id.opt_autoNext)).setChecked(true);
		((CheckBox) option.findViewById(R.id.opt_testAutoNext)).setChecked(true);
		option.findViewById(R.id.btn_saveoption).performClick();
		assertTrue(option.isFinishing());

		// Clearing the static flags means the next assertion can pass only if starting the main
		// screen reloads them from storage.
		AppSetting.AutoNext = false;
		AppSetting.TestAutoNext = false;
		main = main();
		assertTrue(AppSetting.AutoNext && AppSetting.TestAutoNext && !AppSetting.AutoAddMistake);

		// Quit leaves the stored values as they were.
		option = open(main, main.findViewById(R.id.btn_option), OptionActivity.class);
		assertTrue(((CheckBox) option.findViewById(R.id.opt_testAutoNext)).isChecked());
		((CheckBox) option.findViewById(R.id.opt_autoNext)).setChecked(false);
		((CheckBox) option.findViewById(R.id.opt_autoAddMistake)).setChecked(true);
		// Quit must discard both unsaved edits, so after the reload AutoNext is still true and
		// AutoAddMistake is still false.
		option.findViewById(R.id.btn_quitoption).performClick();
		main();
		assertTrue(AppSetting.AutoNext && !AppSetting.AutoAddMistake);
	}
}
