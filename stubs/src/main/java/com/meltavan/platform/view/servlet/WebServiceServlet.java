// Stand-in for the platform's web-service servlet: the web container publishes the project's XFire
// services, listed in META-INF/xfire/services.xml (name, serviceClass, implementationClass), through
// XFire's XFireServlet at http://127.0.0.1:<port>/AcctBook/<name>, on this machine only.
//   java -cp "target/classes:target/lib/*" [-Dws.port=8088] com.meltavan.platform.view.servlet.WebServiceServlet
package com.meltavan.platform.view.servlet;

import java.util.Iterator;

import org.codehaus.xfire.XFire;
import org.codehaus.xfire.XFireFactory;
import org.codehaus.xfire.service.Service;
import org.codehaus.xfire.service.binding.ObjectServiceFactory;
import org.codehaus.xfire.service.invoker.ObjectInvoker;
import org.codehaus.xfire.transport.http.XFireServlet;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class WebServiceServlet {
	private static Server server;

	/** Publishes the services on the given port (0: any free port) and returns the port. */
	public static synchronized int start(int port) throws Exception {
		if (server == null) {
			XFire xfire = XFireFactory.newInstance().getXFire();
			Document doc = new SAXReader().read(WebServiceServlet.class.getResourceAsStream("/META-INF/xfire/services.xml"));
			for (Iterator<?> it = doc.getRootElement().elementIterator("service"); it.hasNext();) {
				Element e = (Element) it.next();
				if (xfire.getServiceRegistry().hasService(e.elementText("name"))) {
					continue;
				}
				Service service = new ObjectServiceFactory(xfire.getTransportManager()).create(
						Class.forName(e.elementText("serviceClass")), e.elementText("name"), null, null);
				service.setProperty(ObjectInvoker.SERVICE_IMPL_CLASS, Class.forName(e.elementText("implementationClass")));
				xfire.getServiceRegistry().register(service);
			}
			SocketConnector connector = new SocketConnector();
			connector.setHost("127.0.0.1");
			connector.setPort(port);
			server = new Server();
			server.addConnector(connector);
			new Context(server, "/AcctBook", Context.SESSIONS).addServlet(new ServletHolder(new XFireServlet()), "/*");
			server.start();
		}
		return server.getConnectors()[0].getLocalPort();
	}

	public static synchronized void stop() throws Exception {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	public static void main(String[] args) throws Exception {
		int port = start(Integer.parseInt(System.getProperty("ws.port", "8088")));
		System.out.println("web services at http://127.0.0.1:" + port + "/AcctBook/");
		server.join();
	}
}
