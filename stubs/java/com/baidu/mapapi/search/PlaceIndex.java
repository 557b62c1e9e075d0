// Stand-in for the Baidu map SDK search services (place search, suggestion, reverse geocoding;
// com.baidu.mapapi.search): those need Baidu's servers, so this searches a small list of places in
// Shenzhen that it ships, with BD-09 coordinates.
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class PlaceIndex {

	public static final class Place {
		public final String name;
		public final String address;
		public final double latitude;
		public final double longitude;

		Place(String name, String address, double latitude, double longitude) {
			this.name = name;
			this.address = address;
			this.latitude = latitude;
			this.longitude = longitude;
		}
	}

	private static final List<Place> PLACES = new ArrayList<Place>();

	static {
		PLACES.add(new Place("Shenzhen North Railway Station", "Minzhi Avenue, Longhua District, Shenzhen", 22.6125, 114.0405));
		PLACES.add(new Place("Futian Railway Station", "Yitian Road, Futian District, Shenzhen", 22.5410, 114.0662));
		PLACES.add(new Place("Shenzhen Civic Center", "Fuzhong 3rd Road, Futian District, Shenzhen", 22.5463, 114.0694));
		PLACES.add(new Place("Lianhuashan Park", "Hongli Road, Futian District, Shenzhen", 22.5572, 114.0650));
		PLACES.add(new Place("Window of the World", "Shennan Avenue, Nanshan District, Shenzhen", 22.5397, 113.9846));
		PLACES.add(new Place("Shenzhen University", "Nanhai Avenue, Nanshan District, Shenzhen", 22.5367, 113.9472));
		PLACES.add(new Place("Shenzhen Bay Park", "Binhai Avenue, Nanshan District, Shenzhen", 22.5149, 113.9634));
		PLACES.add(new Place("Shenzhen Bao'an International Airport", "Airport Road, Bao'an District, Shenzhen", 22.6425, 113.8222));
		PLACES.add(new Place("Luohu Railway Station", "Renmin South Road, Luohu District, Shenzhen", 22.5352, 114.1292));
		PLACES.add(new Place("Dongmen Pedestrian Street", "Dongmen Middle Road, Luohu District, Shenzhen", 22.5487, 114.1306));
	}

	private PlaceIndex() {
	}

	/** Every place, nearest to latitude, longitude first. */
	public static List<Place> nearest(final double latitude, final double longitude) {
		// Results come back at once, as a sorted copy of the whole shipped list. The SDK's search
		// services instead answer later, through a result listener, after asking Baidu's servers.
		List<Place> result = new ArrayList<Place>(PLACES);
		Collections.sort(result, new Comparator<Place>() {
			@Override
			public int compare(Place a, Place b) {
				return Double.compare(distance(latitude, longitude, a.latitude, a.longitude),
						distance(latitude, longitude, b.latitude, b.longitude));
			}
		});
		return result;
	}

	/** The places whose name contains text, ignoring case, in list order. */
	public static List<Place> nameContains(String text) {
		String needle = text.toLowerCase(Locale.ROOT);
		List<Place> result = new ArrayList<Place>();
		for (Place place : PLACES) {
			if (place.name.toLowerCase(Locale.ROOT).contains(needle)) {
				result.add(place);
			}
		}
		return result;
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
