/*
 * Rebuilds the preset tax voucher templates for one tax code. getListTeml reads the preset rows
 * and turns account, voucher type and tax category codes into GUIDs through three code-to-GUID
 * lookup maps. It then groups the rows into template headers and their lines, giving each a
 * freshly generated key. saveTaxVouTpl turns that result into one batch: first it deletes all
 * existing headers and lines, then it inserts the new ones, and it passes the batch to
 * executeAllEso. Every value read from a query row passes through IsNull first.
 */
package com.meltavan.u3.finance.ftctax;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.keygen.SimpleKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaxUtil {
	public static void saveTaxVouTpl(DbSvr svr,String taxcode){
		if (svr==null){
			svr= DbSvr.getDbService(null);
		}
		Map maplist=getListTeml(svr,taxcode);
		StringBuffer sql=new StringBuffer();
		Map mainTpl=null,subTpl=null;
		List subTpllist=null;
		List esos=new ArrayList();
		// The deletes are queued first and whatever the query finds, so even when no preset rows
		// exist the batch still empties both template tables.
		esos.add(new Eso("delete from TX_TaxVoucherTpl",null));
		esos.add(new Eso("delete from TX_TaxVoucherTplLine",null));
		if (maplist!=null&&!maplist.isEmpty()){
			mainTpl=(Map)maplist.get("mainTpl");
			subTpl=(Map)maplist.get("subTpl");
			subTpllist=new ArrayList();
			if (mainTpl!=null&&!mainTpl.isEmpty()){
				
				// Each key is a template code; its header insert is queued before its line
				// inserts, and iAffix is always written as 0.
				for(String key:(Set<String>)mainTpl.keySet()){
					sql.delete(0, sql.length());
					sql.append("insert into TX_TaxVoucherTpl(cGUID,cCode,cName,cTaxCategoryGUID,cVouTypeGUID,iAffix) values('")
					.append(((Map)mainTpl.get(key+"")).get("cGUID")+"").append("','")
					.append(((Map)mainTpl.get(key+"")).get("cTempCode")+"").append("','")
					.append(((Map)mainTpl.get(key+"")).get("cTempName")+"").append("','")
					.append(((Map)mainTpl.get(key+"")).get("cTaxtype")+"").append("','")
					.append(((Map)mainTpl.get(key+"")).get("vouchtype")+"").append("','0')");
					esos.add(new Eso(sql.toString(), null));
					// subTpl is keyed by the same template codes, so a header with no matching
					// rows gets no line inserts.
					subTpllist=(List)subTpl.get(key+"");
					if (subTpllist!=null&&subTpllist.size()>0){
						for(Object map:subTpllist){
							sql.delete(0, sql.length());
							// Every line gets an empty cCurGUID and iStatus 1; cTAXVTplGUID holds
							// the generated header GUID, which links the line to the header queued
							// just above.
							sql.append("insert into TX_TaxVoucherTplLine(cGUID,cTAXVTplGUID,iRowNumber,cAcctGUID,cSummary,iDCDir,cCurGUID,iStatus) values('")
							.append(((Map)map).get("cGUID")+"").append("','")
							.append(((Map)map).get("cTAXVTplGUID")+"").append("','")
							.append((((Map)map).get("iRowNumber")+"")).append("','")
							.append(((Map)map).get("cAcctGUID")+"").append("','")
							.append(((Map)map).get("cSummary")+"").append("','")
							.append(((Map)map).get("iDCDir")+"").append("','','1')");
							esos.add(new Eso(sql.toString(), null));
						}
					}
				}
			}
		}
		svr.executeAllEso(esos);
	}
	/**
	 * Returns "mainTpl" (template code to header map) and "subTpl" (template code to list of line
	 * maps), both empty when the query finds no rows. taxcode must be non-null because it is
	 * trimmed, and "01" is queried as "02".
	 */
	public static Map getListTeml(DbSvr svr,String taxcode) {
		if (svr==null){
			svr= DbSvr.getDbService(null);
		}
		if (taxcode.trim().equals("01")){
			taxcode="02";
		}
		List list = svr.queryForList("ftc_it_accounting_sql_common.select_Allpreset_taxVouTplByCode", new Object[] { taxcode });
		Map accList = getAcctCodeMap(svr);
		Map vouList = getVoucherTyeMap(svr);
		Map taxList = getTaxCategoryMap(svr);
		String cTempCode = null;
		String cAcctCode = null;
		List subList = new ArrayList();
		Map tmp = new HashMap();
		Map subTmp = new HashMap();
		if (list != null && list.size() > 0) {
			String temp = "";
			String temps = "";
			// The query returns one row per template line, so header fields repeat. Only the first
			// row for each cCode builds a header. A code missing from a lookup map is stored as
			// the text "null", because null + "" gives that text.
			for (Iterator iterator = list.iterator(); iterator.hasNext();) {
				Map map = (Map) iterator.next();
				String key = IsNull(map.get("cCode"));
				if (tmp.get(key) == null) {
					cTempCode = IsNull(map.get("cCode"));
					Map mainTmp = new HashMap();
					mainTmp.put("cTempCode", cTempCode);
					mainTmp.put("cTempName", IsNull(map.get("cName")));
					mainTmp.put("cTaxtype", taxList.get(IsNull(map.get("cTaxCategoryCode"))) + "");
					mainTmp.put("vouchtype", vouList.get(IsNull(map.get("cVouTypeCode"))) + "");
					mainTmp.put("cGUID", SimpleKey.getInstance().genKey());
					tmp.put(cTempCode, mainTmp);
				}

			}
			if (tmp != null && !tmp.isEmpty()) {
				// For each header the whole row list is scanned again, and every row with the same
				// cCode becomes a line. Example: rows A, A, B give header A with two lines and
				// header B with one line.
				for (String mapKey : (Set<String>) tmp.keySet()) {
					String cCode = ((Map) tmp.get(mapKey + "")).get("cTempCode") + "";
					subList = new ArrayList();
					for (Iterator iterator = list.iterator(); iterator.hasNext();) {
						Map map = (Map) iterator.next();
						String key = IsNull(map.get("cCode"));
						if (cCode.trim().equals(key)) {
							Map subLinsMap = new HashMap();
							subLinsMap.put(key, key);
							subLinsMap.put("cTAXVTplcode", key);
							subLinsMap
									.put("cAcctGUID", accList.get(IsNull(map.get("cAcctCode"))) + "");
							subLinsMap.put("iRowNumber", IsNull(map.get("iRowNumber")));
							subLinsMap.put("cSummary", IsNull(map.get("cSummary")));
							subLinsMap.put("iDCDir", IsNull(map.get("iDCDir")));
							// The header GUID built in the first pass becomes this line's parent
							// key.
							subLinsMap.put("cTAXVTplGUID",((Map) tmp.get(key)).get("cGUID") + "");
							subLinsMap.put("cGUID",SimpleKey.getInstance().genKey());
							subLinsMap.put("iStatus","1");
							subList.add(subLinsMap);
							subTmp.put(key, subList);
						} else {
							subList = new ArrayList();
						}
					}
				}

			}
		}
		Map resultMap=new HashMap();
		resultMap.put("mainTpl", tmp);
		resultMap.put("subTpl", subTmp);
		return resultMap;
	}
	/**
	 * Maps each account cCode to its cGUID; when a code appears more than once, the last row's
	 * GUID wins, and the same holds for the two maps below.
	 */
	public static Map getAcctCodeMap(DbSvr svr) {
		if (svr==null){
			svr= DbSvr.getDbService(null);
		}
		List list = svr.queryForList("ftc_it_accounting_sql_common.select_codeFrom_GL_Account",new Object[]{});
		Map tmp=new HashMap();
		if (list!=null&&list.size()>0){
			for(Iterator iterator=list.iterator();iterator.hasNext();){
				Map map=(Map)iterator.next();
				tmp.put(IsNull(map.get("cCode")),IsNull(map.get("cGUID")));
			}
		}
		
		return tmp;
	}
	 

	public static Map getVoucherTyeMap(DbSvr svr) {
		if (svr==null){
			svr= DbSvr.getDbService(null);
		}
		List list = svr.queryForList("ftc_it_accounting_sql_common.select_codeFrom_GL_VoucherType",new Object[]{});
		Map tmp=new HashMap();
		if (list!=null&&list.size()>0){
			for(Iterator iterator=list.iterator();iterator.hasNext();){
				Map map=(Map)iterator.next();
				tmp.put(IsNull(map.get("cCode")),IsNull(map.get("cGUID")));
			}
		}
		return tmp;
	}

	public static Map getTaxCategoryMap(DbSvr svr) {
		if (svr==null){
			svr= DbSvr.getDbService(null);
		}
		List list = svr.queryForList("ftc_it_accounting_sql_common.select_codeFrom_TX_TaxCategory",new Object[]{});
		Map tmp=new HashMap();
		if (list!=null&&list.size()>0){
			for(Iterator iterator=list.iterator();iterator.hasNext();){
				Map map=(Map)iterator.next();
				tmp.put(IsNull(map.get("cCode")),IsNull(map.get("cGUID")));
			}
		}
		return tmp;
	}

	/**
	 * Null, and any value whose trimmed text equals "null" in any letter case, becomes ""; other
	 * values return their trimmed text, so " NULL " gives "" and " 2221 " gives "2221".
	 */
	public static String IsNull(Object value) {
		if (value == null) {
			return "";
		}
		if (value.toString().trim().equalsIgnoreCase("null")) {
			return "";
		}
		return value.toString().trim();
	}
}
