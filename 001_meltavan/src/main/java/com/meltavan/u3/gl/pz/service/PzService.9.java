package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.keygen.BusinessKey;
import com.meltavan.platform.keygen.BusinessKeyMgr;
import com.meltavan.platform.keygen.SimpleKey;
import com.meltavan.platform.u3.U3C;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * 处理凭证相关事宜，为控制器提供凭证保存，修改，删除，审核，复核，复制，过滤，搜索等功能。
 */
public class PzService implements U3GeneralLedge {


    private PzManager PzManager;

    /**
     * 作废凭证，将凭证状态改为禁用
     * 
     * @param para
     * @return
     */
    public Map zuofeiVoucher(Map para) {
        Map returnMap = new HashMap();
        String cGUID = para.get("cGUID").toString();
        String userId = para.get("userId").toString();
        String msg = checkZuofeiVoucher(cGUID, userId);
        if (!msg.equals("")) {
            returnMap.put("msg", msg);
            return returnMap;
        }

        PzManager.zuofeiVoucher(cGUID, 2);
        Util.log("凭证管理", "zuofei", "凭证禁用" + cGUID);
        // The voucher is reloaded after the status change, so the caller receives the new state.
        returnMap.put("voucher", importPZ(cGUID, false));

        return returnMap;
    }

    /**
     * 批量作废凭证
     * 
     * @param para
     * @return
     */
    public Map batchZuofeiVoucher(Map para) {
        HashMap returnMap = new HashMap();
        String msg = "";
        int sucNum = 0;
        int num = 0;
        int nummax = 9;
        List cGUIDArr = (List) para.get("cGUIDArr");
        String userId = para.get("userId").toString();
        for (int i = 0; i < cGUIDArr.size(); i++) {
            String cGUID = cGUIDArr.get(i).toString();
            String uMsg = checkZuofeiVoucher(cGUID, userId);
            if (uMsg != null && !uMsg.equals("")) {
                // Only the first 10 failure messages (num 0 to 9) are kept. The 11th failure adds
                // one "．．．．．．" line, and later failures are only counted. So 15 failures give 10
                // messages plus that line.
                if (num <= nummax) {
                    msg = msg + uMsg + "\n";
                } else if (num == nummax + 1) {
                    msg = msg + "．．．．．．\n";
                }
                num++;
            } else {
                PzManager.zuofeiVoucher(cGUID, 2);
                sucNum++;
            }
        }
        returnMap.put("msg", msg);
        returnMap.put("sucNum", sucNum);
        return returnMap;
    }

    /**
     * 批量启用凭证
     * 
     * @param para
     * @return
     */
    public Map batchUnZuofeiVoucher(Map para) {
        HashMap returnMap = new HashMap();
        String msg = "";
        int sucNum = 0;
        int num = 0;
        int nummax = 9;
        List cGUIDArr = (List) para.get("cGUIDArr");
        String userId = para.get("userId").toString();
        for (int i = 0; i < cGUIDArr.size(); i++) {
            String cGUID = cGUIDArr.get(i).toString();
            String uMsg = checkUnZuofeiVoucher(cGUID, userId);
            if (uMsg != null && !uMsg.equals("")) {
                if (num <= nummax) {
                    msg = msg + uMsg + "\n";
                } else if (num == nummax + 1) {
                    msg = msg + "．．．．．．\n";
                }
                num++;
            } else {
                PzManager.zuofeiVoucher(cGUID, 1);
                sucNum++;
            }
        }
        returnMap.put("msg", msg);
        returnMap.put("sucNum", sucNum);
        return returnMap;
    }

