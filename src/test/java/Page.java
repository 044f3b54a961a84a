import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import netscape.javascript.JSObject;

// Opens a page in the browser stand-in and drives its applet, as the tests' one helper
final class Page
{
	static final String COPYRIGHT = "<param name=copyright value='Example Vendorsoft Ltd. (www.v.example)'>";
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream ();
	static
	{
		PrintStream console = System.out;
		System.setOut (new PrintStream (OUT, true)
		{
			public void println (String s) { super.println (s); console.println (s); }
		});
	}

	// Writes files (name, text pairs) and a page with the params, then opens it and waits for loading
	static itpxqtrial open (String params, String... files) throws Exception
	{
		Path dir = Files.createTempDirectory ("page");
		for (int i = 0; i < files.length; i += 2) Files.write (dir.resolve (files[i]), files[i + 1].getBytes (StandardCharsets.UTF_8));
		Files.write (dir.resolve ("p.html"), ("<script>var log = []; function treevalues (l) { log.push (l); }</script>"
				+ "<applet code=itpxqtrial name=tree width=240 height=320>" + params + "</applet>").getBytes (StandardCharsets.UTF_8));
		return load (dir.resolve ("p.html").toString ());
	}

	static itpxqtrial load (String path) throws Exception
	{
		Set<Thread> before = Thread.getAllStackTraces ().keySet ();
		OUT.reset ();
		itpxqtrial applet = (itpxqtrial) Browser.open (path);
		for (Thread t : Thread.getAllStackTraces ().keySet ()) if (!before.contains (t) && t.getName ().startsWith ("Thread-")) t.join (20000);
		idle ();
		return applet;
	}

	static String out () { return OUT.toString (); }

	static Object js (itpxqtrial applet, String script) { return JSObject.getWindow (applet).eval (script); }

	static void idle () throws Exception
	{
		Toolkit.getDefaultToolkit ().sync ();
		EventQueue.invokeAndWait (() -> {});
	}

	// Presses and releases a mouse button at x, y (modifiers as MouseEvent masks), waiting out the trial notice
	static void click (itpxqtrial applet, int x, int y, int modifiers) throws Exception
	{
		mouse (applet, MouseEvent.MOUSE_PRESSED, x, y, modifiers);
		mouse (applet, MouseEvent.MOUSE_RELEASED, x, y, modifiers);
	}

	static void mouse (itpxqtrial applet, int id, int x, int y, int modifiers) throws Exception
	{
		post (new MouseEvent (applet, id, System.currentTimeMillis (), modifiers, x, y, 1, false, (modifiers & MouseEvent.META_DOWN_MASK) != 0 ? 3 : 1));
	}

	static void key (itpxqtrial applet, int code, char c, int modifiers) throws Exception
	{
		post (new KeyEvent (applet, KeyEvent.KEY_PRESSED, System.currentTimeMillis (), modifiers, code, c));
	}

	private static void post (java.awt.AWTEvent e) throws Exception
	{
		EventQueue.invokeAndWait (() -> ((java.awt.Component) e.getSource ()).dispatchEvent (e));
		idle ();
	}

	static void close (itpxqtrial applet)
	{
		Container frame = applet.getParent ();
		if (frame instanceof Window) ((Window) frame).dispose ();
	}
}
