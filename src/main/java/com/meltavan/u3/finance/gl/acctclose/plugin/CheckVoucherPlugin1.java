/*
 * Builds the year-end profit-distribution transfer voucher during period close and checks it.
 * doSubmitAction first confirms that the submitted year and month are the current GL period and
 * that the period has no unposted vouchers. Only for month 12 does it then call checkOrSaveVocher.
 * That method validates the distribution account and reads the profit account's period balance
 * through getPlptMap. It then adds voucher lines that move each nonzero balance (per account, per
 * leaf child or per assist-book row) onto the distribution account. setLineForPositive puts each
 * amount on the right side, and the finished voucher is serialized to XML and passed to
 * PzService.checkVoucherXML.
 */
package com.meltavan.u3.finance.gl.acctclose.plugin;

import com.meltavan.a6.ftctax.util.TaxtUtil;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.db.Eso;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.system.security.service.EditionService;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.platform.view.command.JsCommand;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.acctclose.util.Constants;
import com.meltavan.u3.finance.gl.acctclose.util.MathUtil;
import com.meltavan.u3.finance.gl.autotrans.model.Voucher;
import com.meltavan.u3.finance.gl.autotrans.model.VoucherLine;
import com.meltavan.u3.gl.pz.service.PzService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 处理利润分配结转生成
 */
public class CheckVoucherPlugin1 extends CommonSqlPlugin implements SubmitListener {

	/**
	 * Handles the close submit. It reads year, month, the distribution account code, the check1
	 * flag and the voucher type from the bus, each through IsNull, so a missing value becomes an
	 * empty string. Problems found before the December step reach the browser as a JavaScript
	 * alert that also closes the window, not as exceptions.
	 */
	public void doSubmitAction(AbstractForm form, DataMsgBus bus) {
		DbSvr db = DbSvr.getDbService(null);
		String years = IsNull(bus.getString("year"));
		String months = IsNull(bus.getString("month"));
		String profitcode = IsNull(bus.getString("profitcode"));//利润分配科目
		String check1 = IsNull(bus.getString("check1"));//是否结转利润分配
		String vouchtype = IsNull(bus.getString("vouchtype"));

		// getCurrentPeriod returns the open GL period. Its year and month are parsed to Integer,
		// so the row must carry both as numeric text.
		Map map = getCurrentPeriod(db);
		Integer year = new Integer(map.get("year").toString());
		Integer month = new Integer(map.get("month").toString());
		String areacode = EditionService.getCode();
		// The comparison is on text. The submitted month must match the Integer's decimal form, so
		// a submitted "05" against current month 5 ("5") fails and the close is refused.
		if (!years.toString().equals(year.toString())
				|| !months.toString().equals(month.toString())) {
			String str = "alert('不是当前期间，不能结账！');PT.closeWin();";
			JsCommand cmd = new JsCommand();
			cmd.addCommandSentence(str);
			form.sendCommand(cmd);

		} else {
			// The named query receives month before year. A hit means the period still holds
			// unposted vouchers, and the close stops with an alert naming the period as
			// year.month.
			if (db
					.isExist("finance_gl_acctclose.02",
							new Object[] { months, years })) {
				String str = "alert('【" + years + "." + months
						+ "】期间存在未记账凭证，请先将该期间凭证全部记账再结账！');PT.closeWin();";
				JsCommand cmd = new JsCommand();
				cmd.addCommandSentence(str);
				form.sendCommand(cmd);
			} else {
				// The tax amount check runs only when the form sends a non-empty PT_CONTROL_SEC
				// value; it gets the submitted year and month as text.
				if(!IsNull(bus.getString("PT_CONTROL_SEC")).equals("")) {
					TaxtUtil.checkShouldAcctAMT(db, years, months);
				}
				// Profit distribution is attempted only in December. The literal "12" matches
				// because the month already equalled the current period's Integer text. The
				// returned XML is ignored here, so on this path the call builds and checks the
				// voucher and throws a BusinessException on any rule violation.
				if(months.equals("12")){
					checkOrSaveVocher(db,check1,profitcode, bus.getString("acctcode"), vouchtype, years.toString(), months
							.toString(),areacode);
				}
			}
		}
	}

	/**
	 * Overload that passes a null profit account, so the main overload takes the account from the
	 * transfer template of type 80.
	 */
	public String checkOrSaveVocher(DbSvr db,String check,String profitcode,
			String vouchtype, String year, String month,String areacode){
		return checkOrSaveVocher(db, check,profitcode, null, vouchtype, year, month, areacode);
	}

