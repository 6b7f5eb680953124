package com.eldezo.android.nawrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.eldezo.R;
import com.eldezo.android.DiscoItem;
import com.eldezo.android.MemberAdapter.Users;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import other.melody.ejabberd.XMPPConnection;
import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.packet.VCard;

public class DiscoveryTest extends Users {
    static List<String> shown(ListView list) {
        List<String> jids = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            jids.add(((DiscoItem) list.getAdapter().getItem(i)).getJid());
        }
        return jids;
    }

    static boolean adminItemShown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.admin).isVisible();
    }

    @Test
    public void adminBrowsesTheServerAndSearchesItsDirectory() throws Exception {
        try {
            newUser("moderator", "secret1").disconnect();
        } catch (XMPPException madeByAnEarlierRun) {
        }
        XMPPConnection listed = peer("dlisted");
        VCard card = new VCard();
        card.setNickName("Listed");
        card.save(listed);
        MainActivity main = login("moderator");
        assertTrue(adminItemShown(main));
        shadowOf(main).clickMenuItem(R.id.admin);
        SDiscovery screen = follow(SDiscovery.class);
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(2);
        waitUntil(() -> shown(list).contains("vjud.service.example"));

        // the search button looks the typed name up in the directory; back returns to the server
        ((EditText) root.getChildAt(0)).setText(bare(listed).split("@")[0]);
        root.getChildAt(1).performClick();
        waitUntil(() -> shown(list).contains(bare(listed)));
        assertEquals(1, shown(list).size());
        screen.onBackPressed();
        waitUntil(() -> shown(list).contains("vjud.service.example"));
    }

    @Test
    public void otherUsersHaveNoAdminItem() throws Exception {
        XMPPConnection me = peer("dplain");
        String name = bare(me).split("@")[0];
        me.disconnect();
        assertFalse(adminItemShown(login(name)));
    }
}
