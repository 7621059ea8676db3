/*
 * Builds spreadsheet-style formula strings for a payroll class and writes them into the formula
 * column of that class's items. The item-list helpers join bracketed item names onto a leading
 * "0", and the tax-table helpers turn ordered bracket rows into a "case when ... end" expression.
 * updateClassFormular runs every helper for one class and saves each result by item name, while
 * updateTaxAndQuickDebuct saves the bracket formulas by item id for every class sharing a tax
 * setting.
 */
package com.meltavan.u3.finance.wa.dao;

import com.meltavan.platform.db.DbSvr;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UpdateClassFormular {

	private DbSvr db;

	/**
	 * A null argument makes the class obtain its own service through DbSvr.getDbService(null).
	 */
	public UpdateClassFormular(DbSvr db) {
		if (db == null)
			this.db = DbSvr.getDbService(null);
		else
			this.db = db;
	}

	/**
	 * Each map in list needs a Short iProperty and a String cClassItemName, and getNaShui also
	 * needs a Short iNoTax; a missing Short throws when it is unboxed.
	 */
	public void updateClassFormular(List list, String classGuid){
		String yingfa = getYingfa(list);
		updateFormula(classGuid, yingfa, "应发合计");
		String koukuan = getKoukuan(list);
		Integer taxSet = db.getNumberResult("select iTaxSetting from wa_class where cGUID=?", new Object[]{classGuid}).intValue();
		// Any setting other than 1 turns the tax-amount term into a literal 0, so the deduction
		// total stays valid without it.
		if(taxSet != 1){
			// tax amount only counts as a deduction for tax setting 1
			koukuan = koukuan.replace("[本次税额]","0");
		}
		updateFormula(classGuid, koukuan, "扣款合计");
		String naShui = getNaShui(list);
		updateFormula(classGuid, naShui, "本次纳税基数");
		// The bracket rows come from the tax type matching this class's iTaxSetting, ordered by
		// ilevel so that the "when" branches test the lowest ceiling first.
		List taxratetable = db.getListResult("select ilevel,imin,imax,iTaxRate,iQuickDebuct from wa_taxratetableline t join  WA_ClASS c on t.iTaxType = c.iTaxSetting where c.cGUID=? order by ilevel", new Object[]{classGuid});
		String taxCess = getCess(taxratetable);
		updateFormula(classGuid, taxCess, "税率");
		String quickDebuct = getiQuickDebuct(taxratetable);
		updateFormula(classGuid, quickDebuct, "速算扣除数");
	}

    /**
     * For example, items A (property 1) and B (property 2) give "0 + [A]"; an empty list gives
     * "0".
     */
    public String getYingfa(List list) {
        StringBuffer sb = new StringBuffer("0");
        for (Iterator i = list.iterator(); i.hasNext();) {
            Map m = (Map) i.next();
            Short iProperty = (Short) m.get("iProperty");
            if (iProperty == 1)
                sb.append(" + [").append((String) m.get("cClassItemName")).append(
                        "]");
        }
        return sb.toString();
    }

    /**
     * Property-2 items are summed the same way, so B alone gives "0 + [B]".
     */
    public String getKoukuan(List list) {
        StringBuffer sb = new StringBuffer("0");
        for (Iterator i = list.iterator(); i.hasNext();) {
            Map m = (Map) i.next();
            Short iProperty = (Short) m.get("iProperty");
            if (iProperty == 2)
                sb.append(" + [").append((String) m.get("cClassItemName")).append(
                        "]");
        }
        return sb.toString();
    }

    /**
     * Taxable earnings (property 1, iNoTax 0) are added and deductions flagged iNoTax 1 are
     * subtracted. For example, A(1,0) and C(2,1) give "0 + [A] - [C]"; other combinations add
     * nothing.
     */
    public String getNaShui(List list) {
        StringBuffer sb = new StringBuffer("0");
        for (Iterator i = list.iterator(); i.hasNext();) {
            Map m = (Map) i.next();
            Short iProperty = (Short) m.get("iProperty");
            Short iNoTax = (Short) m.get("iNoTax");
            if (iProperty == 1 && iNoTax == 0)
                sb.append(" + [").append((String) m.get("cClassItemName")).append(
                        "]");
            else if (iProperty == 2 && iNoTax == 1)
                sb.append(" - [").append((String) m.get("cClassItemName")).append(
                        "]");
        }
        return sb.toString();
    }

    public String getCess(List taxratetable)
    {
        StringBuffer sb = new StringBuffer();
        String head = "case "; //$NON-NLS-1$
        Map m;
        String hc;
        for (Iterator i = taxratetable.iterator(); i.hasNext();) {
            m = (Map) i.next();
            hc = " when [A]<="; //$NON-NLS-1$
            // A row with a ceiling becomes a "when" branch, and a row without one becomes the
            // closing "else ... end". Rows (3000, 3) and (null, 45) give "case  when [A]<=3000
            // then 0.03 else 0.45 end". An empty table leaves just "case ".
            if (m.get("imax") != null) //$NON-NLS-1$
                sb.append(hc).append(m.get("imax")).append(" then ").append(
                        ((BigDecimal) m.get("iTaxRate")).floatValue() / 100F); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            else
                sb.append(" else ")
                    .append(((BigDecimal) m.get("iTaxRate")).floatValue() / 100F)
                    .append(" end"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return head + sb.toString();
    }

    public String getiQuickDebuct(List taxratetable)
    {
        StringBuffer sb = new StringBuffer();
        String head = "case "; //$NON-NLS-1$
        Map m;
        String hc;
        for (Iterator i = taxratetable.iterator(); i.hasNext();) {
            m = (Map) i.next();
            hc = " when [A]<="; //$NON-NLS-1$
            if (m.get("imax") != null) //$NON-NLS-1$
                sb.append(hc).append(m.get("imax")).append(" then ").append(
                        m.get("iQuickDebuct") == null || m.get("iQuickDebuct").equals("null") ? new Integer(0) : new BigDecimal(m.get("iQuickDebuct").toString()).toPlainString()); //$NON-NLS-1$ //$NON-NLS-2$
            else
                sb.append(" else ").append(
                        m.get("iQuickDebuct") == null || m.get("iQuickDebuct").equals("null") ? new Integer(0) : new BigDecimal(m.get("iQuickDebuct").toString()).toPlainString()).append(" end"); //$NON-NLS-2$
        }

        return head + sb.toString();
    }

    /**
     * Same sum as getKoukuan, but the tax-amount term is always replaced by 0, whatever the
     * class's tax setting.
     */
    public String getKoukuan2(List list) {
        StringBuffer sb = new StringBuffer("0");
        for (Iterator i = list.iterator(); i.hasNext();) {
            Map m = (Map) i.next();
            Short iProperty = (Short) m.get("iProperty");
            if (iProperty == 2)
                sb.append(" + [").append((String) m.get("cClassItemName")).append(
                        "]");
        }
        return sb.toString().replace("[本次税额]","0");
    }

    public void updateTaxAndQuickDebuct(String taxType) {
    	// Tax type "3" leaves every formula unchanged.
    	if("3".equals(taxType)) return;
        List taxtatelist = db
                .getListResult(
                        "select ilevel,imin,imax,iTaxRate,iQuickDebuct from wa_taxratetableline where iTaxType=? order by ilevel",
                        new Object[] { taxType });
        String taxCess = getCess(taxtatelist);
        // Item ids 13 and 14 receive the rate and the quick deduction for all classes with this
        // tax setting in one statement each.
        db
                .update(
                        "update WA_ClassItem set cFormula=? where cClassGUID in (select cGUID from wa_class where iTaxSetting=?) and iItemID=13",
                        new Object[] { taxCess, taxType });
        String quickDebuct = getiQuickDebuct(taxtatelist);
        db
                .update(
                                "update WA_ClassItem set cFormula=? where cClassGUID in (select cGUID from wa_class where iTaxSetting=?) and iItemID=14",
                        new Object[] { quickDebuct, taxType });

    }
    
    public void updateFormula(String cClassGUID,String formula,String itemName){
    	System.out.println(cClassGUID+" "+formula+" "+itemName);
    	// When no item has this name in the class, the update matches no row and the formula stays
    	// unchanged.
    	db.update("update WA_ClassItem set cFormula=? where cClassGUID=? and cClassItemName=?", new Object[] { formula, cClassGUID, itemName });
    }

}
