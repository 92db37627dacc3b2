package mx.melvovex.zsckare.taxiseguroappchofer.Utils;

import com.google.android.gms.maps.model.LatLng;

public class CommonSettings {
    public static int DRIVER_ID = 0;
    public static int payment_id = 0;
    public static int chatId = 0;
    public static int cubriendo = 0;
    public static int position_history_service = 0;
    public static String client_name = "";
    public static String referencias = "";
    public static String positionService = "";
    public static LatLng myPosition;
    public static LatLng servicePosition;
    // Metres around the driver within which a service is notified, or drawn on the earlier main screen
    public static int limite = 1500;
}
