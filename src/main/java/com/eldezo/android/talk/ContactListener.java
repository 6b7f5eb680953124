/*
 * Keeps known contacts in a map by jid and in mContactList, which is kept sorted by comparator
 * under the object's lock. addContact replaces any contact with the same jid and inserts the new
 * one at its binary-search position, and setSortByName re-sorts the whole list after switching
 * modes.
 */
package com.eldezo.android.talk;

import com.eldezo.android.MemberAdapter.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Known contacts by jid, plus a list ordered by name, or by status then name. */
public class ContactListener {
    private final Map<String, Contact> mContactMap = new HashMap<>();
    public final List<Contact> mContactList = new ArrayList<>();
    private boolean sortByName = true;

    private final Comparator<Contact> comparator = new Comparator<Contact>() {
        @Override
        public int compare(Contact a, Contact b) {
            // In status mode the lower status value comes first, and contacts with equal status
            // fall through to the name order.
            if (!sortByName && a.status != b.status) {
                return a.status - b.status;
            }
            // String.valueOf lets null names compare as the text "null" instead of throwing.
            return String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
        }
    };

    public synchronized Contact getContact(String jid) {
        return mContactMap.get(jid);
    }

    public synchronized void addContact(Contact c) {
        Contact old = mContactMap.put(c.jid, c);
        if (old != null) {
            // The old entry is removed before the search so the list holds one entry per jid and
            // stays sorted for binarySearch.
            mContactList.remove(old);
        }
        int i = Collections.binarySearch(mContactList, c, comparator);
        // binarySearch returns minus the insertion point minus one when there is no equal element,
        // so i = -3 gives index 2.
        mContactList.add(i < 0 ? -i - 1 : i, c);
    }

    public synchronized void removeContact(Contact c) {
        Contact old = mContactMap.remove(c.jid);
        // Removes the stored instance when there is one, which may be a different object from the
        // one passed in.
        mContactList.remove(old != null ? old : c);
    }

    public synchronized void setSortByName(boolean sortByName) {
        this.sortByName = sortByName;
        Collections.sort(mContactList, comparator);
    }
}
