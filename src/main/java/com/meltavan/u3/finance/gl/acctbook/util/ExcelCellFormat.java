/*
 * Builds jxl cell formats for spreadsheet export and caches each one in a map on first request, so
 * repeated calls with the same arguments return the same WritableCellFormat instance. Title and
 * memo formats use fixed keys, while plain and number formats are keyed by their two arguments
 * joined with a colon. destory drops the cache, so formats built after it are new objects.
 */
package com.meltavan.u3.finance.gl.acctbook.util;

import java.util.HashMap;
import java.util.Map;

import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.VerticalAlignment;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;

public class ExcelCellFormat {

	/**
	 * Keys are 'titleFormat', 'memoFormat', or argument pairs such as 'left:y' or '0.00:right'.
	 */
	private Map<String, WritableCellFormat> formatMap = new HashMap<String, WritableCellFormat>();

	public WritableCellFormat getTitleFormat(){
		WritableCellFormat titleFormat = formatMap.get("titleFormat");
		if(titleFormat == null){
			WritableFont titleFont = new WritableFont(WritableFont.TIMES,14,WritableFont.BOLD,false);
			titleFormat = new WritableCellFormat(titleFont);
			try {
				titleFormat.setAlignment(Alignment.CENTRE);
				titleFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.formatMap.put("titleFormat",titleFormat);
		}
		return titleFormat;
	}

	/**
	 * 获取普通单元格格式
	 * @param bar 左中右,三选一,小写英文
	 * @param bordery 是否画边框,y/其他
	 */
	public WritableCellFormat getFormat(String bar, String bordery){
		// Example: getFormat("right","y") is stored under 'right:y' with right alignment and thin
		// borders on all sides. A bar other than left, right or center keeps the default
		// alignment, and any bordery other than 'y' gives no border.
		String key = bar+":"+bordery;
		WritableCellFormat format = formatMap.get(key);
		if(format == null){
			format = new WritableCellFormat();
			// A setter exception is only printed, and the format is still cached with whatever
			// settings were applied before it.
			try {
				if(bar.equals("left")) format.setAlignment(Alignment.LEFT);
				if(bar.equals("right")) format.setAlignment(Alignment.RIGHT);
				if(bar.equals("center")) format.setAlignment(Alignment.CENTRE);
				if(bordery.equals("y")) format.setBorder(Border.ALL, BorderLineStyle.THIN);
				format.setVerticalAlignment(VerticalAlignment.CENTRE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.formatMap.put(key,format);
		}

		return format;
	}

	public WritableCellFormat getMemoFormat(){
		WritableCellFormat memoformat = formatMap.get("memoFormat");
		if(memoformat == null){
			WritableFont memoFont = new WritableFont(WritableFont.TIMES,10,WritableFont.NO_BOLD,false);
			memoformat = new WritableCellFormat(memoFont);
			try {
				memoformat.setAlignment(Alignment.LEFT);
				memoformat.setVerticalAlignment(VerticalAlignment.CENTRE);
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.formatMap.put("memoFormat",memoformat);
		}
		return memoformat;
	}

	public WritableCellFormat getNumFormat(String template,String align){
		String key = template+":"+align;
		WritableCellFormat format = formatMap.get(key);
		if(format == null){
			// The template is a number pattern such as '0.00'; unlike getFormat, these cells
			// always get a thin border.
			NumberFormat nf = new NumberFormat(template);
			format = new WritableCellFormat(nf);
			try {
				format.setBorder(Border.ALL, BorderLineStyle.THIN);
				if(align.equals("left")) format.setAlignment(Alignment.LEFT);
				if(align.equals("right")) format.setAlignment(Alignment.RIGHT);
				if(align.equals("center")) format.setAlignment(Alignment.CENTRE);
				format.setVerticalAlignment(VerticalAlignment.CENTRE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.formatMap.put(key,format);
		}
		return format;
	}

	public void destory(){
		formatMap = new HashMap<String, WritableCellFormat>();
	}

}
