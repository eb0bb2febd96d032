/*
 * Callback that receives a status code with a serializable payload, and a completion signal.
 */
package unnamed;

import java.io.Serializable;

public interface ResultListener {
    void onResult(int status, Serializable payload);
    void onDone();
}
