package me.ixvera.chatbase.event;

/**
 * Playback state of a voice file: state 1 playing, 2 stopped.
 */
public class AudioEvent {
	public String url;
	public int state;

	public AudioEvent(String url, int state) {
		this.url = url;
		this.state = state;
	}
}
