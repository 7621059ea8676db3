package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.preference.Prefer;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.util.PzBudgetUtil;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 凭证服务
 */
public class PzService implements U3GeneralLedge {

	private PzManager PzManager ;
	/**
	 * Only the value CA, in any case, enables the data-source scan in checkCheque.
	 */
	private String cSubSysType;

	

	@Override
	/**
	 * 按操作类型分派到对应的凭证操作前校验。
	 * **/
	@SuppressWarnings("unchecked")
	public Map checkOnePzlbVoucher(Map checkParams) {
		// The act key must be present, because toString is called on it.
		String act = checkParams.get("act").toString();
		Map checkResult = null;
		if (act.equals("auditor")){// 审核
			checkResult = auditVoucherPre(checkParams);
		}else if (act.equals("un_auditor")) {// 反审核
			checkResult = unAuditVoucherPre(checkParams);
		} else if (act.equals("cashier")) {// 出纳签字
			checkResult = cashierVoucherPre(checkParams);
		} else if (act.equals("un_cashier")) {// 弃出纳签字
			checkResult = unCashierVoucherPre(checkParams);
		} else if (act.equals("poster")) {// 过账
			checkResult = postVoucherPre(checkParams);
		} else if (act.equals("un_poster")) {// 弃过账
			checkResult = unPostVoucherPre(checkParams);
		} else if (act.equals("zuofei")) {// 凭证作废
			checkResult = zuofeiVoucherPre(checkParams);
		} else if (act.equals("un_zuofei")) {// 取消作废
			checkResult = unZuofeiVoucherPre(checkParams);
		} else if (act.equals("red")) {// 红冲
			checkResult = redVoucherPre(checkParams);
		} else if (act.equals("modify")) { // 改单
			// This modifies the caller's map before it is validated.
			checkParams.put("flag", 1);// 修改凭证标识
			checkResult = modifyVoucherPre(checkParams);
		}
		// An unrecognised act returns null. A missing act throws.
		return checkResult;
	}
	
