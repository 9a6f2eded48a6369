/*
 * Shows the help text in the language stored in preferences, giving eight TextViews the matching
 * typeface and filling them from one string array. Both the action-bar up button and the back key
 * finish the screen with a fade transition.
 */
package com.bribelor.ceyloncalendar;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.bribelor.ceyloncalendar.utility.Util;

public class HelpActivity extends AppCompatActivity {

    private String[] helpAry;
    private int LANG_ID;
    private Typeface FONT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle("Help");

        TextView help_tv_1 = (TextView) findViewById(R.id.helpTv1);
        TextView help_tv_2 = (TextView) findViewById(R.id.helpTv2);
        TextView help_tv_3 = (TextView) findViewById(R.id.helpTv3);
        TextView help_tv_4 = (TextView) findViewById(R.id.helpTv4);
        TextView help_tv_5 = (TextView) findViewById(R.id.helpTv5);
        TextView help_tv_6 = (TextView) findViewById(R.id.helpTv6);
        TextView help_tv_7 = (TextView) findViewById(R.id.helpTv7);
        TextView bottomText = (TextView) findViewById(R.id.bottomTv);

        // Only codes 0, 1 and 2 match a branch; any other code leaves FONT and helpAry unassigned.
        LANG_ID = AnalyticsApplication.getLanguage(HelpActivity.this);
        if (LANG_ID == 0) {
            FONT = Util.fontEnglish();
            helpAry = getResources().getStringArray(R.array.help_en);

        } else if (LANG_ID == 1) {
            FONT = Util.fontSinhala(HelpActivity.this);
            helpAry = getResources().getStringArray(R.array.help_si);
        } else if (LANG_ID == 2) {
            FONT = Util.fontTamil(HelpActivity.this);
            helpAry = getResources().getStringArray(R.array.help_ta);
        }

        help_tv_1.setTypeface(FONT);
        help_tv_2.setTypeface(FONT);
        help_tv_3.setTypeface(FONT);
        help_tv_4.setTypeface(FONT);
        help_tv_5.setTypeface(FONT);
        help_tv_6.setTypeface(FONT);
        help_tv_7.setTypeface(FONT);
        bottomText.setTypeface(FONT);

        // The chosen array must have at least nine entries (indexes 0 to 8); the last two are
        // joined by a newline in the bottom text.
        help_tv_1.setText(helpAry[0]);
        help_tv_2.setText(helpAry[1]);
        help_tv_3.setText(helpAry[2]);
        help_tv_4.setText(helpAry[3]);
        help_tv_5.setText(helpAry[4]);
        help_tv_6.setText(helpAry[5]);
        help_tv_7.setText(helpAry[6]);
        bottomText.setText(helpAry[7] + "\n" + helpAry[8]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up is routed through onBackPressed so that it gets the same fade animation as the back
        // key.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed() has begun finishing the activity, and replaces the
        // default exit animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
