/*
 * Formats the current local date and time as a 14-digit yyyyMMddHHmmss string, with each field
 * below 10 given a leading zero.
 */
package cn.melrinex.android.util;

import java.util.Calendar;

public class BuildTimeString {
	public static String buildTime() {
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		// Calendar months count from 0, so March reads 2 and is written as "03".
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		return new StringBuilder().append(year)
				.append((month < 10) ? ("0" + month) : month).append((date < 10) ? ("0" + date) : date)
				.append((hour < 10) ? ("0" + hour) : hour).append((minute < 10) ? ("0" + minute) : minute)
				.append((second < 10) ? ("0" + second) : second).toString();
	}
}
