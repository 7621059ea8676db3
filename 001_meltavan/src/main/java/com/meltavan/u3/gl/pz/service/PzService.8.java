package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Service for posting, unposting and voiding general-ledger vouchers. Each public method takes a
 * parameter map and returns a result map. A non-empty "msg" means the request was refused or
 * partly refused.
 */
public class PzService implements U3GeneralLedge {
	private PzManager PzManager;

	/**
	 * 记账的校验
	 * 
	 * @param voucher
	 *            凭证
	 * @return 校验不通过时的提示信息，通过时为空串
	 */
	private String checkPostVoucher(final Map voucher) {
		String msg = "";
		if (voucher == null) {
			return "凭证已经被删除";
		}
		// Any status other than "1" returns here. The later "0" and "2" branches never see those
		// values, so their messages only matter if this guard changes.
		if (!voucher.get("iStatus").toString().equals("1")) {
			return "只能记账有效凭证";
		}
		String voustr = voucher.get("cVouTypeCode").toString() + "-"
				+ voucher.get("cCode").toString();
		// 获得当前账套年月
		Map period = getPeriod();
		String iYear = (String) period.get("iYear");
		String iMonth = (String) period.get("iMonth");

		// 判断是否该期结帐
		String iYear1 = voucher.get("iYear").toString();
		String iMonth1 = voucher.get("iMonth").toString();

		// A closed GL period is checked before the current period, so a voucher in a closed past
		// period gets the "closed" message, not the "not current period" one.
		if (PzManager.getAccCloseState(iYear1, iMonth1, "GL") != null) {
			msg = "【" + voustr + "】" + ":本期已经结账,不能进行记账!";
		} else {
			// 不是当前凭证期间的凭证不能记账

			if (!iYear1.equals(iYear) || !iMonth1.equals(iMonth)) {
				msg = "【" + voustr + "】:不是当前凭证期间的凭证,不能进行记账!";
			} else {
				String statue = voucher.get("iStatus").toString();
				if (statue.equals("0")) {
					msg = "【" + voustr + "】:没有保存生效，不能进行记账!";
				} else if (statue.equals("2")) {
					msg = "【" + voustr + "】:已经禁用，不能进行记账!";
				} else if (voucher.get("cPosterGUID") != null
						&& voucher.get("cPosterGUID").toString().length() > 0) {
					msg = "【" + voustr + "】:已经记账，不能再次进行记账!";
				}
			}
		}

		if (!msg.equals("")) {
			return msg;
		}
		// 检查系统选项：出纳复核

		String cashierSign = getCS("GL_IsCasherSign");
		// 检查系统选项：记账前审核
		String isPreAudit = getCS("GL_IsFVAuditPrePost");

		String cShutPrv = getCS("GL_IsFVoucherBreakNumber");
		// 出纳签字
		if ((cashierSign.equals("y") || cashierSign.equals("true"))
				&& (voucher.get("cCashierGUID") == null || voucher
						.get("cCashierGUID").toString().length() == 0)) {
			boolean isCasherApprove = false;
			List posterAGUIDList = PzManager.getVoucherLineByGUID(
					voucher.get("cGUID").toString(), false);

			for (int i = 0; i < posterAGUIDList.size(); i++) {
				Map voucherLine = (Map) posterAGUIDList.get(i);

				if ((voucherLine.get("iCash") != null && voucherLine
						.get("iCash").toString().equals("1"))
						|| (voucherLine.get("iBank") != null && voucherLine
								.get("iBank").toString().equals("1"))) {
					isCasherApprove = true;
					break;
				}
			}
			if (isCasherApprove) {
				return "【" + voustr + "】:凭证没有复核,不能进行记账";
			}

		}
		if (isPreAudit.equals("y") || isPreAudit.equals("true")) {
			if (voucher.get("cAuditorGUID") == null
					|| voucher.get("cAuditorGUID").toString().length() == 0) {
				return "【" + voustr + "】:凭证没有审核,不能进行记账";
			}
		}
		// The gap check runs only when gaps are not allowed ("n" or "false"). Any other value
		// skips it.
		if (cShutPrv.equals("n") || cShutPrv.equals("false")) {
			if (ifVoucherTypeBreak(iYear1, iMonth1, voucher.get(
					"cVouTypeGUID").toString()))
				return "【" + voustr + "】:该类型凭证断号,请先进行凭证整理后,再进行记账!";
		}
		
		return msg;

	}

