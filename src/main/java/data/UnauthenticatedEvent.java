package data;

/** Sent on the app bus when the backend no longer accepts the session. */
public class UnauthenticatedEvent {
}
