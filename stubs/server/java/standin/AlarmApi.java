// Part of the tracking cloud API stand-in (see ApiServer): the alarms each car raised, the alarm
// types with their items and the items each device has switched on, and each user's configuration
// record (push settings and the security switches), answered as the ATParams beans read them.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class AlarmApi {

    public static final int DATA_ERROR = 240;

    /** The fields of a configuration record that editConfigure may change. */
    private static final String[] CONFIG_FIELDS = {"message", "shock", "sound", "startTime", "endTime", "dayall",
            "fortified", "trunk"};

    private static final Map<ApiServer, AlarmApi> MODULES = Collections.synchronizedMap(new WeakHashMap<>());

    private final ApiServer api;
    public final List<JsonObject> alarms = new ArrayList<>();                 // AlarmInfo, in the order raised
    public final List<JsonObject> types = new ArrayList<>();                  // AlarmType
    public final Map<String, List<JsonObject>> items = new HashMap<>();       // type id -> AlarmSettingInfo
    public final Map<String, Set<String>> chosen = new HashMap<>();           // imei -> ids of the items on
    public final Map<String, JsonObject> configs = new HashMap<>();           // user id -> Configure
    private final Map<String, String> alarmTypeNames = new HashMap<>();       // alarmType -> typeName
    private int nextId = 1;

    private AlarmApi(ApiServer api) {
        this.api = api;
        addType("Fence alarms", "geozone", "Entering a fence", "Leaving a fence");
        addType("Vibration alarms", "hditshake", "Vibration while parked", "Collision");
        addType("Speed alarms", "overSpeed", "Over the speed limit");
        addType("Data plan messages", "cardflowshort", "Data running low", "Data plan recharged");
        alarmTypeNames.put("cardflowsell", "Data plan messages");
        alarmTypeNames.put("obd", "OBD alarms");
        alarmTypeNames.put("other", "Other alarms");
    }

    static void install(ApiServer api) {
        AlarmApi m = new AlarmApi(api);
        MODULES.put(api, m);
        api.on("getAlertInfo", m::alertInfo);
        api.on("getMessageInfo", m::messageInfo);
        api.on("getOneLevelType", m::oneLevelTypes);
        api.on("getChild", m::childItems);
        api.on("alertgetSetting", m::chooseItems);
        api.on("getConfigure", m::getConfigure);
        api.on("editConfigure", m::editConfigure);
    }

    /** The alarm module of a server. */
    public static AlarmApi of(ApiServer api) {
        return MODULES.get(api);
    }

    // ---- store ----

    /** An alarm type the server knows, with the items a device can switch on under it (all on at first). */
    public synchronized JsonObject addType(String name, String alarmType, String... itemNames) {
        JsonObject t = new JsonObject();
        String id = String.valueOf(types.size() + 1);
        t.addProperty("id", id);
        t.addProperty("key", types.size() + 1);
        t.addProperty("value", name);
        t.addProperty("enableFlag", 1);
        types.add(t);
        alarmTypeNames.put(alarmType, name);
        List<JsonObject> list = new ArrayList<>();
        for (String itemName : itemNames) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id + "0" + (list.size() + 1));
            item.addProperty("key", list.size() + 1);
            item.addProperty("parentId", id);
            item.addProperty("value", itemName);
            item.addProperty("enabledFlag", 1);
            list.add(item);
        }
        items.put(id, list);
        return t;
    }

    /** An alarm a car raised ("yyyy-MM-dd HH:mm:ss" time), as the server stores it before pushing it. */
    public synchronized JsonObject addAlarm(String imei, String alarmType, String statusName, String pushTime) {
        JsonObject car = api.cars.get(imei);
        JsonObject a = new JsonObject();
        a.addProperty("id", String.valueOf(nextId++));
        a.addProperty("imei", imei);
        a.addProperty("userId", api.owners.get(imei));
        a.addProperty("alarmType", alarmType);
        a.addProperty("typeName", alarmTypeNames.containsKey(alarmType) ? alarmTypeNames.get(alarmType) : alarmType);
        a.addProperty("statusName", statusName);
        a.addProperty("devName", car == null ? "" : ApiServer.str(car, "deviceName"));
        a.addProperty("pushTime", pushTime);
        a.addProperty("updationDate", pushTime);
        a.addProperty("isRead", 0);
        a.addProperty("enableFlag", 1);
        alarms.add(a);
        return a;
    }

    /** The extras of the custom push message the server sends for an alarm. */
    public static String pushExtras(JsonObject alarm) {
        JsonObject e = new JsonObject();
        for (String key : new String[] {"type", "pushTime", "imei", "statusName", "devName"}) {
            e.addProperty(key, ApiServer.str(alarm, key.equals("type") ? "alarmType" : key));
        }
        return e.toString();
    }

    /** The user's configuration record, made with the server's defaults on first use. */
    public synchronized JsonObject configOf(String userId) {
        JsonObject c = configs.get(userId);
        if (c == null) {
            JsonObject user = api.users.get(userId);
            c = new JsonObject();
            c.addProperty("id", String.valueOf(nextId++));
            c.addProperty("userId", userId);
            c.addProperty("userAccount", user == null ? "" : ApiServer.str(user, "account"));
            c.addProperty("createat", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            c.addProperty("enableFlag", 1);
            c.addProperty("message", "1");
            c.addProperty("shock", "0");
            c.addProperty("sound", "1");
            c.addProperty("dayall", "1");
            c.addProperty("startTime", "00:00");
            c.addProperty("endTime", "23:59");
            c.addProperty("fortified", "0");
            c.addProperty("trunk", "0");
            configs.put(userId, c);
        }
        return c;
    }

    /** Ids of the items switched on for a device: every item until the device's first choice. */
    public synchronized Set<String> chosenFor(String imei) {
        Set<String> on = chosen.get(imei);
        if (on == null) {
            on = new LinkedHashSet<>();
            for (List<JsonObject> list : items.values()) {
                for (JsonObject item : list) {
                    on.add(ApiServer.str(item, "id"));
                }
            }
            chosen.put(imei, on);
        }
        return on;
    }

    // ---- methods ----

    private boolean owns(ApiServer.Call c, String imei) {
        return ApiServer.str(c.user, "id").equals(api.owners.get(imei));
    }

    /** The user's alarms, newest first, filtered by imei and type when given. */
    private List<JsonObject> alarmsOf(ApiServer.Call c, boolean byType) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : alarms) {
            if (owns(c, ApiServer.str(a, "imei"))
                    && (c.get("imei").isEmpty() || c.get("imei").equals(ApiServer.str(a, "imei")))
                    && (!byType || c.get("type").isEmpty() || c.get("type").equals(ApiServer.str(a, "alarmType")))) {
                list.add(a);
            }
        }
        list.sort((x, y) -> ApiServer.str(y, "pushTime").compareTo(ApiServer.str(x, "pushTime")));
        return list;
    }

    /** One page of a list, shaped as AlarmMsg / MsgInfo: page numbers from 1. */
    private static JsonObject page(ApiServer.Call c, List<JsonObject> all) {
        int size = Math.max(1, c.getInt("pageSize", 10));
        int no = Math.max(1, c.getInt("pageNo", 1));
        int from = Math.min(all.size(), (no - 1) * size);
        int to = Math.min(all.size(), from + size);
        JsonObject p = new JsonObject();
        p.addProperty("currentPage", no);
        p.addProperty("pageSize", size);
        p.addProperty("totalRecord", all.size());
        p.addProperty("totalPage", (all.size() + size - 1) / size);
        p.addProperty("startRow", from);
        p.addProperty("endRow", to);
        JsonArray result = new JsonArray();
        for (JsonObject o : all.subList(from, to)) {
            result.add(o);
        }
        p.add("result", result);
        return p;
    }

    private JsonObject alertInfo(ApiServer.Call c) {
        if (!c.get("imei").isEmpty() && !owns(c, c.get("imei"))) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        return ApiServer.ok(page(c, alarmsOf(c, true)));
    }

    private JsonObject messageInfo(ApiServer.Call c) {
        if (!c.get("imei").isEmpty() && !owns(c, c.get("imei"))) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject a : alarmsOf(c, false)) {
            JsonObject m = new JsonObject();
            String dev = ApiServer.str(a, "devName");
            m.addProperty("id", ApiServer.str(a, "id"));
            m.addProperty("imei", ApiServer.str(a, "imei"));
            m.addProperty("type", ApiServer.str(a, "alarmType"));
            m.addProperty("typeName", ApiServer.str(a, "typeName"));
            m.addProperty("status", ApiServer.str(a, "statusName"));
            m.addProperty("time", ApiServer.str(a, "pushTime"));
            m.addProperty("content", (dev.isEmpty() ? ApiServer.str(a, "imei") : dev) + ": " + ApiServer.str(a, "statusName"));
            m.addProperty("isRead", ApiServer.str(a, "isRead"));
            m.addProperty("enabledFlag", ApiServer.str(a, "enableFlag"));
            list.add(m);
        }
        return ApiServer.ok(page(c, list));
    }

    private JsonObject oneLevelTypes(ApiServer.Call c) {
        if (!owns(c, c.get("imei"))) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        return ApiServer.ok(types);
    }

    private JsonObject childItems(ApiServer.Call c) {
        if (!owns(c, c.get("imei"))) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        List<JsonObject> list = items.get(c.get("alarmType"));
        if (list == null) {
            return ApiServer.reply(DATA_ERROR, null);
        }
        Set<String> on = chosenFor(c.get("imei"));
        JsonArray result = new JsonArray();
        for (JsonObject item : list) {
            JsonObject copy = item.deepCopy();
            copy.addProperty("isCheck", on.contains(ApiServer.str(item, "id")) ? 1 : 0);
            result.add(copy);
        }
        return ApiServer.ok(result);
    }

    /** Switches on exactly the listed items ("id1,id2") of one type for the device. */
    private JsonObject chooseItems(ApiServer.Call c) {
        if (!owns(c, c.get("imei"))) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        List<JsonObject> list = items.get(c.get("type"));
        if (list == null) {
            return ApiServer.reply(DATA_ERROR, null);
        }
        Set<String> ofType = new LinkedHashSet<>();
        for (JsonObject item : list) {
            ofType.add(ApiServer.str(item, "id"));
        }
        List<String> ids = c.get("val").isEmpty() ? Collections.<String>emptyList() : Arrays.asList(c.get("val").split(","));
        if (!ofType.containsAll(ids)) {
            return ApiServer.reply(DATA_ERROR, null);
        }
        Set<String> on = chosenFor(c.get("imei"));
        on.removeAll(ofType);
        on.addAll(ids);
        return ApiServer.ok(null);
    }

    private JsonObject getConfigure(ApiServer.Call c) {
        return ApiServer.ok(configOf(ApiServer.str(c.user, "id")));
    }

    /** Changes only the fields sent; the record is the user's own (an id, when sent, must be its id). */
    private JsonObject editConfigure(ApiServer.Call c) {
        JsonObject cfg = configOf(ApiServer.str(c.user, "id"));
        if (!c.get("id").isEmpty() && !c.get("id").equals(ApiServer.str(cfg, "id"))) {
            return ApiServer.reply(DATA_ERROR, null);
        }
        for (String key : CONFIG_FIELDS) {
            if (c.params.containsKey(key)) {
                cfg.addProperty(key, c.get(key));
            }
        }
        return ApiServer.ok(1);
    }
}
