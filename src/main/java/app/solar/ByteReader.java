/*
 * Static helpers that read and write signed and unsigned big-endian integers of 8, 16, 24 and 32
 * bits on a ByteBuffer, and scale them by a divisor into boxed decimals. Each read consumes bytes
 * from the buffer's current position, so a caller decodes a record by calling them in field order.
 * A buffer with too few bytes throws BufferUnderflowException. It also converts decimals to
 * thousandths, builds dates from a two-second time count and tests single bits.
 */
package app.solar;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

public final class ByteReader {
	public static void writeUint8(ByteBuffer buffer, int i) {
		buffer.put((byte) (i & 0xff)); 
	}
	public static void writeUint16(ByteBuffer buffer, int i) {
		buffer.putShort((short) (i & 0xffff)); 
	}
	/**
	 * Scales by 1000 in float, then truncates toward zero: 1.2345 gives 1234. Null stays null.
	 */
	public static Integer toThousandths(Float f) {
		if( f==null)
			return null;
		Double d = (double) (1000.0f * f);
		return d.intValue();
	}
	public static Double ratio(long a, int b) {
		return (a / ((double) b));
	}
	public static int readUint16(ByteBuffer reader) {
		int b1 = (reader.get() & 0xFF);
		int b2 = (reader.get() & 0xFF);
		// The first byte is the high byte: 0x01 0x02 gives 258.
		return (b1 << 8) | b2;
	}
	public static Double readUint16Div(ByteBuffer reader, float denom ) 
	{
		int i = readUint16(reader);
		return i/(double) denom;
	}
	public static Double readUint16DivInt(ByteBuffer reader, int denom ) 
	{
		int i = readUint16(reader);
		return (double) i/denom;
	}
	public static Float readUint16DivFloat(ByteBuffer reader, int denom ) 
	{
		int i = readUint16(reader);
		return (float) i/denom;
	}
	public static Integer readUint16Integer(ByteBuffer reader) {
		return readUint16(reader);
	}
	/**
	 * Divides first, then truncates toward zero: raw 100 with denominator 0.95 gives 105.
	 */
	public static Integer readUint16ToInt(ByteBuffer reader, float denom ) 
	{
		int i = readUint16(reader);
		return Double.valueOf(i/denom).intValue();
	}
	public static Long readUint16Long(ByteBuffer reader) {
		return new Long(readUint16(reader));
	}
	public static Short readUint16Short(ByteBuffer reader) {
		// Values above 32767 wrap to negative shorts: 65535 gives -1.
		return readUint16Integer(reader).shortValue();
	}

	public static int readUint24(ByteBuffer reader) {
		int b1 = (reader.get() & 0xFF);
		int b2 = (reader.get() & 0xFF);
		int b3 = (reader.get() & 0xFF);
		return (b1 << 16) | (b2 << 8) | b3;
	}

	public static long readUint32(ByteBuffer reader) {
		int b1 = (reader.get() & 0xFF);
		int b2 = (reader.get() & 0xFF);
		int b3 = (reader.get() & 0xFF);
		int b4 = (reader.get() & 0xFF);
		// The first byte is widened to long before its shift, so results stay non-negative up to
		// 4294967295.
		long b = ((long) b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
		return b;
	}
	
	public static Double readUint32Div(ByteBuffer reader,int div) 
	{
		long l = readUint32(reader);
		// The quotient is computed in float precision before it is boxed as a Double.
		return Double.valueOf(l/(float) div);
	}
	
	public static Integer readUint32Integer(ByteBuffer reader) {
		// Results above Integer.MAX_VALUE wrap to negative ints.
		return readUint32Long(reader).intValue();
	}
	public static Long readUint32Long(ByteBuffer reader) {
		return readUint32(reader);
	}

	public static int readUint8(ByteBuffer reader) {
		int b1 = (reader.get() & 0xFF);
		return b1;
	}
	public static Float readUint8Div(ByteBuffer reader, int div ) 
	{
		int i = readUint8(reader);
		return (float) i/div;
	}
	public static Integer readUint8Integer(ByteBuffer reader) {
		return readUint8(reader);
	}

	public static byte[] toBigEndianBytes(int a) {
		ByteBuffer aBuf = ByteBuffer.allocate(4);
		aBuf.putInt(a); // big endian by default
		return aBuf.array();
	}
	
	public static int readInt16(ByteBuffer reader) {
		// The first byte keeps its sign through the shift: 0xFF 0xFE gives -2.
		int i1 = reader.get() << 8;
		int b2 = (reader.get() & 0xFF);
		int b = (i1) | b2;
		return b;
	}
	public static Double readInt16Div(ByteBuffer reader, int denom) {
		int l = readInt16(reader);
		return (double) l / (double) denom;
	}
	public static Float readInt16DivFloat(ByteBuffer reader, int denom) {
		int l = readInt16(reader);
		return (float) l / (float) denom;
	}


	public static long readInt24(ByteBuffer reader) {
		// As in readInt16, only the first byte carries the sign.
		int b1 = reader.get() << 16;
		int b2 = (reader.get() & 0xFF);
		int b3 = (reader.get() & 0xFF);
		return (b1) | (b2 << 8) | b3;
	}

	public static Double readInt24Div(ByteBuffer reader, int denom) {
		long l = readInt24(reader);
		return (double) l / (double) denom;
	}

	public static long readInt32(ByteBuffer reader) {
		int i1 = reader.get() << 24;
		int b2 = (reader.get() & 0xFF);
		int b3 = (reader.get() & 0xFF);
		int b4 = (reader.get() & 0xFF);
		long i2 = (b2 << 16);
		long i3 = (b3 << 8);
		long b = i1 | i2 | i3 | b4;
		return b;
	}

	/**
	 * Return the absolute date based on a time in seconds
	 *
	 * @param seconds
	 *            the value in seconds based on a 2 second resolution
	 * @return the Date that was calculated
	 */
	public static Date dateFromSeconds(int seconds) {
		// Starts from local midnight today and adds twice the count as seconds: 1800 gives 01:00,
		// and counts from 43200 upward roll into the next day.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY,0);
		c.set(Calendar.MINUTE,0);
		c.set(Calendar.SECOND,0);
		c.set(Calendar.MILLISECOND,0);
		c.add(Calendar.MILLISECOND, seconds*2*1000);
		return c.getTime();
	}

	/**
	 * Returns true if the given bit is set, otherwise false.
	 */
	public static boolean isBitSet(int aValue, int bit) {
		// Uses a long mask so that shifts of 32 or more do not wrap. For example, value 5 with bit
		// 2 gives true.
		long mask = 1L << bit;
		return (mask & aValue) != 0L;
	}

}
