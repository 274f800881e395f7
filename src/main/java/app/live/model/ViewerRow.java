package app.live.model;

public class ViewerRow {
	public String time;
	public String nickname;
	public String text;
	public int rank;
	public boolean isHost;

	/**
	 * Null inputs get defaults: time becomes "--:--", nickname a placeholder, and text an empty
	 * string.
	 */
	public ViewerRow(String str1, String str2, String str3, int rank, boolean isHost) {
		if (str2 == null) str2 = "Temp_Nickname";
		if (str3 == null) str3 = "";

		if (str1 == null) str1 = "--:--";

		this.time = str1;
		this.nickname = str2;
		this.text = str3;
		this.rank = rank;
		this.isHost = isHost;
	}
}
