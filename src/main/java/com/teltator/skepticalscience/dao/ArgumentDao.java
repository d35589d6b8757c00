/*
 * Read access to arguments: the full list, or one argument looked up by its numeric id.
 */
package com.teltator.skepticalscience.dao;

import com.teltator.skepticalscience.domain.Argument;

import java.util.List;

public interface ArgumentDao {

	public List<Argument> findAll();

	public Argument findById(Long argumentId);

}
