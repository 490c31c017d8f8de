// Stand-in for ChatKit's MessagesListAdapter (not served by any registry): messages newest first, with day headers.
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType.Image;
import com.stfalcon.chatkit.messages.MessageHolders.BaseMessageViewHolder;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String senderId;
    private final HoldersConfig holders;
    private final ImageLoader imageLoader;
    // Row 0 is the newest message; a day's header (its Date) follows that day's oldest message.
    private final List<Object> rows = new ArrayList<>();
    private OnMessageClickListener<MESSAGE> clickListener;
    private DateFormatter.Formatter headerFormatter = d -> DateFormatter.format(d, DateFormatter.Template.STRING_DAY_MONTH_YEAR);
    private RecyclerView recyclerView;

    public MessagesListAdapter(String senderId, HoldersConfig holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    public void addToStart(MESSAGE message, boolean scroll) {
        boolean newDay = rows.isEmpty() || !day(message.getCreatedAt()).equals(day(((IMessage) rows.get(0)).getCreatedAt()));
        if (newDay) {
            rows.add(0, message.getCreatedAt());
        }
        rows.add(0, message);
        notifyItemRangeInserted(0, newDay ? 2 : 1);
        if (scroll && recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    public void update(MESSAGE message) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof IMessage && ((IMessage) rows.get(i)).getId().equals(message.getId())) {
                rows.set(i, message);
                notifyItemChanged(i);
                return;
            }
        }
    }

    public void clear() {
        rows.clear();
        notifyDataSetChanged();
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> listener) {
        clickListener = listener;
    }

    public void setDateHeadersFormatter(DateFormatter.Formatter formatter) {
        headerFormatter = formatter;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    // 0 is a header; a message's type is 1 + its holder's index in HoldersConfig.
    @Override
    @SuppressWarnings("unchecked")
    public int getItemViewType(int position) {
        if (!(rows.get(position) instanceof IMessage)) {
            return 0;
        }
        MESSAGE message = (MESSAGE) rows.get(position);
        int out = senderId.equals(message.getUser().getId()) ? 1 : 0;
        for (int i = 0; i < holders.types.size(); i++) {
            if (holders.checkers.get(i).hasContentFor(message, holders.types.get(i))) {
                return 5 + 2 * i + out;
            }
        }
        if (message instanceof Image && ((Image) message).getImageUrl() != null) {
            return 3 + out;
        }
        return 1 + out;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            TextView header = new TextView(parent.getContext());
            header.setGravity(Gravity.CENTER);
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RecyclerView.ViewHolder(header) {
            };
        }
        View itemView = LayoutInflater.from(parent.getContext()).inflate(holders.layouts.get(viewType - 1), parent, false);
        try {
            BaseMessageViewHolder<?> holder = (BaseMessageViewHolder<?>) holders.classes.get(viewType - 1).getConstructor(View.class).newInstance(itemView);
            holder.imageLoader = imageLoader;
            return holder;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (!(row instanceof IMessage)) {
            ((TextView) holder.itemView).setText(headerFormatter.format((Date) row));
            return;
        }
        ((BaseMessageViewHolder<MESSAGE>) holder).onBind((MESSAGE) row);
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onMessageClick((MESSAGE) row);
            }
        });
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    private static String day(Date date) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(date);
    }

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    // Holders and layouts by index: text in/out, image in/out, then in/out of each registered type.
    public static class HoldersConfig {
        /**
         * Text and image slots start empty here, unlike ChatKit, which gives them default holders
         * and layouts, so all four must be set before such a message is shown.
         */
        final List<Class<?>> classes = new ArrayList<>(Arrays.<Class<?>>asList(null, null, null, null));
        final List<Integer> layouts = new ArrayList<>(Arrays.asList(0, 0, 0, 0));
        final List<Byte> types = new ArrayList<>();
        final List<MessageHolders.ContentChecker> checkers = new ArrayList<>();

        public void setIncomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
            set(0, holder, layout);
        }

        public void setOutcomingTextConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
            set(1, holder, layout);
        }

        public void setIncomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
            set(2, holder, layout);
        }

        public void setOutcomingImageConfig(Class<? extends BaseMessageViewHolder> holder, int layout) {
            set(3, holder, layout);
        }

        public void registerContentType(byte type, Class incomingHolder, int incomingLayout, Class outgoingHolder,
                                        int outgoingLayout, MessageHolders.ContentChecker checker) {
            types.add(type);
            checkers.add(checker);
            classes.addAll(Arrays.<Class<?>>asList(incomingHolder, outgoingHolder));
            layouts.addAll(Arrays.asList(incomingLayout, outgoingLayout));
        }

        private void set(int index, Class<?> holder, int layout) {
            classes.set(index, holder);
            layouts.set(index, layout);
        }
    }
}
