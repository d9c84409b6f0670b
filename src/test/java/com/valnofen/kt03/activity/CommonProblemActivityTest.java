/*
 * Logs in and opens common problems from the side menu. For each of the seven rows, it reads the
 * row's first child as the question, clicks the row and checks that the detail screen repeats that
 * question. The answers are collected in a set, so a final size of seven shows that every row led
 * to a different answer.
 */
package com.valnofen.kt03.activity;

import com.valnofen.kt03.StandIn;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import static com.valnofen.kt03.R.id.*;
import static org.junit.Assert.*;

/** Common problems and their details, from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class CommonProblemActivityTest extends AccountAndHelp {
    /**
     * Row ids in screen order; each row's first child must be a TextView that holds the question
     * text.
     */
    private static final int[] ROWS = {rl_1_common_problem_one, rl_1_common_problem_two, rl_1_common_problem_three,
            rl_1_common_problem_four, rl_1_common_problem_five, rl_1_common_problem_six, rl_1_common_problem_seven};

    @Test
    public void sevenRowsEachShowTheirQuestionAndAnswer() {
        StandIn.logIn("test", "123456");
        click(openMain(), rl_1_home_menu_common_problem);
        CommonProblemActivity problems = next(CommonProblemActivity.class);
        // A null action bar means the screen shows only the header from its own layout.
        assertNull("the layout's own header only", problems.getActionBar());
        Set<String> answers = new HashSet<>();
        for (int row : ROWS) {
            String question = ((TextView) ((ViewGroup) problems.findViewById(row)).getChildAt(0)).getText().toString();
            click(problems, row);
            CommonProblemDetailActivity detail = next(CommonProblemDetailActivity.class);
            assertEquals(question, text(detail, tv_1_common_problem_detail_question));
            answers.add(text(detail, tv_1_common_problem_detail_answer));
        }
        // A duplicate answer would shrink the set below seven.
        assertEquals(7, answers.size());
    }
}
