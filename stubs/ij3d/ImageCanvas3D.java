// Stand-in for ij3d.ImageCanvas3D of Fiji's 3D Viewer library (no 3-D drawing): a plain AWT
// canvas that paints its background colour and the names of the visible contents in their
// colours, and hands every mouse and key event to the universe's interactive behaviours.
package ij3d;

import ij3d.behaviors.InteractiveBehavior;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import javax.media.j3d.Background;
import javax.swing.Timer;
import javax.vecmath.Color3f;

public class ImageCanvas3D extends Canvas {
	private final Background background = new Background(new Color3f(0, 0, 0));
	Image3DUniverse universe;
	/** Repaints while shown, so changes made to meshes and the background are seen too. */
	private final Timer repainter = new Timer(250, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			repaint();
		}
	});

	/** The third argument (the library's UI adapter) is not used. */
	public ImageCanvas3D(int width, int height, Object adapter) {
		setPreferredSize(new Dimension(width, height));
		setFocusable(true);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
				| AWTEvent.MOUSE_WHEEL_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
	}

	@Override
	public void addNotify() {
		super.addNotify();
		repainter.start();
	}

	@Override
	public void removeNotify() {
		repainter.stop();
		super.removeNotify();
	}

	public Background getBG() {
		return background;
	}

	/**
	 * Repaints without clearing first: the picture is painted off screen and then shown at once,
	 * so the canvas is never seen blank between two pictures.
	 */
	@Override
	public void update(Graphics g) {
		Image picture = createImage(Math.max(1, getWidth()), Math.max(1, getHeight()));
		Graphics offscreen = picture.getGraphics();
		paint(offscreen);
		offscreen.dispose();
		g.drawImage(picture, 0, 0, null);
	}

	@Override
	public void paint(Graphics g) {
		Color3f bg = new Color3f();
		background.getColor(bg);
		g.setColor(new Color(bg.x, bg.y, bg.z));
		g.fillRect(0, 0, getWidth(), getHeight());
		if (universe == null) return;
		int y = 20;
		for (Content c : universe.getContents()) {
			if (!c.isVisible()) continue;
			Color3f col = c.getColor() == null ? new Color3f(1, 1, 1) : c.getColor();
			float alpha = Math.max(0, Math.min(1, 1 - c.getTransparency()));
			g.setColor(new Color(col.x, col.y, col.z, alpha));
			g.drawString(c.getName(), 10, y);
			y += 16;
		}
	}

	private List<InteractiveBehavior> behaviors() {
		if (universe == null) return new ArrayList<InteractiveBehavior>();
		synchronized (universe.behaviors) {
			return new ArrayList<InteractiveBehavior>(universe.behaviors);
		}
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		for (InteractiveBehavior b : behaviors())
			b.doProcess(e);
		super.processMouseEvent(e);
	}

	@Override
	protected void processMouseMotionEvent(MouseEvent e) {
		for (InteractiveBehavior b : behaviors())
			b.doProcess(e);
		super.processMouseMotionEvent(e);
	}

	@Override
	protected void processMouseWheelEvent(MouseWheelEvent e) {
		for (InteractiveBehavior b : behaviors())
			b.doProcess(e);
		super.processMouseWheelEvent(e);
	}

	@Override
	protected void processKeyEvent(KeyEvent e) {
		for (InteractiveBehavior b : behaviors())
			b.doProcess(e);
		super.processKeyEvent(e);
	}
}
