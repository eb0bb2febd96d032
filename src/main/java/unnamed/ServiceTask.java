/*
 * Runnable with two uses, chosen by which constructor built it: passing a result code and
 * serializable data to an asset loader's listener, or starting a bodycam recording on a service.
 */
package unnamed;

import it.evmedex.turnigrgpg.BodycamService;

import java.io.Serializable;

public final class ServiceTask implements Runnable {
    public final int kind;     // 0 startRecording, 1 callback.onResult
    public final Object target;
    public final int code;
    public final Object payload;

    public ServiceTask(AssetFileLoader cb, int code, Serializable data) {
        this.kind = 1; this.target = cb; this.code = code; this.payload = data;
    }
    /**
     * The side string travels in payload and the degrees in code.
     */
    public ServiceTask(BodycamService service, String side, int deg) {
        this.kind = 0; this.target = service; this.payload = side; this.code = deg;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 1:
                ResultListener listener = ((AssetFileLoader) target).callback;
                Serializable data = (Serializable) payload;
                listener.onResult(code, data);
                return;
            default:
                BodycamService service = (BodycamService) target;
                // Only the exact string "front" selects the front camera; null or any other side
                // gives false.
                service.startRecording("front".equals(payload), code);
        }
    }
}
