package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.db.DbSvr;
import com.meltavan.platform.util.Context;
import com.meltavan.platform.view.listener.SubmitListener;
import com.meltavan.u3.finance.gl.autotrans.model.VoucherLine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlptAfterSavePlugin4   extends AutoTranSqlPlugin implements SubmitListener {
	
	private DbSvr dbSvr  = (DbSvr) Context.getBean("dbsvr");
	
	/**
	 * 得到当前年月
	 */
	public String getCurPeriod() {
		StringBuffer sb=new StringBuffer();
		// A year and month such as 5 become year + 0.05, which STR renders with two decimals in a
		// width of 7, so the result is the four-digit year, a point and a two-digit month. Only
		// the general ledger row with iInitState=1 is read; with no such row, IsNull turns the
		// null into "".
		sb.append("SELECT STR(iInitYear+iInitMonth/100.0,7,2) yearmonth FROM CO_SysInit WHERE cSubSysCode='gl' and iInitState=1");
		return IsNull( dbSvr.getStringResult(sb.toString()));
	}
	
	//判断科目是否有余额
    private boolean isYe(String acountguid,String year,String month,BigDecimal dmoney,boolean isassit,String dir){
      // Returns false when the account has no balance for the year and month. Only vouchers with
      // istatus=1 count. The opening amount goes to the debit side when dmoney is positive,
      // otherwise (zero included) to the credit side.
      boolean isye=true;
      StringBuffer s=new StringBuffer();
      BigDecimal d=new BigDecimal(0);
      BigDecimal d1=new BigDecimal(0);
      BigDecimal d2=new BigDecimal(0);
      BigDecimal d3=new BigDecimal(0);
      BigDecimal d4=new BigDecimal(0);
      BigDecimal d5=new BigDecimal(0);
      BigDecimal d6=new BigDecimal(0);
      BigDecimal d7=new BigDecimal(0);
      Map initmap=null;
      Map map=null;
      List listinit=new ArrayList();
      List listmap=new ArrayList();
      List listinit1=new ArrayList();
      int k=0;
      if(!isassit){
          initmap = this.getAcctInit(year.toString(),month.toString(),acountguid);
          // Isull maps a missing opening amount to "0", so the BigDecimal constructor always gets
          // a number string.
          BigDecimal inityearlevel1 = new BigDecimal(this.Isull(initmap.get("iInitAMT")));
          s.append("select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ,sum(b.iDebitQTY) as iDebitQTY,sum(b.iCreditQTY) as iCreditQTY from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid " +
                    " and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=?  and istatus=1 ) group by  d.cguid ");
                 map=this.getDm().queryForMap(s.toString(), new Object[]{acountguid, year, month});
          
          BigDecimal iDebitAMTsum=new BigDecimal(this.Isull(map.get("iDebitAMT")));
          BigDecimal iCreditAMTsum = new BigDecimal(this.Isull(map.get("iCreditAMT")));
          
          if(dmoney.compareTo(d)>0){
        	  
        	    iDebitAMTsum=iDebitAMTsum.add(inityearlevel1);
          }else{
        	    iCreditAMTsum=iCreditAMTsum.add(inityearlevel1);
          }
          
          // Debit equal to credit after adding the opening amount means the account is balanced,
          // so it has no balance.
          if(iDebitAMTsum.compareTo(iCreditAMTsum)==0) isye=false;
          
          
          s.delete(0, s.length());
      }else{
      // The choice of opening query depends on the sign of dmoney and on whether dir is "g", in
      // any case, exactly as on the non-auxiliary path.
      if(dmoney.compareTo(d)>0){
          if(this.IsNull(dir).toLowerCase().equals("g"))
           listinit=this.getAssitInitG(year.toString(),month.toString(),acountguid);
          else
           listinit=this.getAssitInit(year.toString(),month.toString(),acountguid);
      }else{
    	  if(this.IsNull(dir).toLowerCase().equals("g"))
    	   listinit=this.getAssitInit1G(year.toString(),month.toString(),acountguid);
    	  else
    	   listinit=this.getAssitInit1(year.toString(),month.toString(),acountguid);
      }
      s.delete(0, s.length());
      // The "g" variant also groups by the revenue, function-out and economic-out columns. The
      // match further down compares those three keys only in the "g" branch, so the two must
      // change together.
      if(this.IsNull(dir).toLowerCase().equals("g"))
      s.append("select d.cguid as cAcctGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F,sum(iDebitQTY) as iDebitQTY,sum(iCreditQTY) as iCreditQTY,"+
               "b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5," +
               "b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10," +
			   "b.cMateGUID as  auxiliary_cMateGUID,b.cStorGUID as  auxiliary_cStorGUID,b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID"+
              "  from  GL_Voucher a,GL_VoucherLine b,GL_Account d where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=?   and istatus=1  )" +
              " group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5," +
              "b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID ");
      else
      s.append("select d.cguid as cAcctGUID,sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F,sum(iDebitQTY) as iDebitQTY,sum(iCreditQTY) as iCreditQTY,"+
               "b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,"+
               "b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10," +
			   "b.cMateGUID as  auxiliary_cMateGUID,b.cStorGUID as  auxiliary_cStorGUID  from  GL_Voucher a,GL_VoucherLine b,GL_Account d"+
              " where d.cguid=? and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID  and a.cguid in ( select cGUID from GL_Voucher where iYear=? and iMonth=?   and istatus=1  ) "+
              "group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,"+
              "b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
      List maplist=this.getDm().queryForList(s.toString(), new Object[]{acountguid, year, month});

      Set rs = new HashSet();
      // When either side is empty, the other is used as it stands. If both are empty, listmap
      // stays empty, k stays 0 and the method reports no balance.
      if(maplist==null||!(maplist.size()>0)||listinit==null||!(listinit.size()>0)){
    	  if(maplist.size()==0) listmap=listinit;
    	  if(listinit.size()==0) listmap=maplist;
      }else{
    	  if(this.IsNull(dir).toLowerCase().equals("g")){
          for(int i=0;i<maplist.size();i++){
        	  Map mapcr=(Map)maplist.get(i);
        	  for(int j=0;j<listinit.size();j++){
        		  Map mapcr1=(Map)listinit.get(j);
        		  // A voucher row and an opening row match when every auxiliary key is equal after
        		  // IsNull, so null, "" and the text "null" count as the same key. The opening
        		  // values are cast to String, so they must be strings or null.
        		  if(this.IsNull(mapcr.get("auxiliary_cCustGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cCustGUID")))
        		  && this.IsNull(mapcr.get("auxiliary_cDeptGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cDeptGUID")))
        		  && this.IsNull(mapcr.get("auxiliary_cEmpGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cEmpGUID")))
        		  && this.IsNull(mapcr.get("auxiliary_cSupGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cSupGUID")))
                  && this.IsNull(mapcr.get("auxiliary_cAccItemGUID1")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID1")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID2")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID2")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID3")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID3")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID4")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID4")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID5")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID5")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID6")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID6")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID7")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID7")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID8")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID8")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID9")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID9")))
                   && this.IsNull(mapcr.get("auxiliary_cAccItemGUID10")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID10")))
                   && this.IsNull(mapcr.get("auxiliary_cMateGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cMateGUID")))
                   && this.IsNull(mapcr.get("auxiliary_cStorGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cStorGUID")))
                   && this.IsNull(mapcr.get("auxiliary_CRevenueGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_CRevenueGUID")))
                   && this.IsNull(mapcr.get("auxiliary_CFuntionOutGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_CFuntionOutGUID")))
                   && this.IsNull(mapcr.get("auxiliary_CEcomomicOutGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_CEcomomicOutGUID")))){
                   //合并借贷方
                   BigDecimal iDebitAMTsum1=new BigDecimal(this.Isull(mapcr.get("iDebitAMT")));
                   BigDecimal iCreditAMTsum1=new BigDecimal(this.Isull(mapcr.get("iCreditAMT")));

                   BigDecimal iDebitAMT=new BigDecimal(this.Isull(mapcr1.get("iDebitAMT")));
                   BigDecimal iCreditAMT=new BigDecimal(this.Isull(mapcr1.get("iCreditAMT")));

                   BigDecimal newiDebitAMT=iDebitAMTsum1.add(iDebitAMT);
                   BigDecimal newiCreditAMT=iCreditAMTsum1.add(iCreditAMT);

                   // The merged amounts are written back into the query result map itself. One
                   // voucher row that matches several opening rows absorbs all of them.
                   mapcr.put("iDebitAMT", newiDebitAMT);
                   mapcr.put("iCreditAMT", newiCreditAMT);
                   // Matched opening rows are recorded so that the pass below does not add them a
                   // second time.
                   rs.add(mapcr1);
        		  }
        	  }
        	  listmap.add(mapcr);
          }
    	  }else{
    	   for(int i=0;i<maplist.size();i++){
        	   Map mapcr=(Map)maplist.get(i);
        	   for(int j=0;j<listinit.size();j++){
        		   Map mapcr1=(Map)listinit.get(j);
        		   if(this.IsNull(mapcr.get("auxiliary_cCustGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cCustGUID")))
                     && this.IsNull(mapcr.get("auxiliary_cDeptGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cDeptGUID")))
                     && this.IsNull(mapcr.get("auxiliary_cEmpGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cEmpGUID")))
                     && this.IsNull(mapcr.get("auxiliary_cSupGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cSupGUID")))
                     && this.IsNull(mapcr.get("auxiliary_cAccItemGUID1")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID1")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID2")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID2")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID3")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID3")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID4")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID4")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID5")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID5")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID6")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID6")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID7")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID7")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID8")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID8")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID9")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID9")))
                      && this.IsNull(mapcr.get("auxiliary_cAccItemGUID10")).equals(this.IsNull((String)mapcr1.get("auxiliary_cAccItemGUID10")))
                      && this.IsNull(mapcr.get("auxiliary_cMateGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cMateGUID")))
                      && this.IsNull(mapcr.get("auxiliary_cStorGUID")).equals(this.IsNull((String)mapcr1.get("auxiliary_cStorGUID")))
                     ){
                      //合并借贷方
                	  
                      BigDecimal iDebitAMTsum1=new BigDecimal(this.Isull(mapcr.get("iDebitAMT")));
                      BigDecimal iCreditAMTsum1=new BigDecimal(this.Isull(mapcr.get("iCreditAMT")));

                      BigDecimal iDebitAMT=new BigDecimal(this.Isull(mapcr1.get("iDebitAMT")));
                      BigDecimal iCreditAMT=new BigDecimal(this.Isull(mapcr1.get("iCreditAMT")));

                      BigDecimal newiDebitAMT=iDebitAMTsum1.add(iDebitAMT);
                      BigDecimal newiCreditAMT=iCreditAMTsum1.add(iCreditAMT);

                      mapcr.put("iDebitAMT", newiDebitAMT);
                      mapcr.put("iCreditAMT", newiCreditAMT);
                      rs.add(mapcr1);
        		   }
        	   }
        	   listmap.add(mapcr);
           }
    	  }
          //期初中未合并的行单独加入
          Iterator iterator = listinit.iterator();
  	      // Opening rows that matched no voucher row are added as separate lines. rs is a HashSet
  	      // of maps, so an opening row equal in content to one already in it is skipped.
  	      while (iterator.hasNext()) {
  	        Map role = (Map) iterator.next();
  	        if (rs.add(role)) {
  	          listmap.add(role);
  	        }
  	      }
      }
    	  
    	   // k counts rows whose debit and credit are both non-zero and equal. A row with one side
    	   // zero, including 0/0, is not counted and so keeps the account "with balance". For
    	   // example, rows (100,100) and (50,0) give k=1 of 2, so the result is true.
    	   for(int i=0;i<listmap.size();i++){
   		   Map mm=(Map)listmap.get(i);
   		    BigDecimal jmon=new BigDecimal(this.Isull(mm.get("iDebitAMT")));
        	BigDecimal rmon=new BigDecimal(this.Isull(mm.get("iCreditAMT")));
        	if(!(jmon.compareTo(d)==0)&&!(rmon.compareTo(d)==0)){
        		if(jmon.compareTo(rmon)==0) k++;
        	}
    	   }
    	   // The account has no balance only when every row is counted.
    	   if(listmap.size()==k) isye=false;
      }
       s.delete(0, s.length());
    return isye;
    	
      }
    
    /** 
     * 设置分录单价
     * @param detail
     * @param sumFor
     * @param sumLocal
     * @param qtySum
     * @param voucherPages
     * @return
     */
    private VoucherLine setLinePrice(VoucherLine detail,Map m,BigDecimal sumFor,//外币合计
			BigDecimal sumLocal,//本位币合计
			BigDecimal qtySum,//数量合计
			int voucherPages) {
		
    	// Sets the unit price on detail and returns that same object. An empty curid selects the
    	// difference of the two totals; otherwise the line's own foreign amount is used.
    	String dir=this.IsNull(m.get("dir"));
    	String curid=this.IsNull(m.get("curid"));
		
		BigDecimal d=new BigDecimal(0);
		BigDecimal myMonF =d;
		// The debit foreign amount is used unless it is zero, in which case the credit foreign
		// amount is taken.
		BigDecimal curAmt=new BigDecimal(detail.getDebitMonF());
		BigDecimal curAmt1=new BigDecimal(detail.getCreditMonF());
		if(curAmt.compareTo(d)==0)
			curAmt=curAmt1;
		if(dir.equals("1")){//数量金额借
			// voucherPages is passed as the scale, and 4 is BigDecimal's ROUND_HALF_UP. For
			// example, sumFor 300, sumLocal 100, qtySum 4 and scale 2 give 50.00. A qtySum of zero
			// throws ArithmeticException.
			if(curid.equals(""))
			detail.setPrice(sumFor.subtract(sumLocal).divide(qtySum, voucherPages, 4)+"");
			else
			 detail.setPrice(curAmt.divide(qtySum, voucherPages, 4) +"");
		}else{//数量金额贷
			
			// On the credit side the difference is reversed (local minus foreign), so the price
			// keeps the same sign as on the debit side.
			if(curid.equals(""))
			  detail.setPrice( sumLocal.subtract(sumFor).divide(qtySum, voucherPages, 4)+"");
			else
			  detail.setPrice(curAmt.divide(qtySum, voucherPages, 4) +"");
		}
		return detail;
	}
    
    /**
     * 判断是否为空
     * @param o
     * @return
     */
    private String IsNull(Object o) {
        // Turns null, or text that reads "null" in any case after trimming, into "". Any other
        // value is returned as trimmed text.
        if (o == null) {
            return "";
        } else {
            if (o.toString().trim().equalsIgnoreCase("null")) {
                return "";
            } else {
                return o.toString().trim();
            }
        }
    }
    /**
     * Same as IsNull, but it gives "0" so the result can go straight into new BigDecimal. Text
     * that is not numeric still makes that constructor throw NumberFormatException.
     */
    private String Isull(Object o) {
        if (o == null) {
            return "0";
        } else {
            if (o.toString().trim().equalsIgnoreCase("null")) {
                return "0";
            } else {
                return o.toString().trim();
            }
        }
    }
    
	private int getRateScale(String curGuid) {
		String sql = "select iPrecision from GL_Currency where cGUID=?";
		// Assumes GL_Currency has a row for curGuid. intValue() needs a number to be returned.
		Number prec = DbSvr.getDbService(null).getNumberResult(sql, new Object[]{curGuid});
		return prec.intValue();
	}
	
}
