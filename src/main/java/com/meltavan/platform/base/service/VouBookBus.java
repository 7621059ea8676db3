/*
 * Serves binding records in GL_VoucherBookIn, each covering a range of voucher codes for one year,
 * month and voucher type, with a running binding number iCurrentCount. The lookup methods read
 * screen values from a map and return a result map. getZdxx and getPzzs both take the next binding
 * number as the highest stored iCurrentCount plus one. Problems come back as a text under "msg" in
 * the returned map rather than as exceptions, and delItem uses the same convention.
 */
package com.meltavan.platform.base.service;

import com.meltavan.platform.base.mapping.Table;
import com.meltavan.platform.db.AbstractTransactionPlugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.gl.pz.service.PzService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VouBookBus extends AbstractTransactionPlugin implements IdictYwBus {

	@Override
	public void addItemTransaction(DbSvr dbSvr, Table table, Map data) {
		
	}

	@Override
	public void delItemTransaction(DbSvr dbSvr, Table table, String cGuid) {
	}

	@Override
	public void editItemTransaction(DbSvr dbSvr, Table table, Map data) {
		
	}

	@Override
	public void forbidItemTransaction(DbSvr dbSvr, Table table, String cGuid,
			int iStatus) {
	}

	@Override
	public Map addItem(Table table, Map data) {
		return null;
	}

	@Override
	public Map delItem(Table table, String cGuid) {
		Map msg = new HashMap();
		// Finds records of the same year, month and voucher type as cGuid that have a higher
		// iCurrentCount. A message is set only when such a later record exists, so the map is
		// empty when cGuid is the last binding of its period and type.
		String sql = "select * from gl_voucherBookin a,(select * from gl_voucherBookin where cGUID=?) as M where " +
				"a.iYear=M.iYear and a.iMonth=M.iMonth and a.cVoutypeGUID=M.cVoutypeGUID and a.iCurrentCount>M.iCurrentCount";
		List list = this.getDbService().getListResult(sql, new Object[]{cGuid});
		if(list!=null&&list.size()>0){
			msg.put("msg", "\u540c\u4e00\u671f\u95f4\uff0c\u540c\u4e00\u51ed\u8bc1\u7c7b\u578b\uff0c\u53ea\u80fd\u4ece\u6700\u540e\u4e00\u5f20\u5220\u8d77\uff01");
		}
		return msg;
	}

	@Override
	public Map editItem(Table table, Map data) {
		return null;
	}

	@Override
	public Map editItemPre(Table table, Map data) {
		return null;
	}

	@Override
	public void doSubmitInTransaction(AbstractForm af, DataMsgBus dmb) {
		
	}

	@Override
	public Map forbidItem(Table table, String cGuid, int iStatus) {
		return null;
	}

	/**
	 * The year arrives under "value", and a missing entry throws NullPointerException. Only
	 * periods with iStatus 1 and ileaf 1 are listed, in ascending order, with the month number
	 * used as both dm and mc.
	 */
	public Map getMonth(Map columnValue){
		String iYear=columnValue.get("value").toString();
		String iYearValueSql="select iMonth as dm,iMonth as mc from GL_Period where iYear=? and iStatus=1 and ileaf=1 order by iMonth asc";
		Map result=new HashMap();
		result.put("list", this.getDbService().getListResult(iYearValueSql, new Object[]{iYear}));
		return result;
	}
	
	/**
	 * Returns the year and month stored on the GL row of CO_SysInit as integers, or null when that
	 * row is absent.
	 */
	public Map getPeriod(Map columnValue){
		Map result=null; 
		String getPeriod="select * from CO_SysInit where cSubSysCode='GL'";
		Map period= this.getDbService().getOneRecorder(getPeriod, new Object[0]);
		if(period!=null){
			result=new HashMap();
			result.put("iYear", Integer.parseInt(period.get("iYear").toString()));
			result.put("iMonth", Integer.parseInt(period.get("iMonth").toString()));
		}
		return result;
	}
	
	/**
	 * Proposes the next binding for the given year, month and voucher type: its number, the code
	 * range, the voucher count and the first and last voucher dates. Each check below returns
	 * early with "msg"; the last check also leaves iCurrentCount in the map.
	 */
	public Map getZdxx(Map columnValue){
		Map result=new HashMap();
		String cVoutypeGUID=columnValue.get("cVoutypeGUID").toString();
		String iYear=columnValue.get("iYear").toString();
		String iMonth=columnValue.get("iMonth").toString();
		// When ifVoucherTypeBreak is true for the period and type, the method returns a message
		// before any counting.
		PzService pzService = (PzService) Context.getBean("PzService");
		boolean ifbreak=pzService.ifVoucherTypeBreak(iYear, iMonth, cVoutypeGUID);
		if(ifbreak){
			result.put("msg", "\u9009\u62e9\u671f\u95f4\u5185\u8be5\u51ed\u8bc1\u7c7b\u578b\u65ad\u53f7\uff0c\u8bf7\u5148\u8fdb\u884c\u6574\u7406");
			return result;
		}
		// Only vouchers with iStatus 1 or 2 are counted. The count also becomes cCodeTo, so codes
		// are taken to run from 1 up to this count.
		String pzsSql="select count(cGUID) as num from GL_Voucher where (iStatus=1 or iStatus=2)and iYear=? and iMonth=? and cVouTypeGUID=?";
		int iVoucherCount= Integer.parseInt(this.getDbService().getOneRecorder(pzsSql, new Object[]{iYear, iMonth, cVoutypeGUID}).get("num").toString());
		if(iVoucherCount==0){
			result.put("msg", "\u9009\u62e9\u671f\u95f4\u5185\u8be5\u51ed\u8bc1\u7c7b\u578b\u6ca1\u6709\u6709\u6548\u51ed\u8bc1");
			return result;
		}
		// When the period and type have no bindings yet, max returns null and the number stays 1.
		String maxNumSql="select max(icurrentcount) as maxnum from GL_VoucherBookIn where iYear=? and iMonth=? and cVouTypeGUID=?";
		int iCurrentCount=1;//当前装订号
		Map record=this.getDbService().getOneRecorder(maxNumSql, new Object[]{iYear, iMonth, cVoutypeGUID});
		if(record.get("maxnum")!=null){
			iCurrentCount=Integer.parseInt(record.get("maxnum").toString())+1;
		}
		result.put("iCurrentCount", iCurrentCount);
		int cCodeFrom=0;
		if(iCurrentCount==1){//为第一张装订
			cCodeFrom=1;
		}else{//获取已装订的最大号+1
			// Continues after the highest bound cCodeTo, compared numerically. Example: 25
			// vouchers and a highest bound code of 10 give cCodeFrom 11, cCodeTo 25 and
			// iVoucherCount 15. A highest bound code of 25 or more leaves nothing to bind.
			String maxCodeToSql="select max(cast(cCodeTo as integer)) as maxnum from GL_VoucherBookIn where iYear=? and iMonth=? and cVouTypeGUID=?";
			int maxNum=Integer.parseInt(this.getDbService().getOneRecorder(maxCodeToSql, new Object[]{iYear, iMonth, cVoutypeGUID}).get("maxnum").toString());
			if(iVoucherCount<=maxNum){
				result.put("msg", "\u9009\u62e9\u671f\u95f4\u5185\u8be5\u51ed\u8bc1\u7c7b\u578b\u7684\u51ed\u8bc1\u5df2\u7ecf\u88c5\u8ba2\u5b8c\u6bd5");
				return result;
			}
			cCodeFrom=maxNum+1;
		}
		result.put("cCodeFrom", cCodeFrom);
		result.put("cCodeTo", iVoucherCount);
		result.put("iVoucherCount",iVoucherCount -cCodeFrom +1);
		// The bounds are ints computed above, so only digits enter the SQL. Each date keeps the
		// first ten characters of its string form.
		String zdkssjSql="select min(dVouDate) as mindate,max(dVouDate) as maxdate from GL_Voucher where iYear=? and iMonth=? and cVouTypeGUID=? and cast(cCode as integer)>="+cCodeFrom+" and cast(cCode as integer)<="+iVoucherCount+"";
		record=this.getDbService().getOneRecorder(zdkssjSql, new Object[]{iYear, iMonth, cVoutypeGUID});
		result.put("dBeginDate", record.get("mindate").toString().substring(0, 10));
		result.put("dEndDate", record.get("maxdate").toString().subSequence(0, 10));
		return result;
	}
	
	/**
	 * Recomputes the count, date span and next number for a code range the user entered. It counts
	 * vouchers of any iStatus and runs none of getZdxx's checks.
	 */
	public Map getPzzs(Map columnValue){
		String cVoutypeGUID=columnValue.get("cVoutypeGUID").toString();
		String iYear=columnValue.get("iYear").toString();
		String iMonth=columnValue.get("iMonth").toString();
		String cCodeFrom=columnValue.get("cCodeFrom").toString();
		String cCodeTo=columnValue.get("cCodeTo").toString();
		// cCodeFrom and cCodeTo are bound as strings and compared with the numeric cast of cCode.
		String pzNumSql="select count(cGUID) as num from GL_Voucher where iYear=? and iMonth=? and cVouTypeGUID=? and cast(cCode as integer)>=? and cast(cCode as integer)<=?";
		Map record=this.getDbService().getOneRecorder(pzNumSql, new Object[]{iYear, iMonth, cVoutypeGUID, cCodeFrom, cCodeTo});
		int iVoucherCount=0; 
		if(record.get("num")!=null){
			iVoucherCount= Integer.parseInt(record.get("num").toString());
		}
		Map result=new HashMap();
		result.put("iVoucherCount", iVoucherCount);
		String zdkssjSql="select min(dVouDate) as mindate,max(dVouDate) as maxdate from GL_Voucher where iYear=? and iMonth=? and cVouTypeGUID=? and cast(cCode as integer)>=? and cast(cCode as integer)<=?";
		record=this.getDbService().getOneRecorder(zdkssjSql, new Object[]{iYear, iMonth, cVoutypeGUID, cCodeFrom, cCodeTo});
		// When no voucher falls in the range, min and max are null and both dates are left out.
		if(record.get("mindate")!=null){
			result.put("dBeginDate", record.get("mindate").toString().substring(0, 10));
		}
		if(record.get("maxdate")!=null){
			result.put("dEndDate", record.get("maxdate").toString().subSequence(0, 10));
		}
		String maxNumSql="select max(icurrentcount) as maxnum from GL_VoucherBookIn where iYear=? and iMonth=? and cVouTypeGUID=?";
		int iCurrentCount=1;//当前装订号
		record=this.getDbService().getOneRecorder(maxNumSql, new Object[]{iYear, iMonth, cVoutypeGUID});
		if(record.get("maxnum")!=null){
			iCurrentCount=Integer.parseInt(record.get("maxnum").toString())+1;
		}
		result.put("iCurrentCount", iCurrentCount);
		return result;
	}
	
}
