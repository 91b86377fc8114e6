/* Stand-in for the platform: pushes messages to a page's client outside a request; the stand-in shows them on the screen. */
package kd.bos.msgjet;

public class MsgSendFactory {

    /** Sends a message to the client of a page. */
    public interface Sender {
        void send(String pageId, String message);
    }

    public static Sender getSender() {
        return (pageId, message) -> standin.Screen.log(null, "pushed to page " + pageId + ": " + message);
    }
}
