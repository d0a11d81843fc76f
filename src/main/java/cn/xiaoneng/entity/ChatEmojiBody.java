package cn.xiaoneng.entity;

/**
 * One key of the emoji panel: its drawable and its text code (empty for the delete key).
 */
public class ChatEmojiBody {

	private int id;
	private String character;

	public ChatEmojiBody(int id, String character) {
		this.id = id;
		this.character = character;
	}

	public int getId() {
		return id;
	}

	public String getCharacter() {
		return character;
	}
}
