import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.zip.ZipInputStream;

import netscape.javascript.JSObject;

// The main applet
public final class itpxqtrial extends Applet implements Runnable
{
	/**
	 * Chooses where a click runs the row's actions in mouseUp: 2 anywhere on the row, 1 on the
	 * text or on the checkbox/icon area, 0 only on the text.
	 */
	private int actionHotspot;
	/**
	 * Per display tab, the item last selected or toggled, -1 when none; setSelection uses it to
	 * demote the previous selection.
	 */
	private int[] lastClicked;
	/**
	 * Tab shown on screen and the slot most row methods act on; loadSubIndex, checkTrial and
	 * doSearch switch it so the shared loaders write into another slot.
	 */
	private int currentTab;
	/**
	 * A click on the scroll track: 0 jumps to the clicked position, 1 steps by scrollNodes rows, 2
	 * steps by a page (see scrollTo).
	 */
	private int scrollClickMode;
	/**
	 * Image files tiled behind boxes: the first fills boxes of colour index other than 5 and 6,
	 * the second those of 5 and 6 (see drawBox).
	 */
	private String topImageName;
	private String bottomImageName;
	/**
	 * Draws a 4-pixel frame around the tree area and tab bar, and also widens the last tab and
	 * shifts tab labels by 4 pixels.
	 */
	private boolean padded;
	/**
	 * Per row: whether it shows a checkbox, set from a CHECKBOX token or the checkboxes parameter
	 * in applyRows.
	 */
	private boolean[][] checkable;
	/**
	 * Per row: the action string, whose delimiter-separated tokens runActions executes in order.
	 */
	private String[][] actions;
	private boolean[][] enabled;
	/**
	 * Per row: marks the last direct child of a parent, so layoutRows draws a corner instead of a
	 * tee and ends the vertical line there.
	 */
	private boolean[][] lastInGroup;
	/**
	 * Per row: number of wrapped text lines, at least 1; each line is lineHeight pixels high.
	 */
	private byte[][] lineCount;
	/**
	 * Per row: for checkboxes 0 unchecked, 1 checked, 2 partly checked; rows without a checkbox
	 * use 1 for the current selection and 2 for earlier selections (see setSelection), and drawRow
	 * picks colours by this value.
	 */
	private int[][] check;
	/**
	 * Per row: zero-based depth; applyRows stores the one-based depth read from the source minus
	 * one.
	 */
	private byte[][] depth;
	/**
	 * Per row: the label, a delimiter-separated list of tokens such as TEXT:, ICON:, IMG1:, ID:,
	 * GROUP:, HIDDEN or CHECKBOX, read through matchParam.
	 */
	private String[][] labels;
	private boolean[][] open;
	/**
	 * Per row: whether the row counts as part of the editable tree; rows loaded into the staging
	 * slot get false unless extendEdit is set, and compactTab removes rows holding false.
	 */
	private boolean[][] editMode;
	/**
	 * Per row: comment shown in the status bar or side panel; a value starting "tv:" names an
	 * image for the side panel. applyRows stores " " for an empty one.
	 */
	private String[][] comments;
	/**
	 * Per row: style index into textColors, clamped to styleCount - 1; 0 is the parent default and
	 * 2 the leaf default.
	 */
	private byte[][] iconIndex;
	/**
	 * Per row: for parents, the number of following rows deeper than it (its whole subtree), used
	 * to skip closed branches; applyRows sets 1 for leaves.
	 */
	private short[][] childSpan;
	private boolean[][] hasChildren;
	/**
	 * Per row: false for rows with a HIDDEN token; hidden rows take no lines, and search skips
	 * them together with their subtree.
	 */
	private boolean[][] visible;
	/**
	 * Per row: the pixel width available for wrapped text, the content width less 20 and the
	 * indent.
	 */
	private int[][] textWidth;
	/**
	 * Back buffer that update allocates for every paint.
	 */
	private Image offscreen;
	/**
	 * Height of the bottom button bar, 20 when the buttons parameter is 1 and 0 otherwise; footerY
	 * below is its top edge in applet coordinates.
	 */
	private int footerHeight;
	private int footerY;
	private URL codeBase;
	/**
	 * Whether rows with a checkbox also draw their icon after it.
	 */
	private boolean checkIcons;
	/**
	 * Name of a page function called with the dragged and target item indexes; the drop goes ahead
	 * only if it returns "OK".
	 */
	private String dragScript;
	/**
	 * Rows cut or copied by rebuildRows as label, one-based depth, icon, action, comment;
	 * clipboardCount says how many are valid.
	 */
	private String[][] clipboardRows;
	private int clipboardCount;
	/**
	 * Scratch output of matchParam: [0] the value and [1] the comma target or the given default.
	 * Every matchParam or hasParam call overwrites it, so callers read it right after the call.
	 */
	private String[] parsedParams;
	/**
	 * Twelve frame and control colours, overridable as menu0colour to menu11colour; index 5 also
	 * serves as the "no fill" marker in drawRow.
	 */
	private Color[] palette;
	private String copyright;
	/**
	 * Clickable areas in applet coordinates: 0 side panel text, 1 and 2 footer buttons, 3 and 4
	 * search buttons, 5 + t tab t. hitTest reports index + 1, so tab t is hit code t + 6.
	 */
	private Rectangle[] hitRects;
	/**
	 * Null when no custom cursor is used; every call on it is guarded.
	 */
	private icurs cursor;
	/**
	 * Highest entry parameter index read when rows come from applet parameters.
	 */
	private int maxEntries;
	private URL documentBase;
	/**
	 * Characters separating tokens in labels and actions, ";" by default.
	 */
	private String delimiters;
	private boolean dndEditor;
	/**
	 * Item pressed in mouseDown for drag and drop, -1 otherwise; mouseUp and mouseExit reset it.
	 */
	private int dragItem;
	/**
	 * Distance from the top of the thumb to where it was pressed, or -1 when the thumb is not
	 * being dragged.
	 */
	private int scrollDragOffset;
	private Dimension appletSize;
	/**
	 * The item and tab the public edit methods act on, which may differ from what is shown;
	 * selectedItem is -1 when nothing is selected.
	 */
	private int selectedItem;
	private int selectedTab;
	/**
	 * Charset name used to decode raw quoted files (source types 3 and 4); null decodes with the
	 * platform default.
	 */
	private String textFontEncoding;
	/**
	 * What the arrow buttons do: 0 move scrollJump percent, 1 move scrollJump pixels, 2 move
	 * scrollNodes rows, 3 move a page (see scrollTo).
	 */
	private int scrollEndMode;
	/**
	 * Number of visible rows drawn by the last layoutRows.
	 */
	private int[] visibleItemCount;
	/**
	 * Per visible position, the full-width rectangle of that row in tab image coordinates, used by
	 * hitTest.
	 */
	private Rectangle[][] rowHitRects;
	/**
	 * Page to go to on a fatal load error. When null, malformed input is an error; when set, the
	 * parsers replace bad values and carry on.
	 */
	private URL escapeUrl;
	/**
	 * Font metrics matching fonts below, by the same index.
	 */
	private FontMetrics[] metrics;
	private int[] focusItem;
	private boolean scrollToFocus;
	/**
	 * Fonts by role: 0 row text, 1 tab labels, 2 buttons and the top bar, 3 side panel comments, 4
	 * the search field.
	 */
	private ToolkitFont[] fonts;
	private Graphics offscreenGraphics;
	/**
	 * contentGraphics and contentClipGraphics both draw into contentImage; this one is clipped to
	 * the row area left of the scroll bar.
	 */
	private Graphics contentClipGraphics;
	private Graphics contentGraphics;
	private Graphics rowGraphics;
	/**
	 * When set, style-2 boxes get a diagonal colour gradient (see drawBox).
	 */
	private boolean gradients;
	/**
	 * False while rows are being rebuilt; the mouse handlers ignore row clicks until it is true
	 * again.
	 */
	private boolean ready;
	/**
	 * Per tab: pixel height of all rows, at least the tree height, and below it the height of the
	 * rows not hidden in closed branches; both include 10 pixels of padding.
	 */
	private int[] fullHeights;
	private int[] totalHeights;
	private Image bgImage;
	/**
	 * Whether expand and collapse markers are drawn beside parents below the root level.
	 */
	private boolean showExpandIcons;
	/**
	 * User images from parameters icon0 to icon49: [i][0] normal and [i][1] highlighted; rows and
	 * tabs both index into it.
	 */
	private Image[][] rowIcons;
	private boolean showRowIcons;
	private int iconOffsetX;
	private int iconOffsetY;
	/**
	 * Back buffer for the tree area, used when scrolling.
	 */
	private Image contentImage;
	/**
	 * Scratch image holding one row for highlightRow.
	 */
	private Image rowImage;
	/**
	 * [1] the static frame (top bar, tab wrapper, side panel), [2] the scroll track with both
	 * arrow buttons, [3] the thumb.
	 */
	private Image[] scrollImages;
	private int imgOffsetX;
	private int imgOffsetY;
	/**
	 * Caps how many bytes of a quoted token file are read.
	 */
	private int maxBytes;
	/**
	 * Size of every per-row array, so no tab can hold more rows than this.
	 */
	private int maxRows;
	private boolean initialized;
	/**
	 * Per slot, the row whose action holds ONLOAD, run once when the tab is first shown; -1 for
	 * none.
	 */
	private int[] onLoadIndex;
	private Image bgImage2;
	private int spareValue;
	/**
	 * Per tab, all visible rows drawn once by layoutRows; paint copies it shifted up by scrollY.
	 */
	private Image[] tabImages;
	private boolean keyEditor;
	/**
	 * Popup labels; handleEvent dispatches on these texts, so a renamed entry needs the matching
	 * change there.
	 */
	private String[] menuOptions;
	private long lastNagTime;
	/**
	 * Derived from nodeLogic: parents take an all, none or some state from their children
	 * (nodeLogic 0 or 1).
	 */
	private boolean parentLogic;
	private String[] trialLines;
	/**
	 * Row index where parsing stopped, shown after the error code; -1 when unset.
	 */
	private int errorDetail;
	private int indentWidth;
	private int lineHeight;
	/**
	 * Rows at this zero-based depth or above stay open; -1 keeps none open.
	 */
	private int lockLevel;
	private Thread thread;
	/**
	 * Visible line count above which opening a branch first closes the others, and at or above
	 * which a tab starts collapsed.
	 */
	private int closeTrigger;
	/**
	 * Lets rows loaded as a sub index stay editable.
	 */
	private boolean extendEdit;
	/**
	 * Per slot, the file name or entry-parameter prefix its rows are read from.
	 */
	private String[] tabSources;
	/**
	 * Per slot, the number of rows in use; per-row loops stop here.
	 */
	private int[] tabSizes;
	private boolean[] tabFlags;
	/**
	 * Per tab, the visible position drawn highlighted, -1 for none.
	 */
	private int[] hoverRow;
	/**
	 * One-based depth up to which parents start open; 0 leaves all closed.
	 */
	private int startLevel;
	/**
	 * Derived from nodeLogic: checking a parent sets its checkable descendants too (nodeLogic 0 or
	 * 2).
	 */
	private boolean comboCheck;
	/**
	 * 0 applies both comboCheck and parentLogic, 1 parents only, 2 children only, 3 neither, 4
	 * allows checks at one depth only.
	 */
	private int nodeLogic;
	private int tabCount;
	/**
	 * Hit code seen by the previous mouseMove, so controls are redrawn only when it changes.
	 */
	private int lastHit;
	/**
	 * Tree area without the scroll bar, in applet coordinates.
	 */
	private Rectangle contentRect;
	/**
	 * Parameter names by index for paramString and paramInt. Slot 19 is scratch: code stores a
	 * composed name there, such as "icon" + i, right before reading it.
	 */
	private String[] paramNames;
	private boolean popupEditor;
	private PopupMenu editPopup;
	private PopupMenu treePopup;
	private String productName = "iTree Pro-XQ Powertree (Single)";
	/**
	 * 0 loaded, 1 error, 2 loading with no escape page, 3 loading; paint decides what to show from
	 * it.
	 */
	private int state;
	/**
	 * Thumb position in applet coordinates, rebuilt by drawScrollBar and moved directly while
	 * dragging.
	 */
	private Rectangle thumbRect;
	private int errorCode;
	/**
	 * The what argument of getSelections used by the submit button: 0 ids, 1 texts, any other
	 * value indexes.
	 */
	private int pushMode;
	/**
	 * Area holding the rows and scroll bar; sideRect below holds the side panel.
	 */
	private Rectangle treeRect;
	private Rectangle spareRect1;
	private Rectangle spareRect2;
	private Rectangle sideRect;
	/**
	 * Row count and rows saved before the last edit, restored by undo and by a failed edit.
	 */
	private int undoCount;
	private String[][] undoRows;
	private String searchText;
	/**
	 * Per tab, the thumb height in pixels.
	 */
	private int[] thumbSizes;
	/**
	 * Step size for the arrow buttons in percent or pixels, by scrollEndMode; scrollNodes below is
	 * the step in rows.
	 */
	private int scrollJump;
	private int scrollNodes;
	private Rectangle scrollRect;
	/**
	 * True while the current tab is taller than the visible area.
	 */
	private boolean scrollable;
	private int scrollFactor;
	private int scrollBarWidth;
	private boolean showSearchField;
	/**
	 * 1 shows only the NEXT button, 2 only the LIST button, 3 both, 0 neither.
	 */
	private int searchButtons;
	/**
	 * Match rule passed to search: 0 text contains, 1 label contains, 2 id equals.
	 */
	private int searchFieldMode;
	private String searchFrame;
	/**
	 * Tab that receives search result lists or drilled searches; -1 uses the current tab.
	 */
	private int searchTab;
	private int spareValue2;
	/**
	 * 0 searches the current tab, 1 all tabs in turn, 2 drills searchUrl plus the text, 3 opens
	 * searchUrl plus the text as a page.
	 */
	private int searchType;
	private String searchUrl;
	private Color spareColor;
	/**
	 * The expanded argument of getSelections used by the submit button.
	 */
	private int setLogic;
	/**
	 * 1 lets a click on the checkbox/icon area toggle a branch, 2 any click on a row.
	 */
	private int slideHotspot;
	/**
	 * Row of the last match, after which search resumes; searchTabIndex below is the tab reached
	 * by the all-tabs search.
	 */
	private int searchIndex;
	private int searchTabIndex;
	/**
	 * Per slot, the row labelled SELECT, selected once when the tab is first shown; -1 for none.
	 */
	private int[] selectIndex;
	private int tabStart;
	private int styleCount;
	/**
	 * Ten pairs: [i][0] the text that replaces the prefix [i][1], which is "sub" + i + ":".
	 */
	private String[][] subPrefixes;
	/**
	 * Built images: 0 to 5 tree line pieces, 6 and 7 collapsed and expanded markers, 8 and 9
	 * closed and open folder, 10 document, 11 empty checkbox.
	 */
	private Image[] icons;
	/**
	 * 0 centres tab labels, 1 aligns them left.
	 */
	private int tabAlign;
	private boolean tabsVisible;
	private boolean tabBorder;
	/**
	 * Tab colours: 0 to 3 label text for normal, hover, selected and selected hover; 4 selected
	 * fill; 5 selected hover fill; 6 and 7 selected bevel; 8 selected gradient end.
	 */
	private Color[] tabColors;
	/**
	 * Per slot, how loadEntries reads rows: 1 and 2 quoted tokens (2 zipped), 3 and 4 raw quoted
	 * text (4 zipped), other values applet parameters.
	 */
	private int[] sourceTypes;
	private int tabBarHeight;
	private int[] tabIcons;
	private int tabIconOffsetX;
	private int tabIconOffsetY;
	private String[] tabNames;
	/**
	 * Tabs per tab row, adjusted in loadImages to add up to tabCount.
	 */
	private int[] tabRowLengths;
	private int tabRows;
	private int tabTextOffsetX;
	private int tabTextOffsetY;
	/**
	 * Relative tab widths from the parameters; layoutTabs rescales them to pixels.
	 */
	private int[] tabWidths;
	/**
	 * Row colours per style and slot: 0 text, 1 hover text, 2 underline, 3 hover underline, 4
	 * background, 5 hover background; check state 1 adds 8, state 2 adds 14, and the checkbox tick
	 * uses 6 or 7.
	 */
	private Color[][] textColors;
	/**
	 * Texts text0 to text14: 1 and 2 label the footer buttons, 3 and 10 the search buttons, 4 the
	 * top bar, 7 the no-match alert, 11 to 13 the result summary and 14 the result headings.
	 */
	private String[] uiTexts;
	/**
	 * Per row, the pixel width of its widest wrapped line; drawRow sizes the background box by it.
	 */
	private int[][] textPixelWidth;
	private int textOffsetX;
	private int textOffsetY;
	private TextField searchField;
	private boolean topBarOn;
	private int topBarHeight;
	/**
	 * Height of the top bar when it is shown, 0 otherwise; the tab bar starts at this y.
	 */
	private int topOffset;
	/**
	 * Colours of built icons: 0 folder, 1 and 2 document marks, 3 tree lines and markers;
	 * overridable as iconcol1 to iconcol5.
	 */
	private Color[] iconColors;
	private boolean structureLoaded;
	/**
	 * Per visible position, the text area of that row in tab image coordinates; select and
	 * scrolling read its y.
	 */
	private Rectangle[][] rowRects;
	/**
	 * Per visible position, the row index shown there; unused positions hold 0.
	 */
	private int[][] rowToItem;
	private boolean tvBorder;
	private int tvMargin;
	/**
	 * Side panel: tvPosition 0 none, 1 right, 2 left, 3 bottom; tvSize is its width or height and
	 * tvMargin its inner margin.
	 */
	private int tvPosition;
	private int tvSize;
	/**
	 * Per tab, the line index of the last visible row plus one, as set by layoutRows; it equals
	 * the visible row count when every row is one line.
	 */
	private int[] visibleRowCount;
	/**
	 * Per tab scroll state: scrollPercent from 0 to 100 and scrollY the pixel offset into the tab
	 * image, kept in step with each other.
	 */
	private double[] scrollPercent;
	private int[] scrollOffsets;
	private int[] scrollY;

	// Load a sub index below the given node, keeping a backup copy to fall back on
	private void loadSubIndex (int node, String url)
	{
		// Makes the mouse handlers ignore the tree until the merge is done.
		ready = false;
		// Rows merged from an earlier sub index hold editMode false, so compactTab drops them
		// first and returns where item ended up.
		int item = compactTab (node);
		// Backs up the current tab into spare slot tabCount; mergeTab reads the old rows from
		// there and the failure path restores from it.
		copyTabRows (tabCount, currentTab);
		int activeTab = currentTab;
		int oldScrollY = scrollY[currentTab];
		double oldPercent = scrollPercent[currentTab];
		boolean ok = true;
		// Loaded rows go one level below the node: a node at depth 1 gives base 2, so a loaded
		// top-level row ends at depth 2.
		int base = depth[currentTab][item] + 1;
		try
		{
			// Loading runs in slot tabCount + 1 with the node tab's source type; loadEntries,
			// splitRows and applyRows all work on currentTab, so switching it routes their output
			// there.
			sourceTypes[tabCount + 1] = sourceTypes[currentTab];
			currentTab = tabCount + 1;
			tabSources[currentTab] = url;
			applyRows (splitRows (loadEntries (), false));
			// applyRows stored zero-based depths starting at 0; adding base moves the whole sub
			// index under the node.
			for (int i = 0; i < tabSizes[currentTab]; i++)
			{
				depth[currentTab][i] += base;
			}
			currentTab = activeTab;
			// The merged tab must fit in maxRows, or the backup is restored below.
			if (tabSizes[activeTab] + tabSizes[tabCount + 1] <= maxRows) ok = mergeTab (item);
			else ok = false;
			// The node becomes an open parent, and the leaf style 2 changes to the parent style 0.
			hasChildren[currentTab][item] = true;
			open[currentTab][item] = true;
			if (iconIndex[currentTab][item] == 2) iconIndex[currentTab][item] = 0;

			// Recalculate branch sizes
			for (int i = 0; i < tabSizes[currentTab]; i++)
			{
				// childSpan is the number of following rows deeper than row i: depths 0,1,2,1,0
				// give row 0 a span of 3 and row 1 a span of 1.
				byte parentLevel = depth[currentTab][i];
				int nextItem;
				for (nextItem = i + 1; nextItem < tabSizes[currentTab]; nextItem++)
				{
					try
					{
						if (depth[currentTab][nextItem] <= parentLevel) break;
					}
					catch (Exception e) {}
				}
				childSpan[currentTab][i] = (short) (nextItem - i - 1);
			}
			layoutAll ();
		}
		catch (Throwable e) { ok = false; }

		// On any failure, including running out of memory, the tab is rebuilt from the backup in
		// slot tabCount.
		if (!ok)
		{
			try
			{
				System.gc ();
				currentTab = activeTab;
				copyTabRows (currentTab, tabCount);
				layoutAll ();
			}
			catch (Exception e) {}
		}

		// Rows moved, so the per-position rectangles are replaced; layoutRows reshapes existing
		// Rectangles and needs one for every row.
		for (int i = 0; i < tabSizes[currentTab]; i++)
		{
			rowRects[currentTab][i] = new Rectangle (0, 0, 0, 0);
			rowHitRects[currentTab][i] = new Rectangle (0, 0, 0, 0);
		}
		// A large tree, or one showing over 100 lines, collapses to the path leading to the opened
		// node.
		if (tabSizes[currentTab] > 1000) { updateOpenState (item); layoutRows (true); }
		else if (layoutRows (true) && visibleRowCount[currentTab] > 100) { updateOpenState (item); layoutRows (true); }

		// Keeps the previous scroll position, but never below the row of item, so the opened node
		// stays in view. rowRects is indexed by visible row.
		scrollY[currentTab] = Math.min (oldScrollY, rowRects[currentTab][visibleRow (currentTab, item)].y);
		scrollPercent[currentTab] = oldPercent;
		refreshMetrics ();
		repaint ();
		ready = true;
		System.gc ();
	}

	/**
	 * Joins the first index rows of data1 with the first rows2 rows of data2 into a new maxRows
	 * array. Only row references are copied, so the result shares its inner arrays with both
	 * inputs. Returns null when the joined rows would not fit.
	 */
	private String[][] concatRows (String[][] data1, String[][] data2, int index, int rows2)
	{
		String[][] returnString = new String[maxRows][4];
		if (index + rows2 > maxRows) return null;
		System.arraycopy (data1, 0, returnString, 0, index);
		System.arraycopy (data2, 0, returnString, index, rows2);
		return returnString;
	}

	/**
	 * Loads the index named by str under the selected item; copyAll first leaves the whole tab on
	 * the clipboard.
	 */
	public void addFile (String str)
	{
		copyAll ();
		if (hasSel ())
		{
			loadSubIndex (selectedItem, str);
		}
	}

	/**
	 * row is "label|depth|icon|action|comment", with missing parts "". Its depth is replaced by
	 * "0" because paste recomputes depth relative to the target. mode is passed to paste: -1
	 * above, 0 as submenu, 1 below.
	 */
	public boolean addItem (String row, int mode)
	{
		StringTokenizer tokens = new StringTokenizer (row, "|");
		String[] parts = new String[5];
		int count = 0;
		// All five parts start as "" so fields missing from row stay empty rather than null.
		do
		{
			parts[count] = "";
		} while (++count < 5);
		count = 0;
		// nextToken throws once the tokens run out, which is caught and leaves the rest empty;
		// StringTokenizer skips empty fields, so "a||c" yields two tokens and c lands in the depth
		// slot.
		do
		{
			try { parts[count] = tokens.nextToken (); } catch (Exception e) {}
		} while (++count < 5);

		// A one-row clipboard replaces the previous one, so paste inserts just this row.
		clipboardRows = new String[1][5];
		clipboardCount = 1;
		clipboardRows[0][0] = parts[0];
		clipboardRows[0][1] = "0";
		clipboardRows[0][2] = parts[2];
		clipboardRows[0][3] = parts[3];
		clipboardRows[0][4] = parts[4];
		return paste (mode);
	}

