/*
 * A chapter node that can be serialized and can form a tree through childList, holding that
 * chapter's questions.
 */
package com.mivinex.test.seniormath.entity;

import java.io.Serializable;
import java.util.List;

public class Chapter implements Serializable{

    /**
     * A fixed serial version keeps stored instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -7782857667395273601L;
    public int Id;
    public int Course;
    public int Type;
    public int Mid;
    public String Name;
    public boolean HasChild;
    public List<Chapter> childList;
    public List<Question> questionList;
}
