package shutdown;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Calls shutDown() on each listener once when the operator stops the process
 * (SIGTERM or SIGINT, through a JVM shutdown hook).
 */
public class ShutDownService extends Thread {
	static Logger logger = Logger.getLogger(ShutDownService.class.getName());
	private static ShutDownService shutDownService;
	private ArrayList<ShutDownListener> listenerList = new ArrayList<ShutDownListener>();
	private boolean shutDownStarted;

	public static ShutDownService getInstance() {
		if (shutDownService == null) {
			createInstance();
		}
		return shutDownService;
	}

	private static synchronized void createInstance() {
		if (shutDownService == null) {
			shutDownService = new ShutDownService();
			Runtime.getRuntime().addShutdownHook(shutDownService);
		}
	}

	private ShutDownService() {
		super("ShutDownService");
	}

	public synchronized void addShutDownListener(ShutDownListener listener) {
		listenerList.add(listener);
	}

	public void run() {
		ArrayList<ShutDownListener> listeners;
		synchronized (this) {
			if (shutDownStarted) {
				return;
			}
			shutDownStarted = true;
			listeners = new ArrayList<ShutDownListener>(listenerList);
		}
		// a listener may call System.exit itself, which waits for this hook: so each one runs
		// in a thread of its own, and the hook goes on once it has ended or reached System.exit
		for (ShutDownListener listener : listeners) {
			Thread t = new Thread(listener::shutDown, "ShutDown:" + listener.getClass().getSimpleName());
			t.setDaemon(true);
			t.start();
			try {
				while (t.isAlive() && !isExiting(t)) {
					t.join(100);
				}
			} catch (InterruptedException e) {
				logger.debug("Interrupted while shutting down", e);
			}
		}
	}

	private static boolean isExiting(Thread t) {
		for (StackTraceElement element : t.getStackTrace()) {
			if ("java.lang.Shutdown".equals(element.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
