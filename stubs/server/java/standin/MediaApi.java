// Part of the tracking cloud API stand-in (see ApiServer): remote shooting. sendCommand asks a car
// for a photo (shootType 1) or a video (2, 3-10 s) from camera 1 or 2, or switches the live camera
// (3); a shot makes a media record that getResult reports busy on its first poll and then done
// with the URL of the bytes the car uploaded (a small JPEG, or a small .mp4-named file), served by
// ApiServer.serve. A car that goes offline before its upload is done fails it (status 2).
// getFileList pages a car's records newest first; deleteFiles removes them and their files.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

public class MediaApi {

    /** Result codes the app's RetCode knows. */
    static final int DEVICE_INTERRUPTED = 238, DATA_ERROR = 240, NOT_SUPPORTED = 243, DEVICE_BUSY = 252;
    static final int DONE = 0, BUSY = 1, FAILED = 2;

    private final ApiServer api;
    /** Every media record, in the order made (MediaBean fields, plus "polled" while busy). */
    private final List<JsonObject> media = new ArrayList<>();
    private int nextId = 1;

    private static final Map<ApiServer, MediaApi> MODULES = Collections.synchronizedMap(new WeakHashMap<ApiServer, MediaApi>());

    private MediaApi(ApiServer api) {
        this.api = api;
    }

    /** The media store of a server. */
    public static MediaApi of(ApiServer api) {
        return MODULES.get(api);
    }

    static void install(ApiServer api) {
        MediaApi m = new MediaApi(api);
        MODULES.put(api, m);
        api.on("sendCommand", m::sendCommand);
        api.on("getResult", m::getResult);
        api.on("getFileList", m::getFileList);
        api.on("deleteFiles", m::deleteFiles);
    }

    /** An error reply whose data is the code as text, which the app parses for RetCode. */
    private static JsonObject error(int code) {
        return ApiServer.reply(code, String.valueOf(code));
    }

    private JsonObject ownCar(ApiServer.Call c) {
        String imei = c.get("imei");
        if (!ApiServer.str(c.user, "id").equals(api.owners.get(imei))) {
            return null;
        }
        return api.cars.get(imei);
    }

