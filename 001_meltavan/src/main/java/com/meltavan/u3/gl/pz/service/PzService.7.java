package com.meltavan.u3.gl.pz.service;

import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.finance.gl.pz.service.VouQueryService;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cashier review ("复核") of general-ledger vouchers, and its reversal. Each check method returns ""
 * when the action is allowed and a display message otherwise, and callers test with equals(""). So
 * a check must never return null for an allowed voucher.
 */
public class PzService  implements U3GeneralLedge{
	
	private VouQueryService vouQueryService;
	
	private PzManager PzManager;

	/**
	 * Null means the voucher could not be loaded. Any status other than "1" is refused before the
	 * code is built.
	 */
	private String checkCashierVoucher(Map pz) {
		String result = "";

		if (pz == null) {
			return "凭证已经被删除";
		}

		if (!(pz.get("iStatus").toString().equals("1"))) {
			return "只能复核有效凭证";
		}

		String code = pz.get("cVouTypeCode").toString() + "-"
				+ pz.get("cCode").toString();

		// Year and month are compared as strings, so both sides must use the same formatting: "3"
		// and "03" do not match.
		Map period = getPeriod();
		String y_curr = (String) period.get("iYear");
		String m_curr = (String) period.get("iMonth");

		String y_vou = pz.get("iYear").toString();
		String m_vou = pz.get("iMonth").toString();

		// Only the first matching state condition sets the message.
		if (PzManager.getAccCloseState(y_vou, m_vou, "GL") != null) {
			result = "【" + code + "】:本期已经结账,不能进行复核!";
		} else if (pz.get("iStatus").toString().equals("0")) {
			result = "【" + code + "】:没有保存，不能进行复核";
		} else if (pz.get("iStatus").toString().equals("2")) {
			result = "【" + code + "】:已经禁用，不能进行复核!";
		} else if ((pz.get("cCashierGUID") != null)
				&& pz.get("cCashierGUID").toString().length() > 0) {
			result = "【" + code + "】:已经复核,不能再次复核!";
		} else if ((pz.get("cPosterGUID") != null)
				&& pz.get("cPosterGUID").toString().length() > 0) {
			result = "【" + code + "】:已经记账，不能进行复核!";
		} else if (!((y_vou.equals(y_curr)) && m_vou.equals(m_curr))) {
			result = "【" + code + "】:不是当前凭证期间的凭证,不能进行复核!";
		}

		// A failed content check replaces any state message set above.
		String check = simpleCheckVou(pz, vouQueryService.getVouTypeMap(),
				vouQueryService.getAcctAssistMap(),
				vouQueryService.getAcctMap(),
				vouQueryService.getCSMapForVouCheck());
		if (check != null) {
			result = "【" + code + "】:" + check + ",请先修改凭证";
		}

		if (!result.equals("")) {
			return result;
		}

		// This is reached only when every other check passed. A voucher with no cash line and no
		// bank line is refused.
		List vouLines = (List) pz.get("voucherLine");
		boolean hasCashAndBank = false;
		for (int i = 0; i < vouLines.size(); i++) {
			Map vouLine = (Map) vouLines.get(i);
			// && binds tighter than ||: a line qualifies if iCash is "1" or iBank is "1".
			if ((vouLine.get("iCash") != null)
					&& vouLine.get("iCash").toString().equals("1")
					|| (vouLine.get("iBank") != null
							&& vouLine.get("iBank").toString().equals("1"))) {
				hasCashAndBank = true;
				break;
			}
		}

		if (!hasCashAndBank) {
			return "【" + code + "】:" + "没有现金银行科目,无需复核";
		}
		return result;
	}

	/**
	 * A dry run of the cashier check that writes nothing. msg is "" when the review may proceed.
	 */
	public Map cashierVoucherPre(Map params) {
		HashMap map = new HashMap();
		String vouGUID = params.get("cGUID").toString();
		Map vouMap = importPZ(vouGUID, false);

		// The state is checked on the stored voucher, while the settlement checks below use the
		// lines sent in params.
		String result = checkCashierVoucher(vouMap);

		map.put("msg", result);

		return map;
	}

