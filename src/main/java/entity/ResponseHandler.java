package entity;

/**
 * Handler of a raw response body; NetworkRequest takes one but reads the body itself.
 */
public interface ResponseHandler {
}