	// Split large branches into chapters of a fixed size
	private String[][] splitRows (String[][] strings, boolean strict)
	{
		// A parent with more than chopTrigger direct children (default 50) gets them grouped under
		// heading rows of chopSize children each (default 10); chopNode supplies the extra label,
		// icon, action and comment text for those headings.
		int chopTrigger = paramInt (87, 1000, 10, 50, 10);
		int chopSize = paramInt (88, 50, 5, 10, 10);
		String[] chopNode = loadStrings (91);
		try
		{
			// Rows are visited from last to first, so headings inserted below row i never shift
			// rows still to be visited.
			for (int i = tabSizes[currentTab] - 1; i >= 0; i--)
			{
				boolean scannedAllChildren = false;
				int thisItem = i;
				int countCurrent = 0;
				// level is the one-based depth of i's direct children.
				int level = Integer.parseInt (strings[i][1]) + 1;
				// Scans i's subtree and counts its direct children; the scan ends at the first row
				// not deeper than i, or at a row past the end whose depth does not parse.
				while (!scannedAllChildren && thisItem < tabSizes[currentTab])
				{
					thisItem++;
					try
					{
						if (level == Integer.parseInt (strings[thisItem][1])) countCurrent++;
						if (level > Integer.parseInt (strings[thisItem][1])) scannedAllChildren = true;
					}
					catch (Exception e) { scannedAllChildren = true; }
				}
				// endChild is the last row of i's subtree.
				int endChild = thisItem - 1;

				if (countCurrent > chopTrigger)
				{
					// The parent's TEXT value becomes the prefix of each heading label.
					String text = "";
					StringTokenizer tokens = new StringTokenizer (strings[i][0], delimiters);
					while (tokens.hasMoreTokens ())
					{
						if (matchParam (tokens.nextToken ().trim (), "text", null)) text = parsedParams[0];
					}

					// Move all following children one level down
					boolean done = false;
					for (int sibling = i + 1; sibling < tabSizes[currentTab] && !done; sibling++)
					{
						if (level > Integer.parseInt (strings[sibling][1])) done = true;
						else
						{
							int sublevel = Integer.parseInt (strings[sibling][1]);
							strings[sibling][1] = "" + (sublevel + 1);
						}
					}

					// With chopSize 10: 53 children give 6 chapters and leftover 3; since 3 is
					// under 8 it joins a full chapter, leaving 5 chapters, one of 13. With 58
					// children the leftover is 8, so 6 chapters remain, one of 8.
					int chapters = (int) Math.ceil ((double) countCurrent / chopSize);
					int leftover = countCurrent - chapters * chopSize;
					if (leftover != 0) leftover += chopSize;
					if (leftover != 0 && leftover < 8) chapters--;

					// Rows after the subtree move down by chapters places to make room for the
					// headings.
					for (int y = tabSizes[currentTab] - 1; y > endChild; y--)
					{
						int n = 0;
						do { strings[y + chapters][n] = strings[y][n]; } while (++n < 5);
					}
					// Chapters are filled from the bottom up: rows are copied down from endChild
					// while counting direct children, now one level deeper, so a chapter's first
					// row is a direct child and its subtree stays with it.
					int insertPointer = endChild + chapters;
					for (int y = 0; y < chapters; y++)
					{
						int chapterEnd = endChild;
						int remaining = chopSize;
						// The first chapter built, the one at the end of the list, takes a
						// folded leftover on top, or else holds just the leftover.
						if (leftover != 0 && y == 0) remaining = leftover < 8 ? remaining + leftover : leftover;

						for (; remaining > 0 && endChild > i && endChild > 0 && insertPointer > 0; insertPointer--, endChild--)
						{
							int n = 0;
							do { strings[insertPointer][n] = strings[endChild][n]; } while (++n < 5);
							// Do not count children of children
							if (level + 1 == Integer.parseInt (strings[endChild][1])) remaining--;
						}
						tabSizes[currentTab]++;
						// The range counts row offsets from the parent, grandchildren included:
						// with 53 leaf children the bottom chapter of 13 rows is labelled [41 -
						// 53].
						strings[insertPointer][0] = "TEXT:" + text + " [" + (endChild - i + 1) + " - " + (chapterEnd - i) + "];NOSEARCH;" + chopNode[0];
						// Headings take the children's old depth, so the children sit one level
						// below them.
						strings[insertPointer][1] = "" + level;
						strings[insertPointer][2] = chopNode[1];
						strings[insertPointer][3] = chopNode[2];
						strings[insertPointer][4] = chopNode[3];
						insertPointer--;
					}
				}
			}
		}
		catch (Exception e) {}

		// Remove depth attributes that contain letters
		for (int i = 0; i < tabSizes[currentTab]; i++)
		{
			try
			{
				Integer.parseInt (strings[i][1]);
			}
			catch (NumberFormatException e) { strings[i][1] = "1"; }
		}

		// A depth-"0" sentinel after the last row lets applyRows read row i + 1 for every row and
		// treat the last row as a leaf.
		strings[tabSizes[currentTab]][1] = "0";
		return strings;
	}

	/**
	 * Measures one row of the current tab: the width left for text at its indent, how many lines
	 * its TEXT value wraps to, and the widest of those lines in pixels.
	 */
	private void layoutRow (int row)
	{
		lineCount[currentTab][row] = 1;
		textPixelWidth[currentTab][row] = 0;
		// Example: content width 200, depth 2 and indent 12 leave 200 - 20 - 24 = 156 pixels.
		textWidth[currentTab][row] = contentRect.width - 20 - depth[currentTab][row] * indentWidth;

		int lines = 0;
		String text = null;
		StringTokenizer tokens = new StringTokenizer (labels[currentTab][row], delimiters);
		while (tokens.hasMoreTokens ())
		{
			if (matchParam (tokens.nextToken ().trim (), "text", null)) text = parsedParams[0];
		}

		if (text != null && text.length () > 0)
		{
			String[] texts = wrapText (text, textWidth[currentTab][row], 0);
			boolean found = false;
			int line = 39;
			do
			{
				if (!found && texts[line].length () != 0) { lines = line + 1; found = true; }
			} while (--line > 0);
			byte count = (byte) Math.max (lines, 1);
			lineCount[currentTab][row] = count;
			int max = 0;
			for (int strLine = 0; strLine < count; strLine++)
			{
				max = Math.max (metrics[0].stringWidth (texts[strLine]), max);
			}
			textPixelWidth[currentTab][row] = max;
		}
	}

	// Calculate the width/height of each menu item
	private void layoutAll ()
	{
		for (int i = 0; i < tabSizes[currentTab]; i++)
		{
			layoutRow (i);
		}

		// fullHeights never falls below the tree area height; totalHeights counts only rows not
		// hidden inside closed branches.
		fullHeights[currentTab] = Math.max (totalHeight (true), treeRect.height);
		totalHeights[currentTab] = totalHeight (false);
	}

	// Count the visible lines in front of the given item
	private int linesBefore (int maxItem)
	{
		// Sums the line counts of the visible rows before maxItem.
		int total = 0;
		for (int row = 0; row < maxItem; row++)
		{
			if (visible[currentTab][row]) total += lineCount[currentTab][row];
			// A closed parent's span is added to the index, skipping its subtree: a closed row 3
			// with span 4 continues at row 8.
			if (hasChildren[currentTab][row] && !open[currentTab][row]) row += childSpan[currentTab][row];
		}
		return total;
	}

	// Toggle a checkbox and update groups, children and parents
	private void toggleCheck (int item, int tab)
	{
		// Rows without a checkbox are ignored; their selection marks come from setSelection.
		if (!checkable[tab][item]) return;

		int checkStatus = check[tab][item];
		lastClicked[tab] = item;
		selectedItem = item;
		// Any state other than 1, including the partial state 2, becomes 1, and 1 becomes 0.
		check[tab][item] = checkStatus != 1 ? 1 : 0;

		// Uncheck all others in the same group
		if (checkStatus == 0)
		{
			// Only when the row became checked: other rows whose label contains "group=" or
			// "group:" followed by this group name are cleared, compared in lower case.
			String group = "";
			StringTokenizer tokens = new StringTokenizer (labels[tab][item], delimiters);
			while (tokens.hasMoreTokens ())
			{
				if (matchParam (tokens.nextToken ().trim (), "group", null)) group = parsedParams[0].toLowerCase ();
			}

			if (group != "")
			{
				for (int i = 0; i < tabSizes[currentTab]; i++)
				{
					if (i != item && (labels[tab][i].toLowerCase ().indexOf ("group=" + group) != -1 || labels[tab][i].toLowerCase ().indexOf ("group:" + group) != -1)) check[tab][i] = 0;
				}
			}
		}

		// comboCheck copies the new state down the following rows that are deeper and checkable;
		// the first row that is not both ends the copy, and running past the array end is caught.
		if (comboCheck && hasChildren[tab][item])
		{
			boolean done = false;
			byte itemDepth = depth[tab][item];
			int newState = check[tab][item];
			int child = item + 1;
			try
			{
				while (!done)
				{
					if (depth[tab][child] > itemDepth && checkable[tab][child]) check[tab][child] = newState;
					else done = true;
					child++;
				}
			}
			catch (Exception e) {}
		}

		// Walking up, each earlier parent shallower than selectedLevel is the next ancestor;
		// depths grow by at most one per row, so decrementing selectedLevel tracks that ancestor's
		// depth.
		int selectedLevel = depth[tab][item];
		if (parentLogic)
		{
			try
			{
				// Check up parents: 0 = none, 1 = all and 2 = some children checked
				for (int parent = item - 1; parent >= 0; parent--)
				{
					if (hasChildren[tab][parent] && depth[tab][parent] < selectedLevel)
					{
						selectedLevel--;
						int checked = 0;
						int descendants = 0;
						boolean done = false;
						int parentLevel = selectedLevel;
						int row = parent + 1;
						// Counts every deeper row below the ancestor and those in state 1: 3 of 5
						// gives state 2, 5 of 5 gives 1, none gives 0.
						while (!done)
						{
							if (depth[tab][row] > parentLevel)
							{
								if (check[tab][row] == 1) checked++;
								descendants++;
							}
							else done = true;
							row++;
						}
						int parentState;
						if (checked == descendants) parentState = 1;
						else if (checked == 0) parentState = 0;
						else parentState = 2;
						if (checkable[tab][parent]) check[tab][parent] = parentState;
					}
				}
			}
			catch (Exception e) {}
		}

		// Radio mode: only one level may be checked
		if (nodeLogic == 4)
		{
			// selectedLevel is still the toggled row's depth here, because parentLogic is off when
			// nodeLogic is 4.
			for (int i = 0; i < tabSizes[tab]; i++)
			{
				if (depth[tab][i] != selectedLevel && checkable[tab][i]) check[tab][i] = 0;
			}
		}
	}

	/**
	 * Sets the selected row's checkbox through activateRow, which toggles after the value is
	 * forced: val -1 forces 1 and the toggle clears it, val 1 forces 0 and the toggle sets it, any
	 * other val just toggles. Group, child and parent rules apply as for a click.
	 */
	public void check (int val)
	{
		if (!checkable[selectedTab][selectedItem]) return;

		if (val == -1) check[selectedTab][selectedItem] = 1;
		if (val == 1) check[selectedTab][selectedItem] = 0;

		activateRow (0, 0);
	}

	/**
	 * Checks every checkbox row of the current tab when val is 1 and clears them otherwise,
	 * without group or parent rules, then redraws.
	 */
	public void checkAll (int val)
	{
		int select = val == 1 ? 1 : 0;
		for (int i = 0; i < tabSizes[currentTab]; i++)
		{
			if (checkable[currentTab][i]) check[currentTab][i] = select;
		}

		layoutRows (false);
		repaint ();
	}

	/**
	 * Returns whether selectedTab and selectedItem name an existing row, alerting the page when
	 * they do not; most public edit methods call it first.
	 */
	private boolean hasSel ()
	{
		if (selectedTab >= 0 && selectedTab < tabCount)
		{
			if (selectedItem >= 0 && selectedItem < tabSizes[selectedTab]) return true;
			runScript ("alert('Operation failed: no valid menu item has been selected for editing.');");
			return false;
		}
		runScript ("alert('Operation failed: no valid tab has been selected for editing.');");
		return false;
	}

	// Toggle a checkbox and report it to the page
	private void activateRow (int item, int toggle)
	{
		int tab;
		// toggle 10 marks a click on an item of the shown tab; any other value toggles the
		// selected item instead and reports nothing.
		if (toggle == 10) tab = currentTab;
		else { tab = selectedTab; item = selectedItem; }
		if (!checkable[tab][item]) return;

		try
		{
			if (item >= 0 && item < tabSizes[tab]) toggleCheck (item, tab);

			layoutRows (false);
			repaint ();

			if (toggle != 10) return;
			String script = paramString (61, null);
			if (script == null) return;
			// The onCheck parameter loses its last character and gets three quoted arguments:
			// "f()" becomes f("0","3","1"); for tab 0, item 3, new state 1.
			runScript (script.substring (0, script.length () - 1) + "\"" + tab + "\",\"" + item + "\",\"" + check[tab][item] + "\");");
		}
		catch (Exception e) {}
	}

	/**
	 * Alerts the page and returns false for a tab outside 0 to tabCount - 1.
	 */
	private boolean validTab (int tab)
	{
		if (tab >= 0 && tab < tabCount) return true;
		runScript ("alert('Operation failed: requested tab was invalid.');");
		return false;
	}

	// Run all of the actions of a menu item
	private void runActions (int item)
	{
		// Disabled rows do nothing.
		if (!enabled[currentTab][item]) return;

		setSelection (item, currentTab);
		// The clicked row's tab, label and action, kept for the reports after SWITCH or DRILL
		// change currentTab or replace its rows.
		int tab = currentTab;
		String label = labels[tab][item];
		String action = actions[tab][item];
		// A TIMER value in milliseconds delays every later token of the same action.
		int sleep = 0;
		StringTokenizer tokens = new StringTokenizer (action, delimiters);

		while (tokens.hasMoreTokens ())
		{
			String token = tokens.nextToken ().trim ();
			int finish = token.length ();
			if (sleep > 0)
			{
				try { Thread.sleep (sleep); } catch (Exception e) {}
			}

			try
			{
				if (matchParam (token, "timer", null)) sleep = Integer.parseInt (parsedParams[0]);

				if (matchParam (token, "audio", null)) play (documentBase, parsedParams[0]);

				// Replace configured prefixes
				if (token.toLowerCase ().startsWith ("sub"))
				{
					// A token beginning "sub<n>:" for n from 0 to 9 gets that prefix replaced by
					// parameter sub<n>, "LINK:" by default; 5 is the length of such a prefix.
					// Example: "sub2:page.htm" becomes "LINK:page.htm" and then runs as a link.
					int i = 0;
					do
					{
						if (token.toLowerCase ().startsWith (subPrefixes[i][1]))
						{
							token = subPrefixes[i][0] + token.substring (5, finish);
							finish = token.length ();
						}
					} while (++i < 10);
				}

				// LINK on a parent fires only once it is open; mouseUp toggles the branch before
				// running actions, so the click that opens a parent also follows its link. The
				// target after a comma defaults to _top.
				if (matchParam (token, "link", "_top") && (!hasChildren[currentTab][item] || open[currentTab][item]))
				{
					getAppletContext ().showDocument (new URL (documentBase, parsedParams[0]), parsedParams[1]);
				}

				// HREF opens its URL whether or not the row is a closed parent.
				if (matchParam (token, "href", "_top")) getAppletContext ().showDocument (new URL (documentBase, parsedParams[0]), parsedParams[1]);

				if (matchParam (token, "urle", "_top"))
				{
					// URLE URL-encodes the whole value before resolving it against the document.
					String url = URLEncoder.encode (parsedParams[0]);
					getAppletContext ().showDocument (new URL (documentBase, url), parsedParams[1]);
				}

				if (matchParam (token, "drill", null))
				{
					// drill receives the whole token; the onLoadIndex parameter is then called
					// with the tab and its new source.
					drill (token);
					String script = paramString (59, null);
					if (script != null)
					{
						runScript (script.substring (0, script.length () - 1) + "\"" + currentTab + "\",\"" + jsText (tabSources[currentTab]) + "\");");
					}
				}

				if (matchParam (token, "idxtype", "" + currentTab))
				{
					// An optional ",tab" picks the tab whose source type is set, the current tab by
					// default; the type is used on that tab's next load.
					sourceTypes[Integer.parseInt (parsedParams[1])] = Integer.parseInt (parsedParams[0]);
				}

				// ADD loads a sub index under this row only for editable leaves.
				if (matchParam (token, "add", null) && editMode[currentTab][item] && !hasChildren[currentTab][item]) loadSubIndex (item, parsedParams[0]);

				if (matchParam (token, "closeall", null)) closeAll ();

				if (matchParam (token, "openall", null)) openAll (Integer.parseInt (parsedParams[0]));

				if (matchParam (token, "checkall", null)) checkAll (1);

				if (matchParam (token, "clear", null)) checkAll (0);

				// SCRIPT, JAVASCRIPT and ONCLICK pass their value to the page as code.
				if (matchParam (token, "script", null) || matchParam (token, "javascript", null) || matchParam (token, "onclick", null)) runScript (parsedParams[0]);

				// Calls a user defined function
				if (matchParam (token, "iscript", null))
				{
					runScript (parsedParams[0] + "(\"" + jsText (label) + "\"," + item + "," + tab + ")");
				}

				// ONOPEN or ONCLOSE runs by the state the row has now, after the click toggled it.
				if (hasChildren[currentTab][item])
				{
					if (open[currentTab][item])
					{
						if (matchParam (token, "onopen", null)) runScript (parsedParams[0]);
					}
					else if (matchParam (token, "onclose", null)) runScript (parsedParams[0]);
				}

				if (matchParam (token, "switch", null))
				{
					try
					{
						// The target is clamped to the last tab, and a value that does not parse
						// switches to tab 0; the onSwitch parameter is then called with the tab.
						int toTab = Math.min (tabCount - 1, Integer.parseInt (parsedParams[0]));
						switchTab (toTab, false);
						String script = paramString (60, null);
						if (script != null)
						{
							runScript (script.substring (0, script.length () - 1) + "\"" + toTab + "\");");
						}
					}
					catch (Exception e) { switchTab (0, false); }
				}
			}
			catch (Exception e) {}
		}

		// Run interface action
		if (!hasParam (action, "iscript", null))
		{
			// Unless the action calls its own ISCRIPT function, the onClick parameter names a
			// function called with label, item and tab; these belong to the clicked row even if
			// actions changed the tab.
			String script = paramString (94, null);
			if (script != null)
			{
				runScript (script + "(\"" + jsText (label) + "\"," + item + "," + tab + ")");
			}
		}
	}

	// Escape text for use inside a quoted JavaScript string literal
	private static String jsText (String s)
	{
		if (s == null) return null;
		StringBuffer sb = new StringBuffer (s.length () + 16);
		for (int i = 0; i < s.length (); i++)
		{
			char c = s.charAt (i);
			if (c == '\\' || c == '"' || c == '\'') sb.append ('\\').append (c);
			else if (c == '\n') sb.append ("\\n");
			else if (c == '\r') sb.append ("\\r");
			else if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>')
			{
				String hex = Integer.toHexString (c);
				sb.append ("\\u");
				for (int n = hex.length (); n < 4; n++) sb.append ('0');
				sb.append (hex);
			}
			else sb.append (c);
		}
		return sb.toString ();
	}

	/**
	 * Narrows the graphics clip to its intersection with rect.
	 */
	private void clipTo (Graphics gg, Rectangle rect) { gg.clipRect (rect.x, rect.y, rect.width, rect.height); }

	/**
	 * Copies the first tabSizes[sTab] entries of every per-row array, and the row count, from slot
	 * sTab to dTab; rowRects, rowHitRects, rowToItem and textPixelWidth exist only for display
	 * tabs and are not copied.
	 */
	private void copyTabRows (int dTab, int sTab)
	{
		int len = tabSizes[sTab];
		System.arraycopy (labels[sTab], 0, labels[dTab], 0, len);
		System.arraycopy (comments[sTab], 0, comments[dTab], 0, len);
		System.arraycopy (actions[sTab], 0, actions[dTab], 0, len);
		System.arraycopy (hasChildren[sTab], 0, hasChildren[dTab], 0, len);
		System.arraycopy (open[sTab], 0, open[dTab], 0, len);
		System.arraycopy (lastInGroup[sTab], 0, lastInGroup[dTab], 0, len);
		System.arraycopy (childSpan[sTab], 0, childSpan[dTab], 0, len);
		System.arraycopy (depth[sTab], 0, depth[dTab], 0, len);
		System.arraycopy (textWidth[sTab], 0, textWidth[dTab], 0, len);
		System.arraycopy (lineCount[sTab], 0, lineCount[dTab], 0, len);
		System.arraycopy (check[sTab], 0, check[dTab], 0, len);
		System.arraycopy (iconIndex[sTab], 0, iconIndex[dTab], 0, len);
		System.arraycopy (editMode[sTab], 0, editMode[dTab], 0, len);
		System.arraycopy (visible[sTab], 0, visible[dTab], 0, len);
		System.arraycopy (enabled[sTab], 0, enabled[dTab], 0, len);
		System.arraycopy (checkable[sTab], 0, checkable[dTab], 0, len);
		tabSizes[dTab] = tabSizes[sTab];
	}

	/**
	 * Fills rows start to stop - 1 of dTab from rows of sTab shifted back by offset, so
	 * destination row i takes source row i - offset.
	 */
	private void copyRowRange (int dTab, int sTab, int start, int stop, int offset)
	{
		for (int i = start; i < stop; i++)
		{
			labels[dTab][i] = labels[sTab][i - offset];
			comments[dTab][i] = comments[sTab][i - offset];
			actions[dTab][i] = actions[sTab][i - offset];
			hasChildren[dTab][i] = hasChildren[sTab][i - offset];
			open[dTab][i] = open[sTab][i - offset];
			lastInGroup[dTab][i] = lastInGroup[sTab][i - offset];
			childSpan[dTab][i] = childSpan[sTab][i - offset];
			depth[dTab][i] = depth[sTab][i - offset];
			textWidth[dTab][i] = textWidth[sTab][i - offset];
			lineCount[dTab][i] = lineCount[sTab][i - offset];
			check[dTab][i] = check[sTab][i - offset];
			iconIndex[dTab][i] = iconIndex[sTab][i - offset];
			editMode[dTab][i] = editMode[sTab][i - offset];
			visible[dTab][i] = visible[sTab][i - offset];
			enabled[dTab][i] = enabled[sTab][i - offset];
			checkable[dTab][i] = checkable[sTab][i - offset];
		}
	}

	/**
	 * Collapses the current tab to lockLevel and redraws it.
	 */
	public void closeAll () { updateOpenState (-1); layoutRows (true); repaint (); }

	// Update open/closed state but leave the path to the given node open
	private void updateOpenState (int nodeIndex)
	{
		// Every row opens or closes by lockLevel alone; with the default lockLevel of -1 all
		// close.
		for (int i = 0; i < tabSizes[currentTab]; i++) open[currentTab][i] = depth[currentTab][i] <= lockLevel;

		if (nodeIndex < 0) return;

		// Walking up from the node, the first row met at each wanted depth is opened: a node at
		// depth 2 opens itself, its parent at depth 1 and its grandparent at depth 0.
		int level = depth[currentTab][nodeIndex];
		for (int i = nodeIndex; i >= 0; i--)
		{
			if (depth[currentTab][i] == level)
			{
				open[currentTab][i] = true;
				level--;
			}
		}
	}

