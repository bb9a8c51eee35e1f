package com.ixnonix.app.api.call;

/**
 * One named value of an API call.
 */
public class Param {
	private String name;
	private String value;

	/**
	 * Name and value are set only here.
	 */
	public Param(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