	/**
	 * 记账前的弹出窗口信息
	 * 
	 * @param pars
	 *            参数列表 String cGUID 凭证的id值
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map postVoucherPre(final Map pars) {
		Map result = new HashMap();

		String cGUID = pars.get("cGUID").toString();

		Map voucher = PzManager.getVoucherByGUID(cGUID);

		String msg = checkPostVoucher(voucher);
		if (!msg.equals("")) {
			result.put("msg", msg);
			return result;
		}

		String iYear1 = voucher.get("iYear").toString();
		String iMonth1 = voucher.get("iMonth").toString();
		String cShutPrev = getCS("GL_IsFVoucherBreakNumber");
		// The gap flag is computed whatever the option says. The caller gets both the option and
		// the flag, so it can decide whether to warn.
		boolean isShutPrev = ifVoucherTypeBreak(iYear1, iMonth1, voucher.get(
				"cVouTypeGUID").toString());
		result.put("GL_IsFVoucherBreakNumber", cShutPrev);
		result.put("breakFlag", isShutPrev);

		return result;
	}

	/**
	 * 记一张凭证的方法
	 * 
	 * @param cGUID
	 *            凭证的id值
	 * @param userId
	 *            当前用户的id值
	 */
	private void postOneVoucher(final String cGUID, final String userId) {
		PzManager.postVoucher(cGUID, userId);
		Util.log("凭证管理", "post", "凭证记账" + cGUID);
	}

	/**
	 * 记账
	 * 
	 * @param pars
	 *            参数列表 String cGUID 凭证的id值
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map postVoucher(final Map pars) {
		Map result = new HashMap();

		String cGUID = pars.get("cGUID").toString();
		String userId = SecurityService.getUserId();

		// 校验出错
		String msg = checkPostVoucher(PzManager.getVoucherByGUID(cGUID));
		if (!msg.equals("")) {
			result.put("msg", msg);
			return result;
		}

		// 记账
		postOneVoucher(cGUID, userId);

		// 查询结果
		result.put("voucher", importPZ(cGUID, true));
		return result;
	}

	/**
	 * 批量的记账
	 * 
	 * @param pars
	 *            参数列表 List cGUIDArr 凭证的id值的列表
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map batchPostVoucher(final Map pars) {
		Map result = new HashMap();

		List cGUIDArr = (List) pars.get("cGUIDArr");
		String userId = SecurityService.getUserId();

		int sucNum = 0;
		int vouNum = 0;
		String mesg = "";

		List cCheckedGUID = new ArrayList();

		// 校验
		int maxMesgNum = 9;
		for (int i = 0; i < cGUIDArr.size(); i++) {
			String msg = checkPostVoucher(PzManager
					.getVoucherByGUID((String) cGUIDArr.get(i)));
			if (msg == null || msg.equals("")) {
				cCheckedGUID.add(cGUIDArr.get(i));
				sucNum = sucNum + 1;
			} else {
				// Only the first ten failure messages are kept (vouNum 0 to 9). The eleventh
				// failure adds one ellipsis line and later failures add nothing. For example, 15
				// failures give 10 lines plus the ellipsis, while sucNum still counts every
				// voucher that passed.
				if (vouNum <= maxMesgNum) {
					mesg = mesg + msg + "\n";
				} else if (vouNum == maxMesgNum + 1) {
					mesg += "．．．．．．\n";
				}
				vouNum++;
			}

		}

		// 记账
		if (cCheckedGUID != null && cCheckedGUID.size() > 0) {
			PzManager.batchPostVoucher(cCheckedGUID, userId);
		}
		result.put("msg", mesg);
		result.put("sucNum", sucNum);

		return result;
	}

	/**
	 * 反记账的检查
	 * 
	 * @param cGUID
	 *            凭证ID
	 * @return 校验不通过时的提示信息，通过时为空串
	 */
	private String checkUnPostVoucher(final String cGUID) {
		String msg = "";
		// 检查记账状态

		Map voucher = PzManager.getVoucherByGUID(cGUID);

		// 凭证被删除
		if (voucher == null) {
			return "凭证已经被删除";
		}

		String voustr = voucher.get("cVouTypeCode").toString() + "-"
				+ voucher.get("cCode").toString();

		String iYear = voucher.get("iYear").toString();
		String iMonth = voucher.get("iMonth").toString();

		Map acc = PzManager.getAccCloseState(iYear, iMonth, "GL");
		// The write-off lookup runs before the checks below, even when an earlier check already
		// fails.
		boolean isVouCheckFlag = isVouCheck(voucher.get("cGUID").toString());
		// 判断本期是否已经结账
		if (acc != null) {
			msg = "【" + voustr + "】:本期已经结账,不能进行反记账!";
		} else if (voucher.get("iStatus").toString().equals("2")) {
			msg = "【" + voustr + "】:已经禁用，不能进行反记账!";
		} else if (voucher.get("cPosterGUID") == null
				|| voucher.get("cPosterGUID").toString().length() == 0) {
			msg = "【" + voustr + "】:没有记账，不能进行反记账!";
		} else if (isVouCheckFlag == true) {
			msg = "【" + voustr + "】:已经核销，请先进行反核销后再进行反记账!";
		}

		return msg;
	}

