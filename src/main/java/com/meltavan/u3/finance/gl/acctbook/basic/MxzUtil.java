/*
 * Declares an empty class with no fields or methods.
 */
package com.meltavan.u3.finance.gl.acctbook.basic;

public class MxzUtil {
}
