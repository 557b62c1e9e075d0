// Part of the tracking cloud API stand-in (see ApiServer).
package standin;

class FirmwareApi {

    static void install(ApiServer api) {
    }
}
