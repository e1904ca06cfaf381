/*
 * Checks that the DrawLineImageJ01 command downloads two pictures from imagej.net, draws on them
 * and saves a new image. A static initializer gives the JVM a hosts file that sends that name to
 * the local machine. serve then answers /images/ requests on port 80 from a temporary folder and
 * points ImageJ's images URL at that host. The test writes a JPEG and a GIF into the folder,
 * serves them, runs the command, and checks the drawn pixels, the printed sizes and the saved
 * file.
 */
package weltavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import ij.IJ;
import ij.ImagePlus;
import ij.Prefs;
import ij.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import testutil.ImageJTest;

/** DrawLineImageJ01 opens its two pictures from imagej.net: here a local server made to answer for that name. */
public class DrawLineImageJ01Test extends ImageJTest {
	static {
		// must be set before the JVM's first name lookup
		try {
			// The file is removed when the JVM exits, and it holds only the one mapping line.
			File hosts = File.createTempFile("hosts", ".txt");
			hosts.deleteOnExit();
			Files.write(hosts.toPath(), "127.0.0.1 imagej.net\n".getBytes("UTF-8"));
			System.setProperty("jdk.net.hosts.file", hosts.getPath());
		} catch (IOException e) {
			// A static initializer cannot throw a checked exception, so the IOException is wrapped
			// and loading the class fails.
			throw new ExceptionInInitializerError(e);
		}
	}

	private HttpServer server;

	@After
	public void stopServer() {
		// server is null if a test failed before serve; stop(0) closes at once so port 80 is free
		// for the next test.
		if (server != null) server.stop(0);
	}

	/** Serves the images written to dir under http://imagej.net/images/. */
	private void serve(final File dir) throws IOException {
		// Port 80 because the images URL names no port; a backlog of 0 asks for the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/images/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The part of the path after /images/ names a file in dir, so /images/clown.jpg
				// reads dir/clown.jpg.
				File f = new File(dir, exchange.getRequestURI().getPath().substring("/images/".length()));
				byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
				// A length of -1 sends no body, which is used for the 404 on a missing file.
				exchange.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		// ImageJ builds the sample image addresses from this prefix, so both downloads reach the
		// local server.
		Prefs.setImagesURL("http://imagej.net/images/");
	}

	@Test
	public void drawsOnTheDownloadedPicturesAndSavesANewOne() throws Exception {
		File dir = temporaryFolder("images");
		ImagePlus clown = IJ.createImage("clown", "RGB black", 120, 110, 1);
		IJ.saveAs(clown, "jpeg", new File(dir, "clown.jpg").getPath());
		ImagePlus blobs = IJ.createImage("blobs", "8-bit black", 256, 254, 1);
		blobs.getProcessor().set(40);
		IJ.saveAs(blobs, "gif", new File(dir, "blobs.gif").getPath());
		serve(dir);
		File saved = fixedFile("/Users/example/Desktop/myImg_gray.tif");
		IJ.run("DrawLineImageJ01", "");
		ImagePlus rgb = WindowManager.getImage("clown.jpg");
		assertEquals(0xffff00, rgb.getProcessor().get(50, 50) & 0xffffff);
		// The packed RGB value is compared as a number with a tolerance, to allow for JPEG
		// compression noise.
		assertEquals(0, rgb.getProcessor().get(80, 20) & 0xffffff, 0x0f0f0f);
		ImagePlus gray = WindowManager.getImage("blobs.gif");
		assertEquals(255, gray.getProcessor().get(50, 50));
		assertEquals(255, gray.getProcessor().get(125, 50));
		// This point keeps the fill of 40, so drawing did not cover the whole image.
		assertEquals(40, gray.getProcessor().get(125, 150));
		assertTrue(out(), out().contains("width=120, height=110") && out().contains("width=256, height=254"));
		// the new 400x500 image, saved where the code says
		assertTrue(saved.isFile());
		ImagePlus reread = IJ.openImage(saved.getPath());
		assertArrayEquals(new int[] {400, 500}, new int[] {reread.getWidth(), reread.getHeight()});
		assertEquals(255, reread.getProcessor().get(50, 50));
		assertEquals(255, reread.getProcessor().get(125, 250));
		assertEquals(0, reread.getProcessor().get(125, 150));
	}
}
