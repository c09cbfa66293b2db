/*
 * The states of the live voice session that the floating service shows on its controls and bubble.
 */
package R;

public enum LiveState { IDLE, CONNECTING, LISTENING, MUTED, SPEAKING }
