/*
 * Runs Custom_Surface and Custom_Surface2, which never return, and checks the custom meshes they
 * put in the universe once their first pass is done. Each test waits first for the "points"
 * content and then for the content its job adds last. Only then does it check names, colours, mesh
 * sizes and transparency. assertMeshes holds the checks both jobs share.
 */
package dorroTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import customnode.CustomMesh;
import customnode.CustomPointMesh;

import ij3d.Content;
import ij3d.Image3DUniverse;

import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import org.junit.Test;

/** Custom_Surface and Custom_Surface2 loop for ever: each runs on a daemon thread, read after its first pass. */
public class CustomSurfaceTest extends Viewer3DTest {

	private static CustomMesh mesh(Image3DUniverse univ, String name) {
		// The outer getContent gives the universe's Content, and its inner getContent is the
		// CustomMesh, whose getMesh lists the vertices.
		return (CustomMesh) univ.getContent(name).getContent();
	}

	/** The contents both jobs add before their last steps. */
	private static void assertMeshes(Image3DUniverse univ) {
		assertEquals(new Color3f(1, 0, 1), univ.getContent("points").getColor());
		assertEquals(10f, ((CustomPointMesh) mesh(univ, "points")).getPointSize(), 0);
		Content triangle = univ.getContent("triangle");
		assertEquals(new Color3f(0, 0, 1), triangle.getColor());
		assertEquals(0.5f, triangle.getTransparency(), 0);
		assertEquals(6, mesh(univ, "triangle").getMesh().size());
		assertEquals(new Color3f(1, 0, 0), univ.getContent("lines").getColor());
		assertEquals(7, mesh(univ, "lines").getMesh().size());
		// The size check comes first so that an empty sphere cannot pass the loop; every vertex
		// must lie 50 from (0, 0, 30) within 1e-3.
		assertTrue(mesh(univ, "sphere").getMesh().size() > 0);
		for (Point3f p : mesh(univ, "sphere").getMesh())
			assertEquals(50, p.distance(new Point3f(0, 0, 30)), 1e-3);
		assertEquals(new Color3f(0, 1, 1), univ.getContent("points2").getColor());
		assertEquals(15f, ((CustomPointMesh) mesh(univ, "points2")).getPointSize(), 0);
		// Every content, including any this method does not name, must be of CUSTOM type.
		for (Content c : univ.getContents()) assertEquals(Content.CUSTOM, c.getType());
	}

	@Test
	public void customSurfaceAddsTheMeshesAndReplacesTheOutline() throws Exception {
		start("Custom_Surface");
		final Image3DUniverse univ = awaitUniverse("points", 10000);
		// the first pass ends when the open path replaces the closed outline under the same name
		await("no open path", 15000, () -> univ.getContent("LineTest") != null && mesh(univ, "LineTest").getMesh().size() == 4);
		// LineTest appears once because the open path takes the outline's name rather than adding
		// a second content.
		assertNames(univ, "points", "triangle", "lines", "sphere", "points2", "LineTest");
		assertMeshes(univ);
		assertEquals(new Color3f(1, 1, 0), univ.getContent("LineTest").getColor());
		// out() holds the captured standard output, where the job prints Start.
		assertTrue(out().contains("Start"));
	}

	@Test
	public void customSurface2AddsTheMeshesAndAQuad() throws Exception {
		start("Custom_Surface2");
		final Image3DUniverse univ = awaitUniverse("points", 10000);
		// The quad comes last in the pass, so once it is present the earlier meshes are in place.
		await("no quad", 15000, () -> univ.getContent("quad") != null);
		assertNames(univ, "points", "triangle", "lines", "sphere", "points2", "LineTest2", "quad");
		assertMeshes(univ);
		assertEquals(4, mesh(univ, "LineTest2").getMesh().size());
		assertEquals(new Color3f(1, 0, 0), univ.getContent("quad").getColor());
		assertEquals(4, mesh(univ, "quad").getMesh().size());
		// This job names its path LineTest2, so no content may be called LineTest.
		assertNull(univ.getContent("LineTest"));
		// The rotation and translation are printed after the quad and can lag behind it, so output
		// is polled for up to 3 s.
		await("no rotation printed", 3000, () -> out().contains("Rotation") && out().contains("Translation"));
	}
}
