/*
 * Sends one text message through the Wireless Messaging API on a worker thread and keeps a total
 * of successful sends in a record store. run stores the result code of sendSms and then clears
 * running, so another thread can poll running and read the outcome once it is false. Each success
 * increments sentCount and at once writes it to storage with saveCount.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {

    /**
     * The shown code only clears this flag, which turns false once run has finished a send
     * attempt.
     */
    public static boolean running = false;
    private static int result;
    public static int sentCount = 0;

    public final void run() {
        result = sendSms(null, null);
        running = false;
    }

    // Returns 0 on success, 1 when the send is not permitted, 2 on an I/O error.
    private static byte sendSms(String phone, String text) {
        MessageConnection conn = null;
        try {
            String address = "sms://" + phone;
            conn = (MessageConnection) Connector.open(address);
            TextMessage msg = (TextMessage) conn.newMessage("text");
            msg.setAddress(address);
            msg.setPayloadText(text);
            conn.send(msg);
            // Counted only after send returns without an exception, so a refused or failed send
            // leaves the total unchanged.
            sentCount++;
            saveCount(sentCount);
            return 0;
        } catch (SecurityException e) {
            return 1;
        } catch (IOException e) {
            e.printStackTrace();
            return 2;
        } finally {
            try {
                if (conn != null) {
                    // Closing on every path releases the connection even when the send threw.
                    conn.close();
                }
            } catch (IOException e1) {
            }
        }
    }

    public static void saveCount(int count) {
        byte[] data = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The count is stored as four big-endian bytes.
            dos.writeInt(count);
            data = baos.toByteArray();
            baos.close();
            dos.close();
        } catch (Exception e) {
        }

        // Storage errors are swallowed, so a failed save leaves the earlier record as it was.
        try {
            // Passing true creates the store on first use.
            RecordStore rs = RecordStore.openRecordStore("TigerMessBank", true);

            if (rs.getNumRecords() > 0) {
                // Record ids start at 1, so the first record is overwritten once it exists and
                // added otherwise, keeping a single stored count.
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
