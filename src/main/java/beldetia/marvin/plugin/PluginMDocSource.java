package beldetia.marvin.plugin;

import beldetia.license.LicenseException;
import beldetia.marvin.io.MDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;

/**
 * Implementation of <code>beldetia.marvin.io.MDocSource</code>
 * that iterates over an Iterator of MDocument-s.
 */
public class PluginMDocSource extends MDocSource
{
	private Iterator	iterator = null;
	private int		recordCountMax = 0;
	private int		recordCount = 0;
	
	/**
	 * Constructs a new instance and initialize it with an Iterator
	 * and a default maximum record count.
	 *
	 * @param	it		the Iterator to use
	 * @param	max		the default maximum record count (-1 means no limit)
	 * 					The actual record count can be less if <code>skipRecord</code>
	 * 					or <code>limitRecordCount</code> was called.
	 */
	public PluginMDocSource(Iterator it, int max)
	{
		iterator = it;
		recordCountMax = max;
	}
	
	/**
	 * Further limits the maximum number of records the source
	 * will return if this limit is lower than the default maximum record count limit.
	 */
	public void limitRecordCount(int max)
	{
		// -1 means unlimited, so the new limit replaces it rather than taking the minimum with -1.
		recordCountMax = (recordCountMax == -1) ? max : Math.min(recordCountMax, max);
	}
	
	/**
	 * Returns the next MDocument of the iteration, or null if the iteration
	 * is exhausted or the record limit is reached.
	 */
	public MDocument nextDoc() throws IOException
	{
		// The count limit is checked before the iterator is advanced, so no element is consumed
		// past the limit.
		if (!iterator.hasNext() || (recordCountMax != -1 && recordCount >= recordCountMax))
			return null;
		else
		{
			++recordCount;
			try
			{
				// Iteration may throw LicenseException; it is rethrown as an IOException to fit
				// the MDocSource contract.
				return (MDocument)iterator.next();
			}
			catch (LicenseException e)
			{
				throw new IOException(e.getMessage());
			}
		}
	}
    
	/**
	 * Skips a record. Returns true if there are more elements in the iteration.
	 */
    public boolean skipRecord() throws IOException
    {
		// A skipped record still counts toward the record count and the limit.
		nextDoc();
		// This reflects only the iterator and ignores the record limit.
		return iterator.hasNext();
	}
    
	/**
	 * Always returns false.
	 */
    public boolean isRewindable()
    {
		return false;
	}

	/** 
	 * This operation is unsupported and does nothing.
	 */
	public void seekRecord(int recIdx, MProgressMonitor pm) throws EOFException, IOException
	{}
	
	/** 
	 * This operation is unsupported and does nothing.
	 */
	 protected void seekVisitedRecord(int recIdx) throws IOException
	 {}

	/**
	 * Returns true if there are no more elements in the iteration. This is independent
	 * from the record limit (default and limits set calling <code>limitRecordCount</code>).
	 */
	public boolean isEndReached()
	{
		return !iterator.hasNext();
	}

	/**
	 * Returns the number of documents this source returned up to the moment.
	 */
	public int getRecordCount()
	{
		return recordCount;
	}

	/**
	 * Returns the record limit for this source (default or a lower limit set by calling
	 * <code>limitRecordCount</code>).
	 */
	public int getRecordCountMax()
	{
		return recordCountMax;
	}

	/**
	 * Returns the same number as <code>getRecordCountMax</code> as
	 * the number of documents in the iteration is unknown and
	 * this might be used as an estimation.
	 */
    public int estimateNumRecords()
    {
		// When there is no limit, this returns -1.
		return recordCountMax; 
	}
}
