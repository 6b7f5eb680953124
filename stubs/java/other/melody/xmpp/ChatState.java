package other.melody.xmpp;

// play: the peer is recording a voice note.
public enum ChatState {
    active, composing, paused, inactive, gone, play
}
