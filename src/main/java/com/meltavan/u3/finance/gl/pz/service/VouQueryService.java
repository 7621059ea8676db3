/*
 * Validates a voucher, which is a map whose "voucherLine" entry is a list of line maps, against
 * lookup maps that callers build once with the getter methods: voucher types by GUID, assist items
 * grouped by account GUID, accounts by GUID, and four preference flags. checkVoucher first tags
 * the voucher with "hasXJLL" and then runs the line checks in a fixed order: assist fields,
 * settlement number, transaction number and cash-flow items. After those it applies the voucher
 * type's account restriction. The first failing check returns a message prefixed with the
 * voucher's type code and number, and null means the voucher passed. The only shared state is the
 * manager that supplies the raw row lists.
 */
package com.meltavan.u3.finance.gl.pz.service;

import com.meltavan.platform.preference.Prefer;
import com.meltavan.u3.finance.gl.pz.manager.VouQueryManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VouQueryService
{
  /**
   * Supplies every raw row list; checkPzlxLimit also uses it to resolve account codes when no
   * account map is passed.
   */
  private VouQueryManager PzManager = new VouQueryManager();

  /**
   * Indexes voucher-type rows by their "cGUID" value, and a later row with the same GUID replaces
   * an earlier one. A null or empty list gives an empty map.
   */
  public Map getVouTypeMap()
  {
    List vouTypeList = this.PzManager.getVouTypeListMap();
    Map vouTypemap = new HashMap();
    if ((vouTypeList != null) && (vouTypeList.size() > 0))
    {
      Map vtmap;
      // The put sits in the loop's update clause, so it runs after the body has assigned vtmap for
      // the current element.
      for (Iterator it = vouTypeList.iterator(); it.hasNext(); 
        vouTypemap.put(vtmap.get("cGUID"), vtmap))
        vtmap = (Map)it.next();
    }
    return vouTypemap;
  }

  /**
   * Groups assist rows into lists keyed by the string form of "cAcctGUID", keeping row order: rows
   * for A, B, A give {A:[r1,r3], B:[r2]}. A row without "cAcctGUID" throws NullPointerException at
   * the toString call.
   */
  public Map getAcctAssistMap()
  {
    List acctAssistList = this.PzManager.getAcctAssistListMap();
    Map assistMap = new HashMap();
    if ((acctAssistList != null) && (acctAssistList.size() > 0))
    {
      for (Iterator it = acctAssistList.iterator(); it.hasNext(); )
      {
        Map am = (Map)it.next();
        String acctGUID = am.get("cAcctGUID").toString();
        if (assistMap.get(acctGUID) != null) {
          ((List)assistMap.get(acctGUID)).add(am);
        } else {
          List alist = new ArrayList();
          alist.add(am);
          assistMap.put(acctGUID, alist);
        }
      }
    }
    return assistMap;
  }

  /**
   * Indexes account rows by the raw "cGUID" object, not its string form; the later lookups pass
   * the raw "cAcctGUID" values, so both must share one key type.
   */
  public Map getAcctMap() {
    List acctList = this.PzManager.getAcctListMap();
    Map acctMap = new HashMap();
    if ((acctList != null) && (acctList.size() > 0))
    {
      Map am;
      for (Iterator it = acctList.iterator(); it.hasNext(); 
        acctMap.put(am.get("cGUID"), am))
        am = (Map)it.next();
    }
    return acctMap;
  }

  /**
   * simpleCheckVou calls toString on each of these four entries, so every entry must be non-null
   * by the time a voucher is checked.
   */
  public Map getCSMapForVouCheck()
  {
    String GL_IsSettleTypeNotNull = Prefer.get("GL_IsSettleTypeNotNull");
    String GL_IsCheckCodeNotNull = Prefer.get("GL_IsCheckCodeNotNull");
    String GL_IsCashFItemNotNull = Prefer.get("GL_IsCashFItemNotNull");
    String GL_IsCashFAtItemNotNull = Prefer.get("GL_IsCashFAtItemNotNull");
    Map retMap = new HashMap();
    retMap.put("GL_IsSettleTypeNotNull", GL_IsSettleTypeNotNull);
    retMap.put("GL_IsCheckCodeNotNull", GL_IsCheckCodeNotNull);
    retMap.put("GL_IsCashFItemNotNull", GL_IsCashFItemNotNull);
    retMap.put("GL_IsCashFAtItemNotNull", GL_IsCashFAtItemNotNull);
    return retMap;
  }

  /**
   * Groups cash-flow rows into lists keyed by the string form of "cVouLineGUID", in row order.
   */
  public Map getAllXJLLMap() {
    List xjllMapList = this.PzManager.getAllXJLLListMap();
    Map xjllMap = new HashMap();
    if ((xjllMapList != null) && (xjllMapList.size() > 0))
    {
      for (Iterator it = xjllMapList.iterator(); it.hasNext(); )
      {
        Map xjllm = (Map)it.next();

        List l = new ArrayList();
        String cvGUID = xjllm.get("cVouLineGUID").toString();
        // A new list is stored in the map before it is filled, so the add below reaches the stored
        // list in both branches.
        if (xjllMap.get(cvGUID) != null) {
          l = (List)xjllMap.get(cvGUID);
        }
        else {
          xjllMap.put(cvGUID, l);
        }
        l.add(xjllm);
      }
    }

    return xjllMap;
  }

  /**
   * Mutates the caller's voucher map before validating it. A null result means the voucher passed;
   * otherwise the result is the first error message.
   */
  public String checkVoucher(String orgCode, Map vou, Map vouTypeMap, Map acctAssistMap, Map acctMap, Map csMap)
  {
    addXJLLFlagToVou(vou);

    return simpleCheckVou(vou, vouTypeMap, acctAssistMap, acctMap, csMap);
  }

  /**
   * Only ever writes "true", and only when some line's "XJLL" is a non-empty List; otherwise the
   * key stays absent. The voucher must have a non-null "voucherLine" list.
   */
  private void addXJLLFlagToVou(Map vou)
  {
    List vlineList = (List)vou.get("voucherLine");
    for (Iterator it = vlineList.iterator(); it.hasNext(); ) { Map vl = (Map)it.next();
      if ((vl.get("XJLL") != null) && ((vl.get("XJLL") instanceof List)) && 
        (((List)vl.get("XJLL")).size() > 0)) {
        vou.put("hasXJLL", "true");
        break;
      }
    }
  }

  private String simpleCheckVou(Map vou, Map vouTypeMap, Map acctAssistMap, Map acctMap, Map csMap)
  {
    String GL_IsSettleTypeNotNull = csMap.get("GL_IsSettleTypeNotNull").toString();
    String GL_IsCheckCodeNotNull = csMap.get("GL_IsCheckCodeNotNull").toString();
    String GL_IsCashFItemNotNull = csMap.get("GL_IsCashFItemNotNull").toString();
    String GL_IsCashFAtItemNotNull = csMap.get("GL_IsCashFAtItemNotNull").toString();
    String checkTitle = "";
    if ((vou != null) && (vou.get("voucherLine") != null)) {
      List lineList = (List)vou.get("voucherLine");
      if ((lineList != null) && (lineList.size() > 0)) {
        // The message prefix comes from the first line only; with type code X and code 12 it
        // becomes 【X-12】 followed by the fixed phrase.
        Map line = (Map)lineList.get(0);
        if ((line != null) && (line.get("cvoutypecode") != null) && (line.get("cCode") != null)) {
          checkTitle = checkTitle + "【" + line.get("cvoutypecode").toString() + "-" + line.get("cCode").toString() + "】凭证中，";
        }
      }
    }
    List vlineList = (List)vou.get("voucherLine");
    if (vlineList == null) {
      System.out.println(vou);
    }
    Map _vouTypeMap = new HashMap();
    Map vouTypeMapResult;
    // A per-voucher "vouTypeMap" entry overrides the shared lookup by "cVouTypeGUID".
    if (vou.get("vouTypeMap") != null) {
      vouTypeMapResult = (Map)vou.get("vouTypeMap");
    } else {
      vouTypeMapResult = (Map)vouTypeMap.get(vou.get("cVouTypeGUID").toString());
    }
    String errorString = "";
    for (Iterator lineIt = vlineList.iterator(); lineIt.hasNext(); ) { Map vl = (Map)lineIt.next();
      // Holds the account name plus a space, or a single space when the name is missing, so
      // messages read correctly either way.
      String acctName = vl.get("cAcctName") == null ? " " : vl.get("cAcctName").toString() + " ";
      // When a line has non-empty "assist" data, each assist row for its account names a line
      // field ("cIDFieldName") that must be filled. The first empty field fails with that row's
      // item type name, and an account with no assist rows passes.
      if ((vl.get("assist") != null) && 
        (vl.get("assist").toString().length() > 0)) {
        List assistList = (List)acctAssistMap.get(vl.get("cAcctGUID").toString());
        if ((assistList != null) && (assistList.size() > 0)) {
          for (Iterator assistIt = assistList.iterator(); assistIt.hasNext(); ) { 
              Map as = (Map)assistIt.next();
            String assitItemIDFN = as.get("cIDFieldName").toString();
            if ((vl.get(assitItemIDFN) != null) && (vl.get(assitItemIDFN).toString().length() != 0))
            {
              continue;
            }
            return checkTitle + acctName + as.get("cAcctItemTypeName").toString() + " 为空"; }
          }
        }
      // "iBank" must be present on every line. The settlement-number rule applies only if the
      // account in acctMap is also flagged "1" and the flag is exactly "2".
      if (vl.get("iBank").toString().equals("1"))
      {
        boolean isBankItemLine = false;
        if ((vl.get("cAcctGUID") != null) && (acctMap.get(vl.get("cAcctGUID")) != null) && 
          (((Map)acctMap.get(vl.get("cAcctGUID"))).get("cGUID") != null) && 
          (((Map)acctMap.get(vl.get("cAcctGUID"))).get("iBank") != null)) {
          String ibank = ((Map)acctMap.get(vl.get("cAcctGUID"))).get("iBank").toString();
          if ("1".equals(ibank)) {
            isBankItemLine = true;
          }
        }
        if ((GL_IsSettleTypeNotNull.equals("2")) && (isBankItemLine) && ((vl.get("cSettleNo") == null) || (vl.get("cSettleNo").toString().length() == 0)))
        {
          return checkTitle + acctName + " 结算号为空";
        }

      }

      // With the flag set to "y" or "true", a contact line needs a non-empty "cTranNo".
      if (vl.get("iContact").toString().equals("1"))
      {
        if (((GL_IsCheckCodeNotNull.equals("y")) || (GL_IsCheckCodeNotNull.equals("true"))) && (
          (
          (vl.get("cTranNo") == null) || (vl.get("cTranNo").toString().length() == 0))))
        {
          return checkTitle + acctName + " 往来业务号为空";
        }

      }

      // The cash-flow check is skipped unless one of the two cash flags is "y" or "true". Even
      // then it covers only lines whose "iCash" or "iCashFlow" equals the String "1", because
      // Object.equals with an Integer 1 is false.
      if (
        ((!GL_IsCashFItemNotNull.equals("y")) && (!GL_IsCashFItemNotNull.equals("true"))) && (
        (!GL_IsCashFAtItemNotNull.equals("y")) && (!GL_IsCashFAtItemNotNull.equals("true")))) continue;  if ((!vl
        .get("iCash").equals("1")) && (!vl.get("iCashFlow").equals("1"))) {
          continue;
        }
        List list = (List)vl.get("XJLL");
        // A missing list fails, but an empty list passes because the loop below has nothing to
        // check.
        if (list == null) {
          return checkTitle + acctName + " 现金流量为空";
        }
      for (int i = 0; i < list.size(); ++i) {
        Map vs = (Map)list.get(i);
        String cashFValue = vs.get("cCashItemGUID").toString().trim();
        // Always true at this point, since the skip above ensures one of the flags is set, so a
        // blank main item always fails here.
        if ((GL_IsCashFItemNotNull.equals("y")) || (GL_IsCashFItemNotNull.equals("true")) || (GL_IsCashFAtItemNotNull.equals("y")) || (GL_IsCashFAtItemNotNull.equals("true")))
        {
          if (cashFValue.length() == 0) {
            return checkTitle + acctName + " 现金流量 主表项目 为空";
          }

        }

        cashFValue = vs.get("cCashSubItemGUID").toString().trim();
        // The sub-item is required only when the attached-item flag is "y" or "true"; a blank
        // value under that flag fails.
        if (((!GL_IsCashFAtItemNotNull.equals("y")) && (!GL_IsCashFAtItemNotNull.equals("true"))) || (
          (cashFValue.length() != 0))) {
          continue;
        }
        return checkTitle + acctName + " 现金流量 附表项目 为空";
      }
    }
    // This runs only after every line has passed. The type's "iVoucherLimit" selects the rule, and
    // a missing "cAcctLimit" skips the restriction entirely.
    int vouTypeLimit = Integer.parseInt(vouTypeMapResult.get("iVoucherLimit").toString());

    Object cKMLimit = vouTypeMapResult.get("cAcctLimit") == null ? null : vouTypeMapResult.get("cAcctLimit").toString();
    if (cKMLimit != null) {
      String retStr = checkPzlxLimit(vouTypeLimit, (String)cKMLimit, vlineList, acctMap);
      if (retStr != null) {
        return checkTitle + retStr;
      }
    }
    return null;
  }

  /**
   * kmLimit is a comma-separated list of account GUIDs that is turned into account codes. The
   * trimmed string must be longer than one character or no codes are collected. GUIDs missing from
   * acctMap, or lacking "cCode", are skipped.
   */
  private String checkPzlxLimit(int pzlxLimit, String kmLimit, List<Map> vlineList, Map acctMap)
  {
    List acctNameList = new ArrayList();

    List<String> acctCodeList = new ArrayList();
    if ((kmLimit != null) && (kmLimit.trim().length() > 1)) {
      if (acctMap == null) {
        acctCodeList = getListStrFromListMap(this.PzManager.getKmCodeByGUIDList(kmLimit), "cCode");
      }
      else {
        String[] kml = kmLimit.split(",");
        for (int i = 0; i < kml.length; ++i) {
          if ((acctMap.get(kml[i]) == null) || (((Map)acctMap.get(kml[i])).get("cCode") == null)) continue;
          acctCodeList.add(((Map)acctMap.get(kml[i])).get("cCode").toString());
        }
      }

    }

    // With no collected codes, rules 1 to 3 always fail and rules 4 to 6 always pass.
    String kmCode = "";
    // 1-3: debit / credit / either side must touch a restricted account; 4-6: it must not
    switch (pzlxLimit)
    {
    case 1:
    {
      boolean jfw = false;
      // A line counts only with a non-zero debit, and a missing or blank amount counts as zero.
      // Matching is by substring, so limit code "1002" matches line code "100201" and any code
      // containing "1002".
      for (Map ml : vlineList) {
        kmCode = ml.get("cAcctCode").toString();
        double jf = 0.0D;
        if ((ml.get("iDebitAMT") != null) && 
          (ml.get("iDebitAMT").toString().length() > 0)) {
          jf = Double.parseDouble(ml.get("iDebitAMT").toString());
        }
        if (jf == 0.0D)
          continue;
        boolean isContainKmxz = false;
        for (String kmCodeStr : acctCodeList) {
          if (kmCode.indexOf(kmCodeStr) < 0) continue;
          isContainKmxz = true;
          break;
        }
        if (isContainKmxz) {
          jfw = true;
          break;
        }
      }

      if (!jfw)
        return "借方必有：此类凭证借方至少有一个限制科目有发生";
      break;
    }
    case 2:
    {
      boolean dfw = false;
      // Same as rule 1 but reads "iCreditAMT": one credit line on a matching account is enough.
      for (Map ml : vlineList) {
        kmCode = ml.get("cAcctCode").toString();
        double df = 0.0D;
        if ((ml.get("iCreditAMT") != null) && 
          (ml.get("iCreditAMT").toString().length() > 0)) {
          df = Double.parseDouble(ml.get("iCreditAMT").toString());
        }
        if (df == 0.0D)
          continue;
        boolean isContainKmxz = false;
        for (String kmCodeStr : acctCodeList) {
          if (kmCode.indexOf(kmCodeStr) < 0) continue;
          isContainKmxz = true;
          break;
        }
        if (isContainKmxz) {
          dfw = true;
          break;
        }
      }

      if (!dfw)
        return "贷方必有：此类凭证贷方至少有一个限制科目有发生";
      break;
    }
    case 3:
      boolean jfw = false;
      boolean dfw = false;
      // A line whose debit matches moves to the next line without testing its credit. The rule
      // fails only when no line matches on either side.
      for (Map ml : vlineList) {
        kmCode = ml.get("cAcctCode").toString();
        double df = 0.0D;
        double jf = 0.0D;
        if ((ml.get("iDebitAMT") != null) && 
          (ml.get("iDebitAMT").toString().length() > 0)) {
          jf = Double.parseDouble(ml.get("iDebitAMT").toString());
        }
        if ((ml.get("iCreditAMT") != null) && 
          (ml.get("iCreditAMT").toString().length() > 0)) {
          df = Double.parseDouble(ml.get("iCreditAMT").toString());
        }
        if (jf != 0.0D) {
          boolean isContainKmxz = false;
          for (String kmCodeStr : acctCodeList) {
            if (kmCode.indexOf(kmCodeStr) < 0) continue;
            isContainKmxz = true;
            break;
          }
          if (isContainKmxz) {
            jfw = true;
            continue;
          }
        }
        if (df != 0.0D) {
          boolean isContainKmxz = false;
          for (String kmCodeStr : acctCodeList) {
            if (kmCode.indexOf(kmCodeStr) < 0) continue;
            isContainKmxz = true;
            break;
          }
          if (isContainKmxz)
            dfw = true;
        }
      }
      if ((!jfw) && (!dfw))
        return "借贷必有：此类凭证无论借方还是贷方至少有一个限制科目有发生";
      break;
    // The first non-zero debit line on a matching account fails the rule, and the loop stops
    // there.
    case 4:
      boolean isCheckPass = true;

      for (Map ml : vlineList) {
        kmCode = ml.get("cAcctCode").toString();
        double jf = 0.0D;
        if ((ml.get("iDebitAMT") != null) && 
          (ml.get("iDebitAMT").toString().length() > 0)) {
          jf = Double.parseDouble(ml.get("iDebitAMT").toString());
        }
        if (jf == 0.0D)
          continue;
        boolean isContainKmxz = false;
        for (String kmCodeStr : acctCodeList) {
          if (kmCode.indexOf(kmCodeStr) < 0) continue;
          isContainKmxz = true;
          break;
        }
        if (isContainKmxz) {
          isCheckPass = false;
          break;
        }
      }

      if (!isCheckPass) {
        return "借方必无：此类凭证借方不可有限制科目有发生";
      }
      break;

    // Mirrors rule 4 on the credit amount.
    case 5:
      isCheckPass = true;

      for (Map ml : vlineList) {
        kmCode = ml.get("cAcctCode").toString();
        double df = 0.0D;
        if ((ml.get("iCreditAMT") != null) && 
          (ml.get("iCreditAMT").toString().length() > 0)) {
          df = Double.parseDouble(ml.get("iCreditAMT").toString());
        }
        if (df == 0.0D)
          continue;
        boolean isContainKmxz = false;
        for (String kmCodeStr : acctCodeList) {
          if (kmCode.indexOf(kmCodeStr) < 0) continue;
          isContainKmxz = true;
          break;
        }
        if (isContainKmxz) {
          isCheckPass = false;
          break;
        }
      }

      if (!isCheckPass) {
        return "贷方必无：此类凭证贷方不可有限制科目有发生";
      }
      break;

    // Debit and credit matches are tracked in separate flags, and either one fails the rule. A
    // debit match skips the credit test for that line.
    case 6:
      isCheckPass = true;
      boolean isCheckPass2 = true;

      for (Map ml : vlineList) {
        kmCode = ml.get("cAcctCode").toString();
        double jf = 0.0D;
        if ((ml.get("iDebitAMT") != null) && 
          (ml.get("iDebitAMT").toString().length() > 0)) {
          jf = Double.parseDouble(ml.get("iDebitAMT").toString());
        }
        double df = 0.0D;
        if ((ml.get("iCreditAMT") != null) && 
          (ml.get("iCreditAMT").toString().length() > 0)) {
          df = Double.parseDouble(ml.get("iCreditAMT").toString());
        }
        if (jf != 0.0D) {
          boolean isContainKmxz = false;
          for (String kmCodeStr : acctCodeList) {
            if (kmCode.indexOf(kmCodeStr) < 0) continue;
            isContainKmxz = true;
            break;
          }
          if (isContainKmxz) {
            isCheckPass = false;
            continue;
          }
        }
        if (df != 0.0D) {
          boolean isContainKmxz = false;
          for (String kmCodeStr : acctCodeList) {
            if (kmCode.indexOf(kmCodeStr) < 0) continue;
            isContainKmxz = true;
            break;
          }
          if (isContainKmxz) {
            isCheckPass2 = false;
          }
        }
      }
      if ((!isCheckPass) || (!isCheckPass2)) {
        return "借贷必无：此类凭证无论借方还是贷方 都不可有限制科目发生";
      }
      break;
    }

    // Limit values outside 1 to 6, such as 0, apply no restriction and reach here as a pass.
    return null;
  }

  /**
   * Reads keyString from each map in order; missing values are kept as null entries, so positions
   * match the input. A null or empty input gives an empty list.
   */
  private List<String> getListStrFromListMap(List<Map> listMap, String keyString) {
    List retList = new ArrayList();
    if ((listMap != null) && (listMap.size() > 0)) {
      for (int i = 0; i < listMap.size(); ++i) {
        Object o = listMap.get(i).get(keyString);
        retList.add(o == null ? null : o.toString());
      }
    }
    return retList;
  }
}
