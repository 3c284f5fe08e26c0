/*
 * Wraps one SQLite database behind fixed SQL for chapters, questions, options, mistakes, practices
 * and app settings. Callers construct it with a Context, call open() before anything else, and
 * close() when done; every query and write goes through the single sqLiteDatabase handle that
 * open() sets. Read methods return raw Cursors, which the caller owns and must close. Most SQL is
 * built by concatenating int arguments into the statement text; only answer strings are bound as
 * parameters.
 */
package com.mivinex.test.seniormath.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mivinex.test.seniormath.entity.AppSetting;

public class DBAdapter {
	/**
	 * Null until open() runs, so any other method called before open() throws a
	 * NullPointerException.
	 */
	SQLiteDatabase sqLiteDatabase;
	private Context context; 
	private DBHelper dataBaseHelper;
	public DBAdapter(Context context)
	{
		this.context=context;
	}
	
	/**
	 * A new DBHelper is made on each call. If getting a writable database throws, it falls back to
	 * a read-only handle and logs the error, so later writes can fail.
	 */
	public void open(){
		dataBaseHelper = new DBHelper(context);
		try {
			sqLiteDatabase = dataBaseHelper.getWritableDatabase();
		} catch (Exception e) {
			sqLiteDatabase = dataBaseHelper.getReadableDatabase();
			Log.i("open-->", e.toString()); 
		}
	}	
	
	public void close(){
		sqLiteDatabase.close();		
	}
	
	public long DBInsert(String table, ContentValues cv){ 
		return sqLiteDatabase.insert(table, null, cv);
	}
	
	/**
	 * Uses the static AppSetting.Mid as the parent filter.
	 */
	public Cursor getChapterList(int course){
		return getChapterList(course, AppSetting.Mid);
	}
	
	/**
	 * Column Id is aliased to _id because Android cursor adapters require that column. The left
	 * join keeps chapters with no questions; their count is null, and FName then appends a fixed
	 * text instead of the count.
	 */
	public Cursor getChapterList(int course, int mid){
		String sql = "select t1.Id _id, t1.*, t2.[count]"
				   + ", (Name || '(' || (case when t2.[count] is null then '点击下载)' else t2.[count] || '道题)' END)) as FName"
				   + " from Chapter t1 left join (select COUNT(*) [count], Chapter from Question group by Chapter) t2 on t1.Id = t2.Chapter"
				   + " where t1.Course = " + course + " and t1.Mid = " + mid;
		
		return sqLiteDatabase.rawQuery(sql, null); 
	}
	
	/**
	 * Each branch passes AppSetting.Course and the given mid onward. A null type behaves like
	 * Order or Random. Mistake counts only mistaken questions. Any other enum value returns null.
	 */
	public Cursor getChapterList(int course, int mid, AppSetting.ExerciseType type){		
		Cursor cursor = null;
		if (type != null){
			switch (type) {
			case Order: 
				cursor = getChapterList(AppSetting.Course, mid);
				break;
			case Random:
				cursor = getChapterList(AppSetting.Course, mid);
				break;
			case Mistake:
				cursor = getChapterListForMistake(AppSetting.Course, mid);
				break;
			default:
				break;
			}
			
		} else {
			cursor = getChapterList(AppSetting.Course, mid);
		}
		
		return cursor;
	}
	
	/**
	 * Same shape as getChapterList, but the counted questions are limited to those listed in
	 * Mistake. A chapter with none shows 0 in FName.
	 */
	public Cursor getChapterListForMistake(int course, int mid){
		String sql = "select t1.Id _id, t1.*, t2.[count]"
				   + ", (Name || '(' || (case when t2.[count] is null then '0' else t2.[count] END) || '道题)') as FName"
				   + " from Chapter t1 left join (select COUNT(*) [count], Chapter from Question where Id in (select question from Mistake) group by Chapter) t2 on t1.Id = t2.Chapter"
				   + " where t1.Course = " + course + " and t1.Mid = " + mid;
		
		return sqLiteDatabase.rawQuery(sql, null); 
	}
	
	public Cursor getChapter(int id){
		String searchSQL = "select * from Chapter where Id = " + id;
		return sqLiteDatabase.rawQuery(searchSQL, null);
	}
	
