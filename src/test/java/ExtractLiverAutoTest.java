/*
 * Runs ExtractLiver_Auto_p4 on synthetic 16-bit CT stacks. It checks the logged reference point
 * and mean, the rough, flat and liver masks the plugin shows, and the messages when no stack is
 * open. extractsTheLeftOrgan builds two noisy flat organs and requires the liver mask to stay
 * inside the left one, which holds the reference point. A second layout with more than 127 small
 * blocks checks that the organ nearest the reference point is still found.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static process.PluginRuns.active;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;

import java.util.Random;

import org.junit.Test;

import testutil.ImageJTest;

public class ExtractLiverAutoTest extends ImageJTest {

	/**
	 * Gives the source window title, the standard-deviation threshold of the smooth-area step, and
	 * the initial and minimum grid widths of the flat-area search.
	 */
	private static final String OPTIONS = "orgstack=ct 平滑領域抽出：標準偏差閾値=50 平坦領域抽出：初期グリッド幅=16 平坦領域抽出：最小グリッド幅=4";

	@Test
	public void extractsTheFlatOrganNearestTheReferencePoint() {
		extractsTheLeftOrgan(100);
	}

	@Test
	public void aBrightFirstVoxelDoesNotChangeTheResult() {
		// above VALUE_BG (200), yet not flat area
		extractsTheLeftOrgan(300);
	}

	/** Two flat organs of about 1100 on a background of 100, the first voxel set to corner; the reference point (16, 32, 8) is in the left one. */
	private static void extractsTheLeftOrgan(int corner) {
		ImagePlus imp = IJ.createImage("ct", "16-bit black", 64, 64, 16);
		ImageStack s = imp.getStack();
		Random rnd = new Random(1);
		for (int z = 0; z < 16; z++)
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++) {
					// The left organ spans x 4..39 and the right one x 48..61, both over y 8..55
					// and slices 2..13. Organ voxels get 1100 plus noise from -5 to 5, so the
					// logged mean is 1100.
					boolean organ = y >= 8 && y < 56 && z >= 2 && z < 14 && (x >= 4 && x < 40 || x >= 48 && x < 62);
					s.setVoxel(x, y, z, organ ? 1100 + rnd.nextInt(11) - 5 : 100);
				}
		// Sets only voxel (0,0,0), which lies outside both organs, so the two tests differ in that
		// voxel alone.
		s.setVoxel(0, 0, 0, corner);
		imp.show();
		active(imp);
		IJ.run("ExtractLiver_Auto_p4", OPTIONS);
		assertTrue(log(), log().contains("肝臓基準座標：（16, 32, 8）"));
		assertTrue(log(), log().contains("PIX_AVE:1100"));
		ImageStack flat = WindowManager.getImage("Processed Images FlatArea").getStack();
		ImageStack liver = WindowManager.getImage("Processed Images LiverArea").getStack();
		assertTrue(count(flat, 255) > count(WindowManager.getImage("Processed Images LiverRoughArea").getStack(), 255));
		int inside = 0;
		for (int z = 0; z < 16; z++)
			for (int y = 0; y < 64; y++)
				for (int x = 0; x < 64; x++)
					if (liver.getVoxel(x, y, z) == 255) {
						// Every liver voxel must lie in the left organ's x range and hold an organ
						// value above 1000, never background or the right organ.
						assertTrue(x + "," + y + "," + z, x >= 4 && x < 40 && s.getVoxel(x, y, z) > 1000);
						inside++;
					}
		// More than half of the left organ's 36*48*12 = 20736 voxels, that is over 10368, must be
		// in the mask.
		assertTrue("" + inside, inside > 36 * 48 * 12 / 2);
	}

	@Test
	public void findsTheOrganNearestTheReferencePointAmongMoreThan127() {
		// 9 x 9 x 4 flat blocks of 8 voxels, 4 apart on a background of 100; the reference point
		// (28, 56, 28) is in the block at x 28, y 52, z 28, which about 200 blocks precede
		ImagePlus imp = IJ.createImage("ct", "16-bit black", 112, 112, 56);
		ImageStack s = imp.getStack();
		Random rnd = new Random(1);
		for (int z = 0; z < 56; z++)
			for (int y = 0; y < 112; y++)
				for (int x = 0; x < 112; x++) {
					// A block takes the last 8 voxels of each 12 along every axis, starting at 4,
					// 16, 28 and so on. The limits give 9 blocks along x and along y and 4 along
					// z, 324 in all.
					boolean block = x % 12 >= 4 && y % 12 >= 4 && z % 12 >= 4 && x < 108 && y < 108 && z < 48;
					s.setVoxel(x, y, z, block ? 1100 + rnd.nextInt(11) - 5 : 100);
				}
		imp.show();
		active(imp);
		// The initial grid width equals the minimum here, 4, instead of the 16 in OPTIONS.
		IJ.run("ExtractLiver_Auto_p4", "orgstack=ct 平滑領域抽出：標準偏差閾値=50 平坦領域抽出：初期グリッド幅=4 平坦領域抽出：最小グリッド幅=4");
		ImageStack rough = WindowManager.getImage("Processed Images LiverRoughArea").getStack();
		// (32, 56, 32) lies in the block spanning x 28..35, y 52..59, z 28..35, which holds the
		// reference point.
		assertEquals(255, (int) rough.getVoxel(32, 56, 32));
	}

	@Test
	public void needsAStack() {
		// The first run has no image at all and the second a single slice; each must log its own
		// message, in this order.
		IJ.run("ExtractLiver_Auto_p4", OPTIONS);
		IJ.createImage("ct", "16-bit black", 8, 8, 1).show();
		IJ.run("ExtractLiver_Auto_p4", OPTIONS);
		assertEquals("[RegionGrowingSphere: This command requires one stack.\n, Message: A stack image ( more than 2 frame )is required.\n]", messages().toString());
	}
}
