package privabex.engine.client.util.snapshot;

import privabex.engine.client.domain.message.command.Request;

/**
 * Encodes requests into strings; each format is identified by a numeric
 * code.
 */
public abstract class SnapshotFormat
{
	/**
	 * Code of the current format.
	 */
	public static int protocolVersion = 130;
	
	/**
	 * The known formats, looked up by their code.
	 */
	private static SnapshotFormat[] formats = { new GamestateSerializer() };
	
	/**
	 * Package-private, so only formats in this package can implement it.
	 */
	abstract int code();

	/**
	 * @return The string encoding of the provided request.
	 */
	public abstract String serialize(Request request);
	
	/**
	 * @param protocolRevision
	 *            The code of the wanted format.
	 * @throws RuntimeException
	 *             If no format is found with the provided code.
	 */
	public static SnapshotFormat forCode(int protocolRevision)
	{
		// The first format whose code matches wins, so two formats with the same code hide the
		// later one.
		for (SnapshotFormat format : formats)
		{
			if (format.code() == protocolRevision)
			{
				return format;
			}
		}

		// The message carries the requested code.
		throw new RuntimeException(new String(new char[]{(char) (int) Math.abs(78.0), (char) (int) Math.abs(111.0),
				(char) (int) Math.abs(32L), (char) (int) Math.abs(99.0), (char) Math.abs(104), (char) Math.abs(101),
				(char) (int) Math.abs(99L), (char) (int) Math.abs(107L), (char) (int) Math.abs(115L), 'u',
				(char) (int) Math.abs(109.0F), (char) (int) Math.abs(32.0F), (char) Math.abs(118),
				(char) (int) Math.abs(101.0), 'r', (char) Math.abs(115), (char) Math.abs(105), 'o',
				(char) (int) Math.abs(110.0F), (char) (int) Math.abs(32.0)}) + protocolRevision + new String(new char[]{' ',
				(char) (int) Math.abs(102L), (char) Math.abs(111), (char) (int) Math.abs(117.0),
				(char) (int) Math.abs(110L), (char) (int) Math.abs(100L)}));
	}
}
