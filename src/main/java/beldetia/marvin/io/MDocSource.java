package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;

/**
 * A source of documents read one record at a time.
 */
public abstract class MDocSource {

    /**
     * Returns the next document, or null at the end of the source.
     */
    public abstract MDocument nextDoc() throws IOException;

    /**
     * Skips the next record.
     */
    public abstract boolean skipRecord() throws IOException;

    /**
     * Whether the source can seek back to records read before.
     */
    public abstract boolean isRewindable();

    /**
     * Moves to the record with the given index, so that the next read returns it.
     */
    public abstract void seekRecord(int index, MProgressMonitor pm) throws EOFException, IOException;

    /**
     * Moves to a record that has been read before.
     */
    protected abstract void seekVisitedRecord(int index) throws IOException;

    /**
     * Whether the end of the source has been reached.
     */
    public abstract boolean isEndReached();

    /**
     * Returns the number of records read so far.
     */
    public abstract int getRecordCount();

    /**
     * Returns the largest number of records the source may give.
     */
    public abstract int getRecordCountMax();

    /**
     * Returns an estimate of the number of records.
     */
    public abstract int estimateNumRecords();

    /**
     * Returns the label of a record, or null if it has none.
     */
    public String getDocLabel(int index, MDocument doc) {
        // By default no record has a label.
        return null;
    }

    /**
     * Skips records until the record count reaches <code>count</code> or the source
     * ends, and returns the record count reached.
     */
    public int seekForward(int count, MProgressMonitor pm) throws IOException {
        // The loop stops when the count is reached or when skipRecord returns false at the end.
        // With 7 records and a count of 10 it returns 7. A count at or below the current one
        // returns at once and never moves back.
        while (getRecordCount() < count && skipRecord()) {
        }
        return getRecordCount();
    }
}
