/*
 * Common contract for turning an XML input source into a list of parsed objects.
 */
package com.teltator.skepticalscience.parser;

import java.util.ArrayList;

import org.xml.sax.InputSource;

public interface Parser<T> {

	ArrayList<T> parse(InputSource data);
}