	/**
	 * Matches questions in the chapter itself and in chapters whose Mid equals it. For example,
	 * chapter 5 also pulls in questions from chapters whose Mid is 5. The result is shuffled when
	 * random is set, otherwise newest Id first.
	 */
	public Cursor getQuestionList(int chapter, boolean random){
		String sql = "select * from Question where Chapter = " + chapter 
				   + " or Chapter in (select Id from Chapter where Mid = "+ chapter + ")"; 
		if (random){ 
			sql = sql + " order by RANDOM()";
		} else {
			sql = sql + " order by Id desc";
		}
		return sqLiteDatabase.rawQuery(sql, null);
	}
	
	/**
	 * The chapters text is pasted inside IN (...), so it must be a comma-separated id list such as
	 * "3,7". The call returns at most 25 rows in random order.
	 */
	public Cursor getQuestionList(String chapters){
		String searchSQL;
		searchSQL = "select * from Question where Chapter in ("+chapters+")" +
				" order by RANDOM() limit 0,25";
		return sqLiteDatabase.rawQuery(searchSQL, null);
	}
	public Cursor getQuestionCount(int chapter){
		final String sql = "select count(*) from Question where Chapter = " + chapter;
		return sqLiteDatabase.rawQuery(sql, null);
	}
	/**
	 * Dependent rows are deleted first because every subquery finds question ids through Question.
	 * Practice is cleared before PracticeQuestion because its subquery reads PracticeQuestion.
	 * Reversing either order would leave orphan rows.
	 */
	public void deleteQuestions(int Chapter){
		String sql = "delete from QuestionOption where Question in (select Id from Question where Chapter = " + Chapter + ")";
		sqLiteDatabase.execSQL(sql);
		sql = "delete from QuestionRelChapter where Question in (select Id from Question where Chapter = " + Chapter + ")";
		sqLiteDatabase.execSQL(sql);
		sql = "delete from Mistake where Question in (select Id from Question where Chapter = " + Chapter + ")";
		sqLiteDatabase.execSQL(sql);
		sql = "delete from Practice where Id in (select Practice from PracticeQuestion where Question in (select Id from Question where Chapter = " + Chapter + "))";
		sqLiteDatabase.execSQL(sql);
		sql = "delete from PracticeQuestion where Question in (select Id from Question where Chapter = " + Chapter + ")";
		sqLiteDatabase.execSQL(sql);
		sql = "delete from Question where Chapter = " + Chapter;
		sqLiteDatabase.execSQL(sql);
	}
	
	public Cursor getQuestionOptionList(int question){
		String searchSQL = "select * from QuestionOption where Question = " + question;
		return sqLiteDatabase.rawQuery(searchSQL, null); 
	}
	
	public void addQuestion(int Id, int Type, int Course, int Difficult, 
			String Contents, String Answer, String Analysis, String Prompt, int Chapter){
		final ContentValues values = new ContentValues();
		values.put("Id", Id);
		values.put("Type", Type);
		values.put("Course", Course);
		values.put("Difficult", Difficult);
		values.put("Contents", Contents);
		values.put("Answer", Answer);
		values.put("Analysis", Analysis);
		values.put("Prompt", Prompt);
		values.put("Chapter", Chapter);
		DBInsert("Question", values);
	}
	public void addQuestionOption(int Id, int Question, String Symbol, String Contents){
		final ContentValues values = new ContentValues();
		values.put("Id", Id);
		values.put("Question", Question);
		values.put("Symbol", Symbol);
		values.put("Contents", Contents);
		DBInsert("QuestionOption", values);
	}
	public void addQuestionRelChapter(int Question, int Chapter){
		String sql = "insert into QuestionRelChapter (Question, Chapter) values ("+Question+", "+Chapter+")";
		sqLiteDatabase.execSQL(sql);
	}
	
	public void clearQuestion(){
		String sql = "delete from Question";
		sqLiteDatabase.execSQL(sql);
		sql  = "delete from QuestionRelChapter";
		sqLiteDatabase.execSQL(sql);
		sql  = "delete from QuestionOption";
		sqLiteDatabase.execSQL(sql);
	}
	
	public Cursor getAppSetting(){
		String sql = "select * from AppSetting";
		return sqLiteDatabase.rawQuery(sql, null);
	}
	
