/*
 * Stand-in for the batch framework's message tree node: a name, a value and ordered children.
 */
package com.hisun.message;

import java.util.ArrayList;
import java.util.List;

public class HiETF {

	private final String name;
	private String value;
	private final List<HiETF> children = new ArrayList<HiETF>();

	public HiETF(String name) {
		this.name = name;
	}

	/** First child of that name, or null. */
	public HiETF getChildNode(String childName) {
		for (HiETF child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	/** Value of the first child of that name, or null when there is none. */
	public String getChildValue(String childName) {
		HiETF child = getChildNode(childName);
		return child == null ? null : child.value;
	}

	/** Sets the first child of that name, or appends one. */
	public void setChildValue(String childName, String childValue) {
		HiETF child = getChildNode(childName);
		if (child == null) {
			child = appendNode(childName);
		}
		child.value = childValue;
	}

	/** Appends a new child and returns it. */
	public HiETF appendNode(String childName) {
		HiETF child = new HiETF(childName);
		children.add(child);
		return child;
	}

	/** Value at a dotted path below this node; a plain name is a direct child. */
	public String getGrandChildValue(String path) {
		HiETF node = this;
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length - 1 && node != null; i++) {
			node = node.getChildNode(names[i]);
		}
		return node == null ? null : node.getChildValue(names[names.length - 1]);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(name);
		if (value != null) {
			sb.append('=').append(value);
		}
		if (!children.isEmpty()) {
			sb.append(children);
		}
		return sb.toString();
	}
}