    private String checkUnZuofeiVoucher(String cGUID, String userId) {
        String msg = "";
        Map pzMap = PzManager.getVoucherByGUID(cGUID);
        // The first failing check decides the message. The closed-period check comes first, and
        // the creator check runs only when no status check has failed.
        if (pzMap == null) {
            return "凭证已经被删除";
        }
        String cPzCode = pzMap.get("cVouTypeCode").toString() + "-"
                + pzMap.get("cCode").toString();
        String iYear = pzMap.get("iYear").toString();
        String iMonth = pzMap.get("iMonth").toString();
        Map account = PzManager.getAccCloseState(iYear, iMonth, "GL");
        if (account != null) {
            msg = "【" + cPzCode + "】" + ":本期已经结账,不能启用凭证!";
        } else if (!pzMap.get("iStatus").toString().equals("2")) {
            msg = "【" + cPzCode + "】" + ":没有禁用，不能进行启用!";
        } else if (pzMap.get("cPosterGUID") != null
                && pzMap.get("cPosterGUID").toString().length() > 0) {
            msg = "【" + cPzCode + "】" + ":已经记账，不能进行启用!";
        } else if (pzMap.get("cAuditorGUID") != null
                && pzMap.get("cAuditorGUID").toString().length() > 0) {
            msg = "【" + cPzCode + "】" + ":已经审核,不能进行启用!";
        } else if (pzMap.get("cCashierGUID") != null
                && pzMap.get("cCashierGUID").toString().length() > 0) {
            msg = "【" + cPzCode + "】" + ":已经复核,不能进行启用!";
        }
        if (!msg.equals("")) {
            return msg;
        }
        String AltSelfVoucher = getCS("U3_GL_AltSelfVoucher");
        // When this parameter is "y" or "true", only the creator may re-enable a voucher.
        if (AltSelfVoucher.equals("y") || AltSelfVoucher.equals("true")) {
            if (!pzMap.get("cCreatorGUID").toString().equals(userId)) {
                return "【" + cPzCode + "】" + ":不能启用别人的凭证";
            }
        }
        return msg;
    }

    /**
     * 启用凭证前的检查
     * 
     * @param para
     * @return
     */
    public Map unZuofeiVoucherPre(Map para) {
        Map returnMap = new HashMap();
        String cGUID = para.get("cGUID").toString();
        String userId = para.get("userId").toString();
        String msg = checkUnZuofeiVoucher(cGUID, userId);
        returnMap.put("msg", msg);
        return returnMap;
    }

    /**
     * 启用凭证
     * 
     * @param para
     * @return
     */
    public Map unZuofeiVoucher(Map para) {
        Map returnMap = new HashMap();
        String cGUID = para.get("cGUID").toString();
        String userId = para.get("userId").toString();
        String msg = checkUnZuofeiVoucher(cGUID, userId);
        if (!msg.equals("")) {
            returnMap.put("msg", msg);
            return returnMap;
        }

        PzManager.zuofeiVoucher(cGUID, 1);
        Util.log("凭证管理", "unzuofei", "凭证启用" + cGUID);
        returnMap.put("voucher", importPZ(cGUID, false));

        return returnMap;
    }

