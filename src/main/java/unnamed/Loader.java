package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Reads the saved records from the record store "lin", where entry i lives at record id i + 1.
 */
public final class Loader
{
  private static int count = 5;
  
  public Loader(int paramInt)
  {
    count = paramInt;
  }
  
  /**
   * Returns null when the store is missing or holds fewer records than expected.
   */
  public static final byte[][] loadRecords()
  {
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("lin", false);
      if (localRecordStore.getNumRecords() < count) {
        return null;
      }
      byte records[][] = new byte[count][];
      for (int i = 0; i < count; i++) {
        records[i] = localRecordStore.getRecord(i + 1);
      }
      return records;
    }
    catch (Exception localException)
    {
      return null;
    }
    finally
    {
      if (localRecordStore != null) {
        try
        {
          localRecordStore.closeRecordStore();
        }
        catch (Exception localException) {}
      }
    }
  }
}
