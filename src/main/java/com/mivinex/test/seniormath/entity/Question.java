/*
 * A question that can be serialized, holding its content, its options and answer, the user's
 * answer and a done flag.
 */
package com.mivinex.test.seniormath.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class Question implements Serializable {

    private static final long serialVersionUID = -1552916575904427775L;

    public int Id;
    public int Course;
    public int Chapter;
    public int Type;
    /**
     * Each Chapter can itself hold question lists, so serializing a question may also write a
     * larger chapter graph.
     */
    public ArrayList<Chapter> ChapterList;
    public int Difficult;
    public ArrayList<QuestionOption> OptionList;
    public String Prompt;
    public String Contents;
    public String Answer;
    public String Analysis;
    public String UserAnswer;
    public boolean Done;
    public int TestId;
    public int MistakeId;
}
