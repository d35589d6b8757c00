/*
 * Read access to argument categories: every category, or the one reported as most used.
 */
package com.teltator.skepticalscience.dao;

import com.teltator.skepticalscience.domain.ArgumentCategory;

import java.util.List;

public interface ArgumentCategoryDao {

    public List<ArgumentCategory> findAll();

    public ArgumentCategory findMostUsed();

}
