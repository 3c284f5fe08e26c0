/*
 * An answer option that can be serialized; Question stores the owning question's id as an int, not
 * as a reference.
 */
package com.mivinex.test.seniormath.entity;

import java.io.Serializable;

public class QuestionOption implements Serializable{

    private static final long serialVersionUID = -3183030603834876232L;

    public int Id;
    public int Question;
    public String Symbol;
    public String Contents;
}
