/*
 * Builds an XFire client proxy for IPzWS from the interface alone, calls getAcctProperties once
 * and prints the returned string. The endpoint comes from the pz.ws.url system property, falling
 * back to the address in the code.
 */
package com.meltavan.u3.gl.pz.webservice;

import java.net.MalformedURLException;

import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;

public class Client {
	
	public static void main(String[] args) {
        //create service from interface
        Service serviceModel = new ObjectServiceFactory().create(IPzWS.class);

        //a factory proxy
        XFireProxyFactory factory = new XFireProxyFactory(XFireFactory.newInstance().getXFire());

        String serviceURL = System.getProperty("pz.ws.url", "http://192.168.5.177:8088/AcctBook/pzWebService.ws");
        try {
            // factory.create throws MalformedURLException for a bad pz.ws.url; the exception is
            // only printed and no service call is made.
            IPzWS ws = (IPzWS) factory.create(serviceModel, serviceURL);
            String acctCode = "072";
            String orgCode = "1";
            String ss = ws.getAcctProperties(acctCode, "660203");
            System.out.println(ss);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