	// Insert the loaded sub index (tabCount + 1) into the backup (tabCount) after the given row
	private boolean mergeTab (int row)
	{
		int dTab = currentTab;
		int sTab = tabCount;
		int sTab2 = tabCount + 1;
		try
		{
			// The last loaded row, and the last loaded row at the shallowest loaded depth, are
			// marked last in group so tree lines stop there; 100 starts above the depth cap
			// applyRows enforces.
			lastInGroup[sTab2][tabSizes[sTab2] - 1] = true;
			int lowest = 100;
			for (int i = tabSizes[sTab2] - 1; i >= 0; i--) lowest = Math.min (lowest, depth[sTab2][i]);
			for (int i = tabSizes[sTab2] - 1; i >= 0; i--)
			{
				if (depth[sTab2][i] == lowest)
				{
					lastInGroup[sTab2][i] = true;
					break;
				}
			}

			// Example with 10 backup rows, 4 loaded rows and row 2: rows 0 to 2 come from the
			// backup, 3 to 6 from the loaded rows, and 7 to 13 from backup rows 3 to 9.
			tabSizes[dTab] = tabSizes[sTab] + tabSizes[sTab2];
			copyRowRange (dTab, sTab, 0, row + 1, 0);
			copyRowRange (dTab, sTab2, row + 1, row + 1 + tabSizes[sTab2], row + 1);
			copyRowRange (dTab, sTab, row + 1 + tabSizes[sTab2], tabSizes[dTab], tabSizes[sTab2]);
			return true;
		}
		catch (Exception e)
		{
			System.out.println (e);
			return false;
		}
	}

	/**
	 * Puts the selected row and its subtree on the clipboard (mode 0).
	 */
	public boolean copy ()
	{
		if (hasSel ())
		{
			rebuildRows (selectedItem, 0, -1);
			return true;
		}
		return false;
	}

	/**
	 * Puts every row of the current tab on the clipboard (mode 12 from row 0).
	 */
	public void copyAll ()
	{
		rebuildRows (0, 12, -1);
	}

	/**
	 * editPopup, shown after a click away from the rows, offers only Undo and Copy all; treePopup
	 * lists all 17 entries with "-" entries as separators. handleEvent matches their labels as
	 * text.
	 */
	private void buildPopups ()
	{
		editPopup = new PopupMenu ();
		treePopup = new PopupMenu ();
		add (editPopup);
		add (treePopup);
		editPopup.add (menuOptions[0]);
		editPopup.add (menuOptions[4]);
		int i = 0;
		do
		{
			if (menuOptions[i].equalsIgnoreCase ("-")) treePopup.addSeparator ();
			else treePopup.add (menuOptions[i]);
		} while (++i < 17);
	}

	/**
	 * Moves the selected row and its subtree onto the clipboard, unless its label has a NOMOVE
	 * token.
	 */
	public boolean cut ()
	{
		if (hasSel () && !hasParam (labels[selectedTab][selectedItem], "nomove", null))
		{
			rebuildRows (selectedItem, 1, -1);
			refresh ();
			return true;
		}
		return false;
	}

	/**
	 * Removes the selected subtree without touching the clipboard (mode 13).
	 */
	public boolean deleteItem ()
	{
		if (hasSel () && !hasParam (labels[selectedTab][selectedItem], "nomove", null))
		{
			rebuildRows (selectedItem, 13, -1);
			refresh ();
			return true;
		}
		return false;
	}

	/**
	 * Disables the selected row; the change shows at the next redraw.
	 */
	public void disableItem ()
	{
		if (selectedItem >= 0) enabled[selectedTab][selectedItem] = false;
	}

	// Run a script in the page, falling back to a javascript: URL
	private void runScript (String script)
	{
		try
		{
			// If this call throws, the same code is sent as a javascript: URL instead.
			JSObject.getWindow (this).eval (script);
		}
		catch (Throwable x)
		{
			try
			{
				URL url = new URL (documentBase, "javascript:" + script);
				getAppletContext ().showDocument (url);
			}
			catch (Exception e) {}
		}
	}

	// Draw a box with optional border, tiled background image or gradient
	private void drawBox (Graphics g, int x, int y, int w, int h, int style, int colour, boolean selected)
	{
		// Colours 5 and 6 use the second background image, every other colour the first.
		boolean second = colour == 5 || colour == 6;

		// Any style but 0 draws a 1-pixel bevel: style 1 or more fills dark and then light one
		// pixel smaller, leaving a dark bottom-right edge, and a negative style swaps the two;
		// selected boxes use the tab bevel colours. The inner box then shrinks by one pixel on
		// each side.
		if (style != 0)
		{
			g.setColor (selected ? tabColors[style >= 1 ? 7 : 6] : palette[style >= 1 ? 3 : 0]);
			g.fillRect (x, y, w, h);
			g.setColor (selected ? tabColors[style >= 1 ? 6 : 7] : palette[style >= 1 ? 0 : 3]);
			g.fillRect (x, y, w - 1, h - 1);
			x++;
			y++;
			w -= 2;
			h -= 2;
		}

		// With a background image the box is tiled with it, and no colour or gradient is drawn.
		if (second ? bgImage2 != null : bgImage != null)
		{
			int bWidth = second ? bgImage2.getWidth (null) : bgImage.getWidth (null);
			int bHeight = second ? bgImage2.getHeight (null) : bgImage.getHeight (null);

			// Set the clipping so the image can be tiled
			Shape clip = g.getClip ();
			g.setClip (x, y, w, h);
			// The bounds round the tile count up: width 100 with 30-pixel tiles draws at 0, 30, 60
			// and 90, and the clip cuts the last tile.
			for (int xpos = 0; xpos < w + bWidth - 1; xpos += bWidth)
			{
				for (int ypos = 0; ypos < h + bHeight - 1; ypos += bHeight)
				{
					if (!second) g.drawImage (bgImage, xpos + x, ypos + y, null);
					else g.drawImage (bgImage2, xpos + x, ypos + y, null);
				}
			}
			g.setClip (clip);
			return;
		}

		g.setColor (selected ? tabColors[4] : palette[colour]);
		g.fillRect (x, y, w, h);

		// The gradient runs from colour2 along the top and left edges to colour1 at the
		// bottom-right corner, weighted by row * column / (h * w); at the box centre the weight is
		// a quarter.
		if (style == 2 && gradients)
		{
			try
			{
				Color colour1 = selected ? tabColors[8] : palette[11];
				Color colour2 = selected ? tabColors[4] : palette[4];
				g.setColor (colour1);
				g.fillRect (x, y, w, h);
				int[] pixels = new int[h * w];
				int[] colourVal1 = { colour1.getRed (), colour1.getGreen (), colour1.getBlue () };
				int[] colourVal2 = { colour2.getRed (), colour2.getGreen (), colour2.getBlue () };
				int[] calcgradCol = { 0, 0, 0 };
				try
				{
					for (int row = 0; row < h; row++)
					{
						for (int coll = 0; coll < w; coll++)
						{
							int i = 0;
							do
							{
								calcgradCol[i] = colourVal2[i] + (colourVal1[i] - colourVal2[i]) * row * coll / h / w;
								calcgradCol[i] = Math.min (255, Math.max (0, calcgradCol[i]));
							} while (++i < 3);
							pixels[row * w + coll] = 0xff000000 | calcgradCol[0] << 16 | calcgradCol[1] << 8 | calcgradCol[2];
						}
					}
				}
				catch (Exception e) {}
				// The pixels become an image drawn over the plain fill.
				g.drawImage (createImage (new MemoryImageSource (w, h, pixels, 0, w)), x, y, null);
			}
			catch (Exception e) {}
		}
	}

	// Draw a box into the image, or onto the applet if no image is given
	private void drawBoxOn (Image onto, int x, int y, int w, int h, int style, int colour)
	{
		// Each call fetches a new Graphics for the target.
		drawBox (onto != null ? onto.getGraphics () : getGraphics (), x, y, w, h, style, colour, false);
	}

	/**
	 * A selected button gets a sunken frame one pixel outside it; pressed fills the face with
	 * palette[9] and switches the text colour. The label is centred: a 60-pixel text in a
	 * 100-pixel button starts 20 pixels in.
	 */
	private void drawButton (Graphics g, String str, Rectangle button, boolean pressed, boolean selected)
	{
		if (selected) drawBox (g, button.x - 1, button.y - 1, button.width + 2, button.height + 2, -1, 4, false);
		drawBox (g, button.x, button.y, button.width, button.height, 2, 4, false);
		if (pressed)
		{
			g.setColor (palette[9]);
			g.fillRect (button.x + 2, button.y + 2, button.width - 4, button.height - 4);
		}
		int strWidth = metrics[2].stringWidth (str);
		int strHeight = metrics[2].getAscent () + metrics[2].getDescent ();
		int xpos = button.x + (button.width - strWidth) / 2;
		int ypos = button.y + metrics[2].getAscent () + (button.height - strHeight) / 2;

		g.setFont (fonts[2]);
		g.setColor (palette[pressed ? 8 : 7]);
		g.drawString (str, xpos, ypos);
	}

	// Draw the footer with its two buttons
	private void drawFooter (Graphics graphics, int pressed)
	{
		if (footerHeight <= 0) return;
		int width = bounds ().width;
		// The bar is drawn into its own image and copied at footerY in one step.
		Image footer = createImage (width, footerHeight);
		Graphics fg = footer.getGraphics ();
		drawBox (fg, 0, 0, width, footerHeight, 1, 4, false);

		if (currentTab < 0) return;

		// hitRects are in applet coordinates, so footerY is subtracted to place the buttons in the
		// bar image. pressed is a hitTest code: 2 is the first button and 3 the second.
		Rectangle button = new Rectangle (hitRects[1].x, hitRects[1].y - footerY, hitRects[1].width, hitRects[1].height);
		drawButton (fg, uiTexts[1], button, pressed == 2, true);

		Rectangle button2 = new Rectangle (hitRects[2].x, hitRects[2].y - footerY, hitRects[2].width, hitRects[2].height);
		drawButton (fg, uiTexts[2], button2, pressed == 3, true);

		graphics.drawImage (footer, 0, footerY, null);
	}

	/**
	 * Draws a dotted line from the centre of an indent cell, one dot every second pixel: 0 to the
	 * left, 1 down, 2 to the right, 3 up. The 50 dots run past the cell and are cut by the image
	 * size; loadImages combines these into tree line pieces.
	 */
	private void drawArrow (Graphics gg, int dir)
	{
		gg.setColor (iconColors[3]);
		int centerY = lineHeight / 2 - 1;
		int centerX = indentWidth / 2;
		int yCord = centerY;
		int xCord = centerX;
		int i = 0;
		do
		{
			if (dir == 0) xCord = centerX - i * 2;
			if (dir == 1) yCord = centerY + i * 2;
			if (dir == 2) xCord = centerX + i * 2;
			if (dir == 3) yCord = centerY - i * 2;
			gg.drawLine (xCord, yCord, xCord, yCord);
		} while (++i < 50);
	}

	/**
	 * Draws one tab into the tab bar image. tabBreak is in applet coordinates; subtracting
	 * treeRect.x and topOffset and adding the padding turns it into image coordinates.
	 */
	private void drawTabLabel (Graphics graphics, String label, int tabIcon, Rectangle tabBreak, boolean hover, boolean selected)
	{
		// When padded, the selected tab grows 3 pixels downward so it covers the wrapper's top
		// edge.
		int extra = selected && padded ? 3 : 0;
		int flow = tabBorder ? 2 : 0;
		int xpos = tabBreak.x - treeRect.x + (padded ? 4 : 0);

		if (tabBorder)
		{
			drawBox (graphics, xpos + 1, tabBreak.y + 3 - topOffset, tabBreak.width - 2, tabBreak.height - 2 + extra, -1, 4, false);
			drawBox (graphics, xpos + 2, tabBreak.y + 4 - topOffset, tabBreak.width - 4, tabBreak.height - 4 + extra, 2, 4, selected);
		}
		else drawBox (graphics, xpos, tabBreak.y - topOffset, tabBreak.width, tabBreak.height + extra, 2, 4, selected);

		// Roll over
		if (hover)
		{
			graphics.setColor (selected ? tabColors[5] : palette[9]);
			graphics.fillRect (xpos + 2 + flow, tabBreak.y + 2 + flow * 2 - topOffset, tabBreak.width - 4 - 2 * flow, tabBreak.height - 4 - 2 * flow);
		}

		graphics.setFont (fonts[1]);
		// Text colour index: 0 normal, 1 hover, 2 selected, 3 selected and hovered.
		int colour = 0;
		if (hover) colour++;
		if (selected) colour += 2;
		graphics.setColor (tabColors[colour]);

		Image icon = null;
		int iconWidth = 0;
		int iconHeight = 0;
		if (tabIcon > -1)
		{
			if (rowIcons[tabIcon][hover ? 1 : 0] != null) icon = rowIcons[tabIcon][hover ? 1 : 0];
			if (icon != null) { iconWidth = icon.getWidth (this); iconHeight = icon.getHeight (this); }
		}

		int strHeight = metrics[1].getAscent () + metrics[1].getDescent ();
		int strWidth = metrics[1].stringWidth (label);
		int width = tabBreak.width - (icon == null ? 0 : iconWidth + 4);
		// Labels wrap with the tab font and at most two lines are drawn; an empty label leaves
		// lineTotal 0, and a centred tab then centres its icon.
		String[] lines = wrapText (label, width, 1);

		int lineTotal = 1;
		if (lines[0] == null || lines[0].trim ().length () < 1) lineTotal = 0;
		if (lineTotal == 1 && lines[1] != null && lines[1].trim ().length () > 0) lineTotal = 2;

		if (icon != null)
		{
			int yy = tabBreak.y - topOffset + flow + (tabBreak.height - iconHeight) / 2 + tabIconOffsetY;
			int xx = xpos + tabIconOffsetX + 4;
			if (lineTotal == 0 && tabAlign == 0) xx += (tabBreak.width - iconWidth) / 2;
			graphics.drawImage (icon, xx, yy, this);
			xpos += iconWidth + 4;
		}

		if (lineTotal == 1)
		{
			int ypos = tabBreak.y + metrics[1].getAscent () + (tabBreak.height - strHeight) / 2 + tabTextOffsetY + flow - topOffset;
			if (tabAlign == 0) xpos += (width - strWidth) / 2;
			else xpos += tabTextOffsetX + 4;
			graphics.drawString (label, xpos, ypos);
		}
		if (lineTotal == 2)
		{
			int xpos2 = xpos + tabTextOffsetX + 4;
			int i = 0;
			do
			{
				if (tabAlign == 0) xpos2 = xpos + (width - metrics[1].stringWidth (lines[i])) / 2;
				// Two-line labels sit around the middle: the first line moves up by one text
				// height less 3.
				int ypos2 = tabBreak.y + metrics[1].getAscent () + tabBreak.height / 2 + tabTextOffsetY + flow - topOffset - 2;
				if (i == 0) ypos2 -= strHeight - 3;
				graphics.drawString (lines[i], xpos2, ypos2);
			} while (++i < 2);
		}
	}

	/**
	 * Draws the tab bar image and the frame around the tree into scrollImages[1]; hover is the tab
	 * index under the mouse, or -1.
	 */
	private void drawTabBar (Graphics graphics, int hover)
	{
		try
		{
			int barWidth = treeRect.width + (padded ? 8 : 0);
			Image tabBarImg = null;

			if (tabsVisible && tabBarHeight > 0)
			{
				tabBarImg = createImage (barWidth, tabBarHeight);
				Graphics bg = tabBarImg.getGraphics ();
				if (tabBorder) drawBox (bg, 0, 0, barWidth, tabBarHeight, 1, 4, false);
				else drawBox (bg, 0, 0, barWidth, tabBarHeight, 0, 5, false);

				for (int i = 0; i < tabCount; i++)
				{
					// Tab i's rectangle is hitRects[i + 5].
					Rectangle tabRect = hitRects[i + 5];
					if (tabRect != null) drawTabLabel (bg, tabNames[i], tabIcons[i], tabRect, hover == i, currentTab == i);
				}
			}

			int x = treeRect.x - (padded ? 4 : 0);
			int h = treeRect.height + (padded ? 8 : 0);

			// The wrapper goes into the persistent frame image, so later paints show it without
			// redrawing it.
			Graphics g = scrollImages[1].getGraphics ();
			// Draw wrapper
			if (padded)
			{
				drawBox (g, x, topOffset + tabBarHeight, barWidth, h, 1, 4, true);
				drawBox (g, x + 3, topOffset + tabBarHeight + 3, barWidth - 6, h - 6, -1, 4, true);
			}

			if (!tabsVisible || tabBarHeight <= 0) return;

			if (padded)
			{
				// Erase under selected tab
				g.setColor (tabColors[4]);
				// A line in the selected fill colour over the wrapper's top edge under the current
				// tab joins the tab to the tree area.
				Rectangle tabRect = hitRects[currentTab + 5];
				if (tabBorder) g.drawLine (tabRect.x + 3, topOffset + tabBarHeight, tabRect.x + tabRect.width - 3, topOffset + tabBarHeight);
				else g.drawLine (tabRect.x + 1, topOffset + tabBarHeight, tabRect.x + tabRect.width - 2, topOffset + tabBarHeight);
			}

			graphics.drawImage (tabBarImg, x, topOffset, null);
		}
		catch (Exception e) {}
	}

	// Draw one menu item: expander, checkbox, icon, text and optional image
	private void drawRow (Graphics graphics, int node, int x, int y, boolean hilite)
	{
		// x is where the row's content starts and y just below its first line; x advances past the
		// checkbox and icon.
		String label = labels[currentTab][node];
		if (label == null || label.length () <= 0) return;

		byte image = iconIndex[currentTab][node];
		int checkState = check[currentTab][node];
		boolean children = hasChildren[currentTab][node];
		boolean isOpen = open[currentTab][node];
		boolean isCheckable = checkable[currentTab][node];
		String txt = "";
		String site = null;
		int icon = image;
		StringTokenizer tokens = new StringTokenizer (label, delimiters);
		// Label tokens: TEXT gives the text (drawn with a trial marker added), IMG1 an image after
		// it, IMG2 the image while hovered, ICON a user icon index in place of the style.
		while (tokens.hasMoreTokens ())
		{
			String token = tokens.nextToken ().trim ();
			if (matchParam (token, "text", null)) txt = parsedParams[0] + " [TRIAL]";
			if (matchParam (token, "img1", null)) site = parsedParams[0];
			if (hilite && matchParam (token, "img2", null)) site = parsedParams[0];
			if (matchParam (token, "icon", null)) icon = Integer.parseInt (parsedParams[0]);
		}
		// An open parent uses the next user icon, so icon n pairs with an open-state image n + 1.
		if (children && isOpen && icon >= 0) icon++;
		// A negative style falls back to 0 for parents and 2 for leaves.
		if (image < 0) image = children ? (byte) 0 : (byte) 2;

		Image sImg = null;
		int xSize = 0;
		int ySize = 0;
		if (site != null)
		{
			try
			{
				// The image is loaded and waited for on every draw, so its size is known before
				// placing anything.
				MediaTracker tracker = new MediaTracker (this);
				sImg = getImage (codeBase, site);
				tracker.addImage (sImg, 0);
				try { tracker.waitForAll (); } catch (InterruptedException e) {}
				xSize = sImg.getWidth (this);
				ySize = sImg.getHeight (this);
			}
			catch (Exception e) {}
		}

		// Expand/collapse marker
		if (showExpandIcons && depth[currentTab][node] > 0 && children)
		{
			// Drawn centred in the indent column to the left of the row; root rows get no marker.
			Image selectimg = icons[isOpen ? 7 : 6];
			int width = selectimg.getWidth (this);
			int height = selectimg.getHeight (this);
			int ypos = y - lineHeight + (lineHeight - height) / 2;
			graphics.drawImage (selectimg, x - 17 - indentWidth / 2 - width / 2, ypos, null);
		}

		if (isCheckable)
		{
			// The checkbox is copied from icons[11] and, in states 1 and 2, gets a tick of two
			// strokes: three short lines falling from x 2 to 4, then four rising from x 5 to 8.
			Image selectimg = createImage (11, 11);
			Graphics gg = selectimg.getGraphics ();
			gg.drawImage (icons[11], 0, 0, this);

			// Draw the tick
			if (checkState > 0)
			{
				// Tick colour is textColors slot 6 when checked and 7 when partly checked.
				gg.setColor (textColors[image][checkState + 5]);
				int i = 2;
				do
				{
					gg.drawLine (i, i + 2, i, 4 + i);
				} while (++i < 5);
				i = 5;
				do
				{
					gg.drawLine (i, 10 - i, i, 12 - i);
				} while (++i < 9);
			}

			int ypos = y - lineHeight + iconOffsetY + (lineHeight - 11) / 2;
			graphics.drawImage (selectimg, x - 17 + indentWidth / 2 + iconOffsetX - 4, ypos, this);
			x += 2;
		}

		// A user or built icon shows when row icons are on and the row has no checkbox, or when it
		// has one and checkIcons is on.
		if (icon > -1 && (showRowIcons && !isCheckable || isCheckable && checkIcons))
		{
			if (isCheckable) x += 14;

			Image selectimg;
			if (rowIcons[icon][hilite ? 1 : 0] != null) selectimg = rowIcons[icon][hilite ? 1 : 0];
			else
			{
				// Without a user image the built icons stand in: 8 closed folder, 9 open folder,
				// 10 document.
				int indexImage = !children ? 10 : isOpen ? 9 : 8;
				selectimg = icons[indexImage];
			}

			int width = selectimg.getWidth (this);
			int height = selectimg.getHeight (this);
			int ypos = y - lineHeight + iconOffsetY + (lineHeight - height) / 2;
			int xpos = x - 17 + indentWidth / 2 + iconOffsetX - width / 2;
			if (rowIcons[icon][hilite ? 1 : 0] == null && children) xpos++;

			graphics.drawImage (selectimg, xpos, ypos, this);
			// Text starts 4 pixels right of the icon.
			x = xpos + width + 4;
		}

		graphics.setFont (fonts[0]);
		int strWidth = 0;
		if (txt != null)
		{
			byte lines = lineCount[currentTab][node];
			strWidth = textPixelWidth[currentTab][node];
			int descent = metrics[0].getDescent ();
			int ascent = metrics[0].getAscent ();
			// baselineY centres the font's ascent and descent within lineHeight: 14 pixels with
			// ascent 11 and descent 3 give 0.
			int baselineY = (lineHeight - descent - ascent) / 2;
			String[] textWrap = wrapText (txt, textWidth[currentTab][node], 0);

			// Colour slots: hover adds 1 to the base, check state 1 adds 8 and state 2 adds 14;
			// e.g. background 4, hovered 5, hovered and checked 13.
			int backgroundIndex = hilite ? 5 : 4;
			if (checkState == 1) backgroundIndex += 8;
			if (checkState == 2) backgroundIndex += 14;
			Color background = textColors[image][backgroundIndex];
			// A colour equal to palette[5] counts as no fill, so the background box or underline
			// is skipped.
			if (!background.equals (palette[5]) && txt.length () > 0)
			{
				graphics.setColor (background);
				graphics.fillRect (x - 2 + textOffsetX, y - lineHeight + textOffsetY, strWidth + 4 + xSize, lines * lineHeight);
			}
			if (txt.length () > 0)
			{
				for (int i = 0; i < lines; i++)
				{
					int lineWidth = metrics[0].stringWidth (textWrap[i]);
					int underlineIndex = hilite ? 3 : 2;
					if (checkState == 1) underlineIndex += 8;
					if (checkState == 2) underlineIndex += 14;
					Color underline = textColors[image][underlineIndex];
					graphics.setColor (underline);

					int ypos = y + i * lineHeight - 1;
					if (!underline.equals (palette[5]) && lineWidth > 3) graphics.drawLine (x + textOffsetX, ypos - baselineY + textOffsetY, x + lineWidth - 2 + textOffsetX, ypos - baselineY + textOffsetY);
					int textIndex = hilite ? 1 : 0;
					if (checkState == 1) textIndex += 8;
					if (checkState == 2) textIndex += 14;
					graphics.setColor (textColors[image][textIndex]);

					int ypos1 = y + lineHeight * i - descent;
					graphics.drawString (textWrap[i], x + textOffsetX, ypos1 - baselineY + textOffsetY);
				}
			}
		}

		// Draw any image to the right of the text
		if (sImg != null)
		{
			if (strWidth > 0)
			{
				graphics.drawImage (sImg, x + imgOffsetX + strWidth + textOffsetX, y - lineHeight + imgOffsetY, this);
				return;
			}
			// Without text the image is centred in the tree area, its y taken from the content
			// height rather than from the row.
			int imageX = x + ((contentRect.width + scrollBarWidth) / 2 - xSize / 2 + imgOffsetX);
			int imageY = contentRect.height / 2 - ySize / 2 + imgOffsetY;
			graphics.drawImage (sImg, imageX + textOffsetX, imageY, this);
		}
	}

