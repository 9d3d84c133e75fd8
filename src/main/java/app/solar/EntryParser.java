/*
 * Splits a raw log payload into entries. If byte 36 holds 0x01 or 0x02, the start of the payload
 * holds two DayEntry records of 13 or 17 bytes; any other payload becomes a single HistoryEntry.
 * Null input gives null.
 */
package app.solar;

public class EntryParser {
	public static Entry[] parse(byte[] bytes) {
		if( bytes == null )
			return null;
		// A marker of 0x01 at byte 36 means two DayEntries of 13 bytes each.
		if( bytes.length > 36 && bytes[36] == 0x01) {
			byte[] t1 = new byte[13];
			System.arraycopy(bytes, 0, t1, 0, t1.length);
			DayEntry de1 = new DayEntry(t1);
			byte[] t2 = new byte[13];
			System.arraycopy(bytes, 13, t2, 0, t2.length);
			DayEntry de2 = new DayEntry(t2);
			
			return new Entry[] { de1,de2 };
		}
		// Marker 0x02 means the two records carry booster fields and sit at bytes 0–16 and 17–33.
		if( bytes.length > 36 && bytes[36] == 0x02) {
			byte[] t1 = new byte[17];
			System.arraycopy(bytes, 0, t1, 0, t1.length);
			DayEntry de1 = new DayEntry(t1);
			byte[] t2 = new byte[17];
			System.arraycopy(bytes, 17, t2, 0, t2.length);
			DayEntry de2 = new DayEntry(t2);
			return new Entry[] { de1,de2 };
		}
		return new Entry[] {new HistoryEntry(bytes) };
	}
}