	/**
	 * 检验结算号的借贷方向及开票金额
	 * **/
	@SuppressWarnings({ "static-access", "unchecked" })
	@Override
	public Map checkCheque(Map checkParams) {	
    	Map checkResult = new HashMap();
    	Map checkArr = new HashMap();
    	List jshArr=(List) checkParams.get("jshArr");
    	String cPZGUID = checkParams.get("pzGUID") == null ? "" : checkParams.get("pzGUID").toString();
    	String cPzTempGUID = checkParams.get("pzTempGUID") == null ? "" : checkParams.get("pzTempGUID").toString();
    	Map credit = new HashMap();
    	Map debit = new HashMap();
    	
    	Iterator<Map> it = jshArr.iterator();
    	while (it.hasNext()) {
    		Map row = (Map) it.next();
    		String acctGuid = row.get("acctGUID").toString();// 借/贷方科目ID
    		String settleNo = row.get("cSettleNo").toString();// 结算号
    		// jfje and dfje must be present in every row, or toString throws. An empty string
    		// counts as zero.
    		String jfje = row.get("jfje").toString();// 借方金额
    		String dfje = row.get("dfje").toString();// 贷方金额
    		
    		//----------凭证保存之分录行的判断信息-----------
    		Map kmM = PzManager.getKmByGUID_Map(acctGuid);
    		if (kmM == null) {
    			checkResult.put("msg", "凭证行 " + row.get("iRows") + " 科目 不存在");
    			return checkResult;
    		}
    		
    		
    		
    		BigDecimal jf = new BigDecimal("0.0");
    		if (jfje != null && jfje.length() > 0) {
    			jf = new BigDecimal(jfje);
    		}
    		
    		BigDecimal df = new BigDecimal("0.0");
    		if (dfje != null && dfje.length() > 0) {
    			df = new BigDecimal(dfje);
    		}
    		
    		BigDecimal zero = new BigDecimal("0.0");
    		
    		// 借贷金额合计
    		BigDecimal sum = jf.add(df);
    		
    		// Debit and credit amounts are added together for each settlement number. For example,
    		// rows for S1 with debit 100 and debit 50 give 150, which is later compared with the
    		// invoiced amount.
    		if (checkArr.containsKey(settleNo)) {
    			checkArr.put(settleNo, ((BigDecimal) checkArr.get(settleNo)).add(sum));
    		} else {
    			checkArr.put(settleNo, sum);
    		}

    		// 同一结算号不能同时出现在借贷方
    		if (jf.doubleValue()!=zero.doubleValue() ) {
    			if (credit.get(settleNo) != null) {
    				checkResult.put("msg", "结算号 " + settleNo + " 不能同时出现在借贷方");
    				return checkResult;
    			} else {
    			    // 已保存的凭证中该结算号也不能出现在贷方
    			    debit.put(settleNo, true);
				  	// Saved voucher data is looked up with the current voucher's GUID. A non-zero
				  	// amount on the opposite side also rejects the row.
				  	Map vouderM = PzManager.getVoucherBySettleNo(settleNo, cPZGUID);
					if (vouderM != null && vouderM.get("iCreditAMT") != null
							&& Double.parseDouble(vouderM.get("iCreditAMT")
									.toString()) != 0) {
						checkResult.put("msg", "结算号 " + settleNo + " 不能同时出现在借贷方");
						return checkResult;
					}
    			}
    		}

    		if (df.doubleValue()!=zero.doubleValue() ) {
    			
    			
    			if (debit.get(settleNo) != null) {
    				checkResult.put("msg", "结算号 " + settleNo + " 不能同时出现在借贷方");
    				return checkResult;
    			} else {
    				// 已保存的凭证中该结算号也不能出现在借方
        				credit.put(settleNo, true);
					  	Map vouderM = PzManager.getVoucherBySettleNo(settleNo, cPZGUID);
						if (vouderM != null && vouderM.get("iDebitAMT") != null
								&& Double.parseDouble(vouderM.get("iDebitAMT")
										.toString()) != 0) {
							checkResult.put("msg", "结算号 " + settleNo + " 不能同时出现在借贷方");
							return checkResult;
						}
    			}
    		}
		}

    	
    	//核查原始凭证的数据来源，来源不是5的不做开票控制
    	if (cPzTempGUID != null &&	!"".equals(cPzTempGUID)&&cSubSysType!=""&&"CA".equalsIgnoreCase(cSubSysType))
    	{
    		Map tempVoucher=PzManager.getTempVoucherByGUID(cPzTempGUID);	//获取临时凭证
    		// Remarks ending in 汇总生成凭证 skip the data-source scan.
    		String accState = tempVoucher.get("cRemark") != null ? tempVoucher.get("cRemark").toString() : "";
    		 if(accState != ""&&!"".equals(accState)&&!accState.endsWith("汇总生成凭证"))
    		 {
    			 String bills=tempVoucher.get("cBills")!=null?tempVoucher.get("cBills").toString():"";	//原始凭证附件
    			 if(!"".equals(bills))
    			 {
    				 StringBuffer sBill=new StringBuffer(bills);
    				 int flag=0;
    				 int pos1=0;
    				 int pos2=0;
    				 while(sBill.length()>0)
    				 {
    					 //取出最后一个bill的内容
    					 pos1= sBill.lastIndexOf("bill timeStamp");
    					 if(pos1<0)
    					 {
    						 break;
    					 }
    					 int billStart=pos1;
    					 String sBill2=sBill.substring(pos1);
    					 StringBuffer sBuffer2=new StringBuffer(sBill2);
    					 pos1= sBuffer2.indexOf(">")+pos1+1;
    					 pos2=sBill.lastIndexOf("</bill>");
    					 
    					if(pos1<=0||pos2<=0)
    					{
    						break;
    					}
    					
					    					
					    // The text between the '>' that ends the last "bill timeStamp" tag and the
					    // last "</bill>" is taken as a voucher GUID. For example, ...<bill
					    // timeStamp="t">G7</bill> gives G7. Bills are read from the end and
					    // removed one at a time.
					    String pzGUID=sBill.substring(pos1, pos2);
					    Map IDataSourceM=PzManager.getIDataSourceByGUID(pzGUID);
					    if(IDataSourceM==null)
					    {
					    	// A bill with no data-source record stops the scan, and the
					    	// invoice-amount check still runs.
					    	break;
					    }
					    Object iDataSource = IDataSourceM.get("iDataSource");
					    String isDataSource = iDataSource == null ? "" : iDataSource.toString();
					    if(!"".equals(isDataSource)&&!"5".equals(isDataSource))
					    {
					    	// Any referenced bill with a non-empty data source other than "5" ends
					    	// the method here. This skips the invoice-amount check below, so the
					    	// result may be empty.
					    	return checkResult;
					    }
					    
					    // 去掉已处理的最后一个bill
					    sBill=new StringBuffer(sBill.substring(0,billStart));
    				 }
    			 }
    		}
    		
    	}
    	
    	// Messages here do not return early. A later settlement number overwrites msg or
    	// remainMsg, and HashMap order decides which one remains.
    	Set<String> keyList = checkArr.keySet();
    	Iterator<String> iter = keyList.iterator();
    	while(iter.hasNext()){
    		String settleNo = iter.next();
    		BigDecimal sum = (BigDecimal) checkArr.get(settleNo);
    		Map cheque = PzManager.checkCheque(settleNo);
    		if (cheque != null) {
    			if (cheque.get("iWriteOffAmount") == null) {
    				checkResult.put("msg", "没有开票金额，不能生成凭证!");
    			}else if (sum.compareTo(new BigDecimal(cheque.get("iWriteOffAmount").toString())) > 0) {
    				checkResult.put("remainMsg", "结算号" + settleNo + "的金额超过了该结算票号的金额");
    			}
    		}
    	}

    	return checkResult;
    }
	
