package com.meltavan.u3.gl.pz.webservice;

/**
 * Clients build XFire proxies straight from this interface, so method names and parameter lists
 * are the contract both sides share. Results are plain strings or arrays read by position, so the
 * index order given in each method comment must stay the same. saveVoucher reports failure through
 * the same string as the voucher code ("-1" or "-2"), so callers must check for those values.
 */
public interface IPzWS {
	
	/**
     * @param acctCode 账套号
     * @param xml      凭证录入的XML数据
     * @return 返回凭证编码 失败返回 -1 如果 发现 金额不相等的多余错误 则返回 -2
     */
    public String saveVoucher(String acctCode, String xml ,String appKey);

    /**
     * @param acctCode  账套号
     * @param IDNUMBER  凭证号码 格式为 yyyy-pz-编码
     * @return 返回voucherId,状态 空的话 为未审核 WG 为无过 WT 为未通过，需要修改并提交 OK 为审核通过
     */
    public String getVoucherState(String acctCode, String IDNUMBER);

    /**
     * 获取凭证字
     * @param appKey  
     * @return 字,编码
     */
    public String[] getVoucherType(String appKey);

    /**
     * 删除凭证接口（物理删除）
     * @param acctCode 账套号
     * @param IDNUMBER  凭证号码 格式为 yyyy-pz-编码
     * @param appKey
     * @return 如果当前状态可删除 返回ok，否则返回错误原因
     */
    public String deleteVoucher(String acctCode, String IDNUMBER, String appKey);

    /**
     * @param acctCode  账套号
     * @param IDNUMBER 凭证号码 格式为 yyyy-pz-编码
     * @return 如果当前状态可冲红 ok，否则返回错误原因
     */
    public String redVoucher(String acctCode, String IDNUMBER, String appKey);

    /**
     * 获取账套信息
     * @Return  [0]=账套名称;[1]=账套编码;[2]=年度;[3]=日期
     */
    public String[] getAccount();

    /**
     * 获取当前账套的操作员列表
     * @param acctCode  账套号
     * @return [0]=姓名;[1]=登录名;[2]=角色
     */
    public String[] getUser(String acctCode);
    
    /**
     * 同步融资
     * @param xml
     * @return  ok 或入库失败
     */
    public String syncRzInfo(String xml);
    
    
    /**
     * 获取账套属性
     * @param acctCode 账套号
     * @param appKey
     * @return [0]="账套开始年度";[1]="账套结束年度";[2]="账套开始日期";[3]="账套结束日期";[4]="进销存启用日期";[5]="当前登陆会计月";[6]="会计制度类型";[7]="币别";[8]="账套类型"
     */
    public String getAcctProperties(String acctCode, String appKey);
    
    /**
     * 获取系統中的账套GUID
     * @param acctCode 账套号
     * @param appKey
     */
    public String getAcctGUID(String acctCode, String appKey);
    
    /**
     * 获取系統中的客户GUID
     * @param orgCode 单位号
     * @param custCode 客户编号
     */
    public String getCustomerGUID(String orgCode, String custCode);
    
    /**
     * 获取系統中的部门GUID
     * @param acctCode 账套号
     * @param deptCode 部门编号
     */
    public String getDeptGUID(String acctCode, String deptCode);
    
    /**
     * 获取系統中的供应商GUID
     * @param acctCode 账套号
     * @param supCode 供应商编号
     */
    public String getSupGUID(String acctCode, String supCode);
    
    /**
     * 获取系統中的职员GUID
     * @param acctCode 账套号
     * @param empCode 职员编号
     */
    public String getEmpGUID(String acctCode, String empCode);
    
    /**
     * 获取系統中的物品GUID
     * @param acctCode 账套号
     * @param matCode 物品编号
     */
    public String getMatGUID(String acctCode, String matCode);
    
    /**
     * 获取系統中的仓库GUID
     * @param acctCode 账套号
     * @param storCode 仓库编号
     */
    public String getStorGUID(String acctCode, String storCode);
    
    /**
     * 获取系統中的会计科目GUID
     * @param acctCode 账套号
     * @param acctItemCode 会计科目编号
     */
    public String getAcctItemGUID(String acctCode, String acctItemCode, String appKey);
    
    /**
     * 测试接口
     */
    public String test(String acctCode);
}