	/**
	 * Builds the profit-distribution voucher and returns it as XML, or an empty string when
	 * nothing is generated. A null db is replaced by the default service. Account rule violations
	 * throw BusinessException; a missing balance direction surfaces as CodeException from
	 * getPlptMap.
	 */
	public String checkOrSaveVocher(DbSvr db,String check,String profitcode,String acctcode,
			String vouchtype, String year, String month,String areacode){
		if(null==db){
			db = DbSvr.getDbService(null);
		}
		String xml="";
		// check must be non-null. Only the exact text "true" after trimming proceeds, so "TRUE" or
		// "1" returns the empty string before any account lookup.
		if(!check.trim().equals("true")){//不为true时不参与结转
			return xml;
		}

		String tranftype="80";//利润科目的转账类型
		// A blank acctcode, null included, is replaced by the code on an active template line of
		// type 80. If there is none, getAcct yields an empty string and the next test returns an
		// empty result.
		if(StringUtils.isBlank(acctcode)){//利润科目不传时从转账模板取
			acctcode=getAcct(tranftype, db);
		}
		// If either code is empty, nothing is built and the empty string is returned.
		if(!profitcode.equals("")&&!acctcode.equals("")){
			StringBuffer sb=new StringBuffer();
			//利润分配科目信息
			Map acctmap=getCodeMap(profitcode, db);
			// getCodeMap matches only active accounts, so an inactive distribution account is
			// reported here as not existing.
			if(acctmap==null||acctmap.isEmpty()){
				sb.append("利润分配科目【").append(profitcode).append("】不存在！");
				throw new BusinessException(sb.toString());
			}
			String profitcguid=IsNull(acctmap.get("cguid"));
			// profitcunit holds the distribution account's unit of measure (codeunit).
			// A non-empty value means the account keeps quantities.
			String profitcunit=IsNull(acctmap.get("codeunit"));
			String p_leaf=IsNull(acctmap.get("codeleaf"));
			String p_cash=IsNull(acctmap.get("codecash"));
			String p_cashflow=IsNull(acctmap.get("codecashflow"));
			String p_plo=IsNull(acctmap.get("codeplo"));
			String p_bank=IsNull(acctmap.get("codebank"));
			// The checks run in this order, and only the first failing one is reported. The
			// distribution account must be a leaf, and must not be flagged as cash, cash flow,
			// bank or, through its account type, profit and loss.
			if(p_leaf.equals("0")){
				sb.delete(0, sb.length());
				sb.append("利润分配科目【").append(profitcode).append("】必须是明细科目！");
				throw new BusinessException(sb.toString());
			}else if(p_cash.equals("1")){
				sb.delete(0, sb.length());
				sb.append("利润分配科目【").append(profitcode).append("】是现金科目，不能参与结转！");
				throw new BusinessException(sb.toString());
			}else if(p_cashflow.equals("1")){
				sb.delete(0, sb.length());
				sb.append("利润分配科目【").append(profitcode).append("】是现金流量科目，不能参与结转！");
				throw new BusinessException(sb.toString());
			}else if(p_bank.equals("1")){
				sb.delete(0, sb.length());
				sb.append("利润分配科目【").append(profitcode).append("】是银行科目，不能参与结转！");
				throw new BusinessException(sb.toString());
			}else if(p_plo.equals("1")){
				sb.delete(0, sb.length());
				sb.append("利润分配科目【").append(profitcode).append("】是损益科目，不能参与结转！");
				throw new BusinessException(sb.toString());
			}

			String remark="利润分配结转";
			// The body text from Voucher.toString() is wrapped in this envelope by plain
			// concatenation; the declared encoding is gb2312.
			String xmlHead="<?xml version=\"1.0\" encoding=\"gb2312\" ?><PzInfo><voucher>";
			String xmlTail="</voucher></PzInfo>";
			Voucher v=new Voucher();
			v.getHeader().setAffix("0");
			v.getHeader().setCashier("");//出纳
			//制单人
			v.getHeader().setEnter("<![CDATA["+SecurityService.getId()+"^"+SecurityService.getName()+"]]>");
			v.getHeader().setRemark("<![CDATA["+remark+"]]>");//摘要
			v.getHeader().setType(vouchtype);
			// Transfer type "104" is fixed for this voucher and is separate from template type
			// "80", which is used only to find the profit account.
			v.getHeader().setTrantype("104");
			v.getHeader().setGenTranfVoucher("");
			// The voucher date is the date the named query returns for period 12 of the given
			// year, whatever the month argument is.
			String date=db.queryForString("finance_gl_acctclose.25",new Object[]{year,12});//取12月期间的日期作为凭证日期
			v.getHeader().setDate(date);
			v.getConfig().setCurcheck("1");
			// Lines are appended to the list taken from the voucher body. k numbers them from 1 in
			// creation order, and am is the zero used in every balance comparison below.
			ArrayList list=v.getBody().getVoucherLines();
			BigDecimal am=new BigDecimal(0);
			int k=0;
			//利润科目本期余额
			Map map=getPlptMap(year.toString(), month.toString(), acctcode, db);
			String amount=IsNull(map.get("dc"));
			String dir=IsNull(map.get("dir"));
			String acct=IsNull(map.get("acctId"));
			String cunit=IsNull(map.get("cunit"));
			String quantity1="";//明细子科目的数量余额
			int res=new BigDecimal(amount).compareTo(am);
			// A zero profit-account balance skips everything below, XML creation included, so the
			// method returns an empty string. compareTo is used, so 0.00 also counts as zero.
			if(res!=0){//利润科目金额为零不结转
				// A leaf profit account is carried directly; a non-leaf one is replaced by its
				// active leaf children in the else branch further down.
				boolean leaf=IsLeafAcct(acctcode, db);//利润科目是否是明细科目
				if(leaf){
					//利润分配科目是否是辅助核算
					boolean fz=isFuzhu(profitcode, db);
					// Three cases follow. If neither account uses auxiliary items, one pair of
					// lines is made. If only the profit account does, there is one line per
					// assist-book row plus one total offset. If the distribution account does, the
					// profit account must carry the same item types and each row gets a pair of
					// lines.
					if(!fz){
						//利润科目是否是辅助核算
						boolean flag1=isFuzhu(acctcode, db);
						if(!flag1){
							// This is the account's total quantity balance; setLineForPositive
							// writes it only when the line's unit is set.
							String quantity=IsNull(map.get("dq"));
							VoucherLine vl=new VoucherLine();
							k=k+1;
							vl.setId(String.valueOf(k));
							vl.setAcct(acct);
							vl.setSummary(remark);
							// The lines reverse the balance. A debit-normal account (dir "1") gets
							// flag -1, a credit line, and the distribution line gets flag 1, a
							// debit. Example: a debit-normal balance of 300 credits the profit
							// account 300 and debits the distribution account 300; a balance of
							// -300 flips both sides.
							if(dir.equals("1")){//会计科目余额方向为借
								setLineForPositive(amount, quantity,cunit, vl,-1);
							}else{
								setLineForPositive(amount, quantity,cunit, vl,1);
							}
							list.add(vl);
							VoucherLine vl1=new VoucherLine();
							k=k+1;
							vl1.setId(String.valueOf(k));
							vl1.setAcct(profitcguid);//取利润分配科目
							vl1.setSummary(remark);
							if(dir.equals("1")){//会计科目余额方向为借
								// A quantity-tracked distribution account cannot take a balance
								// from a profit account without a unit. The reverse is allowed,
								// and then the distribution line carries no quantity.
								if(!profitcunit.equals("")&&cunit.equals("")){
									sb.delete(0, sb.length());
									sb.append("利润科目【").append(acctcode).append("】不带有数量核算，")
									.append("而利润分配科目【").append(profitcode).append("】带有数量核算，无法对应结转！");
									throw new BusinessException(sb.toString());
								}
								// The distribution line reuses the profit account's amount and
								// quantity; the distribution account's own unit decides whether
								// quantity and price are written.
								setLineForPositive(amount, quantity,profitcunit, vl1,1);
							}else{
								if(!profitcunit.equals("")&&cunit.equals("")){
									sb.delete(0, sb.length());
									sb.append("利润科目【").append(acctcode).append("】不带有数量核算，")
									.append("而利润分配科目【").append(profitcode).append("】带有数量核算，无法对应结转！");
									throw new BusinessException(sb.toString());
								}
								setLineForPositive(amount, quantity,profitcunit, vl1,-1);
							}
							list.add(vl1);
						}else{
							//利润科目按辅助核算明细生成分录
							StringBuffer sql=new StringBuffer();
							// Area code "g", compared case-insensitively, selects the wider column
							// list with three more auxiliary columns. Each auxiliary column is
							// aliased with the auxiliary_ prefix, and each row map is later passed
							// whole to addAccItems. The code goes through escapeSql; year and
							// month are appended as given.
							if(IsNull(areacode).toLowerCase().equals("g")){//国库启用科目辅助核算字段
								sql.append("select cAcctGUID,iInitAMT, iDebitAMT,iCreditAMT,iInitQty,iDebitQTY,iCreditQTY,cCustGUID as auxiliary_cCustGUID" +
                                        ",cDeptGUID as auxiliary_cDeptGUID," +
                                        "cEmpGUID as auxiliary_cEmpGUID," +
                                        "cSupGUID as auxiliary_cSupGUID," +
                                        "cAccItemGUID1 as auxiliary_cAccItemGUID1," +
                                        "cAccItemGUID2 as auxiliary_cAccItemGUID2," +
                                        "cAccItemGUID3 as auxiliary_cAccItemGUID3," +
                                        "cAccItemGUID4 as auxiliary_cAccItemGUID4," +
                                        "cAccItemGUID5 as auxiliary_cAccItemGUID5," +
                                        "cAccItemGUID6 as auxiliary_cAccItemGUID6," +
                                        "cAccItemGUID7 as auxiliary_cAccItemGUID7," +
                                        "cAccItemGUID8 as auxiliary_cAccItemGUID8," +
                                        "cAccItemGUID9 as auxiliary_cAccItemGUID9," +
                                        "cAccItemGUID10 as auxiliary_cAccItemGUID10," +
                                        "cMateGUID as auxiliary_cMateGUID," +
                                        "cStorGUID as auxiliary_cStorGUID," +
                                        "CRevenueGUID as auxiliary_CRevenueGUID," +
                                        "CFuntionOutGUID as auxiliary_CFuntionOutGUID," +
                                        "CEcomomicOutGUID as auxiliary_CEcomomicOutGUID " +
                                        " from v_GL_AC_AssistBook where iYear=").append(year)
								.append(" and  iMonth=").append(month).append(" and cAcctCode='")
								.append(escapeSql(acctcode)).append("'");
							}else{//无国库启用科目辅助核算字段
								sql.append("select cAcctGUID,iInitAMT, iDebitAMT,iCreditAMT,iInitQty,iDebitQTY,iCreditQTY,cCustGUID as auxiliary_cCustGUID,cDeptGUID as auxiliary_cDeptGUID,cEmpGUID as auxiliary_cEmpGUID,cSupGUID as auxiliary_cSupGUID,cAccItemGUID1 as auxiliary_cAccItemGUID1," +
                                        "cAccItemGUID2 as auxiliary_cAccItemGUID2," +
                                        "cAccItemGUID3 as auxiliary_cAccItemGUID3," +
                                        "cAccItemGUID4 as auxiliary_cAccItemGUID4," +
                                        "cAccItemGUID5 as auxiliary_cAccItemGUID5," +
                                        "cAccItemGUID6 as auxiliary_cAccItemGUID6," +
                                        "cAccItemGUID7 as auxiliary_cAccItemGUID7," +
                                        "cAccItemGUID8 as auxiliary_cAccItemGUID8," +
                                        "cAccItemGUID9 as auxiliary_cAccItemGUID9," +
                                        "cAccItemGUID10 as auxiliary_cAccItemGUID10," +
                                        "cMateGUID as auxiliary_cMateGUID," +
                                        "cStorGUID as auxiliary_cStorGUID " +
                                        " from v_GL_AC_AssistBook where iYear=").append(year)
								.append(" and  iMonth=").append(month).append(" and cAcctCode='")
								.append(escapeSql(acctcode)).append("'");
							}

							// Each row is one combination of auxiliary items for the account in
							// the period. An empty result adds no lines, not even the offset.
							List list1=db.executeQuery(new Eso(sql.toString(), null));
							String auxkey="";
							String auxname="";
							if(list1!=null&&list1.size()>0){
								BigDecimal iInitAMT=am;//期初
								BigDecimal iDebitAMT=am;//借方
								BigDecimal iCreditAMT=am;//贷方
								BigDecimal iInitQty=am;//期初
								BigDecimal iDebitQty=am;//借方
								BigDecimal iCreditQty=am;//贷方
								BigDecimal ja=am;
								BigDecimal ja1=am;
								BigDecimal ja2=am;
								BigDecimal ja3=am;
								for(Object obj : list1){
									Map auxmap=(Map)obj;
									// IsBig turns null, blank or "null" values into "0", so each
									// field parses as a number.
									BigDecimal initAmt=new BigDecimal(IsBig(auxmap.get("iInitAMT")));
									BigDecimal debitAmt=new BigDecimal(IsBig(auxmap.get("iDebitAMT")));
									BigDecimal creditAmt=new BigDecimal(IsBig(auxmap.get("iCreditAMT")));
									BigDecimal initQty=new BigDecimal(IsBig(auxmap.get("iInitQty")));
									BigDecimal debitQty=new BigDecimal(IsBig(auxmap.get("iDebitQTY")));
									BigDecimal creditQty=new BigDecimal(IsBig(auxmap.get("iCreditQTY")));
									// ja2 is the debit-side balance, init + debit - credit, and
									// ja3 is the credit-side balance, init + credit - debit.
									// Example: init 100, debit 40 and credit 10 give ja2 130 and
									// ja3 70. The line uses ja2 when dir is "1" and ja3 otherwise.
									ja=initAmt.add(debitAmt);
									ja1=initAmt.add(creditAmt);
									ja2=ja.subtract(creditAmt);//借方余额
									ja3=ja1.subtract(debitAmt);//贷方余额
									// A row is skipped only when both balances are zero, which
									// needs a zero opening and equal movements, for example init
									// 0, debit 30 and credit 30.
									if((ja2.compareTo(am)!=0) || (ja3.compareTo(am)!=0)){
										VoucherLine vl=new VoucherLine();
										k=k+1;
										vl.setId(String.valueOf(k));
										vl.setAcct(acct);
										vl.setSummary(remark);
										if(dir.equals("1")){//会计科目余额方向为借
											// The row quantity follows the same side rule as the
											// amount, and the profit account's unit decides
											// whether it is written.
											setLineForPositive(ja2+"", initQty.add(debitQty).subtract(creditQty)+"", cunit, vl,-1);
										}else{
											setLineForPositive(ja3+"", initQty.add(creditQty).subtract(debitQty)+"", cunit, vl,1);
										}
										// The whole row map, with its auxiliary_ keys, goes to the
										// line, so the entry is posted against the same auxiliary
										// items as the balance.
										vl.addAccItems(auxmap);//设置辅助核算
										list.add(vl);
									}
								}

								// A single offset line carries the account-book total from
								// getPlptMap rather than a sum of the rows, so the voucher
								// balances only when the assist-book rows add up to that total.
								VoucherLine vl1=new VoucherLine();
								k=k+1;
								vl1.setId(String.valueOf(k));
								vl1.setAcct(profitcguid);
								vl1.setSummary(remark);
								if(dir.equals("1")){//会计科目余额方向为借
									if(!profitcunit.equals("")&&cunit.equals("")){
										sb.delete(0, sb.length());
										sb.append("利润科目【").append(acctcode).append("】不带有数量核算，")
										.append("而利润分配科目【").append(profitcode).append("】含有数量核算，无法对应结转！");
										throw new BusinessException(sb.toString());
									}
									// The offset line carries the account's total quantity balance.
									setLineForPositive(amount, IsNull(map.get("dq")),profitcunit, vl1,1);
								}else{
									if(!profitcunit.equals("")&&cunit.equals("")){
										sb.delete(0, sb.length());
										sb.append("利润科目【").append(acctcode).append("】不带有数量核算，")
										.append("而利润分配科目【").append(profitcode).append("】带有数量核算，无法对应结转！");
										throw new BusinessException(sb.toString());
									}
									setLineForPositive(amount, IsNull(map.get("dq")),profitcunit, vl1,-1);
								}
								list.add(vl1);
							}
						}
					}else{
						//利润分配科目辅助核算，利润科目须带相同的辅助核算
						String fzhscode=getFzhscode(profitcode, db);
						String fzhscode1=getFzhscode(acctcode, db);
						if(fzhscode1.equals("")){
							sb.delete(0, sb.length());
							sb.append("利润科目【").append(acctcode).append("】不带有辅助核算，而利润分配科目【")
							.append(profitcode).append("】带有\n辅助核算【").append(fzhscode)
							.append("】，无法对应结转！");
							throw new BusinessException(sb.toString());
						}
						// The joined names are compared, so both accounts need the same set of
						// item types. Because the names are sorted, the order in which types were
						// attached does not matter.
						if(!fzhscode.equals(fzhscode1)){
							sb.delete(0, sb.length());
							sb.append("利润科目【").append(acctcode).append("】带有辅助核算项目【").append(fzhscode1)
							.append("】，\n而利润分配科目【").append(profitcode).append("】带有辅助核算【")
							.append(fzhscode).append("】，无法对应结转！");
							throw new BusinessException(sb.toString());
						}
						StringBuffer sql=new StringBuffer();
						if(IsNull(areacode).toLowerCase().equals("g")){//国库启用科目辅助核算字段
							sql.append("select cAcctGUID,iInitAMT, iDebitAMT,iCreditAMT,iInitQty,iDebitQTY,iCreditQTY,cCustGUID as auxiliary_cCustGUID" +
                                    ",cDeptGUID as auxiliary_cDeptGUID," +
                                    "cEmpGUID as auxiliary_cEmpGUID," +
                                    "cSupGUID as auxiliary_cSupGUID," +
                                    "cAccItemGUID1 as auxiliary_cAccItemGUID1," +
                                    "cAccItemGUID2 as auxiliary_cAccItemGUID2," +
                                    "cAccItemGUID3 as auxiliary_cAccItemGUID3," +
                                    "cAccItemGUID4 as auxiliary_cAccItemGUID4," +
                                    "cAccItemGUID5 as auxiliary_cAccItemGUID5," +
                                    "cAccItemGUID6 as auxiliary_cAccItemGUID6," +
                                    "cAccItemGUID7 as auxiliary_cAccItemGUID7," +
                                    "cAccItemGUID8 as auxiliary_cAccItemGUID8," +
                                    "cAccItemGUID9 as auxiliary_cAccItemGUID9," +
                                    "cAccItemGUID10 as auxiliary_cAccItemGUID10," +
                                    "cMateGUID as auxiliary_cMateGUID," +
                                    "cStorGUID as auxiliary_cStorGUID," +
                                    "CRevenueGUID as auxiliary_CRevenueGUID," +
                                    "CFuntionOutGUID as auxiliary_CFuntionOutGUID," +
                                    "CEcomomicOutGUID as auxiliary_CEcomomicOutGUID " +
                                    " from v_GL_AC_AssistBook where iYear=").append(year)
							.append(" and  iMonth=").append(month).append(" and cAcctCode='")
							.append(escapeSql(acctcode)).append("'");
						}else{//无国库启用科目辅助核算字段
							sql.append("select cAcctGUID,iInitAMT, iDebitAMT,iCreditAMT,iInitQty,iDebitQTY,iCreditQTY,cCustGUID as auxiliary_cCustGUID,cDeptGUID as auxiliary_cDeptGUID,cEmpGUID as auxiliary_cEmpGUID,cSupGUID as auxiliary_cSupGUID,cAccItemGUID1 as auxiliary_cAccItemGUID1," +
                                    "cAccItemGUID2 as auxiliary_cAccItemGUID2," +
                                    "cAccItemGUID3 as auxiliary_cAccItemGUID3," +
                                    "cAccItemGUID4 as auxiliary_cAccItemGUID4," +
                                    "cAccItemGUID5 as auxiliary_cAccItemGUID5," +
                                    "cAccItemGUID6 as auxiliary_cAccItemGUID6," +
                                    "cAccItemGUID7 as auxiliary_cAccItemGUID7," +
                                    "cAccItemGUID8 as auxiliary_cAccItemGUID8," +
                                    "cAccItemGUID9 as auxiliary_cAccItemGUID9," +
                                    "cAccItemGUID10 as auxiliary_cAccItemGUID10," +
                                    "cMateGUID as auxiliary_cMateGUID," +
                                    "cStorGUID as auxiliary_cStorGUID " +
                                    " from v_GL_AC_AssistBook where iYear=").append(year)
							.append(" and  iMonth=").append(month).append(" and cAcctCode='")
							.append(escapeSql(acctcode)).append("'");
						}

						List list1=db.executeQuery(new Eso(sql.toString(), null));
						String auxkey="";
						String auxname="";
						if(list1!=null&&list1.size()>0){
							BigDecimal iInitAMT=am;//期初
							BigDecimal iDebitAMT=am;//借方
							BigDecimal iCreditAMT=am;//贷方
							BigDecimal iInitQty=am;//期初
							BigDecimal iDebitQty=am;//借方
							BigDecimal iCreditQty=am;//贷方
							BigDecimal ja=am;
							BigDecimal ja1=am;
							BigDecimal ja2=am;
							BigDecimal ja3=am;
							// Here the distribution account is split per row. Each nonzero row
							// yields a profit-account line and then a distribution line with the
							// same amount, quantity and auxiliary items, so the voucher balances
							// row by row.
							for(Object obj : list1){
								Map auxmap=(Map)obj;
								BigDecimal initAmt=new BigDecimal(IsBig(auxmap.get("iInitAMT")));
								BigDecimal debitAmt=new BigDecimal(IsBig(auxmap.get("iDebitAMT")));
								BigDecimal creditAmt=new BigDecimal(IsBig(auxmap.get("iCreditAMT")));
								BigDecimal initQty=new BigDecimal(IsBig(auxmap.get("iInitQty")));
								BigDecimal debitQty=new BigDecimal(IsBig(auxmap.get("iDebitQTY")));
								BigDecimal creditQty=new BigDecimal(IsBig(auxmap.get("iCreditQTY")));
								ja=initAmt.add(debitAmt);
								ja1=initAmt.add(creditAmt);
								ja2=ja.subtract(creditAmt);//借方余额
								ja3=ja1.subtract(debitAmt);//贷方余额
								if((ja2.compareTo(am)!=0) || (ja3.compareTo(am)!=0)){
									//金额为零的辅助核算行不生成分录
									VoucherLine vl1=new VoucherLine();
									k=k+1;
									vl1.setId(String.valueOf(k));
									vl1.setAcct(acct);
									vl1.setSummary(remark);
									if(dir.equals("1")){//会计科目余额方向为借
										setLineForPositive(ja2+"", initQty.add(debitQty).subtract(creditQty)+"", cunit, vl1,-1);
									}else{
										setLineForPositive(ja3+"", initQty.add(creditQty).subtract(debitQty)+"", cunit, vl1,1);
									}
									vl1.addAccItems(auxmap);
									list.add(vl1);
								}
								// This repeats the test above on unchanged values, so the two
								// lines of a row are always created together.
								if((ja2.compareTo(am)!=0) || (ja3.compareTo(am)!=0)){
									VoucherLine vl=new VoucherLine();
									k=k+1;
									vl.setId(String.valueOf(k));
									vl.setAcct(profitcguid);
									vl.setSummary(remark);
									if(dir.equals("1")){//会计科目余额方向为借
										String amt=ja2+"";
										String qty=initQty.add(debitQty).subtract(creditQty)+"";
										// The unit check runs for each row but depends only on the
										// two accounts, so the first nonzero row decides whether
										// it throws.
										if(!profitcunit.equals("")&&cunit.equals("")){
											sb.delete(0, sb.length());
											sb.append("利润科目【").append(acctcode).append("】不带有数量核算，")
											.append("而利润分配科目【").append(profitcode).append("】带有数量核算，无法对应结转！");
											throw new BusinessException(sb.toString());
										}
										setLineForPositive(amt, qty,profitcunit, vl,1);
									}else{
										String amt=ja3+"";
										String qty=initQty.add(creditQty).subtract(debitQty)+"";
										if(!profitcunit.equals("")&&cunit.equals("")){
											sb.delete(0, sb.length());
											sb.append("利润科目【").append(acctcode).append("】不带有数量核算，")
											.append("而利润分配科目【").append(profitcode).append("】带有数量核算，无法对应结转！");
											throw new BusinessException(sb.toString());
										}
										setLineForPositive(amt, qty,profitcunit, vl,-1);
									}
									// The distribution line copies the row's auxiliary items,
									// which is why the item types had to match.
									vl.addAccItems(auxmap);
									list.add(vl);
								}
							}
						}
					}
				}else{
					//利润科目是非明细科目,获取明细子科目
					String leafcodes=getSubCode(acctcode, db);
					if(leafcodes.equals("")){
						sb.delete(0, sb.length());
						sb.append("利润科目【").append(acctcode).append("】为非明细科目，而其所有的明细子科目被禁用，无法对应结转！");
						throw new BusinessException(sb.toString());
					}
					// Each child is then handled like the leaf cases above, using its own balance,
					// direction and unit from getPlptMap.
					String[] arr=leafcodes.split(",");
					if(arr!=null&&arr.length>0){
						for(int j=0;j<arr.length;j++){
							Map map1=getPlptMap(year.toString(), month.toString(), arr[j], db);
							String amount1=IsNull(map1.get("dc"));
							String dir1=IsNull(map1.get("dir"));
							String acct1=IsNull(map1.get("acctId"));
							String cunit1=IsNull(map1.get("cunit"));
							int res1=new BigDecimal(amount1).compareTo(am);
							// Children with a zero balance add no lines; the others follow the
							// same three cases.
							if(res1!=0){//明细子科目金额为零不结转
								//利润分配科目是否是辅助核算
								boolean fz=isFuzhu(profitcode, db);
								if(!fz){
									//明细子科目是否是辅助核算
									boolean flag1=isFuzhu(arr[j], db);
									if(!flag1){//非辅助核算
										// quantity1 is overwritten per child.
										quantity1=IsNull(map1.get("dq"));
										VoucherLine vl=new VoucherLine();
										k=k+1;
										vl.setId(String.valueOf(k));
										vl.setAcct(acct1);
										vl.setSummary(remark);
										if(dir1.equals("1")){//会计科目余额方向为借
											setLineForPositive(amount1, quantity1,cunit1, vl,-1);
										}else{
											setLineForPositive(amount1, quantity1,cunit1, vl,1);
										}
										list.add(vl);
										VoucherLine vl1=new VoucherLine();
										k=k+1;
										vl1.setId(String.valueOf(k));
										vl1.setAcct(profitcguid);
										vl1.setSummary(remark);
										if(dir1.equals("1")){//会计科目余额方向为借
											if(!profitcunit.equals("")&&cunit1.equals("")){
												sb.delete(0, sb.length());
												// The messages in this loop name the child code
												// arr[j], not the parent, so the user sees which
												// leaf lacks quantity accounting.
												sb.append("利润科目【").append(arr[j]).append("】不带有数量核算，")
												.append("而利润分配科目【").append(profitcode).append("】带有数量核算，无法对应结转！");
												throw new BusinessException(sb.toString());
											}
											setLineForPositive(amount1, quantity1,profitcunit, vl1,1);
										}else{
											if(!profitcunit.equals("")&&cunit1.equals("")){
												sb.delete(0, sb.length());
												sb.append("利润科目【").append(arr[j]).append("】不带有数量核算，")
												.append("而利润分配科目【").append(profitcode).append("】带有数量核算，无法对应结转！");
												throw new BusinessException(sb.toString());
											}
											setLineForPositive(amount1, quantity1,profitcunit, vl1,-1);
										}
										list.add(vl1);
									}else{//辅助核算
										StringBuffer sql=new StringBuffer();
										if(IsNull(areacode).toLowerCase().equals("g")){//国库启用科目辅助核算字段
											sql.append("select cAcctGUID,iInitAMT, iDebitAMT,iCreditAMT,iInitQty,iDebitQTY,iCreditQTY,cCustGUID as auxiliary_cCustGUID" +
                                                    ",cDeptGUID as auxiliary_cDeptGUID," +
                                                    "cEmpGUID as auxiliary_cEmpGUID," +
                                                    "cSupGUID as auxiliary_cSupGUID," +
                                                    "cAccItemGUID1 as auxiliary_cAccItemGUID1," +
                                                    "cAccItemGUID2 as auxiliary_cAccItemGUID2," +
                                                    "cAccItemGUID3 as auxiliary_cAccItemGUID3," +
                                                    "cAccItemGUID4 as auxiliary_cAccItemGUID4," +
                                                    "cAccItemGUID5 as auxiliary_cAccItemGUID5," +
                                                    "cAccItemGUID6 as auxiliary_cAccItemGUID6," +
                                                    "cAccItemGUID7 as auxiliary_cAccItemGUID7," +
                                                    "cAccItemGUID8 as auxiliary_cAccItemGUID8," +
                                                    "cAccItemGUID9 as auxiliary_cAccItemGUID9," +
                                                    "cAccItemGUID10 as auxiliary_cAccItemGUID10," +
                                                    "cMateGUID as auxiliary_cMateGUID," +
                                                    "cStorGUID as auxiliary_cStorGUID," +
                                                    "CRevenueGUID as auxiliary_CRevenueGUID," +
                                                    "CFuntionOutGUID as auxiliary_CFuntionOutGUID," +
                                                    "CEcomomicOutGUID as auxiliary_CEcomomicOutGUID " +
                                                    " from v_GL_AC_AssistBook where iYear=").append(year)
											.append(" and  iMonth=").append(month).append(" and cAcctCode='")
											.append(escapeSql(arr[j])).append("'");
										}else{//无国库启用科目辅助核算字段
											sql.append("select cAcctGUID,iInitAMT, iDebitAMT,iCreditAMT,iInitQty,iDebitQTY,iCreditQTY,cCustGUID as auxiliary_cCustGUID,cDeptGUID as auxiliary_cDeptGUID,cEmpGUID as auxiliary_cEmpGUID,cSupGUID as auxiliary_cSupGUID,cAccItemGUID1 as auxiliary_cAccItemGUID1," +
                                                    "cAccItemGUID2 as auxiliary_cAccItemGUID2," +
                                                    "cAccItemGUID3 as auxiliary_cAccItemGUID3," +
                                                    "cAccItemGUID4 as auxiliary_cAccItemGUID4," +
                                                    "cAccItemGUID5 as auxiliary_cAccItemGUID5," +
                                                    "cAccItemGUID6 as auxiliary_cAccItemGUID6," +
                                                    "cAccItemGUID7 as auxiliary_cAccItemGUID7," +
                                                    "cAccItemGUID8 as auxiliary_cAccItemGUID8," +
                                                    "cAccItemGUID9 as auxiliary_cAccItemGUID9," +
                                                    "cAccItemGUID10 as auxiliary_cAccItemGUID10," +
                                                    "cMateGUID as auxiliary_cMateGUID," +
                                                    "cStorGUID as auxiliary_cStorGUID " +
                                                    " from v_GL_AC_AssistBook where iYear=").append(year)
											.append(" and  iMonth=").append(month).append(" and cAcctCode='")
											.append(escapeSql(arr[j])).append("'");
										}

										List list1=db.executeQuery(new Eso(sql.toString(), null));
										String auxkey="";
										String auxname="";
										if(list1!=null&&list1.size()>0){
											BigDecimal iInitAMT=am;//期初
											BigDecimal iDebitAMT=am;//借方
											BigDecimal iCreditAMT=am;//贷方
											BigDecimal iInitQty=am;//期初
											BigDecimal iDebitQty=am;//借方
											BigDecimal iCreditQty=am;//贷方
											BigDecimal ja=am;
											BigDecimal ja1=am;
											BigDecimal ja2=am;
											BigDecimal ja3=am;
											for(Object obj : list1){
												Map auxmap=(Map)obj;
												BigDecimal initAmt=new BigDecimal(IsBig(auxmap.get("iInitAMT")));
												BigDecimal debitAmt=new BigDecimal(IsBig(auxmap.get("iDebitAMT")));
												BigDecimal creditAmt=new BigDecimal(IsBig(auxmap.get("iCreditAMT")));
												BigDecimal initQty=new BigDecimal(IsBig(auxmap.get("iInitQty")));
												BigDecimal debitQty=new BigDecimal(IsBig(auxmap.get("iDebitQTY")));
												BigDecimal creditQty=new BigDecimal(IsBig(auxmap.get("iCreditQTY")));
												ja=initAmt.add(debitAmt);
												ja1=initAmt.add(creditAmt);
												ja2=ja.subtract(creditAmt);//借方余额
												ja3=ja1.subtract(debitAmt);//贷方余额
												if((ja2.compareTo(am)!=0) || (ja3.compareTo(am)!=0)){
													//金额为零的辅助核算行不生成分录
													VoucherLine vl=new VoucherLine();
													k=k+1;
													vl.setId(String.valueOf(k));
													// The profit line takes the account GUID from the
													// assist-book row's cAcctGUID, whereas the leaf
													// branch uses the account-book GUID.
													vl.setAcct(IsNull(auxmap.get("cAcctGUID")));
													vl.setSummary(remark);
													if(dir1.equals("1")){//会计科目余额方向为借
														setLineForPositive(ja2+"", initQty.add(debitQty).subtract(creditQty)+"", cunit1, vl,-1);
													}else{
														setLineForPositive(ja3+"", initQty.add(creditQty).subtract(debitQty)+"", cunit1, vl,1);
													}
													vl.addAccItems(auxmap);
													list.add(vl);
												}
											}
											// One offset per child holds that child's account-book
											// amount and quantity. It is added after all of the
											// child's rows, and only when the child has
											// assist-book rows.
											VoucherLine vl1=new VoucherLine();
											k=k+1;
											vl1.setId(String.valueOf(k));
											vl1.setAcct(profitcguid);
											vl1.setSummary(remark);
											if(dir1.equals("1")){//会计科目余额方向为借
												if(!profitcunit.equals("")&&cunit1.equals("")){
													sb.delete(0, sb.length());
													sb.append("利润科目【").append(arr[j]).append("】不带有数量核算，")
													.append("而利润分配科目【").append(profitcode).append("】含有数量核算，无法对应结转！");
													throw new BusinessException(sb.toString());
												}
												// The offset line carries this child's total quantity balance.
												setLineForPositive(amount1, IsNull(map1.get("dq")),profitcunit, vl1,1);
											}else{
												if(!profitcunit.equals("")&&cunit1.equals("")){
													sb.delete(0, sb.length());
													sb.append("利润科目【").append(arr[j]).append("】不带有数量核算，")
													.append("而利润分配科目【").append(profitcode).append("】带有数量核算，无法对应结转！");
													throw new BusinessException(sb.toString());
												}
												setLineForPositive(amount1, IsNull(map1.get("dq")),profitcunit, vl1,-1);
											}
											list.add(vl1);
										}
									}
								}else{
									//利润分配科目辅助核算，明细子科目须带相同的辅助核算
									String fzhscode=getFzhscode(profitcode, db);
									String fzhscode1=getFzhscode(arr[j], db);
									if(fzhscode1.equals("")){
										sb.delete(0, sb.length());
										sb.append("利润科目【").append(arr[j]).append("】不带有辅助核算，而利润分配科目【")
										.append(profitcode).append("】带有\n辅助核算【").append(fzhscode)
										.append("】，无法对应结转！");
										throw new BusinessException(sb.toString());
									}
									if(!fzhscode.equals(fzhscode1)){
										sb.delete(0, sb.length());
										sb.append("利润科目【").append(arr[j]).append("】带有辅助核算项目【").append(fzhscode1)
										.append("】，\n而利润分配科目【").append(profitcode).append("】带有辅助核算【")
										.append(fzhscode).append("】，无法对应结转！");
										throw new BusinessException(sb.toString());
									}
									StringBuffer sql=new StringBuffer();
									if(IsNull(areacode).toLowerCase().equals("g")){//国库启用科目辅助核算字段
										sql.append("select cAcctGUID,iInitAMT, iDebitAMT,iCreditAMT,iInitQty,iDebitQTY,iCreditQTY,cCustGUID as auxiliary_cCustGUID" +
                                                ",cDeptGUID as auxiliary_cDeptGUID," +
                                                "cEmpGUID as auxiliary_cEmpGUID," +
                                                "cSupGUID as auxiliary_cSupGUID," +
                                                "cAccItemGUID1 as auxiliary_cAccItemGUID1," +
                                                "cAccItemGUID2 as auxiliary_cAccItemGUID2," +
                                                "cAccItemGUID3 as auxiliary_cAccItemGUID3," +
                                                "cAccItemGUID4 as auxiliary_cAccItemGUID4," +
                                                "cAccItemGUID5 as auxiliary_cAccItemGUID5," +
                                                "cAccItemGUID6 as auxiliary_cAccItemGUID6," +
                                                "cAccItemGUID7 as auxiliary_cAccItemGUID7," +
                                                "cAccItemGUID8 as auxiliary_cAccItemGUID8," +
                                                "cAccItemGUID9 as auxiliary_cAccItemGUID9," +
                                                "cAccItemGUID10 as auxiliary_cAccItemGUID10," +
                                                "cMateGUID as auxiliary_cMateGUID," +
                                                "cStorGUID as auxiliary_cStorGUID," +
                                                "CRevenueGUID as auxiliary_CRevenueGUID," +
                                                "CFuntionOutGUID as auxiliary_CFuntionOutGUID," +
                                                "CEcomomicOutGUID as auxiliary_CEcomomicOutGUID " +
                                                " from v_GL_AC_AssistBook where iYear=").append(year)
										.append(" and  iMonth=").append(month).append(" and cAcctCode='")
										.append(escapeSql(arr[j])).append("'");
									}else{//无国库启用科目辅助核算字段
										sql.append("select cAcctGUID,iInitAMT, iDebitAMT,iCreditAMT,iInitQty,iDebitQTY,iCreditQTY,cCustGUID as auxiliary_cCustGUID,cDeptGUID as auxiliary_cDeptGUID,cEmpGUID as auxiliary_cEmpGUID,cSupGUID as auxiliary_cSupGUID,cAccItemGUID1 as auxiliary_cAccItemGUID1," +
                                                "cAccItemGUID2 as auxiliary_cAccItemGUID2," +
                                                "cAccItemGUID3 as auxiliary_cAccItemGUID3," +
                                                "cAccItemGUID4 as auxiliary_cAccItemGUID4," +
                                                "cAccItemGUID5 as auxiliary_cAccItemGUID5," +
                                                "cAccItemGUID6 as auxiliary_cAccItemGUID6," +
                                                "cAccItemGUID7 as auxiliary_cAccItemGUID7," +
                                                "cAccItemGUID8 as auxiliary_cAccItemGUID8," +
                                                "cAccItemGUID9 as auxiliary_cAccItemGUID9," +
                                                "cAccItemGUID10 as auxiliary_cAccItemGUID10," +
                                                "cMateGUID as auxiliary_cMateGUID," +
                                                "cStorGUID as auxiliary_cStorGUID " +
                                                " from v_GL_AC_AssistBook where iYear=").append(year)
										.append(" and  iMonth=").append(month).append(" and cAcctCode='")
										.append(escapeSql(arr[j])).append("'");
									}

									List list1=db.executeQuery(new Eso(sql.toString(), null));
									String auxkey="";
									String auxname="";
									if(list1!=null&&list1.size()>0){
										BigDecimal iInitAMT=am;//期初
										BigDecimal iDebitAMT=am;//借方
										BigDecimal iCreditAMT=am;//贷方
										BigDecimal iInitQty=am;//期初
										BigDecimal iDebitQty=am;//借方
										BigDecimal iCreditQty=am;//贷方
										BigDecimal ja=am;
										BigDecimal ja1=am;
										BigDecimal ja2=am;
										BigDecimal ja3=am;
										for(Object obj : list1){
											Map auxmap=(Map)obj;
											BigDecimal initAmt=new BigDecimal(IsBig(auxmap.get("iInitAMT")));
											BigDecimal debitAmt=new BigDecimal(IsBig(auxmap.get("iDebitAMT")));
											BigDecimal creditAmt=new BigDecimal(IsBig(auxmap.get("iCreditAMT")));
											BigDecimal initQty=new BigDecimal(IsBig(auxmap.get("iInitQty")));
											BigDecimal debitQty=new BigDecimal(IsBig(auxmap.get("iDebitQTY")));
											BigDecimal creditQty=new BigDecimal(IsBig(auxmap.get("iCreditQTY")));
											ja=initAmt.add(debitAmt);
											ja1=initAmt.add(creditAmt);
											ja2=ja.subtract(creditAmt);//借方余额
											ja3=ja1.subtract(debitAmt);//贷方余额
											// Each nonzero row gives a line on the row's
											// cAcctGUID, and the test below pairs it with a
											// distribution line carrying the row's auxiliary
											// items.
											if((ja2.compareTo(am)!=0) || (ja3.compareTo(am)!=0)){
												//金额为零的辅助核算行不生成分录
												VoucherLine vl=new VoucherLine();
												k=k+1;
												vl.setId(String.valueOf(k));
												vl.setAcct(IsNull(auxmap.get("cAcctGUID")));
												vl.setSummary(remark);
												if(dir1.equals("1")){//会计科目余额方向为借
													setLineForPositive(ja2+"", initQty.add(debitQty).subtract(creditQty)+"", cunit1, vl,-1);
												}else{
													setLineForPositive(ja3+"", initQty.add(creditQty).subtract(debitQty)+"", cunit1, vl,1);
												}
												vl.addAccItems(auxmap);
												list.add(vl);
											}
											if((ja2.compareTo(am)!=0) || (ja3.compareTo(am)!=0)){
												VoucherLine vl1=new VoucherLine();
												k=k+1;
												vl1.setId(String.valueOf(k));
												vl1.setAcct(profitcguid);
												vl1.setSummary(remark);
												if(dir1.equals("1")){//会计科目余额方向为借
													String amt=ja2+"";
													String qty=initQty.add(debitQty).subtract(creditQty)+"";
													if(!profitcunit.equals("")&&cunit1.equals("")){
														sb.delete(0, sb.length());
														sb.append("利润科目【").append(arr[j]).append("】不带有数量核算，")
														.append("而利润分配科目【").append(profitcode).append("】带有数量核算，无法对应结转！");
														throw new BusinessException(sb.toString());
													}
													setLineForPositive(amt, qty,profitcunit, vl1,1);
												}else{
													String amt=ja3+"";
													String qty=initQty.add(creditQty).subtract(debitQty)+"";
													if(!profitcunit.equals("")&&cunit1.equals("")){
														sb.delete(0, sb.length());
														sb.append("利润科目【").append(arr[j]).append("】不带有数量核算，")
														.append("而利润分配科目【").append(profitcode).append("】带有数量核算，无法对应结转！");
														throw new BusinessException(sb.toString());
													}
													setLineForPositive(amt, qty,profitcunit, vl1,-1);
												}
												vl1.addAccItems(auxmap);
												list.add(vl1);
											}
										}
									}
								}
							}
						}
					}
				}
				// The XML is assembled whenever the profit balance is nonzero, whatever number of
				// lines the branches above added.
				StringBuffer xmlb=new StringBuffer();
				xmlb.append(xmlHead).append(v.toString()).append(xmlTail);
				xml=xmlb.toString();
				// The PzService bean from the application context checks the XML. Any exception it
				// throws is rewrapped as a BusinessException whose message includes the original
				// message, so callers see one exception type.
				PzService pzService=(PzService)Context.getBean("PzService");
				try{
					pzService.checkVoucherXML(xml);
				}catch(Exception e){
					throw new BusinessException("利润分配结转凭证不符合要求："+e.getMessage()+"！");
				}
			}
		}
		// Returns the checked XML, or the empty string set at the start when the flag, the codes
		// or a zero balance stopped the build.
		return xml;
	}