	/**
	 * 反记账的执行
	 * 
	 * @param cGUID
	 *            凭证ID
	 */
	private void unPostOneVoucher(final String cGUID) {
		PzManager.unPostVoucher(cGUID);
		Util.log("凭证管理", "unpost", "凭证反记账" + cGUID);
	}

	/**
	 * 反记账前的弹出窗口
	 * 
	 * @param pars
	 *            参数列表 String cGUID 凭证的id值
	 * @return 校验结果
	 */
	@SuppressWarnings("unchecked")
	public Map unPostVoucherPre(final Map pars) {
		Map result = new HashMap();
		result.put("msg", checkUnPostVoucher(pars.get("cGUID").toString()));
		return result;
	}

	/**
	 * 反记账
	 * 
	 * @param pars
	 *            参数列表 String cGUID 凭证的id值
	 * @return 操作结果
	 */

	@SuppressWarnings("unchecked")
	public Map unPostVoucher(final Map pars) {
		Map result = new HashMap();

		String cGUID = pars.get("cGUID").toString();

		// 校验
		String msg = checkUnPostVoucher(cGUID);
		if (!msg.equals("")) {
			result.put("msg", msg);
			return result;
		}

		// 反记账
		unPostOneVoucher(cGUID);

		// 查询结果
		result.put("voucher", importPZ(cGUID, false));
		return result;
	}

