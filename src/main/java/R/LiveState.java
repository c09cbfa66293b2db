// SKELETON
package R;
public enum LiveState { IDLE, LISTENING, MUTED }