	/**
	 * Writes an amount, and a quantity when cunit is non-blank, to the side chosen by flag: 1
	 * means debit, any other value means credit. When the amount is zero or negative, both move to
	 * the other side with a positive sign. amt must parse as a BigDecimal, and so must qty
	 * whenever cunit is non-blank.
	 */
	private void setLineForPositive(String amt,String qty,String cunit,VoucherLine vl,int flag){
		BigDecimal a=new BigDecimal(amt);
		// Example: amt "250" with flag 1 gives debit 250; amt "-250" with flag 1 gives credit 250.
		if (a.signum() > 0) { // 如果原值是正数
			if (flag == 1) { // 借方时再正常生成分录
				vl.setDebitMon(amt);
			} else {
				vl.setCreditMon(amt);
			}
			// The quantity is written as given, on the amount's side, even if its sign differs
			// from the amount's.
			if (StringUtils.isNotBlank(cunit)) {
				if (flag == 1) { // 借方时再正常生成分录
					vl.setDebitQty(qty);
				} else {
					vl.setCreditQty(qty);
				}
				// The unit price is amount divided by quantity, rounded half up to 2 places, and
				// is skipped for a zero quantity. For example, 250 over 3 gives 83.33.
				BigDecimal dqty = new BigDecimal(qty);
				if (dqty.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal qtyPrice = new BigDecimal(amt).divide(dqty,
							2, BigDecimal.ROUND_HALF_UP);
					vl.setPrice(qtyPrice + "");
				}
			}
		} else { // 如果原值是负数、零
			// A zero amount also lands here and produces "0" on the opposite side.
			if (flag == 1) { // 借方时换到贷方生成分录
				vl.setCreditMon(a.negate().toPlainString());
			} else {
				vl.setDebitMon(a.negate().toPlainString());
			}
			if (StringUtils.isNotBlank(cunit)) {
				// The quantity is negated along with the amount: qty "-4" with flag -1 becomes
				// debit quantity 4.
				BigDecimal dqty = new BigDecimal(qty);
				if (flag == 1) { // 借方时换到贷方生成分录
					vl.setCreditQty(dqty.negate().toPlainString());
				} else {
					vl.setDebitQty(dqty.negate().toPlainString());
				}
				// The price divides the original signed values, so amt -100 over qty -4 gives
				// 25.00, a positive price; a zero quantity leaves no price.
				if (dqty.compareTo(BigDecimal.ZERO) != 0) {
					BigDecimal qtyPrice = new BigDecimal(amt).divide(dqty,
							2, BigDecimal.ROUND_HALF_UP);
					vl.setPrice(qtyPrice + "");
				}
			}
		}
	}

