// Part of the tracking cloud API stand-in (see ApiServer): a car's position and state, unbinding,
// car details, and the brand -> series -> model catalogue with the model a car is set to.
package standin;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

class CarApi {

    /** getCarBrand types: brands, series of a brand, models of a series. */
    static final String BRAND = "1", SERIES = "2", MODEL = "3";
    /** Bad request data (RetCode: data_error). */
    static final int DATA_ERROR = 240;
    /** The setCarModel answer BrandVerifyActivity takes as "model set". */
    static final String MODEL_SET = "255";

    private final ApiServer api;
    /** The catalogue, each entry shaped as ATParams.CarBrand (fid 0 for brands). */
    private final List<JsonObject> catalogue = new ArrayList<>();
    private int nextBrandId = 1;

    private CarApi(ApiServer api) {
        this.api = api;
        String audi = brand(BRAND, "0", "Audi");
        String a4 = brand(SERIES, audi, "A4L");
        brand(MODEL, a4, "2015 35 TFSI");
        brand(MODEL, a4, "2016 45 TFSI");
        brand(MODEL, brand(SERIES, audi, "Q5"), "2017 40 TFSI");
        String bmw = brand(BRAND, "0", "BMW");
        brand(MODEL, brand(SERIES, bmw, "3 Series"), "320Li");
        brand(MODEL, brand(SERIES, brand(BRAND, "0", "Toyota"), "Corolla"), "1.6L GL");
    }

    static void install(ApiServer api) {
        CarApi m = new CarApi(api);
        api.on("getLocation", m::getLocation);
        api.on("unbindDevice", m::unbindDevice);
        api.on("getDeviceDetail", m::getDeviceDetail);
        api.on("getCarBrand", m::getCarBrand);
        api.on("setCarModel", m::setCarModel);
    }

    private String brand(String type, String fid, String name) {
        JsonObject b = new JsonObject();
        String id = String.valueOf(nextBrandId++);
        b.addProperty("id", id);
        b.addProperty("fid", Integer.parseInt(fid));
        b.addProperty("type", Integer.parseInt(type));
        b.addProperty("name", name);
        b.addProperty("bFirst", name.substring(0, 1));
        b.addProperty("ico", "");
        b.addProperty("enabledFlag", 1);
        catalogue.add(b);
        return id;
    }

    /** The signed-in user's car of the call's imei, or null. */
    private JsonObject ownCar(ApiServer.Call c) {
        String imei = c.get("imei");
        return ApiServer.str(c.user, "id").equals(api.owners.get(imei)) ? api.cars.get(imei) : null;
    }

    private JsonObject getLocation(ApiServer.Call c) {
        JsonObject car = ownCar(c);
        return car == null ? ApiServer.reply(ApiServer.NO_DEVICE, null) : ApiServer.ok(car);
    }

    private JsonObject unbindDevice(ApiServer.Call c) {
        if (ownCar(c) == null) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        api.owners.remove(c.get("imei"));
        return ApiServer.ok(null);
    }

    /** The car as ATParams.CarInfo: createTime in milliseconds, the brand's icon. */
    private JsonObject getDeviceDetail(ApiServer.Call c) {
        JsonObject car = ownCar(c);
        if (car == null) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        JsonObject info = new JsonObject();
        for (String key : new String[] {"id", "imei", "plateNum", "deviceName", "carModels", "type"}) {
            info.addProperty(key, ApiServer.str(car, key));
        }
        info.addProperty("simPhone", ApiServer.str(car, "sim"));
        try {
            info.addProperty("createTime",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ApiServer.str(car, "createTime")).getTime());
        } catch (ParseException e) {
            info.addProperty("createTime", 0);
        }
        JsonObject brand = find(BRAND, "0", ApiServer.str(car, "carModels").split(",")[0]);
        info.addProperty("brandIcon", brand == null ? "" : ApiServer.str(brand, "ico"));
        return ApiServer.ok(info);
    }

    /** Type "1": every brand; "2"/"3": the series/models whose fid is the call's fid. */
    private JsonObject getCarBrand(ApiServer.Call c) {
        String type = c.get("type");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject b : catalogue) {
            if (ApiServer.str(b, "type").equals(type)
                    && (type.equals(BRAND) || ApiServer.str(b, "fid").equals(c.get("fid")))) {
                list.add(b);
            }
        }
        return ApiServer.ok(list);
    }

    private JsonObject find(String type, String fid, String id) {
        for (JsonObject b : catalogue) {
            if (ApiServer.str(b, "type").equals(type) && ApiServer.str(b, "fid").equals(fid)
                    && ApiServer.str(b, "id").equals(id)) {
                return b;
            }
        }
        return null;
    }

    /** val is "brandId,seriesId,modelId", a path down the catalogue; the car keeps it as carModels. */
    private JsonObject setCarModel(ApiServer.Call c) {
        JsonObject car = ownCar(c);
        if (car == null) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        String[] ids = c.get("val").split(",");
        if (ids.length != 3 || find(BRAND, "0", ids[0]) == null || find(SERIES, ids[0], ids[1]) == null
                || find(MODEL, ids[1], ids[2]) == null) {
            return ApiServer.reply(DATA_ERROR, null);
        }
        car.addProperty("carModels", c.get("val"));
        return ApiServer.ok(MODEL_SET);
    }
}
