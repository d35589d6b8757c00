/*
 * Sends one usage report for an argument, with optional coordinates, and tells whether it
 * succeeded.
 */
package com.teltator.skepticalscience.dao;

public interface ReportDao {

	public boolean report(String deviceId, int argumentId, Double longitude, Double latitude);

}
