/*
 * Shows the question and answer for one common problem, chosen by the index that
 * CommonProblemActivity puts in the intent. onCreate reads the index, binds the views, then
 * initMembers asks UiUtil for a string array and fills the question from element 0 and the answer
 * from element 1. onResume and onPause report the start and end of the page to MobclickAgent.
 */
package com.valnofen.kt03.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.kt03.util.UiUtil;
import com.goyourfly.ln.Ln;
import com.umeng.analytics.MobclickAgent;

public class CommonProblemDetailActivity extends Activity {
    private RelativeLayout mReturnLL;
    private TextView mQuestionText;
    private TextView mAnswerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_1_common_problem_detail);
        // When the extra is absent the index defaults to 0, which is passed to UiUtil as is.
        int index=getIntent().getIntExtra(UiConstant.COMMON_PROBLEM_INDEX,0);
        Ln.d("CommonProblemActivity:index:"+index);
        initView();
        // Has to follow initView, because initMembers writes into the text views that initView
        // looks up.
        initMembers(index);
    }

    private void initView(){
        mReturnLL= (RelativeLayout) findViewById(R.id.rl_1_common_problem_detail_return);
        mQuestionText= (TextView) findViewById(R.id.tv_1_common_problem_detail_question);
        mAnswerText= (TextView) findViewById(R.id.tv_1_common_problem_detail_answer);

        mReturnLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initMembers(int index){
        // Makes the question look bold through its paint, not through a typeface.
        mQuestionText.getPaint().setFakeBoldText(true);
        // Elements 0 and 1 are read, so the returned array needs at least two entries.
        String[] strings= UiUtil.getCommonProblemDetailInformation(index);
        mQuestionText.setText(strings[0]);
        mAnswerText.setText(strings[1]);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The page name here must match the one passed to onPageEnd in onPause, so the visit is
        // tracked as one page.
        MobclickAgent.onPageStart("\u5e38\u89c1\u95ee\u9898\u8be6\u60c5");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("\u5e38\u89c1\u95ee\u9898\u8be6\u60c5");
        MobclickAgent.onPause(this);
    }
}
