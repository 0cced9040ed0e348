/*
 * Stands in for a browser's applet host in tests. show makes a new host the applet's stub, fills
 * its parameters from name, value pairs and shows the applet in a frame. The applet then reads
 * those parameters and a code base that is the given folder, and image loads through its context
 * go straight to the toolkit.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/* The host's part for the tests: gives an applet its parameters and code base and shows it in a frame, as IcedTea-Web does */
public class TestHost implements AppletStub {
	Map<String, String> parameters = new HashMap<String, String>();
	URL codeBase;
	Frame frame = new Frame();

	static <T extends Applet> T show(T applet, File folder, int width, int height, String... parameters) throws Exception {
		TestHost host = new TestHost();
		host.codeBase = folder.toURI().toURL();
		// Arguments come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2) {
			host.parameters.put(parameters[i], parameters[i + 1]);
		}
		applet.setStub(host);
		// With no layout manager, setBounds fixes the applet's size. The frame is made larger to
		// leave room for its borders.
		host.frame.setLayout(null);
		host.frame.add(applet);
		applet.setBounds(0, 0, width, height);
		host.frame.setSize(width + 40, height + 60);
		host.frame.setVisible(true);
		return applet;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		// Each call builds a fresh proxy. Only getImage does anything, loading the URL through the
		// toolkit; the handler returns null for every other method.
		return (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletContext.class },
				(proxy, method, arguments) -> method.getName().equals("getImage")
						? Toolkit.getDefaultToolkit().createImage((URL) arguments[0]) : null);
	}

	public void appletResize(int width, int height) {
	}
}
