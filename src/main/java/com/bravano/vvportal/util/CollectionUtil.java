/*
 * Null-safe emptiness check: a null collection counts as empty.
 */
package com.bravano.vvportal.util;

import java.util.Collection;

public class CollectionUtil {

	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
