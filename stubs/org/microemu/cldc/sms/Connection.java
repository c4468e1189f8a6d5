/*
 * Stand-in for the SMS billing network, which can't be had here: a plain
 * "sms://" connection that never sends. send always refuses with a
 * SecurityException (the game's SmsSender reads that as "not permitted"), so
 * nothing is ever paid for; only a test may set accept, and then send just
 * counts the message in sent.
 *
 * Why this name: MicroEmulator's ConnectorImpl opens "<scheme>://..." by
 * Class.forName("org.microemu.cldc.<scheme>.Connection") in its own (the
 * application) class loader, with no property or registry in between for a
 * plain launch. The served microemu-jsr-120 jar has a class of this very name
 * whose open returns null; this one shadows it because the project's own
 * classes come before the dependency jars on the classpath. The game's classes
 * (loaded by the emulator's MIDlet class loader) see javax.wireless.messaging
 * through the parent loader, the same interfaces this class implements.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /**
     * Set only by a test: then send accepts and counts instead of refusing.
     * Set it from the test's own class loader (the one the emulator uses for
     * this class), not through the MIDlet's, which would load a second copy.
     */
    public static boolean accept = false;

    /** Messages accepted while accept was set. */
    public static int sent = 0;

    private String address;
    private boolean closed;

    /** Called by the emulator's Connector for "sms://..." names. */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String address) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        Text msg = new Text();
        msg.setAddress(address);
        return msg;
    }

    /**
     * Always 1 here whatever the payload, while JSR 120 counts the segments needed.
     */
    public int numberOfSegments(Message msg) {
        return 1;
    }

    /**
     * Throws at once, where JSR 120's receive blocks until a message arrives.
     */
    public Message receive() throws IOException, InterruptedIOException {
        throw new IOException("no messages arrive here");
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (msg == null) {
            throw new NullPointerException();
        }
        if (!accept) {
            throw new SecurityException("sending SMS is not permitted here");
        }
        sent++;
    }

    /**
     * The listener is dropped and never called.
     */
    public void setMessageListener(MessageListener listener) throws IOException {
    }

    public void close() throws IOException {
        closed = true;
    }

    static final class Text implements TextMessage {
        private String address;
        private String payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
