/*
 * Turns a byte count given as a decimal string into a KB or MB label, and rewrites a
 * dash-separated date string so its second and third fields have two digits, joined by slashes.
 */
package com.simple.simpletool;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class SetAppFormat {
	public SetAppFormat(Context context) {
	}

	public String appSizeFormat(String appDir) {
		double fm = Integer.valueOf(appDir) / 1024.0;
		// For example, "2097152" gives fm = 2048.0, which is at least 1000, so the result is
		// "2.0MB". "512" gives "0.5KB", and "0" gives "0.00B".
		return (fm == 0) 
				? "0.00B" 
				: (fm >= 1000) 
					? (String.valueOf(new BigDecimal(String.valueOf(fm/1024)).setScale(2, RoundingMode.HALF_UP).doubleValue()) +"MB") 
							: (String.valueOf(fm) + "KB");
	}
	
	public String setFormat(String date){
		String [] d = date.split("-");
		if (d.length >= 3) {
			String m = "",n = "";
			// A field below 10, such as "3", becomes "03". Input with fewer than three fields is
			// returned unchanged.
			if (Integer.valueOf(d[1]) < 10) {
				m = "0" + d[1];
			}else {
				m = d[1];
			}
			if (Integer.valueOf(d[2]) < 10) {
				n = "0" + d[2];
			}else {
				n = d[2];
			}
			date = d[0] + "/" + m + "/" + n;
		}
		return date;
	}
	

}