    /**
     * 删除凭证
     * 
     * @param para
     *            包含要删除的凭证ID列表 cGUIDArr
     * @return
     * @throws SQLException
     */
    public Map deleteVoucher(Map para) throws SQLException {
        Map returnMap = new HashMap();
        List cGUIDArr = (List) para.get("cGUIDArr");
        String userId = para.get("userId").toString();
        String ly = para.get("ly").toString();
        String msg = "";
        int sucNum = 0;
        int num = 0;
        int nummax = 9;
        Map pzMap = null;
        List nycodeList = new ArrayList();

        for (int i = 0; i < cGUIDArr.size(); i++) {
            // The voucher is read before deleteVoucherPre. If it is gone, deleteVoucherPre returns
            // a message, so the null map never reaches the else branch.
            pzMap = PzManager.getVoucherByGUID(cGUIDArr.get(i).toString());
            String uMsg = deleteVoucherPre(null, userId, cGUIDArr.get(i)
                    .toString(), ly);
            if (uMsg != null && !uMsg.equals("")) {
                if (num <= nummax) {
                    msg = msg + uMsg + "\n";
                } else if (num == nummax + 1) {
                    msg = msg + "．．．．．．\n";
                }
                num++;
            } else {
                String cOrignalVouGUID = null;
                // iReverse "1" with an original GUID marks a reversing voucher, and the original
                // GUID goes to deleteVoucher. iReverse "1" without one marks a voucher that has
                // itself been reversed, so it is refused and counted as a failure.
                if (pzMap.get("iReverse") != null
                        && pzMap.get("iReverse").toString().equals("1")) {
                    if (pzMap.get("cOrignalVouGUID") == null) {
                        if (num <= nummax) {
                            msg = msg + "凭证已被冲销，不能删除!" + "\n";
                        } else if (num == nummax + 1) {
                            msg = msg + "．．．．．．\n";
                        }
                        num++;
                        continue;
                    }
                    cOrignalVouGUID = pzMap.get("cOrignalVouGUID").toString();
                }
                Object itrantype = pzMap.get("iTranType");
                PzManager.deleteVoucher(cGUIDArr.get(i).toString(),
                        cOrignalVouGUID, itrantype);
                sucNum++;
                Util.log("凭证管理", "delete", "删除凭证" + cGUIDArr.get(i).toString());
                // Only vouchers that had a code queue a renumbering. The same period and type can
                // be queued more than once.
                if (pzMap.get("cCode") != null
                        && pzMap.get("cCode").toString().length() > 0) {
                    Map codemap = new HashMap();
                    codemap.put("iYear", pzMap.get("iYear"));
                    codemap.put("iMonth", pzMap.get("iMonth"));
                    codemap.put("cVouTypeGUID", pzMap.get("cVouTypeGUID"));
                    nycodeList.add(codemap);
                }

            }
        }
        returnMap.put("msg", msg);
        returnMap.put("sucNum", sucNum);

        // Numbering gaps are tidied only after every deletion in the batch, and only when the
        // parameter is "y" or "true".
        String GLVVoucherCoderegule = getCS("GL_VVoucherCodeRegule");
        if (GLVVoucherCoderegule.equals("y")
                || GLVVoucherCoderegule.equals(true + "")) { // 整理凭证断号
            for (int i = 0; i < nycodeList.size(); i++) {
                Map nycode = (Map) nycodeList.get(i);
                String iYear = nycode.get("iYear").toString();
                String iMonth = nycode.get("iMonth").toString();
                String cVouTypeGUID = nycode.get("cVouTypeGUID").toString();
                PzManager.tidyPzCode(iYear, iMonth, cVouTypeGUID);
            }
        }
        return returnMap;
    }

