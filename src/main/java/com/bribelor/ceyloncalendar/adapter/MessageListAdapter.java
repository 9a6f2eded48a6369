/*
 * Shows Message rows in a RecyclerView and lets the user open or delete them. Each bind sets the
 * id, title and date, bolds the title while the message is unread, loads the banner with Glide
 * (with rounded corners before Android 5.1), and plays a slide-in animation. A tap marks the item
 * read in the list and opens MessageActivity with its id. A long press asks for confirmation, then
 * deletes the message from the database and the list, and shows nodata_tv once the list is empty.
 * The list is the caller's own reference, so removals here change it too.
 */
package com.bribelor.ceyloncalendar.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bribelor.ceyloncalendar.MessageActivity;
import com.bribelor.ceyloncalendar.R;
import com.bribelor.ceyloncalendar.db.DatabaseHandler;
import com.bribelor.ceyloncalendar.pojo.Message;
import com.bribelor.ceyloncalendar.utility.RoundedCornersTransformation;
import com.bribelor.ceyloncalendar.utility.Util;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ViewHolder> {

    private final Activity contextActivity;
    private final List<Message> msgListData;
    private final TextView nodata_tv;
    /**
     * These are the corner radius and margin passed to RoundedCornersTransformation; because they
     * are static, they apply to every instance.
     */
    public static int sCorner = 5;
    public static int sMargin = 2;
    /**
     * Set in onCreateViewHolder, which runs before any holder is bound, and read in
     * onBindViewHolder to choose the Glide request.
     */
    private boolean isLolipop;
    private Tracker mTracker;

    //Constructor
    public MessageListAdapter(Tracker mTracker, Activity contextActivity, List<Message> msgListArry,TextView nodata_tv) {
        this.mTracker=mTracker;
        this.contextActivity = contextActivity;
        msgListData = msgListArry;
        this.nodata_tv=nodata_tv;
    }


    @Override
    public MessageListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_item, parent, false);

        // Android 5.1 Lollipop Detection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
            isLolipop=true;
        }else{
            isLolipop=false;
        }

        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Message msg = msgListData.get(position);
        final int id=msg.getMsgId();
        final String title=msg.getMsgTitle();
        final String picUrl=msg.getMsgPicUrl();
        final String msgDate=msg.getMsgDate();
        final int isRead=msg.getMsgIsRead();

        //Add item data
        holder.id_tv.setText(String.valueOf(id));
        holder.title_tv.setText(title);
        holder.date_tv.setText(msgDate);
        // A value of 1 means read; any other value is treated as unread and the title is bolded.
        if(isRead==1){
            //UnBold
            holder.title_tv.setTypeface(null, Typeface.NORMAL);
        }else{
            //Bold
            holder.title_tv.setTypeface(null, Typeface.BOLD);
        }

        // Before 5.1 the banner is clipped with RoundedCornersTransformation; both paths show
        // top_banner while loading and on failure. Glide gets the application context, so the
        // loads follow the application lifecycle rather than this activity's.
        if(isLolipop){
            //Android 5.1 and above
            Glide.with(this.contextActivity.getApplicationContext()).load(picUrl)
                    .error(R.drawable.top_banner)
                    .placeholder(R.drawable.top_banner)
                    .into(holder.banner_iv);
        }else{
            Glide.with(this.contextActivity.getApplicationContext()).load(picUrl)
                    .bitmapTransform(new RoundedCornersTransformation(contextActivity, sCorner, sMargin))
                    .error(R.drawable.top_banner)
                    .placeholder(R.drawable.top_banner)
                    .into(holder.banner_iv);
        }

        //My list item view click
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.eventAnalytics(mTracker,"Message","Reading");

                //Set clicked message read but not deleted
                Message selectedMsg=msgListData.get(position);
                // Only the in-memory item is flagged read; this listener makes no database change
                // and passes MessageActivity the id and the READ action.
                selectedMsg.setMsgIsRead(1);
                msgListData.set(position,selectedMsg);

                Intent messageIntent=new Intent(contextActivity,MessageActivity.class);
                // The id is stored as a Long, so the receiver has to read it back as a long extra,
                // not an int.
                messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                messageIntent.putExtra("MSG_ACTION","READ");
                messageIntent.putExtra("MSG_ID",Long.valueOf(selectedMsg.getMsgId()));

                contextActivity.startActivity(messageIntent);
                // Replaces the default transition: the new screen slides in from the left and this
                // one slides out to the right.
                contextActivity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });

        //Clicked message delete
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                final Message selectedMsg = msgListData.get(position);

                new AlertDialog.Builder(contextActivity)
                        .setTitle("Confirm Delete")
                        .setMessage("Are you sure, do you want to delete message?")
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Action for DELETE button press

                                //delete message from System
                                DatabaseHandler db = new DatabaseHandler(contextActivity);
                                // The row leaves the database first, then the list.
                                // notifyItemRemoved animates it away, and notifyItemRangeChanged
                                // rebinds the rows from this position on so their listeners
                                // capture their new positions.
                                db.deleteMessage(selectedMsg.getMsgId());
                                //delete message from List
                                msgListData.remove(position);
                                //notify data set change
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, msgListData.size());

                                //Display no data tag
                                if(msgListData.size()==0){
                                    // Once the last message is gone, the empty-state label is
                                    // shown with its text.
                                    nodata_tv.setVisibility(View.VISIBLE);
                                    nodata_tv.setText("No any messages more!");
                                }
                                Util.eventAnalytics(mTracker,"Message","Deleted");
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //Action for NO button press
                            }
                        })
                        .show();

                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire.
                return true;
            }
        });

        //Set animation
        setAnimation(holder.itemView, position);

    }

    //Need getItemCount
    @Override
    public int getItemCount() {
        return msgListData.size();
    }

    //View holder using for intitial load
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView id_tv;
        public TextView title_tv;
        public TextView date_tv;
        public ImageView banner_iv;

        /**
         * Looks up the four views once per holder, so binding does not repeat the findViewById
         * calls.
         */
        public ViewHolder(View view) {
            super(view);
            id_tv = (TextView)view.findViewById(R.id.msg_id_tv);
            title_tv = (TextView)view.findViewById(R.id.msg_title_tv);
            date_tv = (TextView)view.findViewById(R.id.msg_date_tv);
            banner_iv = (ImageView) view.findViewById(R.id.banner_iv);
        }

    }

    /**
     * Here is the key method to apply the animation
     */
    private void setAnimation(View viewToAnimate, int position)
    {
        // Runs on every bind, so recycled rows slide in again while scrolling, not only on first
        // load.
        Animation animation = AnimationUtils.loadAnimation(contextActivity.getApplicationContext(), android.R.anim.slide_in_left);
        viewToAnimate.startAnimation(animation);

    }
}
