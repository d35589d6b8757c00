/*
 * Plain mutable holder for one argument's fields, all public and nullable, with a toString that
 * prints each of them.
 */
package com.teltator.skepticalscience.domain;

public final class Argument {

	public Long argumentId;

	public Long changedAt;

	public String detail;

	public String heading;

	public String scienceSays;
	
	public String skepticsSay;

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Argument [argumentId=" + argumentId + ", changedAt=" + changedAt + ", detail=" + detail + ", heading="
			+ heading + ", scienceSays=" + scienceSays + ", skepticsSay=" + skepticsSay + "]";
	}
}
