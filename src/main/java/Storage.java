import javax.microedition.rms.RecordStore;

/**
 * Saved data in RMS record stores. Every caller keeps one record per store.
 */
public class Storage
{
    /**
     * Returns the record's bytes, or null if the store or the record is missing or cannot be read.
     */
    public static byte[] read(final String store, final int id)
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(store, false);
            return recordStore.getRecord(id);
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            close(recordStore);
        }
    }

    /**
     * Creates the store if needed and replaces the record, or adds it when the store has none yet
     * (a new store gives the first record id 1). Errors are dropped.
     */
    public static void write(final String store, final int id, final byte[] data)
    {
        RecordStore recordStore = null;
        try
        {
            recordStore = RecordStore.openRecordStore(store, true);
            if (recordStore.getNextRecordID() > id)
                recordStore.setRecord(id, data, 0, data.length);
            else
                recordStore.addRecord(data, 0, data.length);
        }
        catch (Exception ex)
        {
        }
        finally
        {
            close(recordStore);
        }
    }

    public static boolean exists(final String store)
    {
        final String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; ++i)
            if (names[i].equals(store))
                return true;
        return false;
    }

    /**
     * Deletes the store; a missing store is not an error.
     */
    public static void delete(final String store)
    {
        try
        {
            RecordStore.deleteRecordStore(store);
        }
        catch (Exception ex)
        {
        }
    }

    private static void close(final RecordStore recordStore)
    {
        try
        {
            if (recordStore != null)
                recordStore.closeRecordStore();
        }
        catch (Exception ex)
        {
        }
    }
}