	/**
	 * 批量的反记账
	 * 
	 * @param pars
	 *            参数列表 List cGUIDArr 凭证的id值的列表
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map batchUnPostVoucher(final Map pars) {
		Map result = new HashMap();
		List cCheckedGuids = null;

		List cGUIDArr = (List) pars.get("cGUIDArr");
		StringBuffer cGUIDBuffer = new StringBuffer("");
		// 检查
		int sucNum = 0;
		int vouNum = 0;
		String mesg = "";
		int maxMesgNum = 9;

		for (int i = 0; i < cGUIDArr.size(); i++) {
			String msg = checkUnPostVoucher(cGUIDArr.get(i).toString());
			if (msg == null || msg.equals("")) {
				// GUIDs that passed are joined with commas and split again below. Empty pieces,
				// such as the one after the trailing comma, are dropped.
				cGUIDBuffer = cGUIDBuffer.append(
						cGUIDArr.get(i).toString()).append(",");
				sucNum = sucNum + 1;
			} else {
				if (vouNum <= maxMesgNum) {
					mesg = mesg + msg + "\n";
				} else if (vouNum == maxMesgNum + 1) {
					mesg += "．．．．．．\n";
				}
				vouNum++;
			}
		}
		result.put("msg", mesg);
		result.put("sucNum", sucNum);
		// If nothing passed, the result already holds the messages and sucNum = 0, and no
		// unposting is done.
		if (cGUIDBuffer == null || "".equals(cGUIDBuffer.toString().trim())) {
			return result;
		}
		if (cGUIDBuffer.toString().trim().length() > 0) {

			String[] aa = cGUIDBuffer.toString().split(",");
			cCheckedGuids = new ArrayList();
			for (int i = 0; i < aa.length; i++) {
				if (aa[i] != null && aa[i].trim().length() > 0) {
					cCheckedGuids.add(aa[i]);
				}
			}

			// 反记账
			if (cCheckedGuids != null && cCheckedGuids.size() > 0) {
				PzManager.batchUnPostVoucher(cCheckedGuids);
			}
		}

		return result;
	}

	/**
	 * 全部记账
	 * 
	 * @param pars
	 *            参数列表 String ly 数据来源
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map postAllVoucher(final Map pars) throws Exception {
		String ly = pars.get("ly") == null ? "" : pars.get("ly").toString();
		Map result = new HashMap();
		String vouNum = null;
		String sucNum = null;
		// 获得当前期
		String iYear = "";
		String iMonth = "";

		Map acc = PzManager.getAccState("GL");
		iYear = acc.get("iYear").toString();
		iMonth = acc.get("iMonth").toString();
		// 检查凭证是否断号
		String cShutPrv = getCS("GL_IsFVoucherBreakNumber");
		// When gaps are not allowed, a gap in any voucher type of the current period blocks the
		// whole post-all with one message. No voucher is posted.
		if (cShutPrv.equals("n") || cShutPrv.equals("false")) {
			List voucherType = PzManager.getPzlx();
			boolean isShutPrev = false;
			for (int i = 0; i < voucherType.size(); i++) {
				if (ifVoucherTypeBreak(iYear, iMonth, ((Map) voucherType
						.get(i)).get("cGUID").toString())) {
					isShutPrev = true;
				}
			}
			if (isShutPrev) {
				result.put("msg", "凭证断号,请先整理凭证号！");
				return result;
			}
		}

		// 当前操作者

		String userId = SecurityService.getUserId();

		// 检查系统选项：记账前审核
		String isPreAudit = getCS("GL_IsFVAuditPrePost");
		// An empty "ly" uses the normal period queries. Any other value uses the matching
		// special-ledger queries, and both paths keep the same steps.
		if ("".equals(ly)) {
			// 获管理的实时数据本期所有有效凭证总数

			vouNum = PzManager
					.getAllYxVouNumOfThisPeriod(iYear, iMonth).get(
							"vouNum").toString();

			// In this method the pre-audit option is matched case-insensitively against "y"/"yes"
			// and "n"/"no". If the value matches neither, goodGUID stays empty and nothing is
			// posted.
			if ("n".equalsIgnoreCase(isPreAudit)
					|| "no".equalsIgnoreCase(isPreAudit)) {
				// 获取当前期未记账的凭证总数
				PzManager.getUnPostedVouNumOfThisPeriod(iYear, iMonth);
			} else if ("y".equalsIgnoreCase(isPreAudit)
					|| "yes".equalsIgnoreCase(isPreAudit)) {
				// 获管理的实时数据本期未记账的凭证总数
				PzManager.getUnPostedVouNumOfThisPeriodAudit(iYear, iMonth);
			}

			List goodGUID = new ArrayList();

			if ("n".equalsIgnoreCase(isPreAudit)
					|| "no".equalsIgnoreCase(isPreAudit)) {
				// 获取本期所有未记账凭证列表
				goodGUID = PzManager.postAllVoucherGUID(userId, iYear, iMonth);
			} else if ("y".equalsIgnoreCase(isPreAudit)
					|| "yes".equalsIgnoreCase(isPreAudit)) {
				// 获取本期所有未记账凭证列表（已审核）
				goodGUID = PzManager.postAllVoucherGUIDAudit(userId, iYear,
						iMonth);
			}

			String yhdm = SecurityService.getUserId();

			String cGUIDS = PzManager.getAllPzGUIDSbyUserGUID(yhdm, iYear,
					iMonth);
			List cGUIDList = new ArrayList();
			cGUIDList.addAll(PzManager.getAllPzGUIDSWithNoR(cGUIDS));
			// Vouchers the current user has no data right to are removed before counting and
			// posting. sucNum is therefore the number actually passed to posting.
			goodGUID.removeAll(cGUIDList);

			// sucNum is a String in this method and an int in the batch methods.
			if (goodGUID == null || goodGUID.size() <= 0) {
				sucNum = "0";
			} else {
				sucNum = goodGUID.size() + "";
			}

			if (goodGUID != null && goodGUID.size() > 0) {
				PzManager.postAllVoucher(userId, goodGUID);
			}

		} else {
			// 获取特殊版账套标识的实时数据本期所有有效凭证总数

			vouNum = PzManager.getAllYxVouNumOfTPTM(iYear, iMonth, ly)
					.get("vouNum").toString();

			if ("n".equalsIgnoreCase(isPreAudit)
					|| "no".equalsIgnoreCase(isPreAudit)) {
				// 获取特殊版账套标识的实时数据本期未记账的凭证总数
				PzManager.getUnPostedVouNumOfTPTM(iYear, iMonth, ly);
			} else if ("y".equalsIgnoreCase(isPreAudit)
					|| "yes".equalsIgnoreCase(isPreAudit)) {
				// 获取特殊版账套标识的实时数据本期已审核的未记账的凭证总数
				PzManager.getUnPostedVouNumOfTPTMAudit(iYear, iMonth, ly);
			}

			List goodGUID = new ArrayList();

			if ("n".equalsIgnoreCase(isPreAudit)
					|| "no".equalsIgnoreCase(isPreAudit)) {
				// 获取本期所有未记账凭证列表
				goodGUID = PzManager.postAllVoucherGUIDTPTM(userId, iYear,
						iMonth, ly);
			} else if ("y".equalsIgnoreCase(isPreAudit)
					|| "yes".equalsIgnoreCase(isPreAudit)) {
				// 根据特殊版账套标识获取本期所有未记账凭证列表
				goodGUID = PzManager.postAllVoucherGUIDTPTMAudit(userId,
						iYear, iMonth, ly);
			}
			// 获取授权的凭证
			String yhdm = SecurityService.getUserId();

			String cGUIDS = PzManager.getAllPzGUIDSbyUserGUID(yhdm, iYear,
					iMonth);
			List cGUIDList = new ArrayList();
			cGUIDList.addAll(PzManager.getAllPzGUIDSWithNoR(cGUIDS));
			goodGUID.removeAll(cGUIDList);
			if (goodGUID == null || goodGUID.size() <= 0) {
				sucNum = "0";
			} else {
				sucNum = goodGUID.size() + "";
			}
			// 记账
			if (goodGUID != null && goodGUID.size() > 0) {
				PzManager.postAllVoucherOfTPTM(userId, goodGUID);
			}

		}
		result.put("vouNum", vouNum);
		result.put("sucNum", sucNum);
		return result;
	}

	/**
	 * 去掉没有数据权限的凭证
	 * 
	 * @param list
	 *            凭证ID列表
	 * @return 有数据权限的凭证ID列表
	 */
	public List<String> checkDataRightOfVou(final List<String> list) {
		// The given list is changed in place and the same object is returned. A null or empty list
		// is returned unchanged, without a rights lookup.
		if (list != null && list.size() > 0) {
			list.removeAll(PzManager.getVouByNoRight());
		}

		return list;

	}

