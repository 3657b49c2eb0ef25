// Stand-in (not the Baidu SDK): the small place list the location, geocode and POI stand-ins answer from.
package com.baidu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The places the stand-ins know (the same rows the backend stand-in uses, plus a few more Hangzhou
 * places so a keyword like "杭州" fills more than one page of 10). Coordinates are bd09ll.
 */
public final class Places {

	public static final class Place {
		public final String name;
		public final String address;
		public final String province;
		public final String city;
		public final String district;
		public final double longitude;
		public final double latitude;

		Place(String name, String address, String province, String city, String district,
				double longitude, double latitude) {
			this.name = name;
			this.address = address;
			this.province = province;
			this.city = city;
			this.district = district;
			this.longitude = longitude;
			this.latitude = latitude;
		}
	}

	// name, address, province, city, district, lon, lat
	private static final Object[][] ROWS = {
		{"武林广场", "浙江省杭州市下城区武林广场1号", "浙江省", "杭州市", "下城区", 120.1695, 30.2763},
		{"西湖文化广场", "浙江省杭州市下城区中山北路", "浙江省", "杭州市", "下城区", 120.1680, 30.2820},
		{"杭州东站", "浙江省杭州市江干区天城路1号", "浙江省", "杭州市", "江干区", 120.2188, 30.2950},
		{"西溪湿地", "浙江省杭州市西湖区天目山路518号", "浙江省", "杭州市", "西湖区", 120.0780, 30.2710},
		{"黄龙体育中心", "浙江省杭州市西湖区黄龙路1号", "浙江省", "杭州市", "西湖区", 120.1380, 30.2700},
		{"宁波天一广场", "浙江省宁波市海曙区中山东路", "浙江省", "宁波市", "海曙区", 121.5600, 29.8700},
		{"庆春广场", "浙江省杭州市上城区庆春路", "浙江省", "杭州市", "上城区", 120.1880, 30.2610},
		{"城站广场", "浙江省杭州市上城区环城东路1号", "浙江省", "杭州市", "上城区", 120.1830, 30.2450},
		{"来福士广场", "浙江省杭州市江干区新业路228号", "浙江省", "杭州市", "江干区", 120.2140, 30.2480},
		{"联华超市(文三路店)", "浙江省杭州市西湖区文三路", "浙江省", "杭州市", "西湖区", 120.1350, 30.2800},
		{"世纪联华超市(庆春店)", "浙江省杭州市上城区庆春路", "浙江省", "杭州市", "上城区", 120.1860, 30.2620},
		{"杭州大厦", "浙江省杭州市下城区武林广场21号", "浙江省", "杭州市", "下城区", 120.1650, 30.2750},
		{"钱江新城市民中心", "浙江省杭州市江干区市民街", "浙江省", "杭州市", "江干区", 120.2100, 30.2440},
	};

	private static final List<Place> ALL;

	static {
		List<Place> list = new ArrayList<Place>();
		for (Object[] r : ROWS) {
			list.add(new Place((String) r[0], (String) r[1], (String) r[2], (String) r[3], (String) r[4],
					(Double) r[5], (Double) r[6]));
		}
		ALL = Collections.unmodifiableList(list);
	}

	private Places() {
	}

	/** All places, in table order. */
	public static List<Place> all() {
		return ALL;
	}

	/** The place with exactly this name, or null. */
	public static Place byName(String name) {
		if (name == null) {
			return null;
		}
		for (Place p : ALL) {
			if (p.name.equals(name.trim())) {
				return p;
			}
		}
		return null;
	}

	/** The place nearest to the point (plain planar distance, the places are close together). */
	public static Place nearest(double latitude, double longitude) {
		Place best = null;
		double bestD = Double.MAX_VALUE;
		double k = Math.cos(Math.toRadians(latitude));
		for (Place p : ALL) {
			double dx = (p.longitude - longitude) * k;
			double dy = p.latitude - latitude;
			double d = dx * dx + dy * dy;
			if (d < bestD) {
				bestD = d;
				best = p;
			}
		}
		return best;
	}
}
