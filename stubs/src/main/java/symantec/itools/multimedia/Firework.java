// Stand-in written for this project for the Symantec Visual Cafe component
// symantec.itools.multimedia.Firework, which no registry serves. It has only the members 002_Base calls.
package symantec.itools.multimedia;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A still firework: a trail rising from the bottom centre to a burst of coloured rays in the upper
 * part of the canvas, scaled to its size.
 */
public class Firework extends Canvas {
	private static final Color[] COLORS = { Color.red, Color.orange, Color.yellow, Color.green,
			Color.cyan, Color.blue, Color.magenta, Color.pink };
	private static final int RAYS = 16;

	public Firework() {
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		int r = Math.min(d.width, d.height) / 2 - 1;
		if (r < 2) {
			return;
		}
		int cx = d.width / 2;
		int cy = r + 1;
		g.setColor(Color.darkGray);
		g.drawLine(cx, d.height - 1, cx, cy + r / 2);
		for (int i = 0; i < RAYS; i++) {
			double a = 2 * Math.PI * i / RAYS;
			// Rays start a little off the centre and alternate long and short.
			int len = i % 2 == 0 ? r : r * 2 / 3;
			g.setColor(COLORS[i % COLORS.length]);
			g.drawLine(cx + (int) Math.round(Math.cos(a) * 2), cy + (int) Math.round(Math.sin(a) * 2),
					cx + (int) Math.round(Math.cos(a) * len), cy + (int) Math.round(Math.sin(a) * len));
		}
		g.setColor(Color.white);
		g.fillOval(cx - 1, cy - 1, 3, 3);
	}
}
