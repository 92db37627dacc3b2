/*
 * Holds the value string of one token read from a JSON answer.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Models;

public class TokenModel {
    private String value;

    public String getValue() {
        return value;
    }
}
