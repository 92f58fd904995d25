package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Reads the saved records from the record store "lin", where entry i lives at record id i + 1.
 */
public final class Loader
{
  private static int count = 5;
  
  public Loader(int recordCount)
  {
    count = recordCount;
  }
  
  /**
   * Returns null when the store is missing or holds fewer records than expected.
   */
  public static final byte[][] loadRecords()
  {
    RecordStore recordStore = null;
    try
    {
      recordStore = RecordStore.openRecordStore("lin", false);
      if (recordStore.getNumRecords() < count) {
        return null;
      }
      byte records[][] = new byte[count][];
      for (int i = 0; i < count; i++) {
        records[i] = recordStore.getRecord(i + 1);
      }
      return records;
    }
    catch (Exception e)
    {
      return null;
    }
    finally
    {
      if (recordStore != null) {
        try
        {
          recordStore.closeRecordStore();
        }
        catch (Exception e) {}
      }
    }
  }
}