	public Map cashierVoucher(Map params) {
		HashMap map = new HashMap();
		String vouGUID = params.get("cGUID").toString();

		String userGUID = SecurityService.getUserId();
		Map vouMap = importPZ(vouGUID, false);

		String result = checkCashierVoucher(vouMap);

		if (!result.equals("")) {
			map.put("msg", result);
			return map;
		}

		// These client-supplied lines are the ones passed to the write. The first failing line
		// returns, and nothing is saved.
		List vouLines = (List) params.get("voucherLine");

		String dVouDate = params.get("dVouDate").toString();

		String pm_is_settletime_must_not_null = getCS("GL_IsSettleTypeNotNull");

		for (int i = 0; i < vouLines.size(); i++) {
			Map vouLine = (Map) vouLines.get(i);
			String s = "凭证行 " + vouLine.get("iRows") + " ";
			// This is a byte limit in the platform default charset, not a character limit. In
			// UTF-8 a CJK character takes 3 bytes, so 134 of them (402 bytes) fail.
			if (vouLine.get("cSummDispName").toString().getBytes().length > 400) {
				map.put("msg", s + "摘要 过长");

				return map;
			}

			Map acc = null;
			if ((vouLine.get("cAcctGUID") != null)
					&& (vouLine.get("cAcctGUID").toString().trim().length() > 0)) {
				acc = PzManager.getKmByGUID_Map(vouLine.get("cAcctGUID")
						.toString());
				List acctAssists = PzManager.getFzhsByKmGUID(acc.get("cGUID")
						.toString());

				if (acc.get("iBank") != null
						&& "1".equals(acc.get("iBank").toString())) {
					// iBankR keeps the account's own bank flag before an employee item can force
					// iBank to 1.
					acc.put("iBankR", Integer.valueOf(1));
				} else {
					acc.put("iBankR", Integer.valueOf(0));
				}

				boolean hasEmpItem = false;

				for (Object acctAssist : acctAssists) {
					if ((((Map) acctAssist).get("cAcctItemTypeName") != null)
							&& "职员".equals(((Map) acctAssist)
									.get("cAcctItemTypeName"))) {
						hasEmpItem = true;
					}
				}

				// an employee assist item makes the account count as a bank account
				if (hasEmpItem) {
					acc.put("iBank", Integer.valueOf(1));
				}
			}
			if ((acc != null) && (acc.get("iBank").toString().equals("1"))) {
				// Settlement type, number and date are required only when GL_IsSettleTypeNotNull
				// is "2" and the account itself is a bank account. Accounts made bank-like by an
				// employee item skip this.
				if (pm_is_settletime_must_not_null.equals("2")) {
					if ((acc.get("iBankR") != null)
							&& "1".equals(acc.get("iBankR").toString())) {
						if ((vouLine.get("cSettleTypeGUID") == null)
								|| (vouLine.get("cSettleTypeGUID").toString()
										.length() == 0)) {
							map.put("msg", s + "结算方式 为空");
							return map;
						}
						if ((vouLine.get("cSettleNo") == null)
								|| (vouLine.get("cSettleNo").toString()
										.length() == 0)) {
							map.put("msg", s + "结算号 为空");
							return map;
						}
						if ((vouLine.get("dTranDate") == null)
								|| (vouLine.get("dTranDate").toString()
										.length() == 0)) {
							map.put("msg", s + "业务日期 为空");
							return map;
						}
					}
				}
				// This is a string comparison. It follows date order only when both dates use the
				// same zero-padded layout.
				if ((vouLine.get("dTranDate") != null)
						&& (vouLine.get("dTranDate").toString().length() > 0)
						&& (vouLine.get("dTranDate").toString()
								.compareTo(dVouDate) > 0)) {
					map.put("msg", s + "结算业务日期不能大于凭证日期");
					return map;
				}

				if ((vouLine.get("cSettleTypeGUID") != null)
						&& (vouLine.get("cSettleTypeGUID").toString().length() > 0)) {
					Map jsfs = PzManager.getJsfsByGUID(vouLine.get(
							"cSettleTypeGUID").toString());
					if (jsfs == null) {
						map.put("msg", s + "结算方式 不存在");
						return map;
					}
					if (!jsfs.get("iStatus").toString().equals("1")) {
						map.put("msg", s + "结算方式 已经禁用");
						return map;
					}
				}
			}
		}

		PzManager.cashierVoucher(userGUID, vouGUID, vouLines);
		Util.log("凭证管理", "cashier", "复核凭证" + vouGUID);
		// The voucher is reloaded so the response shows the state after the write.
		vouMap = importPZ(vouGUID, false);
		map.put("voucher", vouMap);

		return map;
	}

