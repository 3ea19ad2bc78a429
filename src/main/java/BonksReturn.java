import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp creates the one canvas and starts its loop, which makes itself current.
 * BonkCanvas.midlet holds the running instance for the static helpers.
 */
public class BonksReturn extends MIDlet {

    /**
     * Created on the first startApp. Later calls only start the thread again, which does nothing.
     */
    private BonkCanvas canvas = null;

    /**
     * Set by the first quit, so that a later one does not end the phone's next MIDlet.
     */
    private boolean destroyed = false;

    protected void startApp() {
        if (this.canvas == null) {
            this.canvas = new BonkCanvas(this);
        }

        this.canvas.startThread();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Asks the phone to open the URL. A phone that cannot is ignored.
     */
    public static void openUrl(String url) {
        try {
            BonkCanvas.midlet.platformRequest(url);
        } catch (Exception ignored) {
        }
    }

    /**
     * Ends the MIDlet, once; later calls do nothing.
     */
    public static void quit() {
        if (!BonkCanvas.midlet.destroyed) {
            BonkCanvas.midlet.destroyed = true;
            BonkCanvas.midlet.destroyApp(true);
            BonkCanvas.midlet.notifyDestroyed();
        }
    }
}
