// Stand-in for the platform's U3GeneralLedge: what the general ledger offers other modules
// (budget and cheque checks on a voucher being entered, the checks before a voucher operation).
package com.meltavan.platform.u3;

import java.util.Map;

public interface U3GeneralLedge {
	Map checkBudget(Map checkParams);

	Map checkCheque(Map checkParams);

	Map checkOnePzlbVoucher(Map checkParams);
}
