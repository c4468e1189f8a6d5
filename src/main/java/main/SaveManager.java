/*
 * Keeps a fixed set of per-item integers and the coin total in a persistent record store, reads
 * them back once through init, and writes them on demand. Static setup fills parallel eight-entry
 * tables that share one item index, and savedValues is the only one of them that is saved.
 * saveRecord and loadRecord share one fixed byte layout, so any change to it must be made in both.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import app.game.SmsSender;

public final class SaveManager {
   private static boolean initialized;
   /**
    * Eight prompt strings, one per item slot, in the same index order as levels and savedValues.
    */
   private static String[] purchasePrompts;

   private static int[] levels;
   /**
    * Per-slot values that are saved and loaded; the initial values here remain in place when no
    * record exists yet.
    */
   private static int[] savedValues;

   private static int pendingCount;
   private static int pendingIndex;
   /**
    * Set by init after the first load, so reads through init happen at most once; calling
    * loadRecord directly does not check or set it.
    */
   private static boolean loaded;

   static {
      // Runs when the class is first loaded, so a SmsSender exists before any static method here
      // can run.
      new SmsSender();
      initialized = false;
      purchasePrompts = new String[]{"\u82e5\u5bd2\u4e0e\u83ab\u513f\u80fd\u5426\u963b\u6b62\u5404\u5927\u95e8\u6d3e\uff0c\u53e6\u4e00\u4f4d\u795e\u79d8\u89d2\u8272\u5230\u5e95\u53c8\u662f\u8c01\u5462\uff1f\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\u7acb\u5373\u5f00\u542f\u5267\u60c5\u6a21\u5f0f\u6240\u6709\u5173\u5361\uff0c\u8d60\u90015\u4e2a\u5343\u65e5\u7ea2\uff0c5\u4e2a\u767e\u795e\u805a\uff0c\u9700\u53d1\u90012\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f", "\u91d1\u5e01\u4e0d\u8db3\uff0c\u4e0d\u7528\u6101\u3002\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u53ef\u7acb\u5373\u83b7\u5f97200000\u91d1\u5e01\u3002\u8d60\u90015\u4e2a\u5343\u65e5\u7ea2\uff0c5\u4e2a\u767e\u795e\u805a\uff0c\u5e76\u4e14\u5f53\u524d\u6240\u6709\u4eba\u7269\u5747\u53ef\u63d0\u53473\u7ea7\u3002\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f", "\u7acb\u5373\u539f\u5730\u590d\u6d3b\uff0c\u6ee1\u8840\u6ee1\u9b54\u6cd5\uff0c\u8d60\u90015\u4e2a\u5343\u65e5\u7ea2\uff0c5\u4e2a\u767e\u795e\u805a\uff0c\u5e76\u4e14\u5f53\u524d\u6240\u6709\u4eba\u7269\u5747\u53ef\u63d0\u53473\u7ea7\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f", "\u8fd8\u518d\u4e3a\u9891\u7e41\u7684\u9047\u654c\u800c\u5934\u75bc\u5417\uff1f\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u4fbf\u53ef\u5f00\u542f\u300a\u817e\u4e91\u9a7e\u96fe\u300b\u6280\u80fd\u3002\u63097\u952e\u91ca\u653e\u6280\u80fd\uff0c\u53ef\u907f\u5f00\u654c\u4eba\u7684\u8ffd\u51fb\u3002\u8d60\u90015\u4e2a\u5343\u65e5\u7ea2\uff0c5\u4e2a\u767e\u795e\u805a\uff0c\u5e76\u4e14\u5f53\u524d\u6240\u6709\u4eba\u7269\u5747\u53ef\u63d0\u53473\u7ea7\u3002\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f", "\u82e5\u5bd2\u4e0e\u83ab\u513f\u80fd\u5426\u963b\u6b62\u5404\u5927\u95e8\u6d3e\uff0c\u53e6\u4e00\u4f4d\u795e\u79d8\u89d2\u8272\u5230\u5e95\u53c8\u662f\u8c01\u5462\uff1f\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\u7acb\u5373\u5f00\u542f\u5267\u60c5\u6a21\u5f0f\u6240\u6709\u5173\u5361\uff0c\u8d60\u90015\u4e2a\u5343\u65e5\u7ea2\uff0c5\u4e2a\u767e\u795e\u805a\uff0c\u9700\u53d1\u90011\u6761\u4fe1\u606f\uff0c4\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f", "\u91d1\u5e01\u4e0d\u8db3\uff0c\u4e0d\u7528\u6101\u3002\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u53ef\u7acb\u5373\u83b7\u5f97200000\u91d1\u5e01\u3002\u8d60\u90015\u4e2a\u5343\u65e5\u7ea2\uff0c5\u4e2a\u767e\u795e\u805a\uff0c\u5e76\u4e14\u5f53\u524d\u6240\u6709\u4eba\u7269\u5747\u53ef\u63d0\u53473\u7ea7\u3002\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f", "\u7acb\u5373\u539f\u5730\u590d\u6d3b\uff0c\u6ee1\u8840\u6ee1\u9b54\u6cd5\uff0c\u8d60\u90015\u4e2a\u5343\u65e5\u7ea2\uff0c5\u4e2a\u767e\u795e\u805a\uff0c\u5e76\u4e14\u5f53\u524d\u6240\u6709\u4eba\u7269\u5747\u53ef\u63d0\u53473\u7ea7\u3002\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f", "\u8fd8\u518d\u4e3a\u9891\u7e41\u7684\u9047\u654c\u800c\u5934\u75bc\u5417\uff1f\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\u4fbf\u53ef\u5f00\u542f\u300a\u817e\u4e91\u9a7e\u96fe\u300b\u6280\u80fd\u3002\u63097\u952e\u91ca\u653e\u6280\u80fd\uff0c\u53ef\u907f\u5f00\u654c\u4eba\u7684\u8ffd\u51fb\u3002\u8d60\u90015\u4e2a\u5343\u65e5\u7ea2\uff0c5\u4e2a\u767e\u795e\u805a\uff0c\u5e76\u4e14\u5f53\u524d\u6240\u6709\u4eba\u7269\u5747\u53ef\u63d0\u53473\u7ea7\u3002\u53d1\u90011\u6761\u4fe1\u606f\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002\u662f\u5426\u652f\u4ed8\uff1f"};
      levels = new int[]{2, 1, 1, 1, 1, 1, 1, 1};
      int[] prices = new int[]{4, 2, 2, 2, 4, 2, 2, 2};
      savedValues = new int[]{1, -1, -1, 1, 1, -1, -1, 1};
      pendingCount = 0;
      pendingIndex = 0;
      String[][] feeCodes = new String[][]{{"01", "06", "02", "10", "01", "06", "02", "10"}, {"01", "01", "01", "01", "01", "01", "01", "01"}};
      loaded = false;
   }

   public SaveManager() {
      String[] titles = new String[]{"\u300a\u5c11\u6797II\u5143\u706b\u4f20\u5947\u300b", "\u300a\u5c11\u6797\u5bfaIII\u300b", "\u300a\u60c5\u5251\u5929\u6daf-\u65f6\u7a7a\u4e4b\u604b\u300b", "\u300a\u60c5\u5251\u5929\u6dafII\u9b54\u754c\u60c5\u7f18\u300b"};
   }

   // Reads the purchase record once
   public static void init() {
      if (!loaded) {
         // loaded is set even when loadRecord fails, because it catches its own exceptions, so a
         // failed read is not retried by later init calls.
         loadRecord();
         loaded = true;
      }
   }

   // True while a payment SMS is being sent
   public static boolean isBusy() {
      return SmsSender.running;
   }

   public static boolean isPurchased() {
      return false;
   }

   /**
    * Serialises the state into a 36-byte buffer made of nine big-endian ints: the eight
    * savedValues followed by GameData.coins.
    */
   public static void saveRecord() {
      byte[] data = null;

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);

         for(int index = 0; index < savedValues.length; ++index) {
            output.writeInt(savedValues[index]);
         }

         output.writeInt(GameData.coins);
         data = bytes.toByteArray();
         bytes.close();
         output.close();
      } catch (Exception e) {
      }

      try {
         RecordStore store;
         // Opening with create set to true makes the store if it is absent; an existing record 1
         // is overwritten in place, and otherwise the first record is added.
         if ((store = RecordStore.openRecordStore("buylikeshoalin4", true)).getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         // Any failure while writing is swallowed, so the values in memory stay as they are but
         // nothing may have been persisted.
         store.closeRecordStore();
      } catch (Exception e) {
      }

   }

   /**
    * Reads record 1 back in exactly the order saveRecord wrote it.
    */
   public static void loadRecord() {
      try {
         RecordStore store;
         // An empty store leaves the static defaults and the current coin count untouched.
         if ((store = RecordStore.openRecordStore("buylikeshoalin4", true)).getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(bytes);

            // Reads one int per savedValues slot; a shorter record throws EOFException partway,
            // leaving the earlier slots already overwritten and the later ones unchanged.
            for(int index = 0; index < savedValues.length; ++index) {
               savedValues[index] = input.readInt();
            }

            GameData.coins = input.readInt();
            bytes.close();
            input.close();
         }

         store.closeRecordStore();
      } catch (Exception e) {
         // Errors are only printed to standard output, and the caller is not told that the load
         // failed.
         System.out.println(e.toString());
      }

   }
}
