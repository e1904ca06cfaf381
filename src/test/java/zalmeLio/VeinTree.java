package zalmeLio;

import ij.IJ;
import ij.ImagePlus;

import java.util.ArrayList;
import java.util.List;

import testutil.ImageJTest;

/**
 * Test input for the volume-estimation jobs, written as the four TIFFs they open from a folder: a
 * thinned portal vein in slice sz (pv_thin_Modified.tif) running from the seed (sx,sy) 6 voxels
 * along -x to a T-junction at (sx-6,sy), where branch B goes on 6 voxels along -x and branch A
 * (A1..A8) leaves along -y; its distance map (pv_DistTransform.tif, 16-bit, 3 on the vein); a
 * liver box holding the vein's radius-3 balls (liver.tif); and a 2x2 tumour in the liver beside
 * A4 and A5 (tumor.tif). ImageJTest removes them after the test.
 */
public class VeinTree {
	public static final String[] FILES = {"pv_thin_Modified.tif", "liver.tif", "tumor.tif", "pv_DistTransform.tif"};
	public final int w, h, s, sx, sy, sz;
	public final List<int[]> vein = new ArrayList<int[]>();
	private final int[] box;

	public VeinTree(int w, int h, int s, int sx, int sy, int sz) {
		this.w = w; this.h = h; this.s = s; this.sx = sx; this.sy = sy; this.sz = sz;
		for (int i = 0; i <= 12; i++) vein.add(new int[] {sx - i, sy, sz});
		for (int i = 1; i <= 8; i++) vein.add(new int[] {sx - 6, sy - i, sz});
		box = new int[] {sx - 16, Math.min(w - 1, sx + 4), sy - 12, Math.min(h - 1, sy + 4), sz - 4, Math.min(s - 1, sz + 4)};
	}

	/** Voxel Ai of branch A, 1 next to the junction, 8 at the tip. */
	public int[] a(int i) {
		return new int[] {sx - 6, sy - i, sz};
	}

	/** Writes the four stacks into folder, making the folders that are missing. */
	public void write(String folder) {
		ImagePlus vessel = IJ.createImage("vein", "8-bit black", w, h, s);
		ImagePlus size = IJ.createImage("size", "16-bit black", w, h, s);
		for (int[] v : vein) {
			vessel.getStack().setVoxel(v[0], v[1], v[2], 255);
			size.getStack().setVoxel(v[0], v[1], v[2], 3);
		}
		ImagePlus liver = IJ.createImage("liver", "8-bit black", w, h, s);
		for (int z = box[4]; z <= box[5]; z++)
			for (int y = box[2]; y <= box[3]; y++)
				for (int x = box[0]; x <= box[1]; x++)
					liver.getStack().setVoxel(x, y, z, 255);
		ImagePlus tumour = IJ.createImage("tumor", "8-bit black", w, h, s);
		for (int y = sy - 5; y <= sy - 4; y++)
			for (int x = sx - 9; x <= sx - 8; x++)
				tumour.getStack().setVoxel(x, y, sz, 255);
		ImagePlus[] images = {vessel, liver, tumour, size};
		for (int i = 0; i < 4; i++) ImageJTest.saveTiff(images[i], folder + "/" + FILES[i]);
	}

	/** Writes stacks of the given sizes ({width, height, slices} each, in FILES order) into folder. */
	public static void writeSizes(String folder, int[]... sizes) {
		for (int i = 0; i < 4; i++)
			ImageJTest.saveTiff(IJ.createImage(FILES[i], (i == 3 ? "16" : "8") + "-bit black", sizes[i][0], sizes[i][1], sizes[i][2]),
					folder + "/" + FILES[i]);
	}

	/**
	 * The cut volume for the given cut vein: the cut vein voxels, and every liver voxel off the
	 * vein with a nearest vein voxel (ties included) on the cut vein.
	 */
	public int cutVolume(List<int[]> cut) {
		int n = cut.size();
		for (int z = box[4]; z <= box[5]; z++)
			for (int y = box[2]; y <= box[3]; y++)
				for (int x = box[0]; x <= box[1]; x++) {
					int best = Integer.MAX_VALUE;
					boolean onCut = false;
					for (int[] v : vein) {
						int d = (v[0] - x) * (v[0] - x) + (v[1] - y) * (v[1] - y) + (v[2] - z) * (v[2] - z);
						if (d < best) onCut = false;
						if (d <= best) {
							best = d;
							for (int[] c : cut) onCut |= c[0] == v[0] && c[1] == v[1] && c[2] == v[2];
						}
					}
					if (best > 0 && onCut) n++;
				}
		return n;
	}

	/** Voxels A(from) to A8. */
	public List<int[]> branchA(int from) {
		List<int[]> cut = new ArrayList<int[]>();
		for (int i = from; i <= 8; i++) cut.add(a(i));
		return cut;
	}
}
