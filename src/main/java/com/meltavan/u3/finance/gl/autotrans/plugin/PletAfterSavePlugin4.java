/*
 * Revalues the selected foreign-currency accounts for one year.month period and turns each
 * exchange difference into a pair of voucher lines: one on the revalued account and one on the
 * gain/loss account named in the form's setup. doSubmitAction validates the setup, saves the
 * transfer template, checks the period's vouchers, then computes each difference from period
 * activity plus opening balance at the adjustment rate, per account or per combination of
 * auxiliary dimensions. isYe repeats that arithmetic only to confirm that some difference exists,
 * the getAcctInit and getAssitInit* helpers supply opening balances, and genLine1/genLine1a turn
 * amounts into lines. The finished voucher is stored in the session and a new tab is opened to
 * import it, and in detail mode a grid of per-account figures is also pushed to the form.
 */
package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.util.CsUtil;
import com.meltavan.platform.util.SessUtil;
import com.meltavan.platform.util.StringUtil;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.model.Voucher;
import com.meltavan.u3.finance.gl.autotrans.model.VoucherLine;
import com.meltavan.u3.finance.gl.autotrans.util.AcctUtil;
import com.meltavan.u3.finance.gl.autotrans.util.Constants;
import com.meltavan.u3.gl.pz.manager.PzManager;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plugin run both when the form opens and on submit. For one period it revalues foreign-currency
 * accounts at the adjustment rate and saves the transfer template. It then builds a voucher that
 * posts each difference against the exchange gain and loss account.
 *
 * Balance check used by the auto-transfer plugin: decides whether an account still carries a
 * non-zero exchange difference for a given year and month, with or without auxiliary breakdown.
 */
public class PletAfterSavePlugin4 extends AutoTranSqlPlugin implements SubmitListener, FormCreateListener {
	// 精度设置
	private int scale = 2;
	/**
	 * Key/value settings parsed from the plugin's "consist" attribute by setValue. doSubmitAction
	 * reads iTranfType, cRemark, cPeriodRange, iRowNo and cSummary from it when it saves the
	 * template. If that attribute was never set the map is still null when the template is saved,
	 * and those reads throw NullPointerException.
	 */
	private Map<String, String> consist = null;
	private int value = 0;

	/**
	 * Database service bean looked up once per plugin instance. It runs the hand-built SQL.
	 * Queries loaded through getSql go through the inherited getDm() instead.
	 */
	private DbSvr dbSvr = (DbSvr) Context.getBean("dbsvr");

	/**
	 * Every configured attribute is passed to the superclass first. Only the one named "consist",
	 * in any letter case, is also parsed into the consist map. A later call with that name
	 * replaces the whole map.
	 */
	@Override
	public void setValue(String name, String value) {
		super.setValue(name, value);
		if ("consist".equalsIgnoreCase(name)) {
			consist = CsUtil.buildAttributeMap(value);
		}
	}

	/**
	 * Opening the form runs the complete revaluation, exactly as a submit does. That includes
	 * saving the template, writing list statuses and forwarding a voucher.
	 */
	public void onFormCreate(AbstractForm form, DataMsgBus msgBus) {
		doSubmitAction(form, msgBus);
	}

