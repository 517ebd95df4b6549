package me.ixvera.groups;

public class Utils {

	/**
	 * A room image given as a bare file name is one of the bundled pictures (assets/pics); an http
	 * URL is used as it is.
	 */
	public static String getMucRoomBgUrl(String lastImg) {
		if (lastImg.startsWith("http://") || lastImg.startsWith("https://")) {
			return lastImg;
		}
		return "assets://pics/" + lastImg;
	}
}
