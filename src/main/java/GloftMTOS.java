/*
 * Entry point: the first startApp builds the single GameCanvas, pauseApp forwards to it, and
 * destroyApp can ask the platform to open url before exiting.
 */
import javax.microedition.midlet.MIDlet;

public class GloftMTOS extends MIDlet {
    public static long serial = -44739962589500707L;
    public static GameCanvas game;
    public static boolean openUrlOnDestroy = false;
    public static String url = "";

    public GloftMTOS() {
        GloftMTOS.serial++;
    }

    protected void pauseApp() {
        System.out.println("pauseApp Begin");
        GameCanvas.pauseGame();
        System.out.println("pauseApp End");
    }

    protected void startApp() {
        // Later resumes reuse the same canvas instead of rebuilding it.
        if (GloftMTOS.game == null) {
            GloftMTOS.game = new GameCanvas(this);
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (true == GloftMTOS.openUrlOnDestroy) {
            try {
                this.platformRequest(url);
            } catch (Exception e) {
            }
        }

        this.notifyDestroyed();
    }
}
