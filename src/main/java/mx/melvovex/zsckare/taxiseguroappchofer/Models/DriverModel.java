/*
 * Carries only the id that Gson fills from a driver JSON answer.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Models;

public class DriverModel {
    private int id;

    public int getId() {
        return id;
    }
}
