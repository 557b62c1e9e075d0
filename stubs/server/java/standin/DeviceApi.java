// Part of the tracking cloud API stand-in (see ApiServer): checking and adding a device to the
// signed-in user, editing a car's details (setCarEdit) and binding a SIM card to a car (setImeiSime).
package standin;

import com.google.gson.JsonObject;

class DeviceApi {

    private final ApiServer api;

    private DeviceApi(ApiServer api) {
        this.api = api;
    }

    static void install(ApiServer api) {
        DeviceApi d = new DeviceApi(api);
        api.on("validateDevice", d::validateDevice);
        api.on("addDeviceToUser", d::addDeviceToUser);
        api.on("setCarEdit", d::setCarEdit);
        api.on("setImeiSime", d::setImeiSime);
    }

    /** OK when the IMEI is a device the server knows that is free or already the caller's. */
    private int free(ApiServer.Call c) {
        String imei = c.get("imei");
        if (!api.cars.containsKey(imei)) {
            return ApiServer.NO_DEVICE;
        }
        String owner = api.owners.get(imei);
        return owner == null || owner.equals(ApiServer.str(c.user, "id")) ? ApiServer.OK : ApiServer.DEVICE_BOUND;
    }

    /** The caller's car with the call's IMEI, or the code that says why there is none. */
    private int ownCar(ApiServer.Call c) {
        int code = free(c);
        if (code == ApiServer.OK && api.owners.get(c.get("imei")) == null) {
            return ApiServer.NO_DEVICE;
        }
        return code;
    }

    private JsonObject validateDevice(ApiServer.Call c) {
        return ApiServer.reply(free(c), null);
    }

    private JsonObject addDeviceToUser(ApiServer.Call c) {
        int code = free(c);
        if (code != ApiServer.OK) {
            return ApiServer.reply(code, null);
        }
        JsonObject car = api.cars.get(c.get("imei"));
        for (String key : new String[] {"carModels", "plateNum"}) {
            if (!c.get(key).isEmpty()) {
                car.addProperty(key, c.get(key));
            }
        }
        api.owners.put(c.get("imei"), ApiServer.str(c.user, "id"));
        return ApiServer.ok(null);
    }

    /** Changes only the fields the call sends; an empty car model id names no model and changes nothing. */
    private JsonObject setCarEdit(ApiServer.Call c) {
        int code = ownCar(c);
        if (code != ApiServer.OK) {
            return ApiServer.reply(code, null);
        }
        JsonObject car = api.cars.get(c.get("imei"));
        if (!c.get("carModels").isEmpty()) {
            car.addProperty("carModels", c.get("carModels"));
        }
        for (String key : new String[] {"plateNum", "deviceName"}) {
            if (c.params.containsKey(key)) {
                car.addProperty(key, c.get(key));
            }
        }
        return ApiServer.ok(null);
    }

    /** Keeps the SIM number on the car; 12001 when another car has it already. */
    private JsonObject setImeiSime(ApiServer.Call c) {
        int code = ownCar(c);
        if (code != ApiServer.OK) {
            return ApiServer.reply(code, null);
        }
        String sim = c.get("sim");
        for (JsonObject other : api.cars.values()) {
            if (sim.equals(ApiServer.str(other, "sim")) && !c.get("imei").equals(ApiServer.str(other, "imei"))) {
                return ApiServer.reply(ApiServer.SIM_BOUND, null);
            }
        }
        api.cars.get(c.get("imei")).addProperty("sim", sim);
        return ApiServer.ok(null);
    }
}
