/*
 * Binds a text the user sent into a chat row with its time of day and a read label. The row
 * carries no author name.
 */
package com.taldarel.support.instantMessenger;

import android.view.View;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.taldarel.R;

/** Outgoing text message row; "Seen" once the counterparty has read it. */
public class ImOutgoingMessageViewHolder extends MessageHolders.BaseMessageViewHolder<ImMessage> {
    private TextView text, time, seen;

    public ImOutgoingMessageViewHolder(View itemView) {
        super(itemView);
        text = itemView.findViewById(R.id.messageText);
        time = itemView.findViewById(R.id.messageTime);
        seen = itemView.findViewById(R.id.messageSeen);
    }

    @Override
    public void onBind(ImMessage message) {
        text.setText(message.getText());
        time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        // Set on every bind, both ways, because recycled rows keep whatever visibility the
        // previous message left.
        seen.setVisibility(message.getSeenByCounterparty() ? View.VISIBLE : View.GONE);
    }
}
