import javax.microedition.rms.RecordStore;

/**
 * Record store access: record n of store s holds one byte array.
 */
public class data {

    /** Fails with an exception when the store or record n does not exist. */
    byte[] load(String s, int n) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(s, false);
        try {
            return rs.getRecord(n);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Failures are not reported to the caller.
     */
    void save(String s, int n, byte[] b) {
        try {
            RecordStore rs = RecordStore.openRecordStore(s, true);
            if (n < rs.getNextRecordID()) {
                rs.setRecord(n, b, 0, b.length);
            } else {
                // addRecord takes the store's next id, which is n only when n equals
                // getNextRecordID.
                rs.addRecord(b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * RMS never gives a deleted record id out again, so a store left empty is deleted:
     * its ids start at 1 again.
     */
    void del(String s, int n) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(s, false);
        rs.deleteRecord(n);
        // The count is read before closing, because a store must be closed before it can be
        // deleted.
        int left = rs.getNumRecords();
        rs.closeRecordStore();
        if (left == 0) {
            RecordStore.deleteRecordStore(s);
        }
    }
}
