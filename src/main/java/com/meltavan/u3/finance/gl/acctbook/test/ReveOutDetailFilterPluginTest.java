/*
 * Extends ReveOutDetailFilterPlugin only to host a main method, which creates an empty list and
 * calls remove(0) on it.
 */
package com.meltavan.u3.finance.gl.acctbook.test;

import com.meltavan.u3.finance.gl.acctbook.reveout.ReveOutDetailFilterPlugin;

import java.util.ArrayList;
import java.util.List;

public class ReveOutDetailFilterPluginTest extends ReveOutDetailFilterPlugin{
    public static void main(String[] args){
        List list=new ArrayList();
        list.remove(0);
    }
}
