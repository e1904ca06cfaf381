package testutil;

import ij3d.Image3DUniverse;
import ij3d.ImageCanvas3D;
import ij3d.ImageWindow3D;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;

/** The 3-D viewer as a test reaches it: its windows, the universe behind a canvas, the user's presses on the canvas. */
public final class Viewer3D {
	private Viewer3D() {
	}

	/** The newest shown 3-D window, or null. */
	public static ImageWindow3D window() {
		return window(Collections.<Window>emptyList());
	}

	/** The newest shown 3-D window not among old, or null. */
	public static ImageWindow3D window(Collection<Window> old) {
		ImageWindow3D win = null;
		for (Window w : Window.getWindows())
			if (w instanceof ImageWindow3D && !old.contains(w) && w.isShowing()) win = (ImageWindow3D) w;
		return win;
	}

	/** The universe of the newest shown 3-D window, or null. */
	public static Image3DUniverse universe() {
		return universe(Collections.<Window>emptyList());
	}

	/** The universe of the newest shown 3-D window not among old, or null. */
	public static Image3DUniverse universe(Collection<Window> old) {
		ImageWindow3D win = window(old);
		return win == null ? null : universeOf(canvas(win));
	}

	/** The universe a canvas paints (the viewer keeps it in a private field). */
	public static Image3DUniverse universeOf(Component canvas) {
		try {
			Field f = ImageCanvas3D.class.getDeclaredField("universe");
			f.setAccessible(true);
			return (Image3DUniverse) f.get(canvas);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The 3-D canvas inside c, or null. */
	public static ImageCanvas3D canvas(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof ImageCanvas3D) return (ImageCanvas3D) child;
			if (child instanceof Container) {
				ImageCanvas3D found = canvas((Container) child);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** A press of button 1 on c at (x, y) with the modifiers (e.g. InputEvent.CTRL_DOWN_MASK), as a user's click starts. */
	public static void press(Component c, int x, int y, int modifiers) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
				modifiers | InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** A Ctrl+press on c at (x, y), as a user's Ctrl+click starts. */
	public static void ctrlPress(Component c, int x, int y) {
		press(c, x, y, InputEvent.CTRL_DOWN_MASK);
	}

	/** A Ctrl+press and release on c at (x, y), as a user's Ctrl+click. */
	public static void ctrlClick(Component c, int x, int y) {
		ctrlPress(c, x, y);
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), InputEvent.CTRL_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
	}
}
