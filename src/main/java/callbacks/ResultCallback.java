/*
 * Receives a result produced on another thread once it has been posted back.
 */
package callbacks;

public interface ResultCallback {
    Object convert(Object result);
}
