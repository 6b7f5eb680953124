/*
 * Holds a country's name and an int flag id, both set in the constructor and replaceable through
 * setters.
 */
package com.eldezo.android.nawrs;

public class Country {

	private String _name;
	private int _flagId;

	public Country(String name, int flagId) {
		_name = name;
		_flagId = flagId;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;
	}

	public int get_flagId() {
		return _flagId;
	}

	public void set_flagId(int _flagId) {
		this._flagId = _flagId;
	}

}
