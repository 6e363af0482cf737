/*
 * Shows messages in the feed list, newest first, with its own no-messages row. Type 1 rows use an
 * unread layout until a preference keyed by the message id and date marks them as read. The title,
 * a plain-text preview and the formatted date fill each row.
 */
package ru.ralrovik.app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.ralrovik.app.R;
import ru.ralrovik.app.api.Entity.MessageEntity;
import ru.ralrovik.app.app.Consts;
import ru.ralrovik.app.dao.Preferences;

public class MessagesAdapter extends FeedListAdapter<MessageEntity> {
    public MessagesAdapter( Context context, ArrayList<MessageEntity> values) {
        super(context, values);
    }

    protected View getViewForNoDataItem() {
        return getLayoutInflater().inflate(R.layout.row_no_messages_layout, null);
    }

    @Override
    protected View getViewForDataItem(MessageEntity item) {
        View v = null;
        switch (item.getType()){
            // The read flag is stored under LAST_UPDATE_PREF with a key built from the template,
            // the mid and the pubdate. A missing key reads as 0, meaning unread, so a message
            // whose pubdate changes counts as unread again.
            case 1:int isRead = Preferences.get().getAppPref(Consts.LAST_UPDATE_PREF,String.format(Consts.MESSAGE_HAVE_BEEN_READ_KEY_TEMPLATE,item.getMid(),item.getPubdate()),0);
                if(isRead==0 ){
                    v = getLayoutInflater().inflate(R.layout.row_message_item_type1_unread, null);
                }else{
                    v = getLayoutInflater().inflate(R.layout.row_message_item_type1, null);
                }
                break;
            case 2:
            default: v = getLayoutInflater().inflate(R.layout.row_message_item_type2, null);
                break;
        }
        // Types other than 1 get the type 2 row.
        if(v!=null) {
            TextView messageTitle = (TextView) v.findViewById(R.id.messageTitle);
            TextView messageBody = (TextView) v.findViewById(R.id.messageBody);
            TextView messageDate = (TextView) v.findViewById(R.id.messageDate);

            // The preview is HTML. fromHtml and then toString drop the markup and keep the text.
            messageBody.setText(Html.fromHtml(item.getPreview()).toString());
            messageTitle.setText(item.getTitle());
            messageDate.setText(item.getPubdateAsDateTimeFormattedString());
        }
        return v;
    }

    /**
     * Returns the text after the last colon, or the whole string when there is none. For example,
     * "a:b:c" gives "c".
     */
    private String parsePreview(String arg){
        String out = arg;
        int pos = arg.lastIndexOf(":");
        if(pos!=-1){
            out = arg.substring(pos+1);
        }
        return out;
    }

    @Override
    protected ArrayList<MessageEntity> sortItems(ArrayList<MessageEntity> items) {

        Collections.sort(items, new Comparator<MessageEntity>() {
            @Override
            public int compare(MessageEntity messageEntity, MessageEntity messageEntity2) {
                return messageEntity2.getPubdateAsUnixTime().compareTo(messageEntity.getPubdateAsUnixTime());
            }
        });
        return items;
    }

    @Override
    protected boolean alreadyHaveIt(MessageEntity newItem) {
        return false;
    }
}