	/**
	 * Replaces a tab's rows with another index. s is an action token such as "DRILL:items.txt,2":
	 * the 6 characters of the prefix are skipped, and a number after a comma picks the tab,
	 * clamped to the last one; without it the current tab is used.
	 */
	public void drill (String s)
	{
		boolean failed = false;
		int len = s.length ();

		try
		{
			ready = false;
			int first = s.indexOf (",");
			int toTab;
			if (first != -1 && len - first >= 2)
			{
				toTab = Math.min (Integer.parseInt (s.substring (first + 1, len).trim ()), tabCount - 1);
			}
			else
			{
				toTab = currentTab;
				first = len;
			}

			tabSources[toTab] = s.substring (6, first).trim ();
			currentTab = toTab;
			// The tab's scroll, hover and focus state is reset, and open and check flags are
			// cleared for every row slot.
			tabSizes[toTab] = 0;
			scrollPercent[toTab] = 0.0;
			scrollY[toTab] = 0;
			thumbSizes[toTab] = scrollBarWidth;
			scrollOffsets[toTab] = 0;
			hoverRow[toTab] = 0;
			focusItem[toTab] = 0;
			errorCode = 0;

			for (int i = 0; i < maxRows; i++)
			{
				open[currentTab][i] = false;
				check[currentTab][i] = 0;
			}
			if (loadTabRows ())
			{
				layoutAll ();
				// More than 100 visible lines after loading collapse the tab.
				if (layoutRows (true) && visibleRowCount[toTab] > 100) { updateOpenState (-1); layoutRows (true); }
			}
			else failed = true;
			// No tab image means nothing was drawn, which counts as a failure.
			if (tabImages[toTab] == null) failed = true;
			System.gc ();
		}
		catch (Exception e) { failed = true; }

		if (failed)
		{
			// On failure the tab shows a single row with an error text.
			labels[currentTab][0] = "TEXT:Could not read new index";
			tabSizes[currentTab] = 1;
			layoutRows (true);
		}
		update (getGraphics ());
		ready = true;
		// setTab runs the tab's ONLOAD action and SELECT row once.
		setTab (currentTab);
	}

	// Edit operations on the rows of the current tab:
	// -1 undo, 0 copy, 1 cut, 2 paste above, 3 paste below, 4 paste as submenu,
	// 5-10 move (top, end, up, down, indent, unindent), 11 paste after drag, 12 copy all, 13 delete
	private boolean rebuildRows (int row, int mode, int target)
	{
		// head and tail are scratch buffers for the rows before and after the cut or paste point.
		String[][] head = new String[maxRows][5];
		String[][] tail = new String[maxRows][5];

		if (cursor != null) cursor.setCursor (1);

		// Undo
		if (mode == -1)
		{
			try
			{
				// Undo reapplies the saved rows; setSelection is given one past the last row, so
				// no existing row is marked.
				tabSizes[currentTab] = undoCount;
				applyRows (splitRows (undoRows, false));
				layoutAll ();
				setSelection (tabSizes[currentTab], currentTab);
				if (cursor != null) cursor.setCursor (0);
				return true;
			}
			catch (Exception e) { return false; }
		}

		// Save this for undo
		if (mode != 11)
		{
			// The whole tab is saved before the edit, so a failed edit or undo can return to it.
			try
			{
				undoCount = tabSizes[currentTab];
				undoRows = copyIndex (0, tabSizes[currentTab]);
				if (undoRows == null) return false;
			}
			catch (Exception e) { return false; }
		}
		else mode = 2;

		try
		{
			int defaultDepth = 0;

			String[][] strings;
			if (row > -1)
			{
				int branchLength = 0;
				byte copyDepth = depth[currentTab][row];
				// The branch is the row plus all following deeper rows. branchLength becomes the
				// distance to the first later row at the same or smaller depth, or to the end of the
				// tab.
				for (int i = row; i < tabSizes[currentTab] && branchLength == 0; i++)
				{
					if (copyDepth >= depth[currentTab][i]) branchLength = i - row;
				}
				// Without a later row at the same or smaller depth the branch runs to the end;
				// copy all takes every row from row on.
				if (branchLength == 0 || mode == 12) branchLength = tabSizes[currentTab] - row;

				// Delete leaves the clipboard as it was.
				if (mode != 13)
				{
					clipboardRows = copyIndex (row, branchLength);
					clipboardCount = branchLength;
					if (clipboardRows == null) return false;
				}

				// Copy, no further action required
				if (mode == 0 || mode == 12)
				{
					if (cursor != null) cursor.setCursor (0);
					return true;
				}

				// Now copy the entries not in the branch
				int rest = tabSizes[currentTab] - row - branchLength;
				// When row is 0 and the branch is the whole tab, rest is 0 and copyIndex returns
				// null for a zero length, so the method returns false below.
				if (row == 0) strings = copyIndex (branchLength, rest);
				else if (rest > 0)
				{
					head = copyIndex (0, row);
					tail = copyIndex (row + branchLength, rest);
					if (head == null || tail == null) return false;
					strings = concatRows (head, tail, row, rest);
					if (strings == null) return false;
				}
				else strings = copyIndex (0, row);

				if (strings == null) return false;

				// A target after the removed branch moves up by its length: target 9 with a 3-row
				// branch at row 2 becomes 6.
				if (target > row) target -= branchLength;
				tabSizes[currentTab] -= branchLength;
			}
			else
			{
				// With row -1 nothing is removed, and the whole tab is the base for the paste.
				strings = copyIndex (0, tabSizes[currentTab]);
				if (strings == null) return false;
			}

			if (mode == 1 || mode == 13)
			{
				// Found before applyRows while depth still holds the old rows: the nearest earlier
				// row at the same or smaller depth, the previous sibling or the parent, takes the
				// selection.
				byte copyDepth = depth[currentTab][row];
				int parent = 0;
				if (row > 0)
				{
					for (int i = row - 1; i >= 0; i--)
					{
						if (depth[currentTab][i] <= copyDepth)
						{
							parent = i;
							break;
						}
					}
				}
				applyRows (splitRows (strings, false));
				layoutAll ();
				selectedItem = parent;
				setSelection (parent, currentTab);
				select ();
				if (cursor != null) cursor.setCursor (0);
				return true;
			}

			// Paste at this node
			if (clipboardCount > 0 && target > -1 && target <= tabSizes[currentTab])
			{
				int newDepth = 0;
				// Paste above, below and as submenu take the target row's zero-based depth.
				if (mode == 3 || mode == 4 || mode == 2) newDepth = depth[currentTab][target];

				// Item after last child
				if (mode == 3)
				{
					// Example with depths 0,1,2,1 and target 1: the first later row at depth 1 or
					// less is row 3, so the paste lands before it, after row 2.
					int newTarget = 0;
					for (int i = target + 1; i < tabSizes[currentTab] && newTarget == 0; i++)
					{
						if (newDepth >= depth[currentTab][i]) newTarget = i;
					}
					if (newTarget == 0) newTarget = tabSizes[currentTab];
					target = newTarget;
				}
				if (mode >= 5 && mode <= 8 || mode == 11)
				{
					try
					{
						// Move to top takes the first row's depth, Move to end the top level, and
						// Move up and down keep the item's own depth; depths are one-based here,
						// hence the - 1.
						newDepth = Integer.parseInt (mode == 5 ? strings[target][1] : mode == 6 ? "1" : clipboardRows[0][1]) - 1;
					}
					catch (Exception e) { newDepth = defaultDepth; }
				}
				// Previous item with same depth under the same parent; without one the item stays
				if (mode == 7)
				{
					int newTarget = target;
					for (int i = target - 1; i >= 0; i--)
					{
						int rowDepth = Integer.parseInt (strings[i][1]) - 1;
						if (newDepth >= rowDepth)
						{
							if (newDepth == rowDepth) newTarget = i;
							break;
						}
					}
					target = newTarget;
				}
				// After the branch of the next item with same depth, which follows the removed
				// branch; without one the item stays
				if (mode == 8 && target < tabSizes[currentTab] && newDepth == Integer.parseInt (strings[target][1]) - 1)
				{
					int newTarget = 0;
					for (int i = target + 1; i < tabSizes[currentTab] && newTarget == 0; i++)
					{
						if (newDepth >= Integer.parseInt (strings[i][1]) - 1) newTarget = i;
					}
					if (newTarget == 0) newTarget = tabSizes[currentTab];
					target = newTarget;
				}
				if (mode == 6) target = tabSizes[currentTab];

				// diff moves every clipboard row by the same amount: a clipboard starting at depth
				// "1" pasted at zero-based depth 2 gets diff 2, so depths "1","2" become "3","4".
				int clipDepth = Integer.parseInt (clipboardRows[0][1]) - 1;
				int diff = newDepth - clipDepth;
				// As submenu: inserted right after the target and one level deeper.
				if (mode == 4) { target++; diff++; }
				// Indent and unindent keep the position and shift the branch by one level;
				// unindent of a root branch leaves its depth as it is.
				if (mode == 9) diff = 1;
				if (mode == 10 && clipDepth > 0) diff = -1;
				for (int i = 0; i < clipboardCount; i++)
				{
					clipboardRows[i][1] = "" + (Integer.parseInt (clipboardRows[i][1]) + diff);
				}

				// Insert clipboard between the first and second portion of the old rows
				System.arraycopy (strings, 0, head, 0, target);
				int tailLength = tabSizes[currentTab] - target;
				System.arraycopy (strings, target, tail, 0, tailLength);

				// concatRows returns null if the result would exceed maxRows.
				String[][] merged = concatRows (concatRows (head, clipboardRows, target, clipboardCount), tail, target + clipboardCount, tailLength);
				if (merged == null) return false;

				tabSizes[currentTab] += clipboardCount;
				// A depth error in applyRows is thrown so the catch below restores the undo copy.
				if (!applyRows (splitRows (merged, false))) throw new IllegalStateException ("depth");
				layoutAll ();

				// oldState is what applyRows gave the pasted row; after its path is opened below,
				// the row ends with the opposite state.
				boolean oldState = open[currentTab][target];
				int level = depth[currentTab][target];
				// Opens the pasted row and each ancestor, as updateOpenState does.
				for (int i = target; i >= 0; i--)
				{
					if (depth[currentTab][i] == level)
					{
						open[currentTab][i] = true;
						level--;
					}
				}
				if (mode == 10)
				{
					// After unindent, the previous row at the new depth, the former parent, is
					// opened as well.
					byte targetLevel = depth[currentTab][target];
					for (int i = target - 1; i >= 0; i--)
					{
						if (depth[currentTab][i] == targetLevel)
						{
							open[currentTab][i] = true;
							break;
						}
					}
				}
				open[currentTab][target] = !oldState;
				focusItem[currentTab] = target;
				scrollToFocus = false;
				setSelection (target, currentTab);
				layoutRows (true);
				repaint ();
				if (cursor != null) cursor.setCursor (0);
				return true;
			}
			return true;
		}
		catch (Exception e)
		{
			try
			{
				// Restore
				tabSizes[currentTab] = undoCount;
				applyRows (splitRows (undoRows, false));
				layoutAll ();
				setSelection (tabSizes[currentTab], currentTab);
				runScript ("alert('Operation failed: restored previous state.')");
			}
			catch (Exception e1) { runScript ("alert('Operation failed; previous state could not be recovered.')"); }
			return false;
		}
	}

	/**
	 * Turns editors on with 1 popup, 2 drag and drop, 3 keys, 4 all, and off with the negative of
	 * the same values.
	 */
	public void enableEditor (int option)
	{
		if (option == 1 || option == 4) popupEditor = true;
		if (option == 2 || option == 4) dndEditor = true;
		if (option == 3 || option == 4) keyEditor = true;
		if (option == -1 || option == -4) popupEditor = false;
		if (option == -2 || option == -4) dndEditor = false;
		if (option == -3 || option == -4) keyEditor = false;
	}

	public void enableItem ()
	{
		if (selectedItem >= 0) enabled[selectedTab][selectedItem] = true;
	}

	// Check whether a token starts with the key; its value and optional ",target" go to parsedParams
	private boolean matchParam (String str, String ident, String def)
	{
		parsedParams[0] = null;
		parsedParams[1] = null;
		try
		{
			int identLen = ident.length ();
			int len = str.length ();
			// Only the start is compared, in lower case, so a key matches every token that begins
			// with it; ident must be lower case.
			if (str.toLowerCase ().startsWith (ident))
			{
				try
				{
					int first = str.indexOf (",");
					// Only when a default is given does a comma split off a target:
					// "link:page.htm,_blank" gives [0] page.htm and [1] _blank, and without a
					// comma [1] is the default.
					if (first != -1 && def != null) parsedParams[1] = str.substring (first + 1, len).trim ();
					else
					{
						first = len;
						parsedParams[1] = def;
					}
					// The value starts one character after the key, skipping a ":" or "="; a bare
					// flag such as "hidden" throws here, is caught, and still returns true with a
					// null value.
					parsedParams[0] = str.substring (identLen + 1, first).trim ();
				}
				catch (Exception e) {}
				return true;
			}
			return false;
		}
		catch (Exception e) { return false; }
	}

	// Redraw a single row highlighted or not, and show its comment in the side panel
	private void highlightRow (int position, boolean highlight)
	{
		if (position >= tabSizes[currentTab] || position < 0) return;
		// position counts visible rows. Unused positions map to item 0, so item 0 at a later
		// position means an empty slot.
		int row = rowToItem[currentTab][position];
		if (row == 0 && position > 0) return;
		if (!enabled[currentTab][row]) return;
		Rectangle rect = rowRects[currentTab][position];

		int imageHeight = lineCount[currentTab][row] * lineHeight;
		// The row image starts as the slice of the tab image under the row, so the background
		// matches, and the row is drawn over it highlighted or not.
		rowImage = createImage (contentRect.width, imageHeight);
		rowGraphics = rowImage.getGraphics ();
		rowGraphics.drawImage (tabImages[currentTab], 0, -rect.y, null);
		int textX = depth[currentTab][row] * indentWidth + 20;
		drawRow (rowGraphics, row, textX, lineHeight, highlight);

		Graphics gg = getGraphics ();
		clipTo (gg, contentRect);
		// Copied to the screen at the row's position less the scroll offset, clipped to the tree
		// area.
		gg.drawImage (rowImage, contentRect.x, rect.y + contentRect.y - scrollY[currentTab], null);

		// With a side panel, the row's comment is shown there.
		if (tvPosition == 0) return;

		Graphics bg = getGraphics ();
		clipTo (bg, hitRects[0]);
		String comment = comments[currentTab][row];
		int x = hitRects[0].x;
		int y = hitRects[0].y;
		int width = hitRects[0].width;
		int height = hitRects[0].height;
		Image comImg = createImage (width, height);
		Graphics cg = comImg.getGraphics ();
		drawBoxOn (comImg, 0, 0, width, height, 0, 6);

		// A comment of the form "tv:file" loads that image and centres it in the panel.
		if (comment.toLowerCase ().startsWith ("tv:"))
		{
			String site = comment.substring (3, comment.length ());
			if (site != null && site.length () > 0)
			{
				try
				{
					MediaTracker tracker = new MediaTracker (this);
					Image sImg = getImage (codeBase, site);
					tracker.addImage (sImg, 0);
					try { tracker.waitForAll (); } catch (InterruptedException e) {}
					cg.drawImage (sImg, hitRects[0].width / 2 - sImg.getWidth (this) / 2, hitRects[0].height / 2 - sImg.getHeight (this) / 2, null);
				}
				catch (Exception e) {}
			}
		}

		if (comment.trim ().length () > 0)
		{
			// The comment is wrapped to the panel width and drawn one line per lineHeight - 2
			// pixels.
			String[] texts = wrapText (comment, width - 6, 3);
			boolean found = false;
			int lines = 0;
			int j = 39;
			do
			{
				if (!found && texts[j].length () != 0) { lines = j + 1; found = true; }
			} while (--j > 0);

			cg.setFont (fonts[3]);
			cg.setColor (palette[10]);
			for (int i = 0; i < Math.max (1, lines); i++)
			{
				cg.drawString (texts[i], 3, (lineHeight - 2) * (i + 1));
			}
		}
		bg.drawImage (comImg, x, y, null);
	}

	// Scroll after a click or drag on the scroll bar
	private void scrollTo (int y, boolean drag)
	{
		int thumbY = y - scrollRect.y;
		int height = scrollRect.height;
		int totalHeight = totalHeights[currentTab];
		double newY = 0.0;

		// part: 0 up arrow, 1 down arrow, 2 thumb, 3 track above the thumb, 4 track below; a drag
		// counts as the thumb. handleEvent passes y 0 or 5000 to act like the up or down arrow.
		int part = 3;
		if (thumbY < scrollBarWidth) part = 0;
		if (thumbY > height - scrollBarWidth) part = 1;
		if (y > thumbRect.y && y < thumbRect.y + thumbRect.height) part = 2;
		if (part == 3 && y >= thumbRect.y + thumbRect.height) part = 4;
		if (drag) part = 2;

		if (drag) thumbRect.y = y - scrollDragOffset;

		// Arrows give direction 0/1 (percent), 2/3 (pixels), 4/5 (rows) or 6/7 (page) by
		// scrollEndMode; the track gives 8 (jump), 4/5 or 6/7 by scrollClickMode; the thumb gives
		// 9.
		int direction = 0;
		if (part == 0 || part == 1)
		{
			direction = part;
			if (scrollEndMode == 1) direction = part + 2;
			if (scrollEndMode == 2) direction = part + 4;
			if (scrollEndMode == 3) direction = part + 6;
		}
		if (part == 2) direction = 9;
		if (part == 3 || part == 4)
		{
			direction = 8;
			if (scrollClickMode == 1) direction = part + 1;
			if (scrollClickMode == 2) direction = part + 3;
		}

		int upRow = -1;
		int downRow = -1;
		double percent = scrollPercent[currentTab];
		int scrollRange = totalHeight - contentRect.height;
		if (direction == 0) newY = percent - scrollJump;
		if (direction == 1) newY = percent + scrollJump;
		// scrollJump pixels as a percentage in integer arithmetic: 10 pixels of a 1000-pixel list
		// is 1 percent.
		if (direction == 2) newY = percent - scrollJump * 100 / totalHeight;
		if (direction == 3) newY = percent + scrollJump * 100 / totalHeight;

		if (direction == 4 || direction == 5)
		{
			// upRow and downRow end scrollNodes rows before and after the first row whose top is
			// at or below scrollY.
			for (int i = 0; i < visibleRowCount[currentTab]; i++)
			{
				int yPos = rowRects[currentTab][i].y;
				if (yPos < scrollY[currentTab] && downRow == -1) upRow = i - scrollNodes + 1;
				if (yPos >= scrollY[currentTab] && downRow == -1) downRow = i + scrollNodes;
			}
		}

		if (direction == 4 && upRow >= 0) newY = (double) (rowRects[currentTab][upRow].y * 100) / scrollRange;
		if (direction == 5 && downRow >= 0) newY = (double) (rowRects[currentTab][downRow].y * 100) / scrollRange;
		// A page is the visible height less one line, as a percentage of the scroll range.
		if (direction == 6) newY = percent - (contentRect.height - lineHeight) * 100 / scrollRange;
		if (direction == 7) newY = percent + (contentRect.height - lineHeight) * 100 / scrollRange;
		// Jump: the click position within the track between the arrows becomes the percentage.
		if (direction == 8) newY = (thumbY - scrollBarWidth) * 100 / (height - 2 * scrollBarWidth);
		// Drag: the thumb's top, measured from the upper arrow, over the track length left free by
		// the thumb.
		if (direction == 9) newY = (thumbY - scrollBarWidth - scrollDragOffset) * 100 / (height - 2 * scrollBarWidth - thumbRect.height);

		scrollPercent[currentTab] = Math.max (Math.min (newY, 100.0), 0.0);
		// scrollY follows from the clamped percentage: 50 percent of a 400-pixel range is 200.
		scrollY[currentTab] = (int) ((totalHeights[currentTab] - contentRect.height) * scrollPercent[currentTab] / 100.0);
		System.gc ();

		int x = treeRect.x;
		int y1 = treeRect.y;
		Graphics graphics = getGraphics ();
		try
		{
			// Only the tree area is redrawn, through contentImage, and then copied to the screen.
			fillRectColor (contentGraphics, treeRect, palette[0]);
			drawScrollBar (contentGraphics, x, y1);
			contentClipGraphics.drawImage (tabImages[currentTab], contentRect.x - x, contentRect.y - y1 - scrollY[currentTab], null);
			graphics.drawImage (contentImage, x, y1, null);
		}
		catch (OutOfMemoryError err) {}
	}

	private void fillRectColor (Graphics gg, Rectangle rect, Color ch)
	{
		gg.setColor (ch);
		gg.fillRect (rect.x, rect.y, rect.width, rect.height);
	}

	public String getAction ()
	{
		if (hasSel ()) return actions[selectedTab][selectedItem];
		return null;
	}

	// Total height of the menu items; all items if all, otherwise only the expanded ones
	private int totalHeight (boolean all)
	{
		int total = 0;
		for (int row = 0; row < tabSizes[currentTab]; row++)
		{
			if (visible[currentTab][row]) total += lineCount[currentTab][row];
			if (!all && hasChildren[currentTab][row] && !open[currentTab][row]) row += childSpan[currentTab][row];
		}
		// Adds 10 pixels of padding: 12 lines of 14 pixels give 178.
		return total * lineHeight + 10;
	}

	public String getComment ()
	{
		if (hasSel ()) return comments[selectedTab][selectedItem];
		return null;
	}

	// Read a "|" separated parameter into four strings
	private String[] loadStrings (int param)
	{
		String value = paramString (param, null);
		String[] storage = new String[4];
		int n = 0;
		do
		{
			storage[n] = "";
		} while (++n < 4);
		// Parts missing from the value stay "".
		if (value != null)
		{
			StringTokenizer st = new StringTokenizer (value, "|");
			int i = 0;
			while (st.hasMoreTokens ())
			{
				storage[i] = st.nextToken ();
				i++;
			}
		}
		return storage;
	}

	/**
	 * Returns the ID token value of a row, or null.
	 */
	public String getID (int item, int tab)
	{
		if (hasParam (labels[tab][item], "id", null)) return parsedParams[0];
		return null;
	}

