/*
 * Builds an accounts-payable voucher from a purchase invoice by loading the invoice head, its
 * lines and its AP_Payment rows and turning them into a header map plus entry maps. Each line with
 * a non-zero amount yields a debit to the material's purchase account, and a second debit to the
 * purchase tax account when it carries tax. Each payment yields a credit to its settlement
 * account, and a final credit to the supplier's payable account holds what is still unpaid. All
 * entries share the invoice code, date and auxiliary settings, and pass through EntriesMerge
 * before being stored under "entries".
 */
package com.meltavan.u3.business.ap.voucher.plugin;

import com.meltavan.platform.core.Plugin;
import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.exception.CodeException;
import com.meltavan.platform.view.DataMsgBus;
import com.meltavan.u3.business.ap.voucher.util.AcctUtil;
import com.meltavan.u3.business.ap.voucher.util.VoucherUtil;
import com.meltavan.u3Common.busutil.ApUtil;
import com.meltavan.u3Voucher.plugin.PrepareVoucher;
import com.meltavan.u3Voucher.util.AuxiliaryUtil;
import com.meltavan.u3Voucher.util.CollectionUtil;
import com.meltavan.u3Voucher.util.EntriesMerge;
import com.meltavan.u3Voucher.util.QuantityUtil;
import com.meltavan.u3Voucher.util.TranVouchUtil;
import com.meltavan.u3Voucher.util.VouchUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrepareFromPUInvoice extends Plugin
  implements PrepareVoucher
{

  /**
   * Throws CodeException when the cGUID in properties matches no PU_Invoice row, and otherwise
   * returns a new voucher map. The invoice's cInvType and cTimeStamp are converted with toString,
   * so both must be present.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
public Map<String, Object> doPrepareVoucher(Map properties, DataMsgBus bus)
  {
    String invGuid = CollectionUtil.getString(properties, "cGUID");

    Map invoice = ApUtil.loadMain("PU_Invoice", "cGUID", invGuid);
    if ((invoice == null) || (invoice.isEmpty()))
      throw new CodeException("ap.voucher.noExist", new String[0]);
    VoucherUtil.isAvailabeDate(CollectionUtil.getDate(invoice, "dInvDate"), "AP");

     String invType = invoice.get("cInvType").toString();

    Map voucher = new HashMap();
    TranVouchUtil.setVoucherType(voucher, "采购发票");
    TranVouchUtil.setTranType(voucher, "采购发票");

    voucher.put("cCreatorGUID", bus.getString("user"));
    voucher.put("cCreatorName", bus.getString("userName"));

    VouchUtil.setVouDate(voucher, CollectionUtil.getDate(invoice, "dInvDate"));
    voucher.put("cRemark", "采购发票生成凭证");
    voucher.put("sysName", properties.get("SYSNAME"));
    voucher.put("cSysType", "AP");

    VoucherUtil.setBills(invGuid, invoice.get("cTimeStamp")
            .toString(), voucher);

    // When the caller gave no auxiliary item, it is looked up from the invoice's cAcctIItemGuid
    // and written back into the caller's properties map, so later calls with the same map skip the
    // query.
    if (properties.get("cAuxiliaryAccItemGUID") == null) {
        properties.put("cAuxiliaryAccItemGUID",DbSvr.getDbService(null)
                .getStringResult("select cAccItem from v_CustomAccountingItemsList where cGUID = ?", new Object[] { invoice.get("cAcctIItemGuid") }));
    }

    Map relationMap = AuxiliaryUtil.getRelationMap(properties, "cAuxiliaryAccItemGUID", "cAcctIItemGuid");

    // The escaped invoice remark, prefixed with " - ", is appended to the summaries. Both sides
    // get it when methodOfMerge is absent or equals the literal below. Otherwise a side gets it
    // only when whoNeedMerge is missing or does not mention that side: a whoNeedMerge of "debit"
    // leaves debit summaries bare while credits keep the remark.
    String debit_remark = "";
    String credit_remark = "";

    if (bus.getString("methodOfMerge") != null)
    {
      if (bus.getString("methodOfMerge").equals("不汇总")) {
    	  debit_remark = invoice.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(invoice.get("cRemark"));
    	  credit_remark = invoice.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(invoice.get("cRemark"));
      }
      else
      {
    	  if ((bus.getValue("whoNeedMerge") == null) || (bus.getValue("whoNeedMerge").toString().indexOf("debit") == -1)) {
    		  debit_remark = invoice.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(invoice.get("cRemark"));
    	  }
    	  if ((bus.getValue("whoNeedMerge") == null) || (bus.getValue("whoNeedMerge").toString().indexOf("credit") == -1))
          	credit_remark = invoice.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(invoice.get("cRemark"));
      }
    }
    else {
	  debit_remark = invoice.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(invoice.get("cRemark"));
	  credit_remark = invoice.get("cRemark") == null ? "" : " - " + VoucherUtil.escapeCharacter(invoice.get("cRemark"));
    }

    // A cInvType value of 1 selects summary code 4011, and any other value or null selects 4010.
    // The tax entries below test the same field as the string "1".
    Short red = (Short)ApUtil.getValue(invoice.get("cInvType"));
    String strSummary = (red != null) && (red.shortValue() == 1) ? VoucherUtil.getSummary("4011") : VoucherUtil.getSummary("4010");
    List detailList = new ArrayList();

    List invoiceLineList = ApUtil.loadDetail("PU_InvoiceLine", new String[] { "cHeadGUID" }, new Object[] { invGuid });

    // Lines whose iAMT is zero are skipped entirely, so their tax debit is dropped as well.
    for (Map map1 : (List<Map>)invoiceLineList) {
        if ((ApUtil.getBigDecimal(map1.get("iAMT")).compareTo(BigDecimal.ZERO) == 0))
            continue;
        Map entry = new HashMap();
        // The line's material is stored on the invoice map under cMateGUID before the invoice is
        // passed to setAuxiliary. It stays there after the loop, so the payment and payable
        // entries later see the last non-skipped line's material.
        invoice.put("cMateGUID", map1.get("cMatGUID"));
        entry.put("cSummary", strSummary + debit_remark);

        entry.put("cAcctGUID", AcctUtil.getPurAcct(CollectionUtil.getString(map1, "cMatGUID")));

        // Line debits are always in native currency at rate 1, so the foreign and local amounts
        // both take iAMT.
        entry.put("cCurGUID", ApUtil.getNative());
        entry.put("iCurRate", Integer.valueOf(1));
        entry.put("iDebitAMT_F", map1.get("iAMT"));
        entry.put("iDebitAMT", map1.get("iAMT"));

        entry.put("cTranNo", invoice.get("cInvCode"));

        entry.put("dTranDate", invoice.get("dInvDate"));
        QuantityUtil.setDebitQuantity(entry, map1.get("cMatGUID"), map1.get("cMUnitGUID"), map1.get("iUnitQTY"));
        AuxiliaryUtil.setAuxiliary(invoice, entry, relationMap);

        detailList.add(entry);

        // The tax test reads iTax_F, while the tax entry's amounts come from iTax.
        double taxF = ((Number)ApUtil.getValue(map1.get("iTax_F"))).doubleValue();

        if (taxF != 0.0D)
        {
            Map taxEntry = new HashMap();
            if ("1".equals(invType))
            {
                taxEntry.put("cSummary", VoucherUtil.getSummary("4012"));
            }
            else taxEntry.put("cSummary", VoucherUtil.getSummary("4013"));

            taxEntry.put("cAcctGUID", AcctUtil.getPurTaxAcct(CollectionUtil.getString(map1, "cMatGUID")));
            taxEntry.put("cCurGUID", ApUtil.getNative());
            taxEntry.put("iCurRate", Integer.valueOf(1));
            taxEntry.put("iDebitAMT_F", map1.get("iTax"));
            taxEntry.put("iDebitAMT", map1.get("iTax"));

            taxEntry.put("cSettleNo", invoice.get("cInvCode"));
            taxEntry.put("cTranNo", invoice.get("cInvCode"));

            taxEntry.put("dTranDate", invoice.get("dInvDate"));
            QuantityUtil.setDebitQuantity(taxEntry, map1.get("cMatGUID"), map1.get("cMUnitGUID"), map1.get("iUnitQTY"));

            AuxiliaryUtil.setAuxiliary(invoice, taxEntry, relationMap);

            detailList.add(taxEntry);
        }

    }

    // Each payment recorded against the invoice becomes its own credit in the payment's currency
    // and rate. paidF and paid start null and sum iPayAMT_F and iPayAMT through ApUtil.plug for
    // the payable credit below.
    List ratePayList = ApUtil.loadDetail("AP_Payment", new String[] { "cInvGUID" }, new Object[] { invGuid });

    Number paidF = null;
    Number paid = null;
    for (Map map2 : (List<Map>)ratePayList) {
        Map entry = new HashMap();
        entry.put("cSummary", strSummary + credit_remark);

        entry.put("cAcctGUID", getAcct(map2));

        entry.put("cCurGUID", map2.get("cCurGUID"));
        entry.put("iCurRate", map2.get("iExchRate"));
        entry.put("iCreditAMT_F", map2.get("iPayAMT_F"));
        entry.put("iCreditAMT", map2.get("iPayAMT"));

        entry.put("cSettleNo", invoice.get("cInvCode"));
        entry.put("cTranNo", invoice.get("cInvCode"));

        entry.put("dTranDate", invoice.get("dInvDate"));
        AuxiliaryUtil.setAuxiliary(invoice, entry, relationMap);
        detailList.add(entry);

        paidF = ApUtil.plug(paidF, map2.get("iPayAMT_F"));

        paid = ApUtil.plug(paid, map2.get("iPayAMT"));
    }

    Number totalPaid = null;
    Number total = null;
    Map creditEntry = new HashMap();
    creditEntry.put("cSummary", strSummary + credit_remark);

    // The payable credit uses the account for the invoice's supplier and currency. Its amounts are
    // set only after the loop below has summed the lines.
    creditEntry.put("cAcctGUID", AcctUtil.getApAcct(CollectionUtil.getString(invoice, "cSupGUID"), CollectionUtil.getString(invoice, "cCurGUID")));

    creditEntry.put("cSettleNo", invoice.get("cInvCode"));
    creditEntry.put("cTranNo", invoice.get("cInvCode"));

    creditEntry.put("dTranDate", invoice.get("dInvDate"));
    AuxiliaryUtil.setAuxiliary(invoice, creditEntry, relationMap);
    // Lines with a zero iTotal_F are left out of the totals and are not linked to the payable
    // entry through addBillLine.
    for (Map map2 : (List<Map>)invoiceLineList) {
      if ((ApUtil.getBigDecimal(map2.get("iTotal_F")).compareTo(BigDecimal.ZERO) == 0))
    	  continue;

      totalPaid = ApUtil.plug(totalPaid, map2.get("iTotal_F"));

      total = ApUtil.plug(total, map2.get("iTotal"));

      VoucherUtil.addBillLine(invGuid, map2.get("cGUID")
              .toString(), creditEntry);
    }
    creditEntry.put("cCurGUID", invoice
            .get("cCurGUID"));
    creditEntry.put("iCurRate", invoice
            .get("iCurRate"));

    // The remaining payable is the line total minus payments: lines of 1130 and 565 with one
    // payment of 500 give 1695 - 500 = 1195.
    creditEntry.put("iCreditAMT_F", ApUtil.subtration(totalPaid, paidF));

    creditEntry.put("iCreditAMT", ApUtil.subtration(total, paid));

    // The payable credit is kept when its amount is null or non-zero, so a fully paid invoice
    // (1695 paid 1695) produces no payable line.
    if ((creditEntry.get("iCreditAMT") == null) || (new BigDecimal(creditEntry.get("iCreditAMT").toString())
            .compareTo(BigDecimal.ZERO) != 0))
      detailList.add(creditEntry);

    EntriesMerge merge = new EntriesMerge();
    for (Map map : (List<Map>)detailList) {
      merge.merge(map);
    }

    voucher.put("entries", merge.getEntries());

    return voucher;
  }

  /**
   * Uses the payment's own account when AcctUtil.isValid accepts it for the payment's currency.
   * Otherwise it falls back to the account for the settlement type in that currency.
   */
  private String getAcct(Map map)
  {
    String acct = CollectionUtil.getString(map, "cAcctGUID");
    String type = CollectionUtil.getString(map, "cSettleTypeGUID");
    String cur = CollectionUtil.getString(map, "cCurGUID");

    return AcctUtil.isValid(acct, cur) ? acct : AcctUtil.getSettleAcct(type, cur);
  }

  public String getName() {
    return getDesp();
  }

  public void setName(String name) {
    setDesp(name);
  }

  /**
   * No configuration keys are read.
   */
  public void setValue(String key, String value)
  {
  }
}
