// SKELETON
package R;
public enum LiveState { IDLE, CONNECTING, LISTENING, MUTED, SPEAKING }
