// Part of the tracking cloud API stand-in (see ApiServer): track points the cars report, the trips
// cut from them (segmentPage, segmentByTime), the points of a trip (trackByTime), one electronic
// fence per car (getGeozoneInfo, geozoneSave, enabledGeozone, getGeozoneAlarmStatus) and the last
// navigation target sent to each car (sendNavigation).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each car's points sorted by gpsTime as report inserts them, and moves the car's live
 * position only when the new point lands last. Trips are rebuilt from that list on every call by
 * splitting it wherever two neighbouring points are more than TRIP_GAP_MS apart, then totalled
 * with haversine distances. Every handler first checks that the caller's user id owns the imei and
 * replies NO_DEVICE otherwise. Fences, alarm flags and navigation targets are plain per-imei maps
 * that later calls overwrite.
 */
public class TrackApi {

    /** Device answer relayed when a command finds the car offline (RetCode: device interrupted). */
    public static final int DEVICE_OFFLINE = 238;
    /** A value the server cannot read (RetCode: data error). */
    public static final int DATA_ERROR = 240;
    /** Points further apart than this belong to different trips. */
    static final long TRIP_GAP_MS = 10 * 60 * 1000;

    private static final Map<ApiServer, TrackApi> MODULES = new WeakHashMap<>();

    private final ApiServer api;
    /** imei -> reported points, oldest first: lat, lng (WGS-84), gpsSpeed, direction, gpsTime, address. */
    public final Map<String, List<JsonObject>> points = new ConcurrentHashMap<>();
    /** imei -> its fence (a GEOBean) and whether its alarm is on. */
    public final Map<String, JsonObject> fences = new ConcurrentHashMap<>();
    public final Map<String, Integer> fenceAlarms = new ConcurrentHashMap<>();
    /** imei -> last navigation target: lat, lng (GCJ-02), userId, time. */
    public final Map<String, JsonObject> navigation = new ConcurrentHashMap<>();

    private TrackApi(ApiServer api) {
        this.api = api;
    }

    static void install(ApiServer api) {
        TrackApi m = new TrackApi(api);
        synchronized (MODULES) {
            MODULES.put(api, m);
        }
        api.on("segmentPage", m::segmentPage);
        api.on("segmentByTime", m::segmentByTime);
        api.on("trackByTime", m::trackByTime);
        api.on("getGeozoneInfo", m::geozoneInfo);
        api.on("geozoneSave", m::geozoneSave);
        api.on("enabledGeozone", m::enableGeozone);
        api.on("getGeozoneAlarmStatus", m::geozoneAlarmStatus);
        api.on("sendNavigation", m::sendNavigation);
    }

    /** The module of a server. */
    public static TrackApi of(ApiServer api) {
        synchronized (MODULES) {
            return MODULES.get(api);
        }
    }

    // ---- store ----

    /**
     * A point the car reports (WGS-84, km/h, degrees, "yyyy-MM-dd HH:mm:ss"; address may be null).
     * The newest point is also the car's position.
     */
    public synchronized JsonObject report(String imei, String gpsTime, double lat, double lng, double speed,
            int direction, String address) {
        JsonObject p = new JsonObject();
        p.addProperty("lat", lat);
        p.addProperty("lng", lng);
        p.addProperty("gpsSpeed", speed);
        p.addProperty("direction", direction);
        p.addProperty("gpsTime", gpsTime);
        p.addProperty("address", address == null ? "" : address);
        List<JsonObject> list = points.computeIfAbsent(imei, k -> new ArrayList<>());
        int i = list.size();
        while (i > 0 && time(list.get(i - 1)) > time(p)) {
            i--;
        }
        list.add(i, p);
        JsonObject car = api.cars.get(imei);
        if (car != null && i == list.size() - 1) {
            for (String key : new String[] {"lat", "lng", "gpsSpeed", "direction"}) {
                car.add(key, p.get(key));
            }
            car.addProperty("time", gpsTime);
        }
        return p;
    }

    /** The trips of a car, oldest first: runs of points no more than TRIP_GAP_MS apart. */
    public synchronized List<List<JsonObject>> trips(String imei) {
        List<List<JsonObject>> trips = new ArrayList<>();
        List<JsonObject> current = null;
        for (JsonObject p : points.getOrDefault(imei, Collections.<JsonObject>emptyList())) {
            if (current == null || time(p) - time(current.get(current.size() - 1)) > TRIP_GAP_MS) {
                current = new ArrayList<>();
                trips.add(current);
            }
            current.add(p);
        }
        return trips;
    }

