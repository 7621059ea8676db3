/*
 * Posts general-ledger vouchers into the balance tables. Each entry method loads voucher lines and
 * rejects them for a closed or non-current period, a wrong status, an earlier posting, or a
 * missing audit or cashier signature. It then adds each line's debit, credit, foreign and quantity
 * amounts to GL_AssistBook rows keyed by the account's assist fields, and to GL_AccountBook rows
 * for the account and its parents, converting foreign amounts by rate when a parent uses a
 * different currency. The two voucher overloads finish by stamping GL_Voucher with post date and
 * poster; the period overload also writes off cheques and calls an auto-check procedure. The
 * instance fields scale and ctimeStamp are shared by every method, so the rounding and the
 * timestamp written on each row depend on the instance used.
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
import com.meltavan.u3.gl.pz.service.PzService;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 总账凭证 记账
 * GlVoucherWriteAccount.java
 */
public final class GlVoucherWriteAccount{

	/**
	 * Decimal places used when a parent account's foreign amounts are recomputed by rate. Each
	 * entry method overwrites it from GL_Param_CurrDecLen when that preference is non-empty, so
	 * the last value loaded also governs later direct calls to addGlAccount. With scale 8, 100
	 * divided by a rate of 6.5 rounds half-up to 15.38461538.
	 */
	private int scale = 8;
	/**
	 * Taken once from System.nanoTime when the instance is built. Every ctimestamp column, the
	 * cTimeStamp on GL_Voucher and the cheque update written through one instance therefore carry
	 * the same number. nanoTime counts from an arbitrary origin, so the value only tags writes and
	 * is not a clock time.
	 */
	private long ctimeStamp = System.nanoTime();
	
