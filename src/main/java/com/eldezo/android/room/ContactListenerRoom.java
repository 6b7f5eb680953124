/*
 * Keeps a set of rooms in two structures: a map from room address to group for lookup, and a list
 * ordered by descending number. Adding or updating first replaces any group stored under the same
 * room, then inserts the new one at the index getInsertIndex finds, which keeps the list sorted
 * without re-sorting it. Removal and clear() update both structures together.
 */
package com.eldezo.android.room;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListenerRoom {


    public boolean start = false;
    public Map<String, Groupx> mContactMap = new HashMap<>();
    public List<Groupx> mContactList = new ArrayList<>();


    public Groupx getContact(String bareAddress) {
        return mContactMap.get(bareAddress);
    }

    public void addContact(final Groupx c) {

        // A group already stored for the same room is taken out of the list, so each room appears
        // in the list at most once.
        Groupx old = mContactMap.put(c.room, c);
        if (old != null)
            mContactList.remove(old);
        int index = getInsertIndex(c);
        mContactList.add(index, c);


    }

    public void removeContact(final Groupx c) {
        Log.e("eventevent", c + "");

        mContactMap.remove(c.room);
        mContactList.remove(c);

    }

    public void updateContact(Groupx c) {
        Groupx old = mContactMap.put(c.room, c);
        // Removes the stored group for this room, or c itself when none was stored, before placing
        // c at its sorted index.
        mContactList.remove(old != null ? old : c);
        int index = getInsertIndex(c);
        mContactList.add(index, c);

    }

    /**
     * Binary search for the place that keeps the highest number first, the order the rooms tab
     * shows. The numbers must be plain int strings, as the rooms tab's comparator needs.
     */
    public int getInsertIndex(Groupx c) {
        int lo = 0;
        int hi = mContactList.size();
        if (hi == 0) {
            return 0;
        }
        while (lo < hi) {

            // The >= test moves past equal numbers, so a new group goes after those with the same
            // number. Inserting 5 into 9, 5, 5, 2: mid 2 holds 5, lo becomes 3; mid 3 holds 2, hi
            // becomes 3; the result is 3.
            int mid = (lo + hi) / 2;
            Groupx test = mContactList.get(mid);
            if (Integer.valueOf(test.number) >= Integer.valueOf(c.number)) {
                lo = mid + 1;
            } else {
                hi = mid;
            }

        }
        return hi;

    }


    public void clear() {
        mContactMap.clear();
        mContactList.clear();
    }


}