    // ---- methods ----

    private boolean owns(ApiServer.Call c) {
        return ApiServer.str(c.user, "id").equals(api.owners.get(c.get("imei")));
    }

    private JsonObject segmentPage(ApiServer.Call c) {
        if (!owns(c)) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        int page = c.getInt("pageNo", 1);
        int size = c.getInt("pageSize", 10);
        if (page < 1 || size < 1) {
            return ApiServer.reply(DATA_ERROR, null);
        }
        List<List<JsonObject>> trips = trips(c.get("imei"));
        Collections.reverse(trips);
        int from = Math.min(trips.size(), (page - 1) * size);
        return ApiServer.ok(segments(c.get("imei"), trips.subList(from, Math.min(trips.size(), from + size))));
    }

    /** The trips that overlap the range; a bare day ("yyyy-MM-dd") means that whole day. */
    private JsonObject segmentByTime(ApiServer.Call c) {
        if (!owns(c)) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        long[] range = range(c);
        if (range == null) {
            return ApiServer.reply(DATA_ERROR, null);
        }
        List<List<JsonObject>> found = new ArrayList<>();
        for (List<JsonObject> trip : trips(c.get("imei"))) {
            if (time(trip.get(trip.size() - 1)) >= range[0] && time(trip.get(0)) <= range[1]) {
                found.add(0, trip);
            }
        }
        return ApiServer.ok(segments(c.get("imei"), found));
    }

    private JsonObject trackByTime(ApiServer.Call c) {
        if (!owns(c)) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        long[] range = range(c);
        if (range == null) {
            return ApiServer.reply(DATA_ERROR, null);
        }
        JsonArray list = new JsonArray();
        for (JsonObject p : points.getOrDefault(c.get("imei"), Collections.<JsonObject>emptyList())) {
            if (time(p) >= range[0] && time(p) <= range[1]) {
                JsonObject t = p.deepCopy();
                t.remove("address");
                list.add(t);
            }
        }
        return ApiServer.ok(list);
    }

    private JsonObject geozoneInfo(ApiServer.Call c) {
        if (!owns(c)) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        return ApiServer.ok(fences.get(c.get("imei")));
    }

    /** Replaces the car's fence: a circle of radius metres around geom "(lat,lng)". */
    private JsonObject geozoneSave(ApiServer.Call c) {
        if (!owns(c)) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        String geom = c.get("geom").trim();
        double radius;
        JsonObject point = new JsonObject();
        try {
            radius = Double.parseDouble(c.get("radius"));
            if (!geom.startsWith("(") || !geom.endsWith(")")) {
                throw new NumberFormatException(geom);
            }
            String[] latLng = geom.substring(1, geom.length() - 1).split(",");
            point.addProperty("lat", Double.parseDouble(latLng[0].trim()));
            point.addProperty("lng", Double.parseDouble(latLng[1].trim()));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return ApiServer.reply(DATA_ERROR, null);
        }
        if (radius <= 0) {
            return ApiServer.reply(DATA_ERROR, null);
        }
        JsonObject g = new JsonObject();
        JsonArray pointList = new JsonArray();
        pointList.add(point);
        g.add("point", pointList);
        g.addProperty("radius", c.get("radius"));
        g.addProperty("type", c.get("type"));
        JsonObject fence = new JsonObject();
        JsonObject old = fences.get(c.get("imei"));
        fence.addProperty("id", old != null ? ApiServer.str(old, "id") : "gz" + c.get("imei"));
        fence.addProperty("userId", ApiServer.str(c.user, "id"));
        fence.addProperty("mapType", c.get("mapType"));
        fence.addProperty("createAt", format(System.currentTimeMillis()));
        fence.add("geom", g);
        fences.put(c.get("imei"), fence);
        return ApiServer.ok(null);
    }

    private JsonObject enableGeozone(ApiServer.Call c) {
        if (!owns(c)) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        String enable = c.get("enable");
        if (!enable.equals("0") && !enable.equals("1")) {
            return ApiServer.reply(DATA_ERROR, null);
        }
        fenceAlarms.put(c.get("imei"), Integer.parseInt(enable));
        return ApiServer.ok(null);
    }