	public String deleteVoucherPre(String dbsvr/* 暂时无用 */,String userId, String cGUID,String ly) {
		Map pzMap = PzManager.getVoucherByGUID(cGUID);

		String msg = "";
		if (pzMap == null) {
			return "凭证已经被删除";
		}

		String iYear = pzMap.get("iYear").toString();
		String iMonth = pzMap.get("iMonth").toString();
		Object cVouTypeCodeText = null == pzMap.get("cVouTypeCode") ? ""
				: (pzMap.get("cVouTypeCode"));
		String cVouTypeCode = cVouTypeCodeText + "-"
				+ pzMap.get("cCode").toString();

		String AltSelfVoucher = getCS("U3_GL_AltSelfVoucher");
		String GLGenVoucherDel = getCS("GL_GenVoucherDel");

		// 启用了参数限制时，不能删除别人的凭证
		if (!AltSelfVoucher.equals("y") && !AltSelfVoucher.equals("true")
				|| pzMap.get("cCreatorGUID").toString().equals(userId)) {

			// Status 0 returns an empty message right after the other-system check. That skips the
			// close, posting, audit, review, journal, binding and gap checks.
			int iStatus = Integer.parseInt(pzMap.get("iStatus").toString());
			// 参数 GL_GenVoucherDel 为“n”时，在总账界面不允许删除其他系统生成的凭证
			if (null != pzMap.get("cSysType") && iStatus == 1
					&& (GLGenVoucherDel.equals("n") || GLGenVoucherDel
							.equals("false"))) {
				// Source "WS" may delete vouchers from any system. Any other source may delete
				// only vouchers whose cSysType matches it.
				if (!ly.equals("WS")
						&& !pzMap.get("cSysType").toString().equals(ly)) {
					return "【" + cVouTypeCode + "】" + ":其他业务系统生成的凭证不能在此删除！";
				}
			}
			if (iStatus == 0) {
				return msg;
			}
			Map account = PzManager.getAccCloseState(iYear, iMonth, "GL");
			Map sysAccount = null;

			// Vouchers from another system also need that system's period to be open.
			if (!pzMap.get("cSysType").toString().equals("GL")) {
				sysAccount = PzManager.getAccCloseState(iYear, iMonth, pzMap
						.get("cSysType").toString());
			}
			List catchlist = PzManager.getVouCaImport(cGUID);

			if (account != null) {
				msg = "【" + cVouTypeCode + "】" + ":本期已经结账,不能删除凭证!";
			}

			else if (sysAccount != null) {
				msg = "【" + cVouTypeCode + "】" + ":"
						+ sysAccount.get("cTranName") + "已经结账,不能删除凭证!";
			} else if (pzMap.get("cPosterGUID") != null
					&& pzMap.get("cPosterGUID").toString().length() > 0) {
				msg = "【" + cVouTypeCode + "】" + ":已经记账，若删除数据请先反记账";
			} else if (pzMap.get("cAuditorGUID") != null
					&& pzMap.get("cAuditorGUID").toString().length() > 0) {
				msg = "【" + cVouTypeCode + "】" + ":已经审核，若删除数据请先反审核";
			} else if (pzMap.get("cCashierGUID") != null
					&& pzMap.get("cCashierGUID").toString().length() > 0) {
				msg = "【" + cVouTypeCode + "】" + ":已经复核，若删除数据请先反复核";
			} else if (catchlist != null && catchlist.size() > 0) {
				msg = "【" + cVouTypeCode + "】" + ":被日记账引入，不能删除凭证！";
			}
			// The binding lookup runs only when every earlier check has passed.
			if (msg.equals("")) {
				List vouBookInList = PzManager.vouBookIn(cGUID);
				if (vouBookInList != null && vouBookInList.size() > 0) {
					msg = "【" + cVouTypeCode + "】" + ":已经被装订，不能被删除";
				}
			}
			if (!msg.equals("")) {
				return msg;
			}
			// Only the value "n" forbids gaps. Statuses 1 and 2 are refused when a later voucher
			// in the number sequence is already audited or posted.
			if (getCS("GL_IsFVoucherBreakNumber").equals("n")
					&& (iStatus == 1 || iStatus == 2)) {
				List haveDoList = PzManager.getBackVou_HaveDo(cGUID);
				if (haveDoList.size() > 0) {
					return "【" + cVouTypeCode + "】"
							+ ":参数定义不允许凭证断号，且该凭证号后存在审核或记账凭证，不能删除！";

				}
			}

			return msg;
		} else {
			return "【" + cVouTypeCode + "】" + ":不能删除他人录入的总账凭证";
		}
	}

	/**
	 * 凭证冲销类型验证
	 * 
	 * @param para
	 *            包含凭证GUID cGUID
	 * @return
	 */
	public Map redVoucherPre(Map para) {
		Map returnMap = new HashMap();
		String cGUID = para.get("cGUID").toString();
		String msg = checkRedVoucher(cGUID, null);
		returnMap.put("msg", msg);
		return returnMap;
	}

	/**
	 * 凭证冲销类型验证
	 * 
	 * @param bu_pzguid
	 *            凭证GUID
	 * @return
	 */
	private String checkRedVoucher(String bu_pzguid, String SysType) {
		// Checks run in a fixed order and the first failing one supplies the message: deleted, not
		// posted, already reversed or itself a reversal, written off, then the invoicing or
		// certification origin.
		Map pzMap = PzManager.getVoucherByGUID(bu_pzguid);

		String msg = "";
		if (pzMap == null) {
			msg = "凭证已经被删除";
		} else if (pzMap.get("cPosterGUID") == null
				|| pzMap.get("cPosterGUID").toString().length() == 0) {
			msg = "凭证未记账，不需要红冲！";
		} else if (pzMap.get("iReverse") != null
				&& pzMap.get("iReverse").toString().equals("1")) {
			if (pzMap.get("cOrignalVouGUID") != null
					&& !pzMap.get("cOrignalVouGUID").toString().equals("")) {
				msg = "凭证是冲销凭证,不能进行红冲！";
			} else {
				msg = "凭证已经被冲销过,不能重复冲销！";
			}

		} else if (isVouCheck(bu_pzguid)) {
			msg = "凭证已经核销，不允许冲销！";
		}

		else if (null != pzMap.get("cSysType")) {
			if (null == SysType) {
				if (pzMap.get("cSysType").toString().equals("TI")) {
					msg = "开票生成的凭证只能从开票系统冲销";
				} else if (pzMap.get("cSysType").toString().equals("RZ")) {
					msg = "网上认证生成的凭证只能从认证系统冲销";
				}
			}
		}
		return msg;
	}

