/*
 * Shows one stored message in full. It looks the row up by the id in the launching intent and
 * closes at once when no row matches. Otherwise it marks the row read when asked and fills the
 * title, date, text and picture views. The tracker is fetched in onCreate and used in onResume,
 * which sends a screen view on each return.
 */
package com.bribelor.ceyloncalendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribelor.ceyloncalendar.db.DatabaseHandler;
import com.bribelor.ceyloncalendar.pojo.Message;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Shows one stored push message, given as the long extra MSG_ID with MSG_ACTION "READ", and marks
 * it read.
 */
public class MessageActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any early finish, so onResume can always use it.
     */
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // The extra is a long because the messaging service passes the id that addMessage
        // returned; it is narrowed to int for the lookup. A missing extra gives -1, which no
        // AUTOINCREMENT row id takes, so getMessage returns null and the activity closes.
        int msgId = (int) getIntent().getLongExtra("MSG_ID", -1);
        DatabaseHandler db = new DatabaseHandler(this);
        Message message = db.getMessage(msgId);
        // Returning right after finish keeps the view code below from dereferencing a null
        // message.
        if (message == null) {
            finish();
            return;
        }
        // Putting the constant first makes an absent action compare false, so the read flag only
        // changes when the action is exactly "READ".
        if ("READ".equals(getIntent().getStringExtra("MSG_ACTION"))) {
            db.setMessageRead(msgId);
        }

        ((TextView) findViewById(R.id.msgTitleTv)).setText(message.getMsgTitle());
        ((TextView) findViewById(R.id.msgDateTv)).setText(message.getMsgDate());
        ((TextView) findViewById(R.id.msgTextTv)).setText(message.getMsgText());
        // The same banner drawable fills the image while loading and when the load fails, so a
        // message stored without a picture URL still shows an image.
        Glide.with(getApplicationContext()).load(message.getMsgPicUrl())
                .error(R.drawable.top_banner)
                .placeholder(R.drawable.top_banner)
                .into((ImageView) findViewById(R.id.msgImageIv));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The data year is part of the screen name, so views from different years' builds are
        // reported apart.
        mTracker.setScreenName("Message - " + AnalyticsApplication.YEAR);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like back, returning to whichever screen opened this one; the item is still
        // passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
