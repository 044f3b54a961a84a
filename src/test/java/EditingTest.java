/*
 * Checks how the tree applet rearranges rows, through move directions, mouse dragging, popup
 * commands, the copy, cut, paste and add methods, enableEditor and editing keys. Each test builds
 * FRUIT or a short tree through Page. It acts on a row chosen with setEditItem or by clicking,
 * then compares Page.rows, which pairs each row's text with its one-based depth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Test;

public class EditingTest
{
	/**
	 * Two top branches; Citrus holds Lemon and Lime at depth 3.
	 */
	private static final String FRUIT = "Fruit1 Apple2 Pear2 Citrus2 Lemon3 Lime3 Veg1 Leek2";
	private itpxqtrial tree;

	@After
	public void close () { Page.close (tree); }

	private void move (String id, int direction)
	{
		tree.setEditItem (id, 0);
		tree.move (direction);
	}

	// Row i of the visible rows, clicked on its text or, with META, right-clicked
	private void clickRow (int row, int modifiers) throws Exception { Page.click (tree, 100, 50 + 14 * row, modifiers); }

	@Test
	public void moveUpDownAndEndPlaceTheBranchAmongItsSiblings () throws Exception
	{
		tree = Page.tree (FRUIT, "");
		// Direction 2 moves a branch one place up and direction 3 one place down, so these three
		// already sit at the first or last place and nothing changes. Citrus then goes above Pear,
		// and Apple below Citrus.
		move ("lemon", 2);
		move ("apple", 2);
		move ("leek", 3);
		assertEquals (FRUIT, Page.rows (tree, 0));
		move ("citrus", 2);
		assertEquals ("Fruit1 Apple2 Citrus2 Lemon3 Lime3 Pear2 Veg1 Leek2", Page.rows (tree, 0));
		move ("apple", 3);
		assertEquals ("Fruit1 Citrus2 Lemon3 Lime3 Apple2 Pear2 Veg1 Leek2", Page.rows (tree, 0));
		// Direction 1 puts Lemon at the very end at depth 1. Fruit, moved down with its children,
		// lands after Veg and Leek.
		move ("lemon", 1);
		assertEquals ("Fruit1 Citrus2 Lime3 Apple2 Pear2 Veg1 Leek2 Lemon1", Page.rows (tree, 0));
		move ("fruit", 3);
		assertEquals ("Veg1 Leek2 Fruit1 Citrus2 Lime3 Apple2 Pear2 Lemon1", Page.rows (tree, 0));
	}

	@Test
	public void indentUnindentAndMoveToTop () throws Exception
	{
		tree = Page.tree (FRUIT, "");
		// Direction 4 indents Pear under Apple, 5 lifts Lime to depth 2 after Citrus's branch, and
		// 0 puts Veg with Leek at the top.
		move ("pear", 4);
		move ("lime", 5);
		move ("veg", 0);
		assertEquals ("Veg1 Leek2 Fruit1 Apple2 Pear3 Citrus2 Lemon3 Lime2", Page.rows (tree, 0));
	}

	@Test
	public void moveWithoutASelectionAlertsAndReturnsFalse () throws Exception
	{
		tree = Page.tree (FRUIT, "");
		assertEquals (Boolean.FALSE, Page.js (tree, "document.tree.setEditItem ('nosuch', 0); document.tree.move (2)"));
		assertTrue (Page.out (), Page.out ().contains ("alert Operation failed: no valid menu item"));
		assertEquals (FRUIT, Page.rows (tree, 0));
	}

	@Test
	public void draggingDownwardDropsAboveTheTargetRow () throws Exception
	{
		// Event ids 501 and 502 are MOUSE_PRESSED and MOUSE_RELEASED. The press is at y = 64 on Aa
		// and the release at y = 92 on C, so Aa lands above C at C's depth 1.
		tree = Page.tree ("A1 Aa2 B1 C1 D1", Page.OPEN);
		Page.mouse (tree, 501, 100, 64, 0);
		Page.mouse (tree, 502, 100, 92, 0);
		assertEquals ("A1 B1 Aa1 C1 D1", Page.rows (tree, 0));
	}

	@Test
	public void draggingUpwardAndOnTryDrag () throws Exception
	{
		tree = Page.tree ("A1 B1 C1", "<param name=onTryDrag value=tryDrag>");
		// onTryDrag gets the source and target rows 2 and 0. "OK20" refuses the drop, while the
		// lowercase "ok" lets C move to the top.
		Page.js (tree, "var answer = 'OK'; function tryDrag (from, to) { return answer + from + to; }");
		Page.mouse (tree, 501, 100, 78, 0);
		Page.mouse (tree, 502, 100, 50, 0);
		assertEquals ("A1 B1 C1", Page.rows (tree, 0));
		Page.js (tree, "tryDrag = function (from, to) { return from + to == '20' ? 'ok' : 'no'; }");
		Page.mouse (tree, 501, 100, 78, 0);
		Page.mouse (tree, 502, 100, 50, 0);
		assertEquals ("C1 A1 B1", Page.rows (tree, 0));
	}

	@Test
	public void popupCommandsActOnTheRightClickedCheckboxRow () throws Exception
	{
		tree = Page.tree ("Pear1 Size1 Big2;CHECKBOX Small2;CHECKBOX", Page.OPEN);
		tree.setEditItem ("pear", 0);
		// The right-click on Small takes over from the row set by setEditItem, so Move to top
		// moves Small.
		clickRow (3, InputEvent.META_DOWN_MASK);
		Page.command (tree, tree, "Move to top");
		assertEquals ("Small1 Pear1 Size1 Big2", Page.rows (tree, 0));
	}

	@Test
	public void popupCommandsCopyPasteDeleteAndUndo () throws Exception
	{
		tree = Page.tree ("A1 B1 C1", "");
		clickRow (0, InputEvent.META_DOWN_MASK);
		Page.command (tree, tree, "Copy");
		// Paste below copies A after C. Paste as submenu then puts a copy of A under B at depth 2.
		clickRow (2, InputEvent.META_DOWN_MASK);
		Page.command (tree, tree, "Paste below");
		assertEquals ("A1 B1 C1 A1", Page.rows (tree, 0));
		clickRow (1, InputEvent.META_DOWN_MASK);
		Page.command (tree, tree, "Paste as submenu");
		assertEquals ("A1 B1 A2 C1 A1", Page.rows (tree, 0));
		// Cut removes A, and Delete then removes B with its child, leaving C1 A1. Undo brings back
		// B and its child, and pasting the cut A above row 0 gives the earlier order again.
		clickRow (0, InputEvent.META_DOWN_MASK);
		Page.command (tree, tree, "Cut");
		Page.command (tree, tree, "Delete");
		assertEquals ("C1 A1", Page.rows (tree, 0));
		Page.command (tree, tree, "Undo");
		clickRow (0, InputEvent.META_DOWN_MASK);
		Page.command (tree, tree, "Paste above");
		assertEquals ("A1 B1 A2 C1 A1", Page.rows (tree, 0));
	}

	@Test
	public void editMethodsAndEnableEditor () throws Exception
	{
		tree = Page.tree ("A1 B1", "");
		tree.setEditItem ("a", 0);
		// The new row N lands under A at depth 2, and paste(-1) puts the copy of B above B.
		assertTrue (tree.addItem ("TEXT:N;ID:n|5|0|HREF:n.html|new", 0));
		tree.setEditItem ("b", 0);
		tree.copy ();
		tree.paste (-1);
		assertEquals ("A1 N2 B1 B1", Page.rows (tree, 0));
		tree.setEditItem ("n", 0);
		tree.cut ();
		// A Double selects by row index: after the cut the rows are A, B, B, so index 2 is the
		// second B, and paste(1) adds N below it.
		tree.setEditItem (Double.valueOf (2), 0);
		tree.paste (1);
		assertEquals ("A1 B1 B1 N1", Page.rows (tree, 0));
		tree.copyAll ();
		tree.setEditItem ("n", 0);
		tree.paste (1);
		assertEquals ("A1 B1 B1 N1 A1 B1 B1 N1", Page.rows (tree, 0));
		// With enableEditor(-4), neither the Delete key nor a drag changes the eight rows; with
		// enableEditor(3), Delete removes one.
		tree.enableEditor (-4);
		tree.setEditItem ("a", 0);
		Page.key (tree, KeyEvent.VK_DELETE, (char) 127, 0);
		Page.mouse (tree, 501, 100, 50, 0);
		Page.mouse (tree, 502, 100, 64, 0);
		assertEquals (8, tree.getMenuSize (0));
		tree.enableEditor (3);
		tree.setEditItem ("a", 0);
		Page.key (tree, KeyEvent.VK_DELETE, (char) 127, 0);
		assertEquals (7, tree.getMenuSize (0));
	}

	@Test
	public void keyEditor () throws Exception
	{
		tree = Page.tree (FRUIT, Page.OPEN);
		tree.setEditItem ("lime", 0);
		// Ctrl+Left lifts Lime to depth 2 and Ctrl+Right puts it back.
		Page.key (tree, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
		assertEquals ("Fruit1 Apple2 Pear2 Citrus2 Lemon3 Lime2 Veg1 Leek2", Page.rows (tree, 0));
		tree.setEditItem ("lime", 0);
		Page.key (tree, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
		assertEquals (FRUIT, Page.rows (tree, 0));
		tree.setEditItem ("veg", 0);
		// Shift+Delete cuts Veg with Leek and Shift+Insert pastes them above Apple. Ctrl+C then
		// copies Apple, and Ctrl+Insert pastes it below Lemon at depth 3. The chars 127, 3, 27 and
		// 21 are the ASCII codes for Delete, Ctrl+C, Escape and Ctrl+U.
		Page.key (tree, KeyEvent.VK_DELETE, (char) 127, InputEvent.SHIFT_DOWN_MASK);
		tree.setEditItem ("apple", 0);
		Page.key (tree, KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
		tree.setEditItem ("apple", 0);
		Page.key (tree, KeyEvent.VK_C, (char) 3, InputEvent.CTRL_DOWN_MASK);
		tree.setEditItem ("lemon", 0);
		Page.key (tree, KeyEvent.VK_INSERT, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
		String edited = "Fruit1 Veg2 Leek3 Apple2 Pear2 Citrus2 Lemon3 Apple3 Lime3";
		assertEquals (edited, Page.rows (tree, 0));
		tree.setEditItem ("pear", 0);
		Page.key (tree, KeyEvent.VK_DELETE, (char) 127, 0);
		assertEquals (edited.replace ("Pear2 ", ""), Page.rows (tree, 0));
		// Both Escape and Ctrl+U bring back a deleted Pear.
		Page.key (tree, KeyEvent.VK_ESCAPE, (char) 27, 0);
		assertEquals (edited, Page.rows (tree, 0));
		tree.setEditItem ("pear", 0);
		Page.key (tree, KeyEvent.VK_DELETE, (char) 127, 0);
		Page.key (tree, KeyEvent.VK_U, (char) 21, InputEvent.CTRL_DOWN_MASK);
		assertEquals (edited, Page.rows (tree, 0));
	}
}
