/*
 * Runs one of two background jobs for the JavaScript bridge and reports the result by calling a
 * named JS function through the activity's runJs. With id 0 it downloads the text at a URL. With
 * any other id it decodes a Base64 PDF, renders up to five pages to PNG data URIs and returns them
 * as a JSON array. Both jobs swallow failures and still call back, with null or an empty array.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import it.evmedex.turnigrgpg.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContentTask implements Runnable {
    public final int id;
    public final JsBridge jsBridge;
    /**
     * Holds the URL when id is 0, or the Base64-encoded PDF for any other id.
     */
    public final String data;
    /**
     * Name of the JS function invoked with the result; it is pasted into the script text as is.
     */
    public final String callback;

    public ContentTask(JsBridge bridge, String data, String callback, int id) {
        this.id = id;
        this.jsBridge = bridge;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (id) {
            case 0: {
                JsBridge bridge = jsBridge;
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(data).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) ExampleApp");
                    // Only status 200 yields a body; any other status, or any exception, leaves
                    // body null.
                    if (connection.getResponseCode() == 200) {
                        try (InputStream inputStream = connection.getInputStream()) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            int read;
                            // Stop reading once roughly 2 MB have been collected
                            while ((read = inputStream.read(buffer)) > 0 && stream.size() < 2000000) {
                                // The size check runs before each write, so the last chunk can
                                // overshoot: at 1,999,999 bytes a full 8,192-byte read still goes
                                // in, for up to 2,008,191.
                                stream.write(buffer, 0, read);
                            }
                            body = stream.toString("UTF-8");
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                }
                // The body goes through JSONObject.quote so it becomes a valid JS string literal.
                // For example, callback cb with body hi runs cb("hi"), and a failure runs
                // cb(null).
                bridge.activity.runJs(callback + "(" + (body == null ? "null" : JSONObject.quote(body)) + ")");
                break;
            }
            default: {
                MainActivity activity = jsBridge.activity;
                JSONArray pdfToPngsJSON = new JSONArray();
                try {
                    // The PDF is written to cache/share/anteprima.pdf because PdfRenderer needs a
                    // seekable file descriptor, not a byte array.
                    File cacheDir = new File(activity.getCacheDir(), "share");
                    cacheDir.mkdirs();
                    File file = new File(cacheDir, "anteprima.pdf");
                    FileOutputStream outputStream = new FileOutputStream(file);
                    try {
                        byte[] decodedBytes = Base64.decode(data, Base64.DEFAULT);
                        outputStream.write(decodedBytes);
                    } catch (Throwable th) {
                        try {
                            outputStream.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                    outputStream.close();
                    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    try {
                        PdfRenderer renderer = new PdfRenderer(descriptor);
                        try {
                            long targetWidth = 2000;
                            int pageCount = Math.min(renderer.getPageCount(), 5);
                            for (int i = 0; i < pageCount; i++) {
                                PdfRenderer.Page page = renderer.openPage(i);
                                try {
                                    // Width is fixed at 2000 px and height keeps the page's aspect
                                    // ratio, computed in long arithmetic; a 600x800 page gives
                                    // 2000*800/600 = 2666. The two Math.max(1, ...) guards avoid
                                    // division by zero and a zero-height bitmap, which
                                    // createBitmap rejects.
                                    Bitmap bitmap = Bitmap.createBitmap(2000, Math.max(1, (int) (targetWidth * page.getHeight() / Math.max(1, page.getWidth()))), Bitmap.Config.ARGB_8888);
                                    // -1 is 0xFFFFFFFF, opaque white, so transparent page areas
                                    // come out white rather than clear in the PNG.
                                    bitmap.eraseColor(-1);
                                    int renderModeForDisplay = PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY;
                                    page.render(bitmap, null, null, renderModeForDisplay);
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    Bitmap.CompressFormat formatPng = Bitmap.CompressFormat.PNG;
                                    // PNG is lossless, so the quality value 100 is ignored. The
                                    // bitmap is recycled right after to free its pixels before the
                                    // next page.
                                    bitmap.compress(formatPng, 100, stream);
                                    bitmap.recycle();
                                    String base64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                                    pdfToPngsJSON.put("data:image/png;base64," + base64);
                                } catch (Throwable page_Throwable) {
                                    try {
                                        page.close();
                                    } catch (Throwable bitmap_Throwable) {
                                        page_Throwable.addSuppressed(bitmap_Throwable);
                                    }
                                    throw page_Throwable;
                                }
                                page.close();
                            }
                        } catch (Throwable desc_Throwable) {
                            try {
                                renderer.close();
                            } catch (Throwable renderer_Throwable) {
                                desc_Throwable.addSuppressed(renderer_Throwable);
                            }
                            throw desc_Throwable;
                        }
                        renderer.close();
                    } catch (Throwable throwable) {
                        if (descriptor != null) {
                            try {
                                descriptor.close();
                            } catch (Throwable outputStream_Throwable) {
                                throwable.addSuppressed(outputStream_Throwable);
                            }
                        }
                        throw throwable;
                    }
                    if (descriptor != null) {
                        descriptor.close();
                    }
                    // Reached only when every page rendered; the temporary PDF is removed
                    // afterwards.
                    file.delete();
                } catch (Throwable cacheDir_Throwable) {
                    // Any failure discards pages already converted, so JS receives either all
                    // rendered pages or an empty array.
                    pdfToPngsJSON = new JSONArray();
                }
                activity.runJs(callback + "(" + pdfToPngsJSON.toString() + ")");
                break;
            }
        }
    }
}
