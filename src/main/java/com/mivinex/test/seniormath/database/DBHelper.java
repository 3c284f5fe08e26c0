/*
 * Creates and versions the app's SQLite file through Android's SQLiteOpenHelper. onCreate runs
 * once when the file does not exist and builds every table, seeding the single settings row.
 * onUpgrade runs when DATABASE_VERSION rises above the stored version and drops all tables before
 * rebuilding, so any stored data is lost.
 */
package com.mivinex.test.seniormath.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DATABSE_NAME = "Mivinex_DB";
	/**
	 * Raising this triggers onUpgrade on existing installs, which wipes all tables.
	 */
	public static final int DATABASE_VERSION = 1;
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}
	public DBHelper(Context ctx) {
		super(ctx, DATABSE_NAME, null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Question and QuestionOption ids are plain primary keys, not autoincrement, so callers
		// supply them, as addQuestion does with q.Id.
		String Sql = "create table Question (Id integer primary key not null," + 
				"Type integer not null, " + 
				"Course integer not null, " +
				"Difficult integer not null, " +
				"Contents text not null, " +
				"Answer text not null, " +
				"Analysis text not null, " +
				"Prompt text not null, " +
				"Chapter integer not null);";
		db.execSQL(Sql);
		Sql = "create table Course (Id integer primary key not null, " + 
				"Name text not null);";
		db.execSQL(Sql);
		Sql = "create table Chapter (Id integer primary key not null, " + 
				"Course integer not null, " +
				"Mid integer not null, " +
				"Type integer not null, " +
				"Name text not null);";
		db.execSQL(Sql);
		// Links a question to each of its chapters; one question may have many rows here.
		Sql = "create table QuestionRelChapter (Id integer primary key autoincrement," +
				"Question integer not null, " +
				"Chapter integer not null);";
		db.execSQL(Sql);
		Sql = "create table QuestionOption (Id integer primary key not null," +
				"Question integer not null, " +
				"Symbol text not null, " +
				"Contents text not null);";
		db.execSQL(Sql);
		Sql = "create table Mistake (Id integer primary key autoincrement," +
				"Question integer not null, " +
				"Answer text not null);";
		db.execSQL(Sql);
		// Five flag columns in one row; the insert below creates that row so readers can always
		// move to a first row.
		Sql = "create table AppSetting (AutoCheck integer, AutoNext integer, AutoAddMistake integer, SoundOn integer, CheckByRandom integer);";
		db.execSQL(Sql);
		Sql = "insert into AppSetting values (0, 0, 0, 0, 0)";
		db.execSQL(Sql);
		// LastDate defaults to local time at insert, and Done to 0.
		Sql = "create table Practice (Id integer primary key autoincrement, Type integer, Name text, LastDate datetime default (datetime('now','localtime')), Time integer, Done int default (0));";
		db.execSQL(Sql);
		Sql = "create table PracticeQuestion (Id integer primary key autoincrement, Practice integer, Question integer, Answer text, Done integer);";
		db.execSQL(Sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No table declares foreign keys, so drop order does not matter; onCreate then rebuilds
		// the full schema.
		db.execSQL("DROP TABLE IF EXISTS Question");
		db.execSQL("DROP TABLE IF EXISTS Course");
		db.execSQL("DROP TABLE IF EXISTS Chapter");
		db.execSQL("DROP TABLE IF EXISTS QuestionRelChapter");
		db.execSQL("DROP TABLE IF EXISTS QuestionOption");
		db.execSQL("DROP TABLE IF EXISTS Mistake");
		db.execSQL("DROP TABLE IF EXISTS AppSetting");
		db.execSQL("DROP TABLE IF EXISTS Practice");
		db.execSQL("DROP TABLE IF EXISTS PracticeQuestion");
		onCreate(db);
	}

}
