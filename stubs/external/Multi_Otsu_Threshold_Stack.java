// Stand-in for the outside ImageJ command "Multi_Otsu_Threshold_Stack" (a multi-level Otsu
// threshold plugin that no registry serves), called by CaltaRio.Liver_Rough. It splits the current
// 8-bit stack's histogram into three classes by Otsu's criterion (the two thresholds that maximise
// the between-class variance) and shows windows "Regin 0", "Regin 1" and "Regin 2", each keeping
// the pixel values of its class and 0 elsewhere.
package external;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.plugin.PlugIn;

public class Multi_Otsu_Threshold_Stack implements PlugIn {

	public void run(String arg) {
		ImagePlus imp = IJ.getImage();
		if (imp.getBitDepth() != 8) {
			IJ.error("Multi Otsu", "8-bit stack required");
			return;
		}
		ImageStack stack = imp.getStack();
		int w = stack.getWidth(), h = stack.getHeight(), d = stack.getSize();
		double[] hist = new double[256];
		for (int z = 1; z <= d; z++)
			for (byte b : (byte[]) stack.getPixels(z)) hist[b & 0xff]++;
		// prefix sums of counts and of value*count give each class's weight and mean in O(1)
		double[] n = new double[257], s = new double[257];
		for (int v = 0; v < 256; v++) {
			n[v + 1] = n[v] + hist[v];
			s[v + 1] = s[v] + v * hist[v];
		}
		// class 0: values <= t1, class 1: t1 < values <= t2, class 2: values > t2
		int t1 = 0, t2 = 0;
		double best = -1;
		for (int a = 0; a < 255; a++)
			for (int b = a + 1; b < 256; b++) {
				double v = term(n, s, 0, a + 1) + term(n, s, a + 1, b + 1) + term(n, s, b + 1, 256);
				if (v > best) {
					best = v;
					t1 = a;
					t2 = b;
				}
			}
		int[] upper = {t1, t2, 255};
		for (int c = 0; c < 3; c++) {
			int lower = c == 0 ? 0 : upper[c - 1] + 1;
			ImageStack out = new ImageStack(w, h);
			for (int z = 1; z <= d; z++) {
				byte[] in = (byte[]) stack.getPixels(z), px = new byte[w * h];
				for (int i = 0; i < px.length; i++) {
					int v = in[i] & 0xff;
					if (v >= lower && v <= upper[c]) px[i] = in[i];
				}
				out.addSlice(stack.getSliceLabel(z), px);
			}
			ImagePlus result = new ImagePlus("Regin " + c, out);
			result.setCalibration(imp.getCalibration());
			result.show();
		}
	}

	/** weight * mean^2 of the values in [from, to): maximising their sum maximises the between-class variance */
	private static double term(double[] n, double[] s, int from, int to) {
		double count = n[to] - n[from];
		if (count == 0) return 0;
		double sum = s[to] - s[from];
		return sum * sum / count;
	}
}
