/*
 * Orders Contact objects for a list by score: 1000 if the type is adfrind, plus 20 to 23 by status
 * while mSortByStatusxx is set. Higher scores come first, and equal scores fall back to a
 * case-insensitive name order.
 */
package com.eldezo.android.MemberAdapter.ChatsAdeqter;

import com.eldezo.android.MemberAdapter.Contact;

import java.util.Comparator;

class ContactComparatorx implements Comparator<Contact> {
    public boolean mSortByStatus = true;
    public boolean mSortByStatusxx = true;

    @Override
    public int compare(Contact c1, Contact c2) {
        int score1 = 0, score2 = 0;
        if (c1.type == Contact.Type.adfrind){
            score1 = 1000;
        }
        if (c2.type == Contact.Type.adfrind){
            score2 = 1000;
        }

        if (mSortByStatusxx) {
            score1 += 0;
            score2 += 0;
            // Status 1 or 4 ranks highest, then 2, 5 and 3; any other status adds nothing and
            // sorts below these. Example: adfrind with status 3 scores 1020 and comes before a
            // plain contact with status 1 at 23.
            switch (c1.status) {
                case 5:
                    score1 += 21;
                    break;
                case 1:
                case 4:
                    score1 += 23;
                    break;
                case 2:
                    score1 += 22;
                    break;
                case 3:
                    score1 += 20;
                    break;
            }

            switch (c2.status) {
                case 5:
                    score2 += 21;
                    break;
                case 1:
                case 4:
                    score2 += 23;
                    break;
                case 2:
                    score2 += 22;
                    break;
                case 3:
                    score2 += 20;
                    break;
            }
        }

        final int statusDiff = score2 - score1;
        if (statusDiff != 0) {
            return statusDiff;
        }
        return c1.name.compareToIgnoreCase(c2.name);
    }
}