	/**
	 * Runs in fixed stages, and any stage can stop with a message. It resolves the gain/loss
	 * account, collects the checked accounts, enforces matching auxiliary items, saves the
	 * template, checks the period's vouchers and computes lines per account. It then confirms that
	 * some difference exists, merges the gain/loss lines and forwards the voucher. The template
	 * and list-status writes come before the permission, rate and difference checks, so a later
	 * stop still leaves those rows saved.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {

		// Template header query with no parameters. An empty result chooses insert over update
		// when the template is saved. The same query is run again afterwards to supply the
		// voucher's remark, voucher type and summary.
		String checkTrantype = getSql(0);
		// Per-account lookup returning "dir", "curid" and "curname" for one account GUID. Only the
		// sign of "dir" is used: above zero picks the debit-side formulas, anything else the
		// credit side.
		String yeNoAssitSql = getSql(1);
		// Update bound with a status value and an account GUID. It is applied to list rows that
		// the form flagged as updated.
		String listSql = getSql(9);

		// Captured once at the start, so the last-run time written to the transfer header is when
		// this action began, not when the voucher was finished.
		Timestamp nowtime = new Timestamp(System.currentTimeMillis());
		StringBuffer strBuffer_update = new StringBuffer();

		// The period is expected as year and month separated by a dot. A value without a dot makes
		// sp[1] throw ArrayIndexOutOfBoundsException, and a non-numeric part makes Integer.valueOf
		// throw NumberFormatException.
		String yearMonth = bus.getString("yearmonth");
		String[] sp = yearMonth.split("\\.");
		Integer year = Integer.valueOf(sp[0]);
		Integer month = Integer.valueOf(sp[1]);

		// pletDetail "1" switches to detail mode. Accounts then come from the saved template line
		// instead of the form list, most period queries leave out vouchers with iTranType 102, and
		// the result grid is filled. Any other value, including a missing one, means normal mode.
		String pletDetail = IsNull(bus.getString("pldetail"));
		String ck = null;
		if (pletDetail.equals("1")) {
			// In detail mode the include-unposted flag comes from the saved template line for
			// transfer type 60. When that lookup returns null, the form's check_plet value is used
			// instead. After this block ck is never null, because IsNull turns a missing value
			// into "".
			ck = dbSvr.getStringResult("select cDefine1 from GL_TransferVoucherLine where iStatus=1 and iTranfType=60",
					new Object[0]);
		}
		if (ck == null)
			ck = IsNull(bus.getString("check_plet"));

		// 汇兑损益明细表格数据
		List gridRows = new ArrayList();
		// 辅助核算明细，key值为科目及辅助核算维度
		Map cdignoreMap = new HashMap();
		String formCode = IsNull(bus.getString("code"));
		// Looks up the form's setup by its code. "pletacct" holds the gain/loss account GUID, and
		// a non-blank "curguid" means that account carries a currency. A null or empty result
		// skips the whole body and ends at the "account does not exist" message.
		Map maxOrMinValue = getDm().queryForMap(getSql(12), new String[] { formCode });
		if (maxOrMinValue != null && !maxOrMinValue.isEmpty()) {
			// uuid is the gain/loss account. It receives every counterpart line, is the subject of
			// the auxiliary checks, and decides how lines are merged at the end.
			String uuid = IsNull((String) maxOrMinValue.get("pletacct"));

			// A gain/loss account that carries a currency is refused before anything has been
			// written.
			if (!IsNull((String) maxOrMinValue.get("curguid")).equals("")) {
				AcctUtil.sendMessageByAction(bus, "汇兑损益科目不能是外币科目！");
				return;
			}

			StringBuffer tranType01 = new StringBuffer("'");
			StringBuffer fuzhuKey = new StringBuffer();
			// Currency decimal places used only for the grid figures, with 2 when the preference
			// is unset. Voucher amounts are rounded with the scale field instead.
			int xiaoShu = Integer.parseInt((Prefer.get("GL_Param_CurrDecLen") != null ? Prefer.get("GL_Param_CurrDecLen") : "2"));
			int xiaoShu1 = Integer.parseInt((Prefer.get("GL_Param_QtyDecLen") != null ? Prefer.get("GL_Param_QtyDecLen") : "2"));
			int xiaoShu2 = Integer.parseInt((Prefer.get("GL_Param_PriceDecLen") != null ? Prefer.get("GL_Param_PriceDecLen") : "2"));
			String acctGUIDs;
			List list2;
			if (pletDetail.equals("1")) {
				// Detail mode takes a comma-separated GUID string from the template line, or from
				// the form when the template value is blank. An empty result stops the run here,
				// before the template is saved.
				acctGUIDs = getAcctGUIDs(dbSvr, bus);
				if (acctGUIDs.equals("")) {
					AcctUtil.sendMessageByAction(bus, "调汇外币科目不存在！");
					return;
				}
				// Each GUID becomes its own bind parameter, so "A,B,C" gives three values and
				// placeholders(3) gives "in (?,?,?)".
				String[] values = acctGUIDs.split(",");
				for (String acctValue : values) {
					tranType01.append(acctValue).append("','");
				}

				StringBuffer strBuffer_pa = new StringBuffer();
				// Keeps only active leaf accounts with an active currency whose account type is
				// not the off-balance-sheet type. Every returned row is marked checked '1', so all
				// of them are revalued. Rows are ordered by account code, which fixes the order of
				// the voucher lines.
				strBuffer_pa.append(" SELECT a.iContact,a.iAcctItem,a.cGUID id,a.cCode code,a.cName name, b.cName type,  '1' as checked,c.iProLo FROM GL_Account a , GL_Currency b,gl_accounttype c where a.cCurGUID=b.cGUID and a.iStatus=1 and b.iStatus=1 and a.iLeaf=1 and a.cAcctTypeGUID=c.cGUID ")
						.append(" and a.cGUID in (").append(placeholders(values.length))
						.append(") and c.cName!='表外科目' order by a.cCode");

				list2 = dbSvr.getListResult(strBuffer_pa.toString(), values);
			} else {
				// Normal mode uses the rows of the form's list widget. The ids of rows with
				// checked "1" are joined with commas and the trailing comma is dropped: with A and
				// C checked out of A, B, C, acctGUIDs becomes "A,C". With nothing checked it
				// becomes "".
				list2 = (List) bus.getValue("list");
				StringBuffer lastValueStr = new StringBuffer();
				for (Map map_value : (List<Map>) list2) {
					if (map_value.get("checked").equals("1")) {
						lastValueStr.append(map_value.get("id")).append(",");
					}
				}
				acctGUIDs = lastValueStr.length() > 0 ? lastValueStr.deleteCharAt(lastValueStr.length() - 1).toString() : "";
			}

			getDm().queryForMap(yeNoAssitSql, new Object[] { uuid });
			// getSql(11) returns the auxiliary item list of one account as plain strings. It is
			// used just below to compare the gain/loss account with every checked account.
			String str_ = getSql(11);

			// 损益科目参加辅助核算时，调汇科目的辅助核算项目须与其一致
			if (dbSvr.isHasResult(getSql(17), new Object[] { uuid })) {
				// This check runs only when getSql(17) returns a row for the gain/loss account.
				// The code treats such a row as "the account uses auxiliary accounting", and the
				// same test later chooses the calculation branch and the merge mode. An empty item
				// list for the gain/loss account stops the run.
				List listHide = getDm().queryForList(str_, new Object[] { uuid }, String.class);
				if (listHide.isEmpty()) {
					AcctUtil.sendMessageByAction(bus, "科目参加辅助核算但没有设置辅助核算项目，请先设置辅助核算项目！");
					return;
				}
				for (Map map_ge : (List<Map>) list2) {
					if (map_ge.get("checked").equals("1")) {
						String id = (String) map_ge.get("id");
						// List.equals compares element by element in order. A checked account with
						// the same items returned in a different order, or with one item more or
						// fewer, stops the run.
						if (!listHide.equals(getDm().queryForList(str_, new Object[] { id }, String.class))) {
							AcctUtil.sendMessageByAction(bus, "借贷方科目辅助核算项目不匹配，不允许对应结转！");
							return;
						}
					}
				}
			}
			String perType = bus.getString("vouchtype");
			// 生成对应结转主表/从表
			if (getDm().queryForMap(checkTrantype, new Object[0]).isEmpty()) {
				// On the first run there is no header row yet, so a header and one line are
				// inserted. Both keys come from SimpleKey, and the header key is passed again to
				// the line insert. On later runs both rows are updated with the same values
				// instead.
				String guid = SimpleKey.getInstance().genKey();
				String guid1 = SimpleKey.getInstance().genKey();
				getDm().insert(getSql(13),
						new Object[] { guid, consist.get("iTranfType"), consist.get("cRemark"), consist.get("cPeriodRange"), consist.get("iRowNo"), perType });
				// The line row stores the row number, transfer type, voucher type, remark,
				// gain/loss account, summary, the joined account GUIDs and the ck value, in that
				// bind order.
				getDm().insert(getSql(14), new Object[] { guid1, guid, consist.get("iRowNo"), consist.get("iTranfType"), perType, consist.get("cRemark"), uuid,
						consist.get("cSummary"), acctGUIDs, ck });
			} else {
				// These updates bind only the new values and no row key.
				getDm().update(getSql(15), new Object[] { consist.get("iTranfType"), consist.get("cRemark"), consist.get("cPeriodRange"),
						consist.get("iRowNo"), perType });
				getDm().update(getSql(16),
						new Object[] { consist.get("iRowNo"), consist.get("iTranfType"), perType, consist.get("cRemark"), uuid, consist.get("cSummary"), acctGUIDs, ck });
			}

			// sb_insert_acct starts with a single quote and grows only for checked accounts. It
			// serves only as a "was anything checked" test through the length check and the
			// lone-quote check below. checkedAccts holds the same GUIDs as bind values.
			StringBuffer sb_insert_acct = new StringBuffer("'");
			List<String> checkedAccts = new ArrayList<String>();
			StringBuffer auxiliary = new StringBuffer();
			StringBuffer sb = new StringBuffer();

			if (list2 != null && list2.size() > 0) {
				for (Map map1 : (List<Map>) list2) {
					String guid = IsNull((String) map1.get("id"));
					// A row flagged updated "1" saves its current checked value through listSql
					// whether it is checked or not, so unchecking an account is stored too. Rows
					// with a blank id are skipped.
					if (IsNull(map1.get("updated")).equals("1")) {
						String iStatus = IsNull((String) map1.get("checked"));
						if (!guid.equals("")) {
							getDm().update(listSql, new Object[] { iStatus, guid });
						}
					}
					if (IsNull(map1.get("checked")).equals("1")) {
						sb_insert_acct.append(guid).append("','");
						checkedAccts.add(guid);
						// An account with iContact or iAcctItem equal to "1" goes into the
						// auxiliary group. That group is used only to fetch dimension display
						// names for the grid. The calculation branch is chosen later by the
						// getSql(17) test.
						String isContact = IsNull(map1.get("iContact"));
						String isAcctItem = IsNull(map1.get("iAcctItem"));
						if (!isContact.equals("1") && !isAcctItem.equals("1")) {
							sb.append(guid).append(",");
						} else {
							auxiliary.append(guid).append(",");
						}
					}
				}
			}

			// sb表示不启用辅助核算的科目
			// auxiliary表示启用辅助核算的科目
			String tranType = "";
			String acctGUID1 = "";
			// The length is greater than 1 once at least one GUID follows the leading quote.
			// tranType then gets one placeholder per checked account for the voucher scan.
			if (sb_insert_acct.length() > 1) {
				tranType = placeholders(checkedAccts.size());
			}
			if (auxiliary.length() > 1) {
				// Drops the trailing comma, so "A,C," becomes "A,C".
				acctGUID1 = auxiliary.toString().substring(0, auxiliary.length() - 1);
			}

			// 所有启用辅助核算科目的辅助核算明细
			if (auxiliary.length() > 1) {
				// Fetches display details for each auxiliary combination of those accounts in the
				// period. The grid looks them up with a key made of the account GUID followed by
				// all the dimension GUIDs. Boolean.valueOf is true only for "true" in any case.
				cdignoreMap = AcctUtil.getFuzhuDetail(dbSvr, acctGUID1, year + "", month + "", Boolean.valueOf(ck));
			}
			// With nothing checked the run stops here. The template save and the list status
			// updates above have already been written.
			if (sb_insert_acct.toString().trim().equals("'")) {
				AcctUtil.sendMessageByAction(bus, "没有需要调汇结转的科目数据！");
				return;
			}

			// hui1 and res_inGaiYi hold the local and foreign net amounts of whichever row was
			// computed last. They are declared once and shared by every account in the loop.
			BigDecimal zero = new BigDecimal(0);
			BigDecimal hui1 = new BigDecimal(0);
			BigDecimal res_inGaiYi = new BigDecimal(0);
			// Collects "voucherId:lineId" pairs of period voucher lines on the checked accounts.
			// They become the source references of the generated voucher.
			StringBuffer voucherIds = new StringBuffer();
			String p_guid = "";

			// 本期涉及调汇科目的凭证
			StringBuffer vouSql = new StringBuffer();
			// When ck is "true", unposted vouchers of the period are included. Otherwise only
			// vouchers with a posting date count. The same split on ck recurs in the activity
			// queries of the account loop.
			if (ck.equals("true")) {
				vouSql.append("select b.cvouguid voucherId,b.cguid voucherlineId, a.cCode vouCode, vouType.cCode vouTypeCode from gl_voucher a, gl_voucherline b,gl_account d,gl_vouchertype vouType where a.istatus=1 and a.cVouTypeGUID=vouType.cGUID and b.cacctguid=d.cguid and a.cguid=b.cvouguid  and b.cacctguid in (")
						.append(tranType).append(") and a.iyear=").append(year).append(" and a.imonth=").append(month);
			} else {
				vouSql.append("select b.cvouguid voucherId,b.cguid voucherlineId, a.cCode vouCode, vouType.cCode vouTypeCode from gl_voucher a, gl_voucherline b,gl_account d,gl_vouchertype vouType where a.istatus=1 and a.cVouTypeGUID=vouType.cGUID and b.cacctguid=d.cguid and a.cguid=b.cvouguid and a.dpostdate is not null and b.cacctguid in (")
						.append(tranType).append(") and a.iyear=").append(year).append(" and a.imonth=").append(month);
			}
			// Each checked account GUID is bound to one placeholder of the IN list. The year and
			// month are written into the SQL text as numbers.
			List vouList = getDm().queryForList(vouSql.toString(), checkedAccts.toArray());
			StringBuffer noRightVous = new StringBuffer();
			// Gets the voucher GUIDs that PzManager returns for the current user and period, and
			// keeps only their cguid column for the membership test below.
			List userPzGuids = AcctUtil.extractListMap(dbSvr.getListResult(new PzManager()
					.getAllPzGUIDSbyUserGUID(SecurityService.getId(), year.toString(), month.toString()),
					new Object[0]), "cguid");
			if (vouList != null && vouList.size() > 0) {
				for (Map vou : (List<Map>) vouList) {
					String vouId = (String) vou.get("voucherId");
					// Each voucher whose id is in that user list is recorded as "typeCode-code".
					// The comma-wrapped search keeps entries unique without partial hits. With
					// "BA-1," already listed, checking "A-1" searches ",BA-1," for ",A-1,", finds
					// nothing, and so adds A-1.
					if (userPzGuids != null && userPzGuids.contains(vouId)) {
						StringBuffer vouNo = new StringBuffer();
						vouNo.append(vou.get("vouTypeCode")).append("-").append(vou.get("vouCode"));
						if (("," + noRightVous).indexOf("," + vouNo + ",") == -1) {
							noRightVous.append(vou.get("vouTypeCode")).append("-").append(vou.get("vouCode")).append(",");
						}
					}
					String vouLineId = (String) vou.get("voucherLineId");
					// Every row returned by the scan adds its pair, whether or not the voucher was
					// recorded above.
					voucherIds.append(vouId).append(":").append(vouLineId).append(",");
				}
			}
			// If any voucher was recorded, the run stops and names all of them, comma-separated,
			// with the trailing comma removed.
			if (noRightVous.length() > 0) {
				AcctUtil.sendMessageByAction(bus,
						"您没有凭证" + noRightVous.deleteCharAt(noRightVous.length() - 1) + "的权限，不允许对应结转");
				return;
			}

			// The header query is run again so that a header inserted above in this same run is
			// seen. If it still returns nothing, no voucher is built and the method returns
			// without a message.
			Map headerMap = getDm().queryForMap(checkTrantype, new Object[0]);
			if (headerMap != null && !headerMap.isEmpty()) {
				Voucher voucher = new Voucher();

				voucher.getHeader().setAffix("0");
				voucher.getHeader().setCashier("");
				// Entered by the current user, written as id^name.
				voucher.getHeader().setEnter(SecurityService.getId() + "^" + SecurityService.getName());
				voucher.getHeader().setRemark((String) headerMap.get("remark"));
				voucher.getHeader().setType((String) headerMap.get("vouchtype"));
				// Trantype "102" is the value that the period queries test with iTranType<>102 or
				// iTranType=102. Those queries can therefore leave out or take in vouchers of this
				// transfer type from earlier runs.
				voucher.getHeader().setTrantype("102");
				if (voucherIds.length() > 0) {
					// Joins the collected pairs without the trailing comma, for example
					// "v1:l1,v1:l2". With no period lines the reference stays "".
					p_guid = voucherIds.toString().substring(0, voucherIds.length() - 1);
				}
				voucher.getHeader().setGenTranfVoucher(p_guid);
				voucher.getConfig().setCurcheck("0");

				// The voucher's own line list. Lines are appended in account order, and for each
				// account the revalued-account line comes before its gain/loss line.
				ArrayList<VoucherLine> lines = voucher.getBody().getVoucherLines();
				ArrayList<VoucherLine> newLines = new ArrayList<VoucherLine>();
				// 凭证分录的顺序
				int lineNo = 0;
				// Count the accounts for which isYe found a non-zero difference, one counter per
				// calculation branch. yeNoAssit counts accounts with no auxiliary on either side,
				// yeYesAssit counts accounts where only the revalued account is auxiliary, and
				// yeYesAssitNotHide counts accounts whose gain/loss account is auxiliary. Together
				// they decide the "no gain or loss" messages after the loop.
				int yeNoAssit = 0;
				int yeYesAssitNotHide = 0;
				int yeYesAssit = 0;
				// po_1 是期初，mapList 是本期凭证，list_gather 是两者合并后的结果
				List<Map> po_1 = new ArrayList<Map>();
				// In the auxiliary branches po_1 holds revalued opening rows, mapList holds
				// revalued period rows and list_gather holds their merge. They are declared
				// outside the loop, so every auxiliary branch resets them after each account.
				List<Map> mapList = new ArrayList<Map>();
				List<Map> list_gather = new ArrayList<Map>();
				// Reused for every non-auxiliary account. Its three keys are overwritten before
				// each use, so no value carries over.
				Map amtMap = new HashMap();
				StringBuffer hoh = new StringBuffer("'");
				// Checked account GUIDs, later bound to the unposted-voucher and account-line
				// checks.
				List<String> hohAccts = new ArrayList<String>();
				// An edition code of "g", in any case, selects queries and matching that include
				// three extra dimensions: CRevenueGUID, CFuntionOutGUID and CEcomomicOutGUID.
				String editionCode = EditionService.getCode();
				if (list2 != null && list2.size() > 0) {
					for (Map in : (List<Map>) list2) {
						// Checked rows are processed in list order. A missing per-account lookup
						// or a zero rate stops the whole run, and lines built for earlier accounts
						// are dropped with it.
						if (in.get("checked").equals("1")) {
							String acctGuid = (String) in.get("id");
							hoh.append(acctGuid).append("','");
							hohAccts.add(acctGuid);
							Map queryForMap = getDm().queryForMap(yeNoAssitSql, new Object[] { acctGuid });
							if (queryForMap != null && queryForMap.size() > 0) {
								// dir is converted through its string form. Afterwards only its
								// sign is compared.
								BigDecimal b = new BigDecimal((Number) queryForMap.get("dir") + "");
								String cur1 = (String) queryForMap.get("curid");
								String cName = IsNull((String) queryForMap.get("curname"));
								// prolo is passed to genLine1 as its isbalance argument. When it
								// is "1", a non-positive difference stays on the account's own
								// side as a negative amount instead of switching sides.
								String prolo = IsNull(in.get("iProLo"));
								// The currency's "oper" value picks the conversion: "*" multiplies
								// the foreign amount by the rate, and any other value divides by
								// it.
								String cOper = IsNull((String) getCurr(cur1).get("oper"));
								// 调整汇率
								BigDecimal se_hui = getAdjustRate(cur1, year.toString(), month.toString());
								// 该外币汇率为0，则进行提示并终止流程
								if (se_hui.compareTo(zero) == 0) {
									// A zero rate means getAdjustRate found no usable rate for the
									// currency and period. The run stops with a message naming the
									// period and currency, before any division by zero can happen.
									AcctUtil.sendMessageByAction(bus, "请先设\"" + yearMonth + "\"期间币种为\"" + cName + "\"的调整汇率！");
									return;
								}
								// Branches first on the gain/loss account and then on the revalued
								// account. There are three cases: neither is auxiliary, only the
								// revalued account is auxiliary, or the gain/loss account is
								// auxiliary, in which case the revalued account was already
								// required to match its items.
								if (!dbSvr.isHasResult(getSql(17), new Object[] { uuid })) {
									// The getSql(17) test is repeated for every account and again
									// after the loop. It is not cached.
									if (!dbSvr.isHasResult(getSql(17), new Object[] { acctGuid })) {
										// 损益科目与调汇科目均不参加辅助核算
										BigDecimal quedingCa1 = zero;
										// quedingCa1 receives debit-side differences and quedingCa
										// receives credit-side ones. Each account starts both at
										// zero.
										BigDecimal quedingCa = zero;
										// The result only adds to the counter used after the loop.
										// It does not change the amounts built here.
										if (isYe(acctGuid, year.toString(), month.toString(), b, se_hui, cOper, false, editionCode, pletDetail)) {
											yeNoAssit++;
										}
										StringBuffer str_abc = new StringBuffer();
										// Choice of period query. With ck "true", detail mode uses
										// all active vouchers except iTranType 102, and normal
										// mode uses all active vouchers. With ck not "true",
										// detail mode uses posted vouchers except 102, and normal
										// mode uses posted vouchers plus any 102 voucher.
										if (ck.equals("true")) {
											if (pletDetail.equals("1")) {
												str_abc.append("select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F  from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where d.cguid=?")
														.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid   ")
														.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
														.append(year).append(" and iMonth=").append(month)
														.append("  and istatus=1 and iTranType<>102) group by  d.cguid ");
											} else {
												// 包含对应结转凭证
												str_abc.append("select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F  from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where d.cguid=?")
														.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid   ")
														.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
														.append(year).append(" and iMonth=").append(month)
														.append("  and istatus=1 ) group by  d.cguid ");
											}
										} else if (pletDetail.equals("1")) {
											str_abc.append("select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F  from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where d.cguid=?")
													.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid   ")
													.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
													.append(year).append(" and iMonth=").append(month)
													.append(" and (dPostDate is not null) and istatus=1 and iTranType<>102) group by  d.cguid ");
										} else {
											str_abc.append("select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F  from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where d.cguid=?")
													.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid   ")
													.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
													.append(year).append(" and iMonth=").append(month)
													.append(" and ((dPostDate is not null) or (iTranType=102)) and istatus=1 ) group by  d.cguid ");
										}
										// Returns one row of summed local and foreign debits and
										// credits for this account in the period. Any sum that
										// comes back null is treated as zero.
										Map monMap = getDm().queryForMap(str_abc.toString(), new Object[] { acctGuid });
										BigDecimal debt = (BigDecimal) monMap.get("iDebitAMT") != null
												? (BigDecimal) monMap.get("iDebitAMT") : zero;
										BigDecimal credit = (BigDecimal) monMap.get("iCreditAMT") != null
												? (BigDecimal) monMap.get("iCreditAMT") : zero;
										BigDecimal debt_TaiF = (BigDecimal) monMap.get("iDebitAMT_F") != null
												? (BigDecimal) monMap.get("iDebitAMT_F") : zero;
										BigDecimal credit_TaiF = (BigDecimal) monMap.get("iCreditAMT_F") != null
												? (BigDecimal) monMap.get("iCreditAMT_F") : zero;
										// Debit-direction example with "*": local debits 700,
										// credits 0, foreign debits 100 and rate 7.2 give 100 ×
										// 7.2 = 720.00, minus 700, so quedingCa1 = 20.00. With any
										// other operator the foreign amount is first divided by
										// the rate and rounded to scale, then the local net is
										// subtracted.
										if (b.compareTo(zero) > 0) {
											hui1 = debt.subtract(credit);
											res_inGaiYi = debt_TaiF.subtract(credit_TaiF);
											if (cOper.equals("*")) {
												quedingCa1 = res_inGaiYi.multiply(se_hui).setScale(scale, BigDecimal.ROUND_HALF_UP)
														.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
											} else {
												quedingCa1 = res_inGaiYi.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP).subtract(hui1)
														.setScale(scale, BigDecimal.ROUND_HALF_UP);
											}
										}
										// Credit-direction accounts mirror this, using credits
										// minus debits and writing to quedingCa. A direction of 0
										// fits neither test, so period activity adds nothing for
										// it.
										if (b.compareTo(zero) < 0) {
											hui1 = credit.subtract(debt);
											res_inGaiYi = credit_TaiF.subtract(debt_TaiF);
											if (cOper.equals("*")) {
												quedingCa = res_inGaiYi.multiply(se_hui).setScale(scale, BigDecimal.ROUND_HALF_UP)
														.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
											} else {
												quedingCa = res_inGaiYi.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP).subtract(hui1)
														.setScale(scale, BigDecimal.ROUND_HALF_UP);
											}
										}
										// 加上期初
										Map acctInit = getAcctInit(year.toString(), month.toString(), acctGuid);
										// Opening amounts from GL_AccountBook are revalued the
										// same way and added. Continuing the example, a foreign
										// opening of 50 at 7.2 gives 360.00, minus a local opening
										// of 355, which adds 5 and makes quedingCa1 25. The
										// returned map is read without a null check.
										BigDecimal initAmt = (BigDecimal) acctInit.get("iInitAMT") != null
												? (BigDecimal) acctInit.get("iInitAMT") : zero;
										BigDecimal initAmtF = (BigDecimal) acctInit.get("iInitAMT_F") != null
												? (BigDecimal) acctInit.get("iInitAMT_F") : zero;
										// The else branches cover every direction that is not
										// positive, including 0, so the opening difference then
										// lands in quedingCa.
										if (b.compareTo(zero) > 0) {
											if (cOper.equals("*")) {
												quedingCa1 = quedingCa1.add(initAmtF.multiply(se_hui)
														.setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(initAmt).setScale(scale, BigDecimal.ROUND_HALF_UP));
											} else {
												quedingCa1 = quedingCa1.add(initAmtF.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP)
														.subtract(initAmt));
											}
										} else if (cOper.equals("*")) {
											quedingCa = quedingCa.add(initAmtF.multiply(se_hui).setScale(scale, BigDecimal.ROUND_HALF_UP)
													.subtract(initAmt).setScale(scale, BigDecimal.ROUND_HALF_UP));
										} else {
											quedingCa = quedingCa.add(initAmtF.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP)
													.subtract(initAmt));
										}
										// amtMap carries the two differences into genLine1 and
										// genLine1a under the keys those methods read.
										amtMap.put("cAcctGUID", acctGuid);
										amtMap.put("iDebitAMT", quedingCa1);
										amtMap.put("iCreditAMT", quedingCa);
										if (amtMap.isEmpty()) {
											continue;
										}
										// Lines are made only when some difference is not zero.
										// genLine1 makes the revalued account's line with its
										// prolo setting, then genLine1a makes the gain/loss line.
										// Both lines get the revalued account's currency and the
										// adjustment rate.
										if (quedingCa1.compareTo(zero) != 0 || quedingCa.compareTo(zero) != 0) {
											VoucherLine line = genLine1(acctGuid, amtMap, se_hui, queryForMap, headerMap, prolo);
											VoucherLine line1 = genLine1a(uuid, amtMap, se_hui, queryForMap, headerMap);
											if (line != null) {
												lineNo++;
												line.setId(String.valueOf(lineNo));
												lines.add(line);
												value++;
											}
											if (line1 != null) {
												lineNo++;
												line1.setId(String.valueOf(lineNo));
												lines.add(line1);
												value++;
											}
											// Grid row for a non-auxiliary account. It is
											// collected in every mode but shown only in detail
											// mode.
											Map map_ = new HashMap();
											map_.put("cFCode", IsNull(in.get("code")));
											map_.put("cFName", IsNull(in.get("name")));
											map_.put("cAdjustRate", se_hui);
											// Continuing the example, cFAmt is the foreign total
											// 100 + 50 = 150 and cAmt is the local total 700 + 355
											// = 1055. cAdjustAmt is 150 × 7.2 = 1080.00, and
											// cDiffAmt below is 1080 − 700 − 355 = 25.00. All of
											// them are rounded to the currency decimals.
											map_.put("cFAmt", new BigDecimal(res_inGaiYi.add(initAmtF) + "").setScale(xiaoShu, BigDecimal.ROUND_HALF_UP));
											map_.put("cAmt", new BigDecimal(hui1.add(initAmt) + "").setScale(xiaoShu, BigDecimal.ROUND_HALF_UP));
											BigDecimal cAdjustAmt;
											if (cOper.equals("*")) {
												cAdjustAmt = res_inGaiYi.add(initAmtF).multiply(se_hui).setScale(xiaoShu, BigDecimal.ROUND_HALF_UP);
											} else {
												cAdjustAmt = res_inGaiYi.add(initAmtF).divide(se_hui, xiaoShu, BigDecimal.ROUND_HALF_UP);
											}
											map_.put("cAdjustAmt", cAdjustAmt);
											// cDiffAmt is rebuilt from the string form of
											// cAdjustAmt and rounded twice to the same decimals,
											// so the second rounding leaves it unchanged.
											String cDiffAmt = new BigDecimal(Isull(map_.get("cAdjustAmt")))
													.subtract(hui1).subtract(initAmt).setScale(xiaoShu, BigDecimal.ROUND_HALF_UP) + "";
											map_.put("cDiffAmt", new BigDecimal(cDiffAmt).setScale(xiaoShu, BigDecimal.ROUND_HALF_UP));
											gridRows.add(map_);
										}
									} else {
										// 损益科目不参加辅助核算，调汇科目参加辅助核算
										if (isYe(acctGuid, year.toString(), month.toString(), b, se_hui, cOper, true, editionCode, pletDetail)) {
											yeYesAssit++;
										}
										StringBuffer str_abc_T = new StringBuffer();
										BigDecimal quedingCa1 = zero;
										BigDecimal quedingCa = zero;
										List<Map> monList_2;
										// For a debit-direction account, getAssitInit puts the
										// opening amount on the debit side and the literal '0' on
										// the credit side. getAssitInit1 does the reverse for
										// every other direction. The formula below therefore sees
										// opening minus zero on the side it uses.
										if (b.compareTo(zero) > 0) {
											if (IsNull(editionCode).toLowerCase().equals("g")) {
												monList_2 = getAssitInitG(year.toString(), month.toString(), acctGuid);
											} else {
												monList_2 = getAssitInit(year.toString(), month.toString(), acctGuid);
											}
										} else if (IsNull(editionCode).toLowerCase().equals("g")) {
											monList_2 = getAssitInit1G(year.toString(), month.toString(), acctGuid);
										} else {
											monList_2 = getAssitInit1(year.toString(), month.toString(), acctGuid);
										}
										// monList_2 是期初
										if (monList_2 != null && monList_2.size() > 0) {
											// Each opening row is revalued with the same formula
											// as the plain branch. The row map is overwritten with
											// the two differences and also keeps monAndinit and
											// monfAndinitf, the local and foreign amounts that
											// later feed the grid.
											for (Map map : monList_2) {
												BigDecimal gaiYiJ = new BigDecimal(Isull(map.get("iDebitAMT")));
												BigDecimal gaiYi_j = new BigDecimal(Isull(map.get("iCreditAMT")));
												BigDecimal gaiYiF = new BigDecimal(Isull(map.get("iDebitAMT_F")));
												BigDecimal gaiYi_f = new BigDecimal(Isull(map.get("iCreditAMT_F")));
												if (b.compareTo(zero) > 0) {
													hui1 = gaiYiJ.subtract(gaiYi_j);
													res_inGaiYi = gaiYiF.subtract(gaiYi_f);
													if (cOper.equals("*")) {
														quedingCa1 = res_inGaiYi.multiply(se_hui).setScale(scale, BigDecimal.ROUND_HALF_UP)
																.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
													} else {
														quedingCa1 = res_inGaiYi.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP)
																.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
													}
												}
												if (b.compareTo(zero) < 0) {
													hui1 = gaiYi_j.subtract(gaiYiJ);
													res_inGaiYi = gaiYi_f.subtract(gaiYiF);
													if (cOper.equals("*")) {
														quedingCa = res_inGaiYi.multiply(se_hui).setScale(scale, BigDecimal.ROUND_HALF_UP)
																.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
													} else {
														quedingCa = res_inGaiYi.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP)
																.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
													}
												}
												map.put("iDebitAMT", quedingCa1);
												map.put("iCreditAMT", quedingCa);
												map.put("monAndinit", hui1);
												map.put("monfAndinitf", res_inGaiYi);
												po_1.add(map);
											}
										}
										// Period activity grouped by every dimension column. The
										// "g" form adds the three extra columns, and the ck and
										// detail filters follow the plain branch except in one
										// case: with ck not "true" in detail mode there is no 102
										// exclusion.
										if (IsNull(editionCode).toLowerCase().equals("g")) {
											if (ck.equals("true")) {
												if (pletDetail.equals("1")) {
													str_abc_T.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
															.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
															.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
															.append(year).append(" and iMonth=").append(month)
															.append("   and istatus=1  and iTranType<>102) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID ");
												} else {
													// 包含对应结转凭证
													str_abc_T.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
															.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
															.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
															.append(year).append(" and iMonth=").append(month)
															.append("   and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID ");
												}
											} else if (pletDetail.equals("1")) {
												str_abc_T.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
														.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  ")
														.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
														.append(year).append(" and iMonth=").append(month)
														.append("  and (dPostDate is not null)  and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID");
											} else {
												str_abc_T.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
														.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  ")
														.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
														.append(year).append(" and iMonth=").append(month)
														.append("  and ((dPostDate is not null) or (iTranType=102))  and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID");
											}
										} else if (ck.equals("true")) {
											if (pletDetail.equals("1")) {
												str_abc_T.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
														.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
														.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
														.append(year).append(" and iMonth=").append(month)
														.append("   and istatus=1 and iTranType<>102) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
											} else {
												// 包含对应结转凭证
												str_abc_T.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
														.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
														.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
														.append(year).append(" and iMonth=").append(month)
														.append("   and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
											}
										} else if (pletDetail.equals("1")) {
											str_abc_T.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
													.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  ")
													.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
													.append(year).append(" and iMonth=").append(month)
													.append("  and (dPostDate is not null)  and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
										} else {
											str_abc_T.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
													.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  ")
													.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
													.append(year).append(" and iMonth=").append(month)
													.append("  and ((dPostDate is not null) or (iTranType=102))  and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
										}
										// Each grouped row is revalued the same way and collected
										// in mapList. quedingCa1 and quedingCa are not reset
										// between rows, but only the side that matches the
										// account's direction is ever written.
										List query_acct = getDm().queryForList(str_abc_T.toString(), new Object[] { acctGuid });
										if (query_acct != null && query_acct.size() > 0) {
											for (Map map1 : (List<Map>) query_acct) {
												BigDecimal debt = (BigDecimal) map1.get("iDebitAMT") != null
														? (BigDecimal) map1.get("iDebitAMT") : zero;
												BigDecimal credit = (BigDecimal) map1.get("iCreditAMT") != null
														? (BigDecimal) map1.get("iCreditAMT") : zero;
												BigDecimal debt_TaiF = (BigDecimal) map1.get("iDebitAMT_F") != null
														? (BigDecimal) map1.get("iDebitAMT_F") : zero;
												BigDecimal credit_TaiF = (BigDecimal) map1.get("iCreditAMT_F") != null
														? (BigDecimal) map1.get("iCreditAMT_F") : zero;
												if (b.compareTo(zero) > 0) {
													hui1 = debt.subtract(credit);
													res_inGaiYi = debt_TaiF.subtract(credit_TaiF);
													if (cOper.equals("*")) {
														quedingCa1 = res_inGaiYi.multiply(se_hui).setScale(scale, BigDecimal.ROUND_HALF_UP)
																.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
													} else {
														quedingCa1 = res_inGaiYi.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP)
																.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
													}
												}
												if (b.compareTo(zero) < 0) {
													hui1 = credit.subtract(debt);
													res_inGaiYi = credit_TaiF.subtract(debt_TaiF);
													if (cOper.equals("*")) {
														quedingCa = res_inGaiYi.multiply(se_hui).setScale(scale, BigDecimal.ROUND_HALF_UP)
																.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
													} else {
														quedingCa = res_inGaiYi.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP)
																.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
													}
												}
												// 获取同一科目的不同辅助核算维度凭证
												map1.put("iDebitAMT", quedingCa1);
												map1.put("iCreditAMT", quedingCa);
												map1.put("monAndinit", hui1);
												map1.put("monfAndinitf", res_inGaiYi);
												mapList.add(map1);
											}
										}
										// 融合期初与本期凭证
										Set mergedInit = new HashSet();
										// Merge step, taken only when both lists have rows. A
										// period row takes in every opening row whose dimension
										// GUIDs all match, with IsNull making null and "null"
										// equal to "". Its differences and both totals become
										// sums: period difference 20 with opening difference 5 for
										// the same customer gives one row with 25.
										if (mapList != null && mapList.size() > 0 && po_1 != null && po_1.size() > 0) {
											// The "g" edition compares all 19 dimensions. Other
											// editions compare the 16 dimensions they share.
											if (IsNull(editionCode).toLowerCase().equals("g")) {
												for (Map row : mapList) {
													for (Map init : po_1) {
														if (IsNull(row.get("auxiliary_cCustGUID")).equals(IsNull((String) init.get("auxiliary_cCustGUID")))
																&& IsNull(row.get("auxiliary_cDeptGUID")).equals(IsNull((String) init.get("auxiliary_cDeptGUID")))
																&& IsNull(row.get("auxiliary_cEmpGUID")).equals(IsNull((String) init.get("auxiliary_cEmpGUID")))
																&& IsNull(row.get("auxiliary_cSupGUID")).equals(IsNull((String) init.get("auxiliary_cSupGUID")))
																&& IsNull(row.get("auxiliary_cAccItemGUID1")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID1")))
																&& IsNull(row.get("auxiliary_cAccItemGUID2")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID2")))
																&& IsNull(row.get("auxiliary_cAccItemGUID3")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID3")))
																&& IsNull(row.get("auxiliary_cAccItemGUID4")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID4")))
																&& IsNull(row.get("auxiliary_cAccItemGUID5")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID5")))
																&& IsNull(row.get("auxiliary_cAccItemGUID6")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID6")))
																&& IsNull(row.get("auxiliary_cAccItemGUID7")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID7")))
																&& IsNull(row.get("auxiliary_cAccItemGUID8")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID8")))
																&& IsNull(row.get("auxiliary_cAccItemGUID9")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID9")))
																&& IsNull(row.get("auxiliary_cAccItemGUID10")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID10")))
																&& IsNull(row.get("auxiliary_cMateGUID")).equals(IsNull((String) init.get("auxiliary_cMateGUID")))
																&& IsNull(row.get("auxiliary_cStorGUID")).equals(IsNull((String) init.get("auxiliary_cStorGUID")))
																&& IsNull(row.get("auxiliary_CRevenueGUID")).equals(IsNull((String) init.get("auxiliary_CRevenueGUID")))
																&& IsNull(row.get("auxiliary_CFuntionOutGUID")).equals(IsNull((String) init.get("auxiliary_CFuntionOutGUID")))
																&& IsNull(row.get("auxiliary_CEcomomicOutGUID")).equals(IsNull((String) init.get("auxiliary_CEcomomicOutGUID")))) {
															BigDecimal debt = (BigDecimal) row.get("iDebitAMT") != null
																	? (BigDecimal) row.get("iDebitAMT") : zero;
															BigDecimal credit = (BigDecimal) row.get("iCreditAMT") != null
																	? (BigDecimal) row.get("iCreditAMT") : zero;
															// Opening amounts are read through Isull, so an
															// absent value counts as zero.
															BigDecimal initDebt = new BigDecimal(Isull(init.get("iDebitAMT")));
															BigDecimal initCredit = new BigDecimal(Isull(init.get("iCreditAMT")));
															row.put("iDebitAMT", debt.add(initDebt));
															row.put("iCreditAMT", credit.add(initCredit));
															BigDecimal monAndinit = new BigDecimal(Isull(row.get("monAndinit")))
																	.add(new BigDecimal(Isull(init.get("monAndinit"))));
															BigDecimal monfAndinitf = new BigDecimal(Isull(row.get("monfAndinitf")))
																	.add(new BigDecimal(Isull(init.get("monfAndinitf"))));
															row.put("monAndinit", monAndinit);
															row.put("monfAndinitf", monfAndinitf);
															mergedInit.add(init);
														}
													}
													// Each period row is kept once, whether or not it
													// matched an opening row.
													list_gather.add(row);
												}
											} else {
												for (Map row : mapList) {
													for (Map init : po_1) {
														if (IsNull(row.get("auxiliary_cCustGUID")).equals(IsNull((String) init.get("auxiliary_cCustGUID")))
																&& IsNull(row.get("auxiliary_cDeptGUID")).equals(IsNull((String) init.get("auxiliary_cDeptGUID")))
																&& IsNull(row.get("auxiliary_cEmpGUID")).equals(IsNull((String) init.get("auxiliary_cEmpGUID")))
																&& IsNull(row.get("auxiliary_cSupGUID")).equals(IsNull((String) init.get("auxiliary_cSupGUID")))
																&& IsNull(row.get("auxiliary_cAccItemGUID1")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID1")))
																&& IsNull(row.get("auxiliary_cAccItemGUID2")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID2")))
																&& IsNull(row.get("auxiliary_cAccItemGUID3")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID3")))
																&& IsNull(row.get("auxiliary_cAccItemGUID4")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID4")))
																&& IsNull(row.get("auxiliary_cAccItemGUID5")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID5")))
																&& IsNull(row.get("auxiliary_cAccItemGUID6")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID6")))
																&& IsNull(row.get("auxiliary_cAccItemGUID7")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID7")))
																&& IsNull(row.get("auxiliary_cAccItemGUID8")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID8")))
																&& IsNull(row.get("auxiliary_cAccItemGUID9")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID9")))
																&& IsNull(row.get("auxiliary_cAccItemGUID10")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID10")))
																&& IsNull(row.get("auxiliary_cMateGUID")).equals(IsNull((String) init.get("auxiliary_cMateGUID")))
																&& IsNull(row.get("auxiliary_cStorGUID")).equals(IsNull((String) init.get("auxiliary_cStorGUID")))) {
															BigDecimal debt = (BigDecimal) row.get("iDebitAMT") != null
																	? (BigDecimal) row.get("iDebitAMT") : zero;
															BigDecimal credit = (BigDecimal) row.get("iCreditAMT") != null
																	? (BigDecimal) row.get("iCreditAMT") : zero;
															BigDecimal initDebt = new BigDecimal(Isull(init.get("iDebitAMT")));
															BigDecimal initCredit = new BigDecimal(Isull(init.get("iCreditAMT")));
															row.put("iDebitAMT", debt.add(initDebt));
															row.put("iCreditAMT", credit.add(initCredit));
															BigDecimal monAndinit = new BigDecimal(Isull(row.get("monAndinit")))
																	.add(new BigDecimal(Isull(init.get("monAndinit"))));
															BigDecimal monfAndinitf = new BigDecimal(Isull(row.get("monfAndinitf")))
																	.add(new BigDecimal(Isull(init.get("monfAndinitf"))));
															row.put("monAndinit", monAndinit);
															row.put("monfAndinitf", monfAndinitf);
															mergedInit.add(init);
														}
													}
													list_gather.add(row);
												}
											}
											// 未与凭证合并的期初
											for (Map init : po_1) {
												// The add call returns false for opening rows
												// already recorded as merged. Only opening rows with
												// no matching period row are appended.
												if (mergedInit.add(init)) {
													list_gather.add(init);
												}
											}
										} else {
											// When either list is empty, the other one is used as
											// it is. When both are empty, list_gather ends up as
											// the empty mapList and the account produces no lines.
											if (mapList.size() == 0) {
												list_gather = po_1;
											}
											if (po_1.size() == 0) {
												list_gather = mapList;
											}
										}
										for (Map map_5 : list_gather) {
											BigDecimal debt = new BigDecimal(Isull(map_5.get("iDebitAMT")));
											BigDecimal credit = new BigDecimal(Isull(map_5.get("iCreditAMT")));
											// Combinations whose two differences are both zero
											// produce neither lines nor a grid row.
											if (debt.compareTo(zero) == 0 && credit.compareTo(zero) == 0 || map_5.isEmpty()) {
												continue;
											}
											VoucherLine line = genLine1(acctGuid, map_5, se_hui, queryForMap, headerMap, prolo);
											VoucherLine line1 = genLine1a(uuid, map_5, se_hui, queryForMap, headerMap);
											if (line != null) {
												lineNo++;
												line.setId(String.valueOf(lineNo));
												// Only the revalued account's line carries the
												// combination's dimension values. In this branch the
												// gain/loss line gets none, because that account has
												// no auxiliary accounting.
												line.addAccItems(map_5);
												lines.add(line);
												value++;
											}
											if (line1 != null) {
												lineNo++;
												line1.setId(String.valueOf(lineNo));
												lines.add(line1);
												value++;
											}
											Map map_ = new HashMap();
											map_.put("cFCode", IsNull(in.get("code")));
											map_.put("cFName", IsNull(in.get("name")));
											map_.put("cAdjustRate", se_hui);
											// Grid amounts come from the merged totals. cFAmt is
											// the foreign amount and cAmt the local amount, and
											// cDiffAmt below is cAdjustAmt minus cAmt.
											map_.put("cFAmt", new BigDecimal(Isull(map_5.get("monfAndinitf"))).setScale(xiaoShu, BigDecimal.ROUND_HALF_UP));
											map_.put("cAmt", new BigDecimal(Isull(map_5.get("monAndinit"))).setScale(xiaoShu, BigDecimal.ROUND_HALF_UP));
											BigDecimal cAdjustAmt;
											if (cOper.equals("*")) {
												cAdjustAmt = new BigDecimal(Isull(map_5.get("monfAndinitf"))).multiply(se_hui)
														.setScale(xiaoShu, BigDecimal.ROUND_HALF_UP);
											} else {
												cAdjustAmt = new BigDecimal(Isull(map_5.get("monfAndinitf"))).divide(se_hui, xiaoShu, BigDecimal.ROUND_HALF_UP);
											}
											map_.put("cAdjustAmt", cAdjustAmt);
											String cDiffAmt = new BigDecimal(Isull(map_.get("cAdjustAmt")))
													.subtract(new BigDecimal(Isull(map_5.get("monAndinit")))).setScale(xiaoShu, BigDecimal.ROUND_HALF_UP) + "";
											map_.put("cDiffAmt", new BigDecimal(cDiffAmt).setScale(xiaoShu, BigDecimal.ROUND_HALF_UP));
											// The lookup key is the account GUID followed by all
											// 19 dimension values, with absent ones as "". It must
											// match the keys that getFuzhuDetail returned. When
											// nothing matches, the three display fields are set to
											// "".
											fuzhuKey.delete(0, fuzhuKey.length());
											fuzhuKey.append(acctGuid).append(IsNull(map_5.get("auxiliary_cCustGUID")))
													.append(IsNull(map_5.get("auxiliary_cDeptGUID")))
													.append(IsNull(map_5.get("auxiliary_cEmpGUID")))
													.append(IsNull(map_5.get("auxiliary_cSupGUID")))
													.append(IsNull(map_5.get("auxiliary_cAccItemGUID1")))
													.append(IsNull(map_5.get("auxiliary_cAccItemGUID2")))
													.append(IsNull(map_5.get("auxiliary_cAccItemGUID3")))
													.append(IsNull(map_5.get("auxiliary_cAccItemGUID4")))
													.append(IsNull(map_5.get("auxiliary_cAccItemGUID5")))
													.append(IsNull(map_5.get("auxiliary_cAccItemGUID6")))
													.append(IsNull(map_5.get("auxiliary_cAccItemGUID7")))
													.append(IsNull(map_5.get("auxiliary_cAccItemGUID8")))
													.append(IsNull(map_5.get("auxiliary_cAccItemGUID9")))
													.append(IsNull(map_5.get("auxiliary_cAccItemGUID10")))
													.append(IsNull(map_5.get("auxiliary_cMateGUID")))
													.append(IsNull(map_5.get("auxiliary_cStorGUID")))
													.append(IsNull(map_5.get("auxiliary_CRevenueGUID")))
													.append(IsNull(map_5.get("auxiliary_CFuntionOutGUID")))
													.append(IsNull(map_5.get("auxiliary_CEcomomicOutGUID")));
											map_.put("cFuzhu", cdignoreMap.get(fuzhuKey.toString()) == null ? ""
													: ((Map) cdignoreMap.get(fuzhuKey.toString())).get("cFuzhu"));
											map_.put("cFuzhuCode", cdignoreMap.get(fuzhuKey.toString()) == null ? ""
													: ((Map) cdignoreMap.get(fuzhuKey.toString())).get("cFuzhuCode"));
											map_.put("cFuzhuName", cdignoreMap.get(fuzhuKey.toString()) == null ? ""
													: ((Map) cdignoreMap.get(fuzhuKey.toString())).get("cFuzhuName"));
											gridRows.add(map_);
										}
										// Resets the lists so one account's rows are not carried
										// into the next account's merge and lines.
										po_1 = new ArrayList<Map>();
										mapList = new ArrayList<Map>();
										list_gather = new ArrayList<Map>();
									}
								} else {
									// 损益科目参加辅助核算
									BigDecimal quedingCa1 = zero;
									// Gain/loss account with auxiliary items, which were already
									// checked to match every revalued account. The same
									// per-combination calculation is used, and the gain/loss line
									// also carries the dimensions.
									BigDecimal quedingCa = zero;
									// Counts towards yeYesAssitNotHide, the only counter checked
									// after the loop when the gain/loss account is auxiliary.
									if (isYe(acctGuid, year.toString(), month.toString(), b, se_hui, cOper, true, editionCode, pletDetail)) {
										yeYesAssitNotHide++;
									}
									StringBuffer str_abc = new StringBuffer();
									List<Map> monList_2;
									if (b.compareTo(zero) > 0) {
										if (IsNull(editionCode).toLowerCase().equals("g")) {
											monList_2 = getAssitInitG(year.toString(), month.toString(), acctGuid);
										} else {
											monList_2 = getAssitInit(year.toString(), month.toString(), acctGuid);
										}
									} else if (IsNull(editionCode).toLowerCase().equals("g")) {
										monList_2 = getAssitInit1G(year.toString(), month.toString(), acctGuid);
									} else {
										monList_2 = getAssitInit1(year.toString(), month.toString(), acctGuid);
									}
									// monList_2 是期初
									if (monList_2 != null && monList_2.size() > 0) {
										// Opening rows are revalued exactly as in the other
										// auxiliary branch and collected in po_1.
										for (Map map : monList_2) {
											BigDecimal gaiYiJ = new BigDecimal(Isull(map.get("iDebitAMT")));
											BigDecimal gaiYi_j = new BigDecimal(Isull(map.get("iCreditAMT")));
											BigDecimal gaiYiF = new BigDecimal(Isull(map.get("iDebitAMT_F")));
											BigDecimal gaiYi_f = new BigDecimal(Isull(map.get("iCreditAMT_F")));
											if (b.compareTo(zero) > 0) {
												hui1 = gaiYiJ.subtract(gaiYi_j);
												res_inGaiYi = gaiYiF.subtract(gaiYi_f);
												if (cOper.equals("*")) {
													quedingCa1 = res_inGaiYi.multiply(se_hui).setScale(scale, BigDecimal.ROUND_HALF_UP)
															.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
												} else {
													quedingCa1 = res_inGaiYi.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP).subtract(hui1)
															.setScale(scale, BigDecimal.ROUND_HALF_UP);
												}
											}
											if (b.compareTo(zero) < 0) {
												hui1 = gaiYi_j.subtract(gaiYiJ);
												res_inGaiYi = gaiYi_f.subtract(gaiYiF);
												if (cOper.equals("*")) {
													quedingCa = res_inGaiYi.multiply(se_hui).setScale(scale, BigDecimal.ROUND_HALF_UP)
															.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
												} else {
													quedingCa = res_inGaiYi.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP).subtract(hui1)
															.setScale(scale, BigDecimal.ROUND_HALF_UP);
												}
											}
											map.put("iDebitAMT", quedingCa1);
											map.put("iCreditAMT", quedingCa);
											map.put("monAndinit", hui1);
											map.put("monfAndinitf", res_inGaiYi);
											po_1.add(map);
										}
									}
									// Query choice for this branch. In the "g" edition and with ck
									// not "true", it follows the other auxiliary branch. In other
									// editions with ck "true", all active vouchers are used
									// whether or not detail mode is on, so iTranType 102 is never
									// left out there.
									if (IsNull(editionCode).toLowerCase().equals("g")) {
										if (ck.equals("true")) {
											if (pletDetail.equals("1")) {
												str_abc.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
														.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
														.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
														.append(year).append(" and iMonth=").append(month)
														.append("   and istatus=1 and iTranType<>102 ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID ");
											} else {
												// 包括对应结转凭证
												str_abc.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
														.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
														.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
														.append(year).append(" and iMonth=").append(month)
														.append("   and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID ");
											}
										} else if (pletDetail.equals("1")) {
											str_abc.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
													.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  ")
													.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
													.append(year).append(" and iMonth=").append(month)
													.append("  and (dPostDate is not null)  and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID");
										} else {
											str_abc.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
													.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  ")
													.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
													.append(year).append(" and iMonth=").append(month)
													.append("  and ((dPostDate is not null) or (iTranType=102))  and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID");
										}
									} else if (ck.equals("true")) {
										str_abc.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
												.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
												.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
												.append(year).append(" and iMonth=").append(month)
												.append("   and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
									} else if (pletDetail.equals("1")) {
										str_abc.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
												.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  ")
												.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
												.append(year).append(" and iMonth=").append(month)
												.append("  and (dPostDate is not null)  and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
									} else {
										str_abc.append("select d.cguid as cAcctGUID,b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=?")
												.append(" and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  ")
												.append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=")
												.append(year).append(" and iMonth=").append(month)
												.append("  and ((dPostDate is not null) or (iTranType=102))  and istatus=1  ) group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
									}
									// Period rows are revalued one combination at a time and
									// collected in mapList, ready for the merge.
									List query_acct = getDm().queryForList(str_abc.toString(), new Object[] { acctGuid });
									if (query_acct != null && query_acct.size() > 0) {
										for (Map map1 : (List<Map>) query_acct) {
											BigDecimal debt = (BigDecimal) map1.get("iDebitAMT") != null
													? (BigDecimal) map1.get("iDebitAMT") : zero;
											BigDecimal credit = (BigDecimal) map1.get("iCreditAMT") != null
													? (BigDecimal) map1.get("iCreditAMT") : zero;
											BigDecimal debt_TaiF = (BigDecimal) map1.get("iDebitAMT_F") != null
													? (BigDecimal) map1.get("iDebitAMT_F") : zero;
											BigDecimal credit_TaiF = (BigDecimal) map1.get("iCreditAMT_F") != null
													? (BigDecimal) map1.get("iCreditAMT_F") : zero;
											if (b.compareTo(zero) > 0) {
												hui1 = debt.subtract(credit);
												res_inGaiYi = debt_TaiF.subtract(credit_TaiF);
												if (cOper.equals("*")) {
													quedingCa1 = res_inGaiYi.multiply(se_hui).setScale(scale, BigDecimal.ROUND_HALF_UP)
															.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
												} else {
													quedingCa1 = res_inGaiYi.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP).subtract(hui1)
															.setScale(scale, BigDecimal.ROUND_HALF_UP);
												}
											}
											if (b.compareTo(zero) < 0) {
												hui1 = credit.subtract(debt);
												res_inGaiYi = credit_TaiF.subtract(debt_TaiF);
												if (cOper.equals("*")) {
													quedingCa = res_inGaiYi.multiply(se_hui).setScale(scale, BigDecimal.ROUND_HALF_UP)
															.subtract(hui1).setScale(scale, BigDecimal.ROUND_HALF_UP);
												} else {
													quedingCa = res_inGaiYi.divide(se_hui, scale, BigDecimal.ROUND_HALF_UP).subtract(hui1)
															.setScale(scale, BigDecimal.ROUND_HALF_UP);
												}
											}
											// 获取同一科目的不同辅助核算维度凭证
											map1.put("iDebitAMT", quedingCa1);
											map1.put("iCreditAMT", quedingCa);
											map1.put("monAndinit", hui1);
											map1.put("monfAndinitf", res_inGaiYi);
											mapList.add(map1);
										}
									}
									// 融合期初与本期凭证
									Set mergedInit = new HashSet();
									// Same merge as the other auxiliary branch. Matching rows are
									// summed, unmatched opening rows are appended once, and when
									// one list is empty the other is used on its own.
									if (mapList != null && mapList.size() > 0 && po_1 != null && po_1.size() > 0) {
										if (IsNull(editionCode).toLowerCase().equals("g")) {
											for (Map row : mapList) {
												for (Map init : po_1) {
													if (IsNull(row.get("auxiliary_cCustGUID")).equals(IsNull((String) init.get("auxiliary_cCustGUID")))
															&& IsNull(row.get("auxiliary_cDeptGUID")).equals(IsNull((String) init.get("auxiliary_cDeptGUID")))
															&& IsNull(row.get("auxiliary_cEmpGUID")).equals(IsNull((String) init.get("auxiliary_cEmpGUID")))
															&& IsNull(row.get("auxiliary_cSupGUID")).equals(IsNull((String) init.get("auxiliary_cSupGUID")))
															&& IsNull(row.get("auxiliary_cAccItemGUID1")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID1")))
															&& IsNull(row.get("auxiliary_cAccItemGUID2")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID2")))
															&& IsNull(row.get("auxiliary_cAccItemGUID3")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID3")))
															&& IsNull(row.get("auxiliary_cAccItemGUID4")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID4")))
															&& IsNull(row.get("auxiliary_cAccItemGUID5")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID5")))
															&& IsNull(row.get("auxiliary_cAccItemGUID6")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID6")))
															&& IsNull(row.get("auxiliary_cAccItemGUID7")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID7")))
															&& IsNull(row.get("auxiliary_cAccItemGUID8")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID8")))
															&& IsNull(row.get("auxiliary_cAccItemGUID9")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID9")))
															&& IsNull(row.get("auxiliary_cAccItemGUID10")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID10")))
															&& IsNull(row.get("auxiliary_cMateGUID")).equals(IsNull((String) init.get("auxiliary_cMateGUID")))
															&& IsNull(row.get("auxiliary_cStorGUID")).equals(IsNull((String) init.get("auxiliary_cStorGUID")))
															&& IsNull(row.get("auxiliary_CRevenueGUID")).equals(IsNull((String) init.get("auxiliary_CRevenueGUID")))
															&& IsNull(row.get("auxiliary_CFuntionOutGUID")).equals(IsNull((String) init.get("auxiliary_CFuntionOutGUID")))
															&& IsNull(row.get("auxiliary_CEcomomicOutGUID")).equals(IsNull((String) init.get("auxiliary_CEcomomicOutGUID")))) {
														BigDecimal debt = (BigDecimal) row.get("iDebitAMT") != null
																? (BigDecimal) row.get("iDebitAMT") : zero;
														BigDecimal credit = (BigDecimal) row.get("iCreditAMT") != null
																? (BigDecimal) row.get("iCreditAMT") : zero;
														BigDecimal initDebt = new BigDecimal(Isull(init.get("iDebitAMT")));
														BigDecimal initCredit = new BigDecimal(Isull(init.get("iCreditAMT")));
														row.put("iDebitAMT", debt.add(initDebt));
														row.put("iCreditAMT", credit.add(initCredit));
														BigDecimal monAndinit = new BigDecimal(Isull(row.get("monAndinit")))
																.add(new BigDecimal(Isull(init.get("monAndinit"))));
														BigDecimal monfAndinitf = new BigDecimal(Isull(row.get("monfAndinitf")))
																.add(new BigDecimal(Isull(init.get("monfAndinitf"))));
														row.put("monAndinit", monAndinit);
														row.put("monfAndinitf", monfAndinitf);
														mergedInit.add(init);
													}
												}
												list_gather.add(row);
											}
										} else {
											for (Map row : mapList) {
												for (Map init : po_1) {
													if (IsNull(row.get("auxiliary_cCustGUID")).equals(IsNull((String) init.get("auxiliary_cCustGUID")))
															&& IsNull(row.get("auxiliary_cDeptGUID")).equals(IsNull((String) init.get("auxiliary_cDeptGUID")))
															&& IsNull(row.get("auxiliary_cEmpGUID")).equals(IsNull((String) init.get("auxiliary_cEmpGUID")))
															&& IsNull(row.get("auxiliary_cSupGUID")).equals(IsNull((String) init.get("auxiliary_cSupGUID")))
															&& IsNull(row.get("auxiliary_cAccItemGUID1")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID1")))
															&& IsNull(row.get("auxiliary_cAccItemGUID2")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID2")))
															&& IsNull(row.get("auxiliary_cAccItemGUID3")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID3")))
															&& IsNull(row.get("auxiliary_cAccItemGUID4")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID4")))
															&& IsNull(row.get("auxiliary_cAccItemGUID5")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID5")))
															&& IsNull(row.get("auxiliary_cAccItemGUID6")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID6")))
															&& IsNull(row.get("auxiliary_cAccItemGUID7")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID7")))
															&& IsNull(row.get("auxiliary_cAccItemGUID8")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID8")))
															&& IsNull(row.get("auxiliary_cAccItemGUID9")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID9")))
															&& IsNull(row.get("auxiliary_cAccItemGUID10")).equals(IsNull((String) init.get("auxiliary_cAccItemGUID10")))
															&& IsNull(row.get("auxiliary_cMateGUID")).equals(IsNull((String) init.get("auxiliary_cMateGUID")))
															&& IsNull(row.get("auxiliary_cStorGUID")).equals(IsNull((String) init.get("auxiliary_cStorGUID")))) {
														BigDecimal debt = (BigDecimal) row.get("iDebitAMT") != null
																? (BigDecimal) row.get("iDebitAMT") : zero;
														BigDecimal credit = (BigDecimal) row.get("iCreditAMT") != null
																? (BigDecimal) row.get("iCreditAMT") : zero;
														BigDecimal initDebt = new BigDecimal(Isull(init.get("iDebitAMT")));
														BigDecimal initCredit = new BigDecimal(Isull(init.get("iCreditAMT")));
														row.put("iDebitAMT", debt.add(initDebt));
														row.put("iCreditAMT", credit.add(initCredit));
														BigDecimal monAndinit = new BigDecimal(Isull(row.get("monAndinit")))
																.add(new BigDecimal(Isull(init.get("monAndinit"))));
														BigDecimal monfAndinitf = new BigDecimal(Isull(row.get("monfAndinitf")))
																.add(new BigDecimal(Isull(init.get("monfAndinitf"))));
														row.put("monAndinit", monAndinit);
														row.put("monfAndinitf", monfAndinitf);
														mergedInit.add(init);
													}
												}
												list_gather.add(row);
											}
										}
										// 未与凭证合并的期初
										for (Map init : po_1) {
											if (mergedInit.add(init)) {
												list_gather.add(init);
											}
										}
									} else {
										if (mapList.size() == 0) {
											list_gather = po_1;
										}
										if (po_1.size() == 0) {
											list_gather = mapList;
										}
									}
									// Zero-difference combinations are skipped. Every other
									// combination adds two lines and one grid row.
									for (Map map_5 : list_gather) {
										BigDecimal debt = new BigDecimal(Isull(map_5.get("iDebitAMT")));
										BigDecimal credit = new BigDecimal(Isull(map_5.get("iCreditAMT")));
										if (debt.compareTo(zero) == 0 && credit.compareTo(zero) == 0 || map_5.isEmpty()) {
											continue;
										}
										VoucherLine line = genLine1(acctGuid, map_5, se_hui, queryForMap, headerMap, prolo);
										VoucherLine line1 = genLine1a(uuid, map_5, se_hui, queryForMap, headerMap);
										if (line != null) {
											lineNo++;
											line.setId(String.valueOf(lineNo));
											// Both lines carry the combination's dimensions,
											// because the gain/loss account has the same auxiliary
											// items. In the final merge each of these gain/loss
											// lines therefore stays separate.
											line.addAccItems(map_5);
											lines.add(line);
											value++;
										}
										if (line1 != null) {
											lineNo++;
											line1.setId(String.valueOf(lineNo));
											line1.addAccItems(map_5);
											lines.add(line1);
											value++;
										}
										Map map_ = new HashMap();
										map_.put("cFCode", IsNull(in.get("code")));
										map_.put("cFName", IsNull(in.get("name")));
										map_.put("cAdjustRate", se_hui);
										// Same grid row as in the other auxiliary branch,
										// including the display-name lookup by the 19-part key.
										map_.put("cFAmt", new BigDecimal(Isull(map_5.get("monfAndinitf"))).setScale(xiaoShu, BigDecimal.ROUND_HALF_UP));
										map_.put("cAmt", new BigDecimal(Isull(map_5.get("monAndinit"))).setScale(xiaoShu, BigDecimal.ROUND_HALF_UP));
										BigDecimal cAdjustAmt;
										if (cOper.equals("*")) {
											cAdjustAmt = new BigDecimal(Isull(map_5.get("monfAndinitf"))).multiply(se_hui)
													.setScale(xiaoShu, BigDecimal.ROUND_HALF_UP);
										} else {
											cAdjustAmt = new BigDecimal(Isull(map_5.get("monfAndinitf"))).divide(se_hui, xiaoShu, BigDecimal.ROUND_HALF_UP);
										}
										map_.put("cAdjustAmt", cAdjustAmt);
										String cDiffAmt = new BigDecimal(Isull(map_.get("cAdjustAmt")))
												.subtract(new BigDecimal(Isull(map_5.get("monAndinit")))).setScale(xiaoShu, BigDecimal.ROUND_HALF_UP) + "";
										map_.put("cDiffAmt", new BigDecimal(cDiffAmt).setScale(xiaoShu, BigDecimal.ROUND_HALF_UP));
										fuzhuKey.delete(0, fuzhuKey.length());
										fuzhuKey.append(acctGuid).append(IsNull(map_5.get("auxiliary_cCustGUID")))
												.append(IsNull(map_5.get("auxiliary_cDeptGUID")))
												.append(IsNull(map_5.get("auxiliary_cEmpGUID")))
												.append(IsNull(map_5.get("auxiliary_cSupGUID")))
												.append(IsNull(map_5.get("auxiliary_cAccItemGUID1")))
												.append(IsNull(map_5.get("auxiliary_cAccItemGUID2")))
												.append(IsNull(map_5.get("auxiliary_cAccItemGUID3")))
												.append(IsNull(map_5.get("auxiliary_cAccItemGUID4")))
												.append(IsNull(map_5.get("auxiliary_cAccItemGUID5")))
												.append(IsNull(map_5.get("auxiliary_cAccItemGUID6")))
												.append(IsNull(map_5.get("auxiliary_cAccItemGUID7")))
												.append(IsNull(map_5.get("auxiliary_cAccItemGUID8")))
												.append(IsNull(map_5.get("auxiliary_cAccItemGUID9")))
												.append(IsNull(map_5.get("auxiliary_cAccItemGUID10")))
												.append(IsNull(map_5.get("auxiliary_cMateGUID")))
												.append(IsNull(map_5.get("auxiliary_cStorGUID")))
												.append(IsNull(map_5.get("auxiliary_CRevenueGUID")))
												.append(IsNull(map_5.get("auxiliary_CFuntionOutGUID")))
												.append(IsNull(map_5.get("auxiliary_CEcomomicOutGUID")));
										map_.put("cFuzhu", cdignoreMap.get(fuzhuKey.toString()) == null ? ""
												: ((Map) cdignoreMap.get(fuzhuKey.toString())).get("cFuzhu"));
										map_.put("cFuzhuCode", cdignoreMap.get(fuzhuKey.toString()) == null ? ""
												: ((Map) cdignoreMap.get(fuzhuKey.toString())).get("cFuzhuCode"));
										map_.put("cFuzhuName", cdignoreMap.get(fuzhuKey.toString()) == null ? ""
												: ((Map) cdignoreMap.get(fuzhuKey.toString())).get("cFuzhuName"));
										gridRows.add(map_);
									}
									// Same per-account reset as the other auxiliary branch.
									po_1 = new ArrayList<Map>();
									mapList = new ArrayList<Map>();
									list_gather = new ArrayList<Map>();
								}
							} else {
								// The per-account lookup returned nothing for this checked
								// account. The run stops, no voucher is forwarded, and lines
								// already built are discarded.
								AcctUtil.sendMessageByAction(bus, "没有需要调汇结转的科目数据！");
								return;
							}
						}
					}
				}

				StringBuffer unpostSql = new StringBuffer();
				StringBuffer acctLineSql = new StringBuffer();
				// No lines at all means no account had a difference in any branch.
				if (lines.size() == 0) {
					AcctUtil.sendMessageByAction(bus, "未发生汇兑损益！");
					return;
				}
				// Second check, using the isYe counters. With a non-auxiliary gain/loss account
				// and ck "true", yeNoAssit or yeYesAssit must be greater than zero.
				if (!dbSvr.isHasResult(getSql(17), new Object[] { uuid })) {
					if (ck.equals("true")) {
						if (yeNoAssit == 0 && yeYesAssit == 0) {
							AcctUtil.sendMessageByAction(bus, "未发生汇兑损益！");
							return;
						}
					} else {
						// With ck not "true", the result depends on unposted period vouchers for
						// the checked accounts. If there are some and none of these accounts has
						// gl_accountline rows, only yeNoAssit counts. In every other case either
						// counter is enough.
						unpostSql.append("select a.cguid from gl_voucher a ,gl_voucherline b,gl_account c   where  a.cguid=b.cVouGUID and b.cAcctGUID=c.cguid and a.iyear=")
								.append(year).append(" and a.imonth=").append(month)
								.append(" and a.dPostDate is  null and a.istatus=1").append(" and c.cguid in (")
								.append(placeholders(hohAccts.size())).append(")");
						if (dbSvr.isHasResult(unpostSql.toString(), hohAccts.toArray())) {
							acctLineSql.append("select a.cguid from gl_account a,gl_accountline b where a.cguid=b.cacctguid  and  a.istatus=1 and a.cguid in (")
									.append(placeholders(hohAccts.size())).append(")");
							if (!dbSvr.isHasResult(acctLineSql.toString(), hohAccts.toArray())) {
								if (yeNoAssit == 0) {
									AcctUtil.sendMessageByAction(bus, "未发生汇兑损益！");
									return;
								}
							} else if (yeNoAssit == 0 && yeYesAssit == 0) {
								AcctUtil.sendMessageByAction(bus, "未发生汇兑损益！");
								return;
							}
						} else if (yeNoAssit == 0 && yeYesAssit == 0) {
							AcctUtil.sendMessageByAction(bus, "未发生汇兑损益！");
							return;
						}
					}
				} else if (yeYesAssitNotHide == 0) {
					// With an auxiliary gain/loss account, only yeYesAssitNotHide counts.
					AcctUtil.sendMessageByAction(bus, "未发生汇兑损益！");
					return;
				}

				// Stamps the start time on transfer headers of type 60. The timestamp is written
				// into the SQL text as a quoted literal.
				strBuffer_update.append("update GL_TransferVoucher set dlastdate='").append(nowtime).append("' where itranftype=60");
				DbSvr dbsvr = (DbSvr) Context.getBean("dbsvr");
				dbsvr.update(strBuffer_update.toString(), new Object[0]);

				// p renumbers the final lines from 1 in output order, replacing the numbers set
				// with lineNo.
				int p = 0;
				String summary = (String) headerMap.get("summary");
				BigDecimal netAmtDebit = new BigDecimal(0);
				BigDecimal netAmtCredit = new BigDecimal(0);

				// Value from the named query "finance_gl_autotrans.28" for the gain/loss account.
				// Below, only the strings "-1" and "1" change behaviour. IsNull turns a null
				// result into "".
				String direction = IsNull(dbsvr.queryForString("finance_gl_autotrans.28", new Object[] { uuid }));
				if (lines != null && lines.size() > 0) {
					for (VoucherLine gl_line : lines) {
						// Lines on other accounts keep their order and are renumbered. Lines on
						// the gain/loss account are handled by merge mode.
						if (IsNull(gl_line.getAcct()).equals(uuid)) {
							// With an auxiliary gain/loss account, each line stays separate but is
							// moved to one side and negated. With "-1", a non-zero debit of 20
							// becomes a credit of -20. With any other value, a non-zero credit of
							// 20 becomes a debit of -20.
							if (dbsvr.isHasResult(getSql(17), new Object[] { uuid })) {
								gl_line.setId(++p + "");
								BigDecimal endX = new BigDecimal(gl_line.getDebitMon());
								BigDecimal endY = new BigDecimal(gl_line.getCreditMon());
								if (direction.equals("-1")) {
									if (endX.compareTo(zero) != 0) {
										gl_line.setCreditMon(endX.negate() + "");
										gl_line.setDebitMon("0");
									}
								} else if (endY.compareTo(zero) != 0) {
									gl_line.setDebitMon(endY.negate() + "");
									gl_line.setCreditMon("0");
								}
								newLines.add(gl_line);
							} else {
								// 损益科目不参加辅助核算时汇总为一条分录
								netAmtDebit = netAmtDebit.add(new BigDecimal(gl_line.getDebitMon())).setScale(scale, BigDecimal.ROUND_HALF_UP);
								netAmtCredit = netAmtCredit.add(new BigDecimal(gl_line.getCreditMon())).setScale(scale, BigDecimal.ROUND_HALF_UP);
							}
						} else {
							gl_line.setId(++p + "");
							newLines.add(gl_line);
						}
					}

					// For example, gain/loss debits of 20 and 5 give 25. That becomes a credit of
					// -25 when the direction is "-1", and a debit of 25 otherwise. These merged
					// lines carry no currency or rate.
					if (netAmtDebit.compareTo(zero) != 0) {
						VoucherLine gl_line = new VoucherLine();
						gl_line.setId(++p + "");
						gl_line.setAcct(uuid);
						gl_line.setSummary(summary);
						if (direction.equals("-1")) {
							gl_line.setCreditMon(netAmtDebit.negate() + "");
						} else {
							gl_line.setDebitMon(netAmtDebit + "");
						}
						newLines.add(gl_line);
					}
					// Net credits are treated the same way with the opposite test. Direction "1"
					// turns them into a negated debit, and any other value keeps them as a credit.
					if (netAmtCredit.compareTo(zero) != 0) {
						VoucherLine gl_line = new VoucherLine();
						gl_line.setId(++p + "");
						gl_line.setAcct(uuid);
						gl_line.setSummary(summary);
						if (direction.equals("1")) {
							gl_line.setDebitMon(netAmtCredit.negate() + "");
						} else {
							gl_line.setCreditMon(netAmtCredit + "");
						}
						newLines.add(gl_line);
					}
				}

				// Replaces the generated lines with the merged, renumbered list before the voucher
				// is serialised.
				voucher.getBody().setVoucherLines(newLines);

				// Detail mode always shows the grid, and forwards the voucher only when
				// pldetailGen is "1". Normal mode always forwards the voucher and never shows the
				// grid.
				if (pletDetail.equals("1")) {
					String pll = IsNull(bus.getString("pldetailGen"));
					form.updateWidgetValue("grid", gridRows, bus);
					if (pll.equals("1")) {
						forwardVoucher(form, voucher);
					}
				} else {
					forwardVoucher(form, voucher);
				}
			}
			return;
		}
		AcctUtil.sendMessageByAction(bus, "汇兑损益科目不存在！");
	}

	/**
	 * Builds a comma-separated list of "?" marks: 3 gives "?,?,?" and 0 gives "". Every caller
	 * uses it only after at least one GUID is known, so no empty IN list is produced.
	 */
	private static String placeholders(int count) {
		StringBuffer marks = new StringBuffer();
		for (int i = 0; i < count; i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		return marks.toString();
	}

    /**
     * The saved template line's cDefine4 for transfer type 60 is preferred. A blank value falls
     * back to the form's cAcctGUID, passed through AcctUtil.IsNull. The caller splits the result
     * on commas.
     */
    private String getAcctGUIDs(DbSvr dbSvr, DataMsgBus dmb) {
        String sql = "select cDefine4 from GL_TransferVoucherLine where iStatus=1 and iTranfType=60";
        String acctGUIDs = dbSvr.getStringResult(sql, new Object[0]);
        if (StringUtil.isBlank(acctGUIDs)) {
            acctGUIDs = AcctUtil.IsNull(dmb.getString("cAcctGUID"));
        }
        return acctGUIDs;
    }

    /**
     * Wraps the voucher's toString between Constants.STR_HEAD and Constants.STR_TAIL and stores
     * the result in the session under "importPZXML". It then sends the page a command to open a
     * transfer-voucher tab in import mode and calls skipNextPlugin.
     */
    private void forwardVoucher(final AbstractForm form, final Voucher voucherModel) {

        SessUtil.setAttribute("importPZXML",
                Constants.STR_HEAD + voucherModel.toString() + Constants.STR_TAIL);

        JsCommand jsCommand = new JsCommand();
        jsCommand
                .addCommandSentence(
                        "top.mainUI.openNewTab({link:'gl/pz/pz.html?act=importXML',title:'转账凭证'})");
        form.sendCommand(jsCommand);
        this.skipNextPlugin();
    }

    /**
     * Builds a voucher line for the account on the side given by the direction in fMap.
     * A non-positive amount is kept on that side negated when isbalance is "1",
     * otherwise it is moved to the opposite side.
     */
    private VoucherLine genLine1(String cacctguid, Map amt, BigDecimal rate,
                                 Map fMap, Map jrdMap, String isbalance) {
        VoucherLine line = null;
        BigDecimal zero = new BigDecimal(0);

        // fMap is the revalued account's per-account lookup. In genLine1a as well, the side is
        // decided by that account's "dir", not by the gain/loss account's.
        BigDecimal dir = new BigDecimal((Number) fMap.get("dir") + "");// 方向

        String curId = (String) fMap.get("curid");
        BigDecimal debitMon = amt.get("iDebitAMT") != null ? (BigDecimal) amt
                .get("iDebitAMT") : zero;
        BigDecimal creditMon = amt.get("iCreditAMT") != null ? (BigDecimal) amt
                .get("iCreditAMT") : zero;

        // A debit-direction account reads iDebitAMT. Every other direction, including 0, reads
        // iCreditAMT.
        if (dir.compareTo(zero) > 0) {
            line = new VoucherLine();
            line.setAcct(cacctguid);
            line.setCurr(curId);
            line.setSummary((String) jrdMap.get("summary"));
            // Rates are written without trailing zeros: 7.2000 becomes "7.2".
            line.setRate(rate.stripTrailingZeros().toPlainString());
            // Both dates are the first ten characters of the login date's Timestamp string, which
            // is its year-month-day part.
            String today = new Timestamp(SecurityService.getLoginDate().getTime()).toString();
            if (today.length() != 0) {
                today = today.substring(0, 10);
            }
            line.setDocument_date(today);
            line.setAcctcheck_ywrq(today);
            // A positive difference stays on the account's side, so debit 20 is written as "20".
            // For zero or a negative value such as -20, isbalance "1" writes "-20" on the same
            // side, and any other value writes "20" on the opposite side. Amounts are rounded to
            // scale with trailing zeros stripped: 25.00 becomes "25".
            if (debitMon.signum() == 1) {
                line.setDebitMon(debitMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());
            } else {
                if (isbalance.equals("1")) {
                    line.setDebitMon(debitMon.abs().negate().setScale(scale, BigDecimal.ROUND_HALF_UP)
                            .stripTrailingZeros().toPlainString());

                } else {
                    line.setCreditMon(debitMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                            .stripTrailingZeros().toPlainString());
                }
            }


        } else {
            line = new VoucherLine();
            line.setAcct(cacctguid);
            line.setCurr(curId);
            line.setSummary((String) jrdMap.get("summary"));
            line.setRate(rate.stripTrailingZeros().toPlainString());
            String today = new Timestamp(SecurityService.getLoginDate().getTime()).toString();
            if (today.length() != 0) {
                today = today.substring(0, 10);
            }
            line.setDocument_date(today);
            line.setAcctcheck_ywrq(today);
            // Credit-side mirror: a positive credit difference stays as a credit, and a
            // non-positive one is either negated in place or moved to debit, depending on
            // isbalance.
            if (creditMon.signum() == 1) {
                line.setCreditMon(creditMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());

            } else {
                if (isbalance.equals("1")) {
                    line.setCreditMon(creditMon.abs().negate().setScale(scale, BigDecimal.ROUND_HALF_UP)
                            .stripTrailingZeros().toPlainString());

                } else {
                    line.setDebitMon(creditMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                            .stripTrailingZeros().toPlainString());
                }
            }

        }
        return line;
    }

    /**
     * Builds a voucher line for the account: a negative amount is put on the side given
     * by the direction in fMap, any other amount on the opposite side, both as absolute values.
     */
    private VoucherLine genLine1a(String cacctguid, Map amt, BigDecimal rate,
                                  Map fMap, Map jrdMap) {
        VoucherLine line = null;
        BigDecimal zero = new BigDecimal(0);

        BigDecimal dir = new BigDecimal((Number) fMap.get("dir") + "");// 方向

        String curId = (String) fMap.get("curid");
        BigDecimal debitMon = amt.get("iDebitAMT") != null ? (BigDecimal) amt
                .get("iDebitAMT") : zero;
        BigDecimal creditMon = amt.get("iCreditAMT") != null ? (BigDecimal) amt
                .get("iCreditAMT") : zero;

        // This is the counterpart to genLine1 for the gain/loss account. For a debit-direction
        // account, a difference of 20 gives credit "20" and -20 gives debit "20". Paired with
        // genLine1, the lines balance either way: 20 debit against 20 credit, or -20 debit against
        // 20 debit.
        if (dir.compareTo(zero) > 0) {
            line = new VoucherLine();
            line.setAcct(cacctguid);
            line.setCurr(curId);
            line.setSummary((String) jrdMap.get("summary"));
            line.setRate(rate.stripTrailingZeros().toPlainString());
            String today = new Timestamp(SecurityService.getLoginDate().getTime()).toString();
            if (today.length() != 0) {
                today = today.substring(0, 10);
            }
            line.setDocument_date(today);
            line.setAcctcheck_ywrq(today);
            if (debitMon.signum() == -1) {
                line.setDebitMon(debitMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());

            } else {

                line.setCreditMon(debitMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());

            }

        } else {
            line = new VoucherLine();
            line.setAcct(cacctguid);
            line.setCurr(curId);
            line.setSummary((String) jrdMap.get("summary"));
            line.setRate(rate.stripTrailingZeros().toPlainString());
            String today = new Timestamp(SecurityService.getLoginDate().getTime()).toString();
            if (today.length() != 0) {
                today = today.substring(0, 10);
            }
            line.setDocument_date(today);
            line.setAcctcheck_ywrq(today);

            // Credit-direction mirror: a negative credit difference goes to credit as its absolute
            // value, and anything else goes to debit.
            if (creditMon.signum() == -1) {

                line.setCreditMon(creditMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());

            } else {

                line.setDebitMon(creditMon.abs().setScale(scale, BigDecimal.ROUND_HALF_UP)
                        .stripTrailingZeros().toPlainString());
            }

        }
        return line;
    }

    /**
     * 获取相应币种
     *
     * @param curid 币种
     */
    private Map getCurr(String curid) {
        // A null currency id returns null without running the query.
        if (curid == null) {
            return null;
        }
        String sql = getSql(4);
        return getDm().queryForMap(sql, new Object[]{curid});
    }

    /**
     * Returns the newest non-zero adjustment rate for the currency and period, ordered by dcurDate
     * descending. A null result becomes the text "null" through string concatenation, IsNull turns
     * that into "", and it is then replaced by "0". So zero is how the caller detects a missing
     * rate.
     */
    public BigDecimal getAdjustRate(String curid, String year, String iMonth) {
        StringBuffer sql = new StringBuffer(
                " select iAdjRate from gl_exchangrate where iAdjRate is not null and iAdjRate!=0 " + "and cCurGUID=?"
        ).append(" and iyear=?")
                .append(" and imonth=?").append(" order by dcurDate desc");

        String adjRate = IsNull(dbSvr.getNumberResult(sql.toString(), new Object[]{curid, year, iMonth}) + "");
        if (adjRate.equals("")) {
            adjRate = "0";
        }
        return new BigDecimal(adjRate);
    }

    /**
     * Same pattern for the account-specific adjusted rate: active rows for currency, period and
     * account, highest iSeqNO first. It returns zero when none is found.
     */
    public BigDecimal getTransExeRate(String curid, String year,
                                      String iMonth, String cacctguild) {
        StringBuffer sql = new StringBuffer(
                " select top 1 iAdjExchangeRate from GL_TranferVoucherExc where iAdjExchangeRate is not null " + " and cCurGUID=?"
        ).append(" and iyear=?")
                .append(" and imonth=?").append(" and cAcctGUID=?")
                .append(" and istatus=1 order by iSeqNO desc");
        String adjExcRate = IsNull(dbSvr.getNumberResult(sql.toString(),
                new Object[]{curid, year, iMonth, cacctguild}) + "");
        if (adjExcRate.equals("")) {
            adjExcRate = "0";
        }
        return new BigDecimal(adjExcRate);
    }

    /**
     * Newest operator and rate row for the currency, ordered by dCurDate descending.
     */
    public Map getCurRate(String curid) {
        StringBuffer sql = new StringBuffer(
                "select top 1 cOperator,iCurRate from  v_GL_AC_Currency  where cGUID=?"
        ).append(" order by dCurDate desc");
        return getDm().queryForMap(sql.toString(), new Object[]{curid});
    }


    /**
     * Opening local and foreign amounts of one account for the period, from active GL_AccountBook
     * rows. Callers read iInitAMT and iInitAMT_F straight from the returned map.
     */
    public Map getAcctInit(String year, String iMonth, String cacctguid) {
        StringBuffer sql = new StringBuffer(
                " select iInitAMT_F,iInitAMT  from GL_AccountBook where  iyear=?")
                .append(" and imonth=?").append(" and cAcctGUID=?")
                .append(" and istatus=1 ");

        return getDm().queryForMap(sql.toString(), new Object[]{year, iMonth, cacctguid});

    }

    /**
     * One row per active auxiliary balance of the account for the period. The opening amounts are
     * placed as debit, and the credit columns are the literal '0', which Isull and BigDecimal read
     * as zero. Dimension columns are aliased with the "auxiliary_" prefix used by the merge and
     * the grid key.
     */
    public List<Map> getAssitInit(String year, String iMonth, String cacctguid) {
        StringBuffer sql = new StringBuffer(
                " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 " + "auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4"
                        + ",cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8," + "cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID," + "cStorGUID as auxiliary_cStorGUID,iInitAMT as iDebitAMT, '0' as iCreditAMT,iInitAMT_F iDebitAMT_F,'0' as iCreditAMT_F  from GL_AssistBook where  iyear=?"
        ).append(" and imonth=?")
                .append(" and cAcctGUID=?").append(" and istatus=1 ");

        return getDm().queryForList(sql.toString(), new Object[]{year, iMonth, cacctguid});

    }

    /**
     * Same as getAssitInit, plus the three extra dimensions of the "g" edition.
     */
    public List<Map> getAssitInitG(String year, String iMonth, String cacctguid) {

        StringBuffer sql = new StringBuffer(
                " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 " + "auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4"
                        + ",cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8," + "cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID," + "cStorGUID as auxiliary_cStorGUID,CRevenueGUID as auxiliary_CRevenueGUID,CFuntionOutGUID as auxiliary_CFuntionOutGUID,CEcomomicOutGUID as auxiliary_CEcomomicOutGUID, iInitAMT as iDebitAMT, '0' as iCreditAMT,iInitAMT_F iDebitAMT_F,'0' as iCreditAMT_F  from GL_AssistBook where  iyear=?"
        ).append(" and imonth=?")
                .append(" and cAcctGUID=?").append(" and istatus=1 ");


        return getDm().queryForList(sql.toString(), new Object[]{year, iMonth, cacctguid});

    }

    /**
     * Credit-side variant: the opening amounts become iCreditAMT and iCreditAMT_F, and the debit
     * columns are the literal '0'.
     */
    public List<Map> getAssitInit1(String year, String iMonth, String cacctguid) {
        StringBuffer sql = new StringBuffer(
                " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 " + "auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4"
                        + ",cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8," + "cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID," + "cStorGUID as auxiliary_cStorGUID,'0' as iDebitAMT,iInitAMT as iCreditAMT ,'0' as iDebitAMT_F,iInitAMT_F iCreditAMT_F  from GL_AssistBook where  iyear=?"
        ).append(" and imonth=?")
                .append(" and cAcctGUID=?").append(" and istatus=1 ");

        return getDm().queryForList(sql.toString(), new Object[]{year, iMonth, cacctguid});

    }

    /**
     * Credit-side variant with the three extra "g" dimensions.
     */
    public List<Map> getAssitInit1G(String year, String iMonth, String cacctguid) {
        StringBuffer sql = new StringBuffer(
                " select cAcctGUID,cCustGUID auxiliary_cCustGUID,cDeptGUID auxiliary_cDeptGUID,cEmpGUID auxiliary_cEmpGUID,cSupGUID auxiliary_cSupGUID,cAccItemGUID1 auxiliary_cAccItemGUID1,cAccItemGUID2 " + "auxiliary_cAccItemGUID2,cAccItemGUID3 auxiliary_cAccItemGUID3,cAccItemGUID4 auxiliary_cAccItemGUID4"
                        + ",cAccItemGUID5 auxiliary_cAccItemGUID5,cAccItemGUID6 auxiliary_cAccItemGUID6,cAccItemGUID7 auxiliary_cAccItemGUID7,cAccItemGUID8 auxiliary_cAccItemGUID8," + "cAccItemGUID9 auxiliary_cAccItemGUID9,cAccItemGUID10 auxiliary_cAccItemGUID10,cMateGUID as auxiliary_cMateGUID," + "cStorGUID as auxiliary_cStorGUID,CRevenueGUID as auxiliary_CRevenueGUID,CFuntionOutGUID as auxiliary_CFuntionOutGUID"
                        + ",CEcomomicOutGUID as auxiliary_CEcomomicOutGUID"
                        + ",'0' as iDebitAMT,iInitAMT as iCreditAMT ,'0' as iDebitAMT_F,iInitAMT_F iCreditAMT_F  from GL_AssistBook where  iyear=?"
        ).append(" and imonth=?")
                .append(" and cAcctGUID=?").append(" and istatus=1 ");

        return getDm().queryForList(sql.toString(), new Object[]{year, iMonth, cacctguid});

    }

    /**
     * STR(year + month/100.0, 7, 2) produces a seven-character, right-aligned number with two
     * decimals, so month 3 appears as ".03" after the year. That is the dotted form doSubmitAction
     * splits. A null result becomes "".
     */
    public String getCurPeriod() {
        StringBuffer sb = new StringBuffer(
                "SELECT STR(iInitYear+iInitMonth/100.0,7,2) yearmonth FROM CO_SysInit WHERE cSubSysCode='gl' and iInitState=1");
        return IsNull(dbSvr.getStringResult(sb.toString(), new Object[0]));
    }

	//方法传入参数：科目cguid-String、当前年度-String、当前月-String、科目余额-BigDecimal、汇率-BigDecimal、换算方式-String、是否有辅助项-boolean、辅助项分类(F或G)-String、是否排除红冲-String
	  //判断科目余额是否为 0 true 表示非0否则为0
	  private boolean isYe(String caccountguid,String byear,String bmonth,BigDecimal ye,BigDecimal exchRate,String exchType,boolean hasaux,String auxType,String regration){
		  // iszero set to true means "a difference was found". It is cleared only when every
		  // computed difference is zero. Callers pass the account's direction as ye, so only its
		  // sign matters.
		  boolean iszero = true;
		  StringBuffer sb = new StringBuffer();
		  BigDecimal zero = new BigDecimal(0);//0值
		  BigDecimal iInitAMT = new BigDecimal(0);//借方余额方向的差额
		  BigDecimal iInitAMT_F = new BigDecimal(0);//贷方余额方向的差额
		  // These first hold the period net amounts and are then reused for the opening amounts.
		  // The _CREATE pair holds credit-side period nets.
		  BigDecimal iInitAMT_NOW = new BigDecimal(0);
		  BigDecimal iInitAMT_F_NOW = new BigDecimal(0);
		  BigDecimal iInitAMT_CREATE= new BigDecimal(0);
		  BigDecimal iInitAMT_F_CREATE = new BigDecimal(0);
		  BigDecimal iDebitAMT = new BigDecimal(0);//本期借方本币发生额
		  BigDecimal iCreditAMT = new BigDecimal(0);//本期贷方本币发生额
		  BigDecimal iDebitAMT_F = new BigDecimal(0);//本期借方外币发生额
		  BigDecimal iCreditAMT_F = new BigDecimal(0);//本期贷方外币发生额
		  Map acctInit = null;//科目期初
		  List assInit = null;//当前科目辅助期初
		  List assInitCRED = new ArrayList();
		  List assInitGCRED = new ArrayList();
		  List countAssDebit = new ArrayList();//当前科目辅助期初计算结果
		  List<Map> countAssDebitG = new ArrayList<Map>();//当前科目辅助发生额计算结果
		  List mergedList = new ArrayList();//辅助期初与发生额合并后的结果
		  // Counts merged auxiliary rows whose two differences are both zero.
		  int ysize = 0;//当前科目余额为0的个数
		 if(!hasaux){//只需要考虑"科目"就可以了
			 // regration is the caller's detail flag. "1" leaves out iTranType 102 vouchers. No
			 // posting filter is applied here, whatever ck is.
			 if("1".equals(regration))
			 {
			  sb.append("select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ")
			   .append(" from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where ")
			   .append("d.cguid=? ")
			   .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid   ")
			   .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
			   .append(" and iMonth=?")
			   .append("  and istatus=1 and iTranType<>102) ")//排除红冲
			   .append("group by  d.cguid ");
			 }
			 else
			 {
				 sb.append("select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ")
				   .append(" from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where ")
				   .append("d.cguid=? ")
				   .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid   ")
				   .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
				   .append(" and iMonth=?")
				   .append("  and istatus=1 ) ")
				   .append("group by  d.cguid ");
			 }
		   //发生额
		   Map cAcctGUID = getDm().queryForMap(sb.toString(), new Object[]{caccountguid, byear, bmonth});
		   // When the period query returns no row, the opening balance is never examined and the
		   // method reports a difference.
		   if(cAcctGUID!=null && !cAcctGUID.isEmpty()){
		    iDebitAMT = (BigDecimal)cAcctGUID.get("iDebitAMT")!=null?(BigDecimal)cAcctGUID.get("iDebitAMT"):zero;
		    iCreditAMT = (BigDecimal)cAcctGUID.get("iCreditAMT")!=null?(BigDecimal)cAcctGUID.get("iCreditAMT"):zero;
		    iDebitAMT_F = (BigDecimal)cAcctGUID.get("iDebitAMT_F")!=null?(BigDecimal)cAcctGUID.get("iDebitAMT_F"):zero;
		    iCreditAMT_F = (BigDecimal)cAcctGUID.get("iCreditAMT_F")!=null?(BigDecimal)cAcctGUID.get("iCreditAMT_F"):zero;
		   // The same revaluation as the main loop: debit-direction accounts use debits minus
		   // credits, and credit-direction accounts use the reverse.
		   if(ye.compareTo(zero)>0){//借方余额
		    iInitAMT_NOW = iDebitAMT.subtract(iCreditAMT);
		    iInitAMT_F_NOW = iDebitAMT_F.subtract(iCreditAMT_F);
		    if(exchType.equals("*")){//换算方式
		     iInitAMT = iInitAMT_F_NOW.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
		    }else{
		     iInitAMT = (iInitAMT_F_NOW.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);
		    }
		   }if(ye.compareTo(zero)<0){//贷方余额
		    iInitAMT_CREATE = iCreditAMT.subtract(iDebitAMT);
		    iInitAMT_F_CREATE = iCreditAMT_F.subtract(iDebitAMT_F);
		    if(exchType.equals("*")){//换算方式
		     iInitAMT_F = iInitAMT_F_CREATE.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
		    }else{
		     iInitAMT_F = (iInitAMT_F_CREATE.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);
		    }
		   }
		    //期初
		    acctInit = getAcctInit(byear.toString(), bmonth.toString(), caccountguid);//科目期初
		    // The opening balance is read without a null check on the returned map.
		    iInitAMT_NOW = (BigDecimal)acctInit.get("iInitAMT")!=null?(BigDecimal)acctInit.get("iInitAMT"):zero;
		    iInitAMT_F_NOW = (BigDecimal)acctInit.get("iInitAMT_F")!=null?(BigDecimal)acctInit.get("iInitAMT_F"):zero;
		   // The revalued opening is added to the period difference. Any direction that is not
		   // positive, including 0, adds to iInitAMT_F.
		   if(ye.compareTo(zero)>0){//借方余额
		    if(exchType.equals("*")){//换算方式
		     iInitAMT = iInitAMT.add(iInitAMT_F_NOW.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP)).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额+期初
		    }else{
		     iInitAMT = iInitAMT.add((iInitAMT_F_NOW.divide(exchRate, scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_NOW)).setScale(scale, BigDecimal.ROUND_HALF_UP);
		    }
		   }else{
		    if(exchType.equals("*")){//换算方式
		     iInitAMT_F = iInitAMT_F.add(iInitAMT_F_NOW.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP)).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额+期初
		    }else{
		     iInitAMT_F = iInitAMT_F.add((iInitAMT_F_NOW.divide(exchRate, scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_NOW)).setScale(scale, BigDecimal.ROUND_HALF_UP);
		    }
		   }
		   
		   // For example, a period difference of 20 plus an opening difference of 5 gives 25, so
		   // the result stays true. Only when both totals are zero does it become false.
		   if(iInitAMT.compareTo(zero)==0 && iInitAMT_F.compareTo(zero)==0){
		    iszero = false;//当前科目
		   }
		   sb.delete(0, sb.length());
		   iDebitAMT = zero;iCreditAMT = zero;iDebitAMT_F = zero;iCreditAMT_F = zero;
		   }
		 }else{//存在辅助核算项目的情况
			 // Auxiliary path. Opening rows are chosen by direction and by the edition code passed
			 // as auxType.
			 if(ye.compareTo(zero)>0){
				 if(IsNull(auxType).toLowerCase().equals("g")){
					 assInit = getAssitInitG(byear.toString(), bmonth.toString(), caccountguid);//借方期初值
				 }else{
					 assInit = getAssitInit(byear.toString(), bmonth.toString(), caccountguid);//借方期初值
				 }
				}else{
				 if(IsNull(auxType).toLowerCase().equals("g")){
					 assInit = getAssitInit1G(byear.toString(), bmonth.toString(), caccountguid);//贷方期初值
				 }else{
					 assInit = getAssitInit1(byear.toString(), bmonth.toString(), caccountguid);//贷方期初值
				 } 
				}
			// Each opening row is revalued on its own. The row map's debit and credit are
			// overwritten with the two differences. For a direction of 0 neither formula runs, so
			// both stay zero.
			if(assInit!=null && assInit.size()>0){
			 for(Iterator iter = assInit.iterator();iter.hasNext(); ){
			  Map map = (Map)iter.next();
			  iDebitAMT =  new BigDecimal(Isull(map.get("iDebitAMT")));
			  iCreditAMT =  new BigDecimal(Isull(map.get("iCreditAMT")));
			  iDebitAMT_F =   new BigDecimal(Isull(map.get("iDebitAMT_F")));
			  iCreditAMT_F =   new BigDecimal(Isull(map.get("iCreditAMT_F")));
			  if(ye.compareTo(zero)>0){//借方余额
			    iInitAMT_NOW = iDebitAMT.subtract(iCreditAMT);
			    iInitAMT_F_NOW = iDebitAMT_F.subtract(iCreditAMT_F);
			    if(exchType.equals("*")){//换算方式
			     iInitAMT = iInitAMT_F_NOW.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
			    }else{
			     iInitAMT = (iInitAMT_F_NOW.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);
			    }
			   }if(ye.compareTo(zero)<0){//贷方余额
			    iInitAMT_CREATE = iCreditAMT.subtract(iDebitAMT);
			    iInitAMT_F_CREATE = iCreditAMT_F.subtract(iDebitAMT_F);
			    if(exchType.equals("*")){//换算方式
			     iInitAMT_F = iInitAMT_F_CREATE.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
			    }else{
			     iInitAMT_F = (iInitAMT_F_CREATE.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);
			    }
			   }
			  map.put("iDebitAMT", iInitAMT);
			  map.put("iCreditAMT", iInitAMT_F);
			  countAssDebit.add(map);
			  
			 }
			}
			sb.delete(0, sb.length());
			// Period activity grouped by dimension combination. The "g" form adds the three extra
			// dimensions, and regration "1" leaves out iTranType 102.
			if(IsNull(auxType).toLowerCase().equals("g")){
				if("1".equals(regration))
				{
					sb.append("select d.cguid as cAcctGUID,")
					  .append("b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,")
					  .append("b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,")
					  .append("b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,")
					  .append("b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,")
					  .append("b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,")
					  .append(" sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ") 
					  .append("from  GL_Voucher a,GL_VoucherLine b,GL_Account d where ") 
					  .append("d.cguid=? ") 
					  .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
					  .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
					  .append(" and iMonth=?") 
					  .append("   and istatus=1  and iTranType<>102) ")
					  .append("group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,")    
					  .append("b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID");
				}
				else
				{
					sb.append("select d.cguid as cAcctGUID,")
					  .append("b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,")
					  .append("b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,")
					  .append("b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,")
					  .append("b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,")
					  .append("b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,")
					  .append(" sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ") 
					  .append("from  GL_Voucher a,GL_VoucherLine b,GL_Account d where ") 
					  .append("d.cguid=? ") 
					  .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
					  .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
					  .append(" and iMonth=?") 
					  .append("   and istatus=1  ) ")
					  .append("group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,")    
					  .append("b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID");
				}
			}else{
				if("1".equals(regration))
				{
					sb.append("select d.cguid as cAcctGUID,")
					  .append("b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,")
					  .append("b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,")
					  .append("b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,")
					  .append("b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,")
					  .append(" sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ") 
					  .append("from  GL_Voucher a,GL_VoucherLine b,GL_Account d where ") 
					  .append("d.cguid=? ") 
					  .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
					  .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
					  .append(" and iMonth=?") 
					  .append("   and istatus=1  and iTranType<>102) ")
					  .append("group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,")    
					  .append("b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
				}
				else
				{
					sb.append("select d.cguid as cAcctGUID,")
					  .append("b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,")
					  .append("b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,")
					  .append("b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,")
					  .append("b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,")
					  .append(" sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ") 
					  .append("from  GL_Voucher a,GL_VoucherLine b,GL_Account d where ") 
					  .append("d.cguid=? ") 
					  .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
					  .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
					  .append(" and iMonth=?") 
					  .append("   and istatus=1  ) ")
					  .append("group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,")    
					  .append("b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
				}
			}
			List assDebitList = getDm().queryForList(sb.toString(), new Object[]{caccountguid, byear, bmonth});//辅助发生额
			// Each combination is revalued like the opening rows and collected in countAssDebitG.
			if(assDebitList!=null && assDebitList.size()>0){
			 for(Iterator iter = assDebitList.iterator();iter.hasNext(); ){
			  Map map = (Map)iter.next();
			  iDebitAMT =  (BigDecimal) (map.get("iDebitAMT")!= null?map.get("iDebitAMT"):zero);
			  iCreditAMT =  (BigDecimal) (map.get("iCreditAMT")!= null?map.get("iCreditAMT"):zero);
			  iDebitAMT_F =   (BigDecimal)(map.get("iDebitAMT_F")!= null?map.get("iDebitAMT_F"):zero);
			  iCreditAMT_F =   (BigDecimal)(map.get("iCreditAMT_F")!= null?map.get("iCreditAMT_F"):zero);
			  if(ye.compareTo(zero)>0){//借方余额
			    iInitAMT_NOW = iDebitAMT.subtract(iCreditAMT);
			    iInitAMT_F_NOW = iDebitAMT_F.subtract(iCreditAMT_F);
			    if(exchType.equals("*")){//换算方式
			     iInitAMT = iInitAMT_F_NOW.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
			    }else{
			     iInitAMT = (iInitAMT_F_NOW.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);
			    }
			   }if(ye.compareTo(zero)<0){//贷方余额
			    iInitAMT_CREATE = iCreditAMT.subtract(iDebitAMT);
			    iInitAMT_F_CREATE = iCreditAMT_F.subtract(iDebitAMT_F);
			    if(exchType.equals("*")){//换算方式
			     iInitAMT_F = iInitAMT_F_CREATE.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
			    }else{
			     iInitAMT_F = (iInitAMT_F_CREATE.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);
			    }
			   }
			  map.put("iDebitAMT", iInitAMT);
			  map.put("iCreditAMT", iInitAMT_F);
			  countAssDebitG.add(map);
			  
			 }
			}
			Set set =new HashSet();//已与发生额合并的辅助期初
			// A period combination takes in every opening row with identical dimensions. Its
			// differences are summed, so a period difference of 20 and an opening difference of
			// -20 merge to zero.
			if(countAssDebit!=null && countAssDebit.size()>0 && countAssDebitG!=null && countAssDebitG.size()>0){
			 //科目辅助期初与发生额辅助项目相同的合并计算
				if(IsNull(auxType).toLowerCase().equals("g")){
					 for(Iterator iter = countAssDebitG.iterator();iter.hasNext(); ){
				       Map map = (Map)iter.next();
					   for(Iterator iter1 = countAssDebit.iterator();iter1.hasNext(); ){
					    Map map1 = (Map)iter1.next();
					    	 if(IsNull(map.get("auxiliary_cCustGUID")).equals(IsNull((String)map1.get("auxiliary_cCustGUID")))
							  &&IsNull(map.get("auxiliary_cDeptGUID")).equals(IsNull((String)map1.get("auxiliary_cDeptGUID")))
							  &&IsNull(map.get("auxiliary_cEmpGUID")).equals(IsNull((String)map1.get("auxiliary_cEmpGUID")))
							  &&IsNull(map.get("auxiliary_cSupGUID")).equals(IsNull((String)map1.get("auxiliary_cSupGUID")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID1")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID1")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID2")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID2")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID3")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID3")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID4")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID4")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID5")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID5")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID6")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID6")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID7")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID7")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID8")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID8")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID9")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID9")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID10")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID10")))									  
							  &&IsNull(map.get("auxiliary_cMateGUID")).equals(IsNull((String)map1.get("auxiliary_cMateGUID")))
							  &&IsNull(map.get("auxiliary_cStorGUID")).equals(IsNull((String)map1.get("auxiliary_cStorGUID")))
							  &&IsNull(map.get("auxiliary_CRevenueGUID")).equals(IsNull((String)map1.get("auxiliary_CRevenueGUID")))
							  &&IsNull(map.get("auxiliary_CFuntionOutGUID")).equals(IsNull((String)map1.get("auxiliary_CFuntionOutGUID")))
							  &&IsNull(map.get("auxiliary_CEcomomicOutGUID")).equals(IsNull((String)map1.get("auxiliary_CEcomomicOutGUID")))){
							  iDebitAMT = map.get("iDebitAMT")!=null?(BigDecimal)map.get("iDebitAMT"):zero;
							  iCreditAMT = map.get("iCreditAMT")!=null?(BigDecimal)map.get("iCreditAMT"):zero;
							  iDebitAMT_F = new BigDecimal(Isull(map1.get("iDebitAMT")));
							  iCreditAMT_F = new BigDecimal(Isull(map1.get("iCreditAMT")));
							  iInitAMT = iDebitAMT.add(iDebitAMT_F);
							  iInitAMT_F = iCreditAMT.add(iCreditAMT_F);
							  map.put("iDebitAMT",iInitAMT);
							  map.put("iCreditAMT",iInitAMT_F);
							  set.add(map1);
					     }
					    }
					    mergedList.add(map);
					 }
				}else{
					 for(Iterator iter = countAssDebitG.iterator();iter.hasNext(); ){
				       Map map = (Map)iter.next();
					   for(Iterator iter1 = countAssDebit.iterator();iter1.hasNext(); ){
					    Map map1 = (Map)iter1.next();
					    	 if(IsNull(map.get("auxiliary_cCustGUID")).equals(IsNull((String)map1.get("auxiliary_cCustGUID")))
							  &&IsNull(map.get("auxiliary_cDeptGUID")).equals(IsNull((String)map1.get("auxiliary_cDeptGUID")))
							  &&IsNull(map.get("auxiliary_cEmpGUID")).equals(IsNull((String)map1.get("auxiliary_cEmpGUID")))
							  &&IsNull(map.get("auxiliary_cSupGUID")).equals(IsNull((String)map1.get("auxiliary_cSupGUID")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID1")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID1")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID2")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID2")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID3")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID3")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID4")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID4")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID5")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID5")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID6")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID6")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID7")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID7")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID8")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID8")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID9")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID9")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID10")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID10")))									  
							  &&IsNull(map.get("auxiliary_cMateGUID")).equals(IsNull((String)map1.get("auxiliary_cMateGUID")))
							  &&IsNull(map.get("auxiliary_cStorGUID")).equals(IsNull((String)map1.get("auxiliary_cStorGUID")))){
							  iDebitAMT = map.get("iDebitAMT")!=null?(BigDecimal)map.get("iDebitAMT"):zero;
							  iCreditAMT = map.get("iCreditAMT")!=null?(BigDecimal)map.get("iCreditAMT"):zero;
							  iDebitAMT_F = new BigDecimal(Isull(map1.get("iDebitAMT")));
							  iCreditAMT_F = new BigDecimal(Isull(map1.get("iCreditAMT")));
							  iInitAMT = iDebitAMT.add(iDebitAMT_F);
							  iInitAMT_F = iCreditAMT.add(iCreditAMT_F);
							  map.put("iDebitAMT",iInitAMT);
							  map.put("iCreditAMT",iInitAMT_F);
							  set.add(map1);
					     }
					    }
					    mergedList.add(map);
					 }
				}
				//计算完后把其他未与发生额合并的辅助期初都添加进去
				for (Iterator iter = countAssDebit.iterator(); iter.hasNext();) {
				    Map map = (Map)iter.next();
				    // Opening rows never matched by a period row are appended once, after the
				    // merged rows.
				    if(set.add(map)){//false表示已合并过
				     mergedList.add(map);
				    }
				 }
			} else{
			 // When either list is empty, the other is used. When both are empty, the merged list
			 // is empty.
			 if(countAssDebitG.size()==0) mergedList = countAssDebit;
			 if(countAssDebit.size()==0) mergedList = countAssDebitG;
			}
			for(Iterator iter = mergedList.iterator();iter.hasNext(); ){
			  Map map = (Map)iter.next();
			  iDebitAMT =  new BigDecimal(Isull(map.get("iDebitAMT")));
			  iCreditAMT =  new BigDecimal(Isull(map.get("iCreditAMT")));
			  if(iDebitAMT.compareTo(zero)==0 && iCreditAMT.compareTo(zero)==0){
			   ysize++;
			  }
			}
			// The result is false when every merged row is zero, for example 3 rows with 3 zeros.
			// An empty list also gives 0 equal to 0, so an account with no auxiliary data reports
			// no difference. With 3 rows and one non-zero, ysize is 2 and the result stays true.
			if(mergedList.size()==ysize){
			 iszero = false;//当前科目
			}
			sb.delete(0, sb.length());
			iDebitAMT = zero;iCreditAMT = zero;iDebitAMT_F = zero;iCreditAMT_F = zero;
			assInitCRED = new ArrayList();
			assInitGCRED = new ArrayList();
			assInit = new ArrayList();
			countAssDebit = new ArrayList();
			countAssDebitG = new ArrayList();
		  }
		  return iszero;
		 }
	  /**
	   * Returns "" for null or for the text "null", ignoring case and surrounding blanks. Any
	   * other value comes back untrimmed: " NULL " gives "", while " x " stays " x ".
	   */
	  private String IsNull(Object str){//字段空判断
		  if(str==null) return "";
		  if(str.toString().trim().equalsIgnoreCase("null")) return "";
		  else return str.toString();
	  
	 }
	 /**
	  * Same test as IsNull but returns "0", so the result can go straight into new BigDecimal. A
	  * null amount becomes BigDecimal zero.
	  */
	 private String Isull(Object str){//字段空判断
		  if(str==null) return "0";
		  if(str.toString().trim().equalsIgnoreCase("null")) return "0";
		  else return str.toString();
	  
	}

}
