// Stand-in written for this project for the Symantec Visual Cafe component
// symantec.itools.multimedia.ScrollingText, which no registry serves. It has only the members 002_Base calls.
package symantec.itools.multimedia;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;

import javax.swing.Timer;

/**
 * Scrolls its messages from right to left, one after the other, in a loop. The first message starts
 * at the left edge; each next one enters from the right once the previous one has left. A timer on
 * the event thread moves the text while the canvas is displayed (from addNotify to removeNotify).
 * The setters never veto; they declare the exception because the callers catch it.
 */
public class ScrollingText extends Canvas {
	private String[] messages = new String[0];
	private int current = 0;
	private int offset = 0;
	private int scrollInterval = 100;
	private int scrollUnit = 1;
	private Timer timer;

	public ScrollingText() {
	}

	/** Milliseconds between two steps. */
	public void setScrollInterval(int millis) throws PropertyVetoException {
		scrollInterval = Math.max(1, millis);
		if (timer != null) {
			timer.setDelay(scrollInterval);
		}
	}

	/** Pixels moved per step. */
	public void setScrollUnit(int pixels) throws PropertyVetoException {
		scrollUnit = pixels;
	}

	public void setMessageList(String[] list) throws PropertyVetoException {
		messages = list == null ? new String[0] : list.clone();
		current = 0;
		offset = 0;
		repaint();
	}

	public void addNotify() {
		super.addNotify();
		if (timer == null) {
			timer = new Timer(scrollInterval, new Step());
			timer.start();
		}
	}

	public void removeNotify() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		super.removeNotify();
	}

	class Step implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			String[] list = messages;
			if (list.length == 0 || getFont() == null) {
				return;
			}
			offset -= scrollUnit;
			String text = list[current % list.length];
			if (offset + getFontMetrics(getFont()).stringWidth(text == null ? "" : text) < 0) {
				current = (current + 1) % list.length;
				offset = getSize().width;
			}
			repaint();
		}
	}

	/** Paints over the old text at once, so the moving text does not flicker through a cleared background. */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		g.setColor(getBackground());
		g.fillRect(0, 0, d.width, d.height);
		String[] list = messages;
		if (list.length == 0) {
			return;
		}
		String text = list[current % list.length];
		if (text == null) {
			return;
		}
		if (getFont() != null) {
			g.setFont(getFont());
		}
		FontMetrics fm = g.getFontMetrics();
		g.setColor(getForeground());
		g.drawString(text, offset, (d.height + fm.getAscent() - fm.getDescent()) / 2);
	}
}
