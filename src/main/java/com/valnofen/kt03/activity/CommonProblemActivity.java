/*
 * Shows a list of seven help topics plus a back control, and opens CommonProblemDetailActivity for
 * whichever topic is tapped. onCreate inflates the layout, initView looks up the eight
 * RelativeLayout rows, and setListener makes the activity itself the click listener for all of
 * them. Because one listener serves every row, onClick tells them apart by view id and passes the
 * matching COMMON_PROBLEM_* constant as the COMMON_PROBLEM_INDEX extra. initView has to run before
 * setListener, since setListener calls methods on the fields that initView fills.
 */
package com.valnofen.kt03.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.valnofen.kt03.R;
import com.valnofen.kt03.util.UiConstant;

/**
 * Implements OnClickListener itself, so a single onClick handles the back row and all seven topic
 * rows.
 */
public class CommonProblemActivity extends Activity implements View.OnClickListener{
    /**
     * Back row; a tap on it goes through onBackPressed and leaves this screen.
     */
    private RelativeLayout mReturn;
    /**
     * The seven topic rows below are matched by id in onClick, each to one COMMON_PROBLEM_* value,
     * in order one to seven.
     */
    private RelativeLayout mHelpOneRL;
    private RelativeLayout mHelpTwoRL;
    private RelativeLayout mHelpThreeRL;
    private RelativeLayout mHelpFourRL;
    private RelativeLayout mHelpFiveRL;
    private RelativeLayout mHelpSixRL;
    private RelativeLayout mHelpSevenRL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_1_common_problem);
        // The order matters: setListener dereferences these fields, so calling it first would
        // throw a NullPointerException.
        initView();
        setListener();
    }

    /**
     * Each row is found by id and cast to RelativeLayout; a missing id leaves the field null, and
     * a view of another type fails the cast.
     */
    private void initView(){
        mReturn = (RelativeLayout) findViewById(R.id.rl_1_common_problem_return);
        mHelpOneRL = (RelativeLayout) findViewById(R.id.rl_1_common_problem_one);
        mHelpTwoRL = (RelativeLayout) findViewById(R.id.rl_1_common_problem_two);
        mHelpThreeRL = (RelativeLayout) findViewById(R.id.rl_1_common_problem_three);
        mHelpFourRL = (RelativeLayout) findViewById(R.id.rl_1_common_problem_four);
        mHelpFiveRL = (RelativeLayout) findViewById(R.id.rl_1_common_problem_five);
        mHelpSixRL = (RelativeLayout) findViewById(R.id.rl_1_common_problem_six);
        mHelpSevenRL = (RelativeLayout) findViewById(R.id.rl_1_common_problem_seven);
    }

    /**
     * The same listener instance, this activity, goes on every row.
     */
    private void setListener(){
        mReturn.setOnClickListener(this);
        mHelpOneRL.setOnClickListener(this);
        mHelpTwoRL.setOnClickListener(this);
        mHelpThreeRL.setOnClickListener(this);
        mHelpFourRL.setOnClickListener(this);
        mHelpFiveRL.setOnClickListener(this);
        mHelpSixRL.setOnClickListener(this);
        mHelpSevenRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // An id that matches none of the branches falls through, and nothing happens.
        if(v.getId()==R.id.rl_1_common_problem_return){
            onBackPressed();
        }else if(v.getId()==R.id.rl_1_common_problem_one){
            // For example, tapping the third row sends COMMON_PROBLEM_THREE, and the detail screen
            // then shows that entry's question and answer.
            Intent commonProblemDetail=new Intent(this,CommonProblemDetailActivity.class);
            commonProblemDetail.putExtra(UiConstant.COMMON_PROBLEM_INDEX, UiConstant.COMMON_PROBLEM_ONE);
            startActivity(commonProblemDetail);
        }else if(v.getId()==R.id.rl_1_common_problem_two){
            Intent commonProblemDetail=new Intent(this,CommonProblemDetailActivity.class);
            commonProblemDetail.putExtra(UiConstant.COMMON_PROBLEM_INDEX, UiConstant.COMMON_PROBLEM_TWO);
            startActivity(commonProblemDetail);
        }else if(v.getId()==R.id.rl_1_common_problem_three){
            Intent commonProblemDetail=new Intent(this,CommonProblemDetailActivity.class);
            commonProblemDetail.putExtra(UiConstant.COMMON_PROBLEM_INDEX, UiConstant.COMMON_PROBLEM_THREE);
            startActivity(commonProblemDetail);
        }else if(v.getId()==R.id.rl_1_common_problem_four){
            Intent commonProblemDetail=new Intent(this,CommonProblemDetailActivity.class);
            commonProblemDetail.putExtra(UiConstant.COMMON_PROBLEM_INDEX, UiConstant.COMMON_PROBLEM_FOUR);
            startActivity(commonProblemDetail);
        }else if(v.getId()==R.id.rl_1_common_problem_five){
            Intent commonProblemDetail=new Intent(this,CommonProblemDetailActivity.class);
            commonProblemDetail.putExtra(UiConstant.COMMON_PROBLEM_INDEX, UiConstant.COMMON_PROBLEM_FIVE);
            startActivity(commonProblemDetail);
        }else if(v.getId()==R.id.rl_1_common_problem_six){
            Intent commonProblemDetail=new Intent(this,CommonProblemDetailActivity.class);
            commonProblemDetail.putExtra(UiConstant.COMMON_PROBLEM_INDEX, UiConstant.COMMON_PROBLEM_SIX);
            startActivity(commonProblemDetail);
        }else if(v.getId()==R.id.rl_1_common_problem_seven){
            Intent commonProblemDetail=new Intent(this,CommonProblemDetailActivity.class);
            commonProblemDetail.putExtra(UiConstant.COMMON_PROBLEM_INDEX, UiConstant.COMMON_PROBLEM_SEVEN);
            startActivity(commonProblemDetail);
        }
    }
}
