/*
 * Binds a video the user sent into a chat row as a label, not a player: "Video" once the device
 * copy is known and "Loading video" before that, plus the time and the read label.
 */
package com.taldarel.support.instantMessenger;

import android.view.View;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.taldarel.R;

/** Outgoing video message row; "Seen" once the counterparty has read it. */
public class ImOutgoingVideoMessageViewHolder extends MessageHolders.BaseMessageViewHolder<ImMessage> {
    private TextView video, time, seen;

    public ImOutgoingVideoMessageViewHolder(View itemView) {
        super(itemView);
        video = itemView.findViewById(R.id.messageVideo);
        time = itemView.findViewById(R.id.messageTime);
        seen = itemView.findViewById(R.id.messageSeen);
    }

    @Override
    public void onBind(ImMessage message) {
        // getVideoMediaUrl is null until mediaDeviceURL is set, so a just-sent video shows as
        // loading until its local file is recorded.
        video.setText(message.getVideoMediaUrl() != null ? "Video" : "Loading video");
        time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        // This unboxes seenByCounterparty, which therefore must not be null.
        seen.setVisibility(message.getSeenByCounterparty() ? View.VISIBLE : View.GONE);
    }
}
