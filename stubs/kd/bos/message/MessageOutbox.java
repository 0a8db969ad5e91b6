/*
 * Stand-in for the platform's message centre: instead of delivering e-mails, text messages and
 * system messages, it keeps every message handed to it, in order, in an in-memory outbox.
 */
package kd.bos.message;

import java.util.ArrayList;
import java.util.List;

public class MessageOutbox {

    /**
     * One message: its channel ("email", "sms" or "system"), the receiver's address on that channel,
     * the title (e-mail only), the text, and the sender's key for what the message is about.
     */
    public record Message(String channel, String receiver, String title, String content, String bizKey) {
    }

    private static final List<Message> SENT = new ArrayList<>();

    private MessageOutbox() {
    }

    public static synchronized void send(Message message) {
        SENT.add(message);
    }

    /** The messages sent so far, oldest first. */
    public static synchronized List<Message> sent() {
        return new ArrayList<>(SENT);
    }

    /** Empties the outbox. */
    public static synchronized void clear() {
        SENT.clear();
    }
}
