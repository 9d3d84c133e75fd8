/*
 * Builds command messages: the command code comes first, followed by any argument bytes in order.
 * SET_LOG_TYPE with argument 4 yields 0x02 0x04.
 */
package app.solar;

import java.io.Serializable;

public class CommandBuilder implements Serializable {

	public static byte[] buildCommand(Command command) {
		byte[] bytes = new byte[1];
		bytes[0] = command.getCode();
		return bytes;
	}

	public static byte[] buildCommandWithArgs(Command command, byte... args) {
		byte[] bytes = new byte[1+args.length];
		bytes[0] = command.getCode();
		System.arraycopy(args,0,bytes,1,args.length);
		return bytes;
	}

}