	/**
	 * 取得当前期间
	 * 
	 */
	private Map getCurrentPeriod(DbSvr db) {
		// A null db is replaced by the default service, as in every helper here that takes a
		// DbSvr. The named query, keyed by the GL system code, returns the open period's first
		// row, which doSubmitAction reads as year and month.
		if (null == db) {
			db = DbSvr.getDbService(null);
		}
		String sql = "finance_gl_acctclose.16";
		return db.queryFirstRow(sql, new Object[] { Constants.STR_SYSCODE_GL });
	}

	/**
	 * Returns true only when GL_Account gives iLeaf "1" for the code. A non-leaf or unknown code
	 * returns false, and the caller then treats it as a parent account.
	 */
	private boolean IsLeafAcct(String acctcode, DbSvr svr) {
		if (null == svr) {
			svr = DbSvr.getDbService(null);
		}
		String sql = " SELECT a.iLeaf FROM GL_Account a where a.cCode=?";
		String iLeaf = IsNull(svr.getStringResult(sql,
				new Object[] { acctcode }));
		if (iLeaf.equals("1")) {// 是明细科目
			return true;
		} else {// 是非明细科目
			return false;
		}
	}

	// 该科目是否需要辅助核算
	private boolean isFuzhu(String acctcode, DbSvr db) {
		// True when the code belongs to an active account with at least one GL_AccountLine row,
		// whatever that line's status. getFzhscode, by contrast, counts only active lines and
		// active item types.
		if (null == db) {
			db = DbSvr.getDbService(null);
		}
		String sql = "select a.ccode from gl_account a,gl_accountline b where a.cguid=b.cacctguid  and  a.istatus=1 and a.ccode=?";
		return db.isHasResult(sql,
				new Object[] { acctcode });
	}

