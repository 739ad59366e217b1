/*
 * Stores one account string in the record store "acc" and reads it back later. save replaces the
 * newest record with the string written by writeUTF, and load reads the newest record back with
 * readUTF. Both methods open the store themselves and close it in a finally block, so neither
 * relies on the other having been called.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/***************************************************************************************************************************************
 * "Account" record store
 **************************************************************************************************************************************/
public class AccountStore {

    String account;
    /**
     * Holds whichever store the last save or load opened. It is reopened on every call.
     */
    RecordStore store = null;

    //Save account
    public void save(String account) {
        this.account = account;

        //byte-array buffer
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        //data output stream
        DataOutputStream dos = new DataOutputStream(baos);

        //save
        try {
            //open for writing
            this.store = RecordStore.openRecordStore("acc", true);
            //delete existing
            if (this.store.getNumRecords() > 0) {
                // RMS record IDs rise by one with each add and are not reused, so
                // getNextRecordID() - 1 is the most recently added record. After two saves, for
                // example, the next ID is 3 and record 2 holds the current value.
                this.store.deleteRecord(this.store.getNextRecordID() - 1);
            }
            //write back
            dos.writeUTF(this.account);

            // write data buffer
            byte[] buffer = baos.toByteArray();

            //add record
            store.addRecord(buffer, 0, buffer.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Exceptions from closing are printed and not thrown, so save never reports a
                // failure to its caller.
                this.store.closeRecordStore();
                dos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //Load account
    public String load() {
        // Opening with createIfNecessary true means a missing store is created empty instead of
        // causing an error.
        try {
            //open
            this.store = RecordStore.openRecordStore("acc", true);

            // An empty store gives an empty string. If the newest ID has no record, the
            // InvalidRecordIDException is ignored and the field keeps the value from an earlier
            // save or load, which is null on a new instance.
            if (this.store.getNumRecords() > 0) {
                try {
                    //retrieve last record
                    byte[] recData = this.store.getRecord(this.store.getNextRecordID() - 1);

                    //input stream
                    DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(recData));

                    // readUTF reads the two-byte length and the modified UTF-8 text written by
                    // writeUTF in save.
                    this.account = inputStream.readUTF();
                } catch (InvalidRecordIDException e) {
                }
            } else {
                this.account = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                this.store.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns the cached field, which may also be stale or null if opening or reading failed.
        return this.account;
    }
}
