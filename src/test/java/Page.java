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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

// Opens a page in the browser stand-in and drives its applet, as the tests' one helper
final class Page
{
	static final String COPYRIGHT = "<param name=copyright value='Example Vendorsoft Ltd. (www.v.example)'>";
	// Every branch starts open and stays so
	static final String OPEN = "<param name=startlevel value=5><param name=menuclosetrigger value=100>";
	private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream ();
	static
	{
		PrintStream console = System.out;
		System.setOut (new PrintStream (new java.io.OutputStream ()
		{
			public void write (int b) { OUT.write (b); console.write (b); }
		}, true));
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

	// One tab from an index of words such as "Fruit1 Apple2;CHECKBOX Pie1@SCRIPT:f()": text, depth,
	// more label tokens and an action after @; each row gets ID:text and the comment "about text"
	static itpxqtrial tree (String rows, String params, String... files) throws Exception
	{
		String[] all = java.util.Arrays.copyOf (files, files.length + 2);
		all[files.length] = "m.txt";
		all[files.length + 1] = index (rows);
		return open (COPYRIGHT + "<param name=tabnumber value=1><param name=tabsource0 value=m.txt>" + params, all);
	}

	static String index (String rows)
	{
		String index = "";
		for (String row : rows.split (" "))
		{
			Matcher m = Pattern.compile ("([A-Za-z]+)(\\d+)([^@]*)@?(.*)").matcher (row);
			m.matches ();
			index += "\"TEXT:" + m.group (1) + ";ID:" + m.group (1).toLowerCase () + m.group (3) + "\" \"" + m.group (2) + "\" \"\" \"" + m.group (4) + "\" \"about " + m.group (1) + "\"\n";
		}
		return index;
	}

	// The rows of a tab as text and one-based depth, read through setEditItem and getMenuItem
	static String rows (itpxqtrial tree, int tab)
	{
		String rows = "";
		for (int i = 0; i < tree.getMenuSize (tab); i++)
		{
			tree.setEditItem (Double.valueOf (i), tab);
			String[] item = tree.getMenuItem ().split ("\\|");
			rows += " " + item[0].replaceAll (".*TEXT:([^;]*).*", "$1") + item[1];
		}
		return rows.trim ();
	}

	static itpxqtrial load (String path) throws Exception
	{
		Set<Thread> before = Thread.getAllStackTraces ().keySet ();
		OUT.reset ();
		itpxqtrial applet = (itpxqtrial) Browser.open (path);
		loaded (before);
		return applet;
	}

	// Stops and starts the applet, as a browser does when the page is left and shown again
	static void restart (itpxqtrial applet) throws Exception
	{
		Set<Thread> before = Thread.getAllStackTraces ().keySet ();
		applet.stop ();
		applet.start ();
		loaded (before);
	}

	// Waits for the loading threads started since before
	private static void loaded (Set<Thread> before) throws Exception
	{
		for (Thread t : Thread.getAllStackTraces ().keySet ()) if (!before.contains (t) && t.getName ().startsWith ("Thread-")) t.join (20000);
		idle ();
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

	// A popup menu command, as its menu item hands it to the applet
	static void command (itpxqtrial applet, Object target, String label) throws Exception
	{
		EventQueue.invokeAndWait (() -> applet.postEvent (new java.awt.Event (target, java.awt.Event.ACTION_EVENT, label)));
		idle ();
	}

	// The comments of the first n rows shown, as hovering them puts each on the status line
	static String shown (itpxqtrial applet, int n) throws Exception
	{
		mouse (applet, MouseEvent.MOUSE_MOVED, 100, 300, 0);
		int from = OUT.toString ().length ();
		for (int row = 0; row < n; row++) mouse (applet, MouseEvent.MOUSE_MOVED, 100, 50 + 14 * row, 0);
		return OUT.toString ().substring (from).replaceAll ("status about |\n$", "").replace ('\n', ' ');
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
