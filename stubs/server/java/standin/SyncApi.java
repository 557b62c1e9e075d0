// Part of the tracking cloud API stand-in (see ApiServer): commandChannel, the command the app relays
// to a car's device (FtpSelectDirFragment sends "WIFI,ON" when the dashcam's access point is not
// visible). The device's answer is kept on the car: "wifiOn" turns true for WIFI,ON, false for WIFI,OFF.
package standin;

import com.google.gson.JsonObject;

class SyncApi {

    /** The device is not reachable over the network (RetCode 238). */
    static final int DEVICE_OFFLINE = 238;

    private final ApiServer api;

    private SyncApi(ApiServer api) {
        this.api = api;
    }

    static void install(ApiServer api) {
        SyncApi s = new SyncApi(api);
        api.on("commandChannel", s::commandChannel);
    }

    /** Errors carry their code as data too: the app parses it for its message. */
    private static JsonObject error(int code) {
        return ApiServer.reply(code, String.valueOf(code));
    }

    private JsonObject commandChannel(ApiServer.Call c) {
        String imei = c.get("imei");
        JsonObject car = api.cars.get(imei);
        if (car == null || !ApiServer.str(c.user, "id").equals(api.owners.get(imei))) {
            return error(ApiServer.NO_DEVICE);
        }
        if (car.get("status").getAsInt() == 0) {
            return error(DEVICE_OFFLINE);
        }
        String command = c.get("commd");
        if (command.equals("WIFI,ON") || command.equals("WIFI,OFF")) {
            car.addProperty("wifiOn", command.equals("WIFI,ON"));
        }
        return ApiServer.ok(null);
    }
}
