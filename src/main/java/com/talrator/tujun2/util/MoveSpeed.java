package com.talrator.tujun2.util;

/**
 * Points between two track fixes for smooth playback, and distances on the earth.
 */
public class MoveSpeed {

    private static final double EARTH_RADIUS = 6371000;

    /**
     * A point with x = longitude and y = latitude, in degrees.
     */
    public static class FYPoint {
        public double x;
        public double y;

        public FYPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Points every step metres on the straight line from start to end, distance metres long. Both
     * ends are left out, so a line no longer than step gives none.
     */
    public static FYPoint[] calcContinuityPoint(FYPoint start, FYPoint end, int step, float distance) {
        int count = step > 0 ? (int) Math.ceil(distance / step) - 1 : 0;
        if (count <= 0) {
            return new FYPoint[0];
        }
        FYPoint[] points = new FYPoint[count];
        for (int i = 1; i <= count; i++) {
            double t = (double) i * step / distance;
            points[i - 1] = new FYPoint(start.x + (end.x - start.x) * t, start.y + (end.y - start.y) * t);
        }
        return points;
    }

    /**
     * Great-circle (haversine) distance in metres.
     */
    public static double getDistance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }
}