	// Load backgrounds and build the icons, scroll bar and frame images
	private boolean loadImages ()
	{
		// Background images are loaded, waited for, and copied into memory images through
		// PixelGrabber.
		if (topImageName != null || bottomImageName != null)
		{
			try
			{
				MediaTracker tracker = new MediaTracker (this);
				Image bg0 = null;
				Image bg1 = null;
				bgImage = null;
				bgImage2 = null;
				try
				{
					if (topImageName != null)
					{
						bg0 = getImage (codeBase, topImageName);
						tracker.addImage (bg0, 0);
					}
					if (bottomImageName != null)
					{
						bg1 = getImage (codeBase, bottomImageName);
						tracker.addImage (bg1, 0);
					}
					tracker.waitForAll ();
				}
				catch (Exception e) {}

				// A failed load is fatal (error 20) without an escape page; with one, the
				// backgrounds are dropped.
				if (tracker.isErrorID (0))
				{
					if (escapeUrl == null)
					{
						errorCode = 20;
						return false;
					}
					bg0 = null;
					bg1 = null;
					bgImage = null;
					bgImage2 = null;
				}

				if (bg0 != null)
				{
					int w = bg0.getWidth (null);
					int h = bg0.getHeight (null);
					int[] pix = new int[w * h];
					PixelGrabber pg = new PixelGrabber (bg0, 0, 0, w, h, pix, 0, w);
					try { pg.grabPixels (); } catch (Exception e) {}
					bgImage = createImage (new MemoryImageSource (w, h, pix, 0, w));
				}
				if (bg1 != null)
				{
					int w = bg1.getWidth (null);
					int h = bg1.getHeight (null);
					int[] pix = new int[w * h];
					PixelGrabber pg = new PixelGrabber (bg1, 0, 0, w, h, pix, 0, w);
					try { pg.grabPixels (); } catch (Exception e) {}
					bgImage2 = createImage (new MemoryImageSource (w, h, pix, 0, w));
				}
			}
			catch (Exception e)
			{
				bgImage = null;
				bgImage2 = null;
			}
		}
		System.gc ();

		// Tree lines
		int i = 0;
		// Pieces from drawArrow: 0 down, 1 up and down, 2 up, down and right, 3 up and right, 4
		// left and down, 5 left; layoutRows draws them per indent column. Slot 6 is replaced by
		// the collapsed marker below.
		do
		{
			icons[i] = createImage (indentWidth, lineHeight);
			drawBoxOn (icons[i], 0, 0, indentWidth, lineHeight, 0, 5);
			Graphics graphics = icons[i].getGraphics ();
			if (i == 5 || i == 4) drawArrow (graphics, 0);
			if (i == 0 || i == 1 || i == 2 || i == 4) drawArrow (graphics, 1);
			if (i == 2 || i == 3) drawArrow (graphics, 2);
			if (i == 1 || i == 2 || i == 3) drawArrow (graphics, 3);
		} while (++i < 7);

		// Expand and collapse markers
		icons[6] = createImage (7, 7);
		icons[7] = createImage (7, 7);
		Graphics g = icons[7].getGraphics ();
		g.setColor (Color.white);
		g.fillRect (0, 0, 6, 6);
		g.setColor (iconColors[3]);
		g.drawRect (0, 0, 6, 6);
		g.drawLine (2, 3, 4, 3);
		Graphics g1 = icons[6].getGraphics ();
		g1.drawImage (icons[7], 0, 0, null);
		g1.setColor (iconColors[3]);
		g1.drawLine (3, 2, 3, 4);

		// Parameters smi0 and smi1 replace the closed and open markers with image files.
		int n = 0;
		do
		{
			try
			{
				paramNames[19] = "smi" + n;
				String pic = paramString (19, null);
				if (pic != null)
				{
					MediaTracker tracker = new MediaTracker (this);
					icons[6 + n] = getImage (codeBase, pic);
					tracker.addImage (icons[6 + n], 0);
					tracker.waitForAll ();
				}
			}
			catch (Exception e) {}
		} while (++n < 2);

		// Icons 8 and 9 start as blank 14 by 11 images for the folders drawn below.
		int m = 8;
		do
		{
			icons[m] = createImage (14, 11);
			drawBoxOn (icons[m], 0, 0, 14, 11, 0, 5);
		} while (++m < 10);

		// Closed folder
		Graphics g2 = icons[8].getGraphics ();
		g2.setColor (Color.white);
		g2.fillRect (2, 3, 11, 7);
		g2.setColor (Color.lightGray);
		g2.fillRect (3, 4, 10, 6);
		g2.setColor (iconColors[0]);
		g2.fillRect (3, 4, 9, 5);
		g2.fillRect (2, 1, 6, 2);
		g2.setColor (Color.gray);
		g2.drawLine (2, 10, 12, 10);
		g2.drawLine (1, 2, 1, 9);
		g2.drawLine (13, 3, 13, 9);
		g2.drawLine (8, 2, 12, 2);
		g2.drawLine (7, 1, 7, 1);
		g2.drawLine (2, 1, 2, 1);
		g2.drawLine (3, 0, 6, 0);

		// Open folder
		Graphics g3 = icons[9].getGraphics ();
		g3.drawImage (icons[8], 0, 0, null);
		g3.setColor (iconColors[0]);
		g3.fillRect (2, 3, 11, 6);
		g3.setColor (Color.gray);
		g3.fillRect (0, 5, 11, 2);
		g3.drawLine (11, 7, 11, 8);
		g3.drawLine (1, 7, 1, 8);
		g3.drawLine (12, 9, 12, 9);
		g3.drawLine (2, 9, 2, 9);
		g3.setColor (Color.white);
		g3.drawLine (1, 6, 9, 6);
		g3.drawLine (2, 7, 2, 8);

		// Document
		icons[10] = createImage (10, 11);
		drawBoxOn (icons[10], 0, 0, 10, 11, 0, 5);
		Graphics g4 = icons[10].getGraphics ();
		g4.setColor (Color.white);
		g4.fillRect (0, 0, 9, 10);
		g4.setColor (Color.gray);
		g4.drawRect (0, 0, 9, 10);
		g4.setColor (iconColors[1]);
		g4.drawLine (2, 2, 4, 2);
		g4.drawLine (2, 4, 4, 4);
		g4.drawLine (2, 6, 7, 6);
		g4.drawLine (2, 8, 7, 8);
		g4.setColor (iconColors[2]);
		g4.fillRect (6, 2, 2, 3);

		// Checkbox
		icons[11] = createImage (11, 11);
		drawBoxOn (icons[11], 0, 0, 11, 11, 0, 5);
		Graphics g5 = icons[11].getGraphics ();
		g5.setColor (palette[0]);
		g5.fillRect (0, 0, 10, 10);
		g5.setColor (palette[3]);
		g5.fillRect (0, 0, 9, 9);
		g5.setColor (palette[5]);
		g5.fillRect (1, 1, 9, 9);
		g5.dispose ();

		// Scroll bar
		int arrowSize = scrollBarWidth;
		int half = scrollBarWidth / 2;
		int height = scrollRect.height;
		// A provisional thumb; paint rebuilds it at the computed size.
		scrollImages[3] = createImage (arrowSize, arrowSize);
		drawBoxOn (scrollImages[3], 0, 0, arrowSize, arrowSize, 2, 2);
		scrollImages[2] = createImage (arrowSize, height);
		drawBoxOn (scrollImages[2], 0, 0, arrowSize, height, 0, 1);
		drawBoxOn (scrollImages[2], 0, 0, arrowSize, arrowSize, 2, 2);
		drawBoxOn (scrollImages[2], 0, height - arrowSize, arrowSize, arrowSize, 2, 2);
		Graphics g6 = scrollImages[2].getGraphics ();
		g6.setColor (palette[3]);
		// Four lines of growing length form a triangle in each arrow button: at the top they widen
		// downward to point up, at the bottom they widen upward to point down.
		int k = 0;
		do
		{
			g6.drawLine (half - k, half + k - 1, half + k, half + k - 1);
			g6.drawLine (half - k, height - half - k + 1, half + k, height - half - k + 1);
		} while (++k < 4);

		// Frame
		int width = bounds ().width;
		int fullHeight = bounds ().height;
		scrollImages[1] = createImage (width, fullHeight);
		Graphics frame = scrollImages[1].getGraphics ();
		topOffset = topBarOn ? topBarHeight : 0;
		// A hidden tab bar means zero height for all later layout.
		tabBarHeight = tabsVisible ? tabBarHeight : 0;
		// Every hit rectangle starts empty, so controls that are absent are never hit.
		for (int r = 0; r < tabCount + 5; r++) hitRects[r] = new Rectangle (0, 0, 0, 0);

		if (topBarOn)
		{
			drawBoxOn (scrollImages[1], 0, 0, width, topBarHeight, 1, 4);
			frame.setColor (palette[7]);
			frame.setFont (fonts[2]);
			frame.drawString (uiTexts[4], 10, 14);
		}

		if (tabsVisible)
		{
			// Row lengths are trimmed to add up to tabCount, the last row taking what is left: 5
			// tabs in 2 rows of lengths 3 and 3 become 3 and 2, and lengths 1 and 1 become 1 and
			// 4.
			if (tabRows > tabCount) tabRows = tabCount;
			int rows = tabRows;
			int total = 0;
			for (int ii = 0; ii < tabRows; ii++)
			{
				if (tabRowLengths[ii] > tabCount - total)
				{
					tabRowLengths[ii] = tabCount - total;
					if (tabRowLengths[ii] == 0) rows--;
				}
				else if (ii == tabRows - 1) tabRowLengths[ii] = tabCount - total;
				total += tabRowLengths[ii];
			}
			tabRows = rows;
			layoutTabs ();
		}

		if (tvPosition > 0)
		{
			if (tvBorder)
			{
				drawBox (frame, sideRect.x, sideRect.y, sideRect.width, sideRect.height, 1, 4, false);
				drawBox (frame, sideRect.x + 3, sideRect.y + 3, sideRect.width - 6, sideRect.height - 6, -1, 6, false);
			}
			else drawBox (frame, sideRect.x, sideRect.y, sideRect.width, sideRect.height, 0, 6, false);

			// hitRects[0], where comments are drawn, lies inside the panel by the margin plus 4
			// for the border.
			int offset = tvMargin + (tvBorder ? 4 : 0);
			hitRects[0] = new Rectangle (sideRect.x + offset, sideRect.y + offset, sideRect.width - 2 * offset, sideRect.height - 2 * offset);
		}

		if (footerHeight > 0)
		{
			// The footer sits at the bottom, above a bottom side panel, and its two buttons split
			// the width.
			footerY = fullHeight - footerHeight;
			if (tvPosition == 3) footerY -= tvSize;
			hitRects[1] = new Rectangle (4, footerY + 3, width / 2 - 4, footerHeight - 6);
			hitRects[2] = new Rectangle (width / 2 + 4, footerY + 3, width / 2 - 8, footerHeight - 6);
		}
		System.gc ();
		return true;
	}

	public String getLabel ()
	{
		if (hasSel ()) return labels[selectedTab][selectedItem];
		return null;
	}

	public int getLastClicked ()
	{
		return lastClicked[selectedTab];
	}

	/**
	 * Reads, chapters and stores the current tab's rows; false on any failure, with errorCode set
	 * by the step that failed.
	 */
	private boolean loadTabRows ()
	{
		String[][] strings = loadEntries ();
		if (strings == null) return false;

		String[][] split = splitRows (strings, true);
		if (split == null) return false;

		if (!applyRows (split)) return false;
		return true;
	}

	/**
	 * Returns the selected row as "label|depth|icon|action|comment" with one-based depth; without
	 * a selection the parts are null and the result is "null|null|null|null|null".
	 */
	public String getMenuItem ()
	{
		String[] returnString = new String[5];
		if (hasSel ())
		{
			returnString[0] = labels[selectedTab][selectedItem];
			returnString[1] = "" + (depth[selectedTab][selectedItem] + 1);
			returnString[2] = "" + iconIndex[selectedTab][selectedItem];
			returnString[3] = actions[selectedTab][selectedItem];
			returnString[4] = comments[selectedTab][selectedItem];
		}
		return returnString[0] + "|" + returnString[1] + "|" + returnString[2] + "|" + returnString[3] + "|" + returnString[4];
	}

	public int getMenuSize (int tab)
	{
		if (!validTab (tab)) return -1;
		return tabSizes[tab];
	}

	private String paramString (int param, String defaultStr)
	{
		String def = getParameter (paramNames[param]);
		return def != null ? def : defaultStr;
	}

	/**
	 * mode is the radix. Decimal values are clamped to min..max, hexadecimal colour values are
	 * not, and text that does not parse gives the default. Example: lineheight "100" with max 50
	 * gives 50, and "ff0000" in radix 16 gives 16711680.
	 */
	private int paramInt (int param, int max, int min, int defaultInt, int mode)
	{
		int num = defaultInt;
		try
		{
			String def = getParameter (paramNames[param]);
			if (def != null) num = Integer.parseInt (def, mode);
			if (mode == 10) num = Math.min (Math.max (num, min), max);
		}
		catch (NumberFormatException e) { num = defaultInt; }
		return num;
	}

	// Selected items as a quoted list; what: 0 = id, 1 = text, other = index
	public String getSelections (int what, int expanded)
	{
		// expanded 0 reports only checked leaves, 1 checked parents too, 2 checked parents but
		// then skips their subtree (except for row 0).
		boolean includeParents = expanded > 0;
		boolean ignoreChildren = expanded == 2;

		// The list is quoted items joined by ",": ids x and y give "x","y", and no match gives
		// just two quote marks.
		String str = "\"";
		for (int item = 0; item < tabSizes[selectedTab]; item++)
		{
			if (check[selectedTab][item] == 1 && (includeParents || !hasChildren[selectedTab][item]))
			{
				if (what == 0 || what == 1)
				{
					StringTokenizer tokens = new StringTokenizer (labels[selectedTab][item], delimiters);
					while (tokens.hasMoreTokens ())
					{
						if (matchParam (tokens.nextToken ().trim (), what == 1 ? "text" : "id", null))
						{
							if (str.length () > 1) str = str + "\",\"";
							str = str + parsedParams[0];
						}
					}
				}
				else
				{
					if (str.length () > 1) str = str + "\",\"";
					str = str + item;
				}
			}

			if (ignoreChildren && hasChildren[selectedTab][item] && check[selectedTab][item] == 1 && item != 0) item += childSpan[selectedTab][item];
		}
		return str + "\"";
	}

	public int getState ()
	{
		if (selectedItem >= 0) return check[selectedTab][selectedItem];
		return -1;
	}

	public int getTab () { return currentTab; }

	public boolean handleEvent (Event event)
	{
		// Trial notice with delay
		long now = System.currentTimeMillis ();
		// At most every 40 seconds, the next event first paints the notice at a random place over
		// the applet and holds the event thread for 4 seconds.
		if (now - lastNagTime > 39999L)
		{
			Graphics graphics = getGraphics ();
			graphics.setColor (Color.white);
			graphics.fillRect (0, 0, bounds ().width, bounds ().height);
			graphics.setFont (new Font ("Helvetica", 0, 11));
			graphics.setColor (Color.black);
			Random random = new Random ();
			int x = (int) (random.nextDouble () * (bounds ().width - 200));
			int y = (int) (random.nextDouble () * (bounds ().height - 100));
			int left = Math.max (0, x);
			int top = Math.max (0, y);
			int i = 1;
			do
			{
				graphics.drawString (trialLines[i], left + 5, top + i * 13);
			} while (++i < 7);
			try { Thread.sleep (3999L); } catch (Exception e) {}
			lastNagTime = now;
			repaint ();
		}

		try
		{
			// Action event: search field or popup menu
			if (event.id == Event.ACTION_EVENT)
			{
				// Enter in the search field steps to the next match (scope 4); popup commands
				// arrive as their labels and are matched ignoring case.
				if (event.target == searchField) doSearch (4);
				else
				{
					String command = event.arg.toString ();
					if (command.equalsIgnoreCase ("undo")) undo ();
					if (command.equalsIgnoreCase ("cut")) cut ();
					if (command.equalsIgnoreCase ("delete")) deleteItem ();
					if (command.equalsIgnoreCase ("copy")) copy ();
					if (command.equalsIgnoreCase ("copy all")) copyAll ();
					if (command.equalsIgnoreCase ("paste above")) paste (-1);
					if (command.equalsIgnoreCase ("paste as submenu")) paste (0);
					if (command.equalsIgnoreCase ("paste below")) paste (1);
					if (command.equalsIgnoreCase ("move to top")) move (0);
					if (command.equalsIgnoreCase ("move to end")) move (1);
					if (command.equalsIgnoreCase ("move up")) move (2);
					if (command.equalsIgnoreCase ("move down")) move (3);
					if (command.equalsIgnoreCase ("indent")) move (4);
					if (command.equalsIgnoreCase ("unindent")) move (5);
				}
			}

			// Action keys
			if (event.id == Event.KEY_ACTION)
			{
				// Keys act on the shown tab.
				selectedTab = currentTab;
				// Insert
				if (event.key == Event.INSERT && keyEditor)
				{
					// Insert with Control pastes below, with Meta as submenu, with Shift above.
					if (event.controlDown ()) paste (1);
					if (event.metaDown ()) paste (0);
					if (event.shiftDown ()) paste (-1);
				}
				// Home
				if (event.key == Event.HOME)
				{
					// With a modifier and the key editor on, Home, End, Up, Down, Right and Left
					// move the selected branch; otherwise they move the selection.
					if (event.modifiers > 0 && keyEditor) move (0);
					else
					{
						selectedItem = 0;
						scrollY[currentTab] = 0;
						scrollPercent[currentTab] = 0.0;
						select ();
						update (getGraphics ());
					}
				}
				// End
				if (event.key == Event.END)
				{
					if (event.modifiers > 0 && keyEditor) move (1);
					else
					{
						if (scrollable)
						{
							// End scrolls by stepping the down arrow 20 times, then selects the
							// row at the last visible position.
							int i = 0;
							do
							{
								scrollTo (5000, false);
							} while (++i < 20);
						}
						selectedItem = rowToItem[currentTab][visibleRowCount[currentTab] - 1];
						select ();
						update (getGraphics ());
					}
				}
				// Up
				if (event.key == Event.UP)
				{
					if (event.modifiers > 0 && keyEditor) move (2);
					else
					{
						// Up steps selectedItem back until it is the item at some visible
						// position, passing rows inside closed branches, then scrolls up by that
						// row's height.
						boolean found = false;
						int row = 0;
						while (selectedItem >= 0 && !found)
						{
							selectedItem--;
							for (row = 0; row < visibleRowCount[currentTab]; row++)
							{
								if (rowToItem[currentTab][row] == selectedItem)
								{
									found = true;
									break;
								}
							}
						}
						select ();
						if (row >= 0 && row < visibleRowCount[currentTab] - 1) scrollY[currentTab] -= rowRects[currentTab][row].height;
						if (scrollY[currentTab] < 0) scrollY[currentTab] = 0;
						scrollPercent[currentTab] = scrollY[currentTab] * 100 / (totalHeights[currentTab] - contentRect.height);
						scrollPercent[currentTab] = Math.max (Math.min (scrollPercent[currentTab], 100.0), 0.0);
						refresh ();
						update (getGraphics ());
					}
				}
				// Down
				if (event.key == Event.DOWN)
				{
					if (event.modifiers > 0 && keyEditor) move (3);
					else
					{
						if (selectedItem < 0) selectedItem = 0;
						int from = selectedItem;
						boolean found = false;
						int row = 0;
						while (selectedItem >= 0 && selectedItem < tabSizes[currentTab] && !found)
						{
							selectedItem++;
							for (row = 0; row < visibleRowCount[currentTab]; row++)
							{
								if (rowToItem[currentTab][row] == selectedItem)
								{
									found = true;
									break;
								}
							}
						}
						// Past the last visible item the selection stays where it was.
						if (!found) selectedItem = from;
						select ();
						// Scrolls down by the row's height, held within the scroll range;
						// scrollPercent is derived back from scrollY.
						if (row >= 0 && row < visibleRowCount[currentTab] - 1) scrollY[currentTab] += rowRects[currentTab][row].height;
						if (scrollY[currentTab] > totalHeights[currentTab] - contentRect.height) scrollY[currentTab] = totalHeights[currentTab] - contentRect.height;
						scrollPercent[currentTab] = scrollY[currentTab] * 100 / (totalHeights[currentTab] - contentRect.height);
						scrollPercent[currentTab] = Math.max (Math.min (scrollPercent[currentTab], 100.0), 0.0);
						refresh ();
						update (getGraphics ());
					}
				}
				// Right or left
				if (event.key == Event.RIGHT || event.key == Event.LEFT)
				{
					// Right and Left toggle the selected branch.
					if (event.modifiers > 0 && keyEditor) move (event.key == Event.RIGHT ? 4 : 5);
					else if (selectedItem >= 0 && selectedItem < tabSizes[selectedTab]) toggleOpen (selectedItem, false);
				}
				// Page up and page down
				if (scrollable)
				{
					// Page keys act like the arrow buttons, so how far they move depends on
					// scrollEndMode.
					if (event.key == Event.PGUP) scrollTo (0, false);
					if (event.key == Event.PGDN) scrollTo (5000, false);
				}
			}

			// Key press
			if (event.id == Event.KEY_PRESS)
			{
				// Tab key switches to the next tab
				if (event.key == Event.TAB)
				{
					// Tab cycles through the tabs, wrapping to 0.
					int tab = currentTab + 1;
					if (tab >= tabCount) tab = 0;
					setTab (tab);
				}
				if (keyEditor)
				{
					if (event.key == Event.ESCAPE) undo ();
					// Delete with a modifier cuts and without one deletes; Escape undoes.
					if (event.key == Event.DELETE)
					{
						if (event.modifiers > 0) cut ();
						else deleteItem ();
					}
					// Control with these key values copies, undoes and refreshes.
					if (event.key == 3 && event.controlDown ()) copy ();
					if (event.key == 21 && event.controlDown ()) undo ();
					if (event.key == 18 && event.controlDown ()) refresh ();
				}
			}
		}
		catch (Exception e) {}
		return super.handleEvent (event);
	}

	public void hideItem ()
	{
		if (selectedItem >= 0) visible[selectedTab][selectedItem] = false;
	}

