/*
 * Runs a one-off check of the https web service by setting JVM-wide SSL key and trust store
 * properties, registering an https protocol for commons-httpclient, then building an XFire proxy
 * from IPzWS and printing each string getUser returns. trustStoreFromCert turns a certificate file
 * into a temporary keystore so the trust store property can name a real keystore.
 */
package com.meltavan.u3.gl.pz.webservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import org.apache.commons.httpclient.protocol.Protocol;
import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.client.XFireProxyFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

public class ClientHttps {
	
	public static void main(String[] args) {
		// JSSE reads these properties when its default SSL context is first built, so they must be
		// set before any https request.
		System.setProperty("javax.net.ssl.keyStore","D:\\tomcatCA\\p12\\client.p12");
		System.setProperty("javax.net.ssl.keyStorePassword","<keystore-password>");
		System.setProperty("javax.net.ssl.trustStore",trustStoreFromCert("D:\\tomcatCA\\p12\\client.cer","<truststore-password>"));
		System.setProperty("javax.net.ssl.trustStorePassword","<truststore-password>");
		SSLProtocolSocketFactory sslFac = new SSLProtocolSocketFactory();
		// Registers https with default port 8443 for commons-httpclient in this whole JVM.
		Protocol.registerProtocol("https", new Protocol("https", sslFac, 8443));

		//create service from interface
        Service serviceModel = new ObjectServiceFactory().create(IPzWS.class);

        //a factory proxy
        XFireProxyFactory factory = new XFireProxyFactory(XFireFactory.newInstance().getXFire());

        // The pz.ws.url system property, when set, replaces this default endpoint.
        String serviceURL = System.getProperty("pz.ws.url", "https://192.168.5.61:8443/jcsj2/pzWebService.ws");
        try {
            IPzWS ws = (IPzWS) factory.create(serviceModel, serviceURL);
            // Per the interface, the entries are name, login name and role, by position.
            for(String s : ws.getUser("0011")){
            	System.out.println(s);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Puts the certificate into a fresh keystore of the default type under alias "server", saves
	 * it with the given password to a temp file removed at JVM exit, and returns that file's
	 * absolute path; any failure is rethrown as IllegalStateException.
	 */
	private static String trustStoreFromCert(String certPath, String password) {
		// A missing path or a directory is returned unchanged, so JSSE tries to open it as a
		// keystore itself.
		if (!new File(certPath).isFile())
			return certPath;
		try {
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			// load(null, null) initialises an empty keystore, which setCertificateEntry requires.
			ks.load(null, null);
			InputStream in = new FileInputStream(certPath);
			try {
				ks.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
			} finally {
				in.close();
			}
			File f = File.createTempFile("truststore", ".ks");
			f.deleteOnExit();
			OutputStream out = new FileOutputStream(f);
			try {
				ks.store(out, password.toCharArray());
			} finally {
				out.close();
			}
			return f.getAbsolutePath();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
