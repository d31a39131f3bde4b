/*
 * STAND-IN, not part of the game: stands for the mobile operator's billing service, which takes
 * the payment message (an SMS to the given number) that the activation screen sends and answers
 * whether the player has paid. It sends nothing and always answers unpaid; only a test's own call
 * to setPaid may make it answer paid.
 */
package billing;

public final class SmsBilling {

	private static boolean paid;

	/** Gui tin nhan tra phi toi so may; tra ve true neu nha mang bao da tra phi. */
	public static boolean send(String number, String content) {
		return paid;
	}

	/** Chi danh cho test: dat cau tra loi cua nha mang. */
	public static void setPaid(boolean p) {
		paid = p;
	}
}
