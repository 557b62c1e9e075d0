// Part of the tracking cloud API stand-in (see ApiServer).
package standin;

class DeviceApi {

    static void install(ApiServer api) {
    }
}
