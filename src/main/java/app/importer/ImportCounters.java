/*
 * Tallies one import run: lines read, rows added, skipped, invalid and failed. Each count starts
 * at zero and only increases; lines has no getter, so it can't be read from outside.
 */
package app.importer;

public class ImportCounters {

    private int errors = 0;
    private int invalid = 0;
    private int skipped = 0;
    private int added = 0;
    private int lines = 0;

    public void incrementLines() {
        lines++;
    }

    public void incrementAdded() {
        added++;
    }

    public void incrementSkipped() {
        skipped++;
    }

    public void incrementErrors() {
        errors++;
    }

    public void incrementInvalid() {
        invalid++;
    }

    public int getAdded() {
        return added;
    }

    public int getSkipped() {
        return skipped;
    }

    public int getErrors() {
        return errors;
    }

    public int getInvalid() {
        return invalid;
    }
}
