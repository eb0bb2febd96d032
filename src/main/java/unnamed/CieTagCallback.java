package unnamed;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import net.sf.scuba.smartcards.CardService;

import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.MRZInfo;

import it.evmedex.turnigrgpg.CieActivity;

/**
 * Reads the CIE placed on the phone: PACE with the CAN typed in the activity, then the MRZ of DG1,
 * whose names must match the registered user before the new-password dialog opens.
 */
public final class CieTagCallback implements NfcAdapter.ReaderCallback {
    public final CieActivity activity;

    public CieTagCallback(CieActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onTagDiscovered(Tag tag) {
        // One card at a time: a tag seen while a reading is still running is ignored.
        if (activity.busy)
            return;
        activity.busy = true;
        CardService cardService = null;
        try {
            String can = activity.codeInput.getText().toString().trim();
            if (!can.matches("\\d{6}")) {
                showStatus("Inserisci prima il CAN di 6 cifre, poi riappoggia la CIE.");
                return;
            }
            IsoDep isoDep = IsoDep.get(tag);
            showStatus("Lettura della CIE in corso…");
            // PACE and the file reads take longer than the default transceive timeout.
            isoDep.setTimeout(10000);
            cardService = CardService.getInstance(isoDep);
            cardService.open();
            PassportService service = new PassportService(cardService, PassportService.NORMAL_MAX_TRANCEIVE_LENGTH,
                    PassportService.DEFAULT_MAX_BLOCKSIZE, false, false);
            service.open();
            // The card lists its PACE parameters in EF.CardAccess; the first PACEInfo is used.
            CardAccessFile cardAccess = new CardAccessFile(service.getInputStream(PassportService.EF_CARD_ACCESS));
            for (SecurityInfo info : cardAccess.getSecurityInfos()) {
                if (info instanceof PACEInfo) {
                    PACEInfo pace = (PACEInfo) info;
                    service.doPACE(PACEKeySpec.createCANKey(can), pace.getObjectIdentifier(),
                            PACEInfo.toParameterSpec(pace.getParameterId()), null);
                    break;
                }
            }
            service.sendSelectApplet(true);
            MRZInfo mrz = new DG1File(service.getInputStream(PassportService.EF_DG1)).getMRZInfo();
            if (CieActivity.matchesName(activity.user, mrz.getPrimaryIdentifier(), mrz.getSecondaryIdentifier())) {
                activity.runOnUiThread(new UiTask(activity, 3));
            } else {
                showStatus("Il nome sulla CIE non corrisponde all'utente registrato.");
            }
        } catch (Exception e) {
            showStatus("Lettura non riuscita: controlla il CAN e tieni ferma la CIE, poi riprova.");
        } finally {
            if (cardService != null)
                cardService.close();
            activity.busy = false;
        }
    }

    /** Sets the status line on the UI thread, since the callback runs on an NFC binder thread. */
    private void showStatus(final String text) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.statusView.setText(text);
            }
        });
    }
}