	// 获取科目
	private String getAcct(String tranftype, DbSvr db) {
		// Looks up the code of the active account on an active transfer-template line of the given
		// type. When no row matches, IsNull turns the result into an empty string.
		if (null == db) {
			db = DbSvr.getDbService(null);
		}
		StringBuffer sb22 = new StringBuffer();
		sb22
				.append("SELECT b.cCode acctcode ")
				.append(" FROM GL_TransferVoucherLine a JOIN GL_Account b ON a.cAcctGUID=b.cguid ")
				.append(" WHERE a.iTranfType=? and a.iStatus=1 and b.iStatus=1 ");
		return IsNull(db.getStringResult(sb22.toString(),
				new Object[] { tranftype }));
	}

	// 取科目本期余额
	private Map getPlptMap(String year, String month, String acctcode ,DbSvr db) {
		if (null == db) {
			db = DbSvr.getDbService(null);
		}

		// Loads one active account's book row for the period by code. The code goes through
		// escapeSql, while year and month are appended as given, so they must be numeric text.
		StringBuilder sql = new StringBuilder();
		sql
				.append(
						"SELECT a.cGUID id,a.cCode code,a.cName name,a.iBalanceDir dir,a.iProfitLoss checked,")
				.append(
						"a.cUOMGUID cunit,")
				.append(
						"c.iInitAMT,c.iDebitAMT,c.iCreditAMT," +
						"c.iInitQTY,c.iCreditQTY,c.iDebitQTY " +
						"FROM GL_Account a,GL_AccountType b,GL_AccountBook c ")
				.append(
						"where a.cAcctTypeGUID=b.cGUID and a.cGUID=c.cAcctGUID and ")
				.append("c.iYear=").append(year).append(" and c.iMonth=")
				.append(month).append(" and  a.cCode='").append(escapeSql(acctcode))
				.append("'");
		sql.append("  and a.iStatus=1");
		Map map = db.load(new Eso(sql.toString(), null));
		// The six book fields are cast to BigDecimal and combined, so the row must carry all six
		// as numbers.
		BigDecimal iQCAMT = (BigDecimal) map.get("iInitAMT");// 期初余额
		BigDecimal iBQFSAMT = (BigDecimal) map.get("iDebitAMT");// 借方发生额
		BigDecimal iByFSAMT = (BigDecimal) map.get("iCreditAMT");// 贷方发生额
		BigDecimal iQCAMTQTY = (BigDecimal) map.get("iInitQTY");// 期初数量余额
		BigDecimal iBQFSAMTQTY = (BigDecimal) map.get("iDebitQTY");// 借方数量发生额
		BigDecimal iByFSAMTQTY = (BigDecimal) map.get("iCreditQTY");// 贷方数量发生额
		// A missing balance direction raises CodeException, with the field label as argument,
		// before any arithmetic.
		if (map.get("dir") == null) {
			throw new CodeException("finance_gl_autotrans_001",
					new String[] { "科目余额方向" });
		}
		BigDecimal dc;
		BigDecimal dq; //数量
		// Balances are signed toward the normal side: dir "1" gives init + debit - credit,
		// otherwise init + credit - debit. Example: credit-normal, init 500, credit 120 and debit
		// 20 give 600. A negative result means the balance sits on the other side, and quantities
		// follow the same rule.
		if ("1".equals(map.get("dir").toString())) { // 余额方向为借
			dc = iQCAMT.add(iBQFSAMT).subtract(iByFSAMT);
			dq = iQCAMTQTY.add(iBQFSAMTQTY).subtract(iByFSAMTQTY);
		} else {
			dc = iQCAMT.add(iByFSAMT).subtract(iBQFSAMT);
			dq = iQCAMTQTY.add(iByFSAMTQTY).subtract(iBQFSAMTQTY);
		}
		// Only what the voucher builder needs is returned: dc and dq as BigDecimal, which the
		// caller turns back into text through IsNull.
		Map plmap = new HashMap();
		plmap.put("dir",map.get("dir"));
		plmap.put("dc",dc);
		plmap.put("dq",dq);
		plmap.put("acctId",map.get("id"));
		plmap.put("cunit",map.get("cunit"));
		return plmap;
    }

