package syncrequests;

/**
 * A request to synchronise data, handed to a {@link app.state.RequestFilter}.
 */
public interface SyncRequest {
}
