package com.eldezo.android.room;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds rooms twice: in a map keyed by room for lookup and in a list for ordering. Each method
 * changes both.
 */
public class ContactListenerRoom {


    public boolean start = false;
    public Map<String, Groupx> mContactMap = new HashMap<>();
    public List<Groupx> mContactList = new ArrayList<>();


    public Groupx getContact(String bareAddress) {
        return mContactMap.get(bareAddress);
    }

    public void addContact(final Groupx c) {

        mContactMap.put(c.room, c);
        int index = getInsertIndex(c);
        mContactList.add(index, c);


    }

    public void removeContact(final Groupx c) {
        Log.e("eventevent", c + "");

        mContactMap.remove(c.room);
        mContactList.remove(c);

    }

    public void updateContact(Groupx c) {
        mContactMap.put(c.room, c);
        mContactList.remove(c);
        int index = getInsertIndex(c);
        mContactList.add(index, c);

    }

    /**
     * With n entries the bound goes n, n/2, n/4 and so on down to 1. For 7 entries it goes 7→3→1,
     * so every insert into a non-empty list lands at index 1, and an empty list gives 0.
     */
    public int getInsertIndex(Groupx c) {
        int lo = 0;
        int hi = mContactList.size();
        if (hi == 0) {
            return 0;
        }
        // Halves the upper bound without comparing entries.
        while (Math.abs(lo - hi) > 1) {

            int mid = (lo + hi) / 2;
            Groupx test = mContactList.get(mid);
            hi = mid;

        }
        return hi;

    }


    public void clear() {
        mContactMap.clear();
        mContactList.clear();
    }


}
