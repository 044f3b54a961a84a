import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

/**
 *    wrapper class for fonts
 */
final class ToolkitFont extends Font {

	/**
	 * get font metrics by default toolkit
	 */
	public FontMetrics getFontMetrics() {
		// Metrics come from the default toolkit, so no component is needed to measure text.
		return Toolkit.getDefaultToolkit().getFontMetrics(this);
	}

	/** @param name name of font
	 * @param style font style
	 * @param size font size **/
	public ToolkitFont(String name, int style, int size) {
		super(name, style, size);
	}
}
