package weltavia;

import java.util.Comparator;

/**
 * Orders matrix entries by value, smallest first.
 */
public class elementComparator implements Comparator<sortMatrixElements> {
	public int compare(sortMatrixElements a, sortMatrixElements b) {
		return Double.compare(a.getValue(), b.getValue());
	}
}
