/*
 * Mutable holder for one argument category: its heading, a local id, and the ids of its arguments
 * collected in insertion order.
 */
package com.teltator.skepticalscience.domain;

import java.util.ArrayList;

public final class ArgumentCategory {

	public ArrayList<Long> argumentIds;
	
	public String heading;
	
	public Long localId;

	/**
	 * The list is created here so that addArgumentId works right after construction; duplicates
	 * and null ids are kept as given.
	 */
	public ArgumentCategory() {
		argumentIds = new ArrayList<Long>();
	}

	public void addArgumentId(Long id) {
		argumentIds.add(id);
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "ArgumentCategory [argumentIds=" + argumentIds + ", heading=" + heading + ", localId=" + localId + "]";
	}

}
