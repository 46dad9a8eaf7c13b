package requests;

/**
 * Describes a pending request, as judged by a {@link app.state.RequestFilter}.
 */
public interface RequestInfo {
}