	public void init ()
	{
		System.gc ();
		// Parameter names in index order; paramString and paramInt refer to them by position, so
		// inserting a name shifts every later index.
		String names = "escapepage.copyright.textcol.imgXoffset.imgYoffset.textstyle.textfont.textsize"
				+ ".bgcol.tabstart.tabnumber.tabwidth.tabname.gradient.tabsource.startlevel"
				+ ".scrollwidth.scrolljump.buttons.dummy.topbar.tvsize.slidehotspot.tabalign.iconcol"
				+ ".icon.indexmaxsize.menuclosetrigger.indexbytesize.text.sub.push.nodelogic.setlogic"
				+ ".empty.searchboxX.searchboxW.searchfontsize.search.topbarheight.onLoadApplet"
				+ ".tabbar.iconXoffset.iconYoffset.-.menustyles.bgimage1.bgimage2.searchtype"
				+ ".searchframe.searchtab.searchURL.tabsourcetype.icons.popupeditor.dndeditor.keyeditor.menuencoding"
				+ ".locklevel.onLoadIndex.onSwitch.onCheck.databasesize.actionhotspot.smi.delimiter"
				+ ".tabheight.tabfont.tabfontstyle.tabfontsize.lineheight.controlfont.controlfontstyle.controlfontsize"
				+ ".textXoffset.textYoffset.onTryDrag.tabtextXoffset.tabtextYoffset.tvposition.tvmargin.tvborder"
				+ ".menuborder.searchbuttons.searchfield.onClickScroll.onClickScrollEnd"
				+ ".menuchoptrigger.menuchopsize.scrollnodes.tabborder.menuchopnode.menuindent.checkboxicons"
				+ ".onClick.checkboxes.searchchopsize.searchchopnode.searchtopnode.searchtextcolour.menuextendmode"
				+ ".tvfont.tvfontsize.searchfont.tabicon.tabiconXoffset.tabiconYoffset.tabrows";
		paramNames = new String[110];
		int count = 0;
		StringTokenizer st = new StringTokenizer (names, ".");
		while (st.hasMoreTokens ())
		{
			paramNames[count] = st.nextToken ();
			count++;
		}

		// Colours
		styleCount = paramInt (45, 50, 3, 3, 10);
		textColors = new Color[styleCount][20];
		palette = new Color[12];
		tabColors = new Color[9];
		// Base colours default to system colours; palette[2], [6] to [11] and the style-0 text
		// defaults copy them before the bgcol overrides, so a bgcol value does not carry over to
		// those copies.
		palette[5] = SystemColor.window;
		palette[4] = SystemColor.controlShadow;
		palette[0] = SystemColor.controlHighlight;
		palette[3] = SystemColor.controlDkShadow.darker ();
		palette[1] = SystemColor.control;
		palette[11] = palette[1];
		int i = 0;
		do
		{
			textColors[0][i] = palette[3];
		} while (++i < 20);
		textColors[0][2] = palette[5];
		textColors[0][4] = palette[5];
		textColors[0][5] = palette[1];
		textColors[0][7] = palette[0];
		textColors[0][10] = palette[5];
		textColors[0][12] = palette[5];
		textColors[0][13] = palette[1];
		textColors[0][16] = palette[5];
		textColors[0][18] = palette[5];
		textColors[0][19] = palette[1];
		palette[2] = palette[4];
		palette[6] = palette[1];
		palette[7] = palette[0];
		palette[8] = palette[4];
		palette[9] = palette[0];
		palette[10] = palette[3];
		i = 0;
		do
		{
			// textcol1 to textcol3 set slots 0 to 2 of style 0.
			paramNames[19] = paramNames[2] + (i + 1);
			textColors[0][i] = new Color (paramInt (19, 0, 0, textColors[0][i].getRGB (), 16));
		} while (++i < 3);
		// bgcol1 to bgcol5 override palette slots 0, 3, 4, 5 and 1 in that order.
		int[] paletteSlots = { 0, 3, 4, 5, 1 };
		i = 0;
		do
		{
			paramNames[19] = paramNames[8] + (i + 1);
			palette[paletteSlots[i]] = new Color (paramInt (19, 0, 0, palette[paletteSlots[i]].getRGB (), 16));
		} while (++i < 5);
		i = 0;
		do
		{
			// menu0colour to menu11colour then override each palette slot.
			paramNames[19] = "menu" + i + "colour";
			palette[i] = new Color (paramInt (19, 0, 0, palette[i].getRGB (), 16));
		} while (++i < 12);
		i = 3;
		do
		{
			// textcol4 to textcol20 set the remaining style-0 slots.
			paramNames[19] = paramNames[2] + (i + 1);
			textColors[0][i] = new Color (paramInt (19, 0, 0, textColors[0][i].getRGB (), 16));
		} while (++i < 20);
		i = 0;
		do
		{
			// Every style, style 0 included, then reads text<slot>colour<style>, defaulting to
			// style 0's colour.
			for (int style = 0; style < styleCount; style++)
			{
				paramNames[19] = "text" + i + "colour" + style;
				textColors[style][i] = new Color (paramInt (19, 0, 0, textColors[0][i].getRGB (), 16));
			}
		} while (++i < 20);
		iconColors[0] = palette[1];
		iconColors[1] = Color.blue;
		iconColors[2] = Color.red;
		iconColors[3] = palette[4];
		iconColors[4] = Color.white;
		i = 0;
		do
		{
			paramNames[19] = paramNames[24] + (i + 1);
			iconColors[i] = new Color (paramInt (19, 0, 0, iconColors[i].getRGB (), 16));
		} while (++i < 5);
		tabColors[0] = palette[7];
		tabColors[1] = palette[8];
		tabColors[2] = palette[7];
		tabColors[3] = palette[8];
		tabColors[4] = palette[4];
		tabColors[5] = palette[9];
		tabColors[6] = palette[0];
		tabColors[7] = palette[3];
		tabColors[8] = palette[11];
		i = 0;
		do
		{
			paramNames[19] = "tab" + i + "colour";
			tabColors[i] = new Color (paramInt (19, 0, 0, tabColors[i].getRGB (), 16));
		} while (++i < 9);

		// Fonts
		copyright = paramString (1, " ");
		lineHeight = paramInt (70, 50, 6, 14, 10);
		String defaultFont = "Verdana";
		fonts = new ToolkitFont[5];
		metrics = new FontMetrics[5];
		// Each font takes a name, style and size from the parameters, the size clamped to 6..30.
		fonts[0] = new ToolkitFont (paramString (6, defaultFont), paramInt (5, 3, 0, 0, 10), paramInt (7, 30, 6, 11, 10));
		fonts[1] = new ToolkitFont (paramString (67, defaultFont), paramInt (68, 3, 0, 0, 10), paramInt (69, 30, 6, 10, 10));
		fonts[2] = new ToolkitFont (paramString (71, defaultFont), paramInt (72, 3, 0, 1, 10), paramInt (73, 30, 6, 10, 10));
		fonts[3] = new ToolkitFont (paramString (101, defaultFont), Font.PLAIN, paramInt (102, 30, 6, 10, 10));
		fonts[4] = new ToolkitFont (paramString (103, defaultFont), Font.PLAIN, paramInt (37, 30, 6, 10, 10));
		i = 0;
		do
		{
			metrics[i] = fonts[i].getFontMetrics ();
		} while (++i < 5);

		// Options
		topImageName = paramString (46, null);
		bottomImageName = paramString (47, null);
		// maxRows sizes each per-row array below as (tabCount + 2) * maxRows; maxBytes defaults to
		// 250 bytes per row.
		maxRows = paramInt (26, 500000, 100, 1000, 10);
		closeTrigger = paramInt (27, 10000, 0, 0, 10);
		maxBytes = paramInt (28, 4000000, 20000, maxRows * 250, 10);
		try
		{
			documentBase = getDocumentBase ();
			codeBase = getCodeBase ();
			// Any failure leaves escapeUrl null, which makes load errors fatal.
			escapeUrl = new URL (documentBase, paramString (0, null));
		}
		catch (Throwable e) { escapeUrl = null; }
		indentWidth = paramInt (92, 50, 12, 12, 10);
		scrollBarWidth = paramInt (16, 19, 7, 11, 10);
		scrollFactor = 1;
		scrollJump = paramInt (17, 100, 1, 10, 10);
		startLevel = paramInt (15, 49, 0, 0, 10);
		gradients = paramString (13, "0").equalsIgnoreCase ("1");
		footerHeight = paramString (18, "1").equalsIgnoreCase ("1") ? 20 : 0;
		tabsVisible = paramString (41, "on").equalsIgnoreCase ("on");
		tabBarHeight = paramInt (66, 50, 0, 16, 10);
		topBarOn = paramString (20, "on").equalsIgnoreCase ("on");
		topBarHeight = topBarOn ? paramInt (39, 50, 10, 20, 10) : 0;
		tvPosition = paramInt (79, 3, 0, 0, 10);
		tvSize = paramInt (21, 200, 0, 0, 10);
		tvMargin = paramInt (80, 20, 0, 0, 10);
		tvBorder = paramString (81, "1").equalsIgnoreCase ("1");
		padded = paramString (82, "1").equalsIgnoreCase ("1");
		tabBorder = paramString (90, "0").equalsIgnoreCase ("1");
		tabCount = paramInt (10, 20, 1, 2, 10);
		// Without a tab bar there is one tab.
		if (!tabsVisible) tabCount = 1;
		tabStart = paramInt (9, tabCount - 1, 0, 0, 10);
		tabRows = paramInt (107, 10, 1, 1, 10);
		imgOffsetX = paramInt (3, 50, -50, 0, 10);
		imgOffsetY = paramInt (4, 50, -50, 0, 10);
		slideHotspot = paramInt (22, 2, 0, 0, 10);
		tabAlign = paramInt (23, 1, 0, 0, 10);
		pushMode = paramInt (31, 2, 0, 0, 10);
		nodeLogic = paramInt (32, 4, 0, 0, 10);
		setLogic = paramInt (33, 2, 0, 0, 10);
		// comboCheck and parentLogic follow from nodeLogic, as described at those fields.
		comboCheck = nodeLogic == 0 || nodeLogic == 2;
		parentLogic = nodeLogic < 2;
		showSearchField = paramString (38, "off").equalsIgnoreCase ("on");
		searchType = paramInt (48, 3, 0, 0, 10);
		searchFrame = paramString (49, "_blank");
		searchTab = paramInt (50, tabCount, -1, -1, 10);
		searchUrl = paramString (51, null);
		searchButtons = paramInt (83, 3, 0, 3, 10);
		searchFieldMode = paramInt (84, 2, 0, 0, 10);
		scrollClickMode = paramInt (85, 2, 0, 0, 10);
		scrollEndMode = paramInt (86, 3, 0, 0, 10);
		scrollNodes = paramInt (89, 20, 1, 1, 10);
		popupEditor = paramString (54, "on").equalsIgnoreCase ("on");
		dndEditor = paramString (55, "on").equalsIgnoreCase ("on");
		keyEditor = paramString (56, "on").equalsIgnoreCase ("on");
		textFontEncoding = paramString (57, null);
		lockLevel = paramInt (58, 5, -1, -1, 10);
		maxEntries = paramInt (62, 50000000, maxRows, maxRows, 10);
		actionHotspot = paramInt (63, 2, 0, 0, 10);
		showExpandIcons = paramString (64, "on").equalsIgnoreCase ("on");
		delimiters = paramString (65, ";");
		showRowIcons = !paramString (53, "on").equalsIgnoreCase ("off");
		iconOffsetX = paramInt (42, 100, -100, 0, 10);
		iconOffsetY = paramInt (43, 100, -100, 0, 10);
		textOffsetX = paramInt (74, 100, -100, 0, 10);
		textOffsetY = paramInt (75, 100, -100, 0, 10);
		dragScript = paramString (76, null);
		tabTextOffsetX = paramInt (77, 100, -100, 0, 10);
		tabTextOffsetY = paramInt (78, 100, -100, 0, 10);
		tabIconOffsetX = paramInt (105, 100, -100, 0, 10);
		tabIconOffsetY = paramInt (106, 100, -100, 0, 10);
		checkIcons = paramString (93, "on").equalsIgnoreCase ("on");
		extendEdit = paramString (100, "0").equalsIgnoreCase ("1");

		uiTexts = new String[15];
		String[] defaults = { "Select", "SUBMIT", "CLEAR", "NEXT", " ", " ", " ", "Nothing found", " ", " ", "LIST",
				"Searched for", "Searched in", "Number of matches", "Search Results" };
		i = 0;
		do
		{
			// text0 to text14, falling back to the defaults above.
			paramNames[19] = paramNames[29] + i;
			uiTexts[i] = paramString (19, defaults[i]);
		} while (++i < 15);
		i = 0;
		do
		{
			// sub0 to sub9 give the replacement for the prefixes "sub0:" to "sub9:".
			paramNames[19] = paramNames[30] + i;
			subPrefixes[i][0] = paramString (19, "LINK:");
			subPrefixes[i][1] = paramNames[30] + i + ":";
		} while (++i < 10);

		// User icons, "normal,highlighted"
		i = 0;
		do
		{
			try
			{
				// A missing icon parameter makes indexOf throw on null, and the catch leaves both
				// images null.
				paramNames[19] = paramNames[25] + i;
				String normal = paramString (19, null);
				String hilite = normal;
				int comma = normal.indexOf (",");
				// Without a comma the same image serves both states.
				if (comma > -1)
				{
					hilite = normal.substring (comma + 1);
					normal = normal.substring (0, comma);
				}
				if (normal != null)
				{
					MediaTracker tracker = new MediaTracker (this);
					rowIcons[i][0] = getImage (codeBase, normal);
					tracker.addImage (rowIcons[i][0], 0);
					tracker.waitForAll ();
				}
				if (hilite != null)
				{
					MediaTracker tracker = new MediaTracker (this);
					rowIcons[i][1] = getImage (codeBase, hilite);
					tracker.addImage (rowIcons[i][1], 0);
					tracker.waitForAll ();
				}
			}
			catch (Exception e)
			{
				rowIcons[i][0] = null;
				rowIcons[i][1] = null;
			}
		} while (++i < 50);

		// Layout
		int width = bounds ().width;
		int height = bounds ().height;
		// The tree starts below the padding, top bar and tab bar; the side panel then takes tvSize
		// from its side.
		int top = (padded ? 4 : 0) + (topBarOn ? topBarHeight : 0) + (tabsVisible ? tabBarHeight : 0);
		int bottom = padded ? 4 : 0;
		int left = padded ? 4 : 0;
		int right = padded ? 4 : 0;
		int treeX = left;
		int treeY = top;
		int treeW = width - left - right;
		int treeH = height - top - bottom - footerHeight;
		int barTop = topBarOn ? topBarHeight : 0;
		int sideHeight = height - barTop - footerHeight;
		if (tvPosition == 1)
		{
			treeW -= tvSize;
			sideRect = new Rectangle (width - tvSize, barTop, tvSize, sideHeight);
		}
		if (tvPosition == 2)
		{
			treeX += tvSize;
			treeW -= tvSize;
			sideRect = new Rectangle (0, barTop, tvSize, sideHeight);
		}
		if (tvPosition == 3)
		{
			treeH -= tvSize;
			sideRect = new Rectangle (0, height - tvSize, width, tvSize);
		}
		treeRect = new Rectangle (treeX, treeY, treeW, treeH);
		contentImage = createImage (treeW, treeH);
		contentGraphics = contentImage.getGraphics ();
		// The scroll bar takes the rightmost scrollBarWidth pixels of the tree area; contentRect
		// is the rest.
		int scrollX = treeX + treeW - scrollBarWidth;
		int contentWidth = treeW - scrollBarWidth;
		scrollRect = new Rectangle (scrollX, treeY, scrollBarWidth, treeH);
		contentRect = new Rectangle (treeX, treeY, contentWidth, treeH);
		contentClipGraphics = contentImage.getGraphics ();
		// The clip is in contentImage coordinates, whose origin is treeRect's corner.
		contentClipGraphics.clipRect (treeX - treeRect.x, treeY - treeRect.y, contentWidth, treeH);

		// Row data, two spare tabs for backup and sub index loading
		labels = new String[tabCount + 2][maxRows];
		comments = new String[tabCount + 2][maxRows];
		actions = new String[tabCount + 2][maxRows];
		hasChildren = new boolean[tabCount + 2][maxRows];
		open = new boolean[tabCount + 2][maxRows];
		lastInGroup = new boolean[tabCount + 2][maxRows];
		childSpan = new short[tabCount + 2][maxRows];
		depth = new byte[tabCount + 2][maxRows];
		textWidth = new int[tabCount + 2][maxRows];
		lineCount = new byte[tabCount + 2][maxRows];
		iconIndex = new byte[tabCount + 2][maxRows];
		check = new int[tabCount + 2][maxRows];
		editMode = new boolean[tabCount + 2][maxRows];
		visible = new boolean[tabCount + 2][maxRows];
		enabled = new boolean[tabCount + 2][maxRows];
		checkable = new boolean[tabCount + 2][maxRows];
		// Display arrays are sized for real tabs only.
		rowRects = new Rectangle[tabCount][maxRows];
		rowHitRects = new Rectangle[tabCount][maxRows];
		rowToItem = new int[tabCount][maxRows];
		textPixelWidth = new int[tabCount][maxRows];
		visibleRowCount = new int[tabCount];
		visibleItemCount = new int[tabCount];
		tabSizes = new int[tabCount + 2];
		tabSources = new String[tabCount + 2];
		scrollPercent = new double[tabCount];
		scrollY = new int[tabCount];
		totalHeights = new int[tabCount];
		fullHeights = new int[tabCount];
		tabWidths = new int[tabCount];
		sourceTypes = new int[tabCount + 2];
		tabNames = new String[tabCount];
		tabIcons = new int[tabCount];
		hitRects = new Rectangle[tabCount + 5];
		tabImages = new Image[tabCount];
		// applyRows also marks rows of the spare tabs.
		selectIndex = new int[tabCount + 2];
		onLoadIndex = new int[tabCount + 2];
		hoverRow = new int[tabCount];
		focusItem = new int[tabCount];
		lastClicked = new int[tabCount];
		scrollOffsets = new int[tabCount];
		thumbSizes = new int[tabCount];
		clipboardRows = new String[maxRows][5];
		undoRows = new String[maxRows][5];
		clipboardCount = 0;
		undoCount = 0;
		tabFlags = new boolean[tabCount];
		for (int tab = 0; tab < tabCount; tab++)
		{
			// Per-tab parameters use composed names: tabsource0, tabsourcetype0, tabname0,
			// tabwidth0 and tabicon0 for tab 0.
			paramNames[19] = paramNames[14] + tab;
			tabSources[tab] = paramString (19, null);
			paramNames[19] = paramNames[52] + tab;
			sourceTypes[tab] = paramInt (19, 4, 0, 3, 10);
			paramNames[19] = paramNames[12] + tab;
			tabNames[tab] = paramString (19, "Tab " + tab);
			paramNames[19] = paramNames[11] + tab;
			tabWidths[tab] = paramInt (19, 100, 5, 25, 10);
			paramNames[19] = paramNames[104] + tab;
			tabIcons[tab] = paramInt (19, 50, -1, -1, 10);
			tabSizes[tab] = 0;
			selectIndex[tab] = -1;
			scrollPercent[tab] = 0.0;
			scrollY[tab] = 0;
			thumbSizes[tab] = scrollBarWidth;
			scrollOffsets[tab] = 0;
			hoverRow[tab] = 0;
			focusItem[tab] = 0;
			lastClicked[tab] = -1;
			onLoadIndex[tab] = -1;
			for (int row = 0; row < maxRows; row++)
			{
				check[tab][row] = 0;
			}
			tabFlags[tab] = true;
		}
		tabRowLengths = new int[tabRows];
		for (int row = 0; row < tabRows; row++)
		{
			paramNames[19] = "tabrow" + row + "length";
			tabRowLengths[row] = paramInt (19, 50, 1, 1, 10);
		}
		scrollDragOffset = -1;
		thumbRect = new Rectangle (0, 0, 0, 0);
		System.gc ();

		if (showSearchField)
		{
			int gap = paramInt (35, 1000, 10, 80, 10);
			int columns = paramInt (36, 1000, 4, 12, 10);
			setLayout (new FlowLayout (FlowLayout.LEFT, gap, 2));
			searchField = new TextField (columns);
			searchField.setBackground (palette[5]);
			searchField.setForeground (new Color (paramInt (99, 0, 0, palette[8].getRGB (), 16)));
			searchField.setFont (fonts[4]);
		}

		// No custom cursor on a Mac unless the VM is from Sun or Microsoft
		boolean mac = false;
		boolean sun = false;
		boolean microsoft = false;
		try
		{
			if (System.getProperty ("os.name").toLowerCase ().indexOf ("mac") != -1) mac = true;
			String vendor = System.getProperty ("java.vendor");
			if (vendor.toLowerCase ().indexOf ("sun") != -1) sun = true;
			if (vendor.toLowerCase ().indexOf ("microsoft") != -1) microsoft = true;
		}
		catch (Exception e) {}
		cursor = mac && !sun && !microsoft ? null : new icurs (this);
		// The Tab key switches tabs in handleEvent instead of moving the focus.
		setFocusTraversalKeysEnabled (false);
	}

	// Check the trial notice, then load images and all tabs
	private void checkTrial ()
	{
		System.gc ();
		fillRectColor (getGraphics (), bounds (), palette[0]);
		structureLoaded = false;
		state = escapeUrl == null ? 2 : 3;
		int count = 8;
		trialLines = new String[count];
		trialLines[0] = "Example Vendorsoft Ltd. (www.v.example)";
		trialLines[1] = "iTree Pro-XQ Powertree";
		trialLines[2] = "\u00a9 Example Vendorsoft Ltd.";
		trialLines[3] = "http://www.v.example";
		trialLines[4] = "TRIAL VERSION";
		trialLines[5] = "Unregistered";
		trialLines[6] = "Trial delay of 4 seconds";
		trialLines[7] = "Actual Location";
		for (int i = 1; i < count; i++)
		{
			System.out.println (trialLines[i]);
		}

		// Checksum over the notice lines
		int checksum = 0;
		String all = "";
		for (int i = 0; i < count; i++)
		{
			all = all + trialLines[i];
		}
		for (int i = 0; i < all.length (); i++)
		{
			checksum += all.charAt (i) * i;
		}
		if (!copyright.equalsIgnoreCase (trialLines[0]))
		{
			errorCode = 9;
			state = 1;
			return;
		}
		if (checksum != 1338763)
		{
			errorCode = 30;
			state = 1;
			return;
		}

		String[] location = new String[4];
		location[0] = codeBase.getProtocol ().toString ().toLowerCase ();
		location[1] = codeBase.getHost ().toString ().toLowerCase ();
		location[1] = location[1] + codeBase.getFile ().toString ().toLowerCase ();
		System.out.println (location[1]);
		structureLoaded = true;

		int tab = 0;
		try
		{
			if (!loadImages ())
			{
				state = 1;
				return;
			}
		}
		catch (Exception e)
		{
			System.out.println (e);
			errorCode = 7;
			state = 1;
			return;
		}

		for (; tab < tabCount; tab++)
		{
			currentTab = tab;
			errorCode = 0;
			try
			{
				if (loadTabRows ())
				{
					layoutAll ();
					for (int i = 0; i < tabSizes[tab]; i++)
					{
						if (checkable[tab][i] && hasParam (labels[tab][i], "checked", null)) toggleCheck (i, tab);
					}
					int shown = 0;
					for (int i = 0; i < tabSizes[tab]; i++)
					{
						if (visible[tab][i]) shown++;
						if (hasChildren[tab][i] && !open[tab][i]) i += childSpan[tab][i];
					}
					if (shown >= closeTrigger)
					{
						updateOpenState (-1);
						layoutRows (true);
					}
					else layoutRows (true);
				}
			}
			catch (Exception e) {}
			if (tabImages[tab] == null)
			{
				System.out.println ("Tab " + tab + ": error " + errorCode + "," + errorDetail);
			}
		}
		buildPopups ();
		state = 0;
		currentTab = 0;
		if (!initialized && structureLoaded)
		{
			update (getGraphics ());
			String script = paramString (40, null);
			if (script != null) runScript (script);
			setTab (tabStart);
			select ();
		}
		initialized = true;
	}

	private void showSearchBar ()
	{
		removeAll ();
		try { Thread.sleep (1000L); } catch (Exception e) {}
		add (searchField);
		validate ();
		repaint ();
		searchField.requestFocus ();
		int right = searchField.location ().x + searchField.size ().width;
		int barHeight = topBarOn ? topBarHeight : 20;
		int buttonWidth = bounds ().width - right - 8;
		if (searchButtons == 3) buttonWidth /= 2;
		if (searchButtons == 1 || searchButtons == 3)
		{
			hitRects[3] = new Rectangle (right + 4, 4, buttonWidth, barHeight - 7);
			drawButton (scrollImages[1].getGraphics (), uiTexts[3], hitRects[3], false, true);
		}
		if (searchButtons > 1)
		{
			hitRects[4] = new Rectangle (right + 4 + (searchButtons == 3 ? buttonWidth : 0), 4, buttonWidth, barHeight - 7);
			drawButton (scrollImages[1].getGraphics (), uiTexts[10], hitRects[4], false, true);
		}
		searchField.setSize (searchField.size ().width, barHeight - 4);
		repaint ();
	}

	// Run only the index type and insert actions of an item
	private void applyInsertTokens (int item)
	{
		StringTokenizer tokens = new StringTokenizer (actions[currentTab][item], delimiters);
		while (tokens.hasMoreTokens ())
		{
			String token = tokens.nextToken ().trim ();
			try
			{
				if (matchParam (token, "idxtype", "" + currentTab))
				{
					sourceTypes[Integer.parseInt (parsedParams[1])] = Integer.parseInt (parsedParams[0]);
				}
				if (matchParam (token, "insert", null) && editMode[currentTab][item] && !hasChildren[currentTab][item]) loadSubIndex (item, parsedParams[0]);
			}
			catch (Exception e) {}
		}
	}

