/*
 * Holds one row's time, nickname, text, colour and host flag. The constructor replaces a null
 * time, nickname or text with fixed placeholders, so a newly built row has no null strings.
 */
package app.live.model;

public class ViewerRow {
	public String time;
	public String nickname;
	public String text;
	public int textColor;
	public boolean isHost;

	public ViewerRow(String time, String nickname, String text, int textColor, boolean isHost) {
		if (nickname == null) nickname = "Temp_Nickname";
		if (text == null) text = "";

		if (time == null) time = "--:--";

		this.time = time;
		this.nickname = nickname;
		this.text = text;
		this.textColor = textColor;
		this.isHost = isHost;
	}
}
