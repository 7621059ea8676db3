/*
 * Uses the same proxy setup as Client, but the default endpoint is on localhost and the call is
 * getAccount, whose array elements are printed one per line.
 */
package com.meltavan.u3.gl.pz.webservice;

import java.net.MalformedURLException;

import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;

public class NewClient {
	
	public static void main(String[] args) {
        //create service from interface
        Service serviceModel = new ObjectServiceFactory().create(IPzWS.class);

        //a factory proxy
        XFireProxyFactory factory = new XFireProxyFactory(XFireFactory.newInstance().getXFire());

        String serviceURL = System.getProperty("pz.ws.url", "http://localhost:8080/AcctBook/pzWebService.ws");
        try {
            IPzWS ws = (IPzWS) factory.create(serviceModel, serviceURL);
            String acctCode = "072";
            String orgCode = "1";
            // The interface comment lists the elements as account name, code, year and date; a
            // null array would throw NullPointerException in the loop.
            String[] ss = ws.getAccount();
            for(String s:ss){
            	System.out.println(s);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
