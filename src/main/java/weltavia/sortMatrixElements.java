package weltavia;

/**
 * A matrix entry's value with its row and column.
 */
public class sortMatrixElements {
	private double value;
	private int row;
	private int column;

	public sortMatrixElements(double value, int row, int column) {
		this.value = value;
		this.row = row;
		this.column = column;
	}

	public double getValue() {
		return value;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}
}
