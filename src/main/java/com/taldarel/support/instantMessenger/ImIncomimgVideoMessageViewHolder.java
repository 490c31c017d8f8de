/*
 * Binds a received video into a chat row as a text label, not a player, with its time and, in
 * group channels, its author. The views are found once in the constructor and refilled on each
 * onBind.
 */
package com.taldarel.support.instantMessenger;

import android.view.View;
import android.widget.TextView;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.DateFormatter;
import com.taldarel.R;

/** Incoming video message row; the author is named only in group channels. */
public class ImIncomimgVideoMessageViewHolder extends MessageHolders.BaseMessageViewHolder<ImMessage> {
    private TextView video, time, author;

    public ImIncomimgVideoMessageViewHolder(View itemView) {
        super(itemView);
        video = itemView.findViewById(R.id.messageVideo);
        time = itemView.findViewById(R.id.messageTime);
        author = itemView.findViewById(R.id.messageAuthor);
    }

    @Override
    public void onBind(ImMessage message) {
        // getVideoMediaUrl stays null until mediaDeviceURL is recorded, so the label reads
        // "Loading video" until the local copy exists.
        video.setText(message.getVideoMediaUrl() != null ? "Video" : "Loading video");
        time.setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
        author.setText(message.getUser().getName());
        // Set both ways on each bind so a recycled row never keeps another message's author label.
        author.setVisibility(message.getForGroupChannel() ? View.VISIBLE : View.GONE);
    }
}