	public Map batchCashierVoucher(Map params) {
		HashMap map = new HashMap();

		String message = "";

		// errorNum 0 to 9 add their messages, so up to 10 lines. The 11th error adds one ellipsis
		// line. Later errors are only counted.
		int limit = 9;

		int errorNum = 0;

		List vouGUIDs = (List) params.get("cGUIDArr");

		String userGUID = SecurityService.getUserId();

		List vouList = PzManager.getVouList(vouGUIDs);

		List vouLineList = PzManager.getVouLineList(vouGUIDs);

		if ((vouList == null) || (vouList.size() == 0)) {
			map.put("vouNum", Integer.valueOf(0));
			map.put("doVouNum", Integer.valueOf(0));
			map.put("msg", "凭证已经被删除");
			return map;
		}

		// This runs before the check loop, which reads each voucher's "voucherLine" list.
		getCanDoList(vouList, vouLineList);

		List canDoList = new ArrayList();
		for (int i = 0; i < vouList.size(); i++) {
			Map vouMap = (Map) vouList.get(i);
			String result = checkCashierVoucher(vouMap);
			if (!result.equals("")) {
				if (errorNum <= limit) {
					message = message + result + "\n";
				} else if (errorNum == limit + 1) {
					message = message + "．．．．．．\n";
				}

				errorNum++;
			} else {
				canDoList.add(vouMap.get("cGUID").toString());
			}
		}

		// The batch path passes null lines and skips the per-line settlement checks done in
		// cashierVoucher.
		for (int i = 0; i < canDoList.size(); i++) {
			String vouGUID = (String) canDoList.get(i);
			PzManager.cashierVoucher(userGUID, vouGUID, null);
			Util.log("凭证管理", "cashier", "复核凭证" + vouGUID);
		}
		// vouNum counts every loaded voucher. doVouNum counts only those written.
		map.put("vouNum", Integer.valueOf(vouList.size()));
		map.put("doVouNum", Integer.valueOf(canDoList.size()));
		map.put("msg", message);

		return map;
	}

