// Stand-in for the browser plug-in's JavaScript bridge (netscape.javascript.JSObject): it hands
// the applet's scripts to the page of the browser stand-in (stubs/Browser.java), run by Rhino.
package netscape.javascript;

import java.applet.Applet;
import java.util.function.Supplier;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class JSObject
{
	private final Scriptable scope;

	private JSObject (Scriptable scope)
	{
		this.scope = scope;
	}

	// The window of the page that holds the applet: its context supplies that page's scope
	public static JSObject getWindow (Applet applet)
	{
		return new JSObject ((Scriptable) ((Supplier<?>) applet.getAppletContext ()).get ());
	}

	public Object eval (String script)
	{
		synchronized (scope)
		{
			Context cx = Context.enter ();
			try
			{
				return toJava (cx.evaluateString (scope, script, "script", 1, null));
			}
			finally { Context.exit (); }
		}
	}

	public Object call (String name, Object[] args)
	{
		synchronized (scope)
		{
			Context cx = Context.enter ();
			try
			{
				Object[] jsArgs = new Object[args == null ? 0 : args.length];
				for (int i = 0; i < jsArgs.length; i++) jsArgs[i] = Context.javaToJS (args[i], scope);
				Function f = (Function) ScriptableObject.getProperty (scope, name);
				return toJava (f.call (cx, scope, scope, jsArgs));
			}
			finally { Context.exit (); }
		}
	}

	// Java values come back unwrapped, JS strings as Java Strings and undefined as null
	private static Object toJava (Object r)
	{
		if (r instanceof Wrapper) r = ((Wrapper) r).unwrap ();
		if (r instanceof CharSequence) r = r.toString ();
		return r instanceof Undefined ? null : r;
	}
}
