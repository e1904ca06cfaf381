// Stand-in for the serial controllers the display programs talk to at 57600 8N1 (the devices are
// not rebuilt here). It speaks the device's side of the protocol on standard input and output;
// socat links it to a pseudo-terminal at the port name the programs look for:
//
//   socat PTY,link=/dev/ttyUSB0,raw,echo=0 \
//       EXEC:'java -cp target/classes devices.SerialDevice sylador frames.txt'
//
// The values come from a text file, one frame a line (numbers split by blanks or commas).
//   sylador  SylaDor / AirMouse stick: each request byte 'A' is answered by a 6-byte frame of three
//            big-endian unsigned 16-bit values; a line is "x y z" (0..65535). Each request gets the
//            next line; with a third argument MS each line is instead the reading for MS
//            milliseconds, counted from the first request.
//   mpu6050  MPU6050 with two buttons: after the start byte 'r' it sends a 16-byte packet every MS
//            milliseconds (third argument, 10 by default): '$', 2, the quaternion parts w, x, y, z
//            as signed big-endian 16-bit values over 16384, button 1, button 2, 0, 0, '\r', '\n'.
//            A line is "w x y z [button1 button2]"; each packet takes the next line.
// Once the file is used up the last line is repeated, like a controller held still. The
// stand-in ends when its input closes.
package devices;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SerialDevice
{
	/** Requests a small controller keeps before it drops further ones, as its receive buffer. */
	private static final int REQUEST_BUFFER = 64;

	private final String mode;
	private final List<double[]> frames;
	private final long lineMillis;
	private final OutputStream out = new FileOutputStream(FileDescriptor.out);

	private int requests = 0;
	private long firstRequest = -1;
	private boolean inputClosed = false;

	SerialDevice(String mode, List<double[]> frames, long lineMillis)
	{
		this.mode = mode;
		this.frames = frames;
		this.lineMillis = lineMillis;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length < 2 || !(args[0].equals("sylador") || args[0].equals("mpu6050")))
		{
			System.err.println("usage: SerialDevice sylador|mpu6050 FRAMES_FILE [MS]");
			System.exit(2);
		}
		List<double[]> frames = new ArrayList<double[]>();
		for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.UTF_8))
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] parts = line.split("[\\s,]+");
			double[] values = new double[parts.length];
			for (int i = 0; i < parts.length; i++) values[i] = Double.parseDouble(parts[i]);
			frames.add(values);
		}
		if (frames.isEmpty())
		{
			System.err.println("SerialDevice: no frames in " + args[1]);
			System.exit(2);
		}
		long ms = args.length > 2 ? Long.parseLong(args[2]) : args[0].equals("mpu6050") ? 10 : 0;
		new SerialDevice(args[0], frames, ms).run();
	}

	void run() throws IOException, InterruptedException
	{
		// Requests are read on their own thread so the host can always write, even while a reply
		// waits for the host to read.
		Thread reader = new Thread(new Runnable() {
			public void run()
			{
				readRequests(new FileInputStream(FileDescriptor.in));
			}
		}, "requests");
		reader.setDaemon(true);
		reader.start();
		try
		{
			if (mode.equals("sylador")) answerRequests();
			else streamPackets();
		}
		catch (IOException e)
		{
			// the host side closed
		}
		System.exit(0);
	}

	private void readRequests(InputStream in)
	{
		byte request = (byte) (mode.equals("sylador") ? 'A' : 'r');
		try
		{
			int b;
			while ((b = in.read()) >= 0)
			{
				if ((byte) b != request) continue;
				synchronized (this)
				{
					if (firstRequest < 0) firstRequest = System.currentTimeMillis();
					if (requests < REQUEST_BUFFER) requests++;
					notifyAll();
				}
			}
		}
		catch (IOException e)
		{
			// treated as closed input
		}
		synchronized (this)
		{
			inputClosed = true;
			notifyAll();
		}
	}

	/** Waits for a request; false once the input is closed. */
	private synchronized boolean takeRequest() throws InterruptedException
	{
		while (requests == 0 && !inputClosed) wait();
		if (requests == 0) return false;
		requests--;
		return true;
	}

	private void answerRequests() throws IOException, InterruptedException
	{
		int answered = 0;
		while (takeRequest())
		{
			int line = lineMillis > 0 ? (int) ((System.currentTimeMillis() - firstRequest) / lineMillis) : answered;
			double[] f = frame(line);
			byte[] reply = new byte[6];
			for (int i = 0; i < 3; i++) put16(reply, 2 * i, (int) Math.round(i < f.length ? f[i] : 0));
			out.write(reply);
			out.flush();
			answered++;
		}
	}

	private void streamPackets() throws IOException, InterruptedException
	{
		if (!takeRequest()) return;
		for (int sent = 0; ; sent++)
		{
			synchronized (this) { if (inputClosed) return; }
			double[] f = frame(sent);
			byte[] packet = new byte[16];
			packet[0] = '$';
			packet[1] = 2;
			for (int i = 0; i < 4; i++)
				put16(packet, 2 + 2 * i, (int) Math.round((i < f.length ? f[i] : 0) * 16384));
			packet[10] = (byte) (f.length > 4 ? (int) f[4] : 0);
			packet[11] = (byte) (f.length > 5 ? (int) f[5] : 0);
			packet[14] = '\r';
			packet[15] = '\n';
			out.write(packet);
			out.flush();
			Thread.sleep(lineMillis);
		}
	}

	private double[] frame(int line)
	{
		return frames.get(Math.min(line, frames.size() - 1));
	}

	/** A 16-bit value, high byte first (negative values as two's complement). */
	private static void put16(byte[] b, int at, int value)
	{
		b[at] = (byte) (value >> 8);
		b[at + 1] = (byte) value;
	}
}
