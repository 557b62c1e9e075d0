// Part of the tracking cloud API stand-in (see ApiServer): firmware releases per device type and
// getDeviceInfoVersion (Request.getFirwareList), which tells for each IMEI asked its device type
// (mcType, the car's "type"), the version it runs (the car's "sfVersion"), the latest release for
// its type, whether it needs it, and the release's size and URL (served by ApiServer.serve).
package standin;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class FirmwareApi {

    private static final Map<ApiServer, FirmwareApi> MODULES = Collections.synchronizedMap(new WeakHashMap<ApiServer, FirmwareApi>());

    private final ApiServer api;
    /** Device type -> latest release {version, size, url}. */
    private final Map<String, JsonObject> releases = new HashMap<>();

    private FirmwareApi(ApiServer api) {
        this.api = api;
    }

    /** The module of a server, for tests that publish releases. */
    public static FirmwareApi of(ApiServer api) {
        return MODULES.get(api);
    }

    static void install(ApiServer api) {
        FirmwareApi f = new FirmwareApi(api);
        MODULES.put(api, f);
        api.on("getDeviceInfoVersion", f::versions);
    }

    /** Publishes a firmware image as the latest release for a device type; returns its URL. */
    public synchronized String release(String type, String version, byte[] bytes) {
        String url = api.serve("firmware/" + type + "-" + version + ".bin", bytes);
        JsonObject r = new JsonObject();
        r.addProperty("version", version);
        r.addProperty("size", bytes.length);
        r.addProperty("url", url);
        releases.put(type, r);
        return url;
    }

    private synchronized JsonObject versions(ApiServer.Call c) {
        List<JsonObject> list = new ArrayList<>();
        for (String imei : c.get("imeis").split(",")) {
            JsonObject car = api.cars.get(imei.trim());
            if (car == null || !ApiServer.str(c.user, "id").equals(api.owners.get(imei.trim()))) {
                continue;
            }
            String type = ApiServer.str(car, "type");
            String current = ApiServer.str(car, "sfVersion");
            JsonObject r = releases.get(type);
            JsonObject item = new JsonObject();
            item.addProperty("imei", imei.trim());
            item.addProperty("mcType", type);
            item.addProperty("sfVersion", current);
            item.addProperty("lastVersion", r == null ? current : ApiServer.str(r, "version"));
            item.addProperty("needUpdateVersion", r != null && !ApiServer.str(r, "version").equals(current));
            item.addProperty("fileSize", r == null ? 0 : r.get("size").getAsLong());
            item.addProperty("filePath", r == null ? "" : ApiServer.str(r, "url"));
            list.add(item);
        }
        return ApiServer.ok(list);
    }
}
