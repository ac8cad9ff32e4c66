/*
 * Wraps another document source and cleans the main molecule graph of each document as it is read,
 * using a fixed dimension and option string. All positioning, counting and label calls go straight
 * to the wrapped source, so both share one read position. The multiple-molecule display wraps its
 * limited result source in this when cleaning is needed.
 */
package beldetia.marvin.io;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;

public class CleanedMDocSource extends MDocSource {

    private MDocSource source;
    private int cleanDim;
    private String cleanOptions;

    public CleanedMDocSource(MDocSource source, int cleanDim, String cleanOptions) {
        this.source = source;
        this.cleanDim = cleanDim;
        this.cleanOptions = cleanOptions;
    }

    public MDocument nextDoc() throws IOException {
        MDocument doc = source.nextDoc();
        // A null document means the wrapped source has run out; it is passed back uncleaned.
        if (doc != null) {
            doc.getMainMoleculeGraph().clean(cleanDim, cleanOptions);
        }
        return doc;
    }

    public String getDocLabel(int index, MDocument doc) {
        return source.getDocLabel(index, doc);
    }

    public boolean skipRecord() throws IOException {
        return source.skipRecord();
    }

    public boolean isRewindable() {
        return source.isRewindable();
    }

    /**
     * Seeking and skipping go to the wrapped source directly, so records passed over this way are
     * never cleaned here.
     */
    public void seekRecord(int i, MProgressMonitor m) throws EOFException, IOException {
        source.seekRecord(i, m);
    }

    protected void seekVisitedRecord(int i) throws IOException {
        source.seekVisitedRecord(i);
    }

    public boolean isEndReached() {
        return source.isEndReached();
    }

    public int getRecordCount() {
        return source.getRecordCount();
    }

    public int getRecordCountMax() {
        return source.getRecordCountMax();
    }

    public int estimateNumRecords() {
        return source.estimateNumRecords();
    }

}
