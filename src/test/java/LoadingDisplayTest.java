/*
 * Checks how the tree applet loads its indexes and draws itself: index sources and encodings,
 * tabs, splitting long branches into chapters, error screens, backgrounds, opening rows,
 * scrolling, hovering, keys and the trial notice. Pixel checks either paint the applet into a 240
 * by 320 image on the event thread or capture the screen with Robot after Page.idle. Both are
 * compared with changed. Index files outside the page come from file, and long row strings from
 * rows. close disposes of each test's applet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.DebugGraphics;

import org.junit.After;
import org.junit.Test;

public class LoadingDisplayTest
{
	private itpxqtrial tree;

	@After
	public void close () { Page.close (tree); }

	private BufferedImage paint () throws Exception
	{
		BufferedImage image = new BufferedImage (240, 320, BufferedImage.TYPE_INT_RGB);
		// invokeAndWait runs the paint on the event thread and returns only once the image is
		// drawn; the size matches the applet tag in Page.
		EventQueue.invokeAndWait (() -> tree.paint (image.getGraphics ()));
		return image;
	}

	private BufferedImage screen () throws Exception
	{
		// Unlike paint, this reads what is actually on screen, after pending events and drawing
		// are done.
		Page.idle ();
		return new Robot ().createScreenCapture (new Rectangle (tree.getLocationOnScreen (), tree.getSize ()));
	}

	// The error screen: the text alone, black on white
	private void assertShowsError (String text) throws Exception
	{
		// Any single pixel differing from a hand-drawn Helvetica 11 text at (3, 140) fails, with
		// the text as the message.
		BufferedImage expected = new BufferedImage (240, 320, BufferedImage.TYPE_INT_RGB);
		Graphics g = expected.getGraphics ();
		g.setColor (Color.white);
		g.fillRect (0, 0, 240, 320);
		g.setFont (new Font ("Helvetica", 0, 11));
		g.setColor (Color.black);
		g.drawString (text, 3, 140);
		assertEquals (text, 0, changed (expected, paint (), 0, 0, 240, 320));
	}

	// How many pixels differ between two images in the area from x0, y0 to x1, y1
	private static int changed (BufferedImage before, BufferedImage after, int x0, int y0, int x1, int y1)
	{
		int changed = 0;
		// x1 and y1 are exclusive.
		for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (before.getRGB (x, y) != after.getRGB (x, y)) changed++;
		return changed;
	}

	// A file outside the page's folder, zipped or in an encoding, named by its URL
	private static String file (String text, String charset, boolean zip) throws Exception
	{
		// The zip holds one entry m.txt; finish completes the archive and the try block closes the
		// stream.
		File file = File.createTempFile ("index", zip ? ".zip" : ".txt");
		try (FileOutputStream out = new FileOutputStream (file))
		{
			if (!zip) out.write (text.getBytes (charset));
			else
			{
				ZipOutputStream z = new ZipOutputStream (out);
				z.putNextEntry (new ZipEntry ("m.txt"));
				z.write (text.getBytes (charset));
				z.finish ();
			}
		}
		return file.toURI ().toString ();
	}

	private static String rows (String parent, int count)
	{
		// count children named Raa, Rab, up to Rbz, Rca and on, under parent at depth 2. An empty
		// parent gives Top1 and children at depth 1 instead, so rows("A", 2) is "A1 Raa2 Rab2".
		String rows = parent.isEmpty () ? "Top1" : parent + "1";
		for (int i = 0; i < count; i++) rows += " R" + (char) ('a' + i / 26) + (char) ('a' + i % 26) + (parent.isEmpty () ? "1" : "2");
		return rows;
	}

	@Test
	public void rawIndexLoadsAndRowsShowTheTrialSuffix () throws Exception
	{
		tree = Page.tree ("Fruit1 Apple2", "");
		assertEquals ("Fruit1 Apple2", Page.rows (tree, 0));
		// The rows must survive a stop and start.
		Page.restart (tree);
		assertEquals ("Fruit1 Apple2", Page.rows (tree, 0));
		BufferedImage image = paint ();
		int right = 0;
		// Row 0 covers y 43 to 56. The rightmost pixel differing from the background at (200, 50)
		// must reach 20 plus the width of "Fruit [TRIAL]", so the suffix is drawn after the text.
		for (int y = 43; y < 57; y++) for (int x = 0; x < 220; x++) if (image.getRGB (x, y) != image.getRGB (200, 50)) right = Math.max (right, x);
		assertTrue (right >= 20 + Toolkit.getDefaultToolkit ().getFontMetrics (new Font ("Verdana", 0, 11)).stringWidth ("Fruit [TRIAL]"));
	}

	// The loading thread's update and the event thread's paint share the off-screen fields
	@Test
	public void anUpdateWaitsForAPaintUnderWay () throws Exception
	{
		tree = Page.tree ("Fruit1 Apple2", "");
		CountDownLatch painting = new CountDownLatch (1), release = new CountDownLatch (1);
		// setColor blocks until release opens, which holds a paint in progress on its own thread.
		Graphics held = new DebugGraphics (new BufferedImage (240, 320, BufferedImage.TYPE_INT_RGB).getGraphics ())
		{
			public void setColor (Color c)
			{
				painting.countDown ();
				try { release.await (); } catch (InterruptedException e) {}
				super.setColor (c);
			}
		};
		Thread paint = new Thread (() -> tree.paint (held));
		paint.start ();
		painting.await ();
		Thread update = new Thread (() -> tree.update (new BufferedImage (240, 320, BufferedImage.TYPE_INT_RGB).getGraphics ()));
		update.start ();
		// If the update ends within a second, it ran alongside the paint. The release comes before
		// the final join so that neither thread stays blocked.
		update.join (1000);
		boolean overlapped = !update.isAlive ();
		release.countDown ();
		update.join ();
		assertFalse (overlapped);
	}

	@Test
	public void zippedRawIndexFilesParamsAndMenuEncoding () throws Exception
	{
		// Tabs 0 to 2 read the same index zipped, plain and zipped again under source types 4, 1
		// and 2. Tab 3 reads entryp0 and entryp2 though entryp1 is absent. Tab 4 has no source
		// type and is read with menuencoding ISO-8859-1, in which its è was written.
		String index = Page.index ("Fruit1 Apple2");
		tree = Page.open (Page.COPYRIGHT + "<param name=tabnumber value=5><param name=menuencoding value=ISO-8859-1>"
				+ "<param name=tabsource0 value=" + file (index, "UTF-8", true) + "><param name=tabsourcetype0 value=4>"
				+ "<param name=tabsource1 value=" + file (index, "UTF-8", false) + "><param name=tabsourcetype1 value=1>"
				+ "<param name=tabsource2 value=" + file (index, "UTF-8", true) + "><param name=tabsourcetype2 value=2>"
				+ "<param name=tabsource3 value=p><param name=tabsourcetype3 value=0><param name=entryp0 value='TEXT:Fruit|1'><param name=entryp2 value='TEXT:Apple|2'>"
				+ "<param name=tabsource4 value=" + file ("\"TEXT:Cr\u00e8me\" \"1\" \"\" \"\" \"\"", "ISO-8859-1", false) + ">");
		for (int tab = 0; tab < 4; tab++) assertEquals ("Fruit1 Apple2", Page.rows (tree, tab));
		assertEquals ("Cr\u00e8me1", Page.rows (tree, 4));
	}

	@Test
	public void tabsSwitchByClickTabStartAndSetTabInRows () throws Exception
	{
		// tabstart 2 makes tab 2 current at load; tabrows and tabrow0length put two tabs in the
		// first of two tab rows.
		tree = Page.open (Page.COPYRIGHT + "<param name=tabnumber value=3><param name=tabstart value=2><param name=tabrows value=2><param name=tabrow0length value=2>"
				+ "<param name=tabsourcetype0 value=0><param name=tabsourcetype1 value=0><param name=tabsourcetype2 value=0><param name=entry0 value='TEXT:A|1'>");
		assertEquals (2, tree.getTab ());
		// The same point (60, 24) selects tab 0 and, when clicked again, tab 2.
		Page.click (tree, 60, 24, 0);
		assertEquals (0, tree.getTab ());
		Page.click (tree, 60, 24, 0);
		assertEquals (2, tree.getTab ());
		tree.setTab (1);
		assertEquals (1, tree.getTab ());
	}

	@Test
	public void branchesAboveTheTriggerSplitIntoChapters () throws Exception
	{
		// A gets 58 children and B gets 53, renamed S.
		String rows = rows ("A", 58) + " " + rows ("B", 53).replace (" R", " S");
		tree = Page.tree (rows, "");
		String loaded = Page.rows (tree, 0);
		// A's children split into 6 chapters of up to ten: Raa, the 1st, opens "1 - 10", and Rby,
		// the 51st, opens "51 - 58". B's split into 5, the last holding 41 to 53. The children
		// move to depth 3, giving 1 + 6 + 58 + 1 + 5 + 53 rows.
		assertEquals (1 + 6 + 58 + 1 + 5 + 53, tree.getMenuSize (0));
		assertTrue (loaded, loaded.contains ("A1 A [1 - 10]2 Raa3") && loaded.contains ("Rbx3 A [51 - 58]2 Rby3"));
		assertTrue (loaded, loaded.contains ("Sbn3 B [41 - 53]2 Sbo3") && !loaded.contains (" - 0]"));
	}

	@Test
	public void setTabNameRedrawsTheTab () throws Exception
	{
		tree = Page.tree ("A1", "");
		BufferedImage before = paint ();
		tree.setTabName (0, "Food");
		BufferedImage after = paint ();
		// The tab band from y 20 to 35 must change in more than ten pixels.
		assertTrue (changed (before, after, 0, 20, 240, 36) > 10);
	}

	@Test
	public void wrongCopyrightShowsError9OrGoesToTheEscapePage () throws Exception
	{
		tree = Page.tree ("A1", "<param name=copyright value=mine>");
		assertShowsError ("Error: 9");
		Page.close (tree);
		tree = Page.tree ("A1", "<param name=copyright value=mine><param name=escapepage value=esc.html>");
		assertTrue (Page.out ().matches ("(?s).*showDocument file:\\S*/esc.html _self.*"));
	}

	@Test
	public void aMissingIndexOrADepthJumpLeavesThatTabWithItsError () throws Exception
	{
		// B jumps from depth 1 to depth 3, and tab 1's source file is absent; each tab prints its
		// own error, and tab 1 stays empty.
		tree = Page.tree ("A1 B3", "<param name=tabnumber value=2><param name=tabsource1 value=none.txt>");
		assertEquals (0, tree.getMenuSize (1));
		assertTrue (Page.out ().contains ("Tab 0: error 10,1\n") && Page.out ().contains ("Tab 1: error 4"));
	}

	@Test
	public void backgroundImagesTile () throws Exception
	{
		File png = File.createTempFile ("background", ".png");
		BufferedImage red = new BufferedImage (2, 2, BufferedImage.TYPE_INT_RGB);
		// A 2 by 2 all-red image; the mask drops the alpha byte that getRGB returns.
		for (int i = 0; i < 4; i++) red.setRGB (i / 2, i % 2, 0xff0000);
		ImageIO.write (red, "png", png);
		tree = Page.tree ("A1", "<param name=bgimage1 value=" + png.toURI () + ">");
		assertEquals (1, tree.getMenuSize (0));
		assertEquals (0xff0000, paint ().getRGB (100, 8) & 0xffffff);
	}

	@Test
	public void aFailingBackgroundShowsError20UnlessAnEscapePageIsSet () throws Exception
	{
		// A background that cannot load shows Error: 20, but with escapepage set the rows still
		// load.
		tree = Page.tree ("A1", "<param name=bgimage1 value=none.png>");
		assertShowsError ("Error: 20");
		Page.close (tree);
		tree = Page.tree ("A1", "<param name=bgimage1 value=none.png><param name=escapepage value=esc.html>");
		assertEquals (1, tree.getMenuSize (0));
	}

	@Test
	public void clickingTheTreeAreaOpenAndCloseTrigger () throws Exception
	{
		tree = Page.tree ("Fruit1 Apple2 Veg1 Leek2", "");
		// x = 6 lies left of the text. The click on Fruit opens it, and the later click on Veg at
		// y = 78 opens Veg while Fruit closes. shown asks for four rows where only three are
		// visible.
		Page.click (tree, 6, 50, 0);
		assertEquals ("Fruit Apple Veg", Page.shown (tree, 4));
		Page.click (tree, 6, 78, 0);
		assertEquals ("Fruit Veg Leek", Page.shown (tree, 4));
		tree.closeAll ();
		tree.setEditItem ("fruit", 0);
		tree.open ();
		assertEquals ("Fruit Apple Veg", Page.shown (tree, 4));
		// openAll(1) leaves only the top rows showing here.
		tree.openAll (1);
		assertEquals ("Fruit Veg", Page.shown (tree, 4));
	}

	@Test
	public void lockLevelKeepsBranchesOpenAndOpenAllOpensToALevel () throws Exception
	{
		// locklevel 0 keeps Fruit open against the click and closeAll; openAll(1) also shows Pip.
		tree = Page.tree ("Fruit1 Apple2 Pip3 Veg1", "<param name=locklevel value=0><param name=menuclosetrigger value=100>");
		assertEquals ("Fruit Apple Veg", Page.shown (tree, 4));
		Page.click (tree, 6, 50, 0);
		tree.closeAll ();
		assertEquals ("Fruit Apple Veg", Page.shown (tree, 4));
		tree.openAll (1);
		assertEquals ("Fruit Apple Pip Veg", Page.shown (tree, 4));
	}

	@Test
	public void hoverHighlightsTheRowAndShowsItsComment () throws Exception
	{
		tree = Page.tree ("Fruit1 Veg1", "<param name=tvposition value=1><param name=tvsize value=80>");
		// Hovering away first gives a fixed starting image. Hovering Veg then lights its band from
		// y 57 to 70 and changes the 80-pixel strip from x 160 that tvsize sets.
		Page.mouse (tree, MouseEvent.MOUSE_MOVED, 100, 300, 0);
		BufferedImage before = screen ();
		Page.mouse (tree, MouseEvent.MOUSE_MOVED, 100, 64, 0);
		BufferedImage after = screen ();
		assertTrue (Page.out ().endsWith ("status about Veg\n"));
		assertTrue (changed (before, after, 4, 57, 160, 71) > 20);
		assertTrue (changed (before, after, 160, 20, 240, 300) > 20);
	}

	@Test
	public void scrollArrowsTrackThumbAndPageKeys () throws Exception
	{
		// 100 rows. The bottom arrow at y 290 scrolls 8 rows to Rah, the 8th child, and the top
		// arrow scrolls back. A track click shows Rbz, the 52nd, and the page keys move 8 rows to
		// Rbr and back.
		tree = Page.tree (rows ("", 99), "");
		Page.click (tree, 230, 290, 0);
		assertEquals ("Rah", Page.shown (tree, 1));
		Page.click (tree, 230, 45, 0);
		assertEquals ("Top", Page.shown (tree, 1));
		Page.click (tree, 230, 200, 0);
		assertEquals ("Rbz", Page.shown (tree, 1));
		Page.key (tree, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED, 0);
		assertEquals ("Rbr", Page.shown (tree, 1));
		Page.key (tree, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
		assertEquals ("Rbz", Page.shown (tree, 1));
	}

	@Test
	public void theThumbIsGrabbedWhereItIsDrawnAfterAScrollClick () throws Exception
	{
		tree = Page.tree (rows ("", 99), "");
		// After the arrow click shows Rah, pressing and dragging in place at y 80 leaves Rag, one
		// row up, at the top.
		Page.click (tree, 230, 290, 0);
		Page.mouse (tree, MouseEvent.MOUSE_PRESSED, 234, 80, 0);
		Page.mouse (tree, MouseEvent.MOUSE_DRAGGED, 234, 80, 0);
		assertEquals ("Rag", Page.shown (tree, 1));
	}

	@Test
	public void keysMoveTheSelectionAndOpenBranches () throws Exception
	{
		tree = Page.tree ("Fruit1 Apple2 Veg1 Leek2", "");
		// Home selects Fruit and Down skips its hidden child to Veg. Right opens Veg, so Down
		// reaches Leek. Up and Left close Veg again, and End selects Veg, the last visible row.
		Page.key (tree, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 0);
		Page.key (tree, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
		assertEquals ("TEXT:Veg;ID:veg", tree.getLabel ());
		Page.key (tree, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
		Page.key (tree, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
		assertEquals ("TEXT:Leek;ID:leek", tree.getLabel ());
		Page.key (tree, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
		Page.key (tree, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
		assertEquals ("Fruit Veg", Page.shown (tree, 3));
		Page.key (tree, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, 0);
		assertEquals ("TEXT:Fruit;ID:fruit", tree.getLabel ());
		Page.key (tree, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, 0);
		assertEquals ("TEXT:Veg;ID:veg", tree.getLabel ());
	}

	@Test
	public void theTabKeySwitchesToTheNextTab () throws Exception
	{
		tree = Page.tree ("A1", "<param name=tabnumber value=2>");
		Page.key (tree, KeyEvent.VK_TAB, '\t', 0);
		assertEquals (1, tree.getTab ());
	}

	@Test
	public void theTrialNoticeShowsOnTheFirstEventWhichRunsAfterTheDelay () throws Exception
	{
		tree = Page.tree ("A1", "<param name=tabnumber value=2>");
		long start = System.currentTimeMillis ();
		// invokeLater leaves the test thread free while the press, once dispatched, shows the
		// notice; the release, dispatched through invokeAndWait, waits behind it.
		EventQueue.invokeLater (() -> tree.dispatchEvent (new MouseEvent (tree, MouseEvent.MOUSE_PRESSED, 0, 0, 180, 27, 1, false, 1)));
		Thread.sleep (1500);
		BufferedImage notice = new Robot ().createScreenCapture (new Rectangle (tree.getLocationOnScreen (), tree.getSize ()));
		Page.mouse (tree, MouseEvent.MOUSE_RELEASED, 180, 27, 0);
		// The release must come at least 3900 ms after the press, the tab still switches, and the
		// captured notice is over 90 percent white but not all white.
		assertTrue (System.currentTimeMillis () - start >= 3900);
		assertEquals (1, tree.getTab ());
		int white = 0;
		for (int y = 0; y < 320; y++) for (int x = 0; x < 240; x++) if (notice.getRGB (x, y) == 0xffffffff) white++;
		assertTrue (white > 240 * 320 * 9 / 10 && white < 240 * 320);
		start = System.currentTimeMillis ();
		// A second click gets no notice and switches within a second.
		Page.click (tree, 60, 27, 0);
		assertEquals (0, tree.getTab ());
		assertTrue (System.currentTimeMillis () - start < 1000);
	}
}
