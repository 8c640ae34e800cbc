import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Persists game state in MIDP record stores: one store per save slot, named "HPGameDate" plus the
 * slot number, and one shared "HPDataNum" store. Each keeps its data in record 1.
 */
public final class GameStorage {
  /**
   * Writes difficulty, bonusClaimed, difficulty2 and difficulty3, then boardCells, boardFigures
   * and enemyBoard row by row. loadGameData reads them back in the same order, so the two must
   * change together. The store is opened without creating it, so a slot that loadGameData has
   * never opened is not saved and the exception is only printed.
   */
  public static void saveGameData(byte slot) {
    RecordStore store = null;
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    try {
      dataStream.writeInt(GameCanvas.difficulty);
      dataStream.writeBoolean(GameCanvas.bonusClaimed);
      dataStream.writeByte(GameCanvas.difficulty2);
      dataStream.writeByte(GameCanvas.difficulty3);
      int col = 0;
      int row = 0;

      // boardCells is written first. Once its rows run out, the loop moves on to boardFigures,
      // then to enemyBoard, and only then writes the record.
      while(true) {
        if(row >= GameCanvas.boardCells.length) {
          col = 0;
          row = 0;

          while(true) {
            if(row >= GameCanvas.boardFigures.length) {
              int enemyCol = 0;
              int enemyRow = 0;

              while(true) {
                if(enemyRow >= GameCanvas.enemyBoard.length) {
                  // The record holds no array sizes, so the three boards must have the same
                  // dimensions when the record is loaded.
                  byte[] data = byteStream.toByteArray();
                  byteStream.close();
                  dataStream.close();
                  store = RecordStore.openRecordStore("HPGameDate" + slot, false);

                  try {
                    // A failed setRecord is only printed; the store is still closed below.
                    store.setRecord(1, data, 0, data.length);
                  } catch(Exception e) {
                    System.out.println("saveGameData fail");
                  }

                  store.closeRecordStore();
                  return;
                }

                enemyCol = 0;

                while(true) {
                  if(enemyCol >= GameCanvas.enemyBoard[enemyRow].length) {
                    ++enemyRow;
                    break;
                  }

                  dataStream.writeByte(GameCanvas.enemyBoard[enemyRow][enemyCol]);
                  ++enemyCol;
                }
              }
            }

            col = 0;

            while(true) {
              if(col >= GameCanvas.boardFigures[row].length) {
                ++row;
                break;
              }

              dataStream.writeByte(GameCanvas.boardFigures[row][col]);
              ++col;
            }
          }
        }

        col = 0;

        while(true) {
          if(col >= GameCanvas.boardCells[row].length) {
            ++row;
            break;
          }

          dataStream.writeByte(GameCanvas.boardCells[row][col]);
          ++col;
        }
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Fills GameCanvas from the slot's record. On the first call for a slot the store does not exist
   * yet: it is created with one empty record, which becomes record 1, and nothing is loaded.
   */
  public static void loadGameData(byte slot) {
    RecordStore store = null;
    boolean opened = false;

    try {
      store = RecordStore.openRecordStore("HPGameDate" + slot, false);
      opened = true;
    } catch(RecordStoreNotFoundException e) {
      // first run: create the store with an empty record
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      try {
        byte[] data = byteStream.toByteArray();
        byteStream.close();
        dataStream.close();
        // Creating the store here is what lets saveGameData open it later without the create flag
        // and overwrite record 1.
        store = RecordStore.openRecordStore("HPGameDate" + slot, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
      } catch(Exception createError) {
        ;
      }
    } catch(RecordStoreException e) {
      ;
    }

    if(opened) {
      try {
        byte[] record = store.getRecord(1);
        // An empty record, as created on the first run, yields null, so the values already in
        // GameCanvas stay.
        if(record == null) {
          store.closeRecordStore();
          return;
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
        DataInputStream dataStream = new DataInputStream(byteStream);
        // If the record is shorter than this layout, a read throws. Fields read before that point
        // keep their new values and the rest keep their old ones.
        GameCanvas.difficulty = dataStream.readInt();
        GameCanvas.bonusClaimed = dataStream.readBoolean();
        GameCanvas.difficulty2 = dataStream.readByte();
        GameCanvas.difficulty3 = dataStream.readByte();

        for(int row = 0; row < GameCanvas.boardCells.length; ++row) {
          for(int col = 0; col < GameCanvas.boardCells[row].length; ++col) {
            GameCanvas.boardCells[row][col] = dataStream.readByte();
          }
        }

        for(int row = 0; row < GameCanvas.boardFigures.length; ++row) {
          for(int col = 0; col < GameCanvas.boardFigures[row].length; ++col) {
            GameCanvas.boardFigures[row][col] = dataStream.readByte();
          }
        }

        for(int row = 0; row < GameCanvas.enemyBoard.length; ++row) {
          for(int col = 0; col < GameCanvas.enemyBoard[row].length; ++col) {
            GameCanvas.enemyBoard[row][col] = dataStream.readByte();
          }
        }

        byteStream.close();
        dataStream.close();
      } catch(Exception e) {
        e.printStackTrace();
      }

      try {
        store.closeRecordStore();
        return;
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

  }

  /**
   * Writes all slotUsed flags, then every save name with the one at slot replaced by name, then
   * textTable rows 0 to slotUsed.length - 1. Only the written record gets the new name;
   * GameCanvas.saveNames is left as it was. A slot outside the array writes no new name.
   */
  public static void saveDataNum(byte slot, String name) {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    try {
      for(int index = 0; index < GameCanvas.slotUsed.length; ++index) {
        dataStream.writeBoolean(GameCanvas.slotUsed[index]);
      }

      for(int index = 0; index < GameCanvas.saveNames.length; ++index) {
        if(index == slot) {
          // writeUTF throws on a null string, which aborts the whole save before anything is
          // written to the store.
          dataStream.writeUTF(name);
        } else {
          dataStream.writeUTF(GameCanvas.saveNames[index]);
        }
      }

      // The row count comes from slotUsed, so textTable needs at least that many rows, and
      // loadDataNum reads the same count.
      for(int row = 0; row < GameCanvas.slotUsed.length; ++row) {
        for(int col = 0; col < GameCanvas.textTable[row].length; ++col) {
          System.out.println(new StringBuffer(String.valueOf(row)).append(" ").append(col).append(" ").append(GameCanvas.textTable[row][col]).toString());
          dataStream.writeUTF(GameCanvas.textTable[row][col]);
        }

        System.out.println();
      }

      byte[] data = byteStream.toByteArray();
      byteStream.close();
      dataStream.close();
      RecordStore store = RecordStore.openRecordStore("HPDataNum", false);

      try {
        store.setRecord(1, data, 0, data.length);
      } catch(Exception e) {
        System.out.println("saveDataNum fail");
      }

      store.closeRecordStore();
    } catch(Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Reads slotUsed, saveNames and textTable in the order saveDataNum writes them. A missing store
   * is created with an empty record and nothing is loaded.
   */
  public static void loadDataNum() {
    RecordStore store = null;
    boolean opened = false;

    try {
      store = RecordStore.openRecordStore("HPDataNum", false);
      opened = true;
    } catch(RecordStoreNotFoundException e) {
      // first run: create the store with an empty record
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);

      try {
        byte[] data = byteStream.toByteArray();
        byteStream.close();
        dataStream.close();
        store = RecordStore.openRecordStore("HPDataNum", true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
      } catch(Exception createError) {
        ;
      }
    } catch(RecordStoreException e) {
      ;
    }

    if(opened) {
      try {
        byte[] record = store.getRecord(1);
        if(record == null) {
          store.closeRecordStore();
          return;
        }

        ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
        DataInputStream dataStream = new DataInputStream(byteStream);

        for(int index = 0; index < GameCanvas.slotUsed.length; ++index) {
          GameCanvas.slotUsed[index] = dataStream.readBoolean();
        }

        for(int index = 0; index < GameCanvas.saveNames.length; ++index) {
          GameCanvas.saveNames[index] = dataStream.readUTF();
        }

        for(int row = 0; row < GameCanvas.slotUsed.length; ++row) {
          for(int col = 0; col < GameCanvas.textTable[row].length; ++col) {
            GameCanvas.textTable[row][col] = dataStream.readUTF();
          }
        }

        byteStream.close();
        dataStream.close();
      } catch(Exception e) {
        e.printStackTrace();
      }

      try {
        store.closeRecordStore();
      } catch(Exception e) {
        e.printStackTrace();
      }
    }

  }
}
