/*
 * Loads the example page and checks its two tabs' row counts, a row lookup from page script, a
 * submit that alerts the checked apple and pear IDs, and a row comment on tab 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExampleTest
{
	@Test
	public void examplePageLoadsAndSubmitReachesThePage () throws Exception
	{
		itpxqtrial tree = Page.load ("example/tree.html");
		assertEquals (5, tree.getMenuSize (0));
		assertEquals (2, tree.getMenuSize (1));
		assertEquals (Boolean.TRUE, Page.js (tree, "document.tree.setEditItem ('pear', 0)"));
		assertEquals ("TEXT:Pear;CHECKBOX;ID:pear", tree.getLabel ());
		tree.checkAll (1);
		Page.click (tree, 60, 309, 0);
		assertTrue (Page.out (), Page.out ().contains ("alert \"apple\",\"pear\""));
		tree.setEditItem ("hammer", 1);
		assertEquals ("A hammer", tree.getComment ());
		Page.close (tree);
	}
}
