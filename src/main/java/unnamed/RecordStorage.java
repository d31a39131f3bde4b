/*
 * Persists a single Subscription as the first record of a MIDP record store. openStore derives the
 * store name from its arguments; loadData and saveData each open the store, use it and close it,
 * so no store stays open between calls. The record holds an int, kept through retryCount, followed
 * by the remaining fields only when that int is below version. Reader and writer must keep those
 * fields in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStorage {
  /**
   * Name is "dcn" + prefix + productCode + channel + version, with a null or empty channel
   * replaced by "00"; extra never changes the name. Example: "a", "b", null, 3 gives "dcnab003".
   * Returns null if opening fails.
   */
  private static RecordStore openStore(String prefix, String productCode, String channel, String extra, int version) {
    RecordStore store = null;
    try {
      int ver = version;
      String ext = extra;
      String chan = channel;
      String code = productCode;
      String pre = prefix;
      if(chan == null || chan.length() == 0) {
        chan = "00";
      }

      if(ext != null) {
        ext.length();
      }

      StringBuffer buffer;
      (buffer = new StringBuffer()).append("dcn").append(pre).append(code).append(chan).append(ver);
      // Creates the store if it is missing and opens it in AUTHMODE_ANY mode, writable.
      store = RecordStore.openRecordStore(buffer.toString(), true, 1, true);
    } catch(Exception e) {
      Exception err = e;
      e.printStackTrace();
    }

    return store;
  }

  public static Subscription loadData(String prefix, String productCode, String channel, String extra, int version) {
    RecordStore store;
    if((store = openStore(prefix, productCode, channel, extra, version)) == null) {
      return null;
    } else {
      try {
        // A new store is empty until the first save, so this is the "nothing saved" case.
        if(store.getNumRecords() == 0) {
          return null;
        } else {
          // Reads record id 1, the id of the first record added to a new store, which saveData
          // writes.
          byte[] bytes = new byte[store.getRecordSize(1)];
          int length = store.getRecord(1, bytes, 0);
          ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes, 0, length);
          DataInputStream dataIn = new DataInputStream(byteIn);
          Subscription sub = new Subscription();
          int storedVersion = dataIn.readInt();
          sub.setRetryCount(storedVersion);
          // Length 4 means only the leading int was stored; the sub is then returned with just
          // retryCount set.
          if(storedVersion < version && bytes.length > 4) {
            sub.setUnit(dataIn.readInt());
            sub.setPhone(dataIn.readUTF());
            sub.setContentFee(dataIn.readUTF());
            sub.setLanguageFee(dataIn.readUTF());
            sub.setItemFee(dataIn.readInt());
            sub.setNumber(dataIn.readUTF());
            sub.setContent(dataIn.readUTF());
            sub.setActive(dataIn.readBoolean());
            sub.setMaxRetries(dataIn.readInt());
            sub.setTimestamp(dataIn.readLong());
          }

          byteIn.close();
          dataIn.close();
          return sub;
        }
      } catch(Exception e) {
        Exception err = e;
        e.printStackTrace();
      } finally {
        try {
          store.closeRecordStore();
        } catch(Exception e) {
          Exception err = e;
          e.printStackTrace();
        }
      }

      return null;
    }
  }

  public static void saveData(Subscription sub, String prefix, String productCode, String channel, String extra, int version) {
    RecordStore store;
    // Nothing is written if the store cannot be opened.
    if((store = openStore(prefix, productCode, channel, extra, version)) != null) {
      try {
        try {
          ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
          DataOutputStream dataOut;
          (dataOut = new DataOutputStream(byteOut)).writeInt(sub.getRetryCount());
          // Same condition the loader uses, so the extra fields are written exactly when loadData
          // will read them.
          if(sub.getRetryCount() < version) {
            dataOut.writeInt(sub.getUnit());
            dataOut.writeUTF(sub.getPhone());
            dataOut.writeUTF(sub.getContentFee());
            dataOut.writeUTF(sub.getLanguageFee());
            dataOut.writeInt(sub.getItemFee());
            dataOut.writeUTF(sub.getNumber());
            dataOut.writeUTF(sub.getContent());
            dataOut.writeBoolean(sub.isActive());
            dataOut.writeInt(sub.getMaxRetries());
            dataOut.writeLong(sub.getTimestamp());
          }

          byte[] bs = byteOut.toByteArray();
          // The first save adds record 1, and later saves overwrite it, so the store keeps one
          // record.
          if(store.getNumRecords() == 0) {
            store.addRecord(bs, 0, bs.length);
          } else {
            store.setRecord(1, bs, 0, bs.length);
          }
        } catch(Exception e) {
          Exception err = e;
          e.printStackTrace();
          return;
        }
      } finally {
        // Runs even after the early return in the catch, so the store is closed on failure too.
        try {
          store.closeRecordStore();
        } catch(RecordStoreNotOpenException e) {
          RecordStoreNotOpenException err = e;
          ((Throwable)e).printStackTrace();
        } catch(RecordStoreException e) {
          RecordStoreException err = e;
          ((Throwable)e).printStackTrace();
        }

      }
    }
  }
}
