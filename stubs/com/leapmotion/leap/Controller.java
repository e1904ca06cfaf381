// Stand-in for com.leapmotion.leap.Controller of the Leap Motion SDK. The controller is a device,
// so its frames come from a text file named by the system property leap.frames, one frame a line:
// the palm normal and the direction of the hand, six numbers "nx ny nz dx dy dz". A blank line is
// a frame with no hand; with no file there is never a hand. Each call of frame() gives the next
// frame of the file, and the last one again once the file is used up. A listener is called from
// the controller's own thread, one frame of the file every FRAME_MILLIS ms, in order.
package com.leapmotion.leap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class Controller
{
	/** System property naming the frames file. */
	private static final String FRAMES_PROPERTY = "leap.frames";
	/** Milliseconds between the frames a listener is told of. */
	private static final int FRAME_MILLIS = 30;

	private final List<Frame> frames = new ArrayList<Frame>();
	private int next = 0;
	/** The frame a listener is being told of, which frame() gives during its onFrame. */
	private Frame delivering;

	public Controller()
	{
		String path = System.getProperty(FRAMES_PROPERTY);
		if (path == null) return;
		try
		{
			for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8))
				frames.add(parse(line.trim()));
		}
		catch (IOException e)
		{
			System.err.println("Leap frames: " + e);
		}
	}

	private static Frame parse(String line)
	{
		if (line.isEmpty()) return new Frame(null);
		String[] parts = line.split("[\\s,]+");
		if (parts.length != 6)
			throw new IllegalArgumentException("Leap frame needs 6 numbers (palm normal, direction): " + line);
		float[] v = new float[6];
		for (int i = 0; i < 6; i++) v[i] = Float.parseFloat(parts[i]);
		return new Frame(new Hand(new Vector(v[0], v[1], v[2]), new Vector(v[3], v[4], v[5])));
	}

	/** The current frame: the next line of the file, or the last one when all were given. */
	public synchronized Frame frame()
	{
		if (delivering != null) return delivering;
		if (frames.isEmpty()) return new Frame(null);
		Frame frame = frames.get(Math.min(next, frames.size() - 1));
		if (next < frames.size()) next++;
		return frame;
	}

	/**
	 * Calls the listener's onFrame for each frame of the file still to come, in order, on a daemon
	 * thread of its own, one every FRAME_MILLIS ms.
	 */
	public boolean addListener(final Listener listener)
	{
		Thread tracking = new Thread(new Runnable() {
			public void run()
			{
				for (;;)
				{
					synchronized (Controller.this)
					{
						if (next >= frames.size()) return;
						delivering = frames.get(next++);
						listener.onFrame(Controller.this);
						delivering = null;
					}
					try
					{
						Thread.sleep(FRAME_MILLIS);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}, "Leap frames");
		tracking.setDaemon(true);
		tracking.start();
		return true;
	}
}
