/*
 * Static helpers that map rows from the app's SQLite store to and from entity objects: settings,
 * questions with their options, mistakes, chapter trees and practice sessions. Each method builds
 * its own DBAdapter, opens it, reads a Cursor by column position or name into plain objects, and
 * closes the adapter before returning, so no connection is shared between calls. Question loaders
 * call GetQuestionOptionList once per row, which opens a second adapter while the first is still
 * open. AppSetting acts as shared static state: GetAppSetting fills it and SaveAppSetting writes
 * it back.
 */
package com.mivinex.test.seniormath.database;

import android.content.Context;
import android.database.Cursor;

import com.mivinex.test.seniormath.entity.AppSetting;
import com.mivinex.test.seniormath.entity.Chapter;
import com.mivinex.test.seniormath.entity.Practice;
import com.mivinex.test.seniormath.entity.Question;
import com.mivinex.test.seniormath.entity.QuestionOption;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class DBEntity {

	/// 获取app设置
	public static void GetAppSetting(Context ctx) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor c = db.getAppSetting();
		// Only the first row is read; the table is seeded with one row when created, and its five
		// columns map by position to the flags, where 1 means true and any other value false.
		c.moveToNext();
		AppSetting.AutoCheck = c.getInt(0) == 1;
		AppSetting.AutoNext = c.getInt(1) == 1;
		AppSetting.AutoAddMistake = c.getInt(2) == 1;
		AppSetting.SoundOn = c.getInt(3) == 1;
		AppSetting.TestAutoNext = c.getInt(4) == 1;
		c.close();
		db.close();
	}
	/// 保存app设置
	public static void SaveAppSetting(Context ctx) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		// Flags are written back as 1 or 0 in the same column order GetAppSetting reads them.
		db.updateAppSetting(AppSetting.AutoCheck ? 1 : 0,
				AppSetting.AutoNext ? 1 : 0, 
				AppSetting.AutoAddMistake ? 1 : 0, 
				AppSetting.SoundOn ? 1 : 0, 
				AppSetting.TestAutoNext ? 1 : 0);
		db.close();
	}
	/// 获取题库
	public static ArrayList<Question> GetQuestionList(Context ctx, int chapter, boolean random) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor c = db.getQuestionList(chapter, random);
		ArrayList<Question> result = new ArrayList<Question>();
		// Columns 0 to 7 are read by position, so the adapter's query must keep that order; a
		// chapter with no questions yields an empty list.
		while(c.moveToNext()) {
			Question q = new Question();
			q.Id = c.getInt(0);
			q.Type = c.getInt(1);
			q.Course = c.getInt(2);
			q.Difficult = c.getInt(3);
			q.Contents = c.getString(4);
			q.Answer = c.getString(5);
			q.Analysis = c.getString(6);
			q.Chapter = c.getInt(7);
			// Options are loaded with a separate adapter and query per question, so N questions
			// cost N+1 queries.
			q.OptionList = GetQuestionOptionList(ctx, q.Id);
			
			result.add(q);
		}
		c.close();
		db.close();
		return result;
	}
	/// 获取题库
	public static ArrayList<Question> GetQuestionList(Context ctx, String chapterIds) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		// Same row mapping as the other overload, but the question set comes from the chapterIds
		// string passed straight to the adapter.
		Cursor c = db.getQuestionList(chapterIds);
		ArrayList<Question> result = new ArrayList<Question>();
		while(c.moveToNext()) {
			Question q = new Question();
			q.Id = c.getInt(0);
			q.Type = c.getInt(1);
			q.Course = c.getInt(2);
			q.Difficult = c.getInt(3);
			q.Contents = c.getString(4);
			q.Answer = c.getString(5);
			q.Analysis = c.getString(6);
			q.Chapter = c.getInt(7);
			q.OptionList = GetQuestionOptionList(ctx, q.Id);
			
			result.add(q);
		}
		db.close();
		return result;
	}
	/// 获取题库数量
	public static int GetQuestionCount(Context ctx, int chapter) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor c = db.getQuestionCount(chapter);
		// The count is the first column of the first row.
		c.moveToNext();
		int result = c.getInt(0);
		db.close();
		return result;
	}
	/// 获取选项
	public static ArrayList<QuestionOption> GetQuestionOptionList(Context ctx, int question) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor c = db.getQuestionOptionList(question);
		ArrayList<QuestionOption> result = new ArrayList<QuestionOption>();
		// Options keep the order the adapter's query returns; a question with no options gives an
		// empty list.
		while(c.moveToNext()) {
			QuestionOption o = new QuestionOption();
			o.Id = c.getInt(0);
			o.Question = c.getInt(1);
			o.Symbol = c.getString(2);
			o.Contents = c.getString(3);
			
			result.add(o);
		}
		c.close();
		db.close();
		return result;
	}
	/// 删除题库
	public static void deleteQuestions(Context ctx, int chapter) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		// Question ids must be read before the rows are deleted, because each id names an image
		// folder under AppSetting.ImageFolder, for example id 42 gives ImageFolder/42.
		Cursor q = db.getQuestionList(chapter, false);
		while(q.moveToNext()) {
			int id = q.getInt(0);
			// 删除图片文件夹
			String folder = AppSetting.ImageFolder + "/" + id;
			if(new File(folder).exists())
				deleteFile(new File(folder));
		}
		
		db.deleteQuestions(chapter);
		db.close();
	}
	///是否存在题目
	public static boolean existQuestion(Context ctx, int id) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor cs = db.getQuestion(id);
		// A fresh Cursor sits before its first row, and isAfterLast is true there only when the
		// result is empty, so this is true exactly when a row exists.
		boolean result = !cs.isAfterLast();
		db.close();
		return result;
	}
	/// 添加题干选项
	public static void addQuestion(Context ctx, Question q) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		db.addQuestion(q.Id, q.Type, q.Course, q.Difficult, 
				q.Contents, q.Answer, q.Analysis, q.Prompt, q.Chapter);
		for(QuestionOption o : q.OptionList) {
			db.addQuestionOption(o.Id, o.Question, o.Symbol, o.Contents);
		}
		for(Chapter c : q.ChapterList) {
			db.addQuestionRelChapter(q.Id, c.Id);
		}
		db.close();
	}
	///添加错题
	public static void addMistake(Context ctx, Question q) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor cur = db.getMistake(q.Id);
		// An empty result means no mistake is stored for this question yet, so one is added;
		// otherwise the stored user answer is replaced, so repeated calls for the same question
		// update instead of inserting again.
		if(cur.isAfterLast()) {
			db.addMistake(q.Id, q.UserAnswer);
		} else {
			db.updateMistake(q.Id, q.UserAnswer);
		}
		db.close();
	}
	/// 获取错误题目
	public static ArrayList<Question> GetMistakeQuestionList(Context ctx, int chapter) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor c = db.getMistakeQuestionList(chapter);
		ArrayList<Question> result = new ArrayList<Question>();
		while(c.moveToNext()) {
			Question q = new Question();
			q.Id = c.getInt(0);
			q.Type = c.getInt(1);
			q.Course = c.getInt(2);
			q.Difficult = c.getInt(3);
			q.Contents = c.getString(4);
			q.Answer = c.getString(5);
			q.Analysis = c.getString(6);
			q.Chapter = c.getInt(7);
			// UserAnswer and MistakeId are looked up by name, so the adapter's query must alias
			// those columns.
			q.UserAnswer = c.getString(c.getColumnIndex("UserAnswer"));
			q.MistakeId = c.getInt(c.getColumnIndex("MistakeId"));
			q.OptionList = GetQuestionOptionList(ctx, q.Id);
			
			result.add(q);
		}
		db.close();
		return result;
	}
	/// 获取错误题目数量
	public static int GetMistakeQuestionCount(Context ctx, int chapter) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor c = db.getMistakeQuestionCount(chapter);
		c.moveToNext();
		int result = c.getInt(0);
		db.close();
		return result;
	}
	/// 移除错题
	public static void removeMistake(Context ctx, int id) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		db.removeMistake(id);
		db.close();
	}
	///移除章节下面全部题目
	public static void removeQuestions(Context ctx, int id) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		db.deleteQuestions(id);
		db.close();
	}
	/// 获取下级章节
	public static ArrayList<Chapter> getChapterList(Context ctx, int course, int mid) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor c = db.getChapterList(course, mid);
		ArrayList<Chapter> result = new ArrayList<Chapter>();
		while(c.moveToNext()) {
			Chapter t = new Chapter();
			// Columns are found by name here, unlike the positional reads in the question loaders.
			t.Id = c.getInt(c.getColumnIndex("Id"));
			t.Course = c.getInt(c.getColumnIndex("Course"));
			t.Mid = c.getInt(c.getColumnIndex("Mid"));
			t.Type = c.getInt(c.getColumnIndex("Type"));
			t.Name = c.getString(c.getColumnIndex("Name"));
			// A second query on the same adapter, with this chapter's Id as mid, only decides
			// HasChild; childList is not filled here.
			Cursor child = db.getChapterList(course, t.Id);
			t.HasChild = child.getCount() > 0;
			child.close();
			result.add(t);
		}
		db.close();
		return result;
	}
	/// 获取整个结构章节
	public static ArrayList<Chapter> getWholeChapterList(Context ctx, int course, int mid) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor c = db.getChapterList(course, mid);
		ArrayList<Chapter> result = new ArrayList<Chapter>();
		while(c.moveToNext()) {
			Chapter t = new Chapter();
			t.Id = c.getInt(c.getColumnIndex("Id"));
			t.Course = c.getInt(c.getColumnIndex("Course"));
			t.Mid = c.getInt(c.getColumnIndex("Mid"));
			t.Type = c.getInt(c.getColumnIndex("Type"));
			t.Name = c.getString(c.getColumnIndex("Name"));
			// Recurses depth-first with this chapter's Id as mid, each level opening its own
			// adapter while the caller's stays open; a chapter with no children ends the recursion
			// with an empty list.
			t.childList = getWholeChapterList(ctx, course, t.Id);
			t.HasChild = t.childList.size() > 0;
			result.add(t);
		}
		db.close();
		return result;
	}
	///获取章节
	public static Chapter getChapter(Context ctx, int id) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor cur = db.getChapter(id);
		Chapter result = new Chapter();
		// Returns null instead of an empty Chapter when no row matches id.
		if(cur.moveToNext()) {
			result.Id = cur.getInt(0);
			result.Course = cur.getInt(1);
			result.Mid = cur.getInt(2);
			result.Type = cur.getInt(3);
			result.Name = cur.getString(4);
		} else
			result = null;
		db.close();
		return result;
	}
	//添加练习
	public static int addPractice(Context ctx, int type, String name, int time) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		int result = db.addPractice(type, name, time);
		db.close();
		return result;
	}
	//更新练习
	public static void updatePractice(Context ctx, int id, int time, boolean done) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		// done is stored as 1 or 0, matching the Practice.Done column default of 0.
		db.updatePractice(id, time, done ? 1 : 0);
		db.close();
	}
	//获取最近的练习
	public static Practice getLastPractice(Context ctx, int type) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Practice result = null;
		Cursor cur = db.getLastPractice(type);
		// Only the first row is used; null is returned when there is none.
		if(cur.moveToNext())
		{
			result = new Practice();
			result.Id = cur.getInt(0);
			result.Type = cur.getInt(1);
			result.Name = cur.getString(2);
			// The LastDate text is parsed with the default locale's date-time format; on
			// ParseException the trace is printed and LastDate is left unassigned while the rest
			// still loads.
			DateFormat df = DateFormat.getDateTimeInstance();
			try {
				result.LastDate = df.parse(cur.getString(3));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			result.Time = cur.getInt(4);
			result.Done = cur.getInt(5) == 1;
			
			// 获取题目
			result.QuestionList = GetPracticeQuestionList(ctx, result.Id);
		}
		db.close();
		return result;
	}
	//创建测试题
	public static int addPracticeQuestion(Context ctx, int practice, int question, String userAnswer, boolean done) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		// done becomes 1 or 0, and the adapter's int result is returned unchanged.
		int result = db.addPracticeQuestion(practice, question, userAnswer, done ? 1 : 0);
		db.close();
		return result;
	}
	//更新测试题
	public static void updatePracticeQuestion(Context ctx, int id, String userAnswer, boolean done) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		db.updatePracticeQuestion(id, userAnswer, done ? 1 : 0);
		db.close();
	}
	/// 获取练习题库
	public static ArrayList<Question> GetPracticeQuestionList(Context ctx, int practice) {
		DBAdapter db = new DBAdapter(ctx);
		db.open();
		Cursor c = db.getPracticeQuestionList(practice);
		ArrayList<Question> result = new ArrayList<Question>();
		while(c.moveToNext()) {
			Question q = new Question();
			q.Id = c.getInt(0);
			q.Type = c.getInt(1);
			q.Course = c.getInt(2);
			q.Difficult = c.getInt(3);
			q.Contents = c.getString(4);
			q.Answer = c.getString(5);
			q.Analysis = c.getString(6);
			q.Chapter = c.getInt(7);
			q.OptionList = GetQuestionOptionList(ctx, q.Id);
			// Practice rows also carry UserAnswer, Done and TestId by name; q.Id stays the
			// question's id, while TestId comes from a separate column.
			q.UserAnswer = c.getString(c.getColumnIndex("UserAnswer"));
			q.Done = c.getInt(c.getColumnIndex("Done")) == 1;
			q.TestId = c.getInt(c.getColumnIndex("TestId"));
			result.add(q);
		}
		db.close();
		return result;
	}
	///删除目录
	private static void deleteFile(File file) {
		// Children are deleted before their directory because File.delete fails on a non-empty
		// directory; files and empty directories fall straight to the final delete.
		if(file.exists()) {
			if(file.isFile())
				file.delete();
			else if(file.isDirectory()) {
				File files[] = file.listFiles();
				for(int i = 0; i < files.length; ++i)
				{
					deleteFile(files[i]);
				}
			}
			file.delete();
		}
	}
}
