/*
 * Parses a dotted version of up to three numeric parts, ignoring any suffix from the first '-',
 * and orders versions part by part. Parts not given stay at Integer.MAX_VALUE. So a partial
 * version sorts above every version that spells out the same leading parts, and it prints as 'x'.
 */
package com.raltarel.qp.core.lic;

import java.util.StringTokenizer;

public class Version implements Comparable<Version> {

	/**
	 * Integer.MAX_VALUE marks a part not given; a null or blank string leaves all three parts at
	 * it.
	 */
	int major = Integer.MAX_VALUE;
	int minor = Integer.MAX_VALUE;
	int patch = Integer.MAX_VALUE;

	public Version(String v) {

		if (v != null && v.trim().length() != 0) {
			// Remove -alpha etc parts of the version
			int idx = v.indexOf('-');
			if (idx != -1) {
				v = v.substring(0, idx);
			}

			StringTokenizer st = new StringTokenizer(v, ".");
			try {
				if (st.hasMoreTokens()) {
					this.major = Integer.parseInt(st.nextToken());
				}
				if (st.hasMoreTokens()) {
					this.minor = Integer.parseInt(st.nextToken());
				}
				if (st.hasMoreTokens()) {
					this.patch = Integer.parseInt(st.nextToken());
				}
			} catch (Throwable t) {
				// A non-numeric part such as "1.a" ends the constructor here, so no partly parsed
				// Version is returned.
				throw new IllegalArgumentException("Failed to parse version ["
						+ v + "], must be in the format major[.minor[.patch]]");
			}
		}

	}

	/**
	 * Example: "2.1" against "2.1.5" has equal major and minor values, then patch MAX_VALUE beats
	 * 5, so 2.1 compares as greater.
	 */
	public int compareTo(Version v) {
		if (this.major < v.major) {
			return -1;
		} else if (this.major > v.major) {
			return 1;
		}

		if (this.minor < v.minor) {
			return -1;
		} else if (this.minor > v.minor) {
			return 1;
		}

		if (this.patch < v.patch) {
			return -1;
		} else if (this.patch > v.patch) {
			return 1;
		}

		return 0;
	}

	/**
	 * Output stops at the first missing part, so "3" prints "3.x" and a null version prints "x".
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		if (this.major == Integer.MAX_VALUE) {
			buf.append('x');
		} else {
			buf.append(this.major);
			buf.append('.');
			if (this.minor == Integer.MAX_VALUE) {
				buf.append('x');
			} else {
				buf.append(this.minor);
				buf.append('.');
				if (this.patch == Integer.MAX_VALUE) {
					buf.append('x');
				} else {
					buf.append(this.patch);
				}
			}
		}
		return buf.toString();
	}

}
