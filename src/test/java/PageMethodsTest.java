/*
 * Tests itpxqtrial's item and selection methods on trees that are either loaded from an example
 * page or built by Page.tree, and checks the values returned and the printed alerts. Each test
 * stores its tree in the field, so the @After method can close it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PageMethodsTest
{
	private itpxqtrial tree;

	@After
	public void close () { Page.close (tree); }

	@Test
	public void checkSetsTheSelectedCheckboxBelowAPlainFirstRow () throws Exception
	{
		tree = Page.load ("example/tree.html");
		tree.setEditItem ("apple", 0);
		tree.check (1);
		assertEquals (1, tree.getState ());
		// The selection is expected back wrapped in double quotes.
		assertEquals ("\"apple\"", tree.getSelections (0, 0));
		tree.check (1);
		assertEquals (1, tree.getState ());
		// A negative argument resets the state to 0, while a repeated check (1) leaves it at 1.
		tree.check (-1);
		assertEquals (0, tree.getState ());
	}

	@Test
	public void setEditItemReachesTheLastTab () throws Exception
	{
		tree = Page.load ("example/tree.html");
		assertEquals (Boolean.TRUE, Page.js (tree, "document.tree.setEditItem ('hammer', 1)"));
		assertEquals (1, tree.getTab ());
		// Passing a number instead of an ID string should select the row labelled Saw.
		assertEquals (Boolean.TRUE, Page.js (tree, "document.tree.setEditItem (1, 1)"));
		assertEquals ("TEXT:Saw;ID:saw", tree.getLabel ());
	}

	@Test
	public void afterUndoNoRowPastTheTabIsSelected () throws Exception
	{
		tree = Page.tree ("A1 B1 C1 D1", "");
		tree.setEditItem ("b", 0);
		tree.deleteItem ();
		tree.undo ();
		assertEquals (4, tree.getMenuSize (0));
		assertNull (tree.getLabel ());
		// The failure shows only as a printed alert, which the test reads from Page.out.
		assertTrue (Page.out ().contains ("alert Operation failed: no valid menu item"));
	}

	@Test
	public void setMenuItemClampsTheIconToTheStyles () throws Exception
	{
		tree = Page.tree ("Fruit1 Pear2", "");
		tree.setEditItem ("pear", 0);
		tree.setMenuItem ("TEXT:Pear;ID:pear|2|5|LINK:p.html|ripe");
		tree.setEditItem ("pear", 0);
		// The icon value of 5 is expected to come back as 2.
		assertEquals ("TEXT:Pear;ID:pear|2|2|LINK:p.html|ripe", tree.getMenuItem ());
	}

	@Test
	public void itemMethodsReadAndChangeTheSelectedRow () throws Exception
	{
		tree = Page.tree ("Fruit1 Pie1@LINK:pie.html", "");
		assertTrue (tree.setEditItem ("pie", 0));
		assertEquals ("LINK:pie.html", tree.getAction ());
		assertEquals ("about Pie", tree.getComment ());
		assertEquals ("pie", tree.getID (1, 0));
		assertEquals (1, tree.getLastClicked ());
		tree.setLabel ("TEXT:Tart;ID:tart");
		tree.setAction ("HREF:t.html");
		tree.setComment ("sweet");
		// After the relabel the old ID no longer matches, but a row index given as a Double still
		// does.
		assertFalse (tree.setEditItem ("pie", 0));
		assertTrue (tree.setEditItem (Double.valueOf (1), 0));
		assertEquals ("TEXT:Tart;ID:tart|1|2|HREF:t.html|sweet", tree.getMenuItem ());
		tree.disableItem ();
		tree.hideItem ();
		assertEquals (0, tree.isItemEnabled ());
		assertEquals (0, tree.isItemVisible ());
		tree.enableItem ();
		tree.showItem ();
		assertEquals (1, tree.isItemEnabled ());
		assertEquals (1, tree.isItemVisible ());
		// Index 2 lies past the two rows, so the getters below give -1 and nulls.
		assertFalse (tree.setEditItem (Double.valueOf (2), 0));
		assertEquals (-1, tree.getMenuSize (3));
		assertEquals ("null|null|null|null|null", tree.getMenuItem ());
	}
}