	public int isItemEnabled ()
	{
		if (selectedItem >= 0)
		{
			if (enabled[selectedTab][selectedItem]) return 1;
			return 0;
		}
		return -1;
	}

	public int isItemVisible ()
	{
		if (selectedItem >= 0)
		{
			if (visible[selectedTab][selectedItem]) return 1;
			return 0;
		}
		return -1;
	}

	public itpxqtrial ()
	{
		errorDetail = -1;
		icons = new Image[12];
		scrollImages = new Image[4];
		rowIcons = new Image[50][2];
		iconColors = new Color[5];
		topBarOn = true;
		tabsVisible = true;
		subPrefixes = new String[10][2];
		parsedParams = new String[2];
		searchIndex = -1;
		lastHit = -1;
		dragItem = -1;
		selectedItem = -1;
		menuOptions = new String[] { "Undo", "-", "Cut", "Copy", "Copy all", "Paste above", "Paste below", "Paste as submenu",
				"Delete", "-", "Move to top", "Move to end", "Move up", "Move down", "-", "Indent", "Unindent" };
	}

	// With controls: 0 = scroll bar, hit rect index + 1 or -1. Otherwise the visible row under the point or -1.
	private int hitTest (int x, int y, boolean controls, boolean setCursor)
	{
		if (controls)
		{
			if (scrollRect.inside (x, y) && scrollable) return 0;
			for (int i = 0; i < tabCount + 5; i++)
			{
				try
				{
					if (hitRects[i].inside (x, y))
					{
						if (i > 0 && cursor != null) cursor.swapCursor (true);
						return i + 1;
					}
				}
				catch (Exception e) {}
			}
			if (cursor != null) cursor.swapCursor (false);
			return -1;
		}
		if (!contentRect.inside (x, y)) return -1;
		int rx = x - contentRect.x;
		int ry = y - (contentRect.y - scrollY[currentTab]);
		for (int i = 0; i < tabSizes[currentTab]; i++)
		{
			if (rowHitRects[currentTab][i].inside (rx, ry))
			{
				if (cursor != null && setCursor) cursor.swapCursor (true);
				return i;
			}
		}
		if (cursor != null && setCursor) cursor.swapCursor (false);
		return -1;
	}

	// Draw all visible rows of the current tab into its image
	private boolean layoutRows (boolean full)
	{
		int size = tabSizes[currentTab];
		if (size == 0) return false;

		int width = contentRect.width;
		int height = Math.max (contentRect.height, totalHeight (false)) + contentRect.height;
		if (tabImages[currentTab] != null) tabImages[currentTab].flush ();
		tabImages[currentTab] = createImage (width, height);
		Graphics graphics = tabImages[currentTab].getGraphics ();
		drawBoxOn (tabImages[currentTab], 0, 0, width, height, 0, 5);

		int shown = 0;
		int focusRow = 0;
		boolean[] openLevels = new boolean[size];
		for (int i = 0; i < size; i++)
		{
			rowRects[currentTab][i].reshape (0, 0, 0, 0);
			rowHitRects[currentTab][i].reshape (0, 0, 0, 0);
			rowToItem[currentTab][i] = 0;
			openLevels[i] = false;
		}

		for (int item = 0; item < size; item++)
		{
			byte level = depth[currentTab][item];
			boolean children = hasChildren[currentTab][item];
			boolean isOpen = open[currentTab][item];
			boolean last = lastInGroup[currentTab][item];
			short span = childSpan[currentTab][item];
			if (visible[currentTab][item])
			{
				if (item == 0) showStatus (" ");
				visibleRowCount[currentTab] = linesBefore (item) + 1;
				int ypos = linesBefore (item) * lineHeight + 3;
				shown++;
				byte lines = lineCount[currentTab][item];
				if (children && isOpen) openLevels[level] = true;

				// Tree lines
				for (int col = 0; col <= level; col++)
				{
					int xpos = col * indentWidth + 3;
					int icon = 0;
					if (openLevels[col]) icon = 1;
					if (col == level - 1) icon = last ? 3 : 2;
					if (col == level)
					{
						if (col > 0) graphics.drawImage (icons[5], xpos, ypos, null);
						if (children && isOpen)
						{
							if (col > 0) graphics.drawImage (icons[4], xpos, ypos, null);
							else graphics.drawImage (icons[0], xpos, ypos, null);
						}
					}
					if (col < level && icon != 0) graphics.drawImage (icons[icon], xpos, ypos, null);
					if ((icon == 1 || icon == 2 || (icon == 6 || icon == 7) && !last || isOpen && col == level) && lines > 1)
					{
						for (int n = 1; n < lines; n++)
						{
							graphics.drawImage (icons[1], xpos, ypos + n * lineHeight, null);
						}
					}
				}
				int textX = level * indentWidth + 20;
				try
				{
					drawRow (graphics, item, textX, ypos + lineHeight, false);
				}
				catch (Exception e) {}
				rowRects[currentTab][shown - 1].reshape (textX - 2, ypos, contentRect.width - textX + 4, lines * lineHeight);
				rowHitRects[currentTab][shown - 1].reshape (0, ypos, contentRect.width, lines * lineHeight);
				rowToItem[currentTab][shown - 1] = item;
				if (item == focusItem[currentTab]) focusRow = shown - 1;
			}
			if (last) openLevels[level - 1] = false;
			// Skip closed branches and close their sub branches
			if (children && !isOpen)
			{
				for (int n = 0; n < span; n++)
				{
					if (hasChildren[currentTab][n + item]) open[currentTab][n + item] = false;
				}
				item += span;
			}
		}
		visibleItemCount[currentTab] = shown;
		if (false)
		{
			if (scrollToFocus && visibleRowCount[currentTab] != 0) scrollPercent[currentTab] = focusRow * 100 / visibleRowCount[currentTab];
			scrollToFocus = false;
			for (int i = 0; i < visibleItemCount[currentTab]; i++)
			{
				if (rowToItem[currentTab][i] == focusItem[currentTab] && rowRects[currentTab][i].y < scrollY[currentTab]) scrollY[currentTab] = rowRects[currentTab][i].y;
			}
			return true;
		}
		return true;
	}

	// Size and place the tabs; the row holding the current tab goes to the bottom
	private void layoutTabs ()
	{
		int width = bounds ().width;
		if (tvPosition == 1 || tvPosition == 2) width -= tvSize;

		int tab = 0;
		int selectedRow = tabRows - 1;
		for (int row = 0; row < tabRows; row++)
		{
			int sum = 0;
			int t = tab;
			for (int n = 0; n < tabRowLengths[row]; n++)
			{
				sum += tabWidths[t];
				t++;
			}
			for (int n = 0; n < tabRowLengths[row]; n++)
			{
				tabWidths[tab] = width * tabWidths[tab] / sum;
				if (tab == currentTab) selectedRow = row;
				tab++;
			}
		}

		int index = 0;
		int rowPos = 0;
		int rowHeight = tabBarHeight / tabRows;
		for (int row = 0; row < tabRows; row++)
		{
			if (row == selectedRow) rowPos = tabRows - 1;
			else if (row == tabRows - 1) rowPos = selectedRow;
			else rowPos = row;
			int xpos = tabBorder ? 2 : 0;
			int w = 0;
			for (int n = 0; n < tabRowLengths[row]; n++)
			{
				xpos += w;
				if (n < tabRowLengths[row] - 1) w = tabWidths[index];
				else w = (padded ? 4 : 0) * 2 + treeRect.width - xpos - (tabBorder ? 2 : 0);
				hitRects[index + 5] = new Rectangle (xpos + treeRect.x - (padded ? 4 : 0), topOffset + rowHeight * rowPos, w, rowHeight);
				index++;
			}
		}
	}

	public boolean mouseDown (Event event, int x, int y)
	{
		try
		{
			if (ready)
			{
				int row = hitTest (x, y, false, true);
				if (row < tabSizes[currentTab] && row >= 0 && dndEditor) dragItem = rowToItem[currentTab][row];
				if (thumbRect.inside (x, y)) scrollDragOffset = y - thumbRect.y;
				else scrollDragOffset = -1;
			}
		}
		catch (Exception e) {}
		return true;
	}

	public boolean mouseDrag (Event event, int x, int y)
	{
		if (dragItem == -1 && scrollable && x > treeRect.width - scrollBarWidth - 2) scrollTo (y, true);
		else if (dndEditor)
		{
			if (!ready) return true;
			if (cursor != null) cursor.setCursor (4);
			if (y > contentRect.y)
			{
				int row = hitTest (x, y, false, false);
				if (row == hoverRow[currentTab]) return true;
				showStatus (" ");
				if (hoverRow[currentTab] != -1)
				{
					if (hoverRow[currentTab] < visibleRowCount[currentTab]) highlightRow (hoverRow[currentTab], false);
					hoverRow[currentTab] = -1;
				}
				if (row >= 0 && row < visibleRowCount[currentTab])
				{
					hoverRow[currentTab] = row;
					highlightRow (hoverRow[currentTab], true);
				}
			}
			System.gc ();
		}
		return true;
	}

	public boolean mouseExit (Event event, int x, int y)
	{
		if (cursor != null) cursor.setCursor (2);
		if (hoverRow[currentTab] != -1) hoverRow[currentTab] = -1;
		repaint ();
		dragItem = -1;
		scrollDragOffset = -1;
		return true;
	}

	public boolean mouseMove (Event event, int x, int y)
	{
		try
		{
			if (!ready) return true;
			int hit = hitTest (x, y, true, true);
			if (hit != lastHit)
			{
				if (y > contentRect.y + contentRect.height) drawFooter (getGraphics (), hit);
				if (topBarOn && y < topBarHeight + 6 || !topBarOn && y < contentRect.y + 6)
				{
					if (searchButtons == 1 || searchButtons == 3) drawButton (getGraphics (), uiTexts[3], hitRects[3], hit == 4, true);
					if (searchButtons > 1) drawButton (getGraphics (), uiTexts[10], hitRects[4], hit == 5, true);
				}
				if (y >= topBarHeight && y < contentRect.y) drawTabBar (getGraphics (), hit - 6);
				else drawTabBar (getGraphics (), -1);
				lastHit = hit;
			}
			if (y > contentRect.y)
			{
				int row = hitTest (x, y, false, true);
				if (row == hoverRow[currentTab]) return true;
				showStatus (" ");
				if (hoverRow[currentTab] != -1)
				{
					if (hoverRow[currentTab] < visibleRowCount[currentTab]) highlightRow (hoverRow[currentTab], false);
					hoverRow[currentTab] = -1;
				}
				if (row >= 0 && row < visibleRowCount[currentTab])
				{
					hoverRow[currentTab] = row;
					String comment = comments[currentTab][rowToItem[currentTab][row]];
					if (!comment.toLowerCase ().startsWith ("tv:")) showStatus (comment);
					highlightRow (hoverRow[currentTab], true);
				}
			}
			System.gc ();
		}
		catch (Exception e) {}
		return true;
	}

	public boolean mouseUp (Event event, int x, int y)
	{
		try
		{
			int hit = hitTest (x, y, true, true);
			if (hit == 0 && scrollDragOffset == -1) scrollTo (y, false);
			scrollDragOffset = -1;
			if (hit > 0)
			{
				// Submit button
				if (hit == 2)
				{
					selectedTab = currentTab;
					String selections = getSelections (pushMode, setLogic);
					runScript ("treevalues('" + jsText (selections) + "');");
				}
				// Clear button
				if (hit == 3)
				{
					for (int i = 0; i < tabSizes[currentTab]; i++)
					{
						if (checkable[currentTab][i]) check[currentTab][i] = 0;
					}
					layoutRows (false);
					repaint ();
				}
				if (hit == 4 || hit == 5) doSearch (hit);
				for (int tab = 0; tab < tabCount; tab++)
				{
					if (hit == tab + 6)
					{
						setTab (tab);
						String script = paramString (60, null);
						if (script != null)
						{
							runScript (script.substring (0, script.length () - 1) + "\"" + tab + "\");");
						}
					}
				}
			}
			if (ready)
			{
				int row = hitTest (x, y, false, true);
				if (row < tabSizes[currentTab] && row >= 0)
				{
					int item = rowToItem[currentTab][row];
					if (dragItem != item && dndEditor)
					{
						// Drag and drop
						if (dragItem < tabSizes[currentTab] && dragItem >= 0 && item < tabSizes[currentTab] && item >= 0 && !hasParam (labels[currentTab][dragItem], "nomove", null))
						{
							boolean allowed = true;
							if (dragScript != null)
							{
								try
								{
									JSObject window = JSObject.getWindow (this);
									String[] args = { "" + dragItem, "" + item };
									allowed = ((String) window.call (dragScript, args)).equalsIgnoreCase ("OK");
								}
								catch (Throwable e) {}
							}
							if (allowed)
							{
								rebuildRows (dragItem, 1, -1);
								refresh ();
								// A drop row below the cut branch moved up by its length.
								if (item > dragItem) item -= clipboardCount;
								setSelection (item, currentTab);
								if (hasSel ()) rebuildRows (-1, 11, selectedItem);
								refresh ();
							}
						}
					}
					else if (item < tabSizes[currentTab] && item >= 0)
					{
						if (event.modifiers > 0 && popupEditor)
						{
							setSelection (item, currentTab);
							treePopup.show (this, x, y);
						}
						else
						{
							int textX = rowRects[currentTab][row].x;
							boolean onText = x > treeRect.x - 4 + textX;
							boolean onBox = x - iconOffsetX <= treeRect.x - 4 + textX && x + 11 - iconOffsetX > treeRect.x - 4 + textX;
							boolean onTree = !onText && !onBox;
							boolean isCheckable = checkable[currentTab][item];
							if (onBox && isCheckable) activateRow (item, 10);
							else if (onTree || slideHotspot > 0 && onBox || slideHotspot == 2 || x < treeRect.x + 16 || hasParam (actions[currentTab][item], "slide", null))
							{
								toggleOpen (item, false);
							}
							if (!onText && actionHotspot != 2 && (actionHotspot <= 0 || !onBox))
							{
								if (onBox)
								{
									if (cursor != null) cursor.setCursor (1);
									applyInsertTokens (item);
									if (cursor != null) cursor.setCursor (0);
								}
							}
							else
							{
								if (cursor != null) cursor.setCursor (1);
								runActions (item);
								if (cursor != null) cursor.setCursor (0);
							}
						}
					}
				}
				else if (event.modifiers > 0)
				{
					try
					{
						if (popupEditor) editPopup.show (this, x, y);
					}
					catch (Exception e) {}
				}
			}
		}
		catch (Exception e) {}
		dragItem = -1;
		return true;
	}

	public boolean move (int direction)
	{
		if (!hasSel ()) return false;
		if (hasParam (labels[selectedTab][selectedItem], "nomove", null)) return false;
		int mode = Math.max (0, Math.min (5, direction));
		int target = selectedItem;
		if (mode == 0) target = 0;
		if (mode == 4)
		{
			if (selectedItem < 1) return false;
			if (depth[selectedTab][selectedItem] > depth[selectedTab][selectedItem - 1]) return false;
		}
		rebuildRows (selectedItem, mode + 5, target);
		refresh ();
		return true;
	}

	public void open ()
	{
		if (selectedItem >= 0) toggleOpen (selectedItem, true);
	}

	public void openAll (int level)
	{
		boolean ok = false;
		try
		{
			for (int i = 0; i < tabSizes[currentTab]; i++)
			{
				open[currentTab][i] = depth[currentTab][i] <= level;
			}
			layoutRows (true);
			ok = true;
		}
		catch (Exception e) {}
		if (!ok || visibleRowCount[currentTab] > closeTrigger)
		{
			closeAll ();
			System.gc ();
		}
		repaint ();
	}

	private void toggleOpen (int item, boolean openOnly)
	{
		System.gc ();
		if (hasChildren[currentTab][item] && (!openOnly || !open[currentTab][item]))
		{
			boolean wasOpen = open[currentTab][item];
			if (visibleRowCount[currentTab] > closeTrigger) updateOpenState (item);
			open[currentTab][item] = !wasOpen;
			if (depth[currentTab][item] <= lockLevel) open[currentTab][item] = true;
			focusItem[currentTab] = item;
			scrollToFocus = false;
			layoutRows (true);
			refreshMetrics ();
		}
		repaint ();
	}

	public synchronized void paint (Graphics graphics)
	{
		if (state == 0 && structureLoaded)
		{
			showStatus (" ");
			fillRectColor (graphics, bounds (), palette[5]);
			if (scrollImages[1] != null) graphics.drawImage (scrollImages[1], 0, 0, null);
			if (footerHeight > 0) drawFooter (graphics, 0);
			drawTabBar (graphics, -1);
			clipTo (graphics, treeRect);
			try
			{
				scrollable = false;
				totalHeights[currentTab] = totalHeight (false);
				int total = totalHeights[currentTab];
				int factor = Math.abs (scrollFactor);
				if (total > contentRect.height && factor != 0) scrollable = true;
				else
				{
					scrollPercent[currentTab] = 0.0;
					scrollY[currentTab] = 0;
				}
				int thumb = Math.max (scrollBarWidth / 2, contentRect.height * (scrollRect.height - 2 * scrollBarWidth) / total);
				thumbSizes[currentTab] = thumb;
				scrollImages[3] = createImage (scrollBarWidth, thumb);
				drawBoxOn (scrollImages[3], 0, 0, scrollBarWidth, thumb, 2, 2);
				drawScrollBar (graphics, 0, 0);
				clipTo (graphics, contentRect);
			}
			catch (Exception e) {}
			try
			{
				if (tabImages[currentTab] != null) graphics.drawImage (tabImages[currentTab], contentRect.x, contentRect.y - scrollY[currentTab], null);
			}
			catch (Exception e) {}
			ready = true;
			return;
		}
		if (state != 1 && state != 2)
		{
			if (state == 3)
			{
				fillRectColor (graphics, bounds (), palette[4]);
				graphics.setColor (palette[8]);
				graphics.drawString ("Loading...", 10, 10);
			}
		}
		else
		{
			graphics.setColor (Color.white);
			graphics.fillRect (0, 0, bounds ().width, bounds ().height);
			graphics.setFont (new Font ("Helvetica", Font.PLAIN, 11));
			graphics.setColor (Color.black);
			if (state == 1)
			{
				String message = "Error: " + errorCode;
				if (errorDetail != -1) message = message + " / " + errorDetail;
				graphics.drawString (message, 3, 140);
			}
			if (state == 2)
			{
				graphics.drawString ("Loading...", 3, 120);
			}
		}
	}

	// Draw the scroll bar, offset by the origin of the target graphics
	private void drawScrollBar (Graphics graphics, int dx, int dy)
	{
		if (!scrollable)
		{
			Image blank = createImage (scrollBarWidth, scrollRect.height);
			drawBoxOn (blank, 0, 0, scrollBarWidth, scrollRect.height, 0, 5);
			graphics.drawImage (blank, scrollRect.x, scrollRect.y, null);
			return;
		}
		showStatus (" ");
		int x = scrollRect.x - dx;
		int y = scrollRect.y - dy;
		double percent = scrollPercent[currentTab];
		int thumb = thumbSizes[currentTab];
		if (scrollImages[2] != null)
		{
			graphics.drawImage (scrollImages[2], x, y, null);
			graphics.drawImage (scrollImages[2], x, y, null);
		}
		int maxPos = scrollRect.height - scrollBarWidth - thumb;
		int pos = scrollBarWidth + (int) (percent * (maxPos - scrollBarWidth) / 100.0);
		if (scrollDragOffset > -1) pos = thumbRect.y - scrollRect.y;
		int clamped = Math.max (Math.min (pos, maxPos), scrollBarWidth);
		if (scrollImages[3] != null)
		{
			graphics.drawImage (scrollImages[3], x, y + clamped, null);
			graphics.drawImage (scrollImages[3], x, y + clamped, null);
		}
		thumbRect = new Rectangle (scrollRect.x, scrollRect.y + clamped, scrollBarWidth, thumb);
	}

	// Fill the row data of the current tab from label|depth|icon|action|comment rows
	private boolean applyRows (String[][] strings)
	{
		if (strings == null) return false;

		for (int i = 0; i < tabSizes[currentTab]; i++)
		{
			lastInGroup[currentTab][i] = false;
			if (currentTab < tabCount)
			{
				rowRects[currentTab][i] = new Rectangle (0, 0, 0, 0);
				rowHitRects[currentTab][i] = new Rectangle (0, 0, 0, 0);
			}
		}

		int pDepth = 1;
		int checkboxMode = paramInt (95, 2, 0, 0, 10);
		for (int i = 0; i < tabSizes[currentTab]; i++)
		{
			errorDetail = i;
			labels[currentTab][i] = strings[i][0].trim ();
			int previousDepth = pDepth;
			pDepth = Math.max (1, Integer.parseInt (strings[i][1]));

			if (pDepth - previousDepth > 1 || pDepth > 50)
			{
				if (escapeUrl == null)
				{
					errorCode = 10;
					return false;
				}
				pDepth = 1;
			}
			depth[currentTab][i] = (byte) (pDepth - 1);

			if (Integer.parseInt (strings[i + 1][1]) > pDepth)
			{
				hasChildren[currentTab][i] = true;
				open[currentTab][i] = pDepth <= startLevel;
				if (pDepth <= lockLevel + 1) open[currentTab][i] = true;
				iconIndex[currentTab][i] = 0;

				int lastChild = 0;
				int next;
				for (next = i + 1; next < tabSizes[currentTab]; next++)
				{
					int childDepth = Integer.parseInt (strings[next][1]);
					if (childDepth == pDepth + 1) lastChild = next;
					if (childDepth <= pDepth) break;
				}
				childSpan[currentTab][i] = (short) (next - i - 1);
				lastInGroup[currentTab][lastChild] = true;
			}
			else
			{
				childSpan[currentTab][i] = 1;
				hasChildren[currentTab][i] = false;
				iconIndex[currentTab][i] = 2;
			}

			actions[currentTab][i] = strings[i][3];

			byte icon;
			try
			{
				icon = (byte) Integer.parseInt (strings[i][2]);
			}
			catch (Exception e)
			{
				icon = (byte) (hasChildren[currentTab][i] ? 0 : 2);
			}
			if (icon == 0 && !hasChildren[currentTab][i]) icon = 2;

			String lower = strings[i][0].toLowerCase ();
			if (currentTab < tabCount + 2)
			{
				if (lower.startsWith ("select") || lower.indexOf (";select") != -1) selectIndex[currentTab] = i;
				if (lower.startsWith ("open") || lower.indexOf (";open") != -1) open[currentTab][i] = true;

				lower = strings[i][3].toLowerCase ();
				if (lower.startsWith ("onload") || lower.indexOf (";onload") != -1) onLoadIndex[currentTab] = i;

				visible[currentTab][i] = !hasParam (labels[currentTab][i], "hidden", null);
				checkable[currentTab][i] = hasParam (labels[currentTab][i], "checkbox", null);
				if (checkboxMode == 2 && depth[currentTab][i] > 0) checkable[currentTab][i] = true;
				if (checkboxMode == 1 && !hasChildren[currentTab][i]) checkable[currentTab][i] = true;
				enabled[currentTab][i] = !hasParam (actions[currentTab][i], "disabled", null);
			}

			// Only the document tabs (and optionally the spare tabs) may be edited
			if (currentTab >= tabCount && (!extendEdit || currentTab >= tabCount + 2)) editMode[currentTab][i] = false;
			else
			{
				if ((lower.startsWith ("add") || lower.indexOf (";add") != -1) && icon == 2) icon = 0;
				if ((lower.startsWith ("insert") || lower.indexOf (";insert") != -1) && icon == 2) icon = 0;
				editMode[currentTab][i] = true;
			}
			iconIndex[currentTab][i] = (byte) Math.min (styleCount - 1, icon);

			if (strings[i][4] != null && strings[i][4].length () > 0) comments[currentTab][i] = strings[i][4];
			else comments[currentTab][i] = " ";
		}
		return true;
	}

