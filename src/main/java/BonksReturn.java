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
     * Ends the MIDlet.
     */
    public static void quit() {
        BonkCanvas.midlet.destroyApp(true);
        BonkCanvas.midlet.notifyDestroyed();
    }
}
