// Part of the tracking cloud API stand-in (see ApiServer).
package standin;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

class AlarmApi {

    /** The fields of ATParams.Configure that editConfigure may change. */
    private static final String[] EDITABLE = {"message", "shock", "sound", "startTime", "endTime", "dayall",
            "fortified", "trunk"};

    private final Map<String, JsonObject> configs = new HashMap<>();   // user id -> configuration

    static void install(ApiServer api) {
        AlarmApi m = new AlarmApi();
        api.on("getConfigure", c -> ApiServer.ok(m.configOf(c.user)));
        api.on("editConfigure", m::editConfigure);
    }

    /** The user's configuration record, made with every switch off on first use. */
    private JsonObject configOf(JsonObject user) {
        String userId = ApiServer.str(user, "id");
        JsonObject cfg = configs.get(userId);
        if (cfg == null) {
            cfg = new JsonObject();
            cfg.addProperty("id", "cfg" + userId);
            cfg.addProperty("userId", userId);
            cfg.addProperty("userAccount", ApiServer.str(user, "account"));
            cfg.addProperty("createat", "2026-12-01 08:00:00");
            cfg.addProperty("startTime", "08:00");
            cfg.addProperty("endTime", "22:00");
            cfg.addProperty("enableFlag", 1);
            for (String key : new String[] {"message", "shock", "sound", "dayall", "fortified", "trunk"}) {
                cfg.addProperty(key, "0");
            }
            configs.put(userId, cfg);
        }
        return cfg;
    }

    /** Changes only the fields sent; answers 1 when the record was changed. */
    private JsonObject editConfigure(ApiServer.Call c) {
        JsonObject cfg = configOf(c.user);
        if (!c.get("id").equals(ApiServer.str(cfg, "id"))) {
            return ApiServer.ok(0);
        }
        for (String key : EDITABLE) {
            if (c.params.containsKey(key)) {
                cfg.addProperty(key, c.get(key));
            }
        }
        return ApiServer.ok(1);
    }
}
