// Stand-in for view4d.Timeline of Fiji's 3D Viewer library: steps the universe through the time
// frames of its contents on a timer.
package view4d;

import ij3d.Content;
import ij3d.Image3DUniverse;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class Timeline {
	private final Image3DUniverse univ;
	private final Timer timer;
	private int current;

	public Timeline(Image3DUniverse univ) {
		this.univ = univ;
		timer = new Timer(200, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				next();
			}
		});
	}

	public void play() {
		timer.start();
	}

	public void pause() {
		timer.stop();
	}

	/** Shows the next frame, after the last the first. */
	private synchronized void next() {
		int frames = 1;
		for (Content c : univ.getContents())
			if (c.getImage() != null) frames = Math.max(frames, c.getImage().getNFrames());
		current = (current + 1) % frames;
		univ.showTimepoint(current);
	}
}
