package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * MDocSource wrapper to allow calling <tt>seekRecord()</tt> and related
 * functions. The document source being wrapped does not need to support
 * rewinding. A read operation can be avoided if a record has already
 * been read (and buffered into memory or a temporary file).
 */
public class RewindableMDocSource extends MDocSource {

    // Original document source.
    private MDocSource source;
    // Buffered records.
    private MDocument[] buffer;

    /**
     * Record index of the oldest buffered document. The buffer is a ring, and bufferHead is the
     * array slot of that record.
     */
    private int bufferStart;
    private int bufferHead;
    private int bufferSize;
    /**
     * Index of the next record to return. It starts at the source's count when wrapped, so indices
     * are absolute source record numbers.
     */
    private int position;

    // Record count of the source when it was wrapped.
    private int initialRecordCount;

    // Information about the temporary file.
    private long[] fileOffsets;
    /**
     * Spill file for records that no longer fit in the buffer. fileOffsets[k] is the byte start of
     * record initialRecordCount+k, and the next entry marks its end.
     */
    private RandomAccessFile tempFile;
    private int fileCursor;
    private int fileWritePosition;
    private int fileRecordCount;
    private long fileLength;

    public RewindableMDocSource(MDocSource source, int bufferLength) {
        this.source = source;

        int initialRecordCount = source.getRecordCount();
        this.bufferHead = 0;
        this.initialRecordCount = initialRecordCount;
        this.position = initialRecordCount;
        this.bufferStart = initialRecordCount;
        this.bufferSize = 0;

        buffer = new MDocument[bufferLength];
    }

    public MDocument nextDoc() throws IOException {
        MDocument doc = null;

        // If the record is in the buffer, map its index to a slot. For example, with head 3, start
        // 10, length 5 and position 12, the slot is (3+2)%5=0.
        if (position >= bufferStart && position < bufferStart + bufferSize) {
            doc = buffer[(bufferHead + position++ - bufferStart) % buffer.length];
        } else if (position < source.getRecordCount()) {
            doc = readFromFile();
            position++;
        } else if (position >= source.getRecordCount()) {
            // When seeking is past the source's end, the source is read up to and including the
            // position, which then ends just after that record. A null result means the source
            // ran out.
            int n = position - source.getRecordCount() + 1;
            for (int i = 0; i < n; i++) {
                doc = appendFromSource();
            }
            position++;
        }

        return doc;
    }

    public String getDocLabel(int index, MDocument doc) {
        return source.getDocLabel(index, doc);
    }

    public boolean skipRecord() throws IOException {
        if (position >= bufferStart && position < bufferStart + bufferSize) {
            position++;
        } else if (position < source.getRecordCount()) {
            position++;
        } else if (position == source.getRecordCount() && appendFromSource() != null) {
            position++;
        } else {
            return false;
        }

        return true;
    }

    private MDocument appendFromSource() throws IOException {
        int recordCount = source.getRecordCount();
        MDocument doc = source.nextDoc();
        // The count did not grow by one, so the source is taken to be exhausted and nothing is
        // buffered.
        if (source.getRecordCount() != recordCount + 1) {
            return null;
        }

        int cursor;

        // Cursor after the last read record.
        if (recordCount == bufferStart + bufferSize) {
            // Add to the end of the buffer.
            if (bufferSize < buffer.length) {
                cursor = (bufferHead + bufferSize) % buffer.length;
                bufferSize++;
            } else {
                if (tempFile == null) {
                    // The file is opened just before the first eviction, and it first receives all
                    // buffered records so its offsets stay contiguous from initialRecordCount.
                    openTempFile();
                }
                // Replace head element.
                bufferStart++;
                cursor = bufferHead;
                bufferHead = (bufferHead + 1) % buffer.length;
            }
        } else {
            // Seek position has been moved, spare buffer elements for
            // use after the current position.
            for (int i = bufferHead; i < bufferSize; i++) {
                buffer[(bufferHead + i) % buffer.length] = null;
            }
            bufferHead = 0;
            bufferStart = recordCount;
            bufferSize = 1;
            cursor = 0;
        }

        buffer[cursor] = doc;

        // Once more records than the buffer holds have been read, every new record is also written
        // to the file, so evicted records can be read back later.
        if (source.getRecordCount() - initialRecordCount > buffer.length) {
            // Buffered maximum number of records other than the
            // initial records. Write this record to file.
            writeToFile(cursor);
        }

        return doc;
    }

