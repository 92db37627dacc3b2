/*
 * Holds one chat message as the backend sends it, with Gson filling each field from the JSON key
 * of the same name.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Models;

public class MessageModel {
    private int id;
    private String message;
    // 1 the client, 2 the driver
    private int user_type;

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public int getUser_type() {
        return user_type;
    }
}