	// Paste at selected position
	public boolean paste (int option)
	{
		int mode = 2;
		if (option == 0) mode = 4;
		if (option == 1) mode = 3;
		if (hasSel ())
		{
			rebuildRows (-1, mode, selectedItem);
			refresh ();
			return true;
		}
		refresh ();
		return false;
	}

	// Read the rows of the current tab: 1/2 quoted index file (plain/zipped), 3/4 raw quoted file (plain/zipped), otherwise applet parameters
	private String[][] loadEntries ()
	{
		String[][] strings = new String[maxRows * 10][5];

		if (sourceTypes[currentTab] == 1 || sourceTypes[currentTab] == 2)
		{
			DataInputStream stream;
			try
			{
				URL url = new URL (codeBase, tabSources[currentTab]);
				if (sourceTypes[currentTab] == 1) stream = new DataInputStream (url.openStream ());
				else
				{
					ZipInputStream in = new ZipInputStream (url.openStream ());
					in.getNextEntry ();
					stream = new DataInputStream (in);
				}
			}
			catch (Exception e)
			{
				errorCode = 4;
				return null;
			}

			byte[] buffer = new byte[maxBytes];
			try
			{
				try { stream.readFully (buffer); } catch (EOFException oe) {}
			}
			catch (IOException oe)
			{
				try { stream.close (); } catch (IOException ce) {}
				errorCode = 5;
				return null;
			}
			try { stream.close (); } catch (IOException oe) {}

			InputStream bais = new ByteArrayInputStream (buffer);
			StreamTokenizer st = new StreamTokenizer (bais);
			int offset = 0;
			boolean eof = false;
			tabSizes[currentTab] = 0;
			st.eolIsSignificant (true);
			while (!eof)
			{
				errorDetail = tabSizes[currentTab];
				// Stops at maxRows - 2 rows, as the row arrays hold maxRows, leaving space for the
				// sentinel row.
				if (tabSizes[currentTab] >= maxRows - 2) eof = true;
				int tok;
				try
				{
					tok = st.nextToken ();
				}
				catch (Exception e)
				{
					if (escapeUrl == null)
					{
						errorCode = 13;
						return null;
					}
					tok = 0;
				}
				// End of file
				if (tok == StreamTokenizer.TT_EOF)
				{
					eof = true;
					if (offset == 5) tabSizes[currentTab]++;
				}
				// End of line
				if (tok == StreamTokenizer.TT_EOL && offset != 0)
				{
					tabSizes[currentTab]++;
					offset = 0;
				}
				// Quoted string
				if (tok == '"')
				{
					if (offset >= 5)
					{
						if (escapeUrl == null)
						{
							errorCode = 13;
							return null;
						}
						tabSizes[currentTab]++;
						offset = 0;
					}
					strings[tabSizes[currentTab]][offset] = st.sval;
					offset++;
				}
			}
			try { bais.close (); } catch (Exception e) {}
			return strings;
		}

		if (sourceTypes[currentTab] != 3 && sourceTypes[currentTab] != 4)
		{
			String slotName = tabSources[currentTab];
			if (slotName == null || slotName.length () < 1) slotName = "";
			tabSizes[currentTab] = 0;
			for (int i = 0; i < maxEntries; i++)
			{
				paramNames[19] = "entry" + slotName + i;
				String entry = paramString (19, null);
				if (entry != null)
				{
					StringTokenizer st = new StringTokenizer (entry, "|");
					int part = 0;
					do
					{
						String token;
						try { token = st.nextToken (); }
						catch (Exception e) { token = " "; }
						strings[tabSizes[currentTab]][part] = token;
					} while (++part < 5);
					tabSizes[currentTab]++;
				}
			}
			return strings;
		}

		byte[] buffer = new byte[maxRows * 250];
		InputStream opened = null;
		try
		{
			URL url = new URL (codeBase, tabSources[currentTab]);
			opened = url.openStream ();
			DataInputStream stream;
			if (sourceTypes[currentTab] == 3) stream = new DataInputStream (opened);
			else
			{
				ZipInputStream in = new ZipInputStream (opened);
				in.getNextEntry ();
				stream = new DataInputStream (in);
			}
			try { stream.readFully (buffer); } catch (EOFException oe) {}
			stream.close ();
		}
		catch (Exception e)
		{
			// The opened stream is closed here too, as a read or zip entry error skips the close.
			try { opened.close (); } catch (Exception ce) {}
			System.out.println (e);
			errorCode = 4;
			return null;
		}

		boolean eof = false;
		String quote = "\"";
		tabSizes[currentTab] = 0;
		try
		{
			int end = -2;
			int quotes = 0;
			for (int pos = 0; pos < maxRows * 250 && !eof; pos++)
			{
				errorDetail = tabSizes[currentTab];
				if (tabSizes[currentTab] >= maxRows - 2) eof = true;
				int start = end + 1;
				if (buffer[pos] == '"') quotes++;

				// Every ten quotes make a row of five strings
				if (quotes == 10)
				{
					quotes = 0;
					end = pos;
					if (end > start + 1)
					{
						String row;
						try
						{
							if (textFontEncoding != null) row = new String (buffer, start + 1, end - start, textFontEncoding).trim ();
							else row = new String (buffer, start + 1, end - start).trim ();
						}
						catch (Exception e) { row = " "; }
						if (row.length () > 0 && row.startsWith (quote))
						{
							int closing = -1;
							int part = 0;
							do
							{
								strings[tabSizes[currentTab]][part] = "";
								int opening = row.indexOf (quote, closing + 1);
								closing = row.indexOf (quote, opening + 1);
								if (opening != -1 && closing != -1) strings[tabSizes[currentTab]][part] = row.substring (opening + 1, closing);
							} while (++part < 5);
							tabSizes[currentTab]++;
						}
					}
				}
			}
			return strings;
		}
		catch (Exception e)
		{
			System.out.println (e);
			errorCode = 3;
			return null;
		}
	}

	public void refresh ()
	{
		layoutAll ();
		refreshMetrics ();
		layoutRows (false);
		update (getGraphics ());
		repaint ();
	}

	public void run ()
	{
		if (showSearchField) remove (searchField);

		try
		{
			checkTrial ();
		}
		catch (Exception e1)
		{
			try
			{
				checkTrial ();
			}
			catch (Exception e2)
			{
				errorCode = 0;
				System.out.println (e2.toString ());
				state = 1;
			}
		}
		update (getGraphics ());
		if (showSearchField && structureLoaded) showSearchBar ();

		if (state > 0 && (escapeUrl == null || errorCode < 10))
		{
			structureLoaded = false;
			if (escapeUrl == null) repaint ();
			else getAppletContext ().showDocument (escapeUrl, "_self");
			initialized = true;
			stop ();
		}
		System.gc ();
	}

	// Find the next match: 0 = text contains, 1 = label contains, 2 = id equals; +3 does not select
	public boolean search (String text, int mode)
	{
		boolean selectMatch = mode < 3;
		if (mode > 2) mode -= 3;
		boolean failed = false;
		try
		{
			boolean finished = false;
			if (text != null && text.length () >= 1)
			{
				if (!text.equalsIgnoreCase (searchText)) searchIndex = -1;
				searchText = text;
				for (int i = searchIndex + 1; i < tabSizes[currentTab] && !finished; i++)
				{
					// Skip hidden rows with their sub trees
					if (!visible[currentTab][i]) i += hasChildren[currentTab][i] ? childSpan[currentTab][i] : 0;
					else if (!hasParam (labels[currentTab][i], "nosearch", null))
					{
						String searchTarget = "";
						if (hasParam (labels[currentTab][i], mode == 2 ? "id" : "text", null)) searchTarget = parsedParams[0];
						if (mode == 0 && searchTarget.length () > 0 && searchTarget.toLowerCase ().indexOf (text.toLowerCase ()) != -1
								|| mode == 1 && labels[currentTab][i].toLowerCase ().indexOf (text.toLowerCase ()) != -1
								|| mode == 2 && searchTarget.length () > 0 && searchTarget.equalsIgnoreCase (text))
						{
							finished = true;
							searchIndex = i;
							selectedItem = searchIndex;
							selectedTab = currentTab;
							if (selectMatch) select ();
						}
					}
				}
			}
			else failed = true;
			if (!finished) failed = true;
		}
		catch (Exception e) { failed = true; }

		if (failed) return false;
		return true;
	}

	private boolean hasParam (String str, String key, String defaultStr)
	{
		StringTokenizer tokens = new StringTokenizer (str, delimiters);
		while (tokens.hasMoreTokens ())
		{
			if (matchParam (tokens.nextToken ().trim (), key, defaultStr)) return true;
		}
		return false;
	}

	// Search in this tab, all tabs, a drilled index or a web page
	private void doSearch (int searchScope)
	{
		if (searchType == 0)
		{
			if (searchText == null || !searchText.equalsIgnoreCase (searchField.getText ()))
			{
				searchText = searchField.getText ();
				searchIndex = -1;
			}

			if (searchScope != 4)
			{
				// Collect all matches into a result list
				searchIndex = -1;
				boolean finished = false;
				int matches = 0;
				int headings = 0;
				int groupSize = paramInt (96, 50, 5, 20, 10);
				int matchCount = groupSize;
				String[] strings = loadStrings (97);
				String[][] results = new String[maxRows][5];
				while (!finished)
				{
					finished = !search (searchText, searchFieldMode + 3);
					if (matches >= 1000) finished = true;
					if (!finished)
					{
						if (matchCount >= groupSize)
						{
							results[matches + 1][0] = "TEXT:" + uiTexts[14] + " [" + (headings + 1) + "];NOSEARCH;" + strings[0];
							results[matches + 1][1] = "2";
							results[matches + 1][2] = strings[1];
							results[matches + 1][3] = strings[2];
							results[matches + 1][4] = strings[3];
							matchCount = 0;
							headings++;
							matches++;
						}
						results[matches + 1][0] = labels[currentTab][searchIndex];
						results[matches + 1][1] = "3";
						results[matches + 1][2] = "" + iconIndex[currentTab][searchIndex];
						results[matches + 1][3] = actions[currentTab][searchIndex];
						results[matches + 1][4] = comments[currentTab][searchIndex];
						matches++;
						matchCount++;
						continue;
					}
					searchIndex = -1;
					String summary = uiTexts[11] + ": \"" + searchText + "\".";
					summary = summary + " \u00a7 " + uiTexts[12] + ": \"" + tabNames[currentTab] + "\".";
					summary = summary + " \u00a7 " + uiTexts[13] + ": " + (matches - headings) + ".";
					strings = loadStrings (98);
					if (matches > 0)
					{
						results[0][0] = "TEXT:" + summary + ";NOSEARCH;" + strings[0];
						results[0][1] = "1";
						results[0][2] = strings[1];
						results[0][3] = "DISABLED;" + strings[2];
						results[0][4] = strings[3];
						try
						{
							if (searchTab > -1) currentTab = searchTab;
							tabSizes[currentTab] = matches + 1;
							results = splitRows (results, false);
							applyRows (results);
							layoutAll ();
							open[currentTab][0] = true;
							open[currentTab][1] = true;
							layoutRows (false);
							update (getGraphics ());
							update (getGraphics ());
							hoverRow[currentTab] = 0;
							highlightRow (0, true);
							continue;
						}
						catch (Exception e)
						{
							continue;
						}
					}
					runScript ("alert('" + uiTexts[7] + "');");
				}
			}
			else if (!search (searchText, searchFieldMode))
			{
				searchIndex = -1;
				runScript ("alert('" + uiTexts[7] + "');");
			}
		}

		if (searchType == 1)
		{
			if (searchText == null || !searchText.equalsIgnoreCase (searchField.getText ()))
			{
				searchText = searchField.getText ();
				searchIndex = -1;
				searchTabIndex = 0;
			}

			if (searchTabIndex != currentTab)
			{
				switchTab (searchTabIndex, false);
				searchIndex = -1;
				search (searchText, searchFieldMode);
				searchIndex = -1;
			}
			boolean found;
			for (found = search (searchText, searchFieldMode); !found && searchTabIndex < tabCount - 1; found = search (searchText, searchFieldMode))
			{
				searchTabIndex++;
				switchTab (searchTabIndex, false);
				searchIndex = -1;
				search (searchText, searchFieldMode);
				searchIndex = -1;
			}
			if (!found)
			{
				searchIndex = -1;
				searchTabIndex = 0;
				runScript ("alert('" + uiTexts[7] + "');");
				return;
			}
		}
		else
		{
			searchText = searchField.getText ();
			if (searchText == null || searchUrl == null) return;

			if (searchType == 2)
			{
				int drillTab = searchTab == -1 ? currentTab : searchTab;
				drill ("DRILL:" + searchUrl + searchText + "," + drillTab);
			}

			if (searchType == 3)
			{
				try
				{
					getAppletContext ().showDocument (new URL (documentBase, searchUrl + searchText), searchFrame);
				}
				catch (Exception e) {}
			}
		}
	}

	public void select ()
	{
		if (selectedItem < 0) return;

		// Open the parents to make sure it is visible
		if (depth[selectedTab][selectedItem] > 0)
		{
			for (int i = selectedItem; i >= 0; i--)
			{
				if (hasChildren[selectedTab][i])
				{
					updateOpenState (i);
					focusItem[selectedTab] = i;
					scrollToFocus = false;
					layoutRows (true);
					break;
				}
			}
		}

		// Scroll to bring selected item to middle of scroll pane
		int offset = visibleRow (selectedTab, selectedItem);

		scrollY[selectedTab] = Math.max (0, rowRects[selectedTab][offset].y - contentRect.height / 2);
		scrollPercent[selectedTab] = scrollY[selectedTab] * 100 / (totalHeights[selectedTab] - contentRect.height + 24);
		update (getGraphics ());
		setSelection (selectedItem, selectedTab);
	}

	// The visible row position of an item, found through rowToItem, or 0 when it has none
	private int visibleRow (int tab, int item)
	{
		int row = 0;
		for (int i = 0; i < visibleRowCount[tab]; i++)
		{
			if (rowToItem[tab][i] == item) row = i;
		}
		return row;
	}

	public void setAction (String str)
	{
		if (hasSel ()) actions[selectedTab][selectedItem] = str;
	}

	public void setComment (String str)
	{
		if (hasSel ()) comments[selectedTab][selectedItem] = str;
	}

	public boolean setEditItem (Object o, int tab)
	{
		selectedTab = tab >= 0 && tab < tabCount ? tab : currentTab;
		selectedItem = -1;

		try
		{
			if (o instanceof String)
			{
				String id = (String) o;
				for (int i = 0; i < tabSizes[selectedTab]; i++)
				{
					if (hasParam (labels[selectedTab][i], "id", null) && parsedParams[0].equalsIgnoreCase (id)) selectedItem = i;
				}
			}
			else if (o instanceof Double) selectedItem = ((Double) o).intValue ();
		}
		catch (Exception e) { return false; }

		if (selectedItem >= tabSizes[selectedTab]) selectedItem = -1;
		lastClicked[selectedTab] = selectedItem;

		if (currentTab != selectedTab) switchTab (selectedTab, false);

		if (selectedItem <= -1) return false;
		return true;
	}

	public void setLabel (String str)
	{
		if (hasSel ()) labels[selectedTab][selectedItem] = str;
	}

	// Replace the selected item with "label|depth|icon|action|comment"
	public void setMenuItem (String row)
	{
		StringTokenizer tokens = new StringTokenizer (row, "|");
		String[] parts = new String[5];
		int count = 0;
		do
		{
			parts[count] = "";
		} while (++count < 5);
		count = 0;
		do
		{
			try { parts[count] = tokens.nextToken (); } catch (Exception e) {}
		} while (++count < 5);

		// copyAll first puts the whole tab on the clipboard. The depth part of row is not used.
		copyAll ();

		if (hasSel ())
		{
			labels[selectedTab][selectedItem] = parts[0];
			// Clamped as in applyRows, because textColors has only styleCount styles.
			try { iconIndex[selectedTab][selectedItem] = (byte) Math.min (styleCount - 1, Integer.parseInt (parts[2])); } catch (Exception e) {}
			actions[selectedTab][selectedItem] = parts[3];
			comments[selectedTab][selectedItem] = parts[4];
		}
		refresh ();
	}

	public void setTab (int tab)
	{
		switchTab (tab, true);
	}

	public void setTabName (int index, String name)
	{
		if (name != null && index >= 0 && index < tabCount)
		{
			tabNames[index] = name;
			loadImages ();
			update (getGraphics ());
			repaint ();
		}
	}

	public void showItem ()
	{
		if (selectedItem >= 0) visible[selectedTab][selectedItem] = true;
	}

	public void start ()
	{
		if (thread == null)
		{
			thread = new Thread (this);
			thread.start ();
		}
	}

	/**
	 * Ends the loading thread; start begins a new one, which loads the tabs again.
	 */
	public void stop ()
	{
		if (thread != null)
		{
			thread.stop ();
			thread = null;
		}
	}

	public void destroy ()
	{
		labels = null;
		comments = null;
		actions = null;
		hasChildren = null;
		open = null;
		lastInGroup = null;
		editMode = null;
		childSpan = null;
		depth = null;
		textWidth = null;
		lineCount = null;
		check = null;
		iconIndex = null;
		visible = null;
		enabled = null;
		checkable = null;
		rowRects = null;
		rowHitRects = null;
		rowToItem = null;
		textPixelWidth = null;
		clipboardRows = null;
		undoRows = null;
	}

	// Remove the non editable entries of the current tab; returns the new index of the item
	private int compactTab (int oldItem)
	{
		int newItem = 0;
		int ptab = currentTab;
		for (int i = 0; i < tabSizes[ptab]; i++)
		{
			if (editMode[ptab][i])
			{
				if (i == oldItem) oldItem = newItem;
				labels[ptab][newItem] = labels[ptab][i];
				comments[ptab][newItem] = comments[ptab][i];
				actions[ptab][newItem] = actions[ptab][i];
				hasChildren[ptab][newItem] = hasChildren[ptab][i];
				open[ptab][newItem] = open[ptab][i];
				lastInGroup[ptab][newItem] = lastInGroup[ptab][i];
				childSpan[ptab][newItem] = childSpan[ptab][i];
				depth[ptab][newItem] = depth[ptab][i];
				textWidth[ptab][newItem] = textWidth[ptab][i];
				lineCount[ptab][newItem] = lineCount[ptab][i];
				check[ptab][newItem] = check[ptab][i];
				iconIndex[ptab][newItem] = iconIndex[ptab][i];
				visible[ptab][newItem] = visible[ptab][i];
				enabled[ptab][newItem] = enabled[ptab][i];
				checkable[ptab][newItem] = checkable[ptab][i];
				editMode[ptab][newItem] = true;
				newItem++;
			}
			else
			{
				try { hasChildren[ptab][newItem - 1] = false; } catch (Exception er) {}
			}
		}
		tabSizes[ptab] = newItem;
		return oldItem;
	}

	private void switchTab (int tab, boolean toAnchor)
	{
		currentTab = tab;
		selectedTab = currentTab;
		layoutTabs ();

		// Run onload actions and default selection once
		if (toAnchor)
		{
			if (onLoadIndex[tab] >= 0 && onLoadIndex[tab] < tabSizes[tab])
			{
				runActions (onLoadIndex[tab]);
				onLoadIndex[tab] = -1;
			}
			if (selectIndex[tab] >= 0 && selectIndex[tab] < tabSizes[tab])
			{
				setSelection (selectIndex[tab], currentTab);
				selectIndex[tab] = -1;
			}
		}
		update (getGraphics ());
		repaint ();
	}

	private void refreshMetrics ()
	{
		totalHeights[currentTab] = totalHeight (false);
		int height = contentRect.height;
		int total = totalHeights[currentTab];
		int thumb = (scrollRect.height + 2 * scrollRect.width) * height / total;
		thumbRect.resize (thumbRect.width, thumb);
		int percent = scrollY[currentTab] * 100 / (total - height);
		scrollPercent[currentTab] = Math.max (Math.min (percent, 100), 0);
	}

	// Copy part of the current tab into label|depth|icon|action|comment rows
	private String[][] copyIndex (int from, int len)
	{
		String[][] cpy = new String[maxRows][5];
		if (from >= 0 && from <= tabSizes[currentTab])
		{
			if (len > 0 && len <= tabSizes[currentTab])
			{
				for (int i = 0; i < len; i++)
				{
					cpy[i][0] = labels[currentTab][i + from];
					cpy[i][1] = "" + (1 + depth[currentTab][i + from]);
					cpy[i][2] = "0";
					cpy[i][3] = actions[currentTab][i + from];
					cpy[i][4] = comments[currentTab][i + from];
				}
				return cpy;
			}
			return null;
		}
		return null;
	}

	// Select a row; checkbox rows only take the selection, other items are exclusive
	private void setSelection (int row, int tab)
	{
		if (row >= 0 && row < tabSizes[tab] && checkable[tab][row]) selectedItem = row;
		if (row >= 0 && !checkable[tab][row])
		{
			try
			{
				if (lastClicked[tab] >= 0 && lastClicked[tab] < tabSizes[tab] && !checkable[tab][lastClicked[tab]]) check[tab][lastClicked[tab]] = 2;

				for (int i = 0; i < tabSizes[tab]; i++)
				{
					if (check[tab][i] == 1 && !checkable[tab][i]) check[tab][i] = 2;
				}

				if (row >= 0 && row < tabSizes[tab])
				{
					lastClicked[tab] = row;
					selectedItem = row;
					check[tab][row] = 1;
				}
				else
				{
					lastClicked[currentTab] = -1;
					selectedItem = row;
				}
			}
			catch (Exception e) {}
		}
		layoutRows (false);
		update (getGraphics ());
		repaint ();
	}

	public void undo ()
	{
		if (undoCount > 0)
		{
			rebuildRows (-1, -1, -1);
			refresh ();
		}
	}

	/**
	 * Paints into a fresh off-screen image and copies it in one step, so no partly drawn frame
	 * shows. Synchronized with paint, so the loading thread and the event thread never paint at
	 * once.
	 */
	public synchronized void update (Graphics g)
	{
		try
		{
			offscreen = createImage (size ().width, size ().height);
			offscreenGraphics = offscreen.getGraphics ();
			paint (offscreenGraphics);
			g.drawImage (offscreen, 0, 0, null);
			offscreen.flush ();
			offscreenGraphics.dispose ();
		}
		catch (Exception e) {}
	}

	// Word wrap into at most 40 lines; the \u00a7 token forces a new line
	private String[] wrapText (String text, int width, int fontType)
	{
		StringTokenizer words = new StringTokenizer (text);
		int maxLines = 40;
		String[] lines = new String[maxLines];
		String line = "";
		int lineNo = 0;
		for (int i = 0; i < maxLines; i++) lines[i] = "";

		while (words.hasMoreTokens () && lineNo < maxLines)
		{
			String word = words.nextToken ();
			String longer = line + " " + word;
			if (word.equalsIgnoreCase ("\u00a7"))
			{
				if (lineNo < maxLines) lines[lineNo] = line.trim ();
				lineNo++;
				longer = "";
				line = "";
				word = "";
			}

			if (metrics[fontType].stringWidth (longer) > width)
			{
				if (lineNo < maxLines) lines[lineNo] = line.trim ();
				if (lines[lineNo].length () == 0)
				{
					if (lineNo < maxLines) lines[lineNo] = word.trim ();
					line = "";
				}
				else line = word;
				lineNo++;
			}
			else line = longer;
		}
		if (lineNo < maxLines) lines[lineNo] = line.trim ();
		return lines;
	}
}
