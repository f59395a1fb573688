// Stand-in for WebSphere's com.ibm.websphere.security.Result: the list a custom registry returns from its searches.
package com.ibm.websphere.security;

import java.util.List;

public class Result implements java.io.Serializable {
	private List list;

	public void setList(List list) {
		this.list = list;
	}

	public List getList() {
		return list;
	}
}