	public Map allCashierVoucher(Map params) {
		String ly = "";
		if (params.get("ly") != null) {
			ly = params.get("ly").toString();
		}

		HashMap map = new HashMap();

		String message = "";

		int limit = 9;

		List vouGUIDs = null;
		String totalNum = "";

		String userGUID = SecurityService.getUserId();

		Map accYearMonth = PzManager.getAccState("GL");
		String iYear = accYearMonth.get("iYear").toString();

		String iMonth = accYearMonth.get("iMonth").toString();

		// An empty ly covers the whole current GL period. Otherwise the ly-filtered queries are
		// used.
		if ("".equalsIgnoreCase(ly)) {
			totalNum = PzManager.getAllYxVouNumOfThisPeriod(iYear, iMonth)
					.get("vouNum").toString();
		} else {
			totalNum = PzManager.getAllYxVouNumOfTPTM(iYear, iMonth, ly).get(
					"vouNum").toString();
		}

		vouGUIDs = new ArrayList();

		if ("".equalsIgnoreCase(ly)) {
			vouGUIDs = PzManager.getAllAuditedVoucher(userGUID, iYear, iMonth);
		} else {
			vouGUIDs = PzManager.getAllAuditedVoucherOfTPTM(userGUID, iYear,
					iMonth, ly);
		}

		if (vouGUIDs.size() == 0) {
			map.put("vouNum", Integer.valueOf(0));
			map.put("doVouNum", Integer.valueOf(0));
			map.put("msg", "");
			return map;
		}

		List vouList = PzManager.getVouList(vouGUIDs);

		List vouLineList = PzManager.getVouLineList(vouGUIDs);

		if ((vouList == null) || (vouList.size() == 0)) {
			map.put("vouNum", Integer.valueOf(0));
			map.put("doVouNum", Integer.valueOf(0));
			map.put("msg", "凭证已经被删除");
			return map;
		}

		getCanDoList(vouList, vouLineList);

		int errorNum = 0;

		List canDoList = new ArrayList();
		for (int i = 0; i < vouList.size(); i++) {
			Map vouMap = (Map) vouList.get(i);
			String result = checkCashierVoucher(vouMap);
			if (!result.equals("")) {
				if (errorNum <= limit) {
					message = message + result + "\n";
				} else if (errorNum == limit + 1) {
					message = message + "．．．．．．\n";
				}

				errorNum++;
			} else {
				canDoList.add(vouMap.get("cGUID").toString());
			}
		}

		String userId = SecurityService.getUserId();
		String pzsbyUserGUID = PzManager.getAllPzGUIDSbyUserGUID(userId, iYear,
				iMonth);

		List pzsWithNoRs = new ArrayList();
		pzsWithNoRs = PzManager.getAllPzGUIDSWithNoR(pzsbyUserGUID);
		// This removal happens after the checks. These vouchers produce no error message and are
		// left out of doVouNum, but they are still counted in vouNum.
		canDoList.removeAll(pzsWithNoRs);
		for (int i = 0; i < canDoList.size(); i++) {
			String vouGUID = (String) canDoList.get(i);
			PzManager.cashierVoucher(userGUID, vouGUID, null);
			Util.log("凭证管理", "cashier", "复核凭证" + vouGUID);
		}
		map.put("vouNum", Integer.valueOf(vouList.size()));
		map.put("doVouNum", Integer.valueOf(canDoList.size()));
		map.put("msg", message);

		return map;
	}

	public Map batchUnCashierVoucher(Map params) {
		HashMap map = new HashMap();

		String message = "";

		int sucNum = 0;
		int errorNum = 0;

		int limit = 9;
		List vouGUIDs = (List) params.get("cGUIDArr");
		// Each voucher is checked and reversed at once, so earlier successes stay in place if a
		// later one fails.
		for (int i = 0; i < vouGUIDs.size(); i++) {
			String result = checkUnCashierVoucher(vouGUIDs.get(i).toString());
			if ((result != null) && !result.equals("")) {
				if (errorNum <= limit) {
					message = message + result + "\n";
				} else if (errorNum == limit + 1) {
					message = message + "．．．．．．\n";
				}

				errorNum++;
			} else {
				PzManager.unCashierVoucher(vouGUIDs.get(i).toString());
				sucNum++;
			}
		}
		map.put("msg", message);
		map.put("sucNum", Integer.valueOf(sucNum));

		return map;
	}

	public Map allUnCashierVoucher(Map params) {
		String ly = params.get("ly") == null ? "" : params.get("ly").toString();

		HashMap map = new HashMap();

		String message = "";

		int sucNum = 0;
		int errorNum = 0;

		int limit = 9;

		String userGUID = SecurityService.getUserId();

		Map accYearMonth = PzManager.getAccState("GL");
		String iYear = accYearMonth.get("iYear").toString();

		String iMonth = accYearMonth.get("iMonth").toString();

		String totalNum = "";
		List vouList = new ArrayList();

		if ("".equals(ly)) {
			totalNum = PzManager.getAllYxVouNumOfThisPeriod(iYear, iMonth)
					.get("vouNum").toString();

			vouList = PzManager.getAllCashieredVoucher(userGUID, iYear, iMonth);
		} else {
			totalNum = PzManager.getAllYxVouNumOfTPTM(iYear, iMonth, ly).get(
					"vouNum").toString();

			vouList = PzManager.getAllCashieredVoucherOfTPTM(userGUID, iYear,
					iMonth, ly);
		}

		String userId = SecurityService.getUserId();
		String pzsbyUserGUID = PzManager.getAllPzGUIDSbyUserGUID(userId, iYear,
				iMonth);

		List pzsWithNoRs = new ArrayList();
		pzsWithNoRs = PzManager.getAllPzGUIDSWithNoR(pzsbyUserGUID);
		// Unlike allCashierVoucher, the exclusion here happens before the checks, so removed
		// vouchers produce no message.
		vouList.removeAll(pzsWithNoRs);
		for (int i = 0; i < vouList.size(); i++) {
			String result = checkUnCashierVoucher(vouList.get(i).toString());
			if ((result != null) && !result.equals("")) {
				if (errorNum <= limit) {
					message = message + result + "\n";
				} else if (errorNum == limit + 1) {
					message = message + "．．．．．．\n";
				}

				errorNum++;
			} else {
				PzManager.unCashierVoucher(vouList.get(i).toString());
				sucNum++;
			}
		}
		map.put("msg", message);
		map.put("sucNum", Integer.valueOf(sucNum));

		return map;
	}

