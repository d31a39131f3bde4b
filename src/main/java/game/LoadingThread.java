/*
 * Background loader that calls MainGameCanvas.loadStep repeatedly until the load stage reaches
 * 100. On an exception it prints the stack trace and ends.
 */
package game;

final class LoadingThread extends Thread {

    public final void run() {
        try {
            while (MainGameCanvas.getLoadStage() < 100) {
                MainGameCanvas.loadStep();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