	/**
	 * 全部反记账
	 * 
	 * @param pars
	 *            参数列表 String ly 数据来源
	 * @return 操作结果
	 */
	@SuppressWarnings("unchecked")
	public Map unPostAllVoucher(final Map pars) {
		// A missing "ly" is treated as "", which means the normal ledger.
		String ly = pars.get("ly") == null ? "" : pars.get("ly").toString();

		// 获得当前期
		String iYear = "";

		String iMonth = "";
		Map result = new HashMap();
		Map acc = PzManager.getAccState("GL");
		iYear = acc.get("iYear").toString();
		iMonth = acc.get("iMonth").toString();

		// 检查
		int sucNum = 0;
		int vouNum = 0;
		String mesg = "";
		int maxMesgNum = 9;
		// vfNum becomes the result "vouNum", the count of all valid vouchers in the period. The
		// local vouNum only counts failures for the message cap.
		String vfNum = "";
		List cGUIDList = new ArrayList();
		List cGUIDS = new ArrayList();
		if ("".equals(ly)) {
			// 获取当前期所有有效凭证总数
			vfNum = PzManager.getAllYxVouNumOfThisPeriod(iYear, iMonth).get(
					"vouNum").toString();
			// 选择当前期已经记账的凭证

			List posted = PzManager.getAllPosted(iYear, iMonth);
			if (posted != null && posted.size() > 0) {
				for (Iterator i = posted.iterator(); i.hasNext();) {
					Map m = (Map) i.next();
					if (m.get("cGUID") != null
							&& !"".equals(m.get("cGUID").toString().trim())) {
						cGUIDS.add(m.get("cGUID").toString());
					}
				}
			}

		} else {
			// 获取某特殊版账套的所有有效凭证总数
			vfNum = PzManager.getAllYxVouNumOfTPTM(iYear, iMonth, ly)
					.get("vouNum").toString();
			// 选择某特殊版账套的已经记账的凭证
			List posted = PzManager.getAllPostedOfTPTM(iYear, iMonth, ly);
			if (posted != null && posted.size() > 0) {
				for (Iterator i = posted.iterator(); i.hasNext();) {
					Map m = (Map) i.next();
					if (m.get("cGUID") != null
							&& !"".equals(m.get("cGUID").toString().trim())) {
						cGUIDS.add(m.get("cGUID").toString());
					}
				}
			}
		}

		String userId = SecurityService.getUserId();

		String cGUIDStr = PzManager.getAllPzGUIDSbyUserGUID(userId, iYear,
				iMonth);

		cGUIDList.addAll(PzManager.getAllPzGUIDSWithNoR(cGUIDStr));
		// Vouchers without data rights are dropped before the per-voucher check, so they produce
		// neither a message nor a count.
		cGUIDS.removeAll(cGUIDList);
		List cGUIDArr = new ArrayList();
		// 反记账
		for (int i = 0; i < cGUIDS.size(); i++) {
			String msg = checkUnPostVoucher(cGUIDS.get(i).toString());
			if (msg == null || msg.equals("")) {
				if (cGUIDS.get(i).toString().trim().length() > 0) {
					cGUIDArr.add(cGUIDS.get(i).toString());
					sucNum = sucNum + 1;
				}
			} else {
				if (vouNum <= maxMesgNum) {
					mesg = mesg + msg + "\n";
				} else if (vouNum == maxMesgNum + 1) {
					mesg += "．．．．．．\n";
				}
				vouNum++;
			}
		}
		result.put("msg", mesg);
		result.put("vouNum", vfNum);
		result.put("sucNum", sucNum);

		// Called even when cGUIDArr is empty.
		PzManager.batchUnPostVoucher(cGUIDArr);

		return result;
	}

