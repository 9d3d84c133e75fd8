/*
 * Sends the solar decoders' log output to FileLogger under the caller's tag. Raw payloads are
 * logged at debug level as a length plus hex, decoded text also at debug level, and exceptions at
 * error level.
 */
package app.solar;

import app.logging.AppUtils;
import app.logging.FileLogger;

public class SolarLog {
	public static void logBytes(String tag, byte[] bytes) {
		FileLogger.debugFormat(tag,bytes.length + " bytes from characteristic=" + AppUtils.toHexString(bytes));
	}

	public static void logError(String tag, Exception e) {
		FileLogger.error(tag, "",e);
	}

	public static void logText(String tag, String text) {
		FileLogger.debugFormat(tag,"interpreted data=" + text);
	}
}
