/*
 * Binds a received photo into a chat row: the constructor looks up the image, time and author
 * views once, and each onBind refills them from an ImMessage. The holder is reused for many
 * messages as the list recycles rows, so every bind must set every view.
 */
package com.taldarel.support.instantMessenger;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.taldarel.R;

/** Incoming photo message row; the author is named only in group channels. */
public class ImIncomimgImageMessageViewHolder extends MessageHolders.BaseMessageViewHolder<ImMessage> {
    private ImageView image;
    private TextView time, author;

    public ImIncomimgImageMessageViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        time = itemView.findViewById(R.id.messageTime);
        author = itemView.findViewById(R.id.messageAuthor);
    }

    @Override
    public void onBind(ImMessage message) {
        // getImageUrl gives the downloaded file's path, or "NOTSET" while no device copy exists,
        // and the inherited imageLoader is handed whichever of the two it gets.
        imageLoader.loadImage(image, message.getImageUrl());
        time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        author.setText(message.getUser().getName());
        // Visibility is set both ways on every bind, because a recycled row would otherwise keep
        // an author name from an earlier group message. GONE also frees the label's space.
        author.setVisibility(message.getForGroupChannel() ? View.VISIBLE : View.GONE);
    }
}
