package com.meltavan.u3.finance.gl.autotrans.plugin;

import com.meltavan.platform.view.listener.FormCreateListener;
import com.meltavan.platform.view.listener.SubmitListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Balance check used by the auto-transfer plugin: decides whether an account still carries a
 * non-zero exchange difference for a given year and month, with or without auxiliary breakdown.
 */
public class PletAfterSavePlugin4 extends AutoTranSqlPlugin implements SubmitListener,FormCreateListener {

	//方法传入参数：科目cguid-String、当前年度-String、当前月-String、科目余额-BigDecimal、汇率-BigDecimal、换算方式-String、是否有辅助项-boolean、辅助项分类(F或G)-String、是否排除红冲-String
	  //判断科目余额是否为 0 true 表示非0否则为0
	  private boolean isYe(String caccountguid,String byear,String bmonth,BigDecimal ye,BigDecimal exchRate,String exchType,boolean hasaux,String auxType,String regration){
		  boolean iszero = true;
		  StringBuffer sb = new StringBuffer();
		  BigDecimal zero = new BigDecimal(0);//0值
		  BigDecimal iInitAMT = new BigDecimal(0);//借方余额方向的差额
		  BigDecimal iInitAMT_F = new BigDecimal(0);//贷方余额方向的差额
		  BigDecimal iInitAMT_NOW = new BigDecimal(0);
		  BigDecimal iInitAMT_F_NOW = new BigDecimal(0);
		  BigDecimal iInitAMT_CREATE= new BigDecimal(0);
		  BigDecimal iInitAMT_F_CREATE = new BigDecimal(0);
		  BigDecimal iDebitAMT = new BigDecimal(0);//本期借方本币发生额
		  BigDecimal iCreditAMT = new BigDecimal(0);//本期贷方本币发生额
		  BigDecimal iDebitAMT_F = new BigDecimal(0);//本期借方外币发生额
		  BigDecimal iCreditAMT_F = new BigDecimal(0);//本期贷方外币发生额
		  Map acctInit = null;//科目期初
		  List assInit = null;//当前科目辅助期初
		  List assInitCRED = new ArrayList();
		  List assInitGCRED = new ArrayList();
		  List countAssDebit = new ArrayList();//当前科目辅助期初计算结果
		  List<Map> countAssDebitG = new ArrayList<Map>();//当前科目辅助发生额计算结果
		  List mergedList = new ArrayList();//辅助期初与发生额合并后的结果
		  // Counts merged auxiliary rows whose debit-side and credit-side differences are both
		  // zero.
		  int ysize = 0;//当前科目余额为0的个数
		 if(!hasaux){//只需要考虑"科目"就可以了
			 // Only "1" drops vouchers with iTranType 102; any other value, including null, keeps
			 // them.
			 if("1".equals(regration))
			 {
			  sb.append("select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ")
			   .append(" from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where ")
			   .append("d.cguid=? ")
			   .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid   ")
			   .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
			   .append(" and iMonth=?")
			   .append("  and istatus=1 and iTranType<>102) ")//排除红冲
			   .append("group by  d.cguid ");
			 }
			 else
			 {
				 sb.append("select d.cguid as cAcctGUID, sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ")
				   .append(" from  GL_Voucher a,GL_VoucherLine b,GL_Currency c,GL_Account d where ")
				   .append("d.cguid=? ")
				   .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID and b.cCurGUID=c.cguid   ")
				   .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
				   .append(" and iMonth=?")
				   .append("  and istatus=1 ) ")
				   .append("group by  d.cguid ");
			 }
		   //发生额
		   Map cAcctGUID = getDm().queryForMap(sb.toString(), new Object[]{caccountguid, byear, bmonth});
		   // With no voucher lines in the period this block is skipped entirely. The opening
		   // balance is then never read and the method returns true.
		   if(cAcctGUID!=null && !cAcctGUID.isEmpty()){
		    iDebitAMT = (BigDecimal)cAcctGUID.get("iDebitAMT")!=null?(BigDecimal)cAcctGUID.get("iDebitAMT"):zero;
		    iCreditAMT = (BigDecimal)cAcctGUID.get("iCreditAMT")!=null?(BigDecimal)cAcctGUID.get("iCreditAMT"):zero;
		    iDebitAMT_F = (BigDecimal)cAcctGUID.get("iDebitAMT_F")!=null?(BigDecimal)cAcctGUID.get("iDebitAMT_F"):zero;
		    iCreditAMT_F = (BigDecimal)cAcctGUID.get("iCreditAMT_F")!=null?(BigDecimal)cAcctGUID.get("iCreditAMT_F"):zero;
		   // ye > 0 fills the debit-side difference and ye < 0 the credit side. With ye == 0
		   // neither is filled, so the movement part stays zero.
		   if(ye.compareTo(zero)>0){//借方余额
		    iInitAMT_NOW = iDebitAMT.subtract(iCreditAMT);
		    iInitAMT_F_NOW = iDebitAMT_F.subtract(iCreditAMT_F);
		    if(exchType.equals("*")){//换算方式
		     // Difference means converted foreign net minus booked local net. Example: foreign
		     // 100.00 × rate 6.5 = 650.00, minus local 640.00, gives 10.00. The product is rounded
		     // before the subtraction.
		     iInitAMT = iInitAMT_F_NOW.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
		    }else{
		     // Divide form, example: foreign 650.00 / rate 6.5 = 100.00, minus local 100.00, gives
		     // 0.00. The quotient is rounded to scale in the divide call itself.
		     iInitAMT = (iInitAMT_F_NOW.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);
		    }
		   }if(ye.compareTo(zero)<0){//贷方余额
		    iInitAMT_CREATE = iCreditAMT.subtract(iDebitAMT);
		    iInitAMT_F_CREATE = iCreditAMT_F.subtract(iDebitAMT_F);
		    if(exchType.equals("*")){//换算方式
		     iInitAMT_F = iInitAMT_F_CREATE.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
		    }else{
		     iInitAMT_F = (iInitAMT_F_CREATE.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);
		    }
		   }
		    //期初
		    acctInit = getAcctInit(byear.toString(), bmonth.toString(), caccountguid);//科目期初
		    // iInitAMT_NOW and iInitAMT_F_NOW are reused here for the opening local and foreign
		    // amounts. The movement nets they held are no longer needed.
		    iInitAMT_NOW = (BigDecimal)acctInit.get("iInitAMT")!=null?(BigDecimal)acctInit.get("iInitAMT"):zero;
		    iInitAMT_F_NOW = (BigDecimal)acctInit.get("iInitAMT_F")!=null?(BigDecimal)acctInit.get("iInitAMT_F"):zero;
		   // Unlike the movement step this is an if/else, so ye == 0 adds the opening difference
		   // to the credit side.
		   if(ye.compareTo(zero)>0){//借方余额
		    if(exchType.equals("*")){//换算方式
		     iInitAMT = iInitAMT.add(iInitAMT_F_NOW.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP)).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额+期初
		    }else{
		     iInitAMT = iInitAMT.add((iInitAMT_F_NOW.divide(exchRate, scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_NOW)).setScale(scale, BigDecimal.ROUND_HALF_UP);
		    }
		   }else{
		    if(exchType.equals("*")){//换算方式
		     iInitAMT_F = iInitAMT_F.add(iInitAMT_F_NOW.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP)).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额+期初
		    }else{
		     iInitAMT_F = iInitAMT_F.add((iInitAMT_F_NOW.divide(exchRate, scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_NOW)).setScale(scale, BigDecimal.ROUND_HALF_UP);
		    }
		   }
		   
		   // Only the side picked by ye's sign is ever written; the other stays zero. compareTo is
		   // used because zero has scale 0 while results have scale 2, and equals would treat 0
		   // and 0.00 as different.
		   if(iInitAMT.compareTo(zero)==0 && iInitAMT_F.compareTo(zero)==0){
		    iszero = false;//当前科目
		   }
		   sb.delete(0, sb.length());
		   iDebitAMT = zero;iCreditAMT = zero;iDebitAMT_F = zero;iCreditAMT_F = zero;
		   }
		 }else{//存在辅助核算项目的情况
			 // The opening query is chosen by balance side and by auxType. "g" is matched in any
			 // case, and null counts as not "g".
			 if(ye.compareTo(zero)>0){
				 if(IsNull(auxType).toLowerCase().equals("g")){
					 assInit = getAssitInitG(byear.toString(), bmonth.toString(), caccountguid);//借方期初值
				 }else{
					 assInit = getAssitInit(byear.toString(), bmonth.toString(), caccountguid);//借方期初值
				 }
				}else{
				 if(IsNull(auxType).toLowerCase().equals("g")){
					 assInit = getAssitInit1G(byear.toString(), bmonth.toString(), caccountguid);//贷方期初值
				 }else{
					 assInit = getAssitInit1(byear.toString(), bmonth.toString(), caccountguid);//贷方期初值
				 } 
				}
			if(assInit!=null && assInit.size()>0){
			 for(Iterator iter = assInit.iterator();iter.hasNext(); ){
			  Map map = (Map)iter.next();
			  // Isull maps null or "null" to "0". Any other value must print as a number, or the
			  // BigDecimal constructor throws NumberFormatException.
			  iDebitAMT =  new BigDecimal(Isull(map.get("iDebitAMT")));
			  iCreditAMT =  new BigDecimal(Isull(map.get("iCreditAMT")));
			  iDebitAMT_F =   new BigDecimal(Isull(map.get("iDebitAMT_F")));
			  iCreditAMT_F =   new BigDecimal(Isull(map.get("iCreditAMT_F")));
			  if(ye.compareTo(zero)>0){//借方余额
			    iInitAMT_NOW = iDebitAMT.subtract(iCreditAMT);
			    iInitAMT_F_NOW = iDebitAMT_F.subtract(iCreditAMT_F);
			    if(exchType.equals("*")){//换算方式
			     iInitAMT = iInitAMT_F_NOW.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
			    }else{
			     iInitAMT = (iInitAMT_F_NOW.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);
			    }
			   }if(ye.compareTo(zero)<0){//贷方余额
			    iInitAMT_CREATE = iCreditAMT.subtract(iDebitAMT);
			    iInitAMT_F_CREATE = iCreditAMT_F.subtract(iDebitAMT_F);
			    if(exchType.equals("*")){//换算方式
			     iInitAMT_F = iInitAMT_F_CREATE.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
			    }else{
			     iInitAMT_F = (iInitAMT_F_CREATE.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);
			    }
			   }
			  // The row map is overwritten in place. iDebitAMT now holds the debit-side difference
			  // and iCreditAMT the credit-side one, and the merge reads these keys. Since ye's
			  // sign is fixed for the call, one of the two is always zero.
			  map.put("iDebitAMT", iInitAMT);
			  map.put("iCreditAMT", iInitAMT_F);
			  countAssDebit.add(map);
			  
			 }
			}
			sb.delete(0, sb.length());
			// The "g" variant also selects and groups by CRevenueGUID, CFuntionOutGUID and
			// CEcomomicOutGUID. The match keys in the merge loops must list the same columns as
			// these group-by clauses.
			if(IsNull(auxType).toLowerCase().equals("g")){
				if("1".equals(regration))
				{
					sb.append("select d.cguid as cAcctGUID,")
					  .append("b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,")
					  .append("b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,")
					  .append("b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,")
					  .append("b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,")
					  .append("b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,")
					  .append(" sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ") 
					  .append("from  GL_Voucher a,GL_VoucherLine b,GL_Account d where ") 
					  .append("d.cguid=? ") 
					  .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
					  .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
					  .append(" and iMonth=?") 
					  .append("   and istatus=1  and iTranType<>102) ")
					  .append("group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,")    
					  .append("b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID");
				}
				else
				{
					sb.append("select d.cguid as cAcctGUID,")
					  .append("b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,")
					  .append("b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,")
					  .append("b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,")
					  .append("b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,")
					  .append("b.CRevenueGUID as auxiliary_CRevenueGUID,b.CFuntionOutGUID as auxiliary_CFuntionOutGUID,b.CEcomomicOutGUID as auxiliary_CEcomomicOutGUID,")
					  .append(" sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ") 
					  .append("from  GL_Voucher a,GL_VoucherLine b,GL_Account d where ") 
					  .append("d.cguid=? ") 
					  .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
					  .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
					  .append(" and iMonth=?") 
					  .append("   and istatus=1  ) ")
					  .append("group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,")    
					  .append("b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID,b.CRevenueGUID,b.CFuntionOutGUID,b.CEcomomicOutGUID");
				}
			}else{
				if("1".equals(regration))
				{
					sb.append("select d.cguid as cAcctGUID,")
					  .append("b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,")
					  .append("b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,")
					  .append("b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,")
					  .append("b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,")
					  .append(" sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ") 
					  .append("from  GL_Voucher a,GL_VoucherLine b,GL_Account d where ") 
					  .append("d.cguid=? ") 
					  .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
					  .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
					  .append(" and iMonth=?") 
					  .append("   and istatus=1  and iTranType<>102) ")
					  .append("group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,")    
					  .append("b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
				}
				else
				{
					sb.append("select d.cguid as cAcctGUID,")
					  .append("b.cCustGUID as auxiliary_cCustGUID,b.cDeptGUID as auxiliary_cDeptGUID,b.cEmpGUID as auxiliary_cEmpGUID,b.cSupGUID as auxiliary_cSupGUID,")
					  .append("b.cAccItemGUID1 as auxiliary_cAccItemGUID1,b.cAccItemGUID2 as auxiliary_cAccItemGUID2,b.cAccItemGUID3 as auxiliary_cAccItemGUID3,b.cAccItemGUID4 as auxiliary_cAccItemGUID4,b.cAccItemGUID5 as auxiliary_cAccItemGUID5,")
					  .append("b.cAccItemGUID6 as auxiliary_cAccItemGUID6,b.cAccItemGUID7 as auxiliary_cAccItemGUID7,b.cAccItemGUID8 as auxiliary_cAccItemGUID8,b.cAccItemGUID9 as auxiliary_cAccItemGUID9,b.cAccItemGUID10 as auxiliary_cAccItemGUID10,")
					  .append("b.cMateGUID as auxiliary_cMateGUID,b.cStorGUID as auxiliary_cStorGUID,")
					  .append(" sum(b.iDebitAMT) as iDebitAMT,sum(b.iCreditAMT) as iCreditAMT,sum(b.iDebitAMT_F) as iDebitAMT_F,sum(b.iCreditAMT_F) as iCreditAMT_F ") 
					  .append("from  GL_Voucher a,GL_VoucherLine b,GL_Account d where ") 
					  .append("d.cguid=? ") 
					  .append("and   b.cAcctGUID=d.cguid and a.cguid=b.cVouGUID   ")
					  .append(" and a.cguid in ( select cGUID from GL_Voucher where iYear=?")
					  .append(" and iMonth=?") 
					  .append("   and istatus=1  ) ")
					  .append("group by  d.cguid,b.cCustGUID,b.cDeptGUID,b.cEmpGUID,b.cSupGUID,b.cAccItemGUID1,b.cAccItemGUID2,b.cAccItemGUID3,b.cAccItemGUID4,b.cAccItemGUID5,b.cAccItemGUID6,b.cAccItemGUID7,b.cAccItemGUID8,")    
					  .append("b.cAccItemGUID9,b.cAccItemGUID10,b.cMateGUID,b.cStorGUID");
				}
			}
			// Arguments follow the placeholder order: account, year, month.
			List assDebitList = getDm().queryForList(sb.toString(), new Object[]{caccountguid, byear, bmonth});//辅助发生额
			if(assDebitList!=null && assDebitList.size()>0){
			 for(Iterator iter = assDebitList.iterator();iter.hasNext(); ){
			  Map map = (Map)iter.next();
			  // The casts assume the driver returns the summed columns as BigDecimal.
			  iDebitAMT =  (BigDecimal) (map.get("iDebitAMT")!= null?map.get("iDebitAMT"):zero);
			  iCreditAMT =  (BigDecimal) (map.get("iCreditAMT")!= null?map.get("iCreditAMT"):zero);
			  iDebitAMT_F =   (BigDecimal)(map.get("iDebitAMT_F")!= null?map.get("iDebitAMT_F"):zero);
			  iCreditAMT_F =   (BigDecimal)(map.get("iCreditAMT_F")!= null?map.get("iCreditAMT_F"):zero);
			  if(ye.compareTo(zero)>0){//借方余额
			    iInitAMT_NOW = iDebitAMT.subtract(iCreditAMT);
			    iInitAMT_F_NOW = iDebitAMT_F.subtract(iCreditAMT_F);
			    if(exchType.equals("*")){//换算方式
			     iInitAMT = iInitAMT_F_NOW.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
			    }else{
			     iInitAMT = (iInitAMT_F_NOW.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_NOW).setScale(scale, BigDecimal.ROUND_HALF_UP);
			    }
			   }if(ye.compareTo(zero)<0){//贷方余额
			    iInitAMT_CREATE = iCreditAMT.subtract(iDebitAMT);
			    iInitAMT_F_CREATE = iCreditAMT_F.subtract(iDebitAMT_F);
			    if(exchType.equals("*")){//换算方式
			     iInitAMT_F = iInitAMT_F_CREATE.multiply(exchRate).setScale(scale, BigDecimal.ROUND_HALF_UP).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);//发生额
			    }else{
			     iInitAMT_F = (iInitAMT_F_CREATE.divide(exchRate,scale, BigDecimal.ROUND_HALF_UP)).subtract(iInitAMT_CREATE).setScale(scale, BigDecimal.ROUND_HALF_UP);
			    }
			   }
			  map.put("iDebitAMT", iInitAMT);
			  map.put("iCreditAMT", iInitAMT_F);
			  // The same key overwrite as for the opening rows, so movement rows and opening rows
			  // can be added key for key.
			  countAssDebitG.add(map);
			  
			 }
			}
			// Holds opening rows already folded into a movement row, so they are not added twice.
			// HashSet compares maps by content, so an opening row equal in every entry to one
			// already in the set is also skipped.
			Set set =new HashSet();//已与发生额合并的辅助期初
			// Merging happens only when both lists have rows. Otherwise the non-empty list is used
			// as it stands.
			if(countAssDebit!=null && countAssDebit.size()>0 && countAssDebitG!=null && countAssDebitG.size()>0){
			 //科目辅助期初与发生额辅助项目相同的合并计算
				if(IsNull(auxType).toLowerCase().equals("g")){
					 for(Iterator iter = countAssDebitG.iterator();iter.hasNext(); ){
				       Map map = (Map)iter.next();
					   for(Iterator iter1 = countAssDebit.iterator();iter1.hasNext(); ){
					    Map map1 = (Map)iter1.next();
					    	 // Rows match when every auxiliary_ key agrees, with null and "null"
					    	 // treated as "". The opening rows must carry the same auxiliary_ key
					    	 // names. Their values are cast to String, so a non-String value
					    	 // throws ClassCastException.
					    	 if(IsNull(map.get("auxiliary_cCustGUID")).equals(IsNull((String)map1.get("auxiliary_cCustGUID")))
							  &&IsNull(map.get("auxiliary_cDeptGUID")).equals(IsNull((String)map1.get("auxiliary_cDeptGUID")))
							  &&IsNull(map.get("auxiliary_cEmpGUID")).equals(IsNull((String)map1.get("auxiliary_cEmpGUID")))
							  &&IsNull(map.get("auxiliary_cSupGUID")).equals(IsNull((String)map1.get("auxiliary_cSupGUID")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID1")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID1")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID2")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID2")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID3")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID3")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID4")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID4")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID5")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID5")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID6")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID6")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID7")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID7")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID8")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID8")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID9")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID9")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID10")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID10")))									  
							  &&IsNull(map.get("auxiliary_cMateGUID")).equals(IsNull((String)map1.get("auxiliary_cMateGUID")))
							  &&IsNull(map.get("auxiliary_cStorGUID")).equals(IsNull((String)map1.get("auxiliary_cStorGUID")))
							  &&IsNull(map.get("auxiliary_CRevenueGUID")).equals(IsNull((String)map1.get("auxiliary_CRevenueGUID")))
							  &&IsNull(map.get("auxiliary_CFuntionOutGUID")).equals(IsNull((String)map1.get("auxiliary_CFuntionOutGUID")))
							  &&IsNull(map.get("auxiliary_CEcomomicOutGUID")).equals(IsNull((String)map1.get("auxiliary_CEcomomicOutGUID")))){
							  // iDebitAMT_F and iCreditAMT_F are reused here for the opening row's
							  // differences, not for foreign amounts. Example: movement 10.00 plus
							  // opening -10.00 gives 0.00.
							  iDebitAMT = map.get("iDebitAMT")!=null?(BigDecimal)map.get("iDebitAMT"):zero;
							  iCreditAMT = map.get("iCreditAMT")!=null?(BigDecimal)map.get("iCreditAMT"):zero;
							  iDebitAMT_F = new BigDecimal(Isull(map1.get("iDebitAMT")));
							  iCreditAMT_F = new BigDecimal(Isull(map1.get("iCreditAMT")));
							  iInitAMT = iDebitAMT.add(iDebitAMT_F);
							  iInitAMT_F = iCreditAMT.add(iCreditAMT_F);
							  map.put("iDebitAMT",iInitAMT);
							  map.put("iCreditAMT",iInitAMT_F);
							  set.add(map1);
					     }
					    }
					    // Every movement row is added exactly once, matched or not. If several
					    // opening rows match, all of them are added into it.
					    mergedList.add(map);
					 }
				}else{
					 for(Iterator iter = countAssDebitG.iterator();iter.hasNext(); ){
				       Map map = (Map)iter.next();
					   for(Iterator iter1 = countAssDebit.iterator();iter1.hasNext(); ){
					    Map map1 = (Map)iter1.next();
					    	 // Same as the "g" match but without the three extra columns, in step
					    	 // with the non-"g" queries.
					    	 if(IsNull(map.get("auxiliary_cCustGUID")).equals(IsNull((String)map1.get("auxiliary_cCustGUID")))
							  &&IsNull(map.get("auxiliary_cDeptGUID")).equals(IsNull((String)map1.get("auxiliary_cDeptGUID")))
							  &&IsNull(map.get("auxiliary_cEmpGUID")).equals(IsNull((String)map1.get("auxiliary_cEmpGUID")))
							  &&IsNull(map.get("auxiliary_cSupGUID")).equals(IsNull((String)map1.get("auxiliary_cSupGUID")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID1")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID1")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID2")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID2")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID3")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID3")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID4")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID4")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID5")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID5")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID6")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID6")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID7")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID7")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID8")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID8")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID9")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID9")))
							  &&IsNull(map.get("auxiliary_cAccItemGUID10")).equals(IsNull((String)map1.get("auxiliary_cAccItemGUID10")))									  
							  &&IsNull(map.get("auxiliary_cMateGUID")).equals(IsNull((String)map1.get("auxiliary_cMateGUID")))
							  &&IsNull(map.get("auxiliary_cStorGUID")).equals(IsNull((String)map1.get("auxiliary_cStorGUID")))){
							  iDebitAMT = map.get("iDebitAMT")!=null?(BigDecimal)map.get("iDebitAMT"):zero;
							  iCreditAMT = map.get("iCreditAMT")!=null?(BigDecimal)map.get("iCreditAMT"):zero;
							  iDebitAMT_F = new BigDecimal(Isull(map1.get("iDebitAMT")));
							  iCreditAMT_F = new BigDecimal(Isull(map1.get("iCreditAMT")));
							  iInitAMT = iDebitAMT.add(iDebitAMT_F);
							  iInitAMT_F = iCreditAMT.add(iCreditAMT_F);
							  map.put("iDebitAMT",iInitAMT);
							  map.put("iCreditAMT",iInitAMT_F);
							  set.add(map1);
					     }
					    }
					    mergedList.add(map);
					 }
				}
				//计算完后把其他未与发生额合并的辅助期初都添加进去
				for (Iterator iter = countAssDebit.iterator(); iter.hasNext();) {
				    Map map = (Map)iter.next();
				    // add returns false for rows already matched, so only unmatched opening rows
				    // are appended.
				    if(set.add(map)){//false表示已合并过
				     mergedList.add(map);
				    }
				 }
			} else{
			 // When both lists are empty, mergedList ends up empty. Size 0 then equals ysize 0, so
			 // the account is reported as zero.
			 if(countAssDebitG.size()==0) mergedList = countAssDebit;
			 if(countAssDebit.size()==0) mergedList = countAssDebitG;
			}
			for(Iterator iter = mergedList.iterator();iter.hasNext(); ){
			  Map map = (Map)iter.next();
			  iDebitAMT =  new BigDecimal(Isull(map.get("iDebitAMT")));
			  iCreditAMT =  new BigDecimal(Isull(map.get("iCreditAMT")));
			  // A row counts as zero only when both sides are zero.
			  if(iDebitAMT.compareTo(zero)==0 && iCreditAMT.compareTo(zero)==0){
			   ysize++;
			  }
			}
			// The balance is zero only if every merged row is zero, or there are none.
			if(mergedList.size()==ysize){
			 iszero = false;//当前科目
			}
			sb.delete(0, sb.length());
			iDebitAMT = zero;iCreditAMT = zero;iDebitAMT_F = zero;iCreditAMT_F = zero;
			assInitCRED = new ArrayList();
			assInitGCRED = new ArrayList();
			assInit = new ArrayList();
			countAssDebit = new ArrayList();
			countAssDebitG = new ArrayList();
		  }
		  return iszero;
		 }
	  /**
	   * Turns null, or text that reads "null" after trimming in any case, into "". Other values
	   * are returned untrimmed.
	   */
	  private String IsNull(Object str){//字段空判断
		  if(str==null) return "";
		  if(str.toString().trim().equalsIgnoreCase("null")) return "";
		  else return str.toString();
	  
	 }
	 /**
	  * Same test as IsNull but yields "0", so the result can be passed straight to new BigDecimal.
	  */
	 private String Isull(Object str){//字段空判断
		  if(str==null) return "0";
		  if(str.toString().trim().equalsIgnoreCase("null")) return "0";
		  else return str.toString();
	  
	}
	
	 /**
	  * Decimal places for every rounded amount. Example: 33.335 rounds to 33.34 and 0.124 to 0.12.
	  */
	 private int scale= 2;
}
