package com.eldezo.android.room;

import java.util.Collection;

import other.melody.ejabberd.XMPPException;
import other.melody.xmpp.muc.Affiliate;

/**
 * Lists the owner affiliates of the conference stored under Owner.account and Owner.group.
 */
public class OwnerFragment extends MemberFragment {

	@Override
	protected Collection<Affiliate> affiliates() throws XMPPException {
		return muc.getOwners();
	}

	@Override
	protected String title() {
		return "Owners";
	}
}
