/*
 * One-time guide screen that a user leaves only through its button. The tap records "guide"
 * through SPManager.setIsGuide, starts MainActivity with a fade, and finishes this activity so
 * that it is not left on the back stack. Back presses are swallowed.
 */
package com.valnofen.kt03.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.codelibrary.db.SPManager;

public class GuideActivity extends Activity {
    private Button mUnderstand;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be called before setContentView, otherwise Android throws when the window feature
        // is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.content_dialog);

        mUnderstand = (Button) findViewById(R.id.btn_understand);
        mUnderstand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the guide flag before navigating, so it is saved even though this screen
                // finishes right after.
                SPManager.getInstance().setIsGuide("guide");
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                // Finishing removes the guide from the back stack, so back from MainActivity does
                // not return here.
                finish();
            }
        });
    }

    /**
     * Empty on purpose: back does nothing, so only the button can dismiss the guide.
     */
    @Override
    public void onBackPressed() {
    }

}
