// A record of ints, one signed byte of data each; values past the data stay 0.
public final class Chunk {

	int[] values;

	public Chunk(byte[] data, Level level, int size) {
		values = new int[size];
		for (int i = 0; data != null && i < size && i < data.length; i++) {
			// Bytes are sign-extended: 0xFF is read as -1, like START's empty weapon slots.
			values[i] = data[i];
		}
	}
}
