/*
 * Exercises the document sources that feed the plugins: a source over an iterator with an optional
 * record limit, a rewindable wrapper that can seek back and forward, and a wrapper that cleans
 * each record. Each test builds its sources over the same five SMILES and compares what nextDoc
 * returns, with null marking the end.
 */
package beldetia.marvin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DocSourceTest {

    private static final String[] SMILES = {"C", "CC", "CCO", "C1CC1", "c1ccccc1"};

    /**
     * A max of -1 lets all five records through; a smaller max stops reading early.
     */
    private static PluginMDocSource source(int max) {
        List docs = new ArrayList();
        for (int i = 0; i < SMILES.length; i++) {
            docs.add(new MDocument(Molecule.fromSmiles(SMILES[i])));
        }
        return new PluginMDocSource(docs.iterator(), max);
    }

    private static List readAll(MDocSource source) throws Exception {
        List smiles = new ArrayList();
        for (MDocument doc; (doc = source.nextDoc()) != null;) {
            smiles.add(doc.getMainMoleculeGraph().toSmiles());
        }
        return smiles;
    }

    @Test
    public void rewindsThroughTheSpillFile() throws Exception {
        // After a full read, seeking to 0 replays the same five records, and seeking to 3 returns
        // the fourth.
        RewindableMDocSource source = new RewindableMDocSource(source(-1), 2);
        List first = readAll(source);
        assertEquals(5, first.size());
        source.seekRecord(0, null);
        assertEquals(first, readAll(source));
        source.seekRecord(3, null);
        assertEquals(first.get(3), source.nextDoc().getMainMoleculeGraph().toSmiles());
    }

    @Test
    public void seeksForwardUpToTheEnd() throws Exception {
        RewindableMDocSource source = new RewindableMDocSource(source(-1), 2);
        // Seeking before anything is read moves forward to record 3; record 6 lies beyond the five
        // records, so that seek ends in EOFException.
        source.seekRecord(3, null);
        assertEquals(SMILES[3], source.nextDoc().getMainMoleculeGraph().toSmiles());
        try {
            source.seekRecord(6, null);
            fail("seek past the end");
        } catch (EOFException e) {
        }
    }

    @Test
    public void readsOnFromAPositionPastTheRecordsRead() throws Exception {
        RewindableMDocSource source = new RewindableMDocSource(source(-1), 2);
        // Record 2 has not been read yet, but the source still lands on it and reads on in order
        // from there.
        source.seekVisitedRecord(2);
        assertEquals(SMILES[2], source.nextDoc().getMainMoleculeGraph().toSmiles());
        assertEquals(SMILES[3], source.nextDoc().getMainMoleculeGraph().toSmiles());
    }

    @Test
    public void stopsAtTheRecordLimit() throws Exception {
        assertEquals(3, readAll(source(3)).size());
        PluginMDocSource limited = source(-1);
        // The limit can also be set after construction, and getRecordCount reports the number of
        // records it allowed.
        limited.limitRecordCount(4);
        assertEquals(4, readAll(limited).size());
        assertEquals(4, limited.getRecordCount());
    }

    @Test
    public void cleansEachRecord() throws Exception {
        List docs = new ArrayList();
        Molecule mol = Molecule.fromSmiles("CCO");
        mol.setDim(0);
        docs.add(new MDocument(mol));
        // With the value 2, the wrapper turns a structure of dimension 0 into one of dimension 2;
        // after the single record it returns null.
        MDocSource source = new CleanedMDocSource(new PluginMDocSource(docs.iterator(), -1), 2, null);
        assertEquals(2, source.nextDoc().getMainMoleculeGraph().getDim());
        assertNull(source.nextDoc());
    }
}
