/*
 * Drives two gateway plugins, the voucher one through PzRows.call and the platform base one
 * through base, and checks what each puts in the return map. Both resolve a bean by className and
 * call funcName with the remaining key=value arguments. Both add the session user as userId and
 * report failures as errMsg inside the returned map rather than as a plugin error. The account set
 * is loaded once for the class.
 */
package com.meltavan.u3.gl.pz.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.meltavan.platform.Host;
import com.meltavan.u3.gl.pz.PzRows;

/** The buffalo gateways (pz/manager and platform/base/service): a page calls a service bean's Map method. */
public class VoucherGatewayTest {
	private static final String TRIAL = "对不起，软件已过试用期。请购买正版软件，我们将为您提供更多的服务。";

	@BeforeClass
	public static void rows() {
		PzRows.accountSet("VoucherGatewayTest");
	}

	/**
	 * Same argument layout as PzRows.call but aimed at the platform base gateway; the null-error
	 * assertion holds even for failed calls, since those come back as errMsg.
	 */
	private static Map base(String... args) {
		String[] all = new String[args.length + 2];
		all[0] = "submit";
		all[1] = "com.meltavan.platform.base.service.RedirectPlugin";
		System.arraycopy(args, 0, all, 2, args.length);
		Host.Result r = Host.run(all);
		assertNull(r.error);
		return (Map) r.form.getReturn();
	}

	@Test
	public void callsTheBeanAndAddsTheSessionUser() {
		// No vouchers exist in this database, so the next number for VT1 in 2024-05 is 1.
		Map r = PzRows.call("PzService", "getPzInitCode", "pzlx=VT1", "dVouDate=2024-05-12");
		assertEquals(1, r.get("nowpzcode"));
		assertEquals("U0001", r.get("userId"));
		assertEquals("U0001", base("className=PzService", "funcName=getPeriod", "dVouDate=2024-05-12").get("userId"));
		assertEquals("2024", base("className=PzService", "funcName=getPeriod", "dVouDate=2024-05-12").get("iYear"));
	}

	@Test
	public void unknownBeanOrMethodGivesErrMsg() {
		assertTrue(PzRows.call("NoSuchService", "getPzPara").get("errMsg").toString().contains("no bean named NoSuchService"));
		assertTrue(PzRows.call("PzService", "noSuchMethod").get("errMsg").toString().contains("NoSuchMethodException"));
		assertTrue(base("className=PzService", "funcName=noSuchMethod").get("errMsg").toString().contains("NoSuchMethodException"));
		// an exception inside the bean method is hidden behind the general message
		assertEquals("系统发生异常，请联系管理员", PzRows.call("PzService", "getPzInitData").get("errMsg"));
	}

	@Test
	public void securedActionIsRefusedAsTrialExpired() {
		// For both SecurityAct values tried here the answer is the trial message, and the bean's
		// own data, such as CS, is left out.
		Map r = PzRows.call("PzService", "getPzPara", "SecurityAct=auditor");
		assertEquals(TRIAL, r.get("errMsg"));
		assertFalse(r.containsKey("CS"));
		assertEquals(TRIAL, base("className=PzService", "funcName=getPzPara", "SecurityAct=pz.new").get("errMsg"));
	}
}
