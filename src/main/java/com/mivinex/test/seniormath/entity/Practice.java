/*
 * A practice session that can be serialized, grouping its questions with a completion flag and a
 * last-used date.
 */
package com.mivinex.test.seniormath.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class Practice implements Serializable {

    private static final long serialVersionUID = -9121813505193910043L;

    public int Id;
    public String Name;
    public int Type;
    public int Time;
    public Date LastDate;
    public boolean Done;
    /**
     * The field is declared as ArrayList rather than List, so this type is fixed for
     * serialization.
     */
    public ArrayList<Question> QuestionList;
}
