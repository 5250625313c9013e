// Stand-in written for this project for the Symantec Visual Cafe component
// symantec.itools.awt.StatusBar, which no registry serves. It has only the members 002_Base calls.
package symantec.itools.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.beans.PropertyVetoException;

/**
 * One line of status text inside a bevel. From the edge inwards: padding, the one-pixel bevel in the
 * border colour, the inner pad (top and bottom; two pixels at the sides), then the text, which is cut
 * at the inner edge. Bevel style 0 is lowered, 1 raised, 2 a flat line; any other value draws none.
 * The setters never veto; they declare the exception because the callers catch it.
 */
public class StatusBar extends Panel {
	private static final int BEVEL_LOWERED = 0;
	private static final int BEVEL_RAISED = 1;
	private static final int BEVEL_LINE = 2;

	private String text = "";
	private int bevelStyle = BEVEL_LOWERED;
	private Color borderColor = Color.gray;
	private int iPadTop = 1;
	private int iPadBottom = 1;
	private int paddingTop = 0;
	private int paddingBottom = 0;
	private int paddingLeft = 0;
	private int paddingRight = 0;

	public StatusBar() {
		setLayout(null);
	}

	public void setStatusText(String text) throws PropertyVetoException {
		this.text = text == null ? "" : text;
		repaint();
	}

	public void clear() {
		text = "";
		repaint();
	}

	public void setBevelStyle(int style) throws PropertyVetoException {
		bevelStyle = style;
		repaint();
	}

	public void setBorderColor(Color color) throws PropertyVetoException {
		borderColor = color;
		repaint();
	}

	public void setIPadTop(int pad) throws PropertyVetoException {
		iPadTop = pad;
		repaint();
	}

	public void setIPadBottom(int pad) throws PropertyVetoException {
		iPadBottom = pad;
		repaint();
	}

	public void setPaddingTop(int pad) throws PropertyVetoException {
		paddingTop = pad;
		repaint();
	}

	public void setPaddingBottom(int pad) throws PropertyVetoException {
		paddingBottom = pad;
		repaint();
	}

	public void setPaddingLeft(int pad) throws PropertyVetoException {
		paddingLeft = pad;
		repaint();
	}

	public void setPaddingRight(int pad) throws PropertyVetoException {
		paddingRight = pad;
		repaint();
	}

	private boolean hasBevel() {
		return bevelStyle >= BEVEL_LOWERED && bevelStyle <= BEVEL_LINE;
	}

	/** Space between the edge and the text. */
	public Insets getInsets() {
		int bevel = hasBevel() ? 1 : 0;
		return new Insets(paddingTop + bevel + iPadTop, paddingLeft + bevel + 2,
				paddingBottom + bevel + iPadBottom, paddingRight + bevel + 2);
	}

	public Dimension getPreferredSize() {
		Insets in = getInsets();
		if (getFont() == null) {
			return new Dimension(in.left + in.right, in.top + in.bottom);
		}
		FontMetrics fm = getFontMetrics(getFont());
		return new Dimension(fm.stringWidth(text) + in.left + in.right,
				fm.getHeight() + in.top + in.bottom);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		int w = d.width - paddingLeft - paddingRight - 1;
		int h = d.height - paddingTop - paddingBottom - 1;
		if (w > 0 && h > 0 && hasBevel()) {
			if (borderColor != null) {
				g.setColor(borderColor);
			}
			if (bevelStyle == BEVEL_LINE) {
				g.drawRect(paddingLeft, paddingTop, w, h);
			} else {
				g.draw3DRect(paddingLeft, paddingTop, w, h, bevelStyle == BEVEL_RAISED);
			}
		}
		Insets in = getInsets();
		int tw = d.width - in.left - in.right;
		int th = d.height - in.top - in.bottom;
		if (tw <= 0 || th <= 0) {
			return;
		}
		if (getFont() != null) {
			g.setFont(getFont());
		}
		FontMetrics fm = g.getFontMetrics();
		g.clipRect(in.left, in.top, tw, th);
		g.setColor(getForeground() == null ? Color.black : getForeground());
		// Centred vertically; a text taller than the bar keeps its top visible.
		int base = Math.max(fm.getAscent(), (th + fm.getAscent() - fm.getDescent()) / 2);
		g.drawString(text, in.left, in.top + base);
	}
}