	private Map getCodeMap(String ccode, DbSvr db) {
		if (null == db) {
			db = DbSvr.getDbService(null);
		}
		// Loads the active account with this code. It adds its type's profit-and-loss flag as
		// codeplo and its leaf, bank, cash, cash-flow, direction and unit fields under the code*
		// aliases used by the distribution-account checks.
		StringBuffer sb = new StringBuffer();
		sb
				.append("SELECT a.cGUID,a.ccode code,a.cname name,(CASE WHEN a.iAcctItem = '0' THEN '否' ELSE '是' END) as iAcctItem,b.iProLo codeplo " +
						",a.ileaf codeleaf,a.iBank codebank,a.iCash codecash " +
						", a.iCashFlow codecashflow,a.iBalanceDir codedir,a.cUOMGUID codeunit " +
						"FROM GL_Account a,GL_AccountType b where a.cAcctTypeGUID=b.cGUID " +
						"and a.iStatus=1  and a.cCode='").append(escapeSql(ccode)).append("' order by a.ccode asc");
		return db.load(new Eso(sb.toString(), null));
	}

    private String getFzhscode(String acctcode, DbSvr db){
    	if (null == db) {
			db = DbSvr.getDbService(null);
		}
    	// Builds the signature of an account's auxiliary accounting: names of active item types on
    	// active lines, sorted by name and joined with commas. Two types named A and B give "A,B";
    	// no types give "".
    	StringBuffer fzhscode1=new StringBuffer();
		StringBuffer sb1=new StringBuffer();//辅助核算字段
		String fzhsitem="";
		sb1.append("SELECT b.cName as cname ")
						.append(" FROM GL_AccountLine a,GL_AcctItemType b,gl_account c ")
						.append(" where a.cAcctGUID=c.cguid and a.cAcctItemTypeGUID=b.cGUID and a.iStatus=1 and b.iStatus=1 and c.ccode='").append(escapeSql(acctcode)).append("' ")
						.append(" order by b.cName");
		List list1=db.executeQuery(new Eso(sb1.toString(), null));
		if(list1!=null&&list1.size()>0){
			for(Object obj : list1){
				Map map=(Map)obj;
				fzhscode1.append(IsNull(map.get("cname"))).append(",");
			}
		}else{
			fzhscode1.append("");
		}
		// Drops the trailing comma whenever at least one name was added.
		if (fzhscode1.length() > 1) {
			fzhsitem = fzhscode1.substring(0, fzhscode1.length() - 1);
			fzhsitem = IsNull(fzhsitem);
		} else {
			fzhsitem = fzhscode1.toString().trim();
			fzhsitem = IsNull(fzhsitem);
		}
		return fzhsitem;
    }

