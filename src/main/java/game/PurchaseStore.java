package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.ActivationCanvas;
import unnamed.Callback;

/** Quan ly trang thai tra phi, luu trong RMS. */
public final class PurchaseStore {

	// noi dung thong bao tren man hinh kich hoat
	private final static String[]
    noticeTextA = {
        "CS Chi\u00ea\u0301n di\u0323ch phi \u01b0ng, "
    },
    noticeTextB = {
        "K\u00ednh g\u1eedi gamer, b\u1ea1n s\u1ebd nh\u1eadn \u0111\u01b0\u1ee3c k\u00edch ho\u1ea1t th\u01b0\u1eddng tr\u1ef1c c\u1ee7a tr\u00f2 ch\u01a1i mi\u00ea\u0303n phi\u0301. "
    };
	// ma phi
	private static final int[]
    feeCodes = {
			4
    };
	// co da tra phi, moi ma phi mot co
	private static final boolean[]
    paidFlags = new boolean[(feeCodes).length];
	// tham chieu toi MIDlet va man hinh game
	private static MIDlet midlet;
	private static MainGameCanvas screen;
	// chi so muc dang mua
	private static int counter;

	private static Callback callback = new PurchaseListener();

	// ---------------------------------------------------------------------------------
	// PUBLIC API
	// ---------------------------------------------------------------------------------

	/** doc trang thai tra phi tu RMS */
	public static void loadPurchaseState(MIDlet m, MainGameCanvas ms) {
		// midlet and screen are kept for startPurchase, so this must run first.
		midlet = m;
		screen = ms;

		RecordStore db = null;
		try {
			// false means a missing store is not created. On any read failure, all flags stay
			// false, which means unpaid.
			db = RecordStore.openRecordStore("DCN_GAME_FEE", false);
		} catch (Exception e) {
		}

		if (db != null) {
			try {
				// Record 1 holds one boolean per fee code, in feeCodes order.
				byte[] data = db.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

				for (int i = 0; i < paidFlags.length; i++) {
					paidFlags[i] = dis.readBoolean();
				}
				dis.close();
				db.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/** mo man hinh kich hoat tra phi */
	public static void startPurchase(int feeCode) {
		// The feeCode argument is ignored; counter is always 0, so the first entry of each table
		// is used.
		counter = 0;
		ActivationCanvas acActivate = new ActivationCanvas(
				midlet,
				screen,
				"460",
				"096",
				"00",
				"000",
				feeCodes[counter],
				noticeTextA[counter],
				noticeTextB[counter],
				"01200000000"
		);
		acActivate.setListener(callback);
		Display.getDisplay(midlet).setCurrent(acActivate);
	}

	/** tra ve true neu chua tra phi */
    public static boolean isUnpaid(int id) {
        // id is ignored; only the first flag decides.
        if(paidFlags[0] != true)
            return true;
        return false;
    }

	// ---------------------------------------------------------------------------------
	// INTERNAL METHODS
	// ---------------------------------------------------------------------------------
	static boolean[] getPaidFlags() {
		return paidFlags;
	}

	static int getCounter() {
		return counter;
	}

	/** luu trang thai tra phi vao RMS */
	static void savePurchaseState() {
		RecordStore db = null;
		try {
			// The first save adds the record, which RMS numbers 1; later saves overwrite record 1.
			db = RecordStore.openRecordStore("DCN_GAME_FEE", true);
		} catch (Exception e) {
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < paidFlags.length; i++) {
				dos.writeBoolean(paidFlags[i]);
			}
		} catch (IOException e) {
		}
		try {
			byte[] data = baos.toByteArray();
			if (db.getNumRecords() == 0) {
				db.addRecord(data, 0, data.length);
			} else {
				db.setRecord(1, data, 0, data.length);
			}
			db.closeRecordStore();
			baos.close();
			dos.close();
		} catch (Exception e) {
			// Any failure while writing is silently dropped, leaving the previous stored state.
			return;
		}
	}
}
