/*
 * Binds a received text message into a chat row: its text, time of day and author name, with the
 * name shown only for group channels. The views are looked up once and refilled on each bind as
 * rows are recycled.
 */
package com.taldarel.support.instantMessenger;

import android.view.View;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.taldarel.R;

/** Incoming text message row; the author is named only in group channels. */
public class ImIncomingMessageViewHolder extends MessageHolders.BaseMessageViewHolder<ImMessage> {
    private TextView text, time, author;

    public ImIncomingMessageViewHolder(View itemView) {
        super(itemView);
        text = itemView.findViewById(R.id.messageText);
        time = itemView.findViewById(R.id.messageTime);
        author = itemView.findViewById(R.id.messageAuthor);
    }

    @Override
    public void onBind(ImMessage message) {
        text.setText(message.getText());
        time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        author.setText(message.getUser().getName());
        // Both branches are needed because rows are recycled, and GONE removes the label's space
        // in one-to-one chats.
        author.setVisibility(message.getForGroupChannel() ? View.VISIBLE : View.GONE);
    }
}