	/**
	 * 检验预算控制，待报销的分录（科目）
	 * **/
	@SuppressWarnings({ "unchecked", "static-access" })
	@Override
	public Map checkBudget(Map checkParams) {
    	Map result = new HashMap();
    	
    	
    	// 控制开关
    	Map accOpen = PzManager.getAccState("BM");
    	// When there is no BM state record, budget control is off and an empty map is returned.
    	if (accOpen == null) {
    		return result;
    	}
    	
    	List checkArr=(List) checkParams.get("checkArr");
    	String cPZGUID = checkParams.get("pzGUID") == null ? "" : checkParams.get("pzGUID").toString();
    	String dVouDate = checkParams.get("dVouDate").toString();
    	
    	// 当前期间
    	Map currentPeriod = this.getPeriod();
		String cur_year = (String) currentPeriod.get("iYear");
		String cur_month = (String) currentPeriod.get("iMonth");
		
		// 凭证日期所在期间
		Map dvp = this.getPeriod(dVouDate);
    	String vp_year = dvp.get("iYear").toString();// 凭证期间年
    	String vp_month = dvp.get("iMonth").toString();// 凭证期间月
		
		
		//------1、按科目及辅助核算汇总分录金额---------
		Map checkMap = new HashMap();
		Iterator<Map> it = checkArr.iterator();
		while (it.hasNext()) {
			Map row = (Map) it.next();
			String acctGuid = row.get("acctGUID").toString();// 借/贷方科目ID
			String groupID = acctGuid;
			String jfje = row.get("jfje").toString();// 借方金额
			String dfje = row.get("dfje").toString();// 贷方金额
			Map fzhs = null;// 分录辅助核算
			if (!(row.get("FZHS") == null)) {
				fzhs = (Map) row.get("FZHS");
			}
			// ----------凭证保存之分录行的判断信息-----------
			Map kmM = PzManager.getKmByGUID_Map(acctGuid);
			if (kmM == null) {
				result.put("msg", "凭证行 " + row.get("iRows") + " 科目 不存在");
				return result;
			}
			String acctOrient = kmM.get("iBalanceDir").toString();
			String acctName = kmM.get("cName").toString();
			BigDecimal jf = new BigDecimal("0.0");
			if (jfje != null && jfje.length() > 0) {
				jf = new BigDecimal(jfje);
			}
			BigDecimal df = new BigDecimal("0.0");
			if (dfje != null && dfje.length() > 0) {
				df = new BigDecimal(dfje);
			}
			
			// 按科目余额方向计算的净额
			BigDecimal amount = new BigDecimal(acctOrient).multiply(jf.subtract(df));
			Map itemMap = new HashMap();
			itemMap.put("acctName", acctName);
			itemMap.put("acctGUID", kmM.get("cGUID"));
			itemMap.put("acctOrient", acctOrient);
			Map cashItemM = new HashMap();
			if (fzhs != null && !fzhs.isEmpty()) {
				Map fzhs_ceil = fzhs;
				if ((fzhs_ceil != null) && (fzhs_ceil.get("fzhs_fk") != null)) {
					List fzhs_ceid = (List) fzhs_ceil.get("fzhs_fk");
					Iterator it2 = fzhs_ceid.iterator();
					while (it2.hasNext()) {
						Map row2 = (Map) it2.next();
						cashItemM.put(row2.get("cIDFieldName"), row2.get("fk_cGUID"));
						itemMap.put(row2.get("cIDFieldName").toString().replace("GUID", "Code"), row2.get("fk_cCode"));
						itemMap.put(row2.get("cIDFieldName").toString().replace("GUID", "Name"), row2.get("fk_cName"));
						// The group key is the account GUID followed by ",field:guid" for each
						// auxiliary item, such as A1,cDeptGUID:D9. The same items in another order
						// form a separate group. The key is split back apart below.
						groupID += ("," + row2.get("cIDFieldName") + ":" + row2.get("fk_cGUID"));
					}
				}
			}


			// -------按凭证日期取预算----------
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			Date vou = new Date();
			// If the voucher date does not parse, the stack trace is printed and the current date
			// is used to look up the budget.
			try {
				vou = sdf.parse(dVouDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			Map budgetM = PzBudgetUtil.getAcctBudget(acctGuid, vou, cashItemM);
			if (budgetM == null) {
				continue;
			}

			// As the inline note says, ctrlType i013 means the row is not checked and is left out
			// of every group.
			if ("i013".equals(budgetM.get("ctrlType"))) {
				// 不控制跳过
				continue;
			}
			// Auxiliary items narrow the amount-control lookup only when the budget is per item
			// (isItemBudget "1").
			budgetM.putAll(PzBudgetUtil.getBudAmtCtrlType(Integer.parseInt(vp_year),Integer.parseInt(vp_month), acctGuid,
					"1".equals(budgetM.get("isItemBudget")) ? cashItemM : null));
			itemMap.put("budgetM", budgetM);
			itemMap.put("fzhsM", cashItemM);
			// Rows in the same group add their net, debit and credit amounts to the earlier
			// totals. The group entry is then replaced, so its budget data comes from the latest
			// row.
			if (checkMap.containsKey(groupID)) {
	    	   	Map checkMapM = (Map) checkMap.get(groupID);
	    	   	BigDecimal checkJe = new BigDecimal(checkMapM.get("je").toString()).add(amount);
	    	    BigDecimal checkJf = new BigDecimal(checkMapM.get("jf").toString()).add(jf);	
	    	    BigDecimal checkDf = new BigDecimal(checkMapM.get("df").toString()).add(df);	
	    	    itemMap.put("je", checkJe);
	    	    itemMap.put("jf", checkJf);
	    	    itemMap.put("df", checkDf);
			} else {
				itemMap.put("je", amount);
				itemMap.put("jf", jf);
				itemMap.put("df", df);
			}
			checkMap.put(groupID, itemMap);
		}

		String msg = "";
		String remainMsg = "";
		
		
		// -------假如金额超过预算，进行管控---------
		int num = 2;// 默认小数点精确到2位
		// The decimal places come from the GL_Param_CurrDecLen preference and default to 2. The
		// rounding mode 4 passed to setScale is half-up, so 12.345 becomes 12.35.
		String noDigits = Prefer.get("GL_Param_CurrDecLen");
		if (noDigits != null && !"".equals(noDigits)) {
			num = Integer.parseInt(noDigits);
		}

		// 逐个分组校验是否超预算
		Set<String> itemsetNew = checkMap.keySet();
		Iterator<String> itNew = itemsetNew.iterator();
		while (itNew.hasNext()) {
			String groupID = itNew.next();
			String[] itemNew = groupID.split(",");
			String acctGUID = itemNew[0];
			Map content = new HashMap();
			List cashItem = new ArrayList();
			Map budgetMNew = (Map) checkMap.get(groupID);
			Map budgetM = (Map) budgetMNew.get("budgetM");
			if (budgetM == null) {
				continue;
			}
			String budgetType = budgetM.get("budgetType").toString();
			String mounth = "";
			// This builds the period label used in messages, and i004 uses the voucher month. An
			// unknown budget type leaves the label empty.
			if ("i001".equals(budgetType)) {
				mounth = "年";
			} else if ("i002".equals(budgetType)) {
				mounth = "半年";
			} else if ("i003".equals(budgetType)) {
				mounth = "季度";
			} else if ("i004".equals(budgetType)) {
				mounth = vp_month + "月";
			}

			String isItemBudget = budgetM.get("isItemBudget").toString();
			BigDecimal budgetAmt = new BigDecimal(budgetM.get("budgetAmt").toString());
			
	   	   	// A group without an amount-control type is not checked.
	   	   	if (budgetM.get("amtCtrlType") == null) {
        		continue;
        	}
	   	   	
			String amtCtrlType = budgetM.get("amtCtrlType").toString();
			String ctrlType = budgetM.get("ctrlType").toString();
			String tbFs_month = PzBudgetUtil.getMonthStr(budgetType,
					Integer.parseInt(vp_month));
			String acctName = budgetMNew.get("acctName").toString();
			for (int i = 1; i < itemNew.length; i++) {
				String[] temp = itemNew[i].split(":");
				// Only well-formed "field:guid" parts become auxiliary filters. Per-item budgets
				// also append the item's code and name to the account label.
				if (temp.length == 2) {
					Map itemM = new HashMap();
					itemM.put("cAssistFieldName", temp[0]);
					itemM.put("cAssistDataGUID", temp[1]);
					cashItem.add(itemM);
					if ("1".equals(isItemBudget)) {
						acctName += ("-【" + budgetMNew.get(temp[0].replace("GUID", "Code")) + "】" + budgetMNew
								.get(temp[0].replace("GUID", "Name")));
					}
				}
			}
			BigDecimal je = new BigDecimal(budgetMNew.get("je").toString());
			BigDecimal jf = new BigDecimal(budgetMNew.get("jf").toString());
			BigDecimal df = new BigDecimal(budgetMNew.get("df").toString());
			// -----期初余额及发生额
			Map KmYE = null;
			Map tb_FsM = null;

			if ("1".equals(isItemBudget) && cashItem != null
					&& cashItem.size() > 0) {
				KmYE = PzManager.getAssistYe(acctGUID, cashItem, cur_year, cur_month);
				tb_FsM = PzManager.getFs(acctGUID, cashItem, vp_year, tbFs_month,
						2, cPZGUID);
			} else {
				KmYE = PzManager.getKmYe(acctGUID, cur_year, cur_month);
				tb_FsM = PzManager.getFs(acctGUID, null, vp_year, tbFs_month,
						2, cPZGUID);
			}
			// The opening balance is taken for the current period, while the movements are taken
			// for the voucher's period. This voucher's totals are then added to both.
			BigDecimal je_qc = KmYE != null ? new BigDecimal(KmYE.get("balance")
					.toString()) : new BigDecimal("0.0");
			BigDecimal sqzf = tb_FsM == null || tb_FsM.get("iDebitAMT") == null ? new BigDecimal(
					"0.0") : new BigDecimal(tb_FsM.get("iDebitAMT").toString());
			BigDecimal sqhd = tb_FsM == null || tb_FsM.get("iCreditAMT") == null ? new BigDecimal(
					"0.0") : new BigDecimal(tb_FsM.get("iCreditAMT").toString());
			je_qc = je_qc.add(je);

			sqzf = sqzf.add(jf);
			sqhd = sqhd.add(df);
			// -----未记账金额，取到期间的最后一个月
			String tbWjzFsArr[] = tbFs_month.replace("(", "").replace(")", "").split(",");
			String tbWjzFs_month=tbWjzFsArr[tbWjzFsArr.length-1].replace("'", "");
			
			Map wjzJeM = PzManager.getWjzJe(acctGUID, cashItem, vp_year,
					tbWjzFs_month, cPZGUID);
			BigDecimal wjzzf = wjzJeM == null ? new BigDecimal("0.0") : new BigDecimal(
					wjzJeM.get("debit").toString());
			BigDecimal wjzhd = wjzJeM == null ? new BigDecimal("0.0") : new BigDecimal(
					wjzJeM.get("credit").toString());

			// 余额 = 期初余额 + 未记账净额
			BigDecimal je_qc_qm = je_qc.add(new BigDecimal(budgetMNew.get(
					"acctOrient").toString()).multiply(wjzzf.subtract(wjzhd)));

			if ("i009".equals(amtCtrlType) && sqzf.compareTo(budgetAmt) > 0) {
				// Within each control type, i015 writes to msg and i014 writes to remainMsg. Any
				// other ctrlType adds nothing.
				if ("i015".equals(ctrlType)) {
					msg += acctName + mounth + " 的借方发生额:" + sqzf.setScale(num, 4) + ",超过预算:"
							+ budgetAmt.setScale(num, 4) + "\n";
				} else if ("i014".equals(ctrlType)) {
					remainMsg += acctName + mounth + " 的借方发生额:"
							+ sqzf.setScale(num, 4) + ",超过预算:"
							+ budgetAmt.setScale(num, 4) + "\n";
				}
			} else if ("i010".equals(amtCtrlType)
					&& sqhd.compareTo(budgetAmt) > 0) {
				if ("i015".equals(ctrlType)) {
					msg += acctName + mounth + " 的贷方发生额:" + sqhd.setScale(num, 4) + ",超过预算:"
							+ budgetAmt.setScale(num, 4) + "\n";
				} else if ("i014".equals(ctrlType)) {
					remainMsg += acctName + mounth + " 的贷方发生额:"
							+ sqhd.setScale(num, 4) + ",超过预算:"
							+ budgetAmt.setScale(num, 4) + "\n";
				}
			} else if ("i011".equals(amtCtrlType)) {
				if (new BigDecimal(budgetMNew.get("acctOrient").toString())
						.multiply(sqzf.subtract(sqhd)).compareTo(budgetAmt) > 0) {
					if ("i015".equals(ctrlType)) {
						msg += acctName
								+ mounth
								+ " 的发生净额:"
								+ new BigDecimal(budgetMNew.get("acctOrient")
										.toString()).multiply(
										sqzf.subtract(sqhd)).setScale(num, 4)
								+ ",超过预算:" + budgetAmt.setScale(num, 4) + "\n";
					} else if ("i014".equals(ctrlType)) {
						remainMsg += acctName
								+ mounth
								+ " 的发生净额:"
								+ new BigDecimal(budgetMNew.get("acctOrient")
										.toString()).multiply(
										sqzf.subtract(sqhd)).setScale(num, 4)
								+ ",超过预算:" + budgetAmt.setScale(num, 4) + "\n";
					}
				}
			} else if ("i012".equals(amtCtrlType)) {
				if (je_qc_qm.compareTo(budgetAmt) > 0) {
					if ("i015".equals(ctrlType)
							&& je_qc_qm.compareTo(budgetAmt) > 0) {
						msg += acctName + mounth + " 的余额:"
								+ je_qc_qm.setScale(num, 4) + ",超过预算:"
								+ budgetAmt.setScale(num, 4) + "\n";
					} else if ("i014".equals(ctrlType)
							&& je_qc_qm.compareTo(budgetAmt) > 0) {
						remainMsg += acctName + mounth + " 的余额:"
								+ je_qc_qm.setScale(num, 4) + ",超过预算:"
								+ budgetAmt.setScale(num, 4) + "\n";
					}
				}
			}
		}
		// Both keys are always set, and they are empty strings when nothing is over budget.
		result.put("msg", msg);
		result.put("remainMsg", remainMsg);
		return result;
    }
	

	
	
	
	/**
	 * 校验父级科目预算控制
	 * ***/
	@SuppressWarnings({ "unchecked", "static-access" })
	public  Map checkParentAcctBudget(Map checkParmas)
	{
		List checkArr=(List) checkParmas.get("checkArr");
		Map result = new HashMap();
				
		
    	// 控制开关
    	Map accOpen = PzManager.getAccState("BM");
    	if (accOpen == null) {
    		return result;
    	}
		
		
		String mesg = "";
		String remainMesg = "";

		Iterator it = checkArr.iterator();

		while (it.hasNext()) {
			Map row = (Map) it.next();
			String acctGuid = row.get("acctGUID").toString();// 借/贷方科目ID
			Map acctM = PzManager.getParentAcct(acctGuid);
			// Each row's account chain is walked upward until getParentAcct returns null. The
			// first parent with a non-empty msg, and then remainMsg, ends the whole check.
			while (acctM != null) {
				String pacctGuid = acctM.get("cParentID") == null ? "" : acctM
						.get("cParentID").toString();
				if (pacctGuid != null && !"".equals(pacctGuid)) {
					//检验
					Map parentAcctResult = new HashMap();
					parentAcctResult = checkParentAcctBudget(pacctGuid, checkParmas);
					//写入信息
					if (parentAcctResult == null) {
						// 逐级向上取父级科目
						acctM = PzManager.getParentAcct(pacctGuid);
						continue;
					}
					
					String parentRet_msg = parentAcctResult.get("msg") == null ? ""
							: parentAcctResult.get("msg").toString();
					if (parentRet_msg != null && !"".equals(parentRet_msg)) {
						result.put("msg", parentRet_msg);
						return result;
					}

					String parentRet_remainMsg = parentAcctResult.get("remainMsg") == null ? ""
							: parentAcctResult.get("remainMsg").toString();
					if (parentRet_remainMsg != null
							&& !"".equals(parentRet_remainMsg)) {
						result.put("remainMsg", parentRet_remainMsg);
						return result;
					}
				} else {
					String mesgT = "凭证行 " + row.get("iRows") + " 的父级科目不存在";
				}

				// 逐级向上取父级科目
				acctM = PzManager.getParentAcct(pacctGuid);
			}
		}

		return result;
	}
	
}
