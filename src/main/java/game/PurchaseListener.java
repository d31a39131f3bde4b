/*
 * Handles the activation result. When paid, it sets the flag at PurchaseStore's current counter,
 * saves the flags and switches to scene 4. Otherwise it switches to scene 2.
 */
package game;

import unnamed.Callback;

final class PurchaseListener implements Callback {

    public final void onResult(boolean paid) {
        if (paid) {
            PurchaseStore.getPaidFlags()[PurchaseStore.getCounter()] = true;
            PurchaseStore.savePurchaseState();
            MainGameCanvas.switchScene(4);
        } else {
            // trang thai khong tra phi
            MainGameCanvas.switchScene(2);
        }
    }
}
