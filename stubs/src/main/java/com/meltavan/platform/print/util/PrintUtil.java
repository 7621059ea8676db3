// Stand-in for the platform's PrintUtil: gives the print template model for an account set, pattern and template code.
package com.meltavan.platform.print.util;

import java.util.Map;

public class PrintUtil {
	/** The template of code tplcode (else defaultCode), see PrintModel.buildModel. */
	public static PrintModel getModelAndLines(Map dataProvider, String cAccountGUID, String cPatternGUID, String tplcode, String defaultCode) {
		PrintModel model = new PrintModel();
		model.buildModel(dataProvider, cAccountGUID, cPatternGUID, tplcode, defaultCode);
		return model;
	}
}
