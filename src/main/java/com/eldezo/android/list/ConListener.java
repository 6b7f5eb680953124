/*
 * Turns one account's connection events into contact-list updates. Closing, errors and failed
 * reconnects all lead to offline, which marks contacts offline on the main thread and then raises
 * a contact event keyed by the account. Only errors show the offline bar. A successful reconnect
 * refreshes the connection indicator and raises the same event.
 */
package com.eldezo.android.list;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.eldezo.android.MemberAdapter.Contact;
import com.eldezo.android.nawrs.MainActivity;
import com.eldezo.android.talk.Global;

import other.melody.ejabberd.ConnectionListener;

// Connection state of one account: offline marks every contact offline and shows the offline bar.
public class ConListener implements ConnectionListener {
    /**
     * Account JID. It is sent as the "jid" of every contact event this listener raises.
     */
    private final String account;

    public ConListener(String account) {
        this.account = account;
    }

    // A closed connection keeps the bar that tells why it closed.
    public void connectionClosed() {
        offline(null);
    }

    public void connectionClosedOnError(Exception e) {
        // An error always gives a non-null message, even an empty one, so offline shows the bar;
        // only connectionClosed passes null.
        offline(e == null ? "" : e.getMessage());
    }

    public void reconnectingIn(int seconds) {
    }

    public void reconnectionSuccessful() {
        // Posted to the main looper so the activity and the contact list are touched only on the
        // UI thread, whichever thread reports the reconnect.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                MainActivity.showConnectionState();
                contactsChanged();
            }
        });
    }

    public void reconnectionFailed(Exception e) {
        offline(e == null ? "" : e.getMessage());
    }

    private void offline(final String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                for (Contact c : Global.contactListener.mContactList) {
                    // Status 6 is the offline value that MelodyService.statusOf uses. Room,
                    // request and invitation rows keep their status.
                    if (c.type == Contact.Type.user) c.status = 6;
                }
                if (msg != null) MainActivity.showOffline(msg);
                contactsChanged();
            }
        });
    }

    private void contactsChanged() {
        Bundle b = new Bundle();
        b.putString("jid", account);
        // Same event id and name as MelodyService.contactEvent, but here the bundle carries the
        // account JID, not a contact's.
        Global.eventListener.sendEvent(266, "CONTACT_UPDATED", b, null);
    }
}
