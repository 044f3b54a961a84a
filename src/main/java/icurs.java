/*
 * Switches an applet's mouse cursor among five cursors built once in the constructor, chosen by an
 * integer code. The last code requested is kept so swapCursor can skip a change that is already in
 * effect.
 */
import java.applet.Applet;
import java.awt.Cursor;

/**
 *    wrapper class for hand, wait, default, text and crosshair cursors
 */
public final class icurs
{

	/**
	 * Last code passed to setCursor, or -1 before any call; it stores codes outside 0 to 4 too,
	 * which leave the cursor unchanged.
	 */
	private int cursorState = -1;

	private Applet applet;

	private Cursor handCursor;
	private Cursor waitCursor;
	private Cursor defaultCursor;
	private Cursor textCursor;
	private Cursor crosshairCursor;

	public Cursor getCursor() {
		return applet.getCursor();
	}

	/** initialize cursors **/
	public icurs(Applet applet)	{
		this.applet = applet;
		handCursor = new Cursor(Cursor.HAND_CURSOR);
		waitCursor = new Cursor(Cursor.WAIT_CURSOR);
		defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		textCursor = new Cursor(Cursor.TEXT_CURSOR);
		crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
	}

	/** 0=hand  1=wait  2=default  3=text  4=crosshair **/
	public void setCursor(int state) {
		cursorState = state;

		if (state == 0) applet.setCursor(handCursor);
		if (state == 1) applet.setCursor(waitCursor);
		if (state == 2) applet.setCursor(defaultCursor);
		if (state == 3) applet.setCursor(textCursor);
		if (state == 4) applet.setCursor(crosshairCursor);
	}

	/** set cursor to hand (true) or default (false) **/
	public void swapCursor(boolean hand)	{
		try {
			if (hand)	{
				// Two swapCursor(true) calls in a row set the hand cursor only once.
				if (this.cursorState == 0) return;
				setCursor(0);
			}
			else	{
				if (this.cursorState == 2) return;
				setCursor(2);
			}
		}
		catch (Exception ignored){}
	}
}
