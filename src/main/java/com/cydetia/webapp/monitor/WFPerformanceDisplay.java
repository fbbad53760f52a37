/*
 * Builds an HTML fragment that summarizes the browser-side performance counters held in a
 * WFSessionPerformanceData. It returns null when there is no data object or no posted performance
 * records. Otherwise it appends "label: value suffix" pairs, separated by &nbsp; and broken into
 * rows with <br>. Totals are divided by their counts to give averages, and byte sizes are
 * converted to KB. Every numeric value passes through longFmt and the string form of
 * addLabelAndValue.
 */
package com.cydetia.webapp.monitor;

import com.cydetia.monitor.WFSessionPerformanceData;

public class WFPerformanceDisplay {
	private static int oneMeg = 1024000;

	public static String browserPerfDataLines(WFSessionPerformanceData spd) {

		if (spd == null) {
			return null;
		}

		if (spd.getBrowser_numPerfPosted() == 0) {
			return null;
		}

		StringBuilder sb = new StringBuilder(1000);

		addLabelAndValue(sb, "Number of page performance posted",
				spd.getBrowser_numberBrowserPerfPosted(), "&nbsp;&nbsp;&nbsp;");

		if (spd.getBrowser_numberContentfulPaint() > 0) {
			// Divides total paint time by the paint count, then by 1000, because the label shows
			// seconds. For example, a total of 4500 over 3 paints gives 1.5, printed as "1.500".
			Double avgPaint = new Double((spd
					.getBrowser_firstContentfulPaint() / (double) spd
					.getBrowser_numberContentfulPaint()) / 1000.0);
			addLabelAndValue(sb, "Average First Paint",
					String.format("%.3f", avgPaint), " Secs&nbsp;&nbsp;");
		}

		if (spd.getBrowser_numberMileStone() > 0) {
			Double avgMile = new Double((spd.getBrowser_mileStoneTime() / (double) spd
					.getBrowser_numberMileStone()) / 1000.0);
			addLabelAndValue(sb, "Average MileStone took",
					String.format("%.3f", avgMile), " Secs&nbsp;&nbsp;");
		}

		sb.append("<br>");
		addLabelAndValue(sb, "Fetched Requests", spd
				.getBrowser_fetchedReqs(), "&nbsp;&nbsp;");

		// This guard prevents division by zero. The long division truncates, so a total of 1000
		// over 3 requests shows as 333.
		if (spd.getBrowser_fetchedReqs() > 0) {
			addLabelAndValue(sb, "Average Stall", (spd
					.getBrowser_preRequestTime() / spd.getBrowser_fetchedReqs()),
					" MSec&nbsp;");
			addLabelAndValue(sb, "Average Request", (spd
					.getBrowser_requestTime() / spd.getBrowser_fetchedReqs()),
					" MSec&nbsp;");
			addLabelAndValue(sb, "Average Response", (spd
					.getBrowser_responseTime() / spd.getBrowser_fetchedReqs()),
					" MSec&nbsp;");
			addLabelAndValue(sb, "Total Size", inKB(spd
					.getBrowser_fetchedSize()), " Kb");

			// Both values must be positive, or the speed would be a division by zero or
			// meaningless. For example, 2,048,000 bytes in 2000 ms gives 2000 KB over 2 s, which
			// is 1000 Kb/Sec, truncated to a long.
			if (spd.getBrowser_largeFetchedSize() > 0
					&& spd.getBrowser_largeFetchedTime() > 0) {

				double seconds = spd.getBrowser_largeFetchedTime()
						/ (double) 1000;
				double fetchSizeK = spd.getBrowser_largeFetchedSize()
						/ (double) 1024;
				long wireSpeed = (long) ((fetchSizeK) / seconds);

				addLabelAndValue(sb, "&nbsp;&nbsp;Estimated Wire Speed",
						wireSpeed, " Kb/Sec");
			}
			sb.append("<br>");
		}

		addLabelAndValue(sb, "Cached Requests", spd.getBrowser_cachedReqs(),
				"&nbsp");

		if (spd.getBrowser_cachedSize() > 0) {
			addLabelAndValue(sb, "Cached Size", inKB(spd.getBrowser_cachedSize()),
					" Kb");
		}

		// This guard keeps the average from dividing by zero.
		if (spd.getBrowser_extRequests() > 0) {
			addLabelAndValue(sb, "&nbsp;&nbsp;&nbsp;External Requests", spd
					.getBrowser_extRequests(), "&nbsp;");
			addLabelAndValue(sb, "Average External Duration", (spd
					.getBrowser_extDuration() / spd.getBrowser_extRequests()),
					" MSecs");
		}

		return sb.toString();
	}

	private static String longFmt(long value) {
		// Uses the default locale's grouping separator, so 1234567 becomes "1,234,567" in an
		// English locale.
		return String.format("%,d", value);
	}

	private static void addLabelAndValue(StringBuilder sb, String label,
			long longValue, String suffix) {
		addLabelAndValue(sb, label, longFmt(longValue), suffix);
	}

	private static void addLabelAndValue(StringBuilder sb, String label,
			String strValue, String suffix) {
		// Each pair ends with a trailing &nbsp; after the suffix, so the next label is spaced from
		// it.
		sb.append(label).append(":&nbsp;").append(strValue).append(suffix)
				.append("&nbsp;");
	}

	private static long inKB(long value) {
		// Rounds to the nearest KB, with exact halves rounding down: 1536 bytes gives 1 and 1537
		// gives 2.
		return ((value + 511) / 1024);
	}
}
