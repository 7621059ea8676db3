/*
 * Fetches print rows by calling a mounted query plugin's doSubmitAction through reflection, then
 * reading the rows it leaves on the message bus under "queryResult". mountPlugin must be called
 * before orgData. With no plugin, or with one that has no public doSubmitAction, orgData sends the
 * caller a message and returns null. After reading the rows it clears the bus entry. When the
 * control info names print columns, it builds per-column precision and number-format strings from
 * each column's suffix and stores them with setValue.
 */
package com.meltavan.u3.finance.gl.acctbook.print;

import com.meltavan.platform.core.ExtendPoint;
import com.meltavan.platform.exception.BusinessException;
import com.meltavan.platform.print.AbstractTablePrintPlugin;
import com.meltavan.platform.view.AbstractForm;
import com.meltavan.platform.view.DataMsgBus;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 通过装配的查询插件的 doSubmitAction 获取打印数据
 */
public class AbstractPrintAllPlugin extends AbstractTablePrintPlugin implements ExtendPoint {

    /**
     * Typed as Object because it is only reached by reflection, so any class with a public
     * doSubmitAction taking (caller, bus) can be mounted.
     */
    private Object queryPlugin;

    public List<Map> orgData(AbstractForm caller, DataMsgBus bus) {
        if (queryPlugin == null) {
            caller.sendMessage("InnerPlugin is Null");
            return null;
        }
        // getMethods includes inherited public methods and only the name is compared; if several
        // methods match, the last one seen in the loop is the one invoked.
        Method[] m = queryPlugin.getClass().getMethods();
        Method qm = null;
        boolean mnull = true;
        for (Method method : m) {
            if (method.getName().equals("doSubmitAction")) {
                mnull = false;
                qm = method;
            }
        }
        if (mnull) {
            caller.sendMessage("InnerPlugin No doSubmitAction Method");
            return null;
        }
        try {
            // The query plugin returns nothing here; its output is expected on the bus under
            // "queryResult".
            qm.invoke(queryPlugin, caller, bus);
        } catch (Exception e) {
            // A reflective call usually wraps the real error, so the cause's message is tried when
            // the outer one is null. With no message at either level the error's own description is
            // reported instead.
            String message = e.getMessage();
            if (message == null) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                message = cause.getMessage() == null ? cause.toString() : cause.getMessage();
            }
            throw new BusinessException(message);
        }
        List result = (List) bus.getValue("queryResult");
        // Clearing the entry keeps a later call on the same bus from picking up this result again.
        bus.send("queryResult", null);
        if (result == null) {
            return result;
        } else {
            String printfiedls = (String) bus.getControlInfo("pt_control_printcolname");
            if (printfiedls == null) {
                return result;
            }
            String accuracy = "";
            String format = "";
            // Example: "DEBIT_AMT:BAL_QTY:NOTE" gives accuracy
            // "DEBIT_AMT:GL_Param_CurrDecLen;BAL_QTY:GL_Param_QtyDecLen;" and format
            // "DEBIT_AMT:#,##0.00;BAL_QTY:#,##0.00;", while NOTE matches no suffix and is left out
            // of both.
            for (String col : printfiedls.split(":")) {
                if (col.endsWith("AMT")) {//金额
                    accuracy = accuracy + col + ":GL_Param_CurrDecLen;";
                    format = format + col + ":#,##0.00;";
                } else if (col.endsWith("AMT_F")) {//外币
                    accuracy = accuracy + col + ":GL_Param_CurrDecLen;";
                    format = format + col + ":#,##0.00;";
                } else if (col.endsWith("QTY")) {//数量
                    accuracy = accuracy + col + ":GL_Param_QtyDecLen;";
                    format = format + col + ":#,##0.00;";
                } else if (col.endsWith("UP")) {//单价
                    accuracy = accuracy + col + ":GL_Param_PriceDecLen;";
                    format = format + col + ":#,##0.00;";
                }
            }
            this.setValue("accuracy", accuracy);
            this.setValue("format", format);
        }

        return result;
    }

    public void mountPlugin(Object plugin) {
        this.queryPlugin = plugin;
    }


}
