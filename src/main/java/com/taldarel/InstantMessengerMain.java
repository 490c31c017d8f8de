/*
 * Hosts a two-page pager. Page 0 holds the messenger fragment and page 1 a list of channel ids;
 * tapping a list row selects that channel in the messenger and switches back to page 0. On create
 * and on every start, if the user has Ably enabled, it opens an Ably realtime connection as the
 * signed-in user and subscribes to messages and presence on each known channel. The listeners read
 * the messenger field, which the pager adapter sets whenever page 0's fragment is instantiated,
 * and forward only events for the channel the messenger currently shows. The connection is closed
 * when the activity is destroyed.
 */
package com.taldarel;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.taldarel.support.instantMessenger.ImChannel;
import com.taldarel.support.instantMessenger.ImHelper;

import io.ably.lib.realtime.AblyRealtime;
import io.ably.lib.realtime.Channel;
import io.ably.lib.realtime.ConnectionState;
import io.ably.lib.realtime.Presence;
import io.ably.lib.types.AblyException;
import io.ably.lib.types.ClientOptions;
import io.ably.lib.types.Message;
import io.ably.lib.types.PresenceMessage;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The start: pager page 0 is the messenger, page 1 the known channels. */
public class InstantMessengerMain extends AppCompatActivity {
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Replaced on each connect attempt that finds no connected connection; closed in onDestroy.
     */
    AblyRealtime realtime;
    /**
     * Set by instantiateItem rather than getItem, so it also points at a fragment the pager
     * restored. It is null until page 0 is first instantiated, and the listeners read it from
     * Ably's thread.
     */
    ImMessenger messenger;
    PTDUser user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before the connect call at the end of onCreate, which reads the Ably flag and
        // user id from it; ChannelList also needs its ids.
        user = new PTDUser(this);
        setContentView(R.layout.activity_instant_messenger_main);
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // A fresh fragment is made here only when the manager has none for this position;
                // instantiateItem below also catches restored ones.
                return position == 0 ? new ImMessenger() : new ChannelList();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a recreation the pager shows a restored fragment, not a getItem one.
                Object fragment = super.instantiateItem(container, position);
                if (position == 0) {
                    messenger = (ImMessenger) fragment;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Messenger" : "Channels";
            }
        });
        // Tab titles come from getPageTitle above.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Null when page 0 has not been instantiated yet.
                if (messenger != null) {
                    messenger.viewPagerPageChanged();
                }
            }
        });

        connectAndObserveAblyIfNotConnected();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs again on every return to the foreground. It returns early only when the Ably flag
        // is off or the current connection reports connected.
        connectAndObserveAblyIfNotConnected();
    }

    @Override
    protected void onDestroy() {
        if (realtime != null) {
            realtime.close();
        }
        super.onDestroy();
    }

    /**
     * Known channels from disk, already sorted by ImHelper, plus the user's default trainer-client
     * channel appended at the end when it is not stored yet. For example, trainerId 7 and clientId
     * 12 add "pt7c12".
     */
    private List<String> channelIds() {
        List<String> ids = new ArrayList<>(new ImHelper(this).getKnownChannelIds());
        String defaultId = ImChannel.buildChannelId(user.clientId, user.trainerId);
        if (!ids.contains(defaultId)) {
            ids.add(defaultId);
        }
        return ids;
    }

    public void connectAndObserveAblyIfNotConnected() {
        // Without the flag no connection is made at all, and a connection that is already
        // connected is reused rather than opened again.
        if (!user.getUsingAblyMessenger() || (realtime != null && realtime.connection.state == ConnectionState.connected)) {
            return;
        }
        // The Ably client id is the user id as text; the presence listener compares against it to
        // drop the user's own typing updates.
        final String clientId = Integer.toString(user.getUserId());

        try {
            ClientOptions options = new ClientOptions();
            options.clientId = clientId;
            realtime = new AblyRealtime(options);

            // Listeners run on Ably's thread; ImMessenger's Ably entry points post their UI work.
            for (final String channelId : channelIds()) {
                // Each channel gets its own listeners, which capture its id, so a message is
                // matched to the channel it arrived on.
                Channel channel = realtime.channels.get(channelId);
                channel.subscribe(new Channel.MessageListener() {
                    @Override
                    public void onMessage(Message message) {
                        ImMessenger shown = messenger;
                        // Messages on any channel other than the one on screen are dropped here,
                        // not queued.
                        if (shown == null || shown.currentChannel == null || !channelId.equals(shown.currentChannel.getId())) {
                            return;
                        }
                        try {
                            // The payload is JSON text whose action field picks the messenger
                            // update; an unknown or missing action does nothing.
                            JSONObject data = new JSONObject(message.data.toString());
                            switch (data.optString("action")) {
                                case "insert": shown.insertNewMessageCurrentChannelAbly(data); break;
                                case "update": shown.updateAblyMessage(data); break;
                                case "add_seen": shown.addSeenToAblyMessage(data); break;
                            }
                        } catch (Exception e) {
                            // Parse and handler errors are logged and swallowed here.
                            Log.e("Exception", "Ably: " + e.toString());
                        }
                    }
                });
                channel.presence.subscribe(new Presence.PresenceListener() {
                    @Override
                    public void onPresenceMessage(PresenceMessage message) {
                        ImMessenger shown = messenger;
                        // Skips updates when nothing is shown, the user's own presence updates,
                        // and entries that carry no data.
                        if (shown == null || shown.currentChannel == null || clientId.equals(message.clientId) || message.data == null) {
                            return;
                        }
                        try {
                            JSONObject data = new JSONObject(message.data.toString());
                            // The typing flag applies only when the sender reports viewing the
                            // same channel as the one shown.
                            if (shown.currentChannel.getId().equals(data.optString("currentChannelId"))) {
                                shown.setTypingIndicator(data.optBoolean("typing"));
                            }
                        } catch (Exception e) {
                            Log.e("Exception", "Ably: " + e.toString());
                        }
                    }
                });
            }
        } catch (AblyException e) {
            // Logged only; nothing is retried from here.
            Log.e("Exception", "Ably: " + e.toString());
        }
    }

    /** Page 1: a tap opens the channel on page 0. */
    public static class ChannelList extends ListFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Lists the same ids as the Ably subscriptions, taken once when the fragment is
            // created.
            setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, ((InstantMessengerMain) getActivity()).channelIds()));
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            InstantMessengerMain main = (InstantMessengerMain) getActivity();
            // The tapped row's item is the channel id itself, because the adapter holds the ids.
            main.messenger.setCurrentChannel((String) l.getItemAtPosition(position));
            main.viewPager.setCurrentItem(0);
        }
    }
}