	/**
	 * 明细记账:更新科目累计，增加辅助核算余额记录
	 * @param voucherGuid 记账凭证guid
	 * @param posterGuid 记账人guid，为空时取当前登录用户
	 */
	public void addGlAccountAndAssitBook(String voucherGuid, String posterGuid){
	// One database service handles every query and update below. Writes for earlier voucher lines
	// are issued before later lines are validated, and this method does not undo them when a later
	// line throws.
	DbSvr dbService = DbSvr.getDbService(null);
	String cSubSysCodeNum = "GL";
	// 获取用户的guid
	String usGuid = SecurityService.getId();
	// Left empty when CO_SysInit has no GL row. A year string read from a Number never equals "",
	// so in that case every line fails the current-period check with ex011.
	String initYear = ""; // 初始年份
	String initMonth = ""; // 初始月份
	// Captured once, so the post date stamped on GL_Voucher at the end is the moment the call
	// began, however long the line loop takes.
	Timestamp dNow = new Timestamp(System.currentTimeMillis());
	// Shared buffer for the error text built when the voucher check fails; it is emptied right
	// before each use.
	StringBuffer buff = new StringBuffer();
	// 判断是否初始化
	if (!GlVoucherWriteUtils.isInit()) {
		// Raised before any preference or table is read, so an uninitialised ledger leaves nothing
		// written.
		throw new CodeException("ex005", new String[0]);
	}

	// 金额小数位数
	String decimal = Prefer.get("GL_Param_CurrDecLen").trim();
	// A non-numeric preference makes Integer.parseInt throw NumberFormatException before any row
	// is touched. An empty one keeps the scale already held by the instance.
	if (!GlVoucherWriteUtils.IsNull(decimal).equals("")) {
		this.scale = Integer.parseInt(decimal);
	}
	
	// 获取初始年/月
	StringBuffer syssql = new StringBuffer();
	// Reads the GL subsystem's start year and month, aliased to year and month so the map keys
	// below match.
	syssql.append("SELECT iYear year,iMonth month FROM CO_SysInit WHERE cSubSysCode='").append(cSubSysCodeNum).append("'");
	Map mapinit = dbService.getOneRecorder(syssql.toString(), new Object[0]);
	if (mapinit != null && !mapinit.isEmpty()) {
		// The Number is turned into its plain text, so month 3 becomes "3" and can be compared
		// with equals against the line's month text at the period check.
		initYear = GlVoucherWriteUtils.IsNull(((Number)mapinit.get("year")).toString());
		initMonth = GlVoucherWriteUtils.IsNull(((Number)mapinit.get("month")).toString());
	}
	// Returns one row per voucher line. Each row carries the line keys, amounts and quantities
	// together with the header and account fields that the checks below read: status, auditor,
	// cashier, cash and bank flags, post date and transaction type.
	List Kemuguid = dbService.queryForList("gl_voucher_write_sql.kemuAndCurrenyguid",new Object[] { voucherGuid });
	if (Kemuguid == null || Kemuguid.size() == 0) {
		// An unknown voucher, or one without lines, is rejected before any write.
		throw new CodeException("ex023", new String[0]);
	}
	if (Kemuguid != null && Kemuguid.size() > 0) {
		
		// Each line is validated and then written before the next line is read. A check that fails
		// on the third line therefore throws after the first two lines have already changed both
		// balance tables.
		for (Map map : (List<Map>) Kemuguid) {
			String kemuGuid = (String)map.get("kemuId");
			String currenyGuid = (String)map.get("currencyId");
			String tranNo = (String)map.get("voucherLineId");
			String cashierGuid = GlVoucherWriteUtils.IsNull((String)map.get("cCashierGUID"));//出纳人guid
			String auditorGuid = GlVoucherWriteUtils.IsNull((String)map.get("cAuditorGUID"));// 审核人guid
			// Concatenating with "" turns a null flag into the text "null", which never equals
			// "1". A missing flag therefore counts as neither cash nor bank in the cashier check.
			String Cash = "" + map.get("iCash");
			String Bank = "" + map.get("iBank");
			String strcUOMGUID = GlVoucherWriteUtils.IsNull((String)map.get("cUOMGUID")); // 单位guid
			String cVouCode = GlVoucherWriteUtils.IsNull((String)map.get("cCode")); // 凭证号
			// The class's own IsNull maps a null timestamp to "", and the already-posted check
			// further down depends on that.
			String dPostDate = IsNull((Timestamp)map.get("dPostDate")); // 记账日期
			// Concatenating before the utility call means a null status or transaction type does
			// not throw at this point, unlike the toString form used in the overload without a
			// poster.
			String ivoustatus = GlVoucherWriteUtils.IsNull((Number)map.get("voustatus") + "").trim(); // 凭证状态
			String iTranType = ((Number)map.get("iTranType") + "").trim();// 交易类型

			// Isull rewrites null, "null", "0" and "0E-8" as "0.00", so each BigDecimal
			// constructor always gets parseable text even for lines with no foreign amount or
			// quantity.
			BigDecimal iDebitAMT = new BigDecimal(Isull(map.get("iDebitAMT")));// 凭证借方金额
			BigDecimal iCreditAMT = new BigDecimal(Isull(map.get("iCreditAMT")));// 凭证贷方金额
			BigDecimal iDebitAMT_F = new BigDecimal(Isull(map.get("iDebitAMT_F")));// 凭证借方外币
			BigDecimal iCreditAMT_F = new BigDecimal(Isull(map.get("iCreditAMT_F")));// 凭证贷方外币金额
			BigDecimal debtQty = new BigDecimal(Isull(map.get("iDebitQTY")));// 借方数量
			BigDecimal creditQty = new BigDecimal(Isull(map.get("iCreditQTY")));// 贷方数量

			Crud crud1 = new Crud("GL_AccountBook");
			String strcVouType = ((Number) map.get("year")).toString();// 会计年
			String strcPeriod = ((Number) map.get("month")).toString();// 会计月
			String strcVouGUID1 = (String) map.get("cvouguid");
			String cvoutypecode = (String) map.get("cvoutypecode");
			// The period is looked up as closed for the GL subsystem. Posting into a closed month
			// stops with ex010, which carries the line's year and month.
			if (dbService.isExist("gl_voucher_write_sql.gl_close",new Object[] { strcVouType, strcPeriod, cSubSysCodeNum })) {
				throw new CodeException("ex010",new String[] { strcVouType, strcPeriod });
			}

			// Only the GL start period can be posted through this method. With a start month of
			// "3", a line in month 4 throws ex011 even if that month is open.
			if (!initYear.equals(strcVouType) || !initMonth.equals(strcPeriod)) {
				throw new CodeException("ex011", new String[] { strcVouType, strcPeriod });
			}
			
			// 交易类型为104时不做凭证类别检查
			if(!iTranType.equals("104")){
				// Every transaction type except 104 runs the voucher-type check, using the line's
				// year, month and voucher guid.
				GlVoucherWriteUtils.isBreakVouType(dbService, strcVouType, strcPeriod, strcVouGUID1);
			}
			
			// Status "0" and status "2" are refused, each with its own code, and both codes report
			// the voucher type code and number. Any other status continues.
			if (ivoustatus.trim().equals("0")) {
				throw new CodeException("ex012", new String[] { cvoutypecode, cVouCode });
			}
			if (ivoustatus.trim().equals("2")) {
				throw new CodeException("ex013", new String[] { cvoutypecode, cVouCode });
			}
			// A non-empty post date means the voucher has already been posted, so posting it again
			// is refused with ex014.
			if (!dPostDate.equals("")) {
				throw new CodeException("ex014", new String[] { cvoutypecode, cVouCode });
			}
			// 检查结果不影响记账
			if (!GlVoucherWriteUtils.checkVlAcctItem(voucherGuid)) {
			}
			if (!GlVoucherWriteUtils.checkVlAcctLeaf(voucherGuid)) {
			}
			// Only a voucher with no auditor goes through PzService.checkVoucher. Any non-empty
			// result aborts posting with a BusinessException whose text names the voucher as type
			// code and number.
			if(auditorGuid.equals("")){
				String strCheckResult = GlVoucherWriteUtils.IsNull(((PzService)Context.getBean("PzService")).checkVoucher(voucherGuid));// 校验结果
				if (!strCheckResult.equals("")) {
					// Cleared first because buff lives for the whole call; leftover text would
					// otherwise end up in front of the message.
					buff.delete(0, buff.length());
					buff.append("【").append(cvoutypecode).append("-").append(cVouCode)
							.append("】凭证中， ").append(strCheckResult).append("，不允许记账！ ");
					throw new BusinessException(buff.toString());
				}
			}
			// The preferences are re-read for every line. Each flag counts as on when it equals
			// "y" or, ignoring case, "true".
			String allowPostUnauditVouFlag = Prefer.get("GL_IsAutoPos");
			String isFVAuditPrePostFlag = Prefer.get("GL_IsFVAuditPrePost");// 审核否
			String isCasherSign = Prefer.get("GL_IsCasherSign");// 出纳否
			// With auto-post off, the type of transaction makes no difference. A missing auditor
			// fails with ex006 when audit-before-post is on, and a cash or bank line with no
			// cashier fails with ex007 when cashier signing is on.
			if (!allowPostUnauditVouFlag.equals("y") && !allowPostUnauditVouFlag.equalsIgnoreCase("true")) {
				if ((isFVAuditPrePostFlag.equals("y") || isFVAuditPrePostFlag.equalsIgnoreCase("true")) && auditorGuid.equals("")) {
					throw new CodeException("ex006", new String[0]);
				}
				if ((isCasherSign.equals("y") || isCasherSign.equalsIgnoreCase("true"))
						&& (Cash.trim().equals("1") || Bank.trim().equals("1")) && cashierGuid.equals("")) {
					throw new CodeException("ex007", new String[0]);
				}
			} else {
				// With auto-post on, the same two rules apply except to transaction types 101, 102
				// and 103, which may post unaudited and unsigned. For example, type 101 with audit
				// required and no auditor passes here, but fails in the overload without a poster,
				// where only 102 and 103 are exempt.
				if ((isFVAuditPrePostFlag.equals("y") || isFVAuditPrePostFlag.equalsIgnoreCase("true"))
						&& !iTranType.equals("102") && !iTranType.equals("103") && !iTranType.equals("101")
						&& auditorGuid.equals("")) {
					throw new CodeException("ex006", new String[0]);
				}
				if ((isCasherSign.equals("y") || isCasherSign.equalsIgnoreCase("true"))
						&& (Cash.trim().equals("1") || Bank.trim().equals("1"))
						&& !iTranType.equals("102") && !iTranType.equals("103") && !iTranType.equals("101")
						&& cashierGuid.equals("")) {
					throw new CodeException("ex007", new String[0]);
				}
			}
			// Accounts with no assist setup go straight to the account-book rollup with the full
			// line amounts and the line's unit, so a plain account that has a unit still gets
			// unit-level GL_AccountBook rows.
			if (!dbService.isExist("gl_voucher_write_sql.isFuzhu",new Object[] { kemuGuid })) { // 判断科目是否为非辅助核算
				addGlAccount(strcVouType, strcPeriod, kemuGuid, currenyGuid, iDebitAMT,
						iCreditAMT, iDebitAMT_F, iCreditAMT_F, debtQty,
						creditQty, strcUOMGUID);
			} else {
				// A line with a unit takes this branch, which also writes quantity columns and
				// cUomGUID to GL_AssistBook. A line without a unit takes the else branch, which
				// writes neither.
				if (!strcUOMGUID.equals("")) {
				// 带计量单位的辅助核算
				StringBuffer sql = new StringBuffer(" select ");
				// Four fragments are built in step from the assist field names: the select list
				// "t.X,", the insert column list "X,", the name list behind the bind placeholders,
				// and the where list "t.X is not null and".
				StringBuffer sqltmpFieldSub0 = new StringBuffer();
				StringBuffer sqltmpFieldSub2 = new StringBuffer();
				StringBuffer sqltmpFieldSub = new StringBuffer(" where ");
				StringBuffer sqlup = new StringBuffer();
				StringBuffer sqlins = new StringBuffer();
				StringBuffer tmp = new StringBuffer();
				String fe = "";
				String Name = "";
				List<String> name = new ArrayList<String>();
				// Returns one row per assist dimension of the account, each naming in cIDFieldName
				// a column that is read from GL_VoucherLine and written under the same name to
				// GL_AssistBook.
				List assistNameList = dbService.queryForList("gl_voucher_write_sql.assist",new Object[] { kemuGuid }); // 获取科目辅助核算类型
				Iterator iterator = assistNameList.iterator();
				while (iterator.hasNext()) {
					Map unitMap = (Map) iterator.next();
					sqltmpFieldSub0.append("t.").append((String) unitMap.get("cIDFieldName")).append(",");
					sqltmpFieldSub2.append((String) unitMap.get("cIDFieldName")).append(",");
					name.add((String) unitMap.get("cIDFieldName"));
					sqltmpFieldSub.append(" t.").append((String) unitMap.get("cIDFieldName")).append(" is not null and ");
				}
				// The trimmed where text ends in "and", which the substring below cuts off: "where
				// t.X is not null and" loses its last three characters. The cut assumes at least
				// one field was appended.
				String whereSub = sqltmpFieldSub.toString().trim();
				String tmpaa = sqltmpFieldSub2.toString();
				String selectFields = sqltmpFieldSub0.toString();
				// Selects the assist values and amounts of this one voucher line and requires
				// every assist field to be non-null. A line with any blank assist value returns no
				// row and adds nothing to GL_AssistBook, but the account book is still updated
				// below.
				sql.append(selectFields).append(" t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(" t.iDebitAMT_F as debtf, ")
						.append(" t.iCreditAMT_F as creditf,t.iDebitQTY as debtqty,t.iCreditQTY as creditqty from (select * from  GL_VoucherLine where cGUID in ('")
						.append(tranNo).append("')) t ").append(whereSub.substring(0, whereSub.length() - 3));
				List assistList = dbService.executeQuery(new Eso(sql.toString(), null));
				Iterator assistListit = assistList.iterator();
				int size = name.size();
				while (assistListit.hasNext()) {
					Map assistbook = (Map) assistListit.next();
					// The bind order must match the placeholders of all three statements below:
					// account, currency, unit, then each assist value in field order. Year and
					// month are written into the SQL as literals instead.
					List<Object> params = new ArrayList<Object>();
					params.add(kemuGuid);
					params.add(currenyGuid);
					params.add(strcUOMGUID);
 					for (int i = 0; i < size; i++) {
						// fe and Name grow by one clause and one "?" per field and are reset at
						// the bottom of the row loop. Without that reset, a second row would
						// repeat every clause and placeholder of the first.
						fe += " and " + name.get(i) + "=?";
						Name += "?,";
						params.add(assistbook.get(name.get(i)));
					}
					String namet = Name.toString();
					tmp.append("select  cGUID  from GL_AssistBook where iYear=").append(strcVouType).append(" and  iMonth=").append(strcPeriod).append(" and cAcctGUID=? and cCurGUID=? and cUomGUID=? ").append(fe.toString());
					// If no row exists for this period, account, currency, unit and set of assist
					// values, a new row is inserted; otherwise the amounts are added to the
					// existing row.
					if (!dbService.isHasResult(tmp.toString(), params.toArray())) {
							String tmp1 = SimpleKey.getInstance().genKey();
							// The new row starts with zero opening balances and puts the line's
							// values in both the month and the year-to-date columns. A debt of 100
							// with credit 0 gives iDebitAMT 100, iYearDebitAMT 100 and iInitAMT 0.
							// namet drops its trailing comma, so "?,?," becomes "?,?".
							sqlins.append( "insert into GL_AssistBook (cGUID,iYear,iMonth,cAcctGUID,cCurGUID,cUomGUID,iInitAMT,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,iInitAMT_F,iDebitAMT_F,iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,iInitQTY,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY,").append(tmpaa.substring(0, tmpaa.length()-1)).append(",ctimestamp) values('").append(tmp1).append("',")
									.append(strcVouType).append(",").append(strcPeriod).append(",?,?,?,").append(0)
									.append(",").append(((BigDecimal) assistbook.get("debt")).toString()).append(",").append(((BigDecimal) assistbook.get("credit")).toString()).append(",").append(((BigDecimal) assistbook.get("debt")).toString()).append(",").append(((BigDecimal) assistbook.get("credit")).toString()).append(",")
									.append(0).append(",").append(((BigDecimal) assistbook.get("debtf")).toString()).append(",").append(((BigDecimal) assistbook.get("creditf")).toString()).append(",").append(((BigDecimal) assistbook.get("debtf")).toString()).append(",").append(((BigDecimal) assistbook.get("creditf")).toString()).append(",")
									.append(0).append(",").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(",").append(((BigDecimal) assistbook.get("creditqty")).toString()).append(",").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(",").append(((BigDecimal) assistbook.get("creditqty")).toString()).append(",")
									.append(namet.substring(0, namet.length()-1)).append(",'").append(ctimeStamp).append("')");
							dbService.update(sqlins.toString(), params.toArray());
						} else {
							// Each amount is wrapped in parentheses so a negative value adds
							// correctly: a debt of -5 is written as iDebitAMT=iDebitAMT+(-5). The
							// month and year-to-date columns are both raised by the same value.
							sqlup.append("update GL_AssistBook set iDebitAMT=iDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")").append(",iCreditAMT=iCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iYearDebitAMT=iYearDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")").append(",iYearCreditAMT=iYearCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iDebitAMT_F=iDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")").append(",iCreditAMT_F=iCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append(")").append(",iYearDebitAMT_F=iYearDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")")
									.append(",iYearCreditAMT_F=iYearCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append(")").append(",iDebitQTY=iDebitQTY+(").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(")").append(",iCreditQTY=iCreditQTY+(").append(((BigDecimal) assistbook.get("creditqty")).toString()).append(")").append(",iYearDebitQTY=iYearDebitQTY+(").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(")")
									.append(",iYearCreditQTY=iYearCreditQTY+(").append((BigDecimal) assistbook.get("creditqty")).append("),ctimestamp='").append(ctimeStamp).append("'").append(" where iYear=").append(strcVouType).append(" and iMonth=").append(strcPeriod).append(" and cAcctGUID=? and cCurGUID=? and cUomGUID=? ").append(fe.toString());
							dbService.update(sqlup.toString(), params.toArray());
						}
					// The six amounts are re-read from the line row rather than taken from
					// assistbook. The account-book update below therefore always receives the full
					// line amounts, however many assist rows were written.
					iDebitAMT = new BigDecimal(Isull(map.get("iDebitAMT")));
					iCreditAMT = new BigDecimal(Isull(map.get("iCreditAMT")));
					iDebitAMT_F = new BigDecimal(Isull(map.get("iDebitAMT_F")));
					iCreditAMT_F = new BigDecimal(Isull(map.get("iCreditAMT_F")));
					debtQty = new BigDecimal(Isull(map.get("iDebitQTY")));
					creditQty = new BigDecimal(Isull(map.get("iCreditQTY")));
					fe = "";
					Name = "";
					// The three statement buffers are emptied so the next assist row builds fresh
					// SQL instead of appending to this row's statements.
					sqlins.delete(0, sqlins.length());
					sqlup.delete(0, sqlup.length());
					tmp.delete(0, tmp.length());
				}
				// Runs once per line after its assist rows, rolling the line's amounts up through
				// the account and its parents.
				addGlAccount(strcVouType, strcPeriod, kemuGuid, currenyGuid, iDebitAMT, iCreditAMT, iDebitAMT_F, iCreditAMT_F, debtQty, creditQty, strcUOMGUID);
				} else {
					// Same flow as the unit branch, without quantity columns or cUomGUID.
					// addGlAccount still receives the line quantities, and because the unit is
					// empty it takes its non-unit path.
					StringBuffer sql = new StringBuffer(" select ");
					StringBuffer sqltmpFieldSub0 = new StringBuffer();
					StringBuffer sqltmpFieldSub2 = new StringBuffer();
					StringBuffer sqltmpFieldSub = new StringBuffer(" where ");
					StringBuffer sqlup = new StringBuffer();// 辅助余额表，update语句
					StringBuffer sqlins = new StringBuffer();// 辅助余额表，insert语句
					StringBuffer tmp = new StringBuffer();
					String fe = "";
					String Name = "";
					List<String> name = new ArrayList<String>();
					List assistNameList = dbService.queryForList("gl_voucher_write_sql.assist",new Object[] { kemuGuid });
					Iterator iterator = assistNameList.iterator();
					while (iterator.hasNext()) {
						Map unitMap = (Map) iterator.next();
						sqltmpFieldSub0.append("t.").append((String) unitMap.get("cIDFieldName")).append(",");
						sqltmpFieldSub.append(" t.").append((String) unitMap.get("cIDFieldName")).append(" is not null and ");
						sqltmpFieldSub2.append((String) unitMap.get("cIDFieldName")).append(",");
						name.add((String) unitMap.get("cIDFieldName"));// 辅助核算类型集合
					}
					String whereSub = sqltmpFieldSub.toString().trim();
					// Trimming removes nothing here because the text ends in a comma, which the
					// insert below drops.
					String tmpaa = sqltmpFieldSub2.toString().trim();
					String selectFields = sqltmpFieldSub0.toString();
					// Quantity columns are not selected, so assistbook in this branch has no
					// debtqty or creditqty keys.
					sql.append(selectFields).append("t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(" t.iDebitAMT_F as debtf, ")
							.append(" t.iCreditAMT_F as creditf from (select * from  GL_VoucherLine where cGUID in ('")
							.append(tranNo).append("')) t ").append(whereSub.substring(0, whereSub.length() - 3));
					Eso eso = new Eso(sql.toString(), null);
					List assistList = dbService.executeQuery(eso);
					Iterator assistListit = assistList.iterator();
					int size = name.size();
					while (assistListit.hasNext()) {
						Map assistbook = (Map) assistListit.next();
						List<Object> params = new ArrayList<Object>();
						params.add(kemuGuid);
						params.add(currenyGuid);
						for (int i = 0; i < size; i++) {
							fe += " and " + name.get(i) + "=?";
							Name +=  "?,";
							params.add(assistbook.get(name.get(i)));
						}
						String namet = Name.toString();
				
						tmp.append("select cGUID  from GL_AssistBook where iYear=").append(strcVouType).append(" and  iMonth=").append(strcPeriod).append(" and cAcctGUID=? and cCurGUID=?").append(fe.toString());
						// The lookup is keyed on period, account, currency and assist values only,
						// so a matching row is updated whatever its cUomGUID is.
						if (!dbService.isHasResult(tmp.toString(), params.toArray())) {
							String tmp1 = SimpleKey.getInstance().genKey();
							sqlins.append("insert into GL_AssistBook (cGUID,iYear,iMonth,cAcctGUID,cCurGUID,iInitAMT,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,iInitAMT_F,iDebitAMT_F,iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,")
							.append(tmpaa.substring(0, tmpaa.length()-1)).append(",ctimestamp) values('").append(tmp1).append("',").append(strcVouType)
									.append(",").append(strcPeriod).append(",?,?,")
									.append(0).append(",")
									.append(((BigDecimal) assistbook.get("debt")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("credit")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("debt")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("credit")).toString()).append(",")
									.append(0).append(",")
									.append(((BigDecimal) assistbook.get("debtf")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("creditf")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("debtf")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("creditf")).toString()).append(",")
									.append(namet.substring(0, namet.length()-1)).append(",'").append(ctimeStamp).append("')");
							dbService.update(sqlins.toString(), params.toArray());
						} else {
							sqlup.append("update GL_AssistBook set iDebitAMT=iDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")").append(",iCreditAMT=iCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iYearDebitAMT=iYearDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")")
									.append(",iYearCreditAMT=iYearCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iDebitAMT_F=iDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")")
									.append(",iCreditAMT_F=iCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append(")").append(",iYearDebitAMT_F=iYearDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")")
									.append(",iYearCreditAMT_F=iYearCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append("),ctimestamp='").append(ctimeStamp).append("'").append(" where iYear=").append(strcVouType).append(" and iMonth=").append(strcPeriod).append(" and cAcctGUID=? and cCurGUID=?")
									.append(fe.toString());
							dbService.update(sqlup.toString(), params.toArray());
						}
						// As in the unit branch, the amounts are restored from the line row before
						// the rollup.
						iDebitAMT = new BigDecimal(Isull(map.get("iDebitAMT")));
						iCreditAMT = new BigDecimal(Isull(map.get("iCreditAMT")));
						iDebitAMT_F = new BigDecimal(Isull(map.get("iDebitAMT_F")));
						iCreditAMT_F = new BigDecimal(Isull(map.get("iCreditAMT_F")));
						debtQty = new BigDecimal(Isull(map.get("iDebitQTY")));
						creditQty = new BigDecimal(Isull(map.get("iCreditQTY")));
						fe = "";
						Name = "";
						sqlins.delete(0, sqlins.length());
						sqlup.delete(0, sqlup.length());
						tmp.delete(0, tmp.length());
					}
					addGlAccount(strcVouType, strcPeriod, kemuGuid,
							currenyGuid, iDebitAMT, iCreditAMT, iDebitAMT_F,
							iCreditAMT_F, debtQty, creditQty, strcUOMGUID);
				}
			}
		}
		// 更新记账人
		if (!GlVoucherWriteUtils.IsNull(posterGuid).equals("")) {
			// A non-empty posterGuid replaces the signed-in user as poster recorded on the
			// voucher.
			usGuid = posterGuid;
		}
		// Reached only after every line has passed its checks and been written. It sets the post
		// date, the poster and the instance timestamp on the voucher header whose cGUID is
		// voucherGuid, which is what a later posting attempt meets as an already-set post date.
		Crud crudOneStatement1 = new Crud("GL_Voucher");
		crudOneStatement1.define("dPostDate,cPosterGUID,cTimeStamp", new Object[] {
				dNow, usGuid, Long.valueOf(ctimeStamp)});
		crudOneStatement1.defineCondition("cGUID",
				new Object[] { voucherGuid });
		// 记账
		dbService.execute(crudOneStatement1.getUpdateEso());
	}
	}

	/**
	 * 明细记账:更新科目累计，增加辅助核算余额记录，记账人为当前登录用户
	 * @param voucherGuid 记账凭证guid
	 */
	public void addGlAccountAndAssitBook(String voucherGuid){
	// Follows the same flow as the overload that takes a poster, with three differences. The
	// signed-in user is always the poster, transaction type 104 is not exempt from the
	// voucher-type check, and with auto-post on only types 102 and 103 are exempt from the audit
	// and cashier rules.
	DbSvr dbService = DbSvr.getDbService(null);
	String cSubSysCodeNum = "GL";
	// 获取用户的guid
	String usGuid = SecurityService.getId();
	// Stays empty when CO_SysInit has no GL row, and then every line fails the start-period check
	// with ex011.
	String initYear = ""; // 初始年份
	String initMonth = ""; // 初始月份
	Timestamp dNow = new Timestamp(System.currentTimeMillis());
	StringBuffer buff = new StringBuffer();
	// 判断是否初始化
	if (!GlVoucherWriteUtils.isInit()) {
		// Thrown before anything is read or written.
		throw new CodeException("ex005", new String[0]);
	}

	// 金额小数位数
	String decimal = Prefer.get("GL_Param_CurrDecLen").trim();
	// Text that is not a number throws NumberFormatException before anything is written; an empty
	// value keeps the current scale.
	if (!GlVoucherWriteUtils.IsNull(decimal).equals("")) {
		this.scale = Integer.parseInt(decimal);
	}
	
	// 获取初始年/月
	StringBuffer syssql = new StringBuffer();
	syssql.append("SELECT iYear year,iMonth month FROM CO_SysInit WHERE cSubSysCode='").append(cSubSysCodeNum).append("'");
	Map mapinit = dbService.getOneRecorder(syssql.toString(), new Object[0]);
	if (mapinit != null && !mapinit.isEmpty()) {
		initYear = GlVoucherWriteUtils.IsNull(((Number)mapinit.get("year")).toString());
		initMonth = GlVoucherWriteUtils.IsNull(((Number)mapinit.get("month")).toString());
	}
	// Uses the same line query as the other voucher overload; an empty result is refused with
	// ex023 before any write.
	List Kemuguid = dbService.queryForList("gl_voucher_write_sql.kemuAndCurrenyguid",new Object[] { voucherGuid });
	if (Kemuguid == null || Kemuguid.size() == 0) {
		throw new CodeException("ex023", new String[0]);
	}
	if (Kemuguid != null && Kemuguid.size() > 0) {
		
		// Lines are checked and written one at a time, so a failure on a later line comes after
		// writes already made for earlier lines.
		for (Map map : (List<Map>) Kemuguid) {
			String kemuGuid = (String)map.get("kemuId");
			String currenyGuid = (String)map.get("currencyId");
			String tranNo = (String)map.get("voucherLineId");
			String cashierGuid = GlVoucherWriteUtils.IsNull((String)map.get("cCashierGUID"));//出纳人guid
			String auditorGuid = GlVoucherWriteUtils.IsNull((String)map.get("cAuditorGUID"));// 审核人guid
			String Cash = "" + map.get("iCash");
			String Bank = "" + map.get("iBank");
			String strcUOMGUID = GlVoucherWriteUtils.IsNull((String)map.get("cUOMGUID")); // 单位guid
			String cVouCode = GlVoucherWriteUtils.IsNull((String)map.get("cCode")); // 凭证号
			String dPostDate = IsNull((Timestamp)map.get("dPostDate")); // 记账日期
			// Calling toString on the Number throws NullPointerException when the row has no
			// status; the transaction type on the next line behaves the same way.
			String ivoustatus = GlVoucherWriteUtils.IsNull(((Number)map.get("voustatus")).toString()); // 凭证状态
			String iTranType = ((Number)map.get("iTranType")).toString();// 交易类型

			// Isull turns null and the zero texts into "0.00" before each BigDecimal is built.
			BigDecimal iDebitAMT = new BigDecimal(Isull(map.get("iDebitAMT")));// 凭证借方金额
			BigDecimal iCreditAMT = new BigDecimal(Isull(map.get("iCreditAMT")));// 凭证贷方金额
			BigDecimal iDebitAMT_F = new BigDecimal(Isull(map.get("iDebitAMT_F")));// 凭证借方外币
			BigDecimal iCreditAMT_F = new BigDecimal(Isull(map.get("iCreditAMT_F")));// 凭证贷方外币金额
			BigDecimal debtQty = new BigDecimal(Isull(map.get("iDebitQTY")));// 借方数量
			BigDecimal creditQty = new BigDecimal(Isull(map.get("iCreditQTY")));// 贷方数量

			Crud crud1 = new Crud("GL_AccountBook");
			String strcVouType = ((Number) map.get("year")).toString();// 会计年
			String strcPeriod = ((Number) map.get("month")).toString();// 会计月
			String strcVouGUID1 = (String) map.get("cvouguid");
			String cvoutypecode = (String) map.get("cvoutypecode");
			// A closed GL period stops the call with ex010, which reports the line's year and
			// month.
			if (dbService.isExist("gl_voucher_write_sql.gl_close",new Object[] { strcVouType, strcPeriod, cSubSysCodeNum })) {
				throw new CodeException("ex010",new String[] { strcVouType, strcPeriod });
			}

			// Only the start period read from CO_SysInit can be posted.
			if (!initYear.equals(strcVouType) || !initMonth.equals(strcPeriod)) {
				throw new CodeException("ex011", new String[] { strcVouType, strcPeriod });
			}
			
			// Runs for every transaction type, including 104.
			GlVoucherWriteUtils.isBreakVouType(dbService, strcVouType, strcPeriod, strcVouGUID1);
			
			// Status "0" and status "2" are refused with separate codes.
			if (ivoustatus.trim().equals("0")) {
				throw new CodeException("ex012", new String[] { cvoutypecode, cVouCode });
			}
			if (ivoustatus.trim().equals("2")) {
				throw new CodeException("ex013", new String[] { cvoutypecode, cVouCode });
			}
			// A line whose voucher already has a post date is refused with ex014.
			if (!dPostDate.equals("")) {
				throw new CodeException("ex014", new String[] { cvoutypecode, cVouCode });
			}
			// 检查结果不影响记账
			if (!GlVoucherWriteUtils.checkVlAcctItem(voucherGuid)) {
			}
			if (!GlVoucherWriteUtils.checkVlAcctLeaf(voucherGuid)) {
			}
			// Only a voucher with no auditor is passed through PzService.checkVoucher.
			if(auditorGuid.equals("")){
				String strCheckResult = GlVoucherWriteUtils.IsNull(((PzService)Context.getBean("PzService")).checkVoucher(voucherGuid));// 校验结果
				if (!strCheckResult.equals("")) {
					// Cleared so that only this voucher's text goes into the exception message.
					buff.delete(0, buff.length());
					buff.append("【").append(cvoutypecode).append("-").append(cVouCode)
							.append("】凭证中， ").append(strCheckResult).append("，不允许记账！ ");
					throw new BusinessException(buff.toString());
				}
			}
			String allowPostUnauditVouFlag = Prefer.get("GL_IsAutoPos");
			String isFVAuditPrePostFlag = Prefer.get("GL_IsFVAuditPrePost");// 审核否
			String isCasherSign = Prefer.get("GL_IsCasherSign");// 出纳否
			// With auto-post off, the audit and cashier rules apply to every transaction type
			// whenever their flags are on.
			if (!allowPostUnauditVouFlag.equals("y") && !allowPostUnauditVouFlag.equalsIgnoreCase("true")) {
				if ((isFVAuditPrePostFlag.equals("y") || isFVAuditPrePostFlag.equalsIgnoreCase("true")) && auditorGuid.equals("")) {
					throw new CodeException("ex006", new String[0]);
				}
				if ((isCasherSign.equals("y") || isCasherSign.equalsIgnoreCase("true"))
						&& (Cash.trim().equals("1") || Bank.trim().equals("1")) && cashierGuid.equals("")) {
					throw new CodeException("ex007", new String[0]);
				}
			} else {
				// Here only types 102 and 103 are exempt, so type 101 must be audited and signed
				// whenever the flags are on.
				if ((isFVAuditPrePostFlag.equals("y") || isFVAuditPrePostFlag.equalsIgnoreCase("true"))
						&& !iTranType.equals("102") && !iTranType.equals("103") && auditorGuid.equals("")) {
					throw new CodeException("ex006", new String[0]);
				}
				if ((isCasherSign.equals("y") || isCasherSign.equalsIgnoreCase("true"))
						&& (Cash.trim().equals("1") || Bank.trim().equals("1"))
						&& !iTranType.equals("102") && !iTranType.equals("103") && cashierGuid.equals("")) {
					throw new CodeException("ex007", new String[0]);
				}
			}
			// An account with no assist setup goes straight to the rollup with the full line
			// amounts and its unit.
			if (!dbService.isExist("gl_voucher_write_sql.isFuzhu",new Object[] { kemuGuid })) { // 判断科目是否为非辅助核算
				addGlAccount(strcVouType, strcPeriod, kemuGuid, currenyGuid, iDebitAMT,
						iCreditAMT, iDebitAMT_F, iCreditAMT_F, debtQty,
						creditQty, strcUOMGUID);
			} else {
				// Unit-bearing assist lines also update quantity columns and match GL_AssistBook
				// rows on cUomGUID.
				if (!strcUOMGUID.equals("")) {
				// 带计量单位的辅助核算
				StringBuffer sql = new StringBuffer(" select ");
				StringBuffer sqltmpFieldSub0 = new StringBuffer();
				StringBuffer sqltmpFieldSub2 = new StringBuffer();
				StringBuffer sqltmpFieldSub = new StringBuffer(" where ");
				StringBuffer sqlup = new StringBuffer();
				StringBuffer sqlins = new StringBuffer();
				StringBuffer tmp = new StringBuffer();
				String fe = "";
				String Name = "";
				List<String> name = new ArrayList<String>();
				// One row per assist dimension, with its column name in cIDFieldName.
				List assistNameList = dbService.queryForList("gl_voucher_write_sql.assist",new Object[] { kemuGuid }); // 获取科目辅助核算类型
				Iterator iterator = assistNameList.iterator();
				while (iterator.hasNext()) {
					Map unitMap = (Map) iterator.next();
					sqltmpFieldSub0.append("t.").append((String) unitMap.get("cIDFieldName")).append(",");
					sqltmpFieldSub2.append((String) unitMap.get("cIDFieldName")).append(",");
					name.add((String) unitMap.get("cIDFieldName"));
					sqltmpFieldSub.append(" t.").append((String) unitMap.get("cIDFieldName")).append(" is not null and ");
				}
				// The last three characters, "and", are cut off below, so at least one assist
				// field has to be present.
				String whereSub = sqltmpFieldSub.toString().trim();
				String tmpaa = sqltmpFieldSub2.toString();
				String selectFields = sqltmpFieldSub0.toString();
				// Rows with any null assist value are filtered out, so no GL_AssistBook row
				// changes for them.
				sql.append(selectFields).append(" t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(" t.iDebitAMT_F as debtf, ")
						.append(" t.iCreditAMT_F as creditf,t.iDebitQTY as debtqty,t.iCreditQTY as creditqty from (select * from  GL_VoucherLine where cGUID in ('")
						.append(tranNo).append("')) t ").append(whereSub.substring(0, whereSub.length() - 3));
				List assistList = dbService.executeQuery(new Eso(sql.toString(), null));
				Iterator assistListit = assistList.iterator();
				int size = name.size();
				while (assistListit.hasNext()) {
					Map assistbook = (Map) assistListit.next();
					// Bind order: account, currency, unit, then assist values in field order,
					// matching every statement below.
					List<Object> params = new ArrayList<Object>();
					params.add(kemuGuid);
					params.add(currenyGuid);
					params.add(strcUOMGUID);
 					for (int i = 0; i < size; i++) {
						// Reset after each row so that clauses do not pile up across rows.
						fe += " and " + name.get(i) + "=?";
						Name += "?,";
						params.add(assistbook.get(name.get(i)));
					}
					String namet = Name.toString();
					tmp.append("select  cGUID  from GL_AssistBook where iYear=").append(strcVouType).append(" and  iMonth=").append(strcPeriod).append(" and cAcctGUID=? and cCurGUID=? and cUomGUID=? ").append(fe.toString());
					// Inserts a new row when none exists for these keys; otherwise adds the
					// amounts to the existing row.
					if (!dbService.isHasResult(tmp.toString(), params.toArray())) {
							// The new row's cGUID comes from SimpleKey.
							String tmp1 = SimpleKey.getInstance().genKey();
							sqlins.append( "insert into GL_AssistBook (cGUID,iYear,iMonth,cAcctGUID,cCurGUID,cUomGUID,iInitAMT,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,iInitAMT_F,iDebitAMT_F,iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,iInitQTY,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY,").append(tmpaa.substring(0, tmpaa.length()-1)).append(",ctimestamp) values('").append(tmp1).append("',")
									.append(strcVouType).append(",").append(strcPeriod).append(",?,?,?,").append(0)
									.append(",").append(((BigDecimal) assistbook.get("debt")).toString()).append(",").append(((BigDecimal) assistbook.get("credit")).toString()).append(",").append(((BigDecimal) assistbook.get("debt")).toString()).append(",").append(((BigDecimal) assistbook.get("credit")).toString()).append(",")
									.append(0).append(",").append(((BigDecimal) assistbook.get("debtf")).toString()).append(",").append(((BigDecimal) assistbook.get("creditf")).toString()).append(",").append(((BigDecimal) assistbook.get("debtf")).toString()).append(",").append(((BigDecimal) assistbook.get("creditf")).toString()).append(",")
									.append(0).append(",").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(",").append(((BigDecimal) assistbook.get("creditqty")).toString()).append(",").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(",").append(((BigDecimal) assistbook.get("creditqty")).toString()).append(",")
									.append(namet.substring(0, namet.length()-1)).append(",'").append(ctimeStamp).append("')");
							dbService.update(sqlins.toString(), params.toArray());
						} else {
							// Parentheses keep negative amounts correct in the additions.
							sqlup.append("update GL_AssistBook set iDebitAMT=iDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")").append(",iCreditAMT=iCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iYearDebitAMT=iYearDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")").append(",iYearCreditAMT=iYearCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iDebitAMT_F=iDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")").append(",iCreditAMT_F=iCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append(")").append(",iYearDebitAMT_F=iYearDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")")
									.append(",iYearCreditAMT_F=iYearCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append(")").append(",iDebitQTY=iDebitQTY+(").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(")").append(",iCreditQTY=iCreditQTY+(").append(((BigDecimal) assistbook.get("creditqty")).toString()).append(")").append(",iYearDebitQTY=iYearDebitQTY+(").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(")")
									.append(",iYearCreditQTY=iYearCreditQTY+(").append((BigDecimal) assistbook.get("creditqty")).append("),ctimestamp='").append(ctimeStamp).append("'").append(" where iYear=").append(strcVouType).append(" and iMonth=").append(strcPeriod).append(" and cAcctGUID=? and cCurGUID=? and cUomGUID=? ").append(fe.toString());
							dbService.update(sqlup.toString(), params.toArray());
						}
					// Restored from the line row, so the rollup receives the full line amounts.
					iDebitAMT = new BigDecimal(Isull(map.get("iDebitAMT")));
					iCreditAMT = new BigDecimal(Isull(map.get("iCreditAMT")));
					iDebitAMT_F = new BigDecimal(Isull(map.get("iDebitAMT_F")));
					iCreditAMT_F = new BigDecimal(Isull(map.get("iCreditAMT_F")));
					debtQty = new BigDecimal(Isull(map.get("iDebitQTY")));
					creditQty = new BigDecimal(Isull(map.get("iCreditQTY")));
					fe = "";
					Name = "";
					// Emptied so the next row's SQL starts clean.
					sqlins.delete(0, sqlins.length());
					sqlup.delete(0, sqlup.length());
					tmp.delete(0, tmp.length());
				}
				// One rollup per line, after its assist rows.
				addGlAccount(strcVouType, strcPeriod, kemuGuid, currenyGuid, iDebitAMT, iCreditAMT, iDebitAMT_F, iCreditAMT_F, debtQty, creditQty, strcUOMGUID);
				} else {
					// Without a unit, GL_AssistBook rows carry neither cUomGUID nor quantities.
					StringBuffer sql = new StringBuffer(" select ");
					StringBuffer sqltmpFieldSub0 = new StringBuffer();
					StringBuffer sqltmpFieldSub2 = new StringBuffer();
					StringBuffer sqltmpFieldSub = new StringBuffer(" where ");
					StringBuffer sqlup = new StringBuffer();// 辅助余额表，update语句
					StringBuffer sqlins = new StringBuffer();// 辅助余额表，insert语句
					StringBuffer tmp = new StringBuffer();
					String fe = "";
					String Name = "";
					List<String> name = new ArrayList<String>();
					List assistNameList = dbService.queryForList("gl_voucher_write_sql.assist",new Object[] { kemuGuid });
					Iterator iterator = assistNameList.iterator();
					while (iterator.hasNext()) {
						Map unitMap = (Map) iterator.next();
						sqltmpFieldSub0.append("t.").append((String) unitMap.get("cIDFieldName")).append(",");
						sqltmpFieldSub.append(" t.").append((String) unitMap.get("cIDFieldName")).append(" is not null and ");
						sqltmpFieldSub2.append((String) unitMap.get("cIDFieldName")).append(",");
						name.add((String) unitMap.get("cIDFieldName"));// 辅助核算类型集合
					}
					String whereSub = sqltmpFieldSub.toString().trim();
					// The trailing comma is removed by the substring in the insert.
					String tmpaa = sqltmpFieldSub2.toString().trim();
					String selectFields = sqltmpFieldSub0.toString();
					// Quantity columns are not read in this branch.
					sql.append(selectFields).append("t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(" t.iDebitAMT_F as debtf, ")
							.append(" t.iCreditAMT_F as creditf from (select * from  GL_VoucherLine where cGUID in ('")
							.append(tranNo).append("')) t ").append(whereSub.substring(0, whereSub.length() - 3));
					Eso eso = new Eso(sql.toString(), null);
					List assistList = dbService.executeQuery(eso);
					Iterator assistListit = assistList.iterator();
					int size = name.size();
					while (assistListit.hasNext()) {
						Map assistbook = (Map) assistListit.next();
						List<Object> params = new ArrayList<Object>();
						params.add(kemuGuid);
						params.add(currenyGuid);
						// Placeholders and values are added in the same field order.
						for (int i = 0; i < size; i++) {
							fe += " and " + name.get(i) + "=?";
							Name +=  "?,";
							params.add(assistbook.get(name.get(i)));
						}
						String namet = Name.toString();
				
						// The lookup ignores cUomGUID.
						tmp.append("select cGUID  from GL_AssistBook where iYear=").append(strcVouType).append(" and  iMonth=").append(strcPeriod).append(" and cAcctGUID=? and cCurGUID=?").append(fe.toString());
						if (!dbService.isHasResult(tmp.toString(), params.toArray())) {
							String tmp1 = SimpleKey.getInstance().genKey();
							sqlins.append("insert into GL_AssistBook (cGUID,iYear,iMonth,cAcctGUID,cCurGUID,iInitAMT,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,iInitAMT_F,iDebitAMT_F,iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,")
							.append(tmpaa.substring(0, tmpaa.length()-1)).append(",ctimestamp) values('").append(tmp1).append("',").append(strcVouType)
									.append(",").append(strcPeriod).append(",?,?,")
									.append(0).append(",")
									.append(((BigDecimal) assistbook.get("debt")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("credit")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("debt")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("credit")).toString()).append(",")
									.append(0).append(",")
									.append(((BigDecimal) assistbook.get("debtf")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("creditf")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("debtf")).toString()).append(",")
									.append(((BigDecimal) assistbook.get("creditf")).toString()).append(",")
									.append(namet.substring(0, namet.length()-1)).append(",'").append(ctimeStamp).append("')");
							dbService.update(sqlins.toString(), params.toArray());
						} else {
							// Month and year-to-date columns rise by the same amounts.
							sqlup.append("update GL_AssistBook set iDebitAMT=iDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")").append(",iCreditAMT=iCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iYearDebitAMT=iYearDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")")
									.append(",iYearCreditAMT=iYearCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iDebitAMT_F=iDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")")
									.append(",iCreditAMT_F=iCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append(")").append(",iYearDebitAMT_F=iYearDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")")
									.append(",iYearCreditAMT_F=iYearCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append("),ctimestamp='").append(ctimeStamp).append("'").append(" where iYear=").append(strcVouType).append(" and iMonth=").append(strcPeriod).append(" and cAcctGUID=? and cCurGUID=?")
									.append(fe.toString());
							dbService.update(sqlup.toString(), params.toArray());
						}
						// Restored from the line row before the rollup.
						iDebitAMT = new BigDecimal(Isull(map.get("iDebitAMT")));
						iCreditAMT = new BigDecimal(Isull(map.get("iCreditAMT")));
						iDebitAMT_F = new BigDecimal(Isull(map.get("iDebitAMT_F")));
						iCreditAMT_F = new BigDecimal(Isull(map.get("iCreditAMT_F")));
						debtQty = new BigDecimal(Isull(map.get("iDebitQTY")));
						creditQty = new BigDecimal(Isull(map.get("iCreditQTY")));
						fe = "";
						Name = "";
						sqlins.delete(0, sqlins.length());
						sqlup.delete(0, sqlup.length());
						tmp.delete(0, tmp.length());
					}
					// Receives the line quantities and an empty unit, so addGlAccount uses its
					// non-unit path.
					addGlAccount(strcVouType, strcPeriod, kemuGuid,
							currenyGuid, iDebitAMT, iCreditAMT, iDebitAMT_F,
							iCreditAMT_F, debtQty, creditQty, strcUOMGUID);
				}
			}
		}
		// The signed-in user read at the start is written as poster, together with the call's
		// start time and the instance timestamp.
		Crud crudOneStatement1 = new Crud("GL_Voucher");
		crudOneStatement1.define("dPostDate,cPosterGUID,cTimeStamp", new Object[] {
				dNow, usGuid, Long.valueOf(ctimeStamp)});
		crudOneStatement1.defineCondition("cGUID",
				new Object[] { voucherGuid });
		// 记账
		dbService.execute(crudOneStatement1.getUpdateEso());
	}
	}

	/**
	 * 按会计期间记账:更新科目累计，增加辅助核算余额记录，处理支票核销
	 * @param year 会计年度
	 * @param month 会计月份
	 * @param vouCond 凭证分录查询条件
	 */
	public void addGlAccountAndAssitBook(String year, String month, String vouCond){
		// Processes every line returned for the year, month and condition. Unlike the voucher
		// overloads, an empty result raises nothing, and this method never writes a post date or
		// poster on GL_Voucher.
		DbSvr dbService = DbSvr.getDbService(null);
		// Set only in the unit branch, from the assist row; until then it is null.
		BigDecimal debtQty = null;// 借方数量
		BigDecimal creditQty = null;// 贷方数量
		// compareTo against this zero ignores scale, so 0 and 0.00 compare as equal.
		BigDecimal bigzero = new BigDecimal(0);
		String cSubSysCodeNum = "GL";
		// Passed to the gl_start lookup together with year, month and "GL".
		int iStartFlag = 1;
		// The signed cheque amount, derived from the balance direction and the line's debit or
		// credit.
		BigDecimal chequeAmt = null;// 支票核销金额
		// Holds the cheque update SQL. It is emptied at the end of each line so one line's
		// statement never carries over into the next.
		StringBuffer buff = new StringBuffer();
		Timestamp dNow = new Timestamp(System.currentTimeMillis());
		// 判断是否初始化
		if (!GlVoucherWriteUtils.isInit()) {
			throw new CodeException("ex005", new String[0]);
		}
		// The closed-period and started-period checks run once for the whole period, before any
		// line is read.
		if (dbService.isExist("gl_voucher_write_sql.gl_close", new Object[] { year, month, cSubSysCodeNum })) {
			throw new CodeException("ex010", new String[] { year, month });
		}
		// The period must be recorded as started with flag 1 for GL; otherwise the call stops with
		// ex011.
		if (!dbService.isExist("gl_voucher_write_sql.gl_start", new Object[] { year, month, cSubSysCodeNum, iStartFlag })) {
			throw new CodeException("ex011", new String[] { year, month });
		}
		// 金额小数位数
		String decimal = Prefer.get("GL_Param_CurrDecLen");
		if (!GlVoucherWriteUtils.IsNull(decimal).equals("")) {
			this.scale = Integer.parseInt(decimal);
		}
		// vouCond is passed as a bind value. Each row carries the account's level, parent, balance
		// direction, code, status, and cash, bank, contact and item flags along with the voucher
		// fields.
		List Kemuguid = dbService.queryForList("gl_voucher_write_sql.kemuAndCurreny", new Object[] { year, month, vouCond });
		for (Map map : (List<Map>) Kemuguid) {
			String kemuGuid = (String) map.get("kemuId");
			String currenyGuid = (String) map.get("currencyId");
			String tranNo = (String) map.get("voucherLineId");
			String cSettleNo = GlVoucherWriteUtils.IsNull((String) map.get("cSettleNo"));// 结算号
			String cashierGuid = GlVoucherWriteUtils.IsNull((String) map.get("cCashierGUID"));//出纳人guid
			String auditorGuid = GlVoucherWriteUtils.IsNull((String) map.get("cAuditorGUID"));// 审核人guid
			String cTranNo = GlVoucherWriteUtils.IsNull((String) map.get("cTranNo"));
			String kemuCode = (String) map.get("kemuCode");// 科目代码
			// Only the sign matters below. It decides the sign of the cheque amount and whether
			// the line lies against the balance direction for auto-check.
			BigDecimal balanceDir = new BigDecimal(((Number) map.get("iBalanceDir")).toString());// 余额方向
			String Cash = "" + map.get("iCash");
			String Bank = "" + map.get("iBank");
			String Contact = "" + map.get("iContact");
			String AcctItem = "" + map.get("iAcctItem");
			String kemuStatus = "" + map.get("istatus");
			String strcUOMGUID = GlVoucherWriteUtils.IsNull((String) map.get("cUOMGUID")); // 单位guid
			int iLevel = ((Number) map.get("iLevel")).intValue();
			String parentid = (String) map.get("cParentID");
			String cVouCode = GlVoucherWriteUtils.IsNull((String) map.get("cCode")); // 凭证号
			String dPostDate = IsNull((Timestamp) map.get("dPostDate")); // 记账日期
			String ivoustatus = GlVoucherWriteUtils.IsNull(((Number) map.get("voustatus")).toString()); // 凭证状态
			String iTranType = ((Number) map.get("iTranType")).toString();// 交易类型
			// The amounts are used as read, without Isull, so they must be non-null wherever
			// compareTo, multiply or toString is called on them below.
			BigDecimal iDebitAMT = (BigDecimal) map.get("iDebitAMT");// 凭证借方金额
			BigDecimal iCreditAMT = (BigDecimal) map.get("iCreditAMT");// 凭证贷方金额
			BigDecimal iDebitAMT_F = (BigDecimal) map.get("iDebitAMT_F");// 凭证借方外币
			BigDecimal iCreditAMT_F = (BigDecimal) map.get("iCreditAMT_F");// 凭证贷方外币金额
			Crud crudOneStatement = new Crud("GL_AccountBook");
			// In this overload the status and post-date errors report only the voucher number.
			if (ivoustatus.trim().equals("0")) {
				throw new CodeException("ex012", new String[] { cVouCode });
			}
			if (ivoustatus.trim().equals("2")) {
				throw new CodeException("ex013", new String[] { cVouCode });
			}
			if (!dPostDate.equals("")) {
				throw new CodeException("ex014", new String[] { cVouCode });
			}
			String allowPostUnauditVouFlag = Prefer.get("GL_IsAutoPos");
			String isFVAuditPrePostFlag = Prefer.get("GL_IsFVAuditPrePost");// 审核否
			String isCasherSign = Prefer.get("GL_IsCasherSign");// 出纳否
			// With auto-post off, the audit and cashier rules ignore the transaction type.
			if (!allowPostUnauditVouFlag.equals("y") && !allowPostUnauditVouFlag.equalsIgnoreCase("true")) {
				if ((isFVAuditPrePostFlag.equals("y") || isFVAuditPrePostFlag.equalsIgnoreCase("true")) && auditorGuid.equals("")) {
					throw new CodeException("ex006", new String[0]);
				}
				if ((isCasherSign.equals("y") || isCasherSign.equalsIgnoreCase("true"))
						&& (Cash.trim().equals("1") || Bank.trim().equals("1")) && cashierGuid.equals("")) {
					throw new CodeException("ex007", new String[0]);
				}
			} else {
				// With auto-post on, only types 102 and 103 are exempt.
				if ((isFVAuditPrePostFlag.equals("y") || isFVAuditPrePostFlag.equalsIgnoreCase("true"))
						&& !iTranType.equals("102") && !iTranType.equals("103") && auditorGuid.equals("")) {
					throw new CodeException("ex006", new String[0]);
				}
				if ((isCasherSign.equals("y") || isCasherSign.equalsIgnoreCase("true"))
						&& (Cash.trim().equals("1") || Bank.trim().equals("1"))
						&& !iTranType.equals("102") && !iTranType.equals("103") && cashierGuid.equals("")) {
					throw new CodeException("ex007", new String[0]);
				}
			}
			// 支票控制：银行科目且有结算号时核销支票
			String chequeControl = Prefer.get("GL_ChaqueControl");
			// Cheque write-off runs only when cheque control is on, the account is a bank account
			// and the line has a settlement number.
			if ((chequeControl.equals("y") || chequeControl.equalsIgnoreCase("true")) && Bank.equals("1") && !cSettleNo.equals("")) {
				// With a positive direction, the cheque amount is the debit, or the negated credit
				// when the debit is zero; a negative direction flips both signs. Direction 1,
				// debit 0 and credit 300 give -300; direction -1 with the same line gives 300.
				if (balanceDir.compareTo(bigzero) > 0) {
					if (iDebitAMT != null && iDebitAMT.compareTo(bigzero) != 0 && iDebitAMT.toString().charAt(0) != '\0') {
						chequeAmt = iDebitAMT;
					} else {
						chequeAmt = iCreditAMT.negate();
					}
				}
				if (balanceDir.compareTo(bigzero) < 0) {
					if (iDebitAMT != null && iDebitAMT.compareTo(bigzero) != 0 && iDebitAMT.toString().charAt(0) != '\0') {
						chequeAmt = iDebitAMT.negate();
					} else {
						chequeAmt = iCreditAMT;
					}
				}
				// getAmount returns the cheque's iamount and iwriteoffamount for this settlement
				// number; a null write-off counts as zero.
				Map amount = GlVoucherWriteUtils.getAmount(cSettleNo);
				BigDecimal iwriteoffamount = (BigDecimal) amount.get("iwriteoffamount") != null
						? (BigDecimal) amount.get("iwriteoffamount") : bigzero;
				// Only a cheque that is not yet fully written off is touched, and the amount is
				// clamped so the running total stays between 0 and iamount. With iamount 1000 and
				// 800 written off, an amount of 500 becomes 200; with 100 written off, -300
				// becomes -100.
				if (iwriteoffamount.subtract((BigDecimal) amount.get("iamount")).compareTo(bigzero) < 0) {
					if (chequeAmt.add(iwriteoffamount).subtract((BigDecimal) amount.get("iamount")).compareTo(bigzero) > 0) {
						chequeAmt = ((BigDecimal) amount.get("iamount")).subtract(iwriteoffamount);
					}
					if (chequeAmt.add(iwriteoffamount).compareTo(bigzero) < 0) {
						chequeAmt = iwriteoffamount.negate();
					}
					// Treats a NULL write-off as 0 inside the SQL, sets iChequeStatus to 1, the
					// write-off date to dNow and ctimestamp to the instance value as text, and
					// matches the cheque number to the settlement number.
					buff.append("update CA_ChequeMgt set iWriteOffAmount=((case when iWriteOffAmount is NULL then 0 else iWriteOffAmount end)+(")
							.append(chequeAmt.toString()).append(")),iChequeStatus=1,dWriteOffDate=?,ctimestamp=? where cChequeNo=?");
					dbService.update(buff.toString(), new Object[] { dNow, String.valueOf(ctimeStamp), cSettleNo });
				}
			}
			// 非辅助核算科目
			if (Contact.equals("0") && AcctItem.equals("0") && kemuStatus.equals("1") && strcUOMGUID.equals("")) {
				// Only accounts with status "1" are posted. A line whose account has any other
				// status passes the checks but adds nothing to either balance table. This branch
				// takes plain accounts with no unit.
				addGlAccount(year, month, kemuGuid, currenyGuid, iDebitAMT, iCreditAMT, iDebitAMT_F, iCreditAMT_F);
			}
			// 往来或项目辅助核算，无计量单位
			if ((Contact.equals("1") || AcctItem.equals("1")) && kemuStatus.equals("1") && strcUOMGUID.equals("")) {
				// Contact or item assist without a unit; the rollup uses the overload without
				// quantities.
				StringBuffer sql = new StringBuffer(" select ");
				StringBuffer sqltmpFieldSub0 = new StringBuffer();
				StringBuffer sqltmpFieldSub2 = new StringBuffer();
				StringBuffer sqltmpFieldSub = new StringBuffer(" where ");
				StringBuffer sqlup = new StringBuffer();
				StringBuffer sqlins = new StringBuffer();
				StringBuffer tmp = new StringBuffer();
				String fe = "";
				String Name = "";
				List<String> name = new ArrayList<String>();
				List assistNameList = dbService.queryForList("gl_voucher_write_sql.assist", new Object[] { kemuGuid });
				Iterator iterator = assistNameList.iterator();
				while (iterator.hasNext()) {
					Map unitMap = (Map) iterator.next();
					sqltmpFieldSub0.append("t.").append((String) unitMap.get("cIDFieldName")).append(",");
					sqltmpFieldSub.append(" t.").append((String) unitMap.get("cIDFieldName")).append(" is not null and ");
					sqltmpFieldSub2.append((String) unitMap.get("cIDFieldName")).append(",");
					name.add((String) unitMap.get("cIDFieldName"));
				}
				String whereSub = sqltmpFieldSub.toString().trim();
				String tmpaa = sqltmpFieldSub2.toString().trim();
				String selectFields = sqltmpFieldSub0.toString();
				// 自动核销
				String isTimeCheck = Prefer.get("GL_IsTimeCheck");
				// Auto-check fires for a contact account when its preference is on and the line
				// lies against the balance direction. Direction 1 with credit 50 gives 50 > 0;
				// direction -1 with debit 50 gives -50 < 0.
				if ((balanceDir.multiply(iCreditAMT).compareTo(bigzero) > 0
						|| balanceDir.multiply(iDebitAMT).compareTo(bigzero) < 0)
						&& (isTimeCheck.equals("y") || isTimeCheck.equalsIgnoreCase("true")) && Contact.equals("1")) {
					try {
						String checkCodeEqu = Prefer.get("GL_IsCheckCodeEqu");
						String checkType;
						String checkCond;
						// Evaluated as (not "y" and not exactly "true") or empty cTranNo, which
						// selects type "33" matched by entry guid; otherwise type "31" is matched
						// by transaction number. Single quotes are doubled because the condition
						// travels as SQL text.
						if (!checkCodeEqu.equals("y") && !checkCodeEqu.equals("true") || cTranNo.equals("")) {
							checkType = "33";
							checkCond = " and cEntryGUID='" + tranNo.replace("'", "''") + "'";
						} else {
							checkType = "31";
							checkCond = " and cTranNo='" + cTranNo.replace("'", "''") + "'";
						}
						StringBuffer fieldNames = new StringBuffer();
						// Re-reads the assist fields to build the comma-separated name list the
						// procedure receives.
						Iterator fieldIt = dbService.queryForList("gl_voucher_write_sql.assist", new Object[] { kemuGuid }).iterator();
						while (fieldIt.hasNext()) {
							Map fieldMap = (Map) fieldIt.next();
							fieldNames.append((String) fieldMap.get("cIDFieldName")).append(",");
						}
						String fields = fieldNames.toString().trim();
						// Falls back to "admin" when no user is signed in.
						String userId = SecurityService.getId();
						if (userId == null || userId.equals("")) {
							userId = "admin";
						}
						StringBuffer tranNoCond = new StringBuffer("and cTranNo=''");
						StringBuffer checkFields = new StringBuffer();
						tranNoCond.append(cTranNo).append("''");
						// The trailing comma is removed here, and every "GUID" in the list is
						// replaced with "Code" when it is bound below.
						checkFields.append(fields.substring(0, fields.length() - 1));
						String checkTime = new Timestamp(System.currentTimeMillis()).toString();
						StringBuffer execSql = new StringBuffer();
						// The procedure takes seven bound values; its sixth argument is a literal
						// null.
						execSql.append("exec p_GL_AcctCheck_AutoCheck ?,?,?,?,?,null,?,?");
						System.out.println("调用核销:" + execSql.toString());
						dbService.update(execSql.toString(), new Object[] { checkType, kemuCode, currenyGuid, checkCond,
								checkFields.toString().trim().replaceAll("GUID", "Code"), userId, checkTime });
					} catch (Exception e) {
						e.printStackTrace();
						throw new CodeException("ex008", new String[] { cTranNo });
					}
				}
				// Same single-line select as the voucher overloads, without quantities.
				sql.append(selectFields).append("t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(" t.iDebitAMT_F as debtf, ")
						.append(" t.iCreditAMT_F as creditf from (select * from  GL_VoucherLine where cGUID in ('")
						.append(tranNo).append("')) t ").append(whereSub.substring(0, whereSub.length() - 3));
				Eso eso = new Eso(sql.toString(), null);
				List assistList = dbService.executeQuery(eso);
				Iterator assistListit = assistList.iterator();
				int size = name.size();
				while (assistListit.hasNext()) {
					Map assistbook = (Map) assistListit.next();
					List<Object> params = new ArrayList<Object>();
					// Year and month are bound here instead of inlined, so params starts with them
					// and every statement below begins with those placeholders.
					params.add(year);
					params.add(month);
					params.add(kemuGuid);
					params.add(currenyGuid);
					for (int i = 0; i < size; i++) {
						fe += " and " + name.get(i) + "=?";
						Name += "?,";
						params.add(assistbook.get(name.get(i)));
					}
					String namet = Name.toString();
					tmp.append("select cGUID  from GL_AssistBook where iYear=? and  iMonth=? and cAcctGUID=? and cCurGUID=?").append(fe.toString());
					if (!dbService.isHasResult(tmp.toString(), params.toArray())) {
						String tmp1 = SimpleKey.getInstance().genKey();
						// Period-posting inserts leave out the ctimestamp column, unlike the
						// voucher overloads.
						sqlins.append("insert into GL_AssistBook (cGUID,iYear,iMonth,cAcctGUID,cCurGUID,iInitAMT,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,iInitAMT_F,iDebitAMT_F,iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,")
								.append(tmpaa.substring(0, tmpaa.length() - 1)).append(") values('").append(tmp1).append("',?,?,?,?,")
								.append(0).append(",")
								.append(((BigDecimal) assistbook.get("debt")).toString()).append(",")
								.append(((BigDecimal) assistbook.get("credit")).toString()).append(",")
								.append(((BigDecimal) assistbook.get("debt")).toString()).append(",")
								.append(((BigDecimal) assistbook.get("credit")).toString()).append(",")
								.append(0).append(",")
								.append(((BigDecimal) assistbook.get("debtf")).toString()).append(",")
								.append(((BigDecimal) assistbook.get("creditf")).toString()).append(",")
								.append(((BigDecimal) assistbook.get("debtf")).toString()).append(",")
								.append(((BigDecimal) assistbook.get("creditf")).toString()).append(",")
								.append(namet.substring(0, namet.length() - 1)).append(")");
						dbService.update(sqlins.toString(), params.toArray());
					} else {
						sqlup.append("update GL_AssistBook set iDebitAMT=iDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")").append(",iCreditAMT=iCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iYearDebitAMT=iYearDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")")
								.append(",iYearCreditAMT=iYearCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iDebitAMT_F=iDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")")
								.append(",iCreditAMT_F=iCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append(")").append(",iYearDebitAMT_F=iYearDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")")
								.append(",iYearCreditAMT_F=iYearCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append(")").append(" where iYear=? and iMonth=? and cAcctGUID=? and cCurGUID=?")
								.append(fe.toString());
						dbService.update(sqlup.toString(), params.toArray());
					}
					// Unlike the voucher overloads, the amounts are replaced by the assist row's
					// values. Because the query filters on one line's cGUID, these normally equal
					// the line amounts; when no row comes back, the line's own amounts stay.
					iDebitAMT = (BigDecimal) assistbook.get("debt");
					iCreditAMT = (BigDecimal) assistbook.get("credit");
					iDebitAMT_F = (BigDecimal) assistbook.get("debtf");
					iCreditAMT_F = (BigDecimal) assistbook.get("creditf");
					fe = "";
					Name = "";
					sqlins.delete(0, sqlins.length());
					sqlup.delete(0, sqlup.length());
					tmp.delete(0, tmp.length());
				}
				// Rolls up through the overload without unit or quantity.
				addGlAccount(year, month, kemuGuid, currenyGuid, iDebitAMT, iCreditAMT, iDebitAMT_F, iCreditAMT_F);
			}
			// 带计量单位的辅助核算
			if (kemuStatus.equals("1") && !strcUOMGUID.equals("")) {
				// Any account with status "1" and a unit lands here, even one with no contact or
				// item flag, and its account-book rollup is done inline below.
				StringBuffer sql = new StringBuffer(" select ");
				StringBuffer sqltmpFieldSub0 = new StringBuffer();
				StringBuffer sqltmpFieldSub2 = new StringBuffer();
				StringBuffer sqltmpFieldSub = new StringBuffer(" where ");
				StringBuffer sqlup = new StringBuffer();
				StringBuffer sqlins = new StringBuffer();
				StringBuffer tmp = new StringBuffer();
				String fe = "";
				String Name = "";
				List<String> name = new ArrayList<String>();
				// Reused for each level of the inline rollup and emptied at the end of each pass.
				StringBuffer up = new StringBuffer();// 科目余额表，update语句
				List assistNameList = dbService.queryForList("gl_voucher_write_sql.assist", new Object[] { kemuGuid });
				Iterator iterator = assistNameList.iterator();
				while (iterator.hasNext()) {
					Map unitMap = (Map) iterator.next();
					sqltmpFieldSub0.append("t.").append((String) unitMap.get("cIDFieldName")).append(",");
					sqltmpFieldSub2.append((String) unitMap.get("cIDFieldName")).append(",");
					name.add((String) unitMap.get("cIDFieldName"));
					sqltmpFieldSub.append(" t.").append((String) unitMap.get("cIDFieldName")).append(" is not null and ");
				}
				String whereSub = sqltmpFieldSub.toString().trim();
				String tmpaa = sqltmpFieldSub2.toString();
				String selectFields = sqltmpFieldSub0.toString();
				// 自动核销
				String isTimeCheck = Prefer.get("GL_IsTimeCheck");
				// Same auto-check rule as the no-unit branch; here the exception is not printed
				// before ex008 is thrown.
				if ((balanceDir.multiply(iCreditAMT).compareTo(bigzero) > 0
						|| balanceDir.multiply(iDebitAMT).compareTo(bigzero) < 0)
						&& (isTimeCheck.equals("y") || isTimeCheck.equalsIgnoreCase("true")) && Contact.equals("1")) {
					try {
						String checkCodeEqu = Prefer.get("GL_IsCheckCodeEqu");
						String checkType;
						String checkCond;
						if (!checkCodeEqu.equals("y") && !checkCodeEqu.equals("true") || cTranNo.equals("")) {
							checkType = "33";
							checkCond = " and cEntryGUID='" + tranNo.replace("'", "''") + "'";
						} else {
							checkType = "31";
							checkCond = " and cTranNo='" + cTranNo.replace("'", "''") + "'";
						}
						StringBuffer fieldNames = new StringBuffer();
						Iterator fieldIt = dbService.queryForList("gl_voucher_write_sql.assist", new Object[] { kemuGuid }).iterator();
						while (fieldIt.hasNext()) {
							Map fieldMap = (Map) fieldIt.next();
							fieldNames.append((String) fieldMap.get("cIDFieldName")).append(",");
						}
						String fields = fieldNames.toString().trim();
						String userId = SecurityService.getId();
						if (userId == null || userId.equals("")) {
							userId = "admin";
						}
						StringBuffer tranNoCond = new StringBuffer("and cTranNo=''");
						StringBuffer checkFields = new StringBuffer();
						tranNoCond.append(cTranNo).append("''");
						checkFields.append(fields.substring(0, fields.length() - 1));
						String checkTime = new Timestamp(System.currentTimeMillis()).toString();
						StringBuffer execSql = new StringBuffer();
						execSql.append("exec p_GL_AcctCheck_AutoCheck ?,?,?,?,?,null,?,?");
						System.out.println("调用核销:" + execSql.toString());
						dbService.update(execSql.toString(), new Object[] { checkType, kemuCode, currenyGuid, checkCond,
								checkFields.toString().trim().replaceAll("GUID", "Code"), userId, checkTime });
					} catch (Exception e) {
						throw new CodeException("ex008", new String[] { cTranNo });
					}
				}
				sql.append(selectFields).append(" t.iDebitAMT as debt, ").append(" t.iCreditAMT as credit,").append(" t.iDebitAMT_F as debtf, ")
						.append(" t.iCreditAMT_F as creditf,t.iDebitQTY as debtqty,t.iCreditQTY as creditqty from (select * from  GL_VoucherLine where cGUID in ('")
						.append(tranNo).append("')) t ").append(whereSub.substring(0, whereSub.length() - 3));
				List assistList = dbService.executeQuery(new Eso(sql.toString(), null));
				Iterator assistListit = assistList.iterator();
				int size = name.size();
				while (assistListit.hasNext()) {
					Map assistbook = (Map) assistListit.next();
					List<Object> params = new ArrayList<Object>();
					params.add(year);
					params.add(month);
					params.add(kemuGuid);
					params.add(currenyGuid);
					// The unit is bound fifth, matching the cUomGUID placeholder in all three
					// statements.
					params.add(strcUOMGUID);
					for (int i = 0; i < size; i++) {
						fe += " and " + name.get(i) + "=?";
						Name += "?,";
						params.add(assistbook.get(name.get(i)));
					}
					String namet = Name.toString();
					tmp.append("select  cGUID  from GL_AssistBook where iYear=? and  iMonth=? and cAcctGUID=? and cCurGUID=? and cUomGUID=? ").append(fe.toString());
					if (!dbService.isHasResult(tmp.toString(), params.toArray())) {
						String tmp1 = SimpleKey.getInstance().genKey();
						sqlins.append("insert into GL_AssistBook (cGUID,iYear,iMonth,cAcctGUID,cCurGUID,cUomGUID,iInitAMT,iDebitAMT,iCreditAMT,iYearDebitAMT,iYearCreditAMT,iInitAMT_F,iDebitAMT_F,iCreditAMT_F,iYearDebitAMT_F,iYearCreditAMT_F,iInitQTY,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY,").append(tmpaa.substring(0, tmpaa.length() - 1)).append(") values('").append(tmp1).append("',")
								.append("?,?,?,?,?,").append(0)
								.append(",").append(((BigDecimal) assistbook.get("debt")).toString()).append(",").append(((BigDecimal) assistbook.get("credit")).toString()).append(",").append(((BigDecimal) assistbook.get("debt")).toString()).append(",").append(((BigDecimal) assistbook.get("credit")).toString()).append(",")
								.append(0).append(",").append(((BigDecimal) assistbook.get("debtf")).toString()).append(",").append(((BigDecimal) assistbook.get("creditf")).toString()).append(",").append(((BigDecimal) assistbook.get("debtf")).toString()).append(",").append(((BigDecimal) assistbook.get("creditf")).toString()).append(",")
								.append(0).append(",").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(",").append(((BigDecimal) assistbook.get("creditqty")).toString()).append(",").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(",").append(((BigDecimal) assistbook.get("creditqty")).toString()).append(",")
								.append(namet.substring(0, namet.length() - 1)).append(")");
						dbService.update(sqlins.toString(), params.toArray());
					} else {
						sqlup.append("update GL_AssistBook set iDebitAMT=iDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")").append(",iCreditAMT=iCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iYearDebitAMT=iYearDebitAMT+(").append(((BigDecimal) assistbook.get("debt")).toString()).append(")").append(",iYearCreditAMT=iYearCreditAMT+(").append(((BigDecimal) assistbook.get("credit")).toString()).append(")").append(",iDebitAMT_F=iDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")").append(",iCreditAMT_F=iCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append(")").append(",iYearDebitAMT_F=iYearDebitAMT_F+(").append(((BigDecimal) assistbook.get("debtf")).toString()).append(")")
								.append(",iYearCreditAMT_F=iYearCreditAMT_F+(").append(((BigDecimal) assistbook.get("creditf")).toString()).append(")").append(",iDebitQTY=iDebitQTY+(").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(")").append(",iCreditQTY=iCreditQTY+(").append(((BigDecimal) assistbook.get("creditqty")).toString()).append(")").append(",iYearDebitQTY=iYearDebitQTY+(").append(((BigDecimal) assistbook.get("debtqty")).toString()).append(")")
								.append(",iYearCreditQTY=iYearCreditQTY+(").append((BigDecimal) assistbook.get("creditqty")).append(")").append(" where iYear=? and iMonth=? and cAcctGUID=? and cCurGUID=? and cUomGUID=? ").append(fe.toString());
						dbService.update(sqlup.toString(), params.toArray());
					}
					iDebitAMT = (BigDecimal) assistbook.get("debt");
					iCreditAMT = (BigDecimal) assistbook.get("credit");
					iDebitAMT_F = (BigDecimal) assistbook.get("debtf");
					iCreditAMT_F = (BigDecimal) assistbook.get("creditf");
					// Quantities come from the assist row and feed the inline rollup.
					debtQty = (BigDecimal) assistbook.get("debtqty");
					creditQty = (BigDecimal) assistbook.get("creditqty");
					fe = "";
					Name = "";
					sqlins.delete(0, sqlins.length());
					sqlup.delete(0, sqlup.length());
					tmp.delete(0, tmp.length());
				}
				// 分别更新本级科目和上级科目的累计
				for (int lv = iLevel; lv > 0; lv--) {
					// Each level is written immediately rather than batched, and the lookup always
					// includes the unit, even after it has switched to the parent's unit.
					if (!dbService.isExist("gl_voucher_write_sql.gl_accountbook_unit",
							new Object[] { year, month, kemuGuid, currenyGuid, strcUOMGUID })) {
						String key = SimpleKey.getInstance().genKey();
						// The new row has zero opening balances, the same values in the month and
						// year-to-date columns, status 1, explicit SQL types and no ctimestamp.
						crudOneStatement.define("cGUID;iYear;iMonth;cAcctGUID;cCurGUID;cUomGUID;iInitAMT;iDebitAMT;iCreditAMT;iYearDebitAMT;iYearCreditAMT;iInitAMT_F;iDebitAMT_F;iCreditAMT_F;iYearDebitAMT_F;iYearCreditAMT_F;iStatus,iInitQTY,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY",
								new Object[] { key, year, month, kemuGuid, currenyGuid, strcUOMGUID, Integer.valueOf(0), iDebitAMT, iCreditAMT,
										iDebitAMT, iCreditAMT, Integer.valueOf(0), iDebitAMT_F, iCreditAMT_F, iDebitAMT_F, iCreditAMT_F,
										Integer.valueOf(1), Integer.valueOf(0), debtQty, creditQty, debtQty, creditQty },
								new int[] { Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.SMALLINT, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE });
						dbService.execute(crudOneStatement.getInsertEso());
					} else {
						// Amounts and quantities are added in parentheses; keys are bound from
						// year, month, account, currency and unit.
						up.append("update GL_AccountBook set iDebitAMT=iDebitAMT+(").append(iDebitAMT.toString()).append("), iCreditAMT=iCreditAMT+(").append(iCreditAMT.toString()).append(")")
						.append(",iYearDebitAMT=iYearDebitAMT+(").append(iDebitAMT.toString()).append(")")
						.append(",iYearCreditAMT=iYearCreditAMT+(").append(iCreditAMT.toString()).append(")")
						.append(",iDebitAMT_F=iDebitAMT_F+(").append(iDebitAMT_F.toString()).append(")")
						.append(",iCreditAMT_F=iCreditAMT_F+(").append(iCreditAMT_F.toString()).append(")")
						.append(",iYearDebitAMT_F=iYearDebitAMT_F+(").append(iDebitAMT_F.toString()).append(")")
						.append(",iYearCreditAMT_F=iYearCreditAMT_F+(").append(iCreditAMT_F.toString()).append(")")
						.append(", iDebitQTY=iDebitQTY+(").append(debtQty.toString()).append(")")
						.append(", iCreditQTY=iCreditQTY+(").append(creditQty.toString()).append(")")
						.append(",iYearDebitQTY=iYearDebitQTY+(").append(debtQty.toString()).append(")")
						.append(",iYearCreditQTY=iYearCreditQTY+(").append(creditQty.toString()).append(")")
						.append(" where iYear=? and iMonth=? and cAcctGUID=? and cCurGUID=? and cUomGUID=?");
						dbService.update(up.toString(), new Object[] { year, month, kemuGuid, currenyGuid, strcUOMGUID });
					}
					// 判断本级科目是不是根
					if (iLevel != 1) {
						if (!GlVoucherWriteUtils.getCurrencyId(parentid).equals("")) {
							if (!currenyGuid.equals(GlVoucherWriteUtils.getCurrencyId(parentid))) {
								// When the parent keeps a different currency, its rate row gives
								// an operator and a rate: "*" divides the local amount by the
								// rate, "/" multiplies. Debit 100 gives 15.38461538 with "*" and
								// rate 6.5 at scale 8, and 20.00000000 with "/" and rate 0.2.
								Map mapgl = dbService.queryFirstRow("gl_voucher_write_sql.crate",
										new Object[] { GlVoucherWriteUtils.getCurrencyId(parentid) });
								if (mapgl != null && !mapgl.isEmpty()) {
									String cOperator = (String) mapgl.get("cOperator");
									BigDecimal icurrate = (BigDecimal) mapgl.get("iCurRate");
									if (cOperator.equals("*")) {
										// A zero amount, or a zero rate under "*", leaves the
										// previous foreign value in place, which also means the
										// code never divides by zero.
										if (iDebitAMT.compareTo(bigzero) != 0 && icurrate.compareTo(bigzero) != 0) {
											iDebitAMT_F = iDebitAMT.divide(icurrate, scale, BigDecimal.ROUND_HALF_UP);
										}
										if (iCreditAMT.compareTo(bigzero) != 0 && icurrate.compareTo(bigzero) != 0) {
											iCreditAMT_F = iCreditAMT.divide(icurrate, scale, BigDecimal.ROUND_HALF_UP);
										}
									} else if (cOperator.equals("/")) {
										if (iDebitAMT.compareTo(bigzero) != 0) {
											iDebitAMT_F = iDebitAMT.multiply(icurrate).setScale(scale, BigDecimal.ROUND_HALF_UP);
										}
										if (iCreditAMT.compareTo(bigzero) != 0) {
											iCreditAMT_F = iCreditAMT.multiply(icurrate).setScale(scale, BigDecimal.ROUND_HALF_UP);
										}
									}
								}
							}
						} else {
							// A parent with no currency of its own takes the local amounts as its
							// foreign amounts, and the currency switches to getCurrency below.
							iDebitAMT_F = iDebitAMT;
							iCreditAMT_F = iCreditAMT;
						}
						if (GlVoucherWriteUtils.getCurrencyId(parentid).equals("")) {
							currenyGuid = GlVoucherWriteUtils.getCurrency();
						} else {
							currenyGuid = GlVoucherWriteUtils.getCurrencyId(parentid);
						}
						// 上级科目计量单位不同时数量清零
						if (!strcUOMGUID.equals(GlVoucherWriteUtils.getUnitId(parentid))) {
							debtQty = new BigDecimal(0);
							creditQty = new BigDecimal(0);
						}
						strcUOMGUID = GlVoucherWriteUtils.getUnitId(parentid);
						kemuGuid = parentid;
						// Looks up the next parent for the following pass; if the lookup finds
						// nothing, parentid keeps its value.
						Map mapkemu = dbService.queryFirstRow("gl_voucher_write_sql.kemu", new Object[] { kemuGuid });
						if (mapkemu != null && !mapkemu.isEmpty()) {
							parentid = (String) mapkemu.get("cParentID");
						}
					}
					up.delete(0, up.length());
				}
			}
			// Emptied per line so the next cheque update starts from an empty buffer.
			buff.delete(0, buff.length());
		}
	}

	/**
	 * 分别更新本级科目和上级科目的累计
	 * @param year 会计年度
	 * @param month	会计月份
	 * @param kemuguid	凭证分录科目id
	 * @param currencyguid	核算币种id
	 * @param DebitAMT	借方金额
	 * @param CreditAMT 贷方金额
	 * @param DebitAMT_F	原币借方金额
	 * @param CreditAMT_F	原币贷方金额
	 * @param DebitQty	借方数量
	 * @param CreditQty	贷方数量
	 * @param strcUOMGUID	计量单位 id
	 */
	public void addGlAccount(String year, String month, String kemuguid,
			String currencyguid, BigDecimal DebitAMT,
			BigDecimal CreditAMT, BigDecimal DebitAMT_F,
			BigDecimal CreditAMT_F, BigDecimal DebitQty, BigDecimal CreditQty,
			String strcUOMGUID) {
		// Statements are collected in esobatch and run together at the end. The existence checks
		// query the table before any of them has run.
		DbSvr dbService = DbSvr.getDbService(null);
		List<Eso> esobatch = new ArrayList<Eso>();
		StringBuffer up = new StringBuffer();
		// Built from the double 0.00, whose value is zero; it is used only with compareTo, so its
		// scale does not matter.
		BigDecimal bigzero = new BigDecimal(0.00);
		// 获取科目信息
		Map mapkemu = dbService.queryFirstRow("gl_voucher_write_sql.kemu",
				new Object[] {kemuguid });
		// An account that cannot be found leaves everything unwritten, with no error.
		if (mapkemu != null && !mapkemu.isEmpty()) {
			// 科目自己的记录
			int iLevel = ((Number) mapkemu.get("iLevel")).intValue();
			String parentid = (String) mapkemu.get("cParentID");
			Crud crudOneStatement = new Crud("GL_AccountBook");
			// Makes iLevel passes; each pass writes the current account and then steps to its
			// parent when the original level is above 1, while level 1 gives a single pass.
			for (int lv = iLevel; lv > 0; lv--) {
				// The unit path is chosen again on every pass. Because strcUOMGUID switches to the
				// parent's unit, a parent without a unit falls back to the non-unit path.
				if (!strcUOMGUID.equals("")) {
					if (!Boolean.valueOf(dbService.isExist("gl_voucher_write_sql.gl_accountbook_unit",new Object[] { year, month, kemuguid, currencyguid, strcUOMGUID }))) {
						String key = SimpleKey.getInstance().genKey();
						// The new unit row has zero opening balances, the same values in the month
						// and year-to-date columns, status 1, and the timestamp bound as VARCHAR.
						crudOneStatement.define("cGUID;iYear;iMonth;cAcctGUID;cCurGUID;cUomGUID;iInitAMT;iDebitAMT;iCreditAMT;iYearDebitAMT;iYearCreditAMT;iInitAMT_F;iDebitAMT_F;iCreditAMT_F;iYearDebitAMT_F;iYearCreditAMT_F;iStatus,iInitQTY,iDebitQTY,iCreditQTY,iYearDebitQTY,iYearCreditQTY,ctimestamp",
								new Object[] { key, year, month, kemuguid, currencyguid, strcUOMGUID, Integer.valueOf(0), DebitAMT, CreditAMT, DebitAMT,
										CreditAMT, Integer.valueOf(0), DebitAMT_F, CreditAMT_F, DebitAMT_F, CreditAMT_F,
										Integer.valueOf(1), Integer.valueOf(0), DebitQty, CreditQty, DebitQty, CreditQty,
										Long.valueOf(ctimeStamp) },
								new int[] { Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.SMALLINT, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.VARCHAR });
						esobatch.add(crudOneStatement.getInsertEso());
					} else {
						// Keys are written in as quoted literals, and amounts are wrapped in
						// parentheses so negative values add correctly.
						up.append("update GL_AccountBook set iDebitAMT=iDebitAMT+(").append(DebitAMT.toString()).append("), iCreditAMT=iCreditAMT+(").append(CreditAMT.toString()).append(")")
						.append(",iYearDebitAMT=iYearDebitAMT+(").append(DebitAMT.toString()).append(")")
						.append(",iYearCreditAMT=iYearCreditAMT+(").append(CreditAMT.toString()).append(")")
						.append(",iDebitAMT_F=iDebitAMT_F+(").append(DebitAMT_F.toString()).append(")")
						.append(",iCreditAMT_F=iCreditAMT_F+(").append(CreditAMT_F.toString()).append(")")
						.append(",iYearDebitAMT_F=iYearDebitAMT_F+(").append(DebitAMT_F.toString()).append(")")
						.append(",iYearCreditAMT_F=iYearCreditAMT_F+(").append(CreditAMT_F.toString()).append(")")
						.append(", iDebitQTY=iDebitQTY+(").append(DebitQty.toString()).append(")")
						.append(", iCreditQTY=iCreditQTY+(").append(CreditQty.toString()).append(")")
						.append(",iYearDebitQTY=iYearDebitQTY+(").append(DebitQty.toString()).append(")")
						.append(",iYearCreditQTY=iYearCreditQTY+(").append(CreditQty.toString()).append("),ctimestamp='")
						.append(ctimeStamp).append("'")
						.append(" where iYear=").append(year).append(" and iMonth=").append(month)
						.append(" and cAcctGUID='").append(kemuguid).append("' and cCurGUID='").append(currencyguid)
						.append("' and cUomGUID='").append(strcUOMGUID).append("'");
						esobatch.add(new Eso(up.toString(),null));
					}
				} else if (!Boolean.valueOf(dbService.isExist("gl_voucher_write_sql.gl_accountbook",new Object[] { year, month, kemuguid, currencyguid }))) {
					String key = SimpleKey.getInstance().genKey();
					// The non-unit insert writes no quantity columns.
					crudOneStatement.define("cGUID;iYear;iMonth;cAcctGUID;cCurGUID;iInitAMT;iDebitAMT;iCreditAMT;iYearDebitAMT;iYearCreditAMT;iInitAMT_F;iDebitAMT_F;iCreditAMT_F;iYearDebitAMT_F;iYearCreditAMT_F;iStatus,ctimestamp",
							new Object[] { key, year, month, kemuguid, currencyguid, Integer.valueOf(0), DebitAMT, CreditAMT, DebitAMT, CreditAMT,
									Integer.valueOf(0), DebitAMT_F, CreditAMT_F, DebitAMT_F, CreditAMT_F, Integer.valueOf(1),
									Long.valueOf(ctimeStamp) },
							new int[] { Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.SMALLINT, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.DOUBLE, Types.SMALLINT, Types.VARCHAR });
					esobatch.add(crudOneStatement.getInsertEso());
				} else {
					// The non-unit update still adds quantities, so DebitQty and CreditQty must be
					// non-null on every path, because their toString is appended.
					up.append("update GL_AccountBook set iDebitAMT=iDebitAMT+(").append(DebitAMT.toString()).append("), iCreditAMT=iCreditAMT+(").append(CreditAMT.toString()).append(")")
					.append(",iYearDebitAMT=iYearDebitAMT+(").append(DebitAMT.toString()).append(")")
					.append(",iYearCreditAMT=iYearCreditAMT+(").append(CreditAMT.toString()).append(")")
					.append(",iDebitAMT_F=iDebitAMT_F+(").append(DebitAMT_F.toString()).append(")")
					.append(",iCreditAMT_F=iCreditAMT_F+(").append(CreditAMT_F.toString()).append(")")
					.append(",iYearDebitAMT_F=iYearDebitAMT_F+(").append(DebitAMT_F.toString()).append(")")
					.append(",iYearCreditAMT_F=iYearCreditAMT_F+(").append(CreditAMT_F.toString()).append(")")
					.append(", iDebitQTY=iDebitQTY+(").append(DebitQty.toString()).append(")")
					.append(", iCreditQTY=iCreditQTY+(").append(CreditQty.toString()).append(")")
					.append(",iYearDebitQTY=iYearDebitQTY+(").append(DebitQty.toString()).append(")")
					.append(",iYearCreditQTY=iYearCreditQTY+(").append(CreditQty.toString()).append("),ctimestamp='")
					.append(ctimeStamp).append("'")
					.append(" where iYear=").append(year).append(" and iMonth=").append(month)
					.append(" and cAcctGUID='").append(kemuguid).append("' and cCurGUID='").append(currencyguid)
					.append("'");
					esobatch.add(new Eso(up.toString(),null));
				}
				// 判断本级科目是不是根
				if (iLevel != 1) {
					// An empty result means the parent keeps no currency of its own.
					String kemucurencyid = GlVoucherWriteUtils.getCurrencyId(parentid);
					if (!kemucurencyid.equals("")) {
						if (!currencyguid.equals(kemucurencyid)) {
							Map mapgl = dbService.queryFirstRow("gl_voucher_write_sql.crate",new Object[] { kemucurencyid });
							if (mapgl != null && !mapgl.isEmpty()) {
								String cOperator = (String) mapgl.get("cOperator");
								BigDecimal icurrate = (BigDecimal) mapgl.get("iCurRate");
								// Same rate conversion as the inline rollup in the period
								// overload, rounded half-up at the instance scale.
								if (cOperator.equals("*")) {
									if (DebitAMT.compareTo(bigzero) != 0 && icurrate.compareTo(bigzero) != 0) {
										DebitAMT_F = DebitAMT.divide(icurrate, scale, BigDecimal.ROUND_HALF_UP);
									}
									if (CreditAMT.compareTo(bigzero) != 0 && icurrate.compareTo(bigzero) != 0) {
										CreditAMT_F = CreditAMT.divide(icurrate, scale, BigDecimal.ROUND_HALF_UP);
									}
								} else if (cOperator.equals("/")) {
									if (DebitAMT.compareTo(bigzero) != 0) {
										DebitAMT_F = DebitAMT.multiply(icurrate).setScale(scale, BigDecimal.ROUND_HALF_UP);
									}
									if (CreditAMT.compareTo(bigzero) != 0) {
										CreditAMT_F = CreditAMT.multiply(icurrate).setScale(scale, BigDecimal.ROUND_HALF_UP);
									}
								}
							}
						}
					} else {
						// A parent without its own currency takes the local amounts as its foreign
						// amounts.
						DebitAMT_F = DebitAMT;
						CreditAMT_F = CreditAMT;
					}
					if (kemucurencyid.equals("")) {
						currencyguid = GlVoucherWriteUtils.getCurrency();
					} else {
						currencyguid = kemucurencyid;
					}
					// Quantities are zeroed when the parent's unit differs from the current one.
					if (!strcUOMGUID.equals(GlVoucherWriteUtils.getUnitId(parentid))) {
						DebitQty = new BigDecimal(0);
						CreditQty = new BigDecimal(0);
					}
					strcUOMGUID = GlVoucherWriteUtils.getUnitId(parentid);
					kemuguid = parentid;
					// Fetches the new account's parent for the next pass.
					mapkemu = dbService.queryFirstRow("gl_voucher_write_sql.kemu",new Object[] { kemuguid });
					if (mapkemu != null && !mapkemu.isEmpty()) {
						parentid = (String) mapkemu.get("cParentID");
					}
				}
				// Emptied so that each Eso holds exactly one statement.
				up.delete(0, up.length());
			}

			try {
				// Runs the whole batch; any failure is printed and rethrown as ex017.
				dbService.executeAllEso(esobatch);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CodeException("ex017", new String[0]);
			}

		}
	}

	/**
	 * 分别更新本级科目和上级科目的累计
	 * @param year 会计年度
	 * @param month	会计月份
	 * @param kemuguid	凭证分录科目id
	 * @param currencyguid	核算币种id
	 * @param DebitAMT	借方金额
	 * @param CreditAMT 贷方金额
	 * @param DebitAMT_F	原币借方金额
	 * @param CreditAMT_F	原币贷方金额
	 */
	public void addGlAccount(String year, String month, String kemuguid,
			String currencyguid, BigDecimal DebitAMT,
			BigDecimal CreditAMT, BigDecimal DebitAMT_F,
			BigDecimal CreditAMT_F) {
		// Same rollup as the quantity overload, but without unit or quantity columns. Both the
		// plain branch and the contact-or-item branch of the period overload use it.
		DbSvr dbService = DbSvr.getDbService(null);
		List<Eso> esobatch = new ArrayList<Eso>();
		StringBuffer up = new StringBuffer();
		BigDecimal bigzero = new BigDecimal(0);
		// 获取科目信息
		Map mapkemu = dbService.queryFirstRow("gl_voucher_write_sql.kemu",
				new Object[] {kemuguid});
		if (mapkemu != null && !mapkemu.isEmpty()) {
			// 科目自己的记录
			int iLevel = ((Number) mapkemu.get("iLevel")).intValue();
			String parentid = (String) mapkemu.get("cParentID");
			Crud crudOneStatement = new Crud("GL_AccountBook");
			for (int lv = iLevel; lv > 0; lv--) {
				// The lookup is keyed on period, account and currency only.
				if (!dbService.isExist("gl_voucher_write_sql.gl_accountbook",new Object[] { year, month, kemuguid, currencyguid })) {
					String key = SimpleKey.getInstance().genKey();
					// The new row has zero opening balances, the same values in the month and
					// year-to-date columns, status 1 and the instance timestamp, with no explicit
					// types.
					crudOneStatement.define("cGUID;iYear;iMonth;cAcctGUID;cCurGUID;iInitAMT;iDebitAMT;iCreditAMT;iYearDebitAMT;iYearCreditAMT;iInitAMT_F;iDebitAMT_F;iCreditAMT_F;iYearDebitAMT_F;iYearCreditAMT_F;iStatus,ctimestamp",
							new Object[] { key, year, month, kemuguid, currencyguid, Integer.valueOf(0), DebitAMT, CreditAMT, DebitAMT, CreditAMT,
									Integer.valueOf(0), DebitAMT_F, CreditAMT_F, DebitAMT_F, CreditAMT_F, Integer.valueOf(1),
									Long.valueOf(ctimeStamp) });
					esobatch.add(crudOneStatement.getInsertEso());
				} else {
					// Parenthesised additions to the month and year-to-date columns, with the keys
					// written in as literals.
					up.append("update GL_AccountBook set iDebitAMT=iDebitAMT+(").append(DebitAMT.toString()).append("), iCreditAMT=iCreditAMT+(").append(CreditAMT.toString()).append(")")
					.append(",iYearDebitAMT=iYearDebitAMT+(").append(DebitAMT.toString()).append(")")
					.append(",iYearCreditAMT=iYearCreditAMT+(").append(CreditAMT.toString()).append(")")
					.append(",iDebitAMT_F=iDebitAMT_F+(").append(DebitAMT_F.toString()).append(")")
					.append(",iCreditAMT_F=iCreditAMT_F+(").append(CreditAMT_F.toString()).append(")")
					.append(",iYearDebitAMT_F=iYearDebitAMT_F+(").append(DebitAMT_F.toString()).append(")")
					.append(",iYearCreditAMT_F=iYearCreditAMT_F+(").append(CreditAMT_F.toString()).append("),ctimestamp='")
					.append(ctimeStamp).append("'")
					.append(" where iYear=").append(year).append(" and iMonth=").append(month)
					.append(" and cAcctGUID='").append(kemuguid).append("' and cCurGUID='").append(currencyguid)
					.append("'");
					esobatch.add(new Eso(up.toString(),null));
				}
				// 判断本级科目是不是根
				if (iLevel != 1) {
					String kemucurencyid = GlVoucherWriteUtils.getCurrencyId(parentid);
					if (!kemucurencyid.equals("")) {
						if (!currencyguid.equals(kemucurencyid)) {
							Map mapgl = dbService.queryFirstRow("gl_voucher_write_sql.crate",new Object[] { kemucurencyid });
							if (mapgl != null && !mapgl.isEmpty()) {
								String cOperator = (String) mapgl.get("cOperator");
								BigDecimal icurrate = (BigDecimal) mapgl.get("iCurRate");
								if (cOperator.equals("*")) {
									if (DebitAMT.compareTo(bigzero) != 0 && icurrate.compareTo(bigzero) != 0) {
										DebitAMT_F = DebitAMT.divide(icurrate, scale, BigDecimal.ROUND_HALF_UP);
									}
									if (CreditAMT.compareTo(bigzero) != 0 && icurrate.compareTo(bigzero) != 0) {
										CreditAMT_F = CreditAMT.divide(icurrate, scale, BigDecimal.ROUND_HALF_UP);
									}
								} else if (cOperator.equals("/")) {
									if (DebitAMT.compareTo(bigzero) != 0) {
										DebitAMT_F = DebitAMT.multiply(icurrate).setScale(scale, BigDecimal.ROUND_HALF_UP);
									}
									if (CreditAMT.compareTo(bigzero) != 0) {
										CreditAMT_F = CreditAMT.multiply(icurrate).setScale(scale, BigDecimal.ROUND_HALF_UP);
									}
								}
							}
						}
					} else {
						DebitAMT_F = DebitAMT;
						CreditAMT_F = CreditAMT;
					}
					if (kemucurencyid.equals("")) {
						currencyguid = GlVoucherWriteUtils.getCurrency();
					} else {
						currencyguid = kemucurencyid;
					}
					// No unit is tracked here, so the parent is reached without any quantity
					// reset.
					kemuguid = parentid;
					mapkemu = dbService.queryFirstRow("gl_voucher_write_sql.kemu",new Object[] { kemuguid });
					if (mapkemu != null && !mapkemu.isEmpty()) {
						parentid = (String) mapkemu.get("cParentID");
					}
				}
				up.delete(0, up.length());
			}
			try {
				// Runs the collected statements; a failure is printed and becomes ex017.
				dbService.executeAllEso(esobatch);
			} catch (Exception e) {
				e.printStackTrace();
				throw new CodeException("ex017", new String[0]);
			}

		}
	}

	/**
	 * Returns "" for null or for the text "null" in any case after trimming; anything else comes
	 * back as its untrimmed toString.
	 */
	private String IsNull(Object object) {
		if (object == null) {
			return "";
		} else if (object.toString().trim().equalsIgnoreCase("null")) {
			return "";
		} else {
			return object.toString();
		}
	}

	/**
	 * Returns "0.00" for null, for "null", for exactly "0" and for "0E-8", which is how a zero
	 * BigDecimal with scale 8 prints. Any other text, such as "12.50", passes through unchanged to
	 * the BigDecimal constructor.
	 */
	private String Isull(Object object) {
		if (object == null) {
			return "0.00";
		} else if (object.toString().trim().equalsIgnoreCase("null")) {
			return "0.00";
		} else if (object.toString().equalsIgnoreCase("0")) {
			return "0.00";
		} else if (object.toString().equalsIgnoreCase("0E-8")) {
			return "0.00";
		} else {
			return object.toString();
		}
	}
}
