// Part of the tracking cloud API stand-in (see ApiServer).
package standin;

class SyncApi {

    static void install(ApiServer api) {
    }
}