	// 取得科目对应的明细子科目集合,返回“,”分隔
	private String getSubCode(String profitcode, DbSvr db) {
		if (null == db) {
			db = DbSvr.getDbService(null);
		}
		StringBuffer sb = new StringBuffer();
		String code = "";
		// Finds the account's full code and lists active leaf accounts whose full code starts with
		// it, via LIKE. When getFullCode finds nothing, the pattern is just "%", which matches
		// every active leaf account.
		String fullcode = getFullCode(profitcode, db);
		String sql = "select cguid,ccode,cfullcode from gl_account where cfullcode like ? and ileaf=1 and istatus=1 ";
		List list = db.getListResult(sql, new Object[] { fullcode + "%" });
		if (list != null && list.size() > 0) {
			for (Object obj : list) {
				Map map = (Map) obj;
				sb.append(IsNull(map.get("ccode"))).append(",");
			}
		}
		// Strips the last comma; with no rows the result stays empty.
		if (sb.length() > 1) {
			code = sb.substring(0, sb.length() - 1);
		}
		code = IsNull(code);
		code = IsNull(code);
		return code;
	}
	/**
	 * Returns the full code of the active account with this code, or "" when there is none.
	 */
	private String getFullCode(String acctcode,DbSvr db){
		if (null == db) {
			db = DbSvr.getDbService(null);
		}
		String sql="select cfullcode from  gl_account where ccode=? and istatus=1";
		return IsNull(db.getStringResult(sql, new Object[]{acctcode}));
	}
	// 检查损益类科目余额是否全部为零
	private boolean getPlpt(String year, String month, DbSvr db) {
		if (null == db) {
			db = DbSvr.getDbService(null);
		}
		// Reports whether each active leaf account of a profit-and-loss type (iProLo 1) has a zero
		// balance for the period. Each balance is signed by direction as in getPlptMap, and
		// MathUtil.isZero with the currency precision type decides zero. The names of nonzero
		// accounts are collected, and true comes back only when none were collected.
		MathUtil mathUtil = MathUtil.getMathUtil();
		ArrayList list = new ArrayList();
		StringBuilder sql = new StringBuilder();
		int i = 1;
		sql
				.append(
						"SELECT a.cGUID id,a.cCode code,a.cName name,a.iBalanceDir dir,a.iProfitLoss checked,")
				.append("c.iInitAMT,c.iDebitAMT,c.iCreditAMT ")
				.append(
						"FROM GL_Account a,GL_AccountType b,GL_AccountBook c ")
				.append(
						"where a.cAcctTypeGUID=b.cGUID and a.cGUID=c.cAcctGUID and ")
				.append("c.iYear=").append(year).append(" and c.iMonth=")
				.append(month).append(" and b.iProLo=1 and a.iLeaf=1 and a.iStatus=1");
		List maps = db.executeQuery(new Eso(sql.toString(), null));
		int k = 0;
		for (Object obj : maps) {
			Map map = (Map) obj;
			BigDecimal iQCAMT = (BigDecimal) map.get("iInitAMT");// 期初余额
			BigDecimal iBQFSAMT = (BigDecimal) map.get("iDebitAMT");// 借方发生额
			BigDecimal iByFSAMT = (BigDecimal) map.get("iCreditAMT");// 贷方发生额
			if (map.get("dir") == null) {
				throw new CodeException("finance_gl_autotrans_001",
						new String[] { "科目余额方向" });
			}
			BigDecimal dc;
			if ("1".equals(map.get("dir").toString())) { // 余额方向为借
				dc = iQCAMT.add(iBQFSAMT).subtract(iByFSAMT);
			} else {
				dc = iQCAMT.add(iByFSAMT).subtract(iBQFSAMT);
			}
			if (!mathUtil.isZero(dc, Constants.INT_TYPE_CUR)) {
				k = k + 1;
				list.add(map.get("name"));
			}
		}
		boolean flag1 = false;
		if (list.size() == 0) {
			flag1 = true;
		} else {
			flag1 = false;
		}
		return flag1;
	}

	// 转义SQL字符串常量中的单引号
	private String escapeSql(String str) {
		// Doubles single quotes so a code can sit inside a quoted SQL literal: a'b becomes a''b.
		// null is returned unchanged.
		if (str == null) {
			return null;
		}
		return str.replace("'", "''");
	}

	/**
	 * Turns any value into trimmed text, mapping null and the text "null" in any case to "". For
	 * example, " NULL " gives "" and " 5001 " gives "5001".
	 */
	private String IsNull(Object str) {
		if (str == null) {
			return "";
		} else {
			if (str.toString().trim().equalsIgnoreCase("null")) {
				return "";
			} else {
				return str.toString().trim();
			}
		}
	}
	/**
	 * Does the same for numbers: null, blank or "null" become "0", so the result can go to new
	 * BigDecimal when the value itself is numeric.
	 */
	private String IsBig(Object str) {
		if (str == null || IsNull(str).equals("")) {
			return "0";
		} else {
			if (str.toString().trim().equalsIgnoreCase("null")) {
				return "0";
			} else {
				return str.toString().trim();
			}
		}
	}
}
