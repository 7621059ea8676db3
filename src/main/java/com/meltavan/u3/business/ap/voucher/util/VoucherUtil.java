/*
 * Helpers for building voucher data: summary-name lookup, two yes/no switches read from settings
 * rows, and builders that put a bill map under "bills" and line maps under "billLines". The
 * builders modify and return the caller's data map. The set builders replace billLines, while the
 * add builders append to it. isAvailabeDate rejects dates before the AP or AR initial period, and
 * validCarriage checks that a fee GUID exists.
 */
package com.meltavan.u3.business.ap.voucher.util;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.util.Context;
import com.meltavan.u3Common.busutil.ApUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoucherUtil {
    public static String getSummary(String code) {
        Map map = ApUtil.loadMain("AP_Summary", "cCode", code);
        // An unknown code gives "" rather than null.
        return map != null && !map.isEmpty() ? (String)map.get("cName") : "";
    }

    public static boolean isAdvBalanceApVoucherRecordVoucher() {
        // A missing settings row throws CodeException instead of defaulting. Only the exact
        // lowercase "y" in realvalue means true, so "Y" or null mean false.
        Map map = ((DbSvr)Context.getBean("dbsvr")).queryFirstRow("u3_arap_voucher.AdvBalanceApVoucherRecordVoucher", new Object[0]);
        if (map == null)
            throw new CodeException("voucher.AdvBalanceApVoucherRecordVoucher", new String[0]);
        if ("y".equals(map.get("realvalue")))
            return true;
        else
            return false;
    }

    public static boolean isAdvBalanceArVoucherRecordVoucher() {
        Map map = ((DbSvr)Context.getBean("dbsvr")).queryFirstRow("u3_arap_voucher.AdvBalanceArVoucherRecordVoucher", new Object[0]);
        if (map == null)
            throw new CodeException("voucher.AdvBalanceArVoucherRecordVoucher", new String[0]);
        if ("y".equals(map.get("realvalue")))
            return true;
        else
            return false;
    }

    public static Map<String, Object> setBills(String billGUID, String billTimeStamp, Map<String, Object> data){
        Map<String, Object> bill = new HashMap<String, Object>();
        bill.put("billGUID", billGUID);
        bill.put("billTimeStamp", billTimeStamp);
        data.put("bills", bill);
        return data;
    }

    public static Map<String, Object> addBillLine(String billGUID, String billLineGUID, Map<String, Object> data){
        // An existing billLines list is reused and put back, so repeated calls accumulate lines.
        List<Map<String, Object>> lines = data.get("billLines") == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>)data.get("billLines");
        data.put("billLines", lines);
        Map<String, Object> line = new HashMap<String, Object>();
        line.put("billGUID", billGUID);
        line.put("billLineGUID", billLineGUID);
        lines.add(line);
        return data;
    }

    public static Map<String, Object> setBillLines(String billGUID, String billLineGUID, Map<String, Object> data){
        // Any existing billLines is replaced by a new list holding only this line.
        List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
        Map<String, Object> line = new HashMap<String, Object>();
        line.put("billGUID", billGUID);
        line.put("billLineGUID", billLineGUID);
        lines.add(line);
        data.put("billLines", lines);
        return data;
    }

    public static Map<String, Object> setCheckLines(Map<String, Object> rawData, Map<String, Object> data){
        List<Map<String, Object>> lines = new ArrayList<Map<String, Object>>();
        Map<String, Object> line = new HashMap<String, Object>();
        // The raw row's cCode becomes billGUID and its cGUID becomes billLineGUID; addCheckLines
        // maps them the same way but appends.
        line.put("billGUID", rawData.get("cCode"));
        line.put("billLineGUID", rawData.get("cGUID"));
        lines.add(line);
        data.put("billLines", lines);
        return data;
    }

    public static Map<String, Object> addCheckLines(Map<String, Object> rawData, Map<String, Object> data){
        List<Map<String, Object>> lines = data.get("billLines") == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>)data.get("billLines");
        Map<String, Object> line = new HashMap<String, Object>();
        line.put("billGUID", rawData.get("cCode"));
        line.put("billLineGUID", rawData.get("cGUID"));
        lines.add(line);
        data.put("billLines", lines);
        return data;
    }

    public static boolean isAvailabeDate(Date date, String apar){
        if (date == null){
            return true;
        }
        Map initPeriodDate;
        try {
            // A null date is accepted. If the initial period cannot be read, the exception is
            // swallowed and the date is accepted as well.
            initPeriodDate = ApUtil.getInitPeriodDate(apar);
        } catch (Exception e) {
            return true;
        }
        Object begin = ApUtil.getValue(initPeriodDate.get("begin"));
        // A date strictly before the period's begin throws CodeException titled "应付" for "AP",
        // "应收" for "AR" and "" otherwise. A date equal to begin passes.
        if (date.compareTo((Date)begin) < 0){
            String title = "";
            if ("AP".equals(apar))
                title = "应付";
            else if ("AR".equals(apar))
                title = "应收";
            throw new CodeException("ap.voucher.initDate", new String[]{title});
        }
        return true;
    }

    /**
     * 对字符串里的特殊字符进行转义
     */
    public static String escapeCharacter(Object obj){
        String convertStr = "";
        if(null == obj){
            return "";
        }
        // Non-String objects become "" rather than their toString. "&" is replaced first so the
        // new entities are not escaped again. For example, "a<b&c" becomes "a&lt;b&amp;c".
        if(obj instanceof String){
            convertStr = obj.toString();
        }
        return convertStr.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
	/**
	 * 验证费用表中的费用GUID是否存在
	 * @param dbService
	 * @param value
	 * @return
	 */
	public static boolean validCarriage(DbSvr dbService,String value){
		// Returns true when CM_Carriage has a row whose cGUID equals value.
		return dbService.isHasResult("select 1 from CM_Carriage where cGUID = ?", new Object[]{value});
	}
}
