/*
 * Lists the stored messages in a vertical RecyclerView and shows a "no data" text when there are
 * none. The views, layout manager and tracker are set up once in onCreate. Each onResume reloads
 * every row through a new DatabaseHandler, installs a fresh adapter built from that list, and
 * sends a screen view.
 */
package com.bribelor.ceyloncalendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bribelor.ceyloncalendar.adapter.MessageListAdapter;
import com.bribelor.ceyloncalendar.db.DatabaseHandler;
import com.bribelor.ceyloncalendar.pojo.Message;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

/**
 * Lists the stored push messages, newest first. The list is read again on every resume, so a
 * message opened from here shows as read on return.
 */
public class MessageListActivity extends AppCompatActivity {

    private Tracker mTracker;
    private RecyclerView recyclerView;
    /**
     * Its visibility is set here on each resume, and the adapter is given the same view as well.
     */
    private TextView nodata_tv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle("Messages");

        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();

        nodata_tv = (TextView) findViewById(R.id.noDataTv);
        recyclerView = (RecyclerView) findViewById(R.id.messageRecyclerView);
        // The layout manager is set once; only the adapter is replaced on each resume.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getAllMessages never returns null, so an empty table simply gives an empty list here.
        List<Message> messages = new DatabaseHandler(this).getAllMessages();
        // Set before the adapter is installed: an empty list shows the text, and any row hides it.
        nodata_tv.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
        // The adapter receives the tracker and this activity along with the list.
        recyclerView.setAdapter(new MessageListAdapter(mTracker, this, messages, nodata_tv));

        mTracker.setScreenName("Messages - " + AnalyticsApplication.YEAR);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up acts as back; the item still goes to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