	/**
	 * The update has no where clause, so it changes every AppSetting row.
	 */
	public void updateAppSetting(int AutoCheck, int AutoNext, int AutoAddMistake, int SoundOn,
			int CheckByRandom){
		String sql = "update AppSetting set AutoCheck = " + AutoCheck 
				+ ", AutoNext = " + AutoNext 
				+ ", AutoAddMistake = " + AutoAddMistake
				+ ", SoundOn = " + SoundOn
				+ ", CheckByRandom = " + CheckByRandom;
		sqLiteDatabase.execSQL(sql); 
	}
	
	public Cursor getQuestion(int id){
		String searchSQL = "select * from Question where Id = " + id;
		return sqLiteDatabase.rawQuery(searchSQL, null);
	}
	
	public Cursor getMistake(int Question){
		String searchSQL = "select * from Mistake where Question = " + Question;
		return sqLiteDatabase.rawQuery(searchSQL, null);
	}
	
	public void addMistake(int Question, String Answer){
		final ContentValues values = new ContentValues();
		values.put("Question", Question);
		values.put("Answer", Answer);
		DBInsert("Mistake", values);
	}
	
	/**
	 * Answer is bound as a parameter. String.valueOf turns a null answer into the text "null".
	 */
	public void updateMistake(int Question, String Answer){
		String sql = "update Mistake set Answer = ? where Question = " + Question;
		sqLiteDatabase.execSQL(sql, new Object[] { String.valueOf(Answer) });
	}
	
	/**
	 * The inner join keeps only questions that have a Mistake row. MistakeId is the key
	 * removeMistake expects.
	 */
	public Cursor getMistakeQuestionList(int chapter){
		String searchSQL = "select t1.*,t2.Answer UserAnswer,t2.Id MistakeId from Question t1 inner join Mistake t2 on t1.Id = t2.Question where t1.Chapter = " + chapter;
		return sqLiteDatabase.rawQuery(searchSQL, null);
	}
	
	public Cursor getMistakeQuestionCount(int chapter){
		
		String sql = "select count(*) from Question t1 inner join Mistake t2 on t1.Id = t2.Question where t1.Chapter = " + chapter;
		return sqLiteDatabase.rawQuery(sql, null);
	}
	
	public void removeMistake (int id){
		String sql = "delete from Mistake where Id = " + id;
		sqLiteDatabase.execSQL(sql);
	}
	
	/**
	 * Returns the new row id from SQLiteDatabase.insert narrowed to int, or -1 if the insert
	 * failed.
	 */
	public int addPractice(int Type, String Name, int Time){
		final ContentValues values = new ContentValues();
		values.put("Type", Type);
		values.put("Name", Name); 
		values.put("Time", Time); 
		return (int) DBInsert("Practice", values);
	}
	/**
	 * Stamps LastDate with the device's local time in SQLite datetime format.
	 */
	public void updatePractice(int id, int Time, int done){
		String sql = "update Practice set LastDate = datetime('now','localtime'), Time = " + Time + ", Done = " + done + " where Id = " + id;
		sqLiteDatabase.execSQL(sql);
	}
	/**
	 * Returns at most one row: the newest Practice of that type with Done = 0.
	 */
	public Cursor getLastPractice(int type){
		String sql = "select * from Practice where Type = " + type + " and Done = 0 order by id desc limit 0,1";
		return sqLiteDatabase.rawQuery(sql, null);
	}
	public int addPracticeQuestion(int Practice, int Question, String Answer, int Done){
		final ContentValues values = new ContentValues();
		values.put("Practice", Practice);
		values.put("Question", Question);
		values.put("Answer", Answer);
		values.put("Done", Done);
		return (int) DBInsert("PracticeQuestion", values);
	}
	public void updatePracticeQuestion(int id, String Answer, int Done){
		String sql = "update PracticeQuestion set Answer = ?, Done = " + Done + " where Id = " + id;
		sqLiteDatabase.execSQL(sql, new Object[] { String.valueOf(Answer) }); 
	}
	/**
	 * The left join keeps practice entries even when the question row is gone; those rows have
	 * null question columns. TestId is the PracticeQuestion id used by updatePracticeQuestion.
	 */
	public Cursor getPracticeQuestionList(int practice){
		String sql = "select t2.*, t1.Answer as UserAnswer, t1.Done as Done, t1.Id as TestId" +
				" from PracticeQuestion t1 left join Question t2 on t1.Question = t2.Id" +
				" where t1.Practice = " + practice + " order by t2.Id desc";
		return sqLiteDatabase.rawQuery(sql, null);  
	}
}
