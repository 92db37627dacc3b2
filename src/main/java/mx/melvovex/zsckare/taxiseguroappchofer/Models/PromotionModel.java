/*
 * Keeps only the description Gson reads from a redeemed promotion's JSON.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Models;

public class PromotionModel {
    private String description;

    public String getDescription() {
        return description;
    }
}
