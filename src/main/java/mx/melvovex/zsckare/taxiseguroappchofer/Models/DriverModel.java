package mx.melvovex.zsckare.taxiseguroappchofer.Models;

public class DriverModel {
    private int id;
    private String latlon;

    public DriverModel(String latlon) {
        this.latlon = latlon;
    }

    public int getId() {
        return id;
    }
}
