// Stand-in for the Java-enabled web browser that hosted the applet: it reads one HTML page, creates
// the applet of its <applet> tag with the tag's params, runs the page's inline scripts with Rhino
// (alert prints "alert <msg>"), and then evaluates each line typed at standard input in the page.
// showDocument and showStatus print what a browser would have shown.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public final class Browser implements AppletStub, AppletContext, Supplier<Scriptable>
{
	private static final Pattern ATTRIBUTE = Pattern.compile ("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
	private final Map<String, String> params = new HashMap<> ();
	private URL page;
	private URL codeBase;
	private Applet applet;
	private Scriptable scope;

	public static void main (String[] args) throws Exception
	{
		Applet applet = open (args[0]);
		BufferedReader in = new BufferedReader (new InputStreamReader (System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine (); line != null; line = in.readLine ())
		{
			try
			{
				Object result = JSObject.getWindow (applet).eval (line);
				if (result != null) System.out.println (Context.toString (result));
			}
			catch (RuntimeException e) { System.out.println ("error " + e.getMessage ()); }
		}
	}

	// Opens the page in a new window and returns its applet, started
	public static Applet open (String path) throws Exception
	{
		Path file = Paths.get (path).toAbsolutePath ();
		String html = new String (Files.readAllBytes (file), StandardCharsets.UTF_8);
		Browser browser = new Browser ();
		browser.page = file.toUri ().toURL ();
		Matcher tag = Pattern.compile ("<applet\\b([^>]*)>(.*?)</applet>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher (html);
		if (!tag.find ()) throw new IllegalArgumentException ("no <applet> tag in " + path);
		Map<String, String> attributes = attributes (tag.group (1));
		Matcher param = Pattern.compile ("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE).matcher (tag.group (2));
		while (param.find ())
		{
			Map<String, String> p = attributes (param.group (1));
			if (p.containsKey ("name")) browser.params.put (p.get ("name").toLowerCase (), p.getOrDefault ("value", ""));
		}
		String code = attributes.get ("code").replaceAll ("\\.class$", "");
		browser.codeBase = new URL (browser.page, attributes.getOrDefault ("codebase", ".") + "/");
		browser.applet = (Applet) Class.forName (code).getDeclaredConstructor ().newInstance ();
		browser.applet.setStub (browser);

		Context cx = Context.enter ();
		try
		{
			browser.scope = cx.initStandardObjects ();
			browser.scope.put ("alert", browser.scope, new BaseFunction ()
			{
				public Object call (Context c, Scriptable s, Scriptable thisObj, Object[] args)
				{
					System.out.println ("alert " + (args.length > 0 ? Context.toString (args[0]) : ""));
					return Context.getUndefinedValue ();
				}
			});
			Scriptable document = cx.newObject (browser.scope);
			browser.scope.put ("document", browser.scope, document);
			String name = attributes.get ("name");
			if (name != null)
			{
				Object wrapped = Context.javaToJS (browser.applet, browser.scope);
				document.put (name, document, wrapped);
				browser.scope.put (name, browser.scope, wrapped);
			}
			Matcher script = Pattern.compile ("<script\\b[^>]*>(.*?)</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher (html);
			while (script.find ()) cx.evaluateString (browser.scope, script.group (1), path, 1, null);
		}
		finally { Context.exit (); }

		Frame frame = new Frame (attributes.getOrDefault ("name", code));
		frame.addWindowListener (new WindowAdapter ()
		{
			public void windowClosing (WindowEvent e) { System.exit (0); }
		});
		browser.applet.setPreferredSize (new Dimension (Integer.parseInt (attributes.get ("width")), Integer.parseInt (attributes.get ("height"))));
		frame.add (browser.applet);
		frame.pack ();
		browser.applet.init ();
		frame.setVisible (true);
		browser.applet.start ();
		return browser.applet;
	}

	private static Map<String, String> attributes (String text)
	{
		Map<String, String> map = new HashMap<> ();
		Matcher m = ATTRIBUTE.matcher (text);
		while (m.find ())
		{
			String value = m.group (2) != null ? m.group (2) : m.group (3) != null ? m.group (3) : m.group (4);
			map.put (m.group (1).toLowerCase (), value);
		}
		return map;
	}

	public Scriptable get () { return scope; }

	/**
	 * Always true in this stub, unlike a real browser, which reports an applet as inactive once it
	 * has been stopped.
	 */
	public boolean isActive () { return true; }

	public URL getDocumentBase () { return page; }

	public URL getCodeBase () { return codeBase; }

	public String getParameter (String name) { return params.get (name.toLowerCase ()); }

	public AppletContext getAppletContext () { return this; }

	public void appletResize (int width, int height) { applet.setSize (width, height); }

	public AudioClip getAudioClip (URL url) { return Applet.newAudioClip (url); }

	public Image getImage (URL url) { return Toolkit.getDefaultToolkit ().getImage (url); }

	/**
	 * Only the single applet of the page can be found here, and only by its name.
	 */
	public Applet getApplet (String name) { return name.equalsIgnoreCase (applet.getName ()) ? applet : null; }

	public Enumeration<Applet> getApplets () { return Collections.enumeration (Collections.singleton (applet)); }

	public void showDocument (URL url) { showDocument (url, "_self"); }

	/**
	 * Prints the URL and target instead of navigating to the page, as a real browser would.
	 */
	public void showDocument (URL url, String target) { System.out.println ("showDocument " + url + " " + target); }

	public void showStatus (String status)
	{
		// A null or blank status is dropped here rather than shown.
		if (status != null && status.trim ().length () > 0) System.out.println ("status " + status);
	}

	/**
	 * The stream is ignored in this stub, unlike a real AppletContext, which keeps it under the
	 * key for getStream.
	 */
	public void setStream (String key, InputStream stream) {}

	/**
	 * Always null, since setStream stores nothing.
	 */
	public InputStream getStream (String key) { return null; }

	public Iterator<String> getStreamKeys () { return Collections.emptyIterator (); }
}