    private JsonObject geozoneAlarmStatus(ApiServer.Call c) {
        if (!owns(c)) {
            return ApiServer.reply(ApiServer.NO_DEVICE, null);
        }
        return ApiServer.ok(fenceAlarms.getOrDefault(c.get("imei"), 0));
    }

    /** Relays a target to the car; errors carry the device's code as data, as the app reads it. */
    private JsonObject sendNavigation(ApiServer.Call c) {
        if (!owns(c)) {
            return ApiServer.reply(ApiServer.NO_DEVICE, String.valueOf(ApiServer.NO_DEVICE));
        }
        JsonObject target = new JsonObject();
        try {
            target.addProperty("lat", Double.parseDouble(c.get("lat")));
            target.addProperty("lng", Double.parseDouble(c.get("lng")));
        } catch (NumberFormatException e) {
            return ApiServer.reply(DATA_ERROR, String.valueOf(DATA_ERROR));
        }
        if (api.cars.get(c.get("imei")).get("status").getAsInt() == 0) {
            return ApiServer.reply(DEVICE_OFFLINE, String.valueOf(DEVICE_OFFLINE));
        }
        target.addProperty("userId", c.get("userId"));
        target.addProperty("time", format(System.currentTimeMillis()));
        navigation.put(c.get("imei"), target);
        return ApiServer.ok(null);
    }

    // ---- trips ----

    /** Segments: the trips (as ATParams.Segment) and their totals. */
    private static JsonObject segments(String imei, List<List<JsonObject>> trips) {
        JsonArray list = new JsonArray();
        double distance = 0;
        long seconds = 0;
        for (List<JsonObject> trip : trips) {
            JsonObject s = segment(imei, trip);
            distance += s.get("distance").getAsDouble();
            seconds += s.get("runTimeSecond").getAsLong();
            list.add(s);
        }
        JsonObject r = new JsonObject();
        r.add("segment", list);
        r.addProperty("distance", distance);
        r.addProperty("time", seconds * 1000);
        r.addProperty("avgSpeed", seconds == 0 ? 0 : distance / seconds * 3.6);
        r.addProperty("avgFuel", 0);
        return r;
    }

    private static JsonObject segment(String imei, List<JsonObject> trip) {
        JsonObject first = trip.get(0);
        JsonObject last = trip.get(trip.size() - 1);
        double distance = 0;
        for (int i = 1; i < trip.size(); i++) {
            distance += metres(trip.get(i - 1), trip.get(i));
        }
        long seconds = (time(last) - time(first)) / 1000;
        JsonObject s = new JsonObject();
        s.addProperty("imei", imei);
        s.addProperty("startTime", ApiServer.str(first, "gpsTime"));
        s.addProperty("endTime", ApiServer.str(last, "gpsTime"));
        s.addProperty("startLat", ApiServer.str(first, "lat"));
        s.addProperty("startLng", ApiServer.str(first, "lng"));
        s.addProperty("endLat", ApiServer.str(last, "lat"));
        s.addProperty("endLng", ApiServer.str(last, "lng"));
        s.addProperty("startAddr", ApiServer.str(first, "address"));
        s.addProperty("endAddr", ApiServer.str(last, "address"));
        s.addProperty("distance", distance);
        s.addProperty("runTimeSecond", seconds);
        s.addProperty("avgSpeed", seconds == 0 ? 0 : distance / seconds * 3.6);
        s.addProperty("fuel", 0);
        s.addProperty("avgFuel", "0");
        return s;
    }

    /** Great-circle distance in metres. */
    private static double metres(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("lat").getAsDouble());
        double lat2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.get("lng").getAsDouble() - a.get("lng").getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    // ---- times ----

    private static long time(JsonObject point) {
        return parse(ApiServer.str(point, "gpsTime"));
    }

    /** startTime..endTime in ms, a bare day standing for all of it; null if unreadable. */
    private static long[] range(ApiServer.Call c) {
        try {
            long start = c.get("startTime").trim().length() == 10 ? parse(c.get("startTime").trim() + " 00:00:00")
                    : parse(c.get("startTime"));
            long end = c.get("endTime").trim().length() == 10 ? parse(c.get("endTime").trim() + " 23:59:59")
                    : parse(c.get("endTime"));
            return new long[] {start, end};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static long parse(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time.trim()).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(time, e);
        }
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
