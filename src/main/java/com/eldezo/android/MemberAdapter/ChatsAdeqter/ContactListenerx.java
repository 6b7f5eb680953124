package com.eldezo.android.MemberAdapter.ChatsAdeqter;

import android.os.Bundle;

import com.eldezo.android.talk.Global;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mContactMap and mContactList must be kept in step. Every method here updates both.
 */
public class ContactListenerx
    {
        public boolean start = false;
        public Map<String, Contactx> mContactMap;
        public ContactComparatorx mContactComparatorx;
        public List<Contactx> mContactList;

        public ContactListenerx()
        {
            super();
            start = false;
            mContactMap = new HashMap<String, Contactx>();
            mContactList = new ArrayList<Contactx>();
        }

        public Contactx getContact(String jid)
        {
            Contactx c = mContactMap.get(jid);
            return c;
        }

    public void addContact(Contactx c)
    {
        // A jid that is already present replaces both the map entry and its list entry.
        Contactx old = mContactMap.put(c.jid, c);
        if (old != null)
            mContactList.remove(old);

        int index = getInsertIndex(c);
        mContactList.add(index, c);
        Bundle b = new Bundle();
        b.putString("jid", c.jid);
    }

    public void removeContact(Contactx c)
    {
        mContactMap.remove(c.jid);
        mContactList.remove(c);

        Bundle b = new Bundle();
        b.putString("jid", c.jid);
        // Only removal and clear send events. Adding and updating send none.
        Global.eventListener.sendEvent(2, "CONTACT_REMOVED", b, null);
    }

    public void updateContact(Contactx c)
    {
        Contactx old = mContactMap.put(c.jid, c);

        // Contactx does not override equals, so the instance the map held for this jid is removed
        // before the new one is inserted.
        mContactList.remove(old != null ? old : c);
        int index = getInsertIndex(c);
        mContactList.add(index, c);

        Bundle b = new Bundle();
        b.putString("jid", c.jid);
    }

    // Binary search for the place that keeps the newest chat first, the order the chats tab shows.
    public int getInsertIndex(Contactx c)
    {
        int len = mContactList.size();
        int start = 0;

        int pos = len;
        if (len==0)
            return 0;

        while (start < pos)
        {
            int mid = (start + pos) / 2;
            Contactx cpos = mContactList.get(mid);
            if (cpos.timestamp.compareTo(c.timestamp) >= 0)
                start = mid + 1;
            else
                pos = mid;
        }
        return pos;
    }

    public void clear()
    {
    	mContactMap.clear();
        mContactList.clear();
        Bundle b = new Bundle();
        b.putString("jid", "");
        // Clearing sends an event with an empty jid and an empty event name.
        Global.eventListener.sendEvent(2, "", b, null);
    }
}
