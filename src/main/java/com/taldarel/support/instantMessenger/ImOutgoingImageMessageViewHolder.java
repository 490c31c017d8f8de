/*
 * Binds a photo the user sent into a chat row: the image, its time of day, and a "Seen" label that
 * appears once the counterparty has read it. The views are found once and refilled on every onBind
 * as rows are recycled.
 */
package com.taldarel.support.instantMessenger;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.taldarel.R;

/** Outgoing photo message row; "Seen" once the counterparty has read it. */
public class ImOutgoingImageMessageViewHolder extends MessageHolders.BaseMessageViewHolder<ImMessage> {
    private ImageView image;
    private TextView time, seen;

    public ImOutgoingImageMessageViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        time = itemView.findViewById(R.id.messageTime);
        seen = itemView.findViewById(R.id.messageSeen);
    }

    @Override
    public void onBind(ImMessage message) {
        // Until the sender's own device copy is recorded, the loader is handed "NOTSET" rather
        // than a path.
        imageLoader.loadImage(image, message.getImageUrl());
        time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        // This unboxes the Boolean, so seenByCounterparty must not be null. It is set both ways so
        // a recycled row never keeps an old read label.
        seen.setVisibility(message.getSeenByCounterparty() ? View.VISIBLE : View.GONE);
    }
}
