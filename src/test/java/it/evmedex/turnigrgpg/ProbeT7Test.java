package it.evmedex.turnigrgpg;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.window.OnBackInvokedCallback;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.UpdateChecker;

/** Temporary probe (t7); removed before the end. */
@RunWith(RobolectricTestRunner.class)
public class ProbeT7Test {
    @Test
    public void probe() throws Exception {
        UpdateChecker.checkState = 2;
        PackageInfo pi = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageArchiveInfo(new File("target/turnigrgpg-resources.ap_").getAbsolutePath(), 0);
        System.out.println("PROBE archive: " + (pi == null ? null : pi.packageName));
        String pdf = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";
        File f = File.createTempFile("probe", ".pdf");
        Files.writeString(f.toPath(), pdf);
        try {
            PdfRenderer r = new PdfRenderer(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY));
            System.out.println("PROBE pdf pages: " + r.getPageCount());
            PdfRenderer.Page p = r.openPage(0);
            System.out.println("PROBE pdf page: " + p.getWidth() + "x" + p.getHeight());
        } catch (Throwable t) {
            System.out.println("PROBE pdf fails: " + t); t.printStackTrace(System.out);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Object d = main.getOnBackInvokedDispatcher();
        System.out.println("PROBE dispatcher: " + d.getClass());
        try {
            android.window.WindowOnBackInvokedDispatcher w = main.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
            OnBackInvokedCallback cb = w.getTopCallback();
            System.out.println("PROBE top: " + cb);
        } catch (Throwable t) {
            System.out.println("PROBE back fails: " + t);
        }
        System.out.println("PROBE canInstall: " + main.getPackageManager().canRequestPackageInstalls());
        System.out.println("PROBE net: " + UpdateChecker.isNetworkAvailable(main));
        System.out.println("PROBE perm: " + main.buildPermissionsJson());
    }
}
