/*
 * Drives the tree applet through Page to check row actions, checkbox logic, sub-index loading and
 * searching. Each test builds a page from a row string, then clicks rows by pixel position or
 * calls the applet's methods. It then compares selections, the page's JavaScript log array, the
 * printed browser output or the rows read back. The tree field holds the current test's applet,
 * and close disposes of its frame after every test so the next one opens a fresh page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.TextField;

import org.junit.After;
import org.junit.Test;

public class ActionsSearchTest
{
	private itpxqtrial tree;

	@After
	public void close () { Page.close (tree); }

	/**
	 * Rows start at y = 50 and are 14 pixels apart, so row 2 is hit at y = 78; x = 100 falls on
	 * the row's text.
	 */
	private void clickText (int row) throws Exception { Page.click (tree, 100, 50 + 14 * row, 0); }

	/**
	 * The checkbox column sits at x = 14 + 12 * depth, so a box at depth 1 is at x = 26. This
	 * depth is zero-based, one less than the digit in the row strings.
	 */
	private void clickBox (int row, int depth) throws Exception { Page.click (tree, 14 + 12 * depth, 50 + 14 * row, 0); }

	/**
	 * Callbacks that the tests define push into the page's log array, and so does the page's
	 * treevalues function.
	 */
	private Object log () { return Page.js (tree, "log.join (' ')"); }

	@Test
	public void checkboxClicksGroupsAndOnCheck () throws Exception
	{
		// Big and Small share GROUP:s, so checking Small unchecks Big, and clicking Small again
		// leaves the group empty. onCheck gets tab, item index and state, logged as 011, 021 and
		// 020; Big's unchecking by the group adds no entry.
		tree = Page.tree ("Size1 Big2;CHECKBOX;GROUP:s Small2;CHECKBOX;GROUP:s", Page.OPEN + "<param name=onCheck value='chk()'>");
		Page.js (tree, "function chk (tab, item, state) { log.push (tab + item + state); }");
		clickBox (1, 1);
		clickBox (2, 1);
		assertEquals ("\"small\"", tree.getSelections (0, 0));
		clickBox (2, 1);
		assertEquals ("\"\"", tree.getSelections (0, 0));
		assertEquals ("011 021 020", log ());
	}

	@Test
	public void nodeLogicCascadesAndClearUnchecks () throws Exception
	{
		tree = Page.tree ("All1;CHECKBOX A2;CHECKBOX B2;CHECKBOX", Page.OPEN);
		// setEditItem picks the row by ID on tab 0, and check then acts on that row; checking All
		// also checks A and B.
		tree.setEditItem ("all", 0);
		tree.check (1);
		assertEquals ("\"all\",\"a\",\"b\"", tree.getSelections (0, 1));
		tree.setEditItem ("a", 0);
		tree.check (-1);
		tree.setEditItem ("all", 0);
		assertEquals (2, tree.getState ());
		tree.checkAll (1);
		// After checkAll, this click near the bottom edge is expected to uncheck every row.
		Page.click (tree, 180, 309, 0);
		assertEquals ("\"\"", tree.getSelections (0, 1));
	}

	@Test
	public void nodeLogicFourKeepsOneDepthChecked () throws Exception
	{
		// With nodelogic 4, checking All after its child A leaves only "all" selected.
		tree = Page.tree ("All1;CHECKBOX A2;CHECKBOX B2;CHECKBOX", Page.OPEN + "<param name=nodelogic value=4>");
		tree.setEditItem ("a", 0);
		tree.check (1);
		tree.setEditItem ("all", 0);
		tree.check (1);
		assertEquals ("\"all\"", tree.getSelections (0, 1));
	}

	@Test
	public void submitSendsIndexesUnderSetLogicAndGetSelectionsTextsOrIds () throws Exception
	{
		// X is row 0, so the top checked rows All and C are indexes 1 and 4. With push and
		// setlogic at 2, the click at (60, 309) hands treevalues only those two indexes, while
		// getSelections still reports the texts A, B, C or the IDs of all four checked rows.
		tree = Page.tree ("X1 All1;CHECKBOX A2;CHECKBOX B2;CHECKBOX C1;CHECKBOX", Page.OPEN + "<param name=push value=2><param name=setlogic value=2>");
		tree.checkAll (1);
		Page.click (tree, 60, 309, 0);
		assertEquals ("\"1\",\"4\"", log ());
		assertEquals ("\"A\",\"B\",\"C\"", tree.getSelections (1, 0));
		assertEquals ("\"all\",\"a\",\"b\",\"c\"", tree.getSelections (0, 1));
	}

	@Test
	public void linkActionsShowDocuments () throws Exception
	{
		// With Br closed, the visible rows are Br, Lk, Hr, Ur and Sb. The sub2 param maps SUB2 to
		// HREF:, URLE turns & into %26, and ",main" names Lk's target where the others get _top.
		tree = Page.tree ("Br1@LINK:b.html Leaf2 Lk1@LINK:l.html,main Hr1@HREF:h.html Ur1@URLE:a&b.html Sb1@SUB2:s.html", "<param name=sub2 value='HREF:'>");
		// Clicking Br's LINK while it is closed shows no document; after tree.open the same click
		// does.
		for (int row = 0; row < 5; row++) clickText (row);
		assertFalse (Page.out ().contains ("/b.html _top"));
		assertTrue (Page.out ().matches ("(?s).*showDocument file:\\S*/l.html main\n.*/h.html _top\n.*/a%26b.html _top\n.*/s.html _top\n.*"));
		tree.setEditItem ("br", 0);
		tree.open ();
		clickText (0);
		assertTrue (Page.out ().contains ("/b.html _top"));
	}

	@Test
	public void scriptActionsAndCallbacks () throws Exception
	{
		// actionhotspot 2 lets the click at x = 10 on Br run its ONOPEN and ONCLOSE scripts.
		tree = Page.tree ("Br1@ONOPEN:log.push('open');ONCLOSE:log.push('close') Kid2 Sc1@SCRIPT:log.push('s');JAVASCRIPT:log.push('j');ONCLICK:log.push('o') Is1@ISCRIPT:isc",
				"<param name=actionhotspot value=2><param name=onClick value=clk><param name=onLoadApplet value=\"log.push('loaded')\"><param name=onSwitch value='sw()'><param name=tabnumber value=2>");
		Page.js (tree, "function clk (l, i, t) { log.push ('clk' + i + t); } function isc (l, i, t) { log.push ('isc' + l + i + t); } function sw (t) { log.push ('sw' + t); }");
		// Trace: onLoadApplet logs "loaded" at load, and the two clicks on Br log "open clk00" and
		// "close clk00", with clk receiving item 0 and tab 0. Row 1 is then Sc (item 2), which
		// runs its three scripts before clk.
		Page.click (tree, 10, 50, 0);
		Page.click (tree, 10, 50, 0);
		clickText (1);
		// Row 2 is Is, whose ISCRIPT calls isc with label, item 3 and tab 0 and logs no clk; the
		// click at (180, 27) on the second tab makes onSwitch log sw1.
		clickText (2);
		Page.click (tree, 180, 27, 0);
		assertEquals ("loaded open clk00 close clk00 s j o clk20 iscTEXT:Is;ID:is30 sw1", log ());
	}

	@Test
	public void otherRowActionsAndDisabledRows () throws Exception
	{
		// The click on row 0 must take at least 400 ms because of TIMER:400 before its script logs
		// t. CHECKALL checks every checkbox row plus the clicked row, and CLEAR leaves only its
		// own row.
		tree = Page.tree ("Ti1@TIMER:400;AUDIO:no.au;SCRIPT:log.push('t') Ca1@CHECKALL Cl1@CLEAR Op1@OPENALL:3 Cx1@CLOSEALL Bx1;CHECKBOX Kid2;CHECKBOX Off1@DISABLED;SCRIPT:log.push('off') Sw1@SWITCH:1",
				"<param name=menuclosetrigger value=100><param name=tabnumber value=2><param name=onClick value=clk>");
		Page.js (tree, "function clk (l, i, t) { log.push ('c' + i); }");
		long start = System.currentTimeMillis ();
		clickText (0);
		assertTrue (System.currentTimeMillis () - start >= 400);
		clickText (1);
		assertEquals ("\"ca\",\"bx\",\"kid\"", tree.getSelections (0, 1));
		clickText (2);
		assertEquals ("\"cl\"", tree.getSelections (0, 1));
		// Row 6 is the DISABLED Off, so the click logs nothing. OPENALL then shows Kid, which
		// moves into row 6 and logs c6. CLOSEALL hides it again, so row 6 is Off once more. Row 7
		// is Sw, item 8, whose SWITCH:1 leaves tab 1 current.
		clickText (6);
		clickText (3);
		clickText (6);
		clickText (4);
		clickText (6);
		clickText (7);
		assertEquals ("t c0 c1 c2 c3 c6 c4 c8", log ());
		assertEquals (1, tree.getTab ());
	}

	@Test
	public void subIndexesAddInsertDrill () throws Exception
	{
		// Clicking Ad loads s.txt as its children. Clicking In's box makes Sa and Sb sit under In
		// instead. Clicking Dr replaces the whole tab with d.txt, and only that load reaches
		// onLoadIndex as "0d.txt".
		tree = Page.tree ("Ad1@ADD:s.txt In1@INSERT:s.txt Dr1@DRILL:d.txt", "<param name=onLoadIndex value='idx()'>", "s.txt", Page.index ("Sa1 Sb1"), "d.txt", Page.index ("Da1"), "o.txt", Page.index ("Oa1;SELECT@ONLOAD"));
		Page.js (tree, "function idx (tab, source) { log.push (tab + source); }");
		clickText (0);
		assertEquals ("Ad1 Sa2 Sb2 In1 Dr1", Page.rows (tree, 0));
		clickBox (3, 0);
		assertEquals ("Ad1 In1 Sa2 Sb2 Dr1", Page.rows (tree, 0));
		clickText (4);
		assertEquals ("Da1", Page.rows (tree, 0));
		assertEquals ("0d.txt", log ());
		// The drill method takes the same action text as a row, and addFile inserts o.txt's row
		// under the selected Sa.
		tree.drill ("DRILL:s.txt");
		assertEquals ("Sa1 Sb1", Page.rows (tree, 0));
		tree.setEditItem ("sa", 0);
		tree.addFile ("o.txt");
		assertEquals ("Sa1 Oa2 Sb1", Page.rows (tree, 0));
	}

	@Test
	public void addFileMergesWhenTabAndSubIndexFitTheIndexMaxSize () throws Exception
	{
		// Add plus 59 rows named Raa to Rcg (i = 58 gives 'a' + 2 and 'a' + 6) makes 60 rows.
		String rows = "Add1";
		for (int i = 0; i < 59; i++) rows += " R" + (char) ('a' + i / 26) + (char) ('a' + i % 26) + "1";
		// big.txt holds the same 60 rows at depth 2.
		tree = Page.tree (rows, "<param name=indexmaxsize value=100>", "s.txt", Page.index ("Sa1 Sb1"), "big.txt", Page.index (rows.replace ("1", "2")));
		tree.setEditItem ("add", 0);
		// With indexmaxsize 100, adding the two rows of s.txt gives 62, which fits and is merged.
		// Adding the 60 rows of big.txt would give 120, so the tab stays at 60.
		tree.addFile ("s.txt");
		assertEquals (62, tree.getMenuSize (0));
		assertTrue (Page.rows (tree, 0).startsWith ("Add1 Sa2 Sb2 Raa1"));
		tree.setEditItem ("rab", 0);
		tree.addFile ("big.txt");
		assertEquals (60, tree.getMenuSize (0));
	}

	@Test
	public void searchSkipsOnlyHiddenRowsAndTheirChildren () throws Exception
	{
		// Hid is HIDDEN, and so is Box with its child Piece. Repeated searches for "pie" therefore
		// find Pie and then Pier, and a third search returns false instead of starting over.
		tree = Page.tree ("Cake1 Hid1;HIDDEN Pie1 Box1;HIDDEN Piece2 Pier1", "");
		assertTrue (tree.search ("pie", 0));
		assertEquals ("TEXT:Pie;ID:pie", tree.getLabel ());
		assertTrue (tree.search ("pie", 0));
		assertEquals ("TEXT:Pier;ID:pier", tree.getLabel ());
		assertFalse (tree.search ("pie", 0));
		// With the second argument at 1, 2 and 5, the test expects a match for "ID:cake", none for
		// "cak" and a match for "cake".
		assertTrue (tree.search ("ID:cake", 1));
		assertFalse (tree.search ("cak", 2));
		assertTrue (tree.search ("cake", 5));
	}

	@Test
	public void idxTypeWithATabSetsThatTabsSourceType () throws Exception
	{
		// entryx0 is in param form, so tab 1 can read it through DRILL:x,1 only after IDXTYPE:0,1
		// has set that tab's source type to 0.
		tree = Page.tree ("Go1@IDXTYPE:0,1;DRILL:x,1", "<param name=tabnumber value=2><param name=entryx0 value='TEXT:From params|1|||'>");
		clickText (0);
		assertEquals ("From params1", Page.rows (tree, 1));
	}

	@Test
	public void onClickAfterSwitchOrDrillReportsTheClickedRow () throws Exception
	{
		// Tab 1 is filled from the entrye params; onClick logs label, item and tab.
		tree = Page.tree ("A1 Sw1@SWITCH:1 Dr1@DRILL:d.txt", "<param name=tabnumber value=2><param name=tabsourcetype1 value=0><param name=tabsource1 value=e>"
				+ "<param name=entrye0 value='TEXT:Second|1|||'><param name=onClick value=clk>", "d.txt", Page.index ("Na1 Nb1 Nc1"));
		Page.js (tree, "function clk (label, item, tab) { log.push (label + item + tab); }");
		// Clicking Sw logs item 1 on tab 0 before the switch. Back on tab 0, clicking Dr logs item
		// 2, and the drill then fills tab 0 with d.txt.
		clickText (1);
		assertEquals (1, tree.getTab ());
		tree.setTab (0);
		Page.idle ();
		clickText (2);
		assertEquals ("TEXT:Sw;ID:sw10 TEXT:Dr;ID:dr20", log ());
		assertEquals ("Na1 Nb1 Nc1", Page.rows (tree, 0));
	}

	@Test
	public void searchBarNextListAndNothingFound () throws Exception
	{
		tree = Page.tree ("Cake1 Pie1 Tart1 Pies1", "<param name=search value=on>");
		// With search on, the text field is the applet's first child component.
		TextField field = (TextField) tree.getComponent (0);
		field.setText ("pie");
		Page.command (tree, field, "pie");
		assertEquals ("TEXT:Pie;ID:pie", tree.getLabel ());
		// A click 8 pixels right of the field moves to the next match, Pies. The click at (230,
		// 10) lists the results as four rows under a "Searched for" header, whose text is compared
		// only up to the " §" split.
		Page.click (tree, field.getX () + field.getWidth () + 8, 10, 0);
		assertEquals ("TEXT:Pies;ID:pies", tree.getLabel ());
		Page.click (tree, 230, 10, 0);
		assertEquals ("Searched for: \"pie\".", Page.rows (tree, 0).split (" \u00a7")[0]);
		assertEquals (4, tree.getMenuSize (0));
		field.setText ("zz");
		Page.command (tree, field, "zz");
		assertTrue (Page.out ().contains ("alert Nothing found"));
	}

	@Test
	public void searchTypesAcrossTabsIntoAnIndexOrAPage () throws Exception
	{
		// Two tabs, with tab 1 built from the entry0 param.
		String params = "<param name=search value=on><param name=tabnumber value=2><param name=tabsourcetype1 value=0><param name=entry0 value='TEXT:Pie|1|||'>";
		// Search type 1 moves to tab 1 and selects Pie there, whose label has no ID since it comes
		// from params.
		tree = Page.tree ("Cake1", params + "<param name=searchtype value=1>");
		TextField field = (TextField) tree.getComponent (0);
		field.setText ("pie");
		Page.command (tree, field, "pie");
		assertEquals (1, tree.getTab ());
		assertEquals ("TEXT:Pie", tree.getLabel ());
		Page.close (tree);
		// Search type 2 loads searchURL plus the query, r-pie, as an index into tab 0.
		tree = Page.tree ("Cake1", params + "<param name=searchtype value=2><param name=searchURL value=r->", "r-pie", Page.index ("Found1"));
		field = (TextField) tree.getComponent (0);
		field.setText ("pie");
		Page.command (tree, field, "pie");
		assertEquals ("Found1", Page.rows (tree, 0));
		Page.close (tree);
		// Search type 3 shows find?q=pie in a _blank target instead.
		tree = Page.tree ("Cake1", params + "<param name=searchtype value=3><param name=searchURL value=find?q=>");
		field = (TextField) tree.getComponent (0);
		field.setText ("pie");
		Page.command (tree, field, "pie");
		assertTrue (Page.out ().contains ("/find?q=pie _blank"));
	}
}
