/*
 * Checks two parts of the main screen: the colours read from default shared preferences, and the
 * toolbar search that filters the friends, chats and rooms tabs together. The colours are stored
 * before login, so the screen picks them up as it opens. The filter test builds its data on the
 * server first: two friends, one room named after a unique key and two other rooms. It then sends
 * a chat from each friend so the chats tab has two rows. The tabs' adapters are read through
 * static fields, so the waits poll them until the expected counts appear.
 */
package com.eldezo.android.nawrs;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.eldezo.R;
import com.eldezo.android.MainScreen;
import com.eldezo.android.MemberAdapter.ChatsAdeqter.ChatsNewx;
import com.eldezo.android.MemberAdapter.Member;
import com.eldezo.android.room.Rooms;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.packet.Message;
import other.melody.xmpp.Form;
import other.melody.xmpp.muc.MultiUserChat;

public class MainActivityTest extends MainScreen {

    @Test
    public void theMainScreenOpensOnChatsInTheChosenColours() throws Exception {
        // Four ARGB colours: toolbar, tab strip, status bar, and the text of tabs and title;
        // apply() updates the in-memory preferences at once, so the login below already reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("tollb_arcolorxcgg", 0xFF3F51B5).putInt("taplyot_arcolorcvtr", 0xFF303F9F)
                .putInt("tollb_timexd", 0xFF1A237E).putInt("tollb_textty", 0xFFFFEB3B).apply();
        MainActivity main = login(uniqueName("colours"));

        TabLayout tabs = main.findViewById(R.id.tabsx);
        // Index 1 of friends, chats, rooms: the screen must open on chats.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpagerx)).getCurrentItem());
        assertEquals(3, tabs.getTabCount());
        int[] titles = {R.string.friends_a, R.string.Chats_a, R.string.rooms_a};
        for (int i = 0; i < 3; i++) assertEquals(main.getString(titles[i]), tabs.getTabAt(i).getText());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(0xFF3F51B5, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(0xFF303F9F, ((ColorDrawable) tabs.getBackground()).getColor());
        assertEquals(0xFF1A237E, main.getWindow().getStatusBarColor());
        assertEquals(0xFFFFEB3B, tabs.getTabTextColors().getDefaultColor());
        // The title view is found by its app_name text and must use the same text colour as the
        // tabs.
        assertEquals(0xFFFFEB3B, text(toolbar, main.getString(R.string.app_name)).getCurrentTextColor());
    }

    @Test
    public void theSearchFieldFiltersTheThreeTabs() throws Exception {
        // The key is unique, so only the objects built around it can match the filter.
        String key = uniqueName("k"), name = uniqueName("finder");
        XMPPConnection match = peer(key), other = peer("plain");
        befriend(name, match, other);
        // Only this room's configured name contains the key, upper-cased, so matching it requires
        // the filter to ignore case.
        MultiUserChat titled = room(match, uniqueName("t"), "m");
        Form form = titled.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "Fans " + key.toUpperCase());
        titled.sendConfigurationForm(form);
        // Two rooms owned by the other friend whose names lack the key, so the filter must drop
        // them.
        room(other, uniqueName("u"), "o");
        room(other, uniqueName("v"), "o");
        MainActivity main = signIn(name);
        for (XMPPConnection from : new XMPPConnection[]{match, other}) {
            Message m = new Message(me, Message.Type.chat);
            m.setBody("hello");
            from.sendPacket(m);
        }
        // The rooms count is not fixed here, so only the adapter's presence is awaited and its
        // count is kept as the unfiltered total.
        waitUntil(() -> Member.mAdapter.getItemCount() == 2 && ChatsNewx.mAdapter.getCount() == 2 && Rooms.mAdapter != null);
        int rooms = Rooms.mAdapter.getCount();

        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_searchv).getActionView();
        search.setQuery(key, false);
        // One row per tab: the friend with the key, the chat from that friend, and the titled
        // room.
        waitUntil(() -> Member.mAdapter.getItemCount() == 1 && ChatsNewx.mAdapter.getCount() == 1 && Rooms.mAdapter.getCount() == 1);
        assertEquals(bare(match), ChatsNewx.mAdapter.getItem(0).jid);
        assertEquals(titled.getRoom(), Rooms.mAdapter.getItem(0).room);
        // An empty query must bring back each tab's full contents.
        search.setQuery("", false);
        waitUntil(() -> Member.mAdapter.getItemCount() == 2 && ChatsNewx.mAdapter.getCount() == 2 && Rooms.mAdapter.getCount() == rooms);
    }
}
