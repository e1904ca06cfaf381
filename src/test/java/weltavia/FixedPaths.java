package weltavia;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Files written at the fixed paths the code reads or writes, removed after the test with the folders made for them. */
public class FixedPaths {
	private static final List<File> made = new ArrayList<File>();

	/** The file at path, its missing folders made (and noted for removal). */
	public static File file(String path) {
		File f = new File(path);
		List<File> missing = new ArrayList<File>();
		for (File d = f.getParentFile(); d != null && !d.exists(); d = d.getParentFile()) missing.add(0, d);
		for (File d : missing) {
			d.mkdir();
			made.add(d);
		}
		made.add(f);
		return f;
	}

	/** Removes the noted files, then the folders made for them (last made first, only when empty). */
	public static void removeAll() {
		for (int i = made.size() - 1; i >= 0; i--) made.get(i).delete();
		made.clear();
	}
}
