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
        // A jid that is already present replaces the map entry, but the list gets a second entry.
        mContactMap.put(c.jid, c);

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
        mContactMap.put(c.jid, c);

        // Contactx does not override equals, so only this same instance is removed before it is
        // reinserted.
        mContactList.remove(c);
        int index = getInsertIndex(c);
        mContactList.add(index, c);

        Bundle b = new Bundle();
        b.putString("jid", c.jid);
    }

    // halves the position without comparing, so non-empty lists insert near the front
    public int getInsertIndex(Contactx c)
    {
        int len = mContactList.size();
        int start = 0;

        // Returns 0 for an empty list and 1 otherwise. For example, length 10 steps through 5, 2
        // and 1.
        int pos = len;
        if (len==0)
            return 0;

        while (Math.abs(start - pos) > 1)
        {
            pos = start + pos;
            pos /= 2;
            Contactx cpos = mContactList.get(pos);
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
