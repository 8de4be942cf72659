/*
 * Holds an ordered list of key/value string pairs and converts it to and from text. In that text,
 * ';' separates pairs, ':' separates key from value, and a backslash escapes any of those three
 * characters. get, set and remove act on the first pair with a matching key, while add appends
 * even if the key already exists. applyChecksum stores a checksum over every other pair under the
 * key "checksum", and validChecksum compares against it.
 */
package com.zenvira.library;

import java.util.ArrayList;

public class StringParams {
	public static final String TAG = "StringParams";
	private ArrayList mParams = new ArrayList();

	public StringParams() {
		
	}
	
	public StringParams(String src) {
		decode(src);
	}
	
	/**
	 * For example, a;b becomes a\;b and c:d becomes c\:d.
	 */
	private String escape(String entry) {
		String result = "";
		final String esc = "\\";
		for (int x=0; x<entry.length(); x++) {
			char ch = entry.charAt(x);
			if (ch == '\\' || ch == ';' || ch == ':') {
				result = result.concat(esc);
			}
			result = result.concat(""+ch);
		}
		return result;
	}
	
	public void add(String key, int value) {
		mParams.add(new StringPair(this,key,String.valueOf(value)));
	}
	
	public void add(String key, String value) {
		mParams.add(new StringPair(this,key,value));
	}
	
	public void applyChecksum() {
		setOrAdd("checksum",getChecksum());
	}
	
	public void clear() {
		mParams.clear();
	}
	
	/**
	 * Replaces the current pairs. For example, "a:b;c;:x" gives (a,b) and (c,""), and the ":x"
	 * pair is dropped because its key is empty. A ':' after the first one goes into the value, so
	 * "k:v:w" yields the value "v:w". An escaped character is kept literally, and a trailing lone
	 * backslash is discarded.
	 */
	public void decode(String src) {
		mParams.clear();

		final char sep1 = ';';
		final char sep2 = ':';
		final char esc = '\\';
		
		String[] buf = {"",""};
		boolean escaping = false;
		int mode=0;
		
		int x;
		for (x=0; x<src.length(); x++) {
			char ch = src.charAt(x);
			if (ch == sep1 && !escaping) {
				if (buf[0].length()>0) {
					mParams.add(new StringPair(this,buf[0],buf[1]));
				}
				buf[0] = "";
				buf[1] = "";
				mode = 0;	
			} else if (ch == sep2 && !escaping && mode==0) {
				mode=1;
			} else if (ch == esc && !escaping) {
				escaping = true;
			} else {
				buf[mode] = buf[mode] + ch;
				escaping = false;
			}
		}
		if (buf[0].length()>0) {
			mParams.add(new StringPair(this,buf[0],buf[1]));
		}
	}
	
	public String encode() {
		
		String result = "";
		final String sep1 = ";";
		final String sep2 = ":";
		
		int x;
		for (x=0; x<mParams.size(); x++) {
			StringPair sp = (StringPair)mParams.get(x);
			if (result.length()>0) {
				result = result.concat(sep1);
			}
			
			result = result.concat(escape(sp.first));
			// An empty value is written without ':', and decode reads it back as "".
			if (sp.second.length()>0) {
				result = result.concat(sep2);
				result = result.concat(escape(sp.second));
			}
		}
		
		return result;		
	}
	
	public String get(String name) {
		int x;
		for (x=0; x<mParams.size(); x++) {
			StringPair sp = (StringPair)mParams.get(x);
			if (sp.first.equals(name)) {
				return sp.second;
			}
		}
		// The same "" comes back for a missing key and for a key whose value is empty.
		return "";
	}
	
	/**
	 * Hashes keys and values and skips the checksum entry. Hash is additive, so reordering the pairs
	 * does not change the result.
	 */
	public int getChecksum() {
		Hash hash = new Hash();
		int x;
		for (x=0; x<mParams.size(); x++) {
			StringPair sp = (StringPair)mParams.get(x);
			String key = sp.first;
			if (key.equals("checksum"))
				continue;
			String value = sp.second;
			hash.add(key);
			hash.add(value);
		}
		
		return hash.get();
	}
	
	public boolean remove(String key) {
		boolean result=false;
		int index;
		for (index=0; index<mParams.size(); index++) {
			StringPair sp = (StringPair)mParams.get(index);
			if (sp.first.equals(key)) {
				// Only the first pair with the key is removed; later duplicates stay.
				if (mParams.remove(index) != null) {
					result = true;
				}
				break;
			}
		}
		return result;
	}
	
	public boolean set(String name, String value) {
		boolean result = false;
		int x;
		for (x=0; x<mParams.size(); x++) {
			StringPair sp = (StringPair)mParams.get(x);
			if (sp.first.equals(name)) {
				sp.second = value;
				result=true;
				break;
			}
		}
		return result;
	}
	
	public void setOrAdd(String key, int value) {
		// Updates the first existing pair, or appends a new one when the key is absent.
		if (!set(key,String.valueOf(value))) {
			add(key,value);
		}
	}
	
	public void setOrAdd(String key, String value) {
		if (!set(key,value)) {
			add(key,value);
		}
	}
	
	public boolean validChecksum() {
		int checksum = getChecksum();
		// When no checksum pair exists, get returns "" and parseInt throws NumberFormatException;
		// a non-numeric value throws the same way.
		int cksum_given = Integer.parseInt(get("checksum"));
		
		return (checksum == cksum_given)?true:false;
	}

	public static class StringPair {
		public StringPair(StringParams parent) {
			params = parent;
			first = "";
			second = "";
		}
		
		public StringPair(StringParams parent, String part1, String part2) {
			params = parent;
			
			// Null parts are stored as "", so encode and the key comparisons never see null.
			if (part1 == null) part1 = "";
			if (part2 == null) part2 = "";
			
			first = part1;
			second = part2;
		}
		
		final StringParams params;
		public String first;
		public String second;
	}
}
