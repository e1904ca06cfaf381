package weldeZa;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import testutil.ImageJTest;

/**
 * Writes a folder of small 16-bit CT slices as DICOM files (explicit VR little endian) whose
 * header holds Slice Thickness, Reconstruction Diameter, Rows and Columns, for the jobs that read
 * the voxel size from the folder of the open series.
 */
final class DicomSeries {
	private DicomSeries() {
	}

	/** Writes slices[z] (rows*columns values, row by row) as slice_z.dcm into a new folder, removed after the test. */
	static File write(short[][] slices, int rows, int columns, String thickness, String diameter) throws IOException {
		File dir = ImageJTest.temporaryFolder("weldeZa-dicom");
		for (int z = 0; z < slices.length; z++) {
			ByteBuffer meta = buffer(64);
			element(meta, 0x0002, 0x0001, "OB", new byte[] { 0, 1 });
			element(meta, 0x0002, 0x0010, "UI", text("1.2.840.10008.1.2.1"));
			ByteBuffer body = buffer(256 + slices[z].length * 2);
			element(body, 0x0008, 0x0060, "CS", text("CT"));
			element(body, 0x0018, 0x0050, "DS", text(thickness));
			element(body, 0x0018, 0x1100, "DS", text(diameter));
			element(body, 0x0020, 0x0013, "IS", text(String.valueOf(z + 1)));
			element(body, 0x0028, 0x0002, "US", shorts(1));
			element(body, 0x0028, 0x0004, "CS", text("MONOCHROME2"));
			element(body, 0x0028, 0x0010, "US", shorts(rows));
			element(body, 0x0028, 0x0011, "US", shorts(columns));
			element(body, 0x0028, 0x0100, "US", shorts(16));
			element(body, 0x0028, 0x0101, "US", shorts(16));
			element(body, 0x0028, 0x0102, "US", shorts(15));
			element(body, 0x0028, 0x0103, "US", shorts(0));
			element(body, 0x7FE0, 0x0010, "OW", shorts(slices[z]));
			ByteBuffer file = buffer(132 + 12 + meta.position() + body.position());
			file.put(new byte[128]).put("DICM".getBytes(StandardCharsets.US_ASCII));
			ByteBuffer length = buffer(4).putInt(meta.position());
			element(file, 0x0002, 0x0000, "UL", length.array());
			file.put(meta.array(), 0, meta.position()).put(body.array(), 0, body.position());
			Files.write(new File(dir, "slice_" + z + ".dcm").toPath(), file.array());
		}
		return dir;
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void element(ByteBuffer b, int group, int tag, String vr, byte[] value) {
		b.putShort((short) group).putShort((short) tag).put(vr.getBytes(StandardCharsets.US_ASCII));
		if (vr.equals("OB") || vr.equals("OW")) b.putShort((short) 0).putInt(value.length);
		else b.putShort((short) value.length);
		b.put(value);
	}

	private static byte[] text(String s) {
		if (s.length() % 2 == 1) s += " ";
		return s.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] shorts(int... values) {
		ByteBuffer b = buffer(values.length * 2);
		for (int v : values) b.putShort((short) v);
		return b.array();
	}

	private static byte[] shorts(short[] values) {
		ByteBuffer b = buffer(values.length * 2);
		for (short v : values) b.putShort(v);
		return b.array();
	}
}
