/*
 * Saves Properties through a Store on one non-daemon worker thread. enqueue is fire-and-forget and
 * drops any queued coalescible request for the same path; storeBlocking waits on a latch and
 * rethrows that request's failure. The queue, flags and per-path maps are guarded by lock. The
 * worker removes requests in FIFO order, marks writing, stores outside the lock, and records
 * either a durable revision or a failure per path. It then clears writing and calls notifyAll,
 * which flushBlocking and close rely on.
 */
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * Writes copied property snapshots on a dedicated worker thread.
 */
final class QueuedSaveWriter implements AutoCloseable {
	interface Store {
		void store(Path path, Properties properties, String comment) throws IOException;
	}

	/**
	 * Called only for failures of enqueued requests; blocking callers get the exception thrown
	 * instead.
	 */
	interface FailureHandler {
		void failed(IOException exception);
	}

	private static final class Request {
		final Path path;
		final Properties properties;
		final String comment;
		final boolean coalescible;
		final CountDownLatch completion;
		/**
		 * Set by the worker and read by the storeBlocking caller after the latch is released.
		 */
		volatile IOException failure;
		long revision;

		Request(Path path, Properties properties, String comment, boolean coalescible, CountDownLatch completion) {
			this.path = path;
			// The copy stops later caller changes from reaching the queued write. putAll copies
			// the table entries, and the loop also flattens default values, since
			// stringPropertyNames includes defaults.
			this.properties = new Properties();
			this.properties.putAll(properties);
			for (String name : properties.stringPropertyNames()) {
				this.properties.setProperty(name, properties.getProperty(name));
			}
			this.comment = comment;
			this.coalescible = coalescible;
			this.completion = completion;
		}
	}

	private final Store store;
	private final FailureHandler failureHandler;
	private final Thread worker;
	private final ArrayDeque<Request> requests = new ArrayDeque<>();
	/**
	 * Holds the latest failure per path. An entry is removed when a later write to that path
	 * succeeds.
	 */
	private final Map<Path, IOException> unresolvedFailures = new LinkedHashMap<>();
	private final Map<Path, Long> durableRevisions = new LinkedHashMap<>();
	private final Object lock = new Object();
	private long nextRevision;
	private boolean writing;
	private boolean closed;

	QueuedSaveWriter(Store store, FailureHandler failureHandler) {
		this.store = store;
		this.failureHandler = failureHandler;
		worker = new Thread(this::run, "save-writer");
		// Non-daemon, so the thread keeps the JVM running until close lets it exit.
		worker.setDaemon(false);
		worker.start();
	}

	void enqueue(Path path, Properties properties, String comment) {
		if (path == null || properties == null) {
			return;
		}
		Request request = new Request(normalize(path), properties, comment, true, null);
		synchronized (lock) {
			if (closed) {
				throw new IllegalStateException("Save writer is closed");
			}
			// Only coalescible requests are dropped, so blocking callers are never stranded. Two
			// enqueues for one path leave one request carrying revision 2, and revision 1 is never
			// recorded.
			requests.removeIf(existing -> existing.coalescible && existing.path.equals(request.path));
			request.revision = ++nextRevision;
			requests.addLast(request);
			lock.notifyAll();
		}
	}

	void storeBlocking(Path path, Properties properties, String comment) throws IOException {
		if (path == null || properties == null) {
			return;
		}
		CountDownLatch completed = new CountDownLatch(1);
		Request request = new Request(normalize(path), properties, comment, false, completed);
		synchronized (lock) {
			if (closed) {
				throw new IOException("Save writer is closed");
			}
			request.revision = ++nextRevision;
			requests.addLast(request);
			lock.notifyAll();
		}
		// Waits outside the lock so the worker can take the request. It also waits behind any
		// earlier queued requests.
		await(completed);
		if (request.failure != null) {
			throw request.failure;
		}
	}

	void flushBlocking() throws IOException {
		synchronized (lock) {
			// Returns only when the queue is empty and no write is in progress, which depends on
			// the worker's notifyAll after every request.
			while (writing || !requests.isEmpty()) {
				try {
					lock.wait();
				} catch (InterruptedException exception) {
					Thread.currentThread().interrupt();
					throw new IOException("Interrupted while flushing queued saves", exception);
				}
			}
			// Includes paths whose blocking saves already threw, because the worker records every
			// failure here.
			if (!unresolvedFailures.isEmpty()) {
				IOException failure = new IOException("Queued saves are not durable: " + unresolvedFailures.keySet());
				unresolvedFailures.values().forEach(failure::addSuppressed);
				throw failure;
			}
		}
	}

	/**
	 * Returns 0 when the path has never been written successfully. Normalizing makes different
	 * spellings of a path match.
	 */
	long durableRevision(Path path) {
		synchronized (lock) {
			return durableRevisions.getOrDefault(normalize(path), 0L);
		}
	}

	boolean saving() {
		synchronized (lock) {
			return writing || !requests.isEmpty();
		}
	}

	boolean failed() {
		synchronized (lock) {
			return !unresolvedFailures.isEmpty();
		}
	}

	@Override
	public void close() throws IOException {
		synchronized (lock) {
			// After this, enqueue throws IllegalStateException and storeBlocking throws
			// IOException. Requests already queued are still written, because the worker exits
			// only once the queue is empty.
			closed = true;
			lock.notifyAll();
		}
		try {
			worker.join();
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while closing save writer", exception);
		}
		// By now the worker has exited, so this only reports failures that remain unresolved.
		flushBlocking();
	}

	private void run() {
		while (true) {
			Request request;
			synchronized (lock) {
				while (requests.isEmpty() && !closed) {
					try {
						lock.wait();
					} catch (InterruptedException exception) {
						Thread.currentThread().interrupt();
						return;
					}
				}
				if (requests.isEmpty() && closed) {
					return;
				}
				request = requests.removeFirst();
				// Set under the same lock as the removal, so saving() and flushBlocking never see
				// an empty queue without the writing flag.
				writing = true;
			}
			try {
				store.store(request.path, request.properties, request.comment);
			} catch (IOException exception) {
				request.failure = exception;
			} catch (RuntimeException | Error exception) {
				request.failure = new IOException("Save store failed", exception);
			} finally {
				synchronized (lock) {
					if (request.failure == null) {
						durableRevisions.put(request.path, request.revision);
						unresolvedFailures.remove(request.path);
					} else {
						unresolvedFailures.put(request.path, request.failure);
					}
				}
				// Exceptions thrown by the handler are attached as suppressed to the failure
				// rather than escaping the worker.
				if (request.failure != null && request.completion == null && failureHandler != null) {
					try {
						failureHandler.failed(request.failure);
					} catch (RuntimeException | Error exception) {
						request.failure.addSuppressed(exception);
					}
				}
				// Released after the map updates, so a returning storeBlocking caller already sees
				// its durableRevision.
				if (request.completion != null) {
					request.completion.countDown();
				}
				synchronized (lock) {
					writing = false;
					lock.notifyAll();
				}
			}
		}
	}

	private void await(CountDownLatch completed) throws IOException {
		try {
			completed.await();
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while saving", exception);
		}
	}

	/**
	 * This absolute, normalized form is the key for both maps and for coalescing.
	 */
	private Path normalize(Path path) {
		return path.toAbsolutePath().normalize();
	}
}
