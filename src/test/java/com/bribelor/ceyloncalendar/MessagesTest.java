/*
 * Robolectric tests of the message list, the single-message screen and the DatabaseHandler behind
 * both. Each test first writes rows with store and then reaches MessageListActivity through the
 * main screen's menu with openList. The helpers row, title and bold read the RecyclerView cells,
 * and results are checked both on screen and in the database. The tests cover newest-first order,
 * bold for unread rows, a tap that opens and marks a message read, deletion by long press and the
 * empty-list text.
 */
package com.bribelor.ceyloncalendar;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bribelor.ceyloncalendar.db.DatabaseHandler;
import com.bribelor.ceyloncalendar.pojo.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Every field is derived from the title, so the test can pick out a row by its title alone.
     * The long id from addMessage is cast to int so it can be compared with the ints the tests
     * use.
     */
    private static int store(String title) {
        Message message = new Message();
        message.setMsgTitle(title);
        message.setMsgText(title + " text");
        message.setMsgPicUrl("http://localhost:9/" + title + ".png");
        message.setMsgDate("2017-01-01 10:00");
        return (int) new DatabaseHandler(Screens.app()).addMessage(message);
    }

    /** Opens the message list from the main screen's menu. */
    private static ActivityController<MessageListActivity> openList() {
        // Language 0, Sunday first and calendar permission granted; AsyncTasks also run inline, so
        // this must come before the main screen is opened.
        Screens.settings(0, 0, true);
        MainActivity main = Screens.openMain(0);
        shadowOf(main).clickMenuItem(R.id.action_messages);
        // The menu click only records an intent; the list is then built from that same intent and
        // taken through its lifecycle with setup.
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<MessageListActivity> list = Robolectric.buildActivity(MessageListActivity.class, open).setup();
        // Runs the queued main-looper work so the list's rows are bound before a test reads them.
        Screens.settle();
        return list;
    }

    private static View row(MessageListActivity list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.messageRecyclerView);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, which would
        // fail here with a NullPointerException.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static TextView title(MessageListActivity list, int position) {
        return (TextView) row(list, position).findViewById(R.id.msg_title_tv);
    }

    private static boolean bold(TextView text) {
        Typeface typeface = text.getTypeface();
        // Tests the BOLD bit of the style mask, so BOLD_ITALIC also counts; a missing typeface
        // counts as not bold.
        return typeface != null && (typeface.getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void readingAMessageMarksItRead() {
        store("Older");
        // Both rows have the same date, yet "Newer" is expected at position 0, so the later insert
        // is listed first.
        int newer = store("Newer");
        ActivityController<MessageListActivity> controller = openList();
        MessageListActivity list = controller.get();

        assertEquals("Newer", title(list, 0).getText().toString());
        assertEquals(true, bold(title(list, 0)));
        row(list, 0).performClick();

        Intent open = shadowOf(list).getNextStartedActivity();
        // The tap hands the message over as MSG_ACTION "READ" plus MSG_ID as a long extra,
        // compared here with the int id.
        assertEquals("READ", open.getStringExtra("MSG_ACTION"));
        assertEquals(newer, open.getLongExtra("MSG_ID", -1));
        MessageActivity message = Robolectric.buildActivity(MessageActivity.class, open).setup().get();
        assertEquals("Newer", ((TextView) message.findViewById(R.id.msgTitleTv)).getText().toString());
        assertEquals("Newer text", ((TextView) message.findViewById(R.id.msgTextTv)).getText().toString());
        // Only setting up MessageActivity has run at this point, so opening the message is what
        // sets the read flag to 1.
        assertEquals(1, new DatabaseHandler(list).getMessage(newer).getMsgIsRead());

        // Pausing and resuming the list makes it show the new read state: row 0 is now plain,
        // while the older row 1 stays bold.
        controller.pause().resume();
        Screens.settle();
        assertEquals(false, bold(title(list, 0)));
        assertEquals(true, bold(title(list, 1)));
    }

    @Test
    public void aLongPressDeletesUntilNoneIsLeft() {
        int only = store("Only");
        MessageListActivity list = openList().get();
        TextView nodata = (TextView) list.findViewById(R.id.noDataTv);
        // With one stored row, the no-data text is hidden.
        assertEquals(View.GONE, nodata.getVisibility());

        row(list, 0).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The long press opens a confirmation AlertDialog, and deletion happens only on its
        // positive button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle();

        assertNull(new DatabaseHandler(list).getMessage(only));
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.messageRecyclerView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, nodata.getVisibility());
        // After deleting the last row, the text is this literal string, whereas an empty list on
        // opening shows R.string.no_messages.
        assertEquals("No any messages more!", nodata.getText().toString());
    }

    @Test
    public void withNoMessagesTheListSaysSo() {
        MessageListActivity list = openList().get();
        TextView nodata = (TextView) list.findViewById(R.id.noDataTv);
        assertEquals(View.VISIBLE, nodata.getVisibility());
        assertEquals(list.getString(R.string.no_messages), nodata.getText().toString());
    }

    @Test
    public void theDatabaseReadsAndDeletesByIdNewestFirst() {
        DatabaseHandler db = new DatabaseHandler(Screens.app());
        int first = store("First");
        int second = store("Second");
        int third = store("Third");

        // The middle row is deleted and the first is marked read, so ordering, the read flag and
        // lookup of a missing id are all checked together.
        db.deleteMessage(second);
        db.setMessageRead(first);

        List<Message> all = db.getAllMessages();
        assertEquals(2, all.size());
        // Newest first: third (unread, 0) comes before first (read, 1), and the deleted second
        // returns null.
        assertEquals(third, all.get(0).getMsgId());
        assertEquals(0, all.get(0).getMsgIsRead());
        assertEquals(first, all.get(1).getMsgId());
        assertEquals(1, all.get(1).getMsgIsRead());
        assertEquals("First text", db.getMessage(first).getMsgText());
        assertNull(db.getMessage(second));
    }
}
