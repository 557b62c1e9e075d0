// Part of the tracking cloud API stand-in (see ApiServer).
package standin;

class AlarmApi {

    static void install(ApiServer api) {
    }
}
