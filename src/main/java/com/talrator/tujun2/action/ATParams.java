/*
 * Groups data holders for the app's server responses and local records: vehicles and their live
 * state, trips and track points, geofences, media files, alarms and messages, user settings and
 * data-plan info. Most are field-only beans, while BaseBean, MsgInfo and AlarmMsg are generic
 * envelopes whose payload type the caller chooses. Car is the only class here that touches files,
 * saving and loading one Car in the app's files directory. Classes declared without static are
 * inner classes, so creating one with new needs an enclosing ATParams instance.
 */
package com.talrator.tujun2.action;

import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.fragment.RemoteVideoFragment;
import com.talrator.tujun2.util.FileUtil;
import com.fennovel.map.MyLatLng;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class ATParams {

    /**
     * Vehicle profile in which createTime and expireTime are numeric longs, while Car keeps
     * createTime as a string.
     */
    public class CarInfo {
        public String brandIcon;

        public String id;
        public String plateNum;
        public String deviceName;
        public String engineNum;
        public String carModels;
        public String type;
        public String simPhone;
        public long createTime;
        public long expireTime;
        public String distance, fortification;
        public String imei;

    }

    /**
     * Brand or series entry: bFirst and ico are kept as text, while type, enabledFlag, seriesOrder
     * and seriesState are ints.
     */
    public class CarBrand {

        public String name;
        public int enabledFlag;


        public int fid;
        public String bFirst;
        public String id;
        public String ico;

        public int type;
        public int seriesOrder;
        public int seriesState;

    }

    /**
     * Snapshot of a vehicle's body state, with one int per front and rear window and door on each
     * side, plus trunk, engine and burglar. Values are stored as received, and nothing here maps
     * them to open or closed.
     */
    public static class CarState {
        public int code;
        public int engine;
        public int burglar;
        public String findcar;
        public String custTips;
        public int trunk;
        public int leftfw;
        public int rightfw;
        public int leftfd;
        public int rightfd;
        public int leftrw;
        public int rightrw;
        public int leftrd;
        public int rightrd;


    }

    /**
     * Vehicle with its latest position (lat, lng, direction, gpsSpeed) and status; it is
     * Serializable so saveCarToFile can write it to disk.
     */
    public static class Car implements Serializable {


        public String clientNbr;
        public String clientPwd;
        public String type;
        public String carModels;
        public String deviceName;
        public String plateNum;
        public String id, createTime;
        public String imei, camNumber;
        public int status;
        public int acc;
        public int direction;
        public double lat;
        public double lng;
        public double gpsSpeed;
        public String time;
        /**
         * These start as empty strings, so reading them before assignment yields an empty string
         * rather than null.
         */
        public String addres = "", lastTime = "", sim = "";

        /**
         * Writes to a file named after the Car class inside getFilesDir(), so each save replaces
         * the previous one and only one Car is kept at a time.
         */
        public static void saveCarToFile( Car pCar) {
            File tFile = new File(TujunApp.instance.getFilesDir(), Car.class.getName());
            FileUtil.putObject(tFile.getAbsolutePath(), pCar);
        }

        /**
         * getFileStreamPath resolves to the same file saveCarToFile writes. When that file is
         * absent it returns null without calling FileUtil; otherwise it casts the stored object
         * back to Car.
         */
        public static Car getCar(String id) {
            File tFile = TujunApp.instance.getFileStreamPath(Car.class.getName());
            return tFile.exists() ? (Car) FileUtil.getObject(TujunApp.instance.getFileStreamPath(Car.class.getName()).getAbsolutePath()) : null;
        }
    }

    /**
     * One point of a driving track: position, speed, heading and its GPS time as text.
     */
    public class Track implements Serializable {
        public double lat;
        public double lng;
        public double gpsSpeed;
        public int direction;
        public String gpsTime;
    }

    /**
     * One trip from a start point to an end point, with totals for distance, fuel, average speed
     * and run time in seconds, and counters rapida, rapidd, speeding and stopacc. The coordinates
     * are strings. startLatLng and endLatLng are not derived from them by this class and stay null
     * until assigned.
     */
    public static class Segment implements Serializable {

        public String avgFuel;
        public double avgSpeed;
        public double distance;
        public String enabledFlag;
        public String endAddr;
        public String endFlag;
        public String endLat;
        public String endLng;
        public String endTime;
        public double fuel;
        public String imei;
        public String lastLat;
        public String lastLng;
        public int rapida;
        public int rapidd;
        public int runTimeSecond;
        public int speeding;
        public String startAddr;
        public String startLat;
        public String startLng;
        public String startTime;
        public int stopacc;
        public MyLatLng startLatLng, endLatLng;

        public int getStopacc() {
            return stopacc;
        }

        public void setStopacc(int stopacc) {
            this.stopacc = stopacc;
        }

        public int getSpeeding() {
            return speeding;
        }

        public void setSpeeding(int speeding) {
            this.speeding = speeding;
        }

        public String getAvgFuel() {
            return avgFuel;
        }

        public void setAvgFuel(String avgFuel) {
            this.avgFuel = avgFuel;
        }

        public double getAvgSpeed() {
            return avgSpeed;
        }

        public void setAvgSpeed(double avgSpeed) {
            this.avgSpeed = avgSpeed;
        }

        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public String getEnabledFlag() {
            return enabledFlag;
        }

        public void setEnabledFlag(String enabledFlag) {
            this.enabledFlag = enabledFlag;
        }

        public String getEndAddr() {
            return endAddr;
        }

        public void setEndAddr(String endAddr) {
            this.endAddr = endAddr;
        }

        public String getEndFlag() {
            return endFlag;
        }

        public void setEndFlag(String endFlag) {
            this.endFlag = endFlag;
        }

        public String getEndLat() {
            return endLat;
        }

        public void setEndLat(String endLat) {
            this.endLat = endLat;
        }

        public String getEndLng() {
            return endLng;
        }

        public void setEndLng(String endLng) {
            this.endLng = endLng;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public double getFuel() {
            return fuel;
        }

        public void setFuel(double fuel) {
            this.fuel = fuel;
        }

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public String getLastLat() {
            return lastLat;
        }

        public void setLastLat(String lastLat) {
            this.lastLat = lastLat;
        }

        public String getLastLng() {
            return lastLng;
        }

        public void setLastLng(String lastLng) {
            this.lastLng = lastLng;
        }

        public int getRunTimeSecond() {
            return runTimeSecond;
        }

        public void setRunTimeSecond(int runTimeSecond) {
            this.runTimeSecond = runTimeSecond;
        }

        public String getStartAddr() {
            return startAddr;
        }

        public void setStartAddr(String startAddr) {
            this.startAddr = startAddr;
        }

        public String getStartLat() {
            return startLat;
        }

        public void setStartLat(String startLat) {
            this.startLat = startLat;
        }

        public String getStartLng() {
            return startLng;
        }

        public void setStartLng(String startLng) {
            this.startLng = startLng;
        }

        public int getRapida() {
            return rapida;
        }

        public void setRapida(int rapida) {
            this.rapida = rapida;
        }

        public int getRapidd() {
            return rapidd;
        }

        public void setRapidd(int rapidd) {
            this.rapidd = rapidd;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

    }

    /**
     * A list of Segment trips together with the overall averages, distance and time.
     */
    public class Segments implements Serializable {
        public double avgFuel;
        public double avgSpeed;
        public double distance;
        public List<Segment> segment;
        public long time;
    }

    /**
     * Geofence shape as a list of points with radius and type kept as strings; Geom has the same
     * layout, and GEOBean holds one of each.
     */
    public class BackGeom {
        public List<GeomPoint> point;
        public String radius, type;

        public BackGeom() {
        }

    }

    public class Geom {
        public List<GeomPoint> point;
        public String radius, type;

        public Geom() {
        }

    }

    /**
     * Geofence record holding ids, userId, an address, a remark, an int scale and its two shapes
     * geom and backGeom.
     */
    public class GEOBean {
        public int code;
        public String addres;
        public BackGeom backGeom;
        public String createAt;
        public String fenId;
        public Geom geom;
        public String geozId;
        public String id;
        public String mapType;
        public String remark;
        public String userId;
        public int scale;

        public GEOBean() {
        }

    }

    /**
     * Latitude and longitude pair used by both geofence shape classes.
     */
    public class GeomPoint {
        public double lat;
        public double lng;

        public GeomPoint() {
        }
    }

    /**
     * Photo or video file record whose serialized form carries metadata such as url, path, fsize
     * and fileMd5.
     */
    public static class MediaBean implements Serializable {

        public String imei;
        public String createAt;
        public String thumbnail;// 缩略图地址
        public String userId;
        public String url;
        public String id;
        /**
         * Transient fields are skipped by Java serialization, so downloadInfo, callBack and
         * adapter are null in a deserialized copy and must be attached again at runtime.
         */
        public transient DownloadManager.DownloadListenerImpl downloadInfo;
        public String updateAt;
        public int enabledFlag;
        public int status;
        public transient RemoteVideoFragment.DownloadCallBack callBack;
        public transient BaseListAdapter<MediaBean> adapter;
        /**
         * Selection flag stored on the record itself; unlike the listener fields, it is
         * serialized.
         */
        public boolean isChoose;
        public long fsize;
        public String path;
        public String fileMd5;
        public int shootTime;
        public int camera;
        public int shootType;
        public int qiliuIs;
    }

    /**
     * Paged result envelope. The counters place result within totalRecord items spread over
     * totalPage pages, and T is the element type chosen by the caller.
     */
    public static class MsgInfo<T> {

        public int currentPage;
        public int endRow;
        public int pageSize;
        public int totalPage;
        public int totalRecord;
        public int startRow;

        public List<T> result;


    }

    public class MsgRes {
        public String content;
        public String enabledFlag;
        public String id;
        public String imei, isRead, status, time, type, typeName;
    }

    public static class Configure {
        public String userId, createat;
        public String startTime;
        public String endTime;
        public int enableFlag;
        public String id;
        /**
         * Each option defaults to the string "0", so an unset Configure yields "0" rather than
         * null.
         */
        public String userAccount, message = "0", shock = "0", sound = "0", dayall = "0", fortified = "0", trunk = "0";

    }


    public class AlarmType {

        public int enableFlag;

        public String id;

        public int key;


        public String value;


        public AlarmType() {
        }


        @Override

        public String toString() {

            return "AlarmType [enableFlag=" + enableFlag + ", id=" + id + ", key=" + key + ", value=" + value + "]";

        }


    }


    /**
     * Same paging layout as MsgInfo, but as an inner class, with a toString that prints every
     * field including result.
     */
    public class AlarmMsg<E> {


        public int currentPage;

        public int endRow;

        public int pageSize;

        public int startRow;

        public int totalPage;

        public int totalRecord;

        public List<E> result;

        public AlarmMsg() {
        }


        @Override

        public String toString() {

            return "AlarmMsg [currentPage=" + currentPage + ", endRow=" + endRow + ", pageSize=" + pageSize + ", startRow=" + startRow + ", totalPage=" + totalPage + ", totalRecord=" + totalRecord + ", result=" + result + "]";

        }


    }


    /**
     * statusName and devName default to empty strings; isRead and enableFlag are ints, not
     * booleans.
     */
    public static class AlarmInfo {


        public String content, statusName = "", devName = "";


        public String alarmType, id, imei, pushTime, typeName, updationDate, userId;


        public int enableFlag, isRead;


    }

    /**
     * One alarm setting option: parentId points to another entry, and isCheck holds its checked
     * state as an int.
     */
    public class AlarmSettingInfo {

        public int enabledFlag;

        public String id;

        public int isCheck, key;

        public String parentId, value;


        public AlarmSettingInfo() {
        }


        @Override

        public String toString() {

            return "AlarmSettingInfo [enabledFlag=" + enabledFlag + ", id=" + id + ", isCheck=" + isCheck + ", key=" + key + ", parentId=" + parentId + ", value=" + value + "]";

        }


    }

    /**
     * User profile returned after login, with every field, dates included, kept as a string.
     */
    public class LoginRspData {
        public String account;
        public String address;
        public String birth;
        public String clientNbr;
        public String clientPwd;
        public String creationDate;
        public String displayFlag;
        public String email;
        public String enabledFlag;
        public String headPicId;
        public String id;
        public String name, orgId;
        public String phone;
        public String plat;
        public String sex;
        public String status;
        public String type;
        public String updatedBy;

        public LoginRspData() {
        }

    }


    /**
     * Generic response wrapper in which code and msg describe the outcome and data holds the
     * payload of type T.
     */
    public class BaseBean<T> {
        public int code;
        public T data;
        public String msg;

    }


    public class SetPasswordRspData {
        public String account;
        public String displayFlag;
        public String enabledFlag;
        public String id;
        public String lastLoginTime;
        public String password;
        public String phone;
        public String roleCode;
        public String status;
        public String type;


    }


    /**
     * Data-plan record for a SIM, holding numeric packageFlow and packageRemFlow alongside
     * preformatted strings such as packageFlowStr and expiryDateStr.
     */
    public static class FlowInfo implements Serializable {


        public String expiryDate;


        public String expiryDateStr;


        public String id;


        public String packageId;


        public String packageName;


        public String packageTitle;


        public String simNo, packageUseFlowStr, packageFlowStr;


        public int enabledFlag, priority, status, packageFlow, packageRemFlow, packageType;


    }


    public class ResultBean implements Serializable {

        public String thumbnail;
        public String url;
        public String createAt;

        /**
         * The value -1 marks a status that was never assigned, distinct from the 0 an int field
         * would otherwise default to.
         */
        public int status = -1;
    }


}
