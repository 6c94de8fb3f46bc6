/*
 * Keeps a table of names and scores, rows by entries, as record 1 of a named RecordStore. The
 * constructor loads that record only if its header (row count, entry count, ordering flag) matches
 * the arguments. If it does not match, or if reading fails, the store is deleted and rebuilt with
 * every slot set to a default name and score. qualifies and insertEntry keep each row ordered best
 * first, and save rewrites record 1 from serialize().
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class HallOfFame
{

  private String storeName;
  private String names[][];
  private int scores[][];
  private int rowCount;
  private int entryCount;
  private boolean higherIsBetter;

  /**
   * s is the store name, s1 the default name and i the default score. j is the row count, k the
   * number of entries per row, and flag is true when higher scores rank first.
   */
  public HallOfFame(String s, String s1, int i, int j, int k, boolean flag)
    throws Exception
  {
    storeName = s;
    RecordStore recordstore = null;
    DataInputStream datainputstream = null;
    boolean flag1 = false;
    try
    {
      recordstore = RecordStore.openRecordStore(s, true);
    }
    catch(Exception exception)
    {
      // When the store cannot even be opened, it is recreated empty, and flag1 marks that the
      // defaults must be written.
      RecordStore.deleteRecordStore(s);
      recordstore = RecordStore.openRecordStore(s, true);
      flag1 = true;
    }
    if(recordstore.getNumRecords() != 0)
    {
      byte abyte0[] = recordstore.getRecord(1);
      datainputstream = null;
      try
      {
        datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
        byte byte0 = datainputstream.readByte();
        byte byte1 = datainputstream.readByte();
        boolean flag3 = datainputstream.readBoolean();
        // The stored header must match the requested shape, or the old table is discarded rather
        // than read into arrays of the wrong size.
        if(byte0 == j && byte1 == k && flag == flag3)
        {
          names = new String[j][];
          scores = new int[j][];
          for(int l = 0; l < j; l++)
          {
            names[l] = new String[k];
            scores[l] = new int[k];
            for(int j1 = 0; j1 < k; j1++)
            {
              names[l][j1] = datainputstream.readUTF();
              scores[l][j1] = datainputstream.readInt();
            }

          }

          datainputstream.close();
          datainputstream = null;
        } else
        {
          datainputstream.close();
          datainputstream = null;
          recordstore.closeRecordStore();
          RecordStore.deleteRecordStore(s);
          recordstore = RecordStore.openRecordStore(s, true);
          flag1 = true;
        }
      }
      catch(Exception exception1)
      {
        recordstore.closeRecordStore();
        RecordStore.deleteRecordStore(s);
        recordstore = RecordStore.openRecordStore(s, true);
        flag1 = true;
      }
      finally
      {
        if(datainputstream != null)
          datainputstream.close();
        abyte0 = null;
        datainputstream = null;
      }
    }
    // The defaults are written as the first record of an empty store. RMS gives that record id 1,
    // which getRecord and save rely on.
    if(recordstore.getNumRecords() == 0 || flag1)
    {
      names = new String[j][];
      scores = new int[j][];
      for(int i1 = 0; i1 < j; i1++)
      {
        names[i1] = new String[k];
        scores[i1] = new int[k];
        for(int k1 = 0; k1 < k; k1++)
        {
          names[i1][k1] = s1;
          scores[i1][k1] = i;
        }

      }

      byte abyte1[] = serialize();
      recordstore.addRecord(abyte1, 0, abyte1.length);
    }
    recordstore.closeRecordStore();
    rowCount = j;
    entryCount = k;
    higherIsBetter = flag;
  }

  public void save()
    throws Exception
  {
    RecordStore recordstore = RecordStore.openRecordStore(storeName, true);
    try
    {
      byte abyte0[] = serialize();
      recordstore.setRecord(1, abyte0, 0, abyte0.length);
    }
    finally
    {
      recordstore.closeRecordStore();
    }
  }

  /**
   * Layout: row count byte, entry count byte, ordering boolean, then for each row and entry a UTF
   * name and an int score. The constructor reads fields in the same order.
   */
  private byte[] serialize()
    throws Exception
  {
    ByteArrayOutputStream bytearrayoutputstream = null;
    byte abyte0[] = null;
    try
    {
      bytearrayoutputstream = new ByteArrayOutputStream();
      DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
      dataoutputstream.writeByte(rowCount);
      dataoutputstream.writeByte(entryCount);
      dataoutputstream.writeBoolean(higherIsBetter);
      for(int i = 0; i < rowCount; i++)
      {
        for(int j = 0; j < entryCount; j++)
        {
          dataoutputstream.writeUTF(names[i][j]);
          dataoutputstream.writeInt(scores[i][j]);
        }

      }

      abyte0 = bytearrayoutputstream.toByteArray();
    }
    finally
    {
      if(bytearrayoutputstream != null)
        bytearrayoutputstream.close();
    }
    return abyte0;
  }

  public int getEntryCount()
  {
    return entryCount;
  }

  /**
   * Compares with the worst (last) entry of row i and needs a strictly better score. With higher
   * better and a last score of 10, 11 qualifies and 10 does not.
   */
  public boolean qualifies(int i, int j)
  {
    int k = scores[i][entryCount - 1];
    if(higherIsBetter)
      return j > k;
    else
      return j < k;
  }

  public String getName(int i, int j)
  {
    return names[i][j];
  }

  /**
   * Scans up from the bottom while the new score beats each entry, inserts just below the first
   * entry it does not beat, and shifts the rest down, dropping the last. For example, 35 into
   * 50,40,30,20,10 gives 50,40,35,30,20. A tie is placed below the equal entry, and a score worse
   * than all entries is not stored.
   */
  public void insertEntry(int i, String s, int j)
  {
    // An empty or null name is stored as a single space.
    if(s == null || s.equals(""))
      s = " ";
    int k = entryCount - 1;
    if(higherIsBetter)
    {
      for(; k >= 0 && j > scores[i][k]; k--);
    } else
    {
      for(; k >= 0 && j < scores[i][k]; k--);
    }
    k++;
    for(int l = entryCount - 2; l >= k; l--)
    {
      names[i][l + 1] = names[i][l];
      scores[i][l + 1] = scores[i][l];
    }

    if(k < entryCount)
    {
      names[i][k] = s;
      scores[i][k] = j;
    }
  }
}
