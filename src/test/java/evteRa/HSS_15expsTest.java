/*
 * Runs HSS_15exps on a case prepared by Scene.hssCase and checks how it cuts the liver and reads
 * its settings. A ctrl-click, found by Scene.clickLiver until the pick lands in the liver, must
 * cut out only the liver part that holds the seed into CutSec and move the green marker to the
 * seed's slice. A settings file with extra lines after DataDirectory must still load the case, and
 * a liver that is not 8-bit must be refused with a message and no cut.
 */
package evteRa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.vecmath.Point3d;

import org.junit.After;
import org.junit.Test;

import WelnoLia.Scene;
import testutil.ImageJTest;

public class HSS_15expsTest extends ImageJTest {

	@After
	public void removeInput() throws Exception {
		Scene.closeWindows();
		Scene.cleanUp();
	}

	@Test
	public void ctrlClickCutsTheLiverPartHoldingTheSeed() throws Exception {
		// two liver parts, 4 voxels apart: the region grows through gaps of 2 voxels at most
		final ImageStack liver = Scene.volume("liver", 40, 24, 10, new int[] {2, 17, 2, 21, 1, 8}, new int[] {22, 37, 2, 21, 1, 8}).getStack();
		Scene.hssCase("0003", new ImagePlus("liver", liver));
		// output_objects picks the case folder written just above.
		IJ.run("HSS_15exps", "output_objects=0003");
		final Point3d seed = Scene.clickLiver(Scene.universe(), new Scene.Pick() {
			public boolean ok(Point3d p) {
				return Scene.inLiver(liver, p);
			}
		});
		// Only voxels on the seed's side of x = 20 may be cut with value 255; the other part lies
		// beyond the gap the region can grow through.
		Scene.assertCut(WindowManager.getImage("CutSec"), liver, seed, new Scene.Voxels() {
			public boolean at(int x, int y, int z) {
				return (x < 20) == (seed.x < 20);
			}
		}, 255);
		// the green marker is on the seed's slice
		assertEquals(Scene.sliceIndex(seed, 10) + 1, Scene.universe().getContent("Liver").getImage().getCurrentSlice());
	}

	@Test
	public void theDataDirectoryLineGivesTheFolderWhenABlankAndAnotherLineFollow() throws Exception {
		Scene.hssCase("0003", Scene.volume("liver", 20, 20, 6, new int[] {2, 17, 2, 17, 1, 4}));
		// after the DataDirectory line: an empty line, then another setting
		Files.write(Paths.get(System.getProperty("user.home"), ".HSS_15exps"),
				"\nOtherKey /nowhere\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		IJ.run("HSS_15exps", "output_objects=0003");
		assertNotNull(Scene.universe().getContent("Liver"));
	}

	@Test
	public void aLiverThatIsNot8BitIsRefused() throws Exception {
		final ImageStack liver = Scene.volume("liver", 20, 20, 6, new int[] {2, 17, 2, 17, 1, 4}).getStack();
		// Only the saved copy is turned to 16-bit; the 8-bit liver stack stays as the reference
		// for inLiver.
		ImagePlus saved = new ImagePlus("liver", liver.duplicate());
		IJ.run(saved, "16-bit", "");
		Scene.hssCase("0003", saved);
		IJ.run("HSS_15exps", "output_objects=0003");
		Scene.clickLiver(Scene.universe(), new Scene.Pick() {
			public boolean ok(Point3d p) {
				return Scene.inLiver(liver, p);
			}
		});
		assertTrue(messages().toString(), messages().toString().contains("8-bit Gray image required!!"));
		assertNull(WindowManager.getImage("CutSec"));
	}
}
