/*
 * Declares no fields, so Gson ignores every key of a payment answer.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Models;

public class PaymentModel {
}
