/*
 * Application-wide settings kept in mutable static fields; every caller shares one copy, and unset
 * fields hold Java defaults.
 */
package com.mivinex.test.seniormath.entity;

public class AppSetting {
	public static String ImageFolder;
	public static int Course;
    public static int Mid;
	public static ExerciseType ExerciseType;

	public static boolean AutoCheck;
	public static boolean AutoNext;
	public static boolean TestAutoNext;
	public static boolean AutoAddMistake;
	public static boolean SoundOn;

	/**
	 * Four exercise modes; the static field above uses this type under the same name.
	 */
	public enum ExerciseType {
		Order, Random, Test, Mistake
	};

}