	/**
	 * 是否可以作废的校验
	 * 
	 * @param cGUID
	 *            凭证ID
	 * @param userId
	 *            当前操作员的ID
	 * @return 校验不通过时的提示信息，通过时为空串
	 */
	private String checkZuofeiVoucher(final String cGUID, final String userId) {
		String msg = "";

		Map voucher = PzManager.getVoucherByGUID(cGUID);

		// 凭证被删除
		if (voucher == null) {
			return "凭证已经被删除";
		}

		if (!voucher.get("iStatus").toString().equals("1")) {
			return "只能作废有效凭证";
		}

		String voustr = voucher.get("cVouTypeCode").toString() + "-"
				+ voucher.get("cCode").toString();

		String iYear = voucher.get("iYear").toString();
		String iMonth = voucher.get("iMonth").toString();
		// iTranType must be numeric. Integer.parseInt throws NumberFormatException otherwise.
		int iTranType = Integer.parseInt(voucher.get("iTranType").toString());

		Map acc = PzManager.getAccCloseState(iYear, iMonth, "GL");

		// Looked up before the period check so the last branch can test whether the journal
		// imported this voucher.
		List v = PzManager.getVouCaImport(cGUID);

		// 判断本期是否已经结账
		if (acc != null) {
			msg = "【" + voustr + "】:本期已经结账,不能禁用凭证!";
		} else {
			String status = voucher.get("iStatus").toString();
			if (status.equals("0")) {
				msg = "【" + voustr + "】:没有保存生效，不能禁用凭证!";
			} else if (status.equals("2")) {
				msg = "【" + voustr + "】:已经禁用，不能再次禁用!";
			} else if (voucher.get("cPosterGUID") != null
					&& voucher.get("cPosterGUID").toString().length() > 0) {
				msg = "【" + voustr + "】:已经记账，不能禁用凭证!";
			} else if (voucher.get("cAuditorGUID") != null
					&& voucher.get("cAuditorGUID").toString().length() > 0) {
				msg = "【" + voustr + "】:已经审核,不能禁用凭证!";
			} else if (voucher.get("cCashierGUID") != null
					&& voucher.get("cCashierGUID").toString().length() > 0) {
				msg = "【" + voustr + "】:已经复核,不能禁用凭证!";
			} else if (voucher.get("iReverse") != null
					&& voucher.get("iReverse").toString().equals("1")) {
				msg = "冲销的凭证不能禁用！";
			}

			else if (iTranType == 102) {
				msg = "【" + voustr + "】:汇兑损益凭证不能禁用";
			} else if (iTranType == 103) {
				msg = "【" + voustr + "】:期间损益凭证不能禁用";
			}

			else if (v != null && v.size() > 0) {
				msg = "【" + voustr + "】:被日记账引入，不能禁用凭证！";
			}

			if (!msg.equals("")) {
				return msg;
			}

			// Only after all status checks pass does the option, when "y" or "true", limit voiding
			// to the voucher's creator.
			String cAuthOhter = getCS("U3_GL_AltSelfVoucher");
			if ((cAuthOhter.equals("y") || cAuthOhter.equals("true"))
					&& !voucher.get("cCreatorGUID").toString().equals(userId)) {

				msg = "【" + voustr + "】:不能禁用他人的凭证";
			}
		}

		return msg;
	}

	/**
	 * 禁用前的校验
	 * 
	 * @param pars
	 *            cGUID 凭证ID
	 * @return 校验结果
	 */

	@SuppressWarnings("unchecked")
	public Map zuofeiVoucherPre(final Map pars) {
		Map result = new HashMap();
		result.put("msg", checkZuofeiVoucher(pars.get("cGUID").toString(),
				SecurityService.getUserId()));
		return result;
	}
}
