/*
 * Declares a class with no fields and no methods.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Utils;

public class Core {
}
