package mx.melvovex.zsckare.taxiseguroappchofer.Utils;

public class Seguridad {

    // 1 while the kept status is the logged-in status 1, else 0
    public static int verifySesion(int status) {
        return status == 1 ? 1 : 0;
    }
}
