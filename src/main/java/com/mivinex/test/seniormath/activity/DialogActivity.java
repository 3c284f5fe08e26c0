/*
 * Shows a grid of numbered buttons for the questions passed in "questionList": five per row across
 * ten rows, so at most the first 50 get a button. Each button's background shows the question's
 * state: answered correctly, answered wrongly, answered but not yet done, or unanswered. An "_s"
 * variant marks the button at "questionIndex". Tapping a button returns its index with result code
 * 1. A touch that no button handles closes the grid without a result.
 */
package com.mivinex.test.seniormath.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;

import com.mivinex.test.seniormath.R;
import com.mivinex.test.seniormath.entity.Question;

import java.util.ArrayList;

public class DialogActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Applied before setContentView so the layout is inflated with the transparent style.
		setTheme(R.style.Transparent);
		setContentView(R.layout.activity_dialog);
		TableLayout tableLayout = this.findViewById(R.id.tableLayout);
		tableLayout.removeAllViews(); 

		Intent intent=getIntent();
		@SuppressWarnings("unchecked")
		ArrayList<Question> questions=(ArrayList<Question>)intent.getExtras().getSerializable("questionList"); 
		int questionIndex=intent.getExtras().getInt("questionIndex");
		int cols=5;
		int rows=10;
		int index=0;
		for(int rowIndex=0;rowIndex<rows;rowIndex++)
		{
			TableRow tableRow=new TableRow(this);
			for(int colIndex=0;colIndex<cols;colIndex++)
			{
				// Past the last question the inner loop stops, so the remaining rows are added
				// empty.
				if(questions.size()<index+1)
					break; 
				Button exerciseList_Btn=new Button(this);
				exerciseList_Btn.setLayoutParams(new LayoutParams((int)getResources().getDimension(R.dimen.width_15_80),(int)getResources().getDimension(R.dimen.width_13_80)));
				exerciseList_Btn.setBackgroundResource(R.drawable.exercise_list_1);
				// Labels are 1-based while tags are 0-based: the first question shows "1" and
				// carries tag 0.
				exerciseList_Btn.setText(index+1+"");
				exerciseList_Btn.setTextColor(Color.rgb(68, 68, 68));
				exerciseList_Btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,(int)getResources().getDimension(R.dimen.width_6_80));
				Question question=questions.get(index);
				exerciseList_Btn.setTag(index);				
				// A done question is correct when UserAnswer equals Answer.
				if (question.Done) {
					if(question.Answer.equals(question.UserAnswer))
					{
						if(index==questionIndex)
							exerciseList_Btn.setBackgroundResource(R.drawable.exercise_list_3_s);
						else
							exerciseList_Btn.setBackgroundResource(R.drawable.exercise_list_3);
					}
					else
					{
						if(index==questionIndex)
							exerciseList_Btn.setBackgroundResource(R.drawable.exercise_list_4_s);
						else
							exerciseList_Btn.setBackgroundResource(R.drawable.exercise_list_4);
					}
				} else {
					// Not done, but a non-empty answer has been entered.
					if (question.UserAnswer != null && !question.UserAnswer.equals("")) {
						if(index==questionIndex)
							exerciseList_Btn.setBackgroundResource(R.drawable.exercise_list_2_s);
						else
							exerciseList_Btn.setBackgroundResource(R.drawable.exercise_list_2);
					} else {
						if(index==questionIndex)
							exerciseList_Btn.setBackgroundResource(R.drawable.exercise_list_1_s);
						else
							exerciseList_Btn.setBackgroundResource(R.drawable.exercise_list_1);
					}
				}
				exerciseList_Btn.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int index=(Integer)v.getTag();
						// Returns the launching intent with "index" added, so the caller gets back
						// its own extras too.
						Intent intent=getIntent();
						intent.putExtra("index", index);
						setResult(1, intent);
						finish();
					}
				});
				tableRow.addView(exerciseList_Btn);
				index++;
			}
			tableLayout.addView(tableRow);
		}
	}

	
	@Override  
	public boolean onTouchEvent(MotionEvent event) { 
		finish();
        return true; 
    }
}
