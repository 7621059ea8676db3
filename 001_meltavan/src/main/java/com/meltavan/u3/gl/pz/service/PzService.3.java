package com.meltavan.u3.gl.pz.service;
import com.meltavan.platform.system.security.service.SecurityService;
import com.meltavan.platform.u3.U3GeneralLedge;
import com.meltavan.u3.gl.pz.manager.PzManager;
import com.meltavan.u3.gl.pz.manager.Util;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class PzService implements U3GeneralLedge {
  // The field shares its name with its type, so calls written as PzManager.x(...) resolve to this
  // instance field, not to a static method on the class.
  private PzManager PzManager;

  /**
   * 导入凭证
   */
public Map importPZpage(Map paraMap) {
    // cGUID is required; a missing key throws NullPointerException.
    String cGUID = paraMap.get("cGUID").toString();

    // A missing fromFlag means 1, a formal voucher; any other number loads a draft. A non-numeric
    // value throws NumberFormatException.
    int fromFlag = paraMap.get("fromFlag") ==null ? 1 : Integer.parseInt(paraMap.get("fromFlag").toString()) ;

    Map centerMap = new HashMap();
    if (fromFlag == 1)
      // 是我们原来的凭证
      centerMap = importPZ(cGUID, true);
    else {
      // 草稿状态的凭证
      centerMap = importTempPZ(cGUID);
    }


    // Both import paths return null when the header row is not found. In that case the caller gets
    // a deleteFlag map and fillVouMap is not called.
    if (centerMap == null) {
      HashMap temp = new HashMap();
      temp.put("msg", "凭证已经被删除！");
      temp.put("deleteFlag", 1);
      return temp;
    } else {
      fillVouMap(cGUID, centerMap);
      return centerMap;
    }
  }

  private Map importPZ(String cGUID, boolean hasLine) {
    // 顶部标题中间部分
    Map centerHeader = PzManager.getVoucherByGUID(cGUID);
    if (centerHeader == null) {
      return null;
    }
    // 分录部分
    List voucherMxs2 = PzManager.getVoucherLineByGUID(cGUID, hasLine);
    centerHeader.put("voucherLine", voucherMxs2);

    // 判断是否含有现金流量分摊
    boolean hasXJLL = false;
    for (Iterator localIterator = voucherMxs2.iterator(); localIterator.hasNext(); ) {
      Map tMap = (Map) localIterator.next();
      // A line counts only when XJLL is a non-empty List; any other type is ignored.
      if ((tMap.get("XJLL") != null) && ((tMap.get("XJLL") instanceof List)) && (((List) tMap.get("XJLL")).size() > 0)) {
        hasXJLL = true;
        break;
      }
    }

    // The key is set only when true. When there is no cash-flow split it is absent, not "false".
    if (hasXJLL) {
      centerHeader.put("hasXJLL", "true");
    }
    return centerHeader;
  }

private Map importTempPZ(String cGUID) {
    // 顶部标题中间部分
    Map centerHeader = PzManager.getTempVoucherByGUID(cGUID);
    if (centerHeader == null) {
      return null;
    }
    // 分录部分
    List voucherMxs2 = PzManager.getTempVoucherLineByGUID(cGUID);
    centerHeader.put("voucherLine", voucherMxs2);
    return centerHeader;
  }
  

  
public Map queryPz(Map paraMap) {
    Map retMap = new HashMap();
    // This overwrites userGUID in the caller's map with the current user before querying.
    paraMap.put("userGUID", SecurityService.getUserId());
    Map pageMap = PzManager.getVoucherList(paraMap, 0);
    List list = (List) pageMap.get("list");
    // With no results only msg is returned, with no browseArr or voucher keys.
    if (list.size() == 0) {
      retMap.put("msg", "没有查到一张凭证！");
      return retMap;
    }
    String[] browseArr = new String[list.size()];
    for (int a = 0; a < list.size(); a++) {
      Map t = (Map) list.get(a);
      String guid = t.get("cGUID").toString();
      browseArr[a] = guid;

    }
    retMap.put("browseArr", browseArr);
    // Only the first voucher is loaded in full. browseArr keeps every GUID in list order so the
    // others can be opened later.
    Map centerMap = importPZ(browseArr[0], true);
    fillVouMap(browseArr[0], centerMap);

    retMap.put("voucher", centerMap);
    return retMap;
  }
  
  
// Replaces the five XML special characters, e.g. "a<b" becomes "a&lt;b". A null argument throws
// NullPointerException.
private static String escapeXml(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '\'': sb.append("&apos;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

public Map getPzlb(Map paraMap) {
    Map retMap = new HashMap();
    String xmlStr = "";
    String txtStr = "";
    // 是第几页
    int current = 1;
    String methodForCall = "";

    if (paraMap.get("pageFlag") != null) {
      current = Integer.parseInt(paraMap.get("pageFlag").toString());
    }
    // These settings must parse as integers; they set the decimal places for price and quantity.
    int pricelen= Integer.parseInt(this.getCS("GL_Param_PriceDecLen"));
    int qtylen=Integer.parseInt(this.getCS("GL_Param_QtyDecLen"));
    String settleShow = this.getCS("GL_ShowSettleType");
    String FacItemShow= this.getCS("GL_ShowFAcItem");
    


    paraMap.put("userGUID", SecurityService.getUserId());
    
    if (paraMap.get("methodForCall") != null)//是由一级页面的哪部分触发的函数
      methodForCall = paraMap.get("methodForCall").toString();
    Map pageMap = null;
    // Matching "coQuery" ignores case; every other value, or none, uses the plain list query.
    if ((methodForCall != null) && ("coQuery".equalsIgnoreCase(methodForCall)))//是否是综合查询
    {
      pageMap = PzManager.getVoucherListByCoQqury(paraMap, current);
    } else {
      pageMap = PzManager.getVoucherList(paraMap, current);
    }
    List list = (List) pageMap.get("list");
    List mxlist = (List) pageMap.get("mxlist");

    // Only page 1 builds the grid XML with nested detail rows. Any other pageFlag builds a flat
    // table from the caller's column titles, alignments and widths.
    if (current == 1) {
      xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rows>";
      Map voucherMxs = new HashMap();
      // Groups detail lines by their voucher GUID. Lines keep their mxlist order within each
      // voucher.
      for (int i = 0; i < mxlist.size(); i++) {
        Map tMap = (Map) mxlist.get(i);
        String cGUID = tMap.get("cVouGUID").toString();
        if (voucherMxs.get(cGUID) == null) {
          List temp = new ArrayList();
          temp.add(tMap);
          voucherMxs.put(cGUID, temp);
        } else {
          List  temp = (List) voucherMxs.get(cGUID);
          temp.add(tMap);
          voucherMxs.put(cGUID, temp);
        }
      }
      
      for (int a = 0; a < list.size(); a++) {
        Map voucher = (Map) list.get(a);
        // 根据用户列表补全审核人、出纳、记账人名称
        List<Map> userlist = PzManager.getUserList(null);
        Map  userinfo=new HashMap();
        if(userlist != null && userlist.size() > 0){
        	for (Map user : userlist) {
				// Keyed by cPKID; the lookups below use the string form of each GUID.
				userinfo.put(user.get("cPKID"), user.get("cDESCP"));
			}
        }
        // A name is filled in only when it is missing and the GUID maps to a known user.
        if((voucher.get("cAuditorName")==null)&&(voucher.get("cAuditorGUID")!=null)&& (!"".equals(voucher.get("cAuditorGUID")))&&(userinfo!=null)&&(userinfo.get(voucher.get("cAuditorGUID").toString())!=null))
        {
        	voucher.put("cAuditorName", userinfo.get(voucher.get("cAuditorGUID").toString()));
        }
        if((voucher.get("cCashierName")==null)&&(voucher.get("cCashierGUID")!=null)&& (!"".equals(voucher.get("cCashierGUID")))&&(userinfo!=null)&&(userinfo.get(voucher.get("cCashierGUID").toString())!=null))
        {
        	voucher.put("cCashierName", userinfo.get(voucher.get("cCashierGUID").toString()));
        }
        if((voucher.get("cPosterName")==null)&&(voucher.get("cPosterGUID")!=null)&& (!"".equals(voucher.get("cPosterGUID")))&&(userinfo!=null)&&(userinfo.get(voucher.get("cPosterGUID").toString())!=null))
        {
        	voucher.put("cPosterName", userinfo.get(voucher.get("cPosterGUID").toString()));
        }
        // Detail rows are nested inside this row and it is closed after them. A status of "2"
        // gives the row a highlighted background.
        xmlStr = xmlStr + "<row id='" + voucher.get("cGUID").toString() + 
          "' style='color:#0031E4' " + 
          (voucher.get("iStatus").toString().equals("2") ? " bgColor='#FEEFEE'" : "") + 
          " >";
        xmlStr = xmlStr + "<userdata name='iStatus'>" + 
          voucher.get("iStatus").toString() + "</userdata>";

        xmlStr = xmlStr + Util.getXML("cell", voucher.get("cAuditorName"));
        xmlStr = xmlStr + Util.getXML("cell", voucher.get("cCashierName"));
        xmlStr = xmlStr + Util.getXML("cell", voucher.get("cPosterName"));
        xmlStr = xmlStr + 
          Util.getXML("cell", 
          (voucher.get("cVouTypeCode") == null ? "" : 
          voucher.get("cVouTypeCode").toString()) + 
          "-" + 
          voucher.get("cCode"));
        // Only the text before the first space is kept, which drops any time part.
        xmlStr = xmlStr + 
          Util.getXML("cell", 
          voucher.get("dVouDate").toString().split(" ")[0]);
        xmlStr = xmlStr + Util.getXML("cell", voucher.get("cCreatorName"));
        List  details = (List) voucherMxs.get(voucher.get("cGUID").toString());
        String summary = "";
        if ((details != null) && (details.size() > 0)) {
          for (int i = 0; i < details.size(); i++) {
            // The summary comes from the detail whose iRows is "1". If there is none, the cell
            // stays empty.
            if ("1".equals(((Map) details.get(i)).get("iRows").toString())) {
              summary = ((Map) details.get(i)).get("cSummary").toString();
              break;
            }
          }
        }
        xmlStr = xmlStr + Util.getXML("cell", summary);
        // Empty cells are placeholders that keep the voucher row's columns aligned with its detail
        // rows. This one sits under the account, and the four further below sit under currency,
        // foreign amount, price and quantity.
        xmlStr = xmlStr + "<cell></cell>";
        xmlStr = xmlStr + Util.getNumXML("cell", voucher.get("iDebitTotal"), 2);
        xmlStr = xmlStr + Util.getNumXML("cell", voucher.get("iCreditTotal"), 2);
        
        xmlStr = xmlStr + "<cell></cell>";
        xmlStr = xmlStr + "<cell></cell>";
        xmlStr = xmlStr + "<cell></cell>";
        xmlStr = xmlStr + "<cell></cell>";
        xmlStr = xmlStr + 
          Util.getXML("cell", voucher.get("iStatusName"));
        xmlStr = xmlStr + 
          Util.getXML("cell", 
          voucher.get("cSysName"));

        for (int l = 0; details != null && l < details.size(); l++) {
          Map tMap = (Map) details.get(l);
          // The detail row id combines the voucher and detail GUIDs so that it is unique across
          // all vouchers in the grid.
          xmlStr = 
            xmlStr + 
            "<row id='" + 
            voucher.get("cGUID").toString() + 
            "_" + 
            tMap.get("cGUID").toString() + 
            "'" + 
            (tMap.get("iStatus").toString().equals("2") ? 
            " bgColor='#FEEFEE'" : "") + 
            ">";

          // Six empty cells line the summary up under the voucher row's summary column. The
          // voucher row has six cells before its summary. Changing either row's cell count shifts
          // every column after it.
          xmlStr = xmlStr + "<cell></cell>";
          xmlStr = xmlStr + "<cell></cell>";
          xmlStr = xmlStr + "<cell></cell>";
          xmlStr = xmlStr + "<cell></cell>";
          xmlStr = xmlStr + "<cell></cell>";
          xmlStr = xmlStr + "<cell></cell>";
          // GL_ShowSettleType "y" shows the display summary instead of the plain one.
          if ("y".equalsIgnoreCase(settleShow)) {
            xmlStr = xmlStr + 
              Util.getXML("cell", tMap.get("cSummDispName"));
          } else {
            xmlStr = xmlStr + 
              Util.getXML("cell", tMap.get("cSummary"));
          }
          
          // If iLevel is absent, the level defaults to 1.
          int level = 1;
          if(tMap.get("iLevel")!=null){
          	level = Integer.parseInt(tMap.get("iLevel").toString());
          }
          String acct = "";
          // The account is built only when the display name has a '-' after its first character.
          // If it doesn't, acct stays empty and none of the auxiliary items below are appended
          // either.
          if ((tMap.get("cAcctDispName").toString().length() > 0) && 
            (tMap.get("cAcctDispName").toString().indexOf("-") > 0)) {
            String[] tArr = tMap.get("cAcctDispName")
              .toString().split("-");
            // This keeps the first segment plus iLevel further segments. For example, "1001-A-B"
            // with level 1 gives "1001-A". If there are fewer than level+1 segments, the account
            // part is left empty, but the auxiliary items are still appended.
            if(tArr.length>=(level+1)){
            	 acct = acct + tArr[0];
                 for (int i = 1; i <= level; i++) {
                   acct = acct + "-" + tArr[i];
                 }
            }
             if ((tMap.get("cDeptCode") != null) && (tMap.get("cDeptName") != null)) {
            	 // GL_ShowFAcItem "cname" shows only the name, "ccode" shows only the code, and
            	 // any other value shows "code-name". Each item is added only when both its code
            	 // and name are present, always in this order: department, employee, customer,
            	 // supplier, material, store, then custom items 1 to 10.
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cDeptName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cDeptCode") : tMap.get("cDeptCode") + "-" + tMap.get("cDeptName"))));
             }
             if ((tMap.get("cEmpCode") != null) && (tMap.get("cEmpName") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cEmpName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cEmpCode") : tMap.get("cEmpCode") + "-" + tMap.get("cEmpName"))));
         	} 
             if ((tMap.get("cCustCode") != null) && (tMap.get("cCustName") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cCustName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cCustCode") : tMap.get("cCustCode") + "-" + tMap.get("cCustName"))));
         
         	} 
             if ((tMap.get("cSupCode") != null) && (tMap.get("cSupName") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cSupName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cSupCode") : tMap.get("cSupCode") + "-" + tMap.get("cSupName"))));
         	} 
             if ((tMap.get("cMateCode") != null) && (tMap.get("cMateName") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cMateName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cMateCode") : tMap.get("cMateCode") + "-" + tMap.get("cMateName"))));
             	// The spec is appended in parentheses only when GL_ShowVouMatSpec is "y". The
             	// setting is read again for each material line.
             	if(tMap.get("cSpec")!=null){
             		String cVouMatSpec = this.getCS("GL_ShowVouMatSpec");
                    if (cVouMatSpec != null && "y".equalsIgnoreCase(cVouMatSpec)) {  
                        acct += "("+tMap.get("cSpec").toString()+")";
                    }         		 	
             	}
         	} 
             if ((tMap.get("cStorCode") != null) && (tMap.get("cStorName") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cStorName") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cStorCode") : tMap.get("cStorCode") + "-" + tMap.get("cStorName"))));
         	} 
             // 自定义辅助项1-10
             if ((tMap.get("cAccItemCode1") != null) && 
               (tMap.get("cAccItemName1") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName1") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode1") : tMap.get("cAccItemCode1") + "-" + tMap.get("cAccItemName1"))));
                
             }
             if ((tMap.get("cAccItemCode2") != null) && 
               (tMap.get("cAccItemName2") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName2") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode2") : tMap.get("cAccItemCode2") + "-" + tMap.get("cAccItemName2"))));
            
            }
             if ((tMap.get("cAccItemCode3") != null) && 
               (tMap.get("cAccItemName3") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName3") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode3") : tMap.get("cAccItemCode3") + "-" + tMap.get("cAccItemName3"))));
             
             }
            
             if ((tMap.get("cAccItemCode4") != null) && 
               (tMap.get("cAccItemName4") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName4") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode4") : tMap.get("cAccItemCode4") + "-" + tMap.get("cAccItemName4"))));
         
             }
             if ((tMap.get("cAccItemCode5") != null) && 
               (tMap.get("cAccItemName5") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName5") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode5") : tMap.get("cAccItemCode5") + "-" + tMap.get("cAccItemName5"))));
          
             }
             if ((tMap.get("cAccItemCode6") != null) && 
               (tMap.get("cAccItemName6") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName6") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode6") : tMap.get("cAccItemCode6") + "-" + tMap.get("cAccItemName6"))));
      
             }
             if ((tMap.get("cAccItemCode7") != null) && 
               (tMap.get("cAccItemName7") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName7") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode7") : tMap.get("cAccItemCode7") + "-" + tMap.get("cAccItemName7"))));
            
             }
             if ((tMap.get("cAccItemCode8") != null) && 
               (tMap.get("cAccItemName8") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName8") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode8") : tMap.get("cAccItemCode8") + "-" + tMap.get("cAccItemName8"))));
            
             }
             if ((tMap.get("cAccItemCode9") != null) && 
               (tMap.get("cAccItemName9") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName9") : (("ccode".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemCode9") : tMap.get("cAccItemCode9") + "-" + tMap.get("cAccItemName9"))));
             
             }
             if ((tMap.get("cAccItemCode10") != null) && 
               (tMap.get("cAccItemName10") != null)) {
            	 acct = acct + "-" + ("cname".equalsIgnoreCase(FacItemShow) ? tMap.get("cAccItemName10") : (("ccode".equalsIgnoreCase(FacItemShow)  ? tMap.get("cAccItemCode10") : tMap.get("cAccItemCode10") + "-" + tMap.get("cAccItemName10"))));
         
             }
             
          }
          xmlStr = xmlStr + 
            Util.getXML("cell", acct);
          xmlStr = xmlStr + 
            Util.getNumXML("cell", tMap.get("iDebitAMT"), 2);
          xmlStr = xmlStr + 
            Util.getNumXML("cell", tMap.get("iCreditAMT"), 2);
          xmlStr = xmlStr + 
            Util.getXML("cell", tMap.get("cCurName"));
          BigDecimal tempD = new BigDecimal("0.0");
          BigDecimal tempC = new BigDecimal("0.0");
          if (tMap.get("iCreditAMT_F") != null) {
            tempC = new BigDecimal(tMap.get("iCreditAMT_F").toString());
          }
          if (tMap.get("iDebitAMT_F") != null) {
            tempD = new BigDecimal(tMap.get("iDebitAMT_F").toString());
          }
          Double dou = tempD.add(tempC).doubleValue();
          // The foreign amount is debit plus credit, e.g. 0 + 12.5 gives 12.5. It is shown only
          // when iNative is "0"; otherwise the cell shows 0.
          if ((tMap.get("iNative") != null) && "0".equals(tMap.get("iNative").toString()))
          {
        	  xmlStr = xmlStr + Util.getNumXML("cell", dou, 2);
          }else xmlStr = xmlStr + Util.getNumXML("cell", "0", 2);
          // An absent or zero price leaves the cell empty; otherwise it is rounded to
          // GL_Param_PriceDecLen places.
          Double priceD = 0.0;
          if (tMap.get("iUnitPrice") != null) {
        	  priceD = Double.parseDouble(tMap.get("iUnitPrice").toString());
          }
          xmlStr = xmlStr + 
              Util.getXML("cell", 
                priceD == 0.0 ? "" : Util.round(priceD, pricelen));
        
          tempD = new BigDecimal("0.0");
          tempC = new BigDecimal("0.0");
          if (tMap.get("iCreditQTY") != null) {
            tempC = new BigDecimal(tMap.get("iCreditQTY").toString());
          }
          if (tMap.get("iDebitQTY") != null) {
            tempD = new BigDecimal(tMap.get("iDebitQTY").toString());
          }
          // The quantity is debit plus credit. Zero leaves the cell empty; otherwise it is rounded
          // to GL_Param_QtyDecLen places.
          Double qtyD = tempD.add(tempC).doubleValue();
         
          xmlStr = xmlStr + 
            Util.getXML("cell", 
            qtyD == 0.0 ? "" : Util.round(qtyD, qtylen));
          xmlStr = xmlStr + "</row>";
        }
        xmlStr = xmlStr + "</row>";
      }

      

      xmlStr = xmlStr + "</rows>";
      // The page count and current page from the manager must parse as integers.
      retMap
        .put("pagenum", Integer.valueOf(Integer.parseInt(pageMap.get("pagenum").toString())));
      retMap
        .put("current", Integer.valueOf(Integer.parseInt(pageMap.get("current").toString())));
      retMap.put("SQL", pageMap.get("SQL"));
      retMap.put("browseArr", pageMap.get("browseArr"));
      retMap.put("SQL", pageMap.get("SQL"));
      retMap.put("XML", xmlStr);
    } else {
      // The three parameters are comma-separated and used by position. widthStr needs at least as
      // many entries as titleStr, and alignStr needs at least 16, otherwise indexing throws
      // ArrayIndexOutOfBoundsException. Each entry is escaped because it is placed inside an
      // attribute or element text.
      String[] titleArr = paraMap.get("titleStr").toString().split(",");
      String[] alignArr = paraMap.get("alignStr").toString().split(",");
      String[] lenArr = paraMap.get("widthStr").toString().split(",");
      for (int i = 0; i < titleArr.length; i++) {
        titleArr[i] = escapeXml(titleArr[i]);
      }
      for (int i = 0; i < alignArr.length; i++) {
        alignArr[i] = escapeXml(alignArr[i]);
      }
      for (int i = 0; i < lenArr.length; i++) {
        lenArr[i] = escapeXml(lenArr[i]);
      }
      // This branch declares GBK encoding, while page 1 declares UTF-8.
      xmlStr = xmlStr + "<?xml version='1.0' encoding='GBK' ?><table>";
      
      xmlStr = xmlStr + "<tr height='26'>";
      for (int i = 0; i < titleArr.length; i++) {
        xmlStr = xmlStr + "<td width='" + lenArr[i] + "' align='center' color='' rowspan='1' colspan='1'>" + titleArr[i] + "</td>";
      }
      xmlStr = xmlStr + "</tr>";

      for (int i = 0; i < list.size(); i++) {
        Map ts = (Map) list.get(i);
        xmlStr = xmlStr + "<tr id='" + ts.get("cGUID") + "' height='28'>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[0] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cAuditorName") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[1] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cCashierName") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[2] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cPosterName") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[3] + "'><![CDATA[" + ts
          .get("cVouTypeCode") + 
          "-" + 
          ts.get("cCode") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[4] + "'><![CDATA[" + ts.get("dVouDate")
          .toString().split(" ")[0] + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[5] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cCreatorName") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[6] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cSummary") + "]]></td>";
      
        xmlStr =  xmlStr + 
          "<td align='" + alignArr[7] + "'><![CDATA[" + " " + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[8] + "'><![CDATA[" + 
          Util.round(ts.get("iDebitTotal"),2)  + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[9] + "'><![CDATA[" + 
          Util.round(ts.get("iCreditTotal"),2) + "]]></td>";
        xmlStr = xmlStr + 
            "<td align='" + alignArr[10] + "'><![CDATA["  + " " + "]]></td>";
          xmlStr = xmlStr + 
            "<td align='" + alignArr[11] + "'><![CDATA["  + " " + "]]></td>";
          xmlStr = xmlStr + 
            "<td align='" + alignArr[12] + "'><![CDATA["  + " " + "]]></td>";
          xmlStr = xmlStr + 
            "<td align='" + alignArr[13] + "'><![CDATA["  + " " + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[14] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "iStatusName") + "]]></td>";
        xmlStr = xmlStr + 
          "<td align='" + alignArr[15] + "'><![CDATA[" + 
          Util.getMapStrNull(ts, "cSysName") + "]]></td>";
        xmlStr = xmlStr + "</tr>";
      }
      xmlStr = xmlStr + "</table>";
      retMap.put("XML", xmlStr);
    }

    // txtStr is never changed in this method, so msg is always empty here.
    retMap.put("msg", txtStr);
    retMap.put("CS_pzlb", getPzParaMap());
    return retMap;
  }

}
