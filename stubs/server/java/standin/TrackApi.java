// Part of the tracking cloud API stand-in (see ApiServer).
package standin;

class TrackApi {

    static void install(ApiServer api) {
    }
}