	/**
	 * 凭证红冲
	 * 
	 * @param dbsvr
	 * @param userId
	 * @param cGUID
	 *            原凭证GUID
	 * @return 红冲凭证的GUID
	 */
	public String redVoucher(String dbsvr, String userId, String cGUID) {
		if (cGUID == null) {
			cGUID = "";
		}
		// dbsvr is passed as the system type. This means the TI/RZ rule in checkRedVoucher applies
		// only when dbsvr is null.
		String msg = this.checkRedVoucher(cGUID,dbsvr);
		if (msg != null && msg.length() > 0) {
			throw new BusinessException(msg);
		}

		boolean lb_red = true; // 红冲

		Map pzMap = importPZ(cGUID, lb_red);
		if (pzMap == null) {
			return null;
		}
		String cVouTypeGUID = pzMap.get("cVouTypeGUID").toString();
		String cVouTypeCode = pzMap.get("cVouTypeCode").toString();
		String cCode = pzMap.get("cCode").toString();

		Date date = new Date();
		SimpleDateFormat formatB = new SimpleDateFormat("",
				Locale.SIMPLIFIED_CHINESE);
		formatB.applyPattern("yyyy-MM-dd");
		// The reversing voucher is dated today and placed in the period of today's date, not the
		// original's period. A message from getPeriod aborts the reversal.
		Map periodMap = getPeriod(formatB.format(date));

		if (periodMap.get("msg") != null
				&& periodMap.get("msg").toString().length() > 0) {
			throw new BusinessException(periodMap.get("msg").toString());
		}
		String iyear = periodMap.get("iYear").toString();
		String imonth = periodMap.get("iMonth").toString();
		formatB.applyPattern("yyyy-MM-dd HH:mm:ss.SSSS");
		String vouchedateString = formatB.format(date); // 有时间

		BusinessKeyMgr codeKeyMgr = new BusinessKeyMgr();
		try {
			codeKeyMgr.setDbsvr(U3C.getAccountDbSvr(dbsvr));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// cCode stays empty during checkVoucher and is filled only after the new GUIDs and the
		// period number have been generated.
		pzMap.put("cCode", null); // 暂时设置为空，生成编号后再设置值
		pzMap.put("iYear", iyear);
		pzMap.put("iMonth", imonth);
		pzMap.put("dVouDate", vouchedateString);// 冲销当前日期
		pzMap.put("cCreatorGUID", userId);
		pzMap.put("cOrignalVouGUID", cGUID);
		pzMap.put("iReverse", 1);
		// Totals are negated, so an original total of 100 becomes -100.0 on the reversing voucher.
		pzMap.put("iDebitTotal",
				0.0 - Double.parseDouble(pzMap.get("iDebitTotal").toString()));
		pzMap.put("iCreditTotal",
				0.0 - Double.parseDouble(pzMap.get("iCreditTotal").toString()));
		pzMap.put("saveWhat", "save");
		pzMap.put("DbAct", "insert");

		List voucherLine = (List) pzMap.get("voucherLine");
		Map fentry;
		for (int i = 0; i < voucherLine.size(); i++) {
			fentry = (Map) voucherLine.get(i);
			// Each line summary is prefixed with "冲_", the voucher type code and the original
			// code, so the reversal can be traced back to its source.
			fentry.put("cSummary", "冲_" + cVouTypeCode + "_" + cCode + "_"
					+ fentry.get("cSummary"));
			fentry.put("cSummDispName", "冲_" + cVouTypeCode + "_" + cCode + "_"
					+ fentry.get("cSummDispName"));
			// Amounts, foreign amounts and quantities on both sides are all negated, so each line
			// cancels the matching original line.
			fentry.put("iDebitAMT",
					0.0 - Double.parseDouble(fentry.get("iDebitAMT").toString()));
			fentry.put(
					"iCreditAMT",
					0.0 - Double.parseDouble(fentry.get("iCreditAMT")
							.toString()));
			fentry.put(
					"iDebitAMT_F",
					0.0 - Double.parseDouble(fentry.get("iDebitAMT_F")
							.toString()));
			fentry.put(
					"iCreditAMT_F",
					0.0 - Double.parseDouble(fentry.get("iCreditAMT_F")
							.toString()));
			fentry.put("iDebitQTY",
					0.0 - Double.parseDouble(fentry.get("iDebitQTY").toString()));
			fentry.put(
					"iCreditQTY",
					0.0 - Double.parseDouble(fentry.get("iCreditQTY")
							.toString()));
			fentry.put("DbAct", "insert");
		}

		// 开票冲销凭证专用 的字段
		pzMap.put("kp_redvoucher", 1);
		// 验证凭证
		msg = this.checkVoucher(pzMap);
		if (msg != null && msg.length() > 0) { // 验证不成功
			throw new BusinessException(msg);
		}

		// 凭证编号，编码规则生成
		String skey1 = SimpleKey.getInstance().genKey();
		// New GUIDs are assigned after validation, and each line's cVouGUID is pointed at the new
		// voucher.
		pzMap.put("cGUID", skey1);

		for (int i = 0; i < voucherLine.size(); i++) {
			fentry = (Map) voucherLine.get(i);
			fentry.put("cGUID", SimpleKey.getInstance().genKey());
			fentry.put("cVouGUID", skey1);
		}
		BusinessKey t_key = new BusinessKey(codeKeyMgr.createSimpleKey("pzcode_" + cVouTypeGUID
				+ "_" + iyear + imonth, 9)); // 生成一个实例
		String s_key = t_key.genKey(null);
		// Keep only the last 9 characters of the generated key, matching the width of 9 passed to
		// createSimpleKey, then parse and print back as an int to drop leading zeros. For example,
		// a key ending in "000000042" gives cCode "42". The key name includes the voucher type and
		// year plus month, so numbering runs per type per period.
		s_key = String
				.valueOf(Integer.parseInt(s_key.substring(s_key.length() - 9,
						s_key.length())));
		pzMap.put("cCode", s_key);

		PzManager.savePz(pzMap);
		return skey1;
	}

	/**
	 * 凭证修改前的检查
	 * 
	 * @param para
	 * @return
	 */
	public Map modifyTempVoucherPre(Map para) {
		Map returnMap = new HashMap();
		String msg = "";
		String cGUID = para.get("cGUID").toString();
		String userId = para.get("userId").toString();
		Map pzMap = PzManager.getVoucherByGUID(cGUID);
		if (pzMap == null) {
			returnMap.put("msg", "凭证已经被删除！");
			return returnMap;
		}
		String iYear = pzMap.get("iYear").toString();
		String iMonth = pzMap.get("iMonth").toString();
		String istatus = MapUtils.getString(pzMap, "iStatus", "1");
		Map account = PzManager.getAccCloseState(iYear, iMonth, "GL");
		String AltSelfVoucher = getCS("U3_GL_AltSelfVoucher");
		// A closed period blocks changes unless the status is "0". A missing iStatus is treated as
		// "1", so it is blocked too.
		if (account != null && !"0".equals(istatus)) { // 结账
			msg = "本期已经结账,不能进行修改!";
		} else if (AltSelfVoucher.equals("y") || AltSelfVoucher.equals("true")) { // 是否修改别人
			if (!pzMap.get("cCreatorGUID").equals(userId)) {
				msg = "不能修改他人录入的总账凭证！";
			}
		}
		returnMap.put("msg", msg);
		return returnMap;
	}
}
