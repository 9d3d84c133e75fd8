/*
 * Reads one Scanner token as a number without throwing on a mismatch. A token that doesn't parse
 * is consumed, so the next read lands on the next column, and the boxed readers return null. At
 * end of input nothing is consumed and the result is also null.
 */
package app.importer;

import java.util.Scanner;

public class InputReader {

    public static Double readDouble(Scanner scanner) {
        if(scanner.hasNextDouble()) {
            return scanner.nextDouble();
        } else {
            if(scanner.hasNext()) {
                scanner.next();
            }
            return null;
        }
    }

    public static Float readFloat(Scanner scanner) {
        if(scanner.hasNextFloat()) {
            return scanner.nextFloat();
        } else {
            if(scanner.hasNext()) {
                scanner.next();
            }
            return null;
        }
    }

    public static Integer readInteger(Scanner scanner) {
        if(scanner.hasNextInt()) {
            return scanner.nextInt();
        } else {
            if(scanner.hasNext()) {
                scanner.next();
            }
            return null;
        }
    }

    public static Long readLong(Scanner scanner) {
        if(scanner.hasNextLong()) {
            return scanner.nextLong();
        } else {
            if(scanner.hasNext()) {
                scanner.next();
            }
            return null;
        }
    }

    /**
     * Like readInteger, but returns 0 for a missing or non-numeric token, so a token such as x
     * gives 0.
     */
    public static int readInt(Scanner scanner) {
        if(scanner.hasNextInt()) {
            return scanner.nextInt();
        } else {
            if(scanner.hasNext()) {
                scanner.next();
            }
            return 0;
        }
    }
}
