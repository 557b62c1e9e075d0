// Part of the tracking cloud API stand-in (see ApiServer).
package standin;

class MediaApi {

    static void install(ApiServer api) {
    }
}
