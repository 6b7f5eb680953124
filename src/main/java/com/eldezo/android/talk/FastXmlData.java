/*
 * Wraps a string, or a presence packet's toString form, as a char array and hands it to the
 * FastXml parser as input.
 */
package com.eldezo.android.talk;

import other.melody.ejabberd.packet.Presence;

public class FastXmlData extends FastXml {
	private char[] mData = null;

	public FastXmlData() {
		super.init();
	}

	public FastXmlData(String data) {
		super.init();
		mData = data.toCharArray();
		this.setInput(mData, 0, mData.length);
	}

	public FastXmlData(Presence data) {
		super.init();
		mData = data.toString().toCharArray();
		this.setInput(mData, 0, mData.length);
	}
}
