/*
 * Starts a StringBuilder seeded with one string; a null argument appends "null".
 */
package com.evdalix.quickcapture.build.utils;

public final class LogMessageBuilder {

	public static StringBuilder newStringBuilder(String string) {
	  return new StringBuilder().append(string);
	}
}