    private static int cameras(JsonObject car) {
        try {
            return Math.max(1, Integer.parseInt(ApiServer.str(car, "camNumber")));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** A shot the car took and uploaded at createAt ("yyyy-MM-dd HH:mm:ss"); returns its record. */
    public JsonObject addShot(String imei, int shootType, int camera, String createAt) {
        synchronized (api) {
            JsonObject r = newRecord(imei, api.owners.get(imei), camera, shootType, shootType == 2 ? 5 : 0, createAt);
            upload(r);
            return r;
        }
    }

    private JsonObject sendCommand(ApiServer.Call c) {
        JsonObject car = ownCar(c);
        if (car == null) {
            return error(ApiServer.NO_DEVICE);
        }
        int camera = c.getInt("camera", 0);
        int type = c.getInt("shootType", 0);
        int seconds = c.getInt("shootTime", 0);
        if (camera < 1 || camera > 2 || type < 1 || type > 3 || (type == 2 && (seconds < 3 || seconds > 10))) {
            return error(DATA_ERROR);
        }
        if (camera > cameras(car)) {
            return error(NOT_SUPPORTED);
        }
        if (car.get("status").getAsInt() == 0) {
            return error(DEVICE_INTERRUPTED);
        }
        if (type == 3) {
            // The live picture of a video call comes from this camera from now on.
            car.addProperty("liveCamera", camera);
            return ApiServer.ok(String.valueOf(nextId++));
        }
        String imei = ApiServer.str(car, "imei");
        for (JsonObject r : media) {
            if (imei.equals(ApiServer.str(r, "imei")) && r.get("status").getAsInt() == BUSY) {
                return error(DEVICE_BUSY);
            }
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JsonObject r = newRecord(imei, ApiServer.str(c.user, "id"), camera, type, type == 2 ? seconds : 0, now);
        return ApiServer.ok(ApiServer.str(r, "id"));
    }

    private JsonObject newRecord(String imei, String userId, int camera, int type, int seconds, String createAt) {
        JsonObject r = new JsonObject();
        r.addProperty("id", String.valueOf(nextId++));
        r.addProperty("imei", imei);
        r.addProperty("userId", userId);
        r.addProperty("camera", camera);
        r.addProperty("shootType", type);
        r.addProperty("shootTime", seconds);
        r.addProperty("createAt", createAt);
        r.addProperty("updateAt", createAt);
        r.addProperty("status", BUSY);
        r.addProperty("url", "");
        r.addProperty("thumbnail", "");
        r.addProperty("enabledFlag", 1);
        r.addProperty("qiliuIs", 0);
        r.addProperty("polled", false);
        media.add(r);
        return r;
    }

    private JsonObject record(String imei, String id) {
        for (JsonObject r : media) {
            if (imei.equals(ApiServer.str(r, "imei")) && id.equals(ApiServer.str(r, "id"))) {
                return r;
            }
        }
        return null;
    }

    private JsonObject getResult(ApiServer.Call c) {
        JsonObject car = ownCar(c);
        if (car == null) {
            return error(ApiServer.NO_DEVICE);
        }
        JsonObject r = record(c.get("imei"), c.get("id"));
        if (r == null) {
            return error(DATA_ERROR);
        }
        if (r.get("status").getAsInt() == BUSY) {
            if (car.get("status").getAsInt() == 0) {
                r.addProperty("status", FAILED);
            } else if (r.get("polled").getAsBoolean()) {
                upload(r);
            } else {
                // The car is still shooting and uploading when first asked.
                r.addProperty("polled", true);
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", r.get("status").getAsInt());
        data.addProperty("url", ApiServer.str(r, "url"));
        data.addProperty("thumbnail", ApiServer.str(r, "thumbnail"));
        data.addProperty("createAt", ApiServer.str(r, "createAt"));
        return ApiServer.ok(data);
    }

    /** The car's upload arrives: the record gets its file, size, MD5 and URL. */
    private void upload(JsonObject r) {
        String id = ApiServer.str(r, "id");
        String base = "media/" + ApiServer.str(r, "imei") + "/" + id;
        byte[] picture = jpeg(Integer.parseInt(id), r.get("camera").getAsInt());
        byte[] bytes = r.get("shootType").getAsInt() == 1 ? picture : mp4(r);
        String ext = r.get("shootType").getAsInt() == 1 ? ".jpg" : ".mp4";
        r.addProperty("url", api.serve(base + ext, bytes));
        r.addProperty("thumbnail", api.serve(base + "_thumb.jpg", picture));
        r.addProperty("fsize", bytes.length);
        r.addProperty("fileMd5", md5(bytes));
        r.addProperty("status", DONE);
        r.addProperty("updateAt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    }

    private JsonObject getFileList(ApiServer.Call c) {
        JsonObject car = ownCar(c);
        if (car == null) {
            return error(ApiServer.NO_DEVICE);
        }
        int type = c.getInt("shootType", 0);
        int pageNo = Math.max(1, c.getInt("pageNo", 1));
        int pageSize = Math.max(1, c.getInt("pageSize", 10));
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject r : media) {
            if (c.get("imei").equals(ApiServer.str(r, "imei")) && r.get("shootType").getAsInt() == type) {
                all.add(r);
            }
        }
        // newest first: by time taken, then by id
        all.sort((a, b) -> {
            int byTime = ApiServer.str(b, "createAt").compareTo(ApiServer.str(a, "createAt"));
            return byTime != 0 ? byTime : Integer.parseInt(ApiServer.str(b, "id")) - Integer.parseInt(ApiServer.str(a, "id"));
        });
        int start = Math.min(all.size(), (pageNo - 1) * pageSize);
        int end = Math.min(all.size(), start + pageSize);
        JsonArray result = new JsonArray();
        for (JsonObject r : all.subList(start, end)) {
            JsonObject bean = r.deepCopy();
            bean.remove("polled");
            result.add(bean);
        }
        JsonObject page = new JsonObject();
        page.addProperty("currentPage", pageNo);
        page.addProperty("pageSize", pageSize);
        page.addProperty("totalRecord", all.size());
        page.addProperty("totalPage", (all.size() + pageSize - 1) / pageSize);
        page.addProperty("startRow", start);
        page.addProperty("endRow", end);
        page.add("result", result);
        return ApiServer.ok(page);
    }

    /** Removes the listed ids ("7,9,"), or with no ids every record of the shoot type (and camera, if given). */
    private JsonObject deleteFiles(ApiServer.Call c) {
        JsonObject car = ownCar(c);
        if (car == null) {
            return error(ApiServer.NO_DEVICE);
        }
        Set<String> ids = new HashSet<>();
        for (String id : c.get("ids").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        String type = c.get("shootType");
        String camera = c.get("camera");
        List<JsonObject> gone = new ArrayList<>();
        for (JsonObject r : media) {
            if (!c.get("imei").equals(ApiServer.str(r, "imei"))) {
                continue;
            }
            boolean hit = ids.isEmpty()
                    ? type.equals(ApiServer.str(r, "shootType")) && (camera.isEmpty() || camera.equals(ApiServer.str(r, "camera")))
                    : ids.contains(ApiServer.str(r, "id"));
            if (hit) {
                gone.add(r);
            }
        }
        for (JsonObject r : gone) {
            media.remove(r);
            String base = "media/" + ApiServer.str(r, "imei") + "/" + ApiServer.str(r, "id");
            api.files.remove(base + (r.get("shootType").getAsInt() == 1 ? ".jpg" : ".mp4"));
            api.files.remove(base + "_thumb.jpg");
        }
        return ApiServer.ok(null);
    }

    // ---- the car's files ----

    /** A small picture, different for each shot: bands in the shot's colour. */
    private static byte[] jpeg(int id, int camera) {
        BufferedImage img = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(camera == 1 ? new Color(30, 60, 120) : new Color(40, 110, 50));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.getHSBColor((id * 37 % 360) / 360f, 0.7f, 0.9f));
        for (int x = id % 20; x < 160; x += 20) {
            g.fillRect(x, 30, 10, 30);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** An ISO media file start (ftyp box) and an mdat box holding the clip's description. */
    private static byte[] mp4(JsonObject r) {
        byte[] payload = ("clip " + ApiServer.str(r, "id") + " camera " + ApiServer.str(r, "camera") + " "
                + ApiServer.str(r, "shootTime") + "s " + ApiServer.str(r, "createAt")).getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        box(out, "ftyp", "isom\0\0\2\0isomiso2mp41".getBytes(StandardCharsets.US_ASCII));
        box(out, "mdat", payload);
        return out.toByteArray();
    }

    private static void box(ByteArrayOutputStream out, String type, byte[] body) {
        int size = 8 + body.length;
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.write(type.getBytes(StandardCharsets.US_ASCII), 0, 4);
        out.write(body, 0, body.length);
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
