package com.ixnonix.app.api.call;

import java.util.ArrayList;
import java.util.List;

/**
 * The params of one API call, posted form-encoded in the order they were added.
 */
public class BasicApiCall {
	private List<Param> params = new ArrayList<Param>();

	public void addParam(Param param) {
		params.add(param);
	}

	public List<Param> getParams() {
		// Returns the list itself, not a copy; params added through it are posted too.
		return params;
	}
}
