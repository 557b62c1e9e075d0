// Part of the tracking cloud API stand-in (see ApiServer).
package standin;

class CarApi {

    static void install(ApiServer api) {
    }
}
