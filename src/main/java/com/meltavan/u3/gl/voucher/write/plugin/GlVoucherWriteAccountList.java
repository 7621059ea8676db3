/*
 * Posts general-ledger vouchers: it checks a list of voucher ids against the open GL period and
 * several preference rules, stamps the vouchers with a post date and poster, and adds their line
 * sums into GL_AssistBook (one row per combination of assist fields) and GL_AccountBook (one row
 * per account, currency and unit). The two addGlAccountAndAssitBook entry points both build one
 * "(?,?,...)" placeholder list with a matching idParams array, and reuse them for every later
 * query and update. The session variant also uses the static yset to refuse a second concurrent
 * posting in the same account set. It loads the book maps once, and it checks that no voucher was
 * posted in the meantime before it stamps them. Both addGlAccount overloads climb from the posted
 * account through iLevel ancestors, converting foreign amounts by a rate whenever the parent's
 * currency differs. The scale field, read from a preference by each entry call, sets the decimal
 * places of those conversions.
 */
package com.meltavan.u3.gl.voucher.write.plugin;

import com.meltavan.platform.db.Crud;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.MathUtil;
import com.meltavan.u3.finance.gl.pz.service.VouQueryService;
import com.meltavan.u3.gl.pz.service.PzService;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A stateful helper: each entry call overwrites the scale field, which the addGlAccount overloads
 * then read, so the rounding used in conversions follows the most recent entry call on the same
 * instance.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class GlVoucherWriteAccountList {
	private static final Logger log = Logger.getLogger(GlVoucherWriteAccountList.class);
	/**
	 * 小数位数
	 */
	private int scale = 8;
	// Account-set ids (from SecurityService.getAccount) that currently have a posting in progress.
	// Set.add returns false when the id is already present, which is how the session-based entry
	// point refuses a parallel run. The finally block of that method removes the id, so the lock
	// is released on both success and failure.
	public static Set yset = Collections.synchronizedSet(new HashSet());
	
	// Posts with a caller-supplied DbSvr. It validates every fetched voucher line one by one, then
	// stamps the vouchers, then writes the books for each account, currency and unit group. Assist
	// books are written with one database existence query per group, and account books through the
	// DbSvr-based addGlAccount overload.
	public void addGlAccountAndAssitBook(List idList, DbSvr dbSvr, String posterId){
		
		// A null DbSvr falls back to the default service, so callers outside a transaction can
		// pass null.
		if (dbSvr == null){
			dbSvr = DbSvr.getDbService(null);
		}
		
		// One nanoTime value is written to cTimeStamp/ctimestamp on the voucher headers and on
		// every assist-book row this call inserts or updates, so those rows share one marker. Each
		// addGlAccount call stamps the account-book rows it writes with its own nanoTime value.
		long timeStamp = System.nanoTime();
		String sql = "";
		String dPostDate = "";
		StringBuffer strsql = null;
		String cCashierGUID = "";
		String cAuditorGUID = "";
		String iStatus = "";
		// Fallback used when a grouped sum comes back null.
		BigDecimal zero = new BigDecimal(0);
		String iTranType = "";
		// Subsystem code; it selects the GL row in CO_SysInit and is passed to the period-close
		// check.
		String cSubSysCode = "GL";	//子系统代码
		List<Map<String, Object>> voucherList = null;
		Map initMap = null;
		StringBuffer ids = new StringBuffer();
		// Reused below as the buffer for the line query; its initial quote is cleared before use.
		StringBuffer t = new StringBuffer("'");
		List<Map<String, Object>> voucherLineList = null;

		// The posting time is taken once, before any validation, so every voucher in the batch
		// gets the same dPostDate.
		Timestamp iAccountDate = new Timestamp(System.currentTimeMillis());
		String iYear = "";
		String iMonth = "";
		String iCurrentYear = "";
		String iCurrentMonth = "";
		String vouTypeGUID = "";
		String vouCode = "";
		String lastDate = "";
		
		// A blank poster id falls back to the signed-in user's id.
		if (GlVoucherWriteUtils.IsNull(posterId).equals("")) {
			posterId = SecurityService.getId();
		}
		// Posting is refused with ex005 when GL initialisation is not done.
		if (!GlVoucherWriteUtils.isInit(dbSvr)) {
			throw new CodeException("ex005", new String[]{});
		}
		// Only a non-blank preference overrides scale, so an unset preference keeps the previous
		// value, which is 8 on a new instance.
		String cPrecision = GlVoucherWriteUtils.getPrefer(dbSvr, "GL_Param_CurrDecLen").trim();
		if (!GlVoucherWriteUtils.IsNull(cPrecision).equals("")) {
			scale = Integer.parseInt(cPrecision);
		}
		
		// Reads the current GL year and month. lastDate starts at the first day of that period,
		// with the month padded to two digits (month 3 gives "-03-01"), so that it compares as a
		// string against dTranDate values later. It stays empty if no CO_SysInit row exists.
		sql = "SELECT iYear year,iMonth month FROM CO_SysInit WHERE cSubSysCode='" 
			+ cSubSysCode + "'";
		strsql = new StringBuffer(sql);
		initMap = dbSvr.load(new Eso(strsql.toString(), null));
		if (initMap != null && !initMap.isEmpty()) {
			iCurrentYear = GlVoucherWriteUtils.IsNull(initMap.get("year")+"");
			iCurrentMonth = GlVoucherWriteUtils.IsNull(initMap.get("month")+"");
			lastDate = iCurrentYear + "-" + (iCurrentMonth.length() == 1 ? "0" : "") + iCurrentMonth + "-01";
		}

		// A null id list is rejected only after the period lookup has run; a non-null list goes on
		// to build placeholders.
		if (idList == null) {
			throw new CodeException("ex022", new String[]{});
		}
		int itemCount = idList.size();

		// Builds one placeholder per id: three ids give "(?,?,?)" with idParams holding the ids in
		// the same order. ids and idParams are bound together in every later statement, so they
		// must not be changed independently.
		t.delete(0, t.length());
		Object[] idParams = new Object[itemCount];
		ids.delete(0, ids.length());
		ids.append("(");
		for (int i = 0; i < itemCount; i++) {
			idParams[i] = (String) idList.get(i);
			ids.append(i == 0 ? "?" : ",?");
		}
		ids.append(")");
		
		t.setLength(0);
		// One row per voucher line, joined to the header, currency, account and voucher type, and
		// limited to the current GL year and month, so vouchers from another period simply produce
		// no rows. Header fields repeat on every line of the same voucher.
		t
				.append("select b.cAcctGUID as kemuId,b.cAcctDispName as kemuName,b.cGUID as voucherLineId, b.cCurGUID as currencyId,b.cUOMGUID as cUOMGUID ,b.iDebitAMT as iDebitAMT,b.iDebitAMT_F as iDebitAMT_F,b.iCreditAMT as iCreditAMT,b.iCreditAMT_F as iCreditAMT_F,b.iDebitQTY as iDebitQTY,b.iCreditQTY as iCreditQTY,b.cSettleNo as cSettleNo,b.iCAImport as iCAImport,a.cCode as cCode,a.dPostDate as dPostDate,a.cPosterGUID as cPosterGUID,b.iCheckAMT as iCheckAMT,b.iCheckAMT_F as iCheckAMT_F,a.iAuditStatus as iAuditStatus,a.cCashierGUID as cCashierGUID,b.cTranNo as cTranNo,c.cCode as curCode,d.cCode as kemuCode,d.iBalanceDir as iBalanceDir,d.iCash as iCash,d.iBank as iBank,d.iContact as iContact,d.iAcctItem as iAcctItem,d.istatus as istatus,d.cUOMGUID as cUOMGUID,d.iLevel as iLevel,d.cParentID as cParentID,a.iReverse as iReverse ,a.cOrignalVouGUID as cOrignalVouGUID,a.iStatus as voustatus,a.cAuditorGUID as cAuditorGUID,a.iYear as year, a.iMonth month,a.cVouTypeGUID as cvouguid,a.iTranType as iTranType,b.cGenTranfVoucher as cGenTranfVoucher,e.ccode cvoutypecode,a.dTranDate from gl_voucher a,gl_voucherline b,GL_Currency c,GL_Account d,GL_VoucherType e where a.cVouTypeGUID=e.cguid and a.cguid=b.cvouguid and b.cCurGUID=c.cGUID and b.cAcctGUID=d.cGUID and ")
				.append(" a.iYear='" + iCurrentYear + "' and iMonth='" + iCurrentMonth + "' and a.cguid in ").append(
						ids.toString());


		strsql = new StringBuffer(t.toString());
		Eso eso = new Eso(strsql.toString(), idParams);

		// No matching lines (bad ids, or vouchers outside the current period) ends the run with
		// ex023 before anything is written.
		voucherLineList = dbSvr.executeQuery(eso);
		if (voucherLineList == null || voucherLineList.size() == 0) {
			throw new CodeException("ex023", new String[]{});
		}
		// Every check below runs once per line, so a voucher with several lines is checked several
		// times and the first failing line aborts the whole batch before any write.
		for (int ll = 0; ll < voucherLineList.size(); ll++) {
			Map<String, Object> voucherLine = voucherLineList.get(ll);
			cAuditorGUID = GlVoucherWriteUtils
					.IsNull((String) voucherLine.get("cAuditorGUID"));
			cCashierGUID = GlVoucherWriteUtils
					.IsNull((String) voucherLine.get("cCashierGUID"));
			String iCash = "" + voucherLine.get("iCash");
			String iBank = "" + voucherLine.get("iBank");
			vouCode = GlVoucherWriteUtils.IsNull((String) voucherLine.get("cCode"));
			// The private IsNull turns a null dPostDate into "", which is what the already-posted
			// check below compares against.
			dPostDate = IsNull((Timestamp)voucherLine.get("dPostDate"));
			iStatus = GlVoucherWriteUtils.IsNull(
					((Number)voucherLine.get("voustatus")).toString());
			iYear =  ((Number)voucherLine.get("year")).toString();
			iMonth = ((Number)voucherLine.get("month")).toString();
			vouTypeGUID = (String) voucherLine.get("cvouguid");
			iTranType = ((Number)voucherLine.get("iTranType")).toString();

			String voutypecode = (String) voucherLine.get("cvoutypecode");
			// lastDate keeps the latest of the period start and all transaction dates, compared as
			// strings; addGlAccount uses it as the date for looking up exchange rates.
			String tranDate = IsNull(voucherLine.get("dTranDate"));
			if (lastDate.compareTo(tranDate) < 0){
				lastDate = tranDate;
			}

			// A closed period for the voucher's year and month stops the batch with ex010.
			String checkSQL = "gl_voucher_write_sql.gl_close";
			if (dbSvr.isExist(checkSQL, new Object[]{iYear,iMonth,cSubSysCode}) == true) {
				throw new CodeException("ex010", new String[]{iYear,iMonth});
			}
			// The voucher's period must equal the current GL period read above, otherwise ex011.
			if (!iCurrentYear.equals(iYear) || !iCurrentMonth.equals(iMonth)) {
				throw new CodeException("ex011", new String[]{iYear,iMonth});
			}
			// The voucher-type check from GlVoucherWriteUtils runs for every line, before the
			// status checks.
			GlVoucherWriteUtils.isBreakVouType(dbSvr, iYear, iMonth, vouTypeGUID);
			// Voucher status "0" gives ex012 and status "2" gives ex013; both messages carry the
			// voucher type code and the voucher code.
			if (iStatus.trim().equals("0")) {
				throw new CodeException("ex012", new String[]{voutypecode,vouCode});
			}
			if (iStatus.trim().equals("2")) {
				throw new CodeException("ex013", new String[]{voutypecode,vouCode});
			}
			// A voucher that already has a post date is refused with ex014, so the same voucher
			// cannot be posted twice through this path.
			if (!dPostDate.equals("")) {
				throw new CodeException("ex014", new String[]{voutypecode,vouCode});
			}
			//凭证记账审核顺序规则判断
			String IsAutoPos = GlVoucherWriteUtils.getPrefer(dbSvr, "GL_IsAutoPos").trim();
			String IsFVAuditPrePost = GlVoucherWriteUtils.getPrefer(dbSvr, "GL_IsFVAuditPrePost").trim();
			String IsCasherSign = GlVoucherWriteUtils.getPrefer(dbSvr, "GL_IsCasherSign").trim();
			if (IsAutoPos.equals("y") || IsAutoPos.equalsIgnoreCase("true")) {
				if (IsFVAuditPrePost.equals("y") || IsFVAuditPrePost.equalsIgnoreCase("true")) {
					if (iTranType.equals("102") || iTranType.equals("103") || iTranType.equals("101")) {
						IsFVAuditPrePost = "f";
					}
					if (!cAuditorGUID.equals("")) {
						IsFVAuditPrePost = "f";
					}
				}
				if (IsCasherSign.equals("y") || IsCasherSign.equalsIgnoreCase("true")) {
					if (iTranType.equals("102") || iTranType.equals("103") || iTranType.equals("101")) {
						IsCasherSign = "f";
					}
					if (!cCashierGUID.equals("")) {
						IsCasherSign = "f";
					}
				}
			}
			// With the audit requirement still on, a voucher without an auditor fails with ex006.
			if (IsFVAuditPrePost.equals("y") ||   IsFVAuditPrePost.equalsIgnoreCase("true")) {
				if (cAuditorGUID.equals("")) {
					throw new CodeException("ex006", new String[]{});
				}
			}
			// With the cashier-sign requirement still on, a line on an account flagged cash or
			// bank ("1") whose voucher has no cashier fails with ex007.
			if (IsCasherSign.equals("y") || IsCasherSign.equalsIgnoreCase("true")) {
				if ((iCash.trim().equals("1") || iBank.trim().equals("1"))
						&& cCashierGUID.equals("")) {
					throw new CodeException("ex007", new String[]{});
				}

			}
		}
		// Stamps post date, poster and timestamp on every selected voucher before any book is
		// written; the same ids/idParams pair selects the rows.
		strsql = new StringBuffer();
		strsql
				.append("update GL_Voucher set dPostDate='")
				.append(iAccountDate).append("',cPosterGUID='")
				.append(posterId).append("',cTimeStamp='")
				.append(timeStamp).append("' where cGUID in ")
				.append(ids.toString());
		dbSvr.update(strsql.toString(), idParams);

		// Sums debit, credit, foreign and quantity amounts over all selected vouchers, one row per
		// account code, account, currency and unit.
		strsql = new StringBuffer();
		strsql
				.append("select d.cCode as cCode,d.cguid as kemuId, c.cguid as currencyId ,b.cUOMGUID as cunit,sum(b.iDebitAMT) as debt,sum(b.iCreditAMT) as credit,sum(b.iDebitAMT_F) as debtf,sum(b.iCreditAMT_F) as creditf,sum(b.iDebitQTY) as debtqty,sum(b.iCreditQTY) as creditqty  from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid and a.cguid in ")
				.append(ids.toString())
				.append("  group by  d.cCode,d.cguid,c.cguid,b.cUOMGUID");
		eso = new Eso(strsql.toString(), idParams);
		voucherList = dbSvr.executeQuery(eso);
		// Each grouped row is written to the books independently.
		for (int i = 0; i < voucherList.size(); i++) {
			Map<String, Object> voucher = voucherList.get(i);
			String kemuId = (String) voucher.get("kemuId");
			String curId = GlVoucherWriteUtils.IsNull((String) voucher.get("currencyId"));
			String cUOMGUID = GlVoucherWriteUtils.IsNull((String) voucher.get("cunit"));
			// A null sum becomes zero; non-null sums are rebuilt from their string form through
			// MathUtil.getBigDecimal.
			BigDecimal iDebitAMT = ((BigDecimal) voucher.get("debt")) != null ? MathUtil.getBigDecimal((voucher.get("debt")).toString()):zero;
			BigDecimal iCreditAMT = ((BigDecimal) voucher.get("credit"))!= null ? MathUtil.getBigDecimal((voucher.get("credit")).toString()):zero;
			BigDecimal iDebitAMT_F = ((BigDecimal) voucher.get("debtf"))!= null ? MathUtil.getBigDecimal((voucher.get("debtf")).toString()):zero;
			BigDecimal iCreditAMT_F = ((BigDecimal) voucher.get("creditf"))!= null ? MathUtil.getBigDecimal((voucher.get("creditf")).toString()):zero;
			BigDecimal iDebitQTY = ((BigDecimal) voucher.get("debtqty"))!= null ? MathUtil.getBigDecimal((voucher.get("debtqty")).toString()):zero;
			BigDecimal iCreditQTY = ((BigDecimal) voucher.get("creditqty"))!= null ? MathUtil.getBigDecimal((voucher.get("creditqty")).toString()):zero;
			// An account that the isFuzhu query does not match gets only its account-book rows,
			// and the loop moves on.
			boolean flag = dbSvr.isExist("gl_voucher_write_sql.isFuzhu", new Object[]{kemuId});
			if (!flag) {
				addGlAccount(dbSvr,iYear, iMonth, kemuId, curId,
						iDebitAMT, iCreditAMT, iDebitAMT_F,
						iCreditAMT_F,iDebitQTY,iCreditQTY, cUOMGUID,lastDate);
				continue;
			}
			// Rows with a unit take this branch, which carries quantity columns and matches on
			// cUomGUID; rows without a unit fall through to the branch further down.
			if (!cUOMGUID.equals("")) {
				StringBuffer strSql = new StringBuffer(" select ");
				StringBuffer idField = new StringBuffer();
				StringBuffer fName = new StringBuffer();
				StringBuffer keyS = new StringBuffer();
				StringBuffer values = new StringBuffer();
				StringBuffer sw = new StringBuffer(" where ");
				StringBuffer iStr = new StringBuffer();
				StringBuffer strSet = new StringBuffer();
				String kmgwq = "";
				String valueGrp = "";
				
				List fuzhuList = new ArrayList();
				List iDataList = null;
				Map map = null;

				// The assist field names configured for the account drive three strings. With
				// fields A and B they are "t.A,t.B," for select and group by, "A,B," for the
				// insert column list, and " where  t.A is not null and  t.B is not null and " for
				// the filter.
				List list = dbSvr.queryForList("gl_voucher_write_sql.assist", new Object[]{
						kemuId});

				for (Map temp : (List<Map>) list) {
					idField.append("t.").append(
							(String) temp.get("cIDFieldName")).append(",");
					fName.append(
							(String) temp.get("cIDFieldName")).append(",");
					fuzhuList.add((String) temp.get("cIDFieldName"));
					sw.append(" t.").append(
							(String) temp.get("cIDFieldName")).append(" is not null and ");
				}
				// The filter is trimmed and its trailing "and" cut off by dropping three
				// characters, leaving "where t.A is not null and t.B is not null".
				kmgwq = sw.toString().trim();
				String tempStr = fName.toString();
				kmgwq = kmgwq.substring(0, kmgwq.length() - 3);

				// The inner select limits lines to this account and the selected vouchers. The
				// outer select sums them per combination of assist values, and rows where any
				// assist field is null are left out.
				strSql.append(idField).append("sum(t.iDebitAMT) as debt, ")
						.append(" sum(t.iCreditAMT) as credit,").append(	
								"sum(t.iDebitAMT_F) as debtf, ").append(
								"sum(t.iCreditAMT_F) as creditf,sum(t.iDebitQTY) as debtqty,sum(t.iCreditQTY) as creditqty  from (select * from  GL_VoucherLine where cAcctGUID='"+kemuId+"' and cVouGUID in ").append(
								ids.toString()).append(	") t ").append(kmgwq).append(" group by ").append(
								idField.substring(0, idField.length()-1));
				
				// idParams fills the placeholders of the inner IN list.
				iDataList = dbSvr.executeQuery(new Eso(strSql.toString(), idParams));
				
				int tDNum = fuzhuList.size();
				List<Eso> esolist = new ArrayList<Eso>();
				
				// For each assist combination, keyS becomes " and A='x' and B='y'" to match an
				// existing row. values becomes "x','y','", which loses its last three characters
				// to give "x','y" inside the quoted insert values.
				for (int h = 0; h < iDataList.size(); h++) {
					map = (Map) iDataList.get(h);
					for (int ii = 0; ii < tDNum; ii++) {
						keyS.append(" and " + fuzhuList.get(ii)).append("='").append(
								(String) map.get((String) fuzhuList.get(ii)))
								.append("'");
						values.append(
								(String) map.get((String) fuzhuList.get(ii)))
								.append("','");
					}
					valueGrp = values.toString();
					iStr.append(	
							"select  cGUID  from GL_AssistBook where iYear=").append(iYear).append(
							" and  iMonth=").append(iMonth).append(	
							" and cAcctGUID='").append(kemuId).append(	
							"' and cCurGUID='").append(curId).append(	
							"' and cUomGUID='").append(cUOMGUID).append("' ")
							.append(keyS.toString());
					// The existence query includes period, account, currency, unit and the assist
					// values. A new row gets zero opening amounts and the group sums in both the
					// month and year columns, while an existing row has the sums added to both.
					if (!dbSvr.isHasResult(iStr.toString(), new Object[] {})) {
						String uuid = SimpleKey.getInstance().genKey();
						strSet 
								.append("insert into GL_AssistBook (cGUID,iYear,iMonth,cAcctGUID,cCurGUID,cUomGUID,iInitAMT,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,iInitAMT_F,iDebitAMT_F,iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,iInitQTY,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY,")
								.append(tempStr.substring(0, tempStr.length() - 1))
								.append(",ctimestamp) values('")
								.append(uuid).append("',")	
								.append(iYear).append(",").append(iMonth).append(",'")
								.append(kemuId).append("','")	
								.append(curId).append("','")	
								.append(cUOMGUID).append("',")
								.append("0").append(",")	
								.append(((BigDecimal) map.get("debt")).toString())
								.append(",").append(((BigDecimal) map.get("credit")).toString())
								.append(",").append(	
										((BigDecimal) map.get("debt")).toString())
								.append(",").append(((BigDecimal) map.get("credit")).toString())
								.append(",0,").append(	
										((BigDecimal) map.get("debtf")).toString())
								.append(",")
								.append(((BigDecimal) map.get("creditf")).toString())
								.append(",").append(	
										((BigDecimal) map.get("debtf")).toString())
								.append(",").append(	
										((BigDecimal) map.get("creditf")).toString())
								.append(",0,").append(	
										((BigDecimal) map.get("debtqty")).toString())
								.append(",").append(	
										((BigDecimal) map.get("creditqty")).toString())
								.append(",").append(	
										((BigDecimal) map.get("debtqty")).toString())
								.append(",").append(	
										((BigDecimal) map.get("creditqty")).toString())
								.append(",'")
								.append(valueGrp.substring(0, valueGrp.length() - 3))
								.append("','").append(timeStamp).append("')");
						// Statements are collected and run together after the loop, so an earlier
						// statement in the batch cannot change the existence result of a later
						// one.
						esolist.add(new Eso(strSet.toString(),null));
					} else {
						strSet.append(	"update GL_AssistBook set iDebitAMT=iDebitAMT+(")
								.append(((BigDecimal) map.get("debt")).toString())
								.append(	"),iCreditAMT=iCreditAMT+(").append(	
										((BigDecimal) map.get("credit")).toString()).append(
										"),iYearDebitAMT=iYearDebitAMT+(").append(	
										((BigDecimal) map.get("debt")).toString()).append(
										"),iYearCreditAMT=iYearCreditAMT+(").append(
										((BigDecimal) map.get("credit")).toString())
								.append("),iDebitAMT_F=iDebitAMT_F+(").append(	
										((BigDecimal) map.get("debtf")).toString()).append(
										"),iCreditAMT_F=iCreditAMT_F+(").append(	
										((BigDecimal) map.get("creditf")).toString()).append(
										"),iYearDebitAMT_F=iYearDebitAMT_F+(").append(
										((BigDecimal) map.get("debtf")).toString()).append(
										"),iYearCreditAMT_F=iYearCreditAMT_F+(").append(
										((BigDecimal) map.get("creditf")).toString())
								.append("),iDebitQTY=iDebitQTY+(").append(	
										((BigDecimal) map.get("debtqty")).toString()).append(
										"),iCreditQTY=iCreditQTY+(").append(	
										((BigDecimal) map.get("creditqty")).toString()).append(
										"),iYearDebitQTY=iYearDebitQTY+(").append(
										((BigDecimal) map.get("debtqty")).toString()).append(
										"),iYearCreditQTY=iYearCreditQTY+(").append(	
										(BigDecimal) map.get("creditqty")).append(
										"),ctimestamp='").append(timeStamp).append(	
										"' where iYear=").append(iYear).append(	
										" and iMonth=").append(iMonth).append(	
										" and cAcctGUID='").append(kemuId).append(	
										"' and cCurGUID='").append(curId).append(	
										"' and cUomGUID='").append(cUOMGUID).append("' ")
								.append(keyS.toString());
						esolist.add(new Eso(strSet.toString(),null));
					}
					// The buffers are cleared per combination; without this, the key conditions
					// and values of earlier rows would pile onto the next statement.
					keyS.delete(0,keyS.length());
					values.delete(0,values.length());
					iStr.delete(0,iStr.length());
					strSet.delete(0,strSet.length());
				}
				// Any failure in the batch is reported as ex017 after its stack trace is printed.
				try {
					dbSvr.executeAllEso(esolist);
				} catch (Exception e) {
					e.printStackTrace();
					throw new CodeException("ex017", new String[]{});
				}
				// After the assist books, the account-level totals of the same group still go to
				// the account book for this account and its ancestors.
				addGlAccount(dbSvr,iYear, iMonth, kemuId, curId,
						iDebitAMT, iCreditAMT, iDebitAMT_F,
						iCreditAMT_F,iDebitQTY,iCreditQTY, cUOMGUID,lastDate);
				continue;
			}

			// The no-unit branch follows the same steps but drops the quantity sums and does not
			// filter or write cUomGUID.
			StringBuffer strSql = new StringBuffer(" select ");
			StringBuffer idField = new StringBuffer();
			StringBuffer fName = new StringBuffer();
			StringBuffer keyS = new StringBuffer();
			StringBuffer values = new StringBuffer();
			StringBuffer sw = new StringBuffer(" where ");
			StringBuffer iStr = new StringBuffer();
			StringBuffer strSet = new StringBuffer();
			String kmgwq = "";
			String valueGrp = "";
			
			List fuzhuList = new ArrayList();
			List iDataList = null;
			Map map = null;
			List<Eso> esolist = new ArrayList<Eso>();

			// Same assist field lookup as in the unit branch; the fields are appended to the
			// filter, select list and insert columns in the order the query returns them.
			List list = dbSvr.queryForList("gl_voucher_write_sql.assist", new Object[]{
					kemuId});

			for (Map temp : (List<Map>) list) {
				idField.append("t.").append(
						(String) temp.get("cIDFieldName")).append(",");
				sw.append(" t.").append(
						(String) temp.get("cIDFieldName")).append(" is not null and ");
				fName.append(
						(String) temp.get("cIDFieldName")).append(",");
				fuzhuList.add((String) temp.get("cIDFieldName"));
			}
			kmgwq = sw.toString().trim();
			// Cutting three characters removes the trailing "and", as in the unit branch.
			kmgwq = kmgwq.substring(0, kmgwq.length() - 3);
			// The trailing comma stays here and is removed where the insert column list is built.
			String tempStr = fName.toString().trim();
			strSql.append(idField).append(	
					"sum(t.iDebitAMT) as debt, ").append(" sum(t.iCreditAMT) as credit,").append(
					"sum(t.iDebitAMT_F) as debtf, ").append(
					"sum(t.iCreditAMT_F) as creditf from (select * from  GL_VoucherLine where cAcctGUID='"+kemuId+"' and cVouGUID in ").append(
					ids.toString()).append(	
					") t ").append(kmgwq).append(" group by ").append(
					idField.substring(0, idField.length()-1));
			// Sums only amounts, per assist combination, for this account and the selected
			// vouchers.
			iDataList = dbSvr.executeQuery(new Eso(strSql.toString(), idParams));
			
			int tDNum = fuzhuList.size();
			for (int h = 0; h < iDataList.size(); h++) {
				map = (Map) iDataList.get(h);
				for (int ii = 0; ii < tDNum; ii++) {
					keyS.append(" and " + fuzhuList.get(ii)).append("='").append(
							(String) map.get((String) fuzhuList.get(ii)))
							.append("'");
					values.append(
							(String) map.get((String) fuzhuList.get(ii)))
							.append("','");
				}
				valueGrp = values.toString();
				// The existence test here matches on period, account, currency and assist values,
				// without any unit condition.
				iStr.append(	
						"select cGUID  from GL_AssistBook where iYear=").append(iYear).append(
						" and  iMonth=").append(iMonth).append(	
						" and cAcctGUID='").append(kemuId).append(	
						"' and cCurGUID='").append(curId).append("'").append(
						keyS.toString());
				// A new row starts with zero opening amounts and the group sums in both month and
				// year columns; otherwise the sums are added to both.
				if (!dbSvr.isHasResult(iStr.toString(), new Object[] {})) {
					String uuid = SimpleKey.getInstance().genKey();	
					strSet 
							.append("insert into GL_AssistBook (cGUID,iYear,iMonth,cAcctGUID,cCurGUID,iInitAMT,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,iInitAMT_F,iDebitAMT_F,iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,")
							.append(tempStr.substring(0, tempStr.length() - 1))
							.append(",ctimestamp) values('")
							.append(uuid).append("',")	
							.append(iYear).append(",").append(iMonth).append(",'")
							.append(kemuId).append("','")	
							.append(curId).append("',")	
							.append("0").append(",")	
							.append(((BigDecimal) map.get("debt")).toString())
							.append(",").append(((BigDecimal) map.get("credit")).toString())
							.append(",").append(	
									((BigDecimal) map.get("debt")).toString())
							.append(",").append(((BigDecimal) map.get("credit")).toString())
							.append(",0,").append(	
									((BigDecimal) map.get("debtf")).toString())
							.append(",")
							.append(((BigDecimal) map.get("creditf")).toString())
							.append(",").append(((BigDecimal) map.get("debtf")).toString())
							.append(",").append(	
									((BigDecimal) map.get("creditf")).toString())
							.append(",'").append(	
									valueGrp.substring(0, valueGrp.length() - 3)).append(
									"','").append(timeStamp).append("')");
					esolist.add(new Eso(strSet.toString(), null));
				} else {
					strSet.append(	             
							"update GL_AssistBook set iDebitAMT=iDebitAMT+(")
							.append(((BigDecimal) map.get("debt")).toString())
							.append(	"),iCreditAMT=iCreditAMT+(").append(	
									((BigDecimal) map.get("credit")).toString()).append(
									"),iYearDebitAMT=iYearDebitAMT+(").append(	
									((BigDecimal) map.get("debt")).toString()).append(
									"),iYearCreditAMT=iYearCreditAMT+(").append(	
									((BigDecimal) map.get("credit")).toString()).append(
									"),iDebitAMT_F=iDebitAMT_F+(").append(	
									((BigDecimal) map.get("debtf")).toString()).append(
									"),iCreditAMT_F=iCreditAMT_F+(").append(	
									((BigDecimal) map.get("creditf")).toString()).append(
									"),iYearDebitAMT_F=iYearDebitAMT_F+(").append(	
									((BigDecimal) map.get("debtf")).toString()).append(
									"),iYearCreditAMT_F=iYearCreditAMT_F+(").append(	
									((BigDecimal) map.get("creditf")).toString())
							.append("),ctimestamp='").append(timeStamp).append(	
									"' where iYear=").append(iYear).append(" and iMonth=").append(iMonth).append(
									" and cAcctGUID='").append(kemuId).append(	
									"' and cCurGUID='").append(curId).append("'").append(	
									keyS.toString());

					esolist.add(new Eso(strSet.toString(), null));
				}
				// The buffers are reset so each assist combination builds its own statements.
				keyS.delete(0,keyS.length());
				values.delete(0,values.length());
				iStr.delete(0,iStr.length());
				strSet.delete(0,strSet.length());
			}
			// The collected inserts and updates run as one call; a failure becomes ex017.
			try {
				dbSvr.executeAllEso(esolist);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CodeException("ex017", new String[]{});
			}

			// Account-book rows are updated for every group, with the grouped unit passed on.
			addGlAccount(dbSvr,iYear, iMonth, kemuId, curId, iDebitAMT,
					iCreditAMT , iDebitAMT_F     ,iCreditAMT_F,iDebitQTY,iCreditQTY,cUOMGUID,lastDate);
		}
	}

	// Session-based posting. The same voucher id cannot be posted twice at once, because the
	// account set is locked in yset first. The book maps are loaded once and the voucher headers
	// are stamped only after all book writes. Before the stamp, a count query confirms that every
	// voucher is still unposted.
	public void addGlAccountAndAssitBook(List idList, String posterId){
		String sessionId=SecurityService.getAccount();
		// The null check comes before the lock is taken, so a rejected call never leaves its
		// account id in yset.
		if(idList==null){
			throw new CodeException("ex022", new String[]{});
		}
		int itemCount = idList.size();
		// A second call for the same account set while one is running fails at once; it does not
		// wait.
		if(!yset.add(sessionId)){
			throw new BusinessException("当前账套已有用户正在记账，请稍候！");
		}
		try{
			long timeStamp = System.nanoTime();
			String sql = "";
			StringBuffer strsql = null;
			BigDecimal zero = new BigDecimal(0);
			String cSubSysCode = "GL";	//子系统代码
			Map initMap = null;
			StringBuffer ids = new StringBuffer();
			StringBuffer t = new StringBuffer("'");
			Timestamp iAccountDate = new Timestamp(System.currentTimeMillis());
			String iYear = "";
			String iMonth = "";
			String iCurrentYear = "";
			String iCurrentMonth = "";
			String vouTypeGUID = "";
			String vouCode = "";
			String lastDate = "";
			StringBuffer errorInfo = new StringBuffer();
			Date st = null;
			long l = 0;
			Eso eso = null;
			// This variant always works on the default DbSvr and takes none from the caller.
			DbSvr dbSvr = DbSvr.getDbService(null);
			if (IsNull(posterId).equals("")) {
				posterId = SecurityService.getId();
			}
			// Uses the no-argument initialisation check and reads preferences through Prefer.get
			// directly.
			if (!GlVoucherWriteUtils.isInit()) {
				throw new CodeException("ex005", new String[]{});
			}
			String cPrecision = Prefer.get("GL_Param_CurrDecLen").trim();
			if (!GlVoucherWriteUtils.IsNull(cPrecision).equals("")) {
				scale = Integer.parseInt(cPrecision);
			}
			
			// Current GL year and month; lastDate starts at the first day of that period, with the
			// month padded to two digits.
			sql = "SELECT iYear year,iMonth month FROM CO_SysInit WHERE cSubSysCode='" + cSubSysCode + "'";
			strsql = new StringBuffer(sql);
			initMap = dbSvr.load(new Eso(strsql.toString(), null));
			if (initMap != null && !initMap.isEmpty()) {
				iCurrentYear = GlVoucherWriteUtils.IsNull(initMap
						.get("year")
						+ "");
				iCurrentMonth = GlVoucherWriteUtils.IsNull(initMap
						.get("month")
						+ "");
				lastDate = iCurrentYear + "-" + (iCurrentMonth.length() == 1 ? "0" : "") + iCurrentMonth + "-01";
			}
			
			// Collects the ids of vouchers whose content check has run, so a voucher with many
			// lines is checked once.
			Set set = new HashSet();//此集合用来保证每张凭证只校验一次
			t.delete(0, t.length());
			// Placeholders and parameters are built the same way as in the other entry point and
			// reused by every statement below.
			Object[] idParams = new Object[itemCount];
			ids.delete(0, ids.length());
			ids.append("(");
			for (int i = 0; i < itemCount; i++) {
				idParams[i] = (String) idList.get(i);
				ids.append(i == 0 ? "?" : ",?");
			}
			ids.append(")");
			
			// Unlike the other entry point, this query does not filter by period; the period
			// checks happen per row in the loop. It also returns the voucher id and every assist
			// column, which the voucher check needs.
			StringBuffer sqll = new StringBuffer(
					"select d.cName as cAcctName,b.cAcctGUID as assist,b.cAcctGUID as cAcctGUID,b.cDeptGUID,b.cCustGUID,b.cSupGUID,b.cEmpGUID,b.cMateGUID,b.cStorGUID,b.cAccItemGUID1,"
							+"b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,"
							+"b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,d.iCashFlow as iCashFlow,d.cCode as cAcctCode, b.cAcctGUID as kemuId,b.cAcctDispName as kemuName,b.cGUID as voucherLineId,a.cguid as voucherId, b.cCurGUID as currencyId,b.cUOMGUID as cUOMGUID ,b.iDebitAMT as iDebitAMT,b.iDebitAMT_F as iDebitAMT_F,b.iCreditAMT as iCreditAMT,b.iCreditAMT_F as iCreditAMT_F,b.iDebitQTY as iDebitQTY,b.iCreditQTY as iCreditQTY,b.cSettleNo as cSettleNo,b.iCAImport as iCAImport,a.cCode as cCode,a.dPostDate as dPostDate,a.cPosterGUID as cPosterGUID,b.iCheckAMT as iCheckAMT,b.iCheckAMT_F as iCheckAMT_F,a.iAuditStatus as iAuditStatus,a.cCashierGUID as cCashierGUID,b.cTranNo as cTranNo,c.cCode as curCode,d.cCode as kemuCode,d.iBalanceDir as iBalanceDir,d.iCash as iCash,d.iBank as iBank,d.iContact as iContact,d.iAcctItem as iAcctItem,d.istatus as istatus,d.cUOMGUID as cUOMGUID,d.iLevel as iLevel,d.cParentID as cParentID,a.iReverse as iReverse ,a.cOrignalVouGUID as cOrignalVouGUID,a.iStatus as voustatus,a.cAuditorGUID as cAuditorGUID,a.iYear as year, a.iMonth month,a.cVouTypeGUID as cvouguid,a.iTranType as iTranType,"
							+"b.cGenTranfVoucher as cGenTranfVoucher,e.ccode cvoutypecode,a.dTranDate from gl_voucher a,gl_voucherline b,GL_Currency c,GL_Account d,"
							+"GL_VoucherType e where a.cVouTypeGUID=e.cguid and a.cguid=b.cvouguid and b.cCurGUID=c.cGUID and b.cAcctGUID=d.cGUID and ");
			sqll.append("a.cguid in ").append(ids);
			eso = new Eso(sqll.toString(),idParams);
			List vouBillList=dbSvr.executeQuery(eso);
			// No lines for the given ids ends the run with ex023 inside the try, so the lock is
			// still released.
			if (vouBillList == null || vouBillList.size() == 0) {
				throw new CodeException("ex023",new String[]{});
			}
			//取出单据集合中第一个凭证的期间和凭证类型与凭证字号来在循环外做校验
			String year = (((Map)vouBillList.get(0)).get("year"))+"";
			String month = (((Map)vouBillList.get(0)).get("month"))+"";
			vouCode = ((Map)vouBillList.get(0)).get("cCode")+"";
			vouTypeGUID = ((Map)vouBillList.get(0)).get("cvouguid")+"";
			String vouTypeCode = ((Map)vouBillList.get(0)).get("cvoutypecode")+"";
			String iStatus2 = ((Map)vouBillList.get(0)).get("voustatus")+"";
			checkVou(dbSvr, year, month, vouTypeGUID, vouTypeCode, vouCode, iStatus2);
			// 对单据集合中第一个凭证进行期间是否结账的校验
			if (dbSvr.isExist("gl_voucher_write_sql.gl_close", new Object[]{year, month, cSubSysCode})) {
				throw new CodeException("ex010", new String[]{year, month});
			}
			// 取出单据集合中第一个凭证的期间与系统期间做比较
			if (!iCurrentYear.equals(year) || !iCurrentMonth.equals(month)) {
				throw new CodeException("ex011", new String[]{year, month});
			}
			
			PzService pzService=(PzService) Context.getBean("PzService");
			VouQueryService  vouQueryService=new VouQueryService();
			//用来判断科目是否存在 凭证类型是否存在
			Map<String,Object> vouTypeMap=vouQueryService.getVouTypeMap();
			Map<String,Object> assistMap2=vouQueryService.getAcctAssistMap();
			Map<String,Object> acctMap=vouQueryService.getAcctMap();
			//用来判断现金流量时所用
			Map<String,Object> CSMapForVouCheck=vouQueryService.getCSMapForVouCheck();
			
			Map<String,Object> allXJLLMap=vouQueryService.getAllXJLLMap();

			// Groups lines by voucher id into maps holding cGUID, the voucherLine list and
			// cVouTypeGUID. This has to finish before the check loop, because checkVoucher
			// receives the whole voucher with all its lines.
			Map voucherLineMap=new HashMap();
			for(int i=0;i<vouBillList.size();i++){//按凭证归集分录
				Map voucher1=(Map) vouBillList.get(i);
				String vouGuid=(String)voucher1.get("voucherId");
				Map vouMap;
				if(voucherLineMap.get(vouGuid)!=null){
					vouMap = (Map) voucherLineMap.get(vouGuid);
				}else{
					vouMap = new HashMap();
					voucherLineMap.put(vouGuid, vouMap);
					vouMap.put("cGUID",vouGuid);
					vouMap.put("voucherLine",new ArrayList());
					vouMap.put("cVouTypeGUID",(String)voucher1.get("cvouguid"));
				}
				((List)vouMap.get("voucherLine")).add(voucher1);
				// A line that has cash-flow data in allXJLLMap gets it attached under XJLL, for
				// the voucher check to read.
				if(allXJLLMap!=null && allXJLLMap.get(voucher1.get("voucherLineId"))!=null){
					voucher1.put("XJLL",allXJLLMap.get(voucher1.get("voucherLineId")));
				}
			}
			
			// Validates each line; as with the first entry point, any failure aborts the whole
			// batch before anything is written.
			for (int ll = 0; ll < vouBillList.size(); ll++) {
				Map voucher=(Map)vouBillList.get(ll);
				String cAuditorGUID = GlVoucherWriteUtils.IsNull((String) voucher.get("cAuditorGUID"));
				String cCashierGUID = GlVoucherWriteUtils.IsNull((String) voucher.get("cCashierGUID"));
				String iCash = "" + voucher.get("iCash");
				String iBank = "" + voucher.get("iBank");
				String code = GlVoucherWriteUtils.IsNull((String) voucher.get("cCode"));
				String dPostDate = IsNull((Timestamp)voucher.get("dPostDate"));
				String iStatus = GlVoucherWriteUtils.IsNull(((Number)voucher.get("voustatus")).toString());
				iYear = ((Number)voucher.get("year")).toString();
				iMonth =   ((Number)voucher.get("month")).toString();
				String cvouguid = (String) voucher.get("cvouguid");
				String iTranType = ((Number)voucher.get("iTranType")).toString();

				String voutypecode = (String) voucher.get("cvoutypecode");
				String voucherId=(String)voucher.get("voucherId");
				String tranDate = IsNull(voucher.get("dTranDate"));
				// lastDate becomes the latest of the period start and all transaction dates,
				// compared as strings, and later serves as the rate date.
				if (lastDate.compareTo(tranDate) < 0)
					lastDate = tranDate;

				// 期间与第一个凭证不同时，校验该期间是否已结账
				if (!(iYear.equals(year) && iMonth.equals(month))
						&& dbSvr.isExist("gl_voucher_write_sql.gl_close", new Object[]{iYear, iMonth, cSubSysCode})) {
					throw new CodeException("ex010", new String[]{iYear, iMonth});
				}
				// Every row must still be in the current GL period, otherwise ex011.
				if (!iCurrentYear.equals(iYear) || !iCurrentMonth.equals(iMonth)) {
					throw new CodeException("ex011", new String[]{iYear, iMonth});
				}
				//凭证类型与上一条不同时才做断号校验
				boolean typeChanged = !vouTypeGUID.equals(cvouguid);
				if(typeChanged){
					GlVoucherWriteUtils.isBreakVouType(dbSvr, iYear, iMonth, cvouguid);
				}
				vouTypeGUID = cvouguid;
				//凭证类型或凭证字号与上一条不同时才做凭证状态校验
				if (typeChanged || !vouCode.equals(code)) {
					checkVou(dbSvr, year, month, vouTypeGUID, voutypecode, code, iStatus);
				}
				vouCode = code;
				// A voucher that already has a post date stops the batch with ex014.
				if (!dPostDate.equals("")) {
					throw new CodeException("ex014", new String[]{voutypecode,code});
				}
				
				//未审核的凭证做规范性校验，每张凭证只校验一次
				if(cAuditorGUID.equals("") && set.add(voucherId)){
					String checkResult = GlVoucherWriteUtils.IsNull(vouQueryService.checkVoucher(voucherId, (Map)voucherLineMap.get(voucherId), vouTypeMap, assistMap2, acctMap, CSMapForVouCheck));
					if(!checkResult.equals("")){
						errorInfo.delete(0, errorInfo.length());
						errorInfo.append(checkResult).append("，不允许记账！ ");
						throw new BusinessException(errorInfo.toString());
					}
				}
				
				// Same preference rules as in the other entry point: with auto-posting on,
				// iTranType 101, 102 and 103, or an existing auditor or cashier, switch off the
				// matching requirement for this row only.
				String IsAutoPos = Prefer.get("GL_IsAutoPos").trim();
				String IsFVAuditPrePost = Prefer.get("GL_IsFVAuditPrePost").trim();
				String IsCasherSign = Prefer.get("GL_IsCasherSign").trim();
				if (IsAutoPos.equals("y") || IsAutoPos.equalsIgnoreCase("true")) {
					if (IsFVAuditPrePost.equals("y") || IsFVAuditPrePost.equalsIgnoreCase("true")) {
						if ( iTranType.equals("102") || iTranType.equals("103") || iTranType.equals("101")) {
							IsFVAuditPrePost = "f";
						}
						if (!cAuditorGUID.equals("")) {
							IsFVAuditPrePost = "f";
						}
					}
					if (IsCasherSign.equals("y") || IsCasherSign.equalsIgnoreCase("true")) {
						if (iTranType.equals("102") || iTranType.equals("103") || iTranType.equals("101")) {
							IsCasherSign = "f";
						}
						if (!cCashierGUID.equals("")) {
							IsCasherSign = "f";
						}
					}
				}
				// The audit requirement fails with ex006 when there is no auditor.
				if (IsFVAuditPrePost.equals("y") || IsFVAuditPrePost.equalsIgnoreCase("true")) {
					if (cAuditorGUID.equals("")) {
						throw new CodeException("ex006", new String[]{});
					}								
				}
				// The cashier-sign requirement fails with ex007 for cash or bank accounts that
				// have no cashier.
				if (IsCasherSign.equals("y") || IsCasherSign.equalsIgnoreCase("true")) {
					if ((iCash.trim().equals("1") || iBank.trim().equals("1"))&& cCashierGUID.equals("")) {
						throw new CodeException("ex007", new String[]{});
					}
				}
			}

			// Groups sums per account, currency and unit, and carries iLevel and cParentID so
			// addGlAccount can start climbing without a lookup. The left join fills fuzhu only for
			// accounts that have assist item lines, which marks them for assist-book writing.
			strsql=new StringBuffer();
			strsql.append("select d.cCode as cCode,d.cguid as cAcctGUID, c.cguid as cCurGUID ,b.cUOMGUID ,")
			.append("d.iContact,d.iAcctItem,d.iLevel,d.cParentID,e.cAcctGUID fuzhu,sum(b.iDebitAMT) as debt,")
			.append("sum(b.iCreditAMT) as credit,sum(b.iDebitAMT_F) as debtf,sum(b.iCreditAMT_F) as creditf,")
			.append("sum(b.iDebitQTY) as debtqty,sum(b.iCreditQTY) as creditqty  from  ").append(
			"GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d left join (select distinct a.cAcctGUID from ").append(
			"GL_AccountLine a,GL_AcctItemType b,gl_account c where a.cAcctItemTypeGUID=b.cGUID  and a.cAcctGUID=c.cGUID) e on e.cAcctGUID= d.cGUID ").append(
			" where b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid and a.cguid in ").append(ids.toString()).append(
			"  group by  d.cCode,d.cguid,c.cguid,b.cUOMGUID,d.iContact,d.iAcctItem,d.iLevel,d.cParentID,e.cAcctGUID");
			eso=new Eso(strsql.toString(),idParams);
			List kemuList = dbSvr.executeQuery(eso);
			
			// resto is the currency used for ancestors without a currency of their own. Both book
			// maps are loaded for the period of the last validated row. The account-book map is
			// keyed by account id plus currency id plus unit id, which addGlAccount updates as it
			// inserts.
			String resto = GlVoucherWriteUtils.getCurrency();
			Map glaccountBookMap=GlVoucherWriteUtils.getAccountBookMap(dbSvr, iYear, iMonth);
			Map assistBookMap=GlVoucherWriteUtils.getAssistBookMap(dbSvr, iYear, iMonth);

			// l adds up the milliseconds spent on each assist batch and is printed after the loop.
			l=0;
			for(int i=0;i<kemuList.size();i++){
				Map kemumap = (Map) kemuList.get(i);
				String kemuId = (String) kemumap.get("cAcctGUID");
				String curId = GlVoucherWriteUtils.IsNull((String) kemumap.get("cCurGUID"));
				String cUOMGUID = GlVoucherWriteUtils.IsNull((String) kemumap.get("cUOMGUID"));
				
				// An empty fuzhu value means the account has no assist items, so only the account
				// book is written and the loop moves on.
				String isFuZhu=GlVoucherWriteUtils.IsNull(kemumap.get("fuzhu")+"");
				BigDecimal iDebitAMT = ((BigDecimal) kemumap.get("debt")) != null ? 
						MathUtil.getBigDecimal((kemumap.get("debt")).toString()) : zero;
				BigDecimal iCreditAMT = ((BigDecimal) kemumap.get("credit")) != null ? 
						MathUtil.getBigDecimal((kemumap.get("credit")).toString()) : zero;
				BigDecimal iDebitAMT_F = ((BigDecimal) kemumap.get("debtf")) != null ? 
						MathUtil.getBigDecimal((kemumap.get("debtf")).toString()) : zero;
				BigDecimal iCreditAMT_F = ((BigDecimal) kemumap.get("creditf")) != null ? 
						MathUtil.getBigDecimal((kemumap.get("creditf")).toString()): zero;
				BigDecimal iDebitQTY = ((BigDecimal) kemumap.get("debtqty")) != null ? 
						MathUtil.getBigDecimal((kemumap.get("debtqty")).toString()): zero;
				BigDecimal iCreditQTY = ((BigDecimal) kemumap.get("creditqty")) != null ? 
						MathUtil.getBigDecimal((kemumap.get("creditqty")).toString()): zero;
				if(isFuZhu.equals("")){
					this.addGlAccount(glaccountBookMap, resto,kemumap,dbSvr,"",iYear,iMonth,kemuId,curId,iDebitAMT,iCreditAMT ,iDebitAMT_F,
									iCreditAMT_F,iDebitQTY,iCreditQTY,cUOMGUID,lastDate);
					continue;
				}
				
				// Per-account buffers for the assist query and for the statements of each
				// combination.
				StringBuffer sql1 = new StringBuffer(" select "); 
				StringBuffer keyName=new StringBuffer();
				StringBuffer keyNameP = new StringBuffer();
				StringBuffer Keyv=new StringBuffer();
				StringBuffer keyvalue=new StringBuffer();
				StringBuffer sql2 = new StringBuffer(" where ");
				StringBuffer sql3=new StringBuffer();
				StringBuffer Upsql1=new StringBuffer();
				String key1="";
				String whe="";
				String key="";
				String value1="";
				String innerFieldName="";
				List<String> fields=new ArrayList<String>();
				// For fields A and B this builds "t.A,t.B," for select and group by, "A,B," for
				// insert columns, and " where  t.A is not null and  t.B is not null and " as the
				// filter.
				List listb1=dbSvr.queryForList("gl_voucher_write_sql.assist", new Object[]{kemuId});
				for(Map mm:(List<Map>)listb1){
					innerFieldName=(String)mm.get("cIDFieldName");
					keyName.append("t.").append(innerFieldName).append(",");
					keyNameP.append(innerFieldName).append(",");
					fields.add(innerFieldName);
					sql2.append(" t.").append(innerFieldName).append(" is not null and ");
				}
				// key1 keeps the trimmed filter; its last three characters ("and") are cut off
				// when the select is built.
				key1=sql2.toString().trim();
				whe=keyNameP.toString();
				key=keyName.toString();
				// Also groups by account, currency and unit, and wraps each sum in isnull(...,0),
				// so every sum read below is non-null.
				sql1.append(key).append(" t.cAcctGUID,t.cCurGUID,t.cUOMGUID, isnull(sum(t.iDebitAMT),0) as debt, ")
				.append(" isnull(sum(t.iCreditAMT),0) as credit,").append(	
				"isnull(sum(t.iDebitAMT_F),0) as debtf, ").append(	
				"isnull(sum(t.iCreditAMT_F),0) as creditf,isnull(sum(t.iDebitQTY),0) as debtqty,isnull(sum(t.iCreditQTY),0) as creditqty  from (select * from  GL_VoucherLine  where  cAcctGUID='")
				.append(kemuId).append("' and cVouGUID in ").append(ids.toString())
				.append(") t ").append(key1.substring(0,key1.length()-3))
				.append(" group by ").append(key.substring(0,key.length()-1)).append(",t.cAcctGUID,t.cCurGUID,t.cUOMGUID ");
				Eso eso2=new Eso(sql1.toString(),idParams);
				
				List listb=dbSvr.executeQuery(eso2);
				
				int b=fields.size();
				// Start time for the timing total kept in l.
				st=new Date();
				List<String> eList=new ArrayList<String>();
				// For each combination, Keyv gets " and A='x' and B='y'" for matching, and
				// keyvalue gets "x','y','", which is trimmed by three characters to "x','y" for
				// the insert.
				for(int i2=0;i2<listb.size();i2++){
					Map assistsMap=(Map)listb.get(i2);
					for(int j=0;j<b;j++){
						Keyv.append(" and "+fields.get(j)).append("='").append(
							(String)assistsMap.get(fields.get(j))).append("'");
						keyvalue.append((String)assistsMap.get(fields.get(j))).append("','");
					}
					value1=keyvalue.toString();
					// The unit of the grouped assist row replaces the one from the account
					// grouping for this row.
					cUOMGUID=IsNull(assistsMap.get("cUOMGUID"));
					// Whether to insert or update is decided from the preloaded assist map keyed
					// through getAssistStr, not from a database query per row. The variant with a
					// unit also writes cUomGUID.
					if(assistBookMap.get(GlVoucherWriteUtils.getAssistStr(assistsMap))==null){
						String guid=SimpleKey.getInstance().genKey();
						if(!cUOMGUID.equals("")){
							sql3 .append("insert into GL_AssistBook (cGUID,iYear,iMonth,cAcctGUID,cCurGUID,cUomGUID,iInitAMT,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,iInitAMT_F,iDebitAMT_F,iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,iInitQTY,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY,")
							.append(whe.substring(0,whe.length() - 1)).append(",ctimestamp) values('")
							.append(guid).append("',")	
							.append(iYear).append(",").append(iMonth)
							.append(",'").append(kemuId).append("','").append(curId).append("','").append(cUOMGUID).append("',0,")
							.append(((BigDecimal)assistsMap.get("debt")).toString()).append(",").append(((BigDecimal)assistsMap.get("credit")).toString()).append(",")	
							.append(((BigDecimal)assistsMap.get("debt")).toString()).append(",").append(((BigDecimal)assistsMap.get("credit")).toString()).append(",0,")	
							.append(((BigDecimal)assistsMap.get("debtf")).toString()).append(",").append(((BigDecimal)assistsMap.get("creditf")).toString()).append(",")	
							.append(((BigDecimal)assistsMap.get("debtf")).toString()).append(",").append(((BigDecimal)assistsMap.get("creditf")).toString()).append(",0,")	
							.append(((BigDecimal)assistsMap.get("debtqty")).toString()).append(",").append(((BigDecimal)assistsMap.get("creditqty")).toString()).append(",")
							.append(((BigDecimal)assistsMap.get("debtqty")).toString()).append(",").append(((BigDecimal)assistsMap.get("creditqty")).toString()).append(",'")
							.append(value1.substring(0,value1.length()-3)).append("','").append(timeStamp).append("')");
						}else{
							sql3 .append("insert into GL_AssistBook (cGUID,iYear,iMonth,cAcctGUID,cCurGUID,iInitAMT,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,iInitAMT_F,iDebitAMT_F,iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,iInitQTY,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY,")
							.append(whe.substring(0,whe.length() - 1)).append(",ctimestamp) values('")
							.append(guid).append("',")	
							.append(iYear).append(",").append(iMonth)
							.append(",'").append(kemuId).append("','").append(curId).append("',0,")
							.append(((BigDecimal)assistsMap.get("debt")).toString()).append(",").append(((BigDecimal)assistsMap.get("credit")).toString()).append(",")	
							.append(((BigDecimal)assistsMap.get("debt")).toString()).append(",").append(((BigDecimal)assistsMap.get("credit")).toString()).append(",0,")	
							.append(((BigDecimal)assistsMap.get("debtf")).toString()).append(",").append(((BigDecimal)assistsMap.get("creditf")).toString()).append(",")	
							.append(((BigDecimal)assistsMap.get("debtf")).toString()).append(",").append(((BigDecimal)assistsMap.get("creditf")).toString()).append(",0,")	
							.append(((BigDecimal)assistsMap.get("debtqty")).toString()).append(",").append(((BigDecimal)assistsMap.get("creditqty")).toString()).append(",")
							.append(((BigDecimal)assistsMap.get("debtqty")).toString()).append(",").append(((BigDecimal)assistsMap.get("creditqty")).toString()).append(",'")
							.append(value1.substring(0,value1.length()-3)).append("','").append(timeStamp).append("')");
						}
						eList.add(sql3.toString());
						// After an insert is queued, the assist map is reloaded from the database
						// for the period.
						assistBookMap=GlVoucherWriteUtils.getAssistBookMap(dbSvr, iYear, iMonth);
					}else{
						// Existing rows get the sums added to their month and year columns; the
						// unit condition is added only when the row has a unit.
						Upsql1.append("update GL_AssistBook set iDebitAMT=iDebitAMT+(").append(((BigDecimal)assistsMap.get("debt")).toString()).append(
						"),iCreditAMT=iCreditAMT+(").append(((BigDecimal)assistsMap.get("credit")).toString()).append(
						"),iYearDebitAMT=iYearDebitAMT+(").append(((BigDecimal)assistsMap.get("debt")).toString()).append(
						"),iYearCreditAMT=iYearCreditAMT+(").append(((BigDecimal)assistsMap.get("credit")).toString()).append(
						"),iDebitAMT_F=iDebitAMT_F+(").append(((BigDecimal)assistsMap.get("debtf")).toString()).append(
						"),iCreditAMT_F=iCreditAMT_F+(").append(((BigDecimal)assistsMap.get("creditf")).toString()).append(
						"),iYearDebitAMT_F=iYearDebitAMT_F+(").append(((BigDecimal)assistsMap.get("debtf")).toString()).append(
						"),iYearCreditAMT_F=iYearCreditAMT_F+(").append(((BigDecimal)assistsMap.get("creditf")).toString()).append(
						"),iDebitQTY=iDebitQTY+(").append(((BigDecimal)assistsMap.get("debtqty")).toString()).append(
						"),iCreditQTY=iCreditQTY+(").append(((BigDecimal)assistsMap.get("creditqty")).toString()).append(
						"),iYearDebitQTY=iYearDebitQTY+(").append(((BigDecimal)assistsMap.get("debtqty")).toString()).append(
						"),iYearCreditQTY=iYearCreditQTY+(").append((BigDecimal)assistsMap.get("creditqty")).append(
								"),ctimestamp='").append(timeStamp).append("' where iYear=").append(iYear).append(" and iMonth=").append(iMonth).append(
						" and cAcctGUID='").append(kemuId).append("' and cCurGUID='").append(curId).append("' ")
						.append(cUOMGUID.equals("") ? "" : "and cUomGUID='" + cUOMGUID + "' ")
						.append(Keyv.toString());
						eList.add(Upsql1.toString());
					}
					// The buffers are cleared so each combination starts empty.
					Keyv.delete(0, Keyv.length());
					keyvalue.delete(0, keyvalue.length());
					sql3.delete(0, sql3.length());
					Upsql1.delete(0, Upsql1.length());
				}
				try {
					// All statements for this account run as one JDBC batch of plain SQL strings;
					// a failure becomes ex017.
					dbSvr.getJdbcTemplate().batchUpdate(eList.toArray(new String[eList.size()]));
					l=l+(new Date().getTime() - st.getTime());
				} catch (Exception e) {
					e.printStackTrace();
					throw new CodeException("ex017", new String[]{});
				}
				
				// The account-level totals then go to the account book, using the preloaded map
				// and the carried level and parent.
				addGlAccount(glaccountBookMap, resto,kemumap,dbSvr,"",iYear,iMonth,kemuId,curId,
								iDebitAMT,iCreditAMT ,iDebitAMT_F, iCreditAMT_F,iDebitQTY,iCreditQTY,cUOMGUID,lastDate);
			}
			System.out.println("l=" + l);
			// Counts how many of the selected vouchers still have no post date. If the count
			// differs from the size of the id list, the run stops with the busy message. For
			// example, 5 ids with one already posted give "4", which does not equal "5". An id
			// listed twice also counts only once, so a list with duplicates is refused here.
			StringBuffer c= new StringBuffer();
			c.append("select count(cguid) as numguid from gl_voucher where dPostDate is  null and cGUID in ").append(ids.toString());
			if(!IsNull(dbSvr.getStringResult(c.toString(),idParams)).equals((itemCount+"").trim())){
				throw new BusinessException("当前账套已有用户正在记账，请稍候！");
			}
			
			// Headers are stamped last in this variant, after all book writes have been issued.
			strsql = new StringBuffer();
			strsql.append("update GL_Voucher set dPostDate='").append(
					iAccountDate).append("',cPosterGUID='").append(
					posterId).append("',cTimeStamp='").append(timeStamp).append(
					"' where cGUID in ").append(ids.toString());
			dbSvr.update(strsql.toString(), idParams);

		}catch(Exception e){
			if(e instanceof CodeException){
				throw (CodeException) e;
			}
			if(e instanceof BusinessException){
				throw (BusinessException) e;
			}
			e.printStackTrace();	
			throw new RuntimeException(e);
		}finally{
			// Releases the account-set lock whatever the outcome.
			yset.remove(sessionId);
		}
	}

	// Writes account-book rows for an account and its ancestors. The caller supplies the account
	// row (level, parent, code) and an existence map keyed by account id plus currency id plus
	// unit id. Statements are collected and run in one executeAllEso call at the end.
	public void addGlAccount(Map<String,String> glAccountBookMap, String resto,Map kemu,DbSvr dbSvr,String siteId,
			String iYear, String iMonth, 
			String kemuId,String curId, 
			BigDecimal iDebitAMT, BigDecimal iCreditAMT,BigDecimal iDebitAMT_F,BigDecimal iCreditAMT_F,
			BigDecimal iDebitQTY, BigDecimal iCreditQTY,String cUOMGUID,String lasDate) {
		// A null DbSvr falls back to the default service.
		if (dbSvr == null){
			dbSvr = DbSvr.getDbService(null);
		}
		
		long timeStamp = System.nanoTime();
		String parentCurId = "";
		StringBuffer strSet = new StringBuffer();
		BigDecimal zero = new BigDecimal(0);
		Map parentMap = null;
		String parentId = "";
		String kemuCode = "";
		List sqlList=new ArrayList();
		// A null or empty account row writes nothing.
		if (kemu != null && !kemu.isEmpty()) {
			int jibie = ((Number)kemu.get("iLevel")).intValue();
			parentId = (String) kemu.get("cParentID");
			kemuCode = IsNull(kemu.get("cCode"));
			Crud crud=new Crud("GL_AccountBook");
			/**
			 * 写 GL_AccountBook 表，从当前科目逐级向上处理
			 * 当前级次的账簿记录不存在则增加，存在则修改
			 * 不是一级科目时折算汇率后转到上级科目
			 */
			StringBuffer strb =new StringBuffer();
			// The loop runs iLevel times: a level-3 account writes a row for itself, its parent
			// and its grandparent, moving kemuId, curId and cUOMGUID up one level each pass.
			for (int i = jibie; i > 0; i--) {
				strb.delete(0, strb.length());
				strb.append(kemuId);strb.append(curId);strb.append(cUOMGUID);
				// A missing key means a new row with zero opening amounts and the amounts in both
				// month and year columns. The generated id is put in the map right away, so a
				// later account in the same run that reaches the same ancestor issues an update
				// instead of a second insert.
				if(glAccountBookMap.get(strb.toString())==null) {
					String uuid = SimpleKey.getInstance().genKey();
					String iDebitAMTs=MathUtil.toPlainString(iDebitAMT);
					String iCreditAMTs=MathUtil.toPlainString(iCreditAMT);
					String iDebitAMT_Fs=MathUtil.toPlainString(iDebitAMT_F);
					String iCreditAMT_Fs=MathUtil.toPlainString(iCreditAMT_F);
					String iDebitQTYs=MathUtil.toPlainString(iDebitQTY);
					String iCreditQTYs=MathUtil.toPlainString(iCreditQTY);
					if(!cUOMGUID.equals("")){
						crud.define("cGUID;iYear;iMonth;cAcctGUID;cCurGUID;cUomGUID;iInitAMT;iDebitAMT;iCreditAMT;iYearDebitAMT;iYearCreditAMT;iInitAMT_F;iDebitAMT_F;iCreditAMT_F;iYearDebitAMT_F;iYearCreditAMT_F;iStatus,iInitQTY,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY,ctimestamp",
								new Object[]{uuid,iYear,iMonth,kemuId,curId,cUOMGUID,0,iDebitAMTs,iCreditAMTs,iDebitAMTs,iCreditAMTs,0,iDebitAMT_Fs,iCreditAMT_Fs,iDebitAMT_Fs,iCreditAMT_Fs,1,0,iDebitQTYs,iCreditQTYs,iDebitQTYs,iCreditQTYs,timeStamp});
					}else{
						crud.define("cGUID;iYear;iMonth;cAcctGUID;cCurGUID;iInitAMT;iDebitAMT;iCreditAMT;iYearDebitAMT;iYearCreditAMT;iInitAMT_F;iDebitAMT_F;iCreditAMT_F;iYearDebitAMT_F;iYearCreditAMT_F;iStatus,iInitQTY,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY,ctimestamp",
								new Object[]{uuid,iYear,iMonth,kemuId,curId,0,iDebitAMTs,iCreditAMTs,iDebitAMTs,iCreditAMTs,0,iDebitAMT_Fs,iCreditAMT_Fs,iDebitAMT_Fs,iCreditAMT_Fs,1,0,iDebitQTYs,iCreditQTYs,iDebitQTYs,iCreditQTYs,timeStamp});
					}
					sqlList.add(crud.getInsertEso());
					glAccountBookMap.put(strb.toString(), uuid);
				} else {
					//根据期间，科目代码及币种修改统计数据
					strSet.append("update GL_AccountBook set iDebitAMT=iDebitAMT+(").append(MathUtil.toPlainString(iDebitAMT)
							).append("), iCreditAMT=iCreditAMT+(").append(MathUtil.toPlainString(iCreditAMT)
							).append("),iYearDebitAMT=iYearDebitAMT+(").append(MathUtil.toPlainString(iDebitAMT)
							).append("),iYearCreditAMT=iYearCreditAMT+(").append(MathUtil.toPlainString(iCreditAMT)
							).append("),iDebitAMT_F=iDebitAMT_F+(").append(MathUtil.toPlainString(iDebitAMT_F)
							).append("),iCreditAMT_F=iCreditAMT_F+(").append(MathUtil.toPlainString(iCreditAMT_F)
							).append("),iYearDebitAMT_F=iYearDebitAMT_F+(").append(MathUtil.toPlainString(iDebitAMT_F)
							).append("),iYearCreditAMT_F=iYearCreditAMT_F+(").append(MathUtil.toPlainString(iCreditAMT_F)
							).append("), iDebitQTY=iDebitQTY+(").append(MathUtil.toPlainString(iDebitQTY)
									).append("), iCreditQTY=iCreditQTY+(").append(MathUtil.toPlainString(iCreditQTY)
									).append("),iYearDebitQTY=iYearDebitQTY+(").append(MathUtil.toPlainString(iDebitQTY)
									).append("),iYearCreditQTY=iYearCreditQTY+(").append(MathUtil.toPlainString(iCreditQTY)
							).append("),ctimestamp='").append(timeStamp).append("' where iYear=").append(iYear).append(
							" and iMonth=").append(iMonth).append(" and cAcctGUID='").append(kemuId).append("' and cCurGUID='").append(curId)
							.append("'").append(cUOMGUID.equals("") ? "" : " and cUomGUID=?");
					sqlList.add(new Eso(strSet.toString(),cUOMGUID.equals("") ? null : new Object[]{cUOMGUID}));
				}
				// Before moving to the parent, foreign amounts are converted into the parent's
				// currency. With the "*" operator, foreign equals local divided by the rate, and
				// with "/" it equals local times the rate, rounded HALF_UP to scale. For example,
				// local 650 with rate 6.5 and "*" gives 100.00000000. A zero local amount, or a
				// zero rate under "*", leaves the previous foreign amount unchanged.
				if (jibie != 1) {
					/**
					 * 非一级科目：取上级科目币种
					 * 币种不一致则按汇率折算
					 * 折算完毕转到上级科目继续处理
					 */
					parentCurId = GlVoucherWriteUtils.getCurrencyId(parentId);
					if (!parentCurId.equals("")) {
						if (!curId.equals(parentCurId)) {
							Map rateMap = GlVoucherWriteUtils.getCurMap(dbSvr, parentCurId, iYear, iMonth, lasDate,
									GlVoucherWriteUtils.getFix(dbSvr, parentCurId));
							// A missing rate for a parent currency that differs stops the run with
							// a BusinessException naming the account code.
							if (rateMap == null || rateMap.isEmpty()) {
								throw new BusinessException("外币科目【" + kemuCode + "】没有找到对应的汇率，请检查！");
							}
							String cOperator = (String) rateMap.get("cOperator");
							BigDecimal iCurRate = (BigDecimal) rateMap.get("iCurRate");
							if (cOperator.equals("*")) {
								if (iDebitAMT.compareTo(zero) != 0 && iCurRate.compareTo(zero) != 0) {
									iDebitAMT_F = iDebitAMT.divide(iCurRate, scale, BigDecimal.ROUND_HALF_UP);
								}
								if (iCreditAMT.compareTo(zero) != 0 && iCurRate.compareTo(zero) != 0) {
									iCreditAMT_F = iCreditAMT.divide(iCurRate, scale, BigDecimal.ROUND_HALF_UP);
								}
							} else if (cOperator.equals("/")) {
								if (iDebitAMT.compareTo(zero) != 0) {
									iDebitAMT_F = iDebitAMT.multiply(iCurRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
								}
								if (iCreditAMT.compareTo(zero) != 0) {
									iCreditAMT_F = iCreditAMT.multiply(iCurRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
								}
							}
						}
					} else {
						/**
						 * 上级科目无外币，原币金额等于本币金额
						 */
						iDebitAMT_F = iDebitAMT;
						iCreditAMT_F = iCreditAMT;
					}
					// The parent row supplies the next unit and the next parent id; if it is
					// missing, the unit becomes empty and parentId stays as it was.
					parentMap = GlVoucherWriteUtils.getKemu(dbSvr, parentId);
					String unitId = "";
					if (parentMap != null) {
						unitId = GlVoucherWriteUtils.IsNull(parentMap.get("cUOMGUID") + "");
					}
					if (parentCurId.equals("")) {
						curId = resto;
					} else {
						curId = parentCurId;
					}
					// Quantities are zeroed whenever the parent's unit differs from the current
					// one, so a parent with another unit, or none, gets zero quantities.
					if (!cUOMGUID.equals(unitId)) {
						iDebitQTY = zero;
						iCreditQTY = zero;
					}
					cUOMGUID = unitId;
					kemuId = parentId;
					if (parentMap != null) {
						parentId = IsNull(parentMap.get("cParentID") + "");
					}
				}
				// Clears the update buffer so the next level builds its own statement.
				strSet.delete(0, strSet.length());
			}
			// All levels are written in one call after the climb; a failure becomes ex017.
			try {
				dbSvr.executeAllEso(sqlList);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CodeException("ex017", new String[]{});
			}
		}
	}	
	
	/**
	 * 按科目级次逐级增加或修改科目账簿
	 * @param dbSvr
	 * @param iYear
	 * @param iMonth
	 * @param kemuId
	 * @param currencyId
	 * @param iDebitAMT
	 * @param iCreditAMT
	 * @param iDebitAMT_F
	 * @param iCreditAMT_F
	 * @param iDebitQTY
	 * @param iCreditQTY
	 * @param cUOMGUID
	 * @param lastDate
	 */
	public void addGlAccount(DbSvr dbSvr,
			String iYear, String iMonth,
			String kemuId, String currencyId,
			BigDecimal iDebitAMT, BigDecimal iCreditAMT,BigDecimal iDebitAMT_F,BigDecimal iCreditAMT_F,
			BigDecimal iDebitQTY, BigDecimal iCreditQTY,String cUOMGUID,String lastDate) {
		
		// Unlike the map-driven overload, this one fetches the account row itself and runs an
		// existence query per level, so it sees only rows already in the database and none queued
		// earlier in the same call.
		if (dbSvr == null){
			dbSvr = DbSvr.getDbService(null);
		}
		
		// All rows written in this call share this nanoTime value as ctimestamp.
		long timeStamp = System.nanoTime();
		StringBuffer strSet = new StringBuffer();
		BigDecimal zero = new BigDecimal(0);
		Map kemuMap = null;
		String cParentID = "";
		String kemuCode = "";
		List<Eso> esolist=new ArrayList<Eso>();
		kemuMap = dbSvr.queryFirstRow("gl_voucher_write_sql.kemu", new Object[]{kemuId});
		if (kemuMap != null && !kemuMap.isEmpty()) {
			int jibie = ((Number)kemuMap.get("iLevel")).intValue();
			cParentID = (String) kemuMap.get("cParentID");
			kemuCode = IsNull(kemuMap.get("cCode"));
			Crud crud=new Crud("GL_AccountBook");
			String uuid ="";
			// The loop runs iLevel times, climbing one ancestor per pass, as in the map-driven
			// overload.
			for (int i = jibie; i > 0; i--) {
				if(!cUOMGUID.equals("")){
					// With a unit, existence is checked on period, account, currency and unit. A
					// new row gets zero opening amounts and the amounts in month and year columns,
					// with explicit SQL types for each value.
					if(!dbSvr.isExist("gl_voucher_write_sql.gl_accountbook_unit", new Object[]{iYear,iMonth,kemuId,currencyId,cUOMGUID})){
						uuid = SimpleKey.getInstance().genKey();
						crud.define("cGUID;iYear;iMonth;cAcctGUID;cCurGUID;cUomGUID;iInitAMT;iDebitAMT;iCreditAMT;iYearDebitAMT;iYearCreditAMT;iInitAMT_F;iDebitAMT_F;iCreditAMT_F;iYearDebitAMT_F;iYearCreditAMT_F;iStatus,iInitQTY,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY,ctimestamp",
								new Object[]{uuid,iYear,iMonth,kemuId,currencyId,cUOMGUID,0,iDebitAMT,iCreditAMT,iDebitAMT,iCreditAMT,0,iDebitAMT_F,iCreditAMT_F,iDebitAMT_F,iCreditAMT_F,1,0,iDebitQTY,iCreditQTY,iDebitQTY,iCreditQTY,timeStamp},
								new int[]{Types.VARCHAR,Types.SMALLINT ,Types.SMALLINT ,Types.VARCHAR, Types.VARCHAR, Types.VARCHAR ,Types.DOUBLE ,Types.DOUBLE ,Types.DOUBLE ,Types.DOUBLE,Types.DOUBLE ,Types.DOUBLE ,Types.DOUBLE ,Types.DOUBLE ,Types.DOUBLE ,Types.DOUBLE ,Types.SMALLINT ,Types.DOUBLE ,Types.DOUBLE ,Types.DOUBLE, Types.DOUBLE ,Types.DOUBLE ,Types.VARCHAR});
						esolist.add(crud.getInsertEso());
					}else{
						// An existing unit row gets all amounts and quantities added to its month
						// and year columns.
						strSet.append("update GL_AccountBook set iDebitAMT=iDebitAMT+(").append(iDebitAMT.toString()).append(
							"), iCreditAMT=iCreditAMT+(").append(iCreditAMT.toString()).append(
							"),iYearDebitAMT=iYearDebitAMT+(").append(iDebitAMT.toString()).append(
							"),iYearCreditAMT=iYearCreditAMT+(").append(iCreditAMT.toString()).append(
							"),iDebitAMT_F=iDebitAMT_F+(").append(iDebitAMT_F.toString()	).append(
							"),iCreditAMT_F=iCreditAMT_F+(").append(iCreditAMT_F.toString()	).append(
							"),iYearDebitAMT_F=iYearDebitAMT_F+(").append(iDebitAMT_F.toString()).append(
							"),iYearCreditAMT_F=iYearCreditAMT_F+(").append(iCreditAMT_F.toString()).append(
							"), iDebitQTY=iDebitQTY+(").append(iDebitQTY.toString()	).append(
							"), iCreditQTY=iCreditQTY+(").append(iCreditQTY.toString()).append(
							"),iYearDebitQTY=iYearDebitQTY+(").append(iDebitQTY.toString()).append(
							"),iYearCreditQTY=iYearCreditQTY+(").append(iCreditQTY.toString()).append(
							"),ctimestamp='").append(timeStamp).append("' where iYear=").append(iYear).append(
							" and iMonth=").append(iMonth).append(" and cAcctGUID='").append(kemuId).append("' and cCurGUID='").append(currencyId).append("' and cUomGUID='").append(cUOMGUID).append("'");
						
						esolist.add(new Eso(strSet.toString(),null));
					}
				}else{
					// Without a unit, the insert leaves out the quantity columns, but the update
					// still adds quantities.
					if(!dbSvr.isExist("gl_voucher_write_sql.gl_accountbook", new Object[]{iYear,iMonth,kemuId,currencyId})){
						uuid = SimpleKey.getInstance().genKey();
						crud.define("cGUID;iYear;iMonth;cAcctGUID;cCurGUID;iInitAMT;iDebitAMT;iCreditAMT;iYearDebitAMT;iYearCreditAMT;iInitAMT_F;iDebitAMT_F;iCreditAMT_F;iYearDebitAMT_F;iYearCreditAMT_F;iStatus,ctimestamp",
								new Object[]{uuid,iYear,iMonth,kemuId,currencyId,0,iDebitAMT,iCreditAMT,iDebitAMT,iCreditAMT,0,iDebitAMT_F,iCreditAMT_F,iDebitAMT_F,iCreditAMT_F,1,timeStamp},
								new int[]{Types.VARCHAR,Types.SMALLINT ,Types.SMALLINT ,Types.VARCHAR, Types.VARCHAR , Types.DOUBLE ,Types.DOUBLE ,Types.DOUBLE ,Types.DOUBLE ,Types.DOUBLE,Types.SMALLINT ,Types.DOUBLE ,Types.DOUBLE ,
								Types.DOUBLE ,Types.DOUBLE ,Types.SMALLINT ,Types.VARCHAR});
						esolist.add(crud.getInsertEso());
					}else{
						strSet.append("update GL_AccountBook set iDebitAMT=iDebitAMT+(").append(iDebitAMT.toString()).append(
							"), iCreditAMT=iCreditAMT+(").append(iCreditAMT.toString()).append(
							"),iYearDebitAMT=iYearDebitAMT+(").append(iDebitAMT.toString()).append(
							"),iYearCreditAMT=iYearCreditAMT+(").append(iCreditAMT.toString()).append(
							"),iDebitAMT_F=iDebitAMT_F+(").append(iDebitAMT_F.toString()	).append(
							"),iCreditAMT_F=iCreditAMT_F+(").append(iCreditAMT_F.toString()	).append(
							"),iYearDebitAMT_F=iYearDebitAMT_F+(").append(iDebitAMT_F.toString()).append(
							"),iYearCreditAMT_F=iYearCreditAMT_F+(").append(iCreditAMT_F.toString()).append(
							"), iDebitQTY=iDebitQTY+(").append(iDebitQTY.toString()	).append(
							"), iCreditQTY=iCreditQTY+(").append(iCreditQTY.toString()).append(
							"),iYearDebitQTY=iYearDebitQTY+(").append(iDebitQTY.toString()).append(
							"),iYearCreditQTY=iYearCreditQTY+(").append(iCreditQTY.toString()).append(
							"),ctimestamp='").append(timeStamp).append("' where iYear=").append(iYear).append(
								" and iMonth=").append(iMonth).append(" and cAcctGUID='").append(kemuId).append("' and cCurGUID='").append(currencyId).append("'");
						esolist.add(new Eso(strSet.toString(),null));
					}
				}
				// Foreign amounts are converted into the parent currency with the same "*"
				// (divide) and "/" (multiply) rules and the same scale as the map-driven overload.
				if (jibie != 1) {
					/**
					 * 非一级科目：取上级科目币种
					 * 币种不一致则按汇率折算
					 * 折算完毕转到上级科目继续处理
					 */
					String parentCurId = GlVoucherWriteUtils.getCurrencyId(cParentID);
					if (!parentCurId.equals("")) {
						if (!currencyId.equals(parentCurId)) {
							Map rateMap = GlVoucherWriteUtils.getCurMap(dbSvr, parentCurId, iYear, iMonth, lastDate,
									GlVoucherWriteUtils.getFix(dbSvr, parentCurId));
							// A missing rate stops the run with a BusinessException naming the
							// account code.
							if (rateMap == null || rateMap.isEmpty()) {
								throw new BusinessException("外币科目【" + kemuCode + "】没有找到对应的汇率，请检查！");
							}
							String cOperator = (String) rateMap.get("cOperator");
							BigDecimal iCurRate = (BigDecimal) rateMap.get("iCurRate");
							if (cOperator.equals("*")) {
								if (iDebitAMT.compareTo(zero) != 0 && iCurRate.compareTo(zero) != 0) {
									iDebitAMT_F = iDebitAMT.divide(iCurRate, scale, BigDecimal.ROUND_HALF_UP);
								}
								if (iCreditAMT.compareTo(zero) != 0 && iCurRate.compareTo(zero) != 0) {
									iCreditAMT_F = iCreditAMT.divide(iCurRate, scale, BigDecimal.ROUND_HALF_UP);
								}
							} else if (cOperator.equals("/")) {
								if (iDebitAMT.compareTo(zero) != 0) {
									iDebitAMT_F = iDebitAMT.multiply(iCurRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
								}
								if (iCreditAMT.compareTo(zero) != 0) {
									iCreditAMT_F = iCreditAMT.multiply(iCurRate).setScale(scale, BigDecimal.ROUND_HALF_UP);
								}
							}
						}
					} else {
						/**
						 * 上级科目无外币，原币金额等于本币金额
						 */
						iDebitAMT_F = iDebitAMT;
						iCreditAMT_F = iCreditAMT;
					}
					// The base currency comes from GlVoucherWriteUtils.getCurrency at every level
					// that lacks a parent currency.
					if (parentCurId.equals("")) {
						currencyId = GlVoucherWriteUtils.getCurrency();
					} else {
						currencyId = parentCurId;
					}
					// Quantities are zeroed when the parent's unit id differs, and the parent's
					// unit becomes the current unit.
					if (!cUOMGUID.equals(GlVoucherWriteUtils.getUnitId(cParentID))) {
						iDebitQTY = zero;
						iCreditQTY = zero;
					}
					cUOMGUID = GlVoucherWriteUtils.getUnitId(cParentID);
					kemuId = cParentID;
					// Fetches the parent row again, only to read the next parent id; if none is
					// found, cParentID keeps its value.
					kemuMap = dbSvr.queryFirstRow("gl_voucher_write_sql.kemu", new Object[]{kemuId});
					if (kemuMap != null && !kemuMap.isEmpty()) {
						cParentID = (String) kemuMap.get("cParentID");
					}
				}
				strSet.delete(0, strSet.length());
			}
	
			// Everything collected over all levels runs in one call; a failure becomes ex017.
			try {
				dbSvr.executeAllEso(esolist);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CodeException("ex017", new String[]{});
			}
		}
	}
	
	// Runs the voucher-type check first, then rejects status "0" with ex012 and status "2" with
	// ex013. The code parameter is the voucher type code and goes into the message together with
	// vouCode.
	public void checkVou (DbSvr dbSvr,String year,String month,String vouTypeGUID,String code,String vouCode,String iStatus){
		GlVoucherWriteUtils.isBreakVouType(dbSvr, year, month, vouTypeGUID);
		if (iStatus.trim().equals("0")) {
			throw new CodeException("ex012", new String[]{code,vouCode});
		}
		if (iStatus.trim().equals("2")) {
			throw new CodeException("ex013", new String[]{code,vouCode});
		}
	}	
	
	/**
	 * 检查是否空
	 */
	private String IsNull(Object o) {
		if (o == null)
			return "";
		if (o.toString().trim().equalsIgnoreCase("null"))
			return "";
		return o.toString();
	}
}
