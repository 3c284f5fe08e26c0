/*
 * Drives downloading end to end against a local HTTP question-bank stub. Each test starts the stub
 * on a free port and routes plain HTTP through it with the JVM proxy properties. It then opens the
 * download chapter list from the main menu and expands 必修1. Downloads run on the activity's own
 * thread, so the helper clicks start, joins that thread and drains the main looper before any
 * assertion. The cases cover a section with an image, a whole chapter, stub and network failures,
 * and leaving during a download.
 */
package com.mivinex.test.seniormath.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.database.DBEntity;
import com.mivinex.test.seniormath.entity.Question;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import questionbank.QuestionBankServer;

/** Downloading from the question bank stub, which the JVM's proxy settings point the app's URL at. */
public class DownloadTest extends AppTest {
	HttpServer server;
	MainActivity main;
	ChapterListActivity list;

	@Before
	public void serverAndList() throws Exception {
		// Port 0 lets the system pick a free port; the proxy settings then send the app's requests
		// there whatever host its URL names.
		server = QuestionBankServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		main = main();
		list = open(main, main.findViewById(R.id.btn_download), ChapterListActivity.class);
		button(row(list, "必修1"), R.drawable.button_childchapter).performClick();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private DownloadActivity download(DownloadActivity activity) throws Exception {
		activity.findViewById(R.id.button1).performClick();
		// The thread field is read after the click has started the loader; join accepts null and
		// then runs the UI updates the loader posted.
		join(activity.thread);
		return activity;
	}

	private static String status(DownloadActivity activity) {
		return ((TextView) activity.findViewById(R.id.textView2)).getText().toString();
	}

	private static Question stored(DownloadActivity activity, int chapter, int id) {
		for (Question q : DBEntity.GetQuestionList(activity, chapter, false))
			if (q.Id == id)
				return q;
		throw new AssertionError(id);
	}

	@Test
	public void downloadASectionWithItsImagesThenDeleteIt() throws Exception {
		assertEquals("下载习题章节选择", list.getTitle());
		button(row(list, "第一章"), R.drawable.button_childchapter).performClick();
		DownloadActivity d = download(open(list, button(row(list, "集合"), R.drawable.button_download), DownloadActivity.class));
		assertEquals("下载完成", status(d));
		assertEquals(100, ((ProgressBar) d.findViewById(R.id.progressBar1)).getProgress());
		// Section 集合 is chapter 111; the stub serves three questions for it, and question 1003
		// carries one image.
		assertEquals(3, DBEntity.GetQuestionCount(d, 111));
		Question q = stored(d, 111, 1003);
		assertEquals("C", q.Answer);
		assertEquals("A∪B", q.OptionList.get(0).Contents);
		File folder = new File(d.getExternalFilesDir("questionImage"), "1003");
		File[] images = folder.listFiles();
		assertEquals(1, images.length);
		// The question HTML is rewritten to point at the local copy, which sits in a folder named
		// after the question id and matches the stub's file byte for byte.
		assertTrue(q.Contents.contains("<img src=\"file://" + images[0].getPath() + "\""));
		assertArrayEquals(Files.readAllBytes(new File("stubs/questionbank/images/venn.png").toPath()),
				Files.readAllBytes(images[0].toPath()));

		Button start = (Button) d.findViewById(R.id.button1);
		assertEquals("开始练习", start.getText());
		assertEquals("顺序练习-集合", open(d, start, ExerciseActivity.class).getTitle());

		// The section now offers delete: questions and images go, and the row offers download again.
		list.onStart();
		assertEquals("集合(3/3)", text(row(list, "集合")));
		button(row(list, "集合"), R.drawable.button_delete).performClick();
		assertEquals("确认删除此章节习题？", message());
		// BUTTON_NEGATIVE is the confirming button of these dialogs; deletion removes both the
		// stored questions and the image folder.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, DBEntity.GetQuestionCount(d, 111));
		assertFalse(folder.exists());
		assertNotNull(button(row(list, "集合"), R.drawable.button_download));
	}

	@Test
	public void aChapterDownloadsEachSectionWithoutQuestions() throws Exception {
		// Storing one question in chapter 113 marks that section as downloaded, so the chapter
		// download skips it: 113 still holds only that question afterwards, while 111 and 112 fill
		// from the stub.
		question(main, 1, 113, "A");
		button(row(list, "第一章"), R.drawable.button_download).performClick();
		assertEquals("确认下载此条目下所有章节习题（不包含已下载章节）？", message());
		press(AlertDialog.BUTTON_NEGATIVE);
		DownloadActivity d = download(started(list, DownloadActivity.class));
		assertEquals("下载完成", status(d));
		assertEquals(3, DBEntity.GetQuestionCount(d, 111));
		assertEquals(2, DBEntity.GetQuestionCount(d, 112));
		assertEquals(1, DBEntity.GetQuestionCount(d, 113));
		String option = stored(d, 112, 1005).OptionList.get(0).Contents;
		// Option images become CSS background URLs under the question's own folder, here 1005.
		assertTrue(option, option.contains("background: url('file://"
				+ new File(d.getExternalFilesDir("questionImage"), "1005").getPath() + "/"));
	}

	@Test
	public void failuresSayWhyAndStoreNothing() throws Exception {
		// Section 函数与方程 is chapter 131, which the stub does not serve, so the first failure is the
		// no-questions one; stopping the server turns the retry into a network failure.
		button(row(list, "第三章"), R.drawable.button_childchapter).performClick();
		View section = button(row(list, "函数与方程"), R.drawable.button_download);
		DownloadActivity d = download(open(list, section, DownloadActivity.class));
		assertTrue(status(d), status(d).startsWith("网络异常或本章节习题正在完善中"));
		assertEquals("重新下载", ((Button) d.findViewById(R.id.button1)).getText());

		server.stop(0);
		d = download(d);
		assertTrue(status(d), status(d).startsWith("网络异常，下载失败"));
		assertEquals("重新下载", ((Button) d.findViewById(R.id.button1)).getText());
		assertEquals(0, DBEntity.GetQuestionCount(d, 131));
	}

	@Test
	public void leavingDuringADownloadStopsItAndKeepsNothing() throws Exception {
		CountDownLatch reached = new CountDownLatch(1);
		CountDownLatch go = new CountDownLatch(1);
		// Replacing the image handler parks the loader inside the request: reached shows it is
		// mid-download, and go lets it finish after the user has left.
		server.createContext("/images/venn.png", exchange -> {
			reached.countDown();
			try {
				go.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			exchange.sendResponseHeaders(200, 1);
			exchange.getResponseBody().write(1);
			exchange.close();
		});
		button(row(list, "第一章"), R.drawable.button_childchapter).performClick();
		DownloadActivity d = open(list, button(row(list, "集合"), R.drawable.button_download), DownloadActivity.class);
		d.findViewById(R.id.button1).performClick();
		assertTrue(reached.await(10, TimeUnit.SECONDS));
		d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(AlertDialog.BUTTON_NEGATIVE);
		// The loader is captured before release so the join waits on that very thread; nothing of
		// section 111 may be stored even though its image request then succeeds.
		Thread loader = d.thread;
		go.countDown();
		join(loader);
		assertTrue(d.isFinishing());
		assertEquals(0, DBEntity.GetQuestionCount(d, 111));
	}
}
