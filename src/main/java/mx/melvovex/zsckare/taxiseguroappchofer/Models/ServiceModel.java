/*
 * Holds one service as Gson reads it from JSON or writes it to JSON, with field names matching the
 * backend's keys, such as driver_id.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Models;

public class ServiceModel {
    private int id;
    private int status;
    private int driver_id;
    private String latlon;
    private String referencia;
    private String client;
    private int chat;
    private String date;

    /**
     * Sets only the three values a take request needs; the strings stay null and chat stays 0.
     */
    public ServiceModel(int id, int status, int driverId) {
        this.id = id;
        this.status = status;
        this.driver_id = driverId;
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getLatlon() {
        return latlon;
    }

    public String getReferencia() {
        return referencia;
    }

    public String getClient() {
        return client;
    }

    public int getChat() {
        return chat;
    }

    public String getDate() {
        return date;
    }
}