	/**
	 * The reversal check. Closed period, not yet reviewed and already posted are mutually
	 * exclusive. The journal checks run only when none of them applies.
	 */
	private String checkUnCashierVoucher(String vouGUID) {
		String result = "";

		Map vouMap = PzManager.getVoucherByGUID(vouGUID);
		if (vouMap == null) {
			return "凭证已经被删除";
		}

		String code = vouMap.get("cVouTypeCode").toString() + "-"
				+ vouMap.get("cCode").toString();

		String y_vou = vouMap.get("iYear").toString();
		String m_vou = vouMap.get("iMonth").toString();

		if (PzManager.getAccCloseState(y_vou, m_vou, "GL") != null) {
			result = "【" + code + "】:本期已经结账,不能进行反复核!";
		} else if ((vouMap.get("cCashierGUID") == null)
				|| (vouMap.get("cCashierGUID").toString().length() == 0)) {
			result = "【" + code + "】:没有复核,不能进行反复核!";
		} else if ((vouMap.get("cPosterGUID") != null)
				&& (vouMap.get("cPosterGUID").toString().length() > 0)) {
			result = "【" + code + "】:已经记账，不能进行反复核!";
		} else {
			List corpStatementDZ = PzManager.getCorpStatementDZ(vouMap.get(
					"cGUID").toString());
			if ((corpStatementDZ != null) && (corpStatementDZ.size() > 0)) {
				result = "【" + code + "】:日记账已经对账，不能进行反复核!";
			}

			// When the voucher was imported into the cashier journal, the CA period must equal the
			// GL period. This message replaces the reconciliation message when both apply.
			List vouCaImport = PzManager.getVouCaImport(vouMap.get("cGUID")
					.toString());
			if ((vouCaImport != null) && (vouCaImport.size() > 0)) {
				Map curr_gl = PzManager.getAccState("GL");
				Map curr_ca = PzManager.getAccState("CA");

				String y_gl = curr_gl.get("iYear").toString();
				String m_gl = curr_gl.get("iMonth").toString();

				String y_ca = curr_ca.get("iYear").toString();
				String m_ca = curr_ca.get("iMonth").toString();

				if ((!y_gl.equals(y_ca)) || (!m_gl.equals(m_ca))) {
					result = "【"
							+ code
							+ "】:出纳系统的期间与总账不一致，已登过日记账，不能进行反复核";
				}
			}
		}

		if (!result.equals("")) {
			return result;
		}
		return result;
	}

	/**
	 * A dry run of the reversal check. msg is "" when the reversal may proceed.
	 */
	public Map unCashierVoucherPre(Map params) {
		Map map = new HashMap();
		String vouGUID = params.get("cGUID").toString();

		String result = checkUnCashierVoucher(vouGUID);

		map.put("msg", result);

		return map;
	}

	public Map unCashierVoucher(Map params) {
		Map map = new HashMap();
		String vouGUID = params.get("cGUID").toString();

		String result = checkUnCashierVoucher(vouGUID);

		if (!result.equals("")) {
			map.put("msg", result);
			return map;
		}

		PzManager.unCashierVoucher(vouGUID);
		Util.log("凭证管理", "uncashier", "反复核凭证" + vouGUID);

		Map vouMap = importPZ(vouGUID, false);
		map.put("voucher", vouMap);

		return map;
	}

}
