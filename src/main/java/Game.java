/*
 * Builds the game on the first startApp only, as the platform may call it again after a pause:
 * tables, controller, screen and canvas, then the loop thread, which ends once destroyApp clears
 * loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts.
public final class Game extends MIDlet {

	Screen screen;
	ByteUtil controller;
	Thread loop;

	protected void startApp() {
		if (controller == null) {
			Assets.load();
			controller = new ByteUtil(this);
			screen = new Screen(controller);
			Display.getDisplay(this).setCurrent(screen.getCanvas());
			loop = new Thread(controller);
			loop.start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		loop = null;
	}
}
