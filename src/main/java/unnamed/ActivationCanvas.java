package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import billing.SmsBilling;
import game.GameUtils;

/**
 * Man hinh kich hoat tra phi: hien thong bao; dong y (phim mem trai / phim 5) thi gui tin nhan tra
 * phi toi so may va hoi nha mang, tro ve (phim mem phai) thi thoi. Ket qua bao cho listener, roi
 * hien lai man hinh game.
 */
public final class ActivationCanvas extends Canvas {
	private MIDlet midlet;
	private Canvas gameScreen;
	// khoa cua ban ghi dang ky
	private String prefix;
	private String productCode;
	private String channel;
	private String extra;
	private int feeCode;
	// so may nhan tin nhan tra phi
	private String number;
	private String[] noticeLines;
	private Subscription sub;
	private Callback listener;

	public ActivationCanvas(MIDlet midlet, Canvas gameScreen, String prefix, String productCode, String channel,
			String extra, int feeCode, String noticeA, String noticeB, String number) {
		setFullScreenMode(true);
		this.midlet = midlet;
		this.gameScreen = gameScreen;
		this.prefix = prefix;
		this.productCode = productCode;
		this.channel = channel;
		this.extra = extra;
		this.feeCode = feeCode;
		this.number = number;
		// The wrap width of 220, with text drawn from x 10, leaves 10 pixels on each side of the
		// 240-pixel screen.
		this.noticeLines = GameUtils.wrapText(noticeA + noticeB, Screen.defaultFont, 220);
		// nhung gi da gui lan truoc
		this.sub = RecordStorage.loadData(prefix, productCode, channel, extra, feeCode);
		// Without a stored record a fresh Subscription is used, so a key press always has a record
		// to update.
		if (this.sub == null) {
			this.sub = new Subscription();
		}
	}

	public final void setListener(Callback listener) {
		this.listener = listener;
	}

	protected final void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		for (int i = 0; i < noticeLines.length; i++) {
			GameUtils.drawOutlinedString(g, noticeLines[i], 10, 110 + Screen.lineHeight * i,
					Graphics.TOP | Graphics.LEFT, 0xffffff, 0);
		}
		g.setColor(0xffffff);
		g.drawString(Screen.softKeyLabels[0], 5, 315, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(Screen.softKeyLabels[1], 235, 315, Graphics.RIGHT | Graphics.BOTTOM);
	}

	protected final void keyPressed(int keyCode) {
		int key = Input.mapKey(keyCode);
		// The accept test comes first, so a key that matches both masks counts as accept.
		if ((key & 20480) != 0) {
			// gui tin nhan tra phi va ghi lai lan gui nay
			String content = prefix + productCode + channel + extra + feeCode;
			// The fee code is appended in decimal, so a fee code of 5 ends the text with "5".
			boolean paid = SmsBilling.send(number, content);
			// The attempt is counted and saved whether or not the send succeeded. It is saved
			// under the same key the constructor loaded, so the next screen for this key sees it.
			sub.setRetryCount(sub.getRetryCount() + 1);
			sub.setNumber(number);
			sub.setContent(content);
			sub.setItemFee(feeCode);
			sub.setActive(paid);
			sub.setTimestamp(System.currentTimeMillis());
			RecordStorage.saveData(sub, prefix, productCode, channel, extra, feeCode);
			finish(paid);
		} else if ((key & 8192) != 0) {
			finish(false);
		}
	}

	private void finish(boolean paid) {
		// doi canh truoc khi hien lai man hinh game, de canh 31 khong mo lai man hinh nay
		listener.onResult(paid);
		Display.getDisplay(midlet).setCurrent(gameScreen);
	}
}
