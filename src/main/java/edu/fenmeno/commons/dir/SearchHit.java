/*
 * Wraps the attribute map of one search result, keyed by attribute ID with all values in a list.
 */
package edu.fenmeno.commons.dir;

import java.util.List;
import java.util.Map;

public class SearchHit {
	private Map<String,List<String>> iv_nameValMap;
	
	public SearchHit(Map<String, List<String>> searchResults) {
		iv_nameValMap = searchResults;
	}

	public boolean containsAttr(String attrName) {
		return iv_nameValMap.containsKey(attrName);
	}

	/**
	 * Gives null for an attribute the entry did not return, so check containsAttr first.
	 */
	public List<String> getAttrValue(String attrName) {
		return iv_nameValMap.get(attrName);
	}

}
