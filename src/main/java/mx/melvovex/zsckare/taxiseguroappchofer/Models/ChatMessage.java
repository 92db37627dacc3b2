/*
 * Holds one chat line's text and which side sent it, both fixed at construction; MessageAdapter
 * picks the bubble layout from isMine.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Models;

public class ChatMessage {
    private String content;
    // true for the client's messages
    private boolean isMine;

    public ChatMessage(String content, boolean isMine) {
        this.content = content;
        this.isMine = isMine;
    }

    public String getContent() {
        return content;
    }

    public boolean isMine() {
        return isMine;
    }
}
