/*
 * Drives one serial scale from static state. start builds a ScaleWizProtocol and launches two
 * background threads: one polls getWeight for incoming frames, and the other sends weight requests
 * at the scale's request interval. Both threads idle until a listener is set. Each result is
 * stored in recentScaleData and posted to the main looper, where weightReceivedRunnable hands it
 * to the current listener. The expected order of calls is start, then setListener, then
 * removeListener or stop.
 */
package norlavio.scale;

import android.os.Handler;
import android.os.Looper;

public class ScaleManager {
	public static final String tag = "ScaleManger";

	private static Scale scale;
	private static WeightReaderThread weightReader;
	private static WeightRequestThread weightRequester;
	private static volatile ScaleListener listener;
	/**
	 * Both worker threads write this field. The runnable reads whatever is newest when it runs, so
	 * two quick posts can both deliver the later value.
	 */
	private static volatile ScaleData recentScaleData;

	private static Runnable weightReceivedRunnable = new Runnable() {
		@Override
		public final void run() {
			if (listener != null) {
				listener.onWeightReceived(recentScaleData);
			}
		}
	};
	/**
	 * The handler is bound to the main looper, so listener callbacks run on the UI thread and not
	 * on the worker threads.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	private ScaleManager() {
	}
	
	public static void start(){
		start("/dev/ttyS3");
	}

	/**
	 * Each part is created only while it is null, so repeated calls reuse the open scale and the
	 * running threads. With the default path, the scale opens with "/dev/ttyS3,9600,2048".
	 */
	public static void start(String path) {
		if (scale == null) {
			scale = new ScaleWizProtocol(path, 9600, 2048);
		}

		if (weightReader == null) {
			weightReader = new WeightReaderThread();
			weightReader.start();
		}

		if (weightRequester == null) {
			weightRequester = new WeightRequestThread();
			weightRequester.start();
		}
	}

	/**
	 * removeListener joins both threads before close runs, so no worker is still calling into the
	 * scale while it shuts down.
	 */
	public static void stop() {
		removeListener();

		if (scale != null) {
			scale.close();
			scale = null;
		}
	}

	public static void zero() {
		if (scale != null) {
			scale.sendZeroRequest();
		}
	}

	/**
	 * The interrupts cut the threads' idle sleeps short, so polling starts without waiting for
	 * them.
	 */
	public static void setListener(ScaleListener l) {
		listener = l;
		if (weightReader != null) {
			weightReader.interrupt();
		}
		
		if(weightRequester != null)
		{
			weightRequester.interrupt();
		}
	}

	/**
	 * The listener must be cleared before the request thread is halted, because that thread's
	 * inner loop only exits once listener is null. stopRead is called first so that a getWeight
	 * loop already running ends before join waits on the reader.
	 */
	public static void removeListener() {
		listener = null;
		if (weightReader != null) {
			if (scale != null) {
				scale.stopRead();
			}
			weightReader.halt();
			weightReader = null;
		}
		
		if(weightRequester != null)
		{
			weightRequester.halt();
			weightRequester = null;
		}
	}

	private static final class WeightReaderThread extends Thread {
		private volatile boolean bRunning;

		private WeightReaderThread() {
			bRunning = false;
		}

		@Override
		public final void run() {
			while (bRunning) {
				while (listener != null && bRunning) {
					if (scale == null || !bRunning) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
						continue;
					}

					// getWeight makes at most 9 read attempts. Null means no complete frame, so
					// back off 60 ms; only a frame replaces the published value.
					ScaleData data = scale.getWeight();
					if (data == null) {
						try {
							Thread.sleep(60);
						} catch (InterruptedException e) {
						}
					} else {
						recentScaleData = data;
						mHandler.post(weightReceivedRunnable);
					}
				}

				// With no listener set, the thread rechecks every 100 ms.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}

		@Override
		public final synchronized void start() {
			bRunning = true;
			if (!super.isAlive()) {
				super.start();
			}
		}

		public final synchronized void halt() {
			bRunning = false;
			try {
				join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static final class WeightRequestThread extends Thread {
		private volatile boolean bRunning;

		private WeightRequestThread() {
			bRunning = false;
		}

		@Override
		public final void run() {
			int scaleRequestInterval;
			ScaleData data;
			while (bRunning) {
				while (listener != null) {
					if (scale == null) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
						}
						continue;
					}

					data = scale.sendWeightRequest();
					if (data != null) {
						recentScaleData = data;
						mHandler.post(weightReceivedRunnable);
					}

					// Scale-specific interval between sending requests.
					scaleRequestInterval = scale.getRequestInterval();
					try {
						Thread.sleep(scaleRequestInterval);
					} catch (InterruptedException e) {
					}
				}

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}

		@Override
		public final synchronized void start() {
			bRunning = true;
			if (!super.isAlive()) {
				super.start();
			}
		}

		public final synchronized void halt() {
			bRunning = false;
			try {
				join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
