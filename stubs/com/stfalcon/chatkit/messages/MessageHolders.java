// Stand-in for ChatKit's MessageHolders (not served by any registry): content checker and base view holder.
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

public class MessageHolders {
    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        // Set by MessagesListAdapter right after the holder is made.
        protected ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBind(MESSAGE message);
    }
}