    private MDocument readFromFile() throws IOException {
        MDocument doc = null;

        // Read buffer from file.
        int seekPosition = position;
        long offset = fileOffsets[seekPosition - initialRecordCount];
        long nextOffset = fileOffsets[seekPosition + 1 - initialRecordCount];
        // A seek is needed only when the read is not sequential to the previous file read.
        if (seekPosition != fileCursor + initialRecordCount) {
            tempFile.seek(offset);
        }
        // The record's length is the gap between its offset and the next one. For example, offsets
        // 120 and 340 give 220 bytes.
        byte[] bytes = new byte[(int) (nextOffset - offset)];
        tempFile.readFully(bytes);
        fileCursor++;

        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bis);
        int cursor;

        try {
            doc = (MDocument) ois.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException("Invalid temporary file");
        }

        // Cursor after the last read record.
        if (position == bufferStart + bufferSize) {
            // Add to the end of the buffer.
            if (bufferSize < buffer.length) {
                cursor = (bufferHead + bufferSize) % buffer.length;
                bufferSize++;
            } else {
                // Replace head element.
                bufferStart++;
                cursor = bufferHead;
                bufferHead = (bufferHead + 1) % buffer.length;
            }
        } else {
            // Seek position has been moved, spare buffer elements for
            // use after the current position.
            resetBuffer(seekPosition);
            cursor = 0;
        }

        buffer[cursor] = doc;
        return doc;
    }

    private void openTempFile() throws IOException {
        File file = File.createTempFile("marvin", null);
        file.deleteOnExit();
        tempFile = new RandomAccessFile(file, "rw");
        fileCursor = 0;

        fileRecordCount = 0;
        fileLength = 0;
        // Room is made for one end offset per record plus the leading 0. The array grows to about
        // 1.5 times its size when full, for example 3*(4+2)/2=9.
        fileOffsets = new long[bufferSize + 1];
        fileOffsets[0] = 0;

        for (int i = 0; i < bufferSize; i++) {
            writeToFile((bufferHead + i) % buffer.length);
        }
    }

    private void writeToFile(int cursor) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(buffer[cursor]);
        oos.flush();
        byte[] bytes = bos.toByteArray();

        // If reads moved the file pointer, it goes back to the end before appending.
        if (fileWritePosition < fileRecordCount) {
            tempFile.seek(tempFile.length());
            fileCursor = fileRecordCount;
        }

        tempFile.write(bytes);
        fileCursor++;

        // Append offset.
        fileRecordCount++;
        if (fileRecordCount >= fileOffsets.length){
            long[] offsets = new long[3 * (fileRecordCount + 2) / 2];
            System.arraycopy(fileOffsets, 0, offsets, 0, fileOffsets.length);
            fileOffsets = offsets;
        }
        fileLength += bytes.length;
        fileOffsets[fileRecordCount] = fileLength;
    }

    private void resetBuffer(int newHead) {
        for (int i = bufferHead; i < bufferSize; i++) {
            buffer[(bufferHead + i) % buffer.length] = null;
        }
        this.bufferHead = 0;
        this.bufferStart = newHead;
        this.bufferSize = 1;
    }

    public boolean isRewindable() {
        return true;
    }

    /**
     * Backward seeks only move the position. The record is then fetched from the buffer or the
     * file on the next read.
     */
    public void seekRecord(int i, MProgressMonitor m) throws EOFException, IOException {
        // Position is on the desired record.
        if (i == position) {
            return;
        }

        // Read forward.
        if (i > position && seekForward(i, m) != i) {
            throw new EOFException("Cannot seek beyond end of file.");
        }

        position = i;
    }

    protected void seekVisitedRecord(int i) throws IOException {
        position = i;
    }

    public boolean isEndReached() {
        return source.isEndReached();
    }

    /**
     * This reports the current position, not the number of records read from the source. The
     * maximum gives the source's count.
     */
    public int getRecordCount() {
        return position;
    }

    public int getRecordCountMax() {
        return source.getRecordCount();
    }

    public int estimateNumRecords() {
        return source.estimateNumRecords();
    }

}
