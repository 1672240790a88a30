package com.syvalio.tls.session;

import com.syvalio.canip.listener.TlsSessionException;
import com.syvalio.canip.session.AsyncSender;
import com.syvalio.canip.session.Sender;
import com.syvalio.roomunitapplication.widget.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Deque;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Wraps one SSLEngine. receive() queues encrypted buffers and send() queues plain ones, and
 * dispatcher tasks process them. Exceptions from write tasks are cached and thrown by the next
 * public call.
 */
public class TlsSession {

	/**
	 * SSL engine that decodes/generates packages to be transmitted over. The TLS
	 * connection.
	 */
	private volatile SSLEngine engine;

	/**
	 * Drives the switch in doHandshake. flushOutbound sets it to FINISHED when a handshake wrap
	 * yields no bytes.
	 */
	private volatile SSLEngineResult.HandshakeStatus handshakeStatus;

	/**
	 * Application data buffer, the output of the engine.
	 */
	private volatile ByteBuffer appBuffer;

	/**
	 * Whenever we receive data it should be put in the inpacket buffer.
	 */
	private volatile ByteBuffer inPacket;
	/**
	 * Encrypted data to be sent is put in the outpacket buffer
	 */
	private volatile ByteBuffer outPacket;
	/**
	 * The last wrap/unwrap returns a result, which should be used so there's
	 * state information..
	 **/
	private volatile SSLEngineResult lastResult;

	/* queue of input packet buffers available for processing. */
	private final Queue incoming = new ConcurrentLinkedQueue<>();

	/*
	 * Queue of pending send data.
	 */
	private final Deque pendingWrites = new ConcurrentLinkedDeque<>();

	/* locks that allows us to have multiple read/write threads */
	private final Lock readLock = new ReentrantLock();
	private final Lock writeLock = new ReentrantLock();

	/* state information */
	private AtomicBoolean peerClosed = new AtomicBoolean(false);
	/**
	 * True from initEngine until onHandshakeDone. While it is set, read and write tasks re-enqueue
	 * themselves instead of working, and send() only queues.
	 */
	private AtomicBoolean handshaking = new AtomicBoolean(false);
	private AtomicBoolean closing = new AtomicBoolean(false);

	/** The time the engine was initialised */
	private AtomicLong lastActivity = new AtomicLong(0L);

	/** true when there is an active read or write task scheduled, false otherwise */

	private AtomicBoolean readScheduled = new AtomicBoolean(false);
	/**
	 * Together with readScheduled, this keeps at most one task of each kind queued. Both are set
	 * under the matching lock.
	 */
	private AtomicBoolean writeScheduled = new AtomicBoolean(false);

	/**
	 * This is a cached exception, so that we can throw whenever there is interaction
	 * with the session. If there is then exception in the path the exception should
	 * be cached, and the session closed. Null if there is no exception else the
	 * last exception
	 */
	volatile Exception cachedException = null;

	/**
	 * The SSL context used to create the engine
	 */
	private volatile SSLContext sslContext;

	private final String[] cipherSuites;
	private final String[] protocols;

	/**
	 * Session id, unique for each session.
	 */
	final UUID sessionId;

	/** Either a client or server side connection */
	private final boolean clientMode;

	/** A class that enqueues reads and writes threads for processing */
	final TaskDispatcher dispatcher;

	/** Sends the encrypted TLS payload */
	final AsyncSender transport;

	/** Receives the decrypted application data */
	private final Sender sessionManager;

	/**
	 * The handshake begins here, so a session is handshaking as soon as it exists.
	 */
	public TlsSession(SSLContext sslContext, String[] cipherSuites, String[] protocols, UUID sessionId,
			boolean clientMode, TaskDispatcher dispatcher, AsyncSender transport, Sender sessionManager)
			throws SSLException {
		this.sslContext = sslContext;
		this.cipherSuites = cipherSuites;
		this.protocols = protocols;
		this.sessionId = sessionId;
		this.clientMode = clientMode;
		this.dispatcher = dispatcher;
		this.transport = transport;
		this.sessionManager = sessionManager;

		initEngine();
	}

	/**
	 * Caches an exception; on the next interaction with the session that
	 * exception is thrown.
	 * 
	 * @param exception the exception to cache
	 */
	void cacheException(Exception exception) {
		Logger.info("Cache exception and throw when there is interaction again with: " + this + ", exception: "
				+ exception.getMessage());
		cachedException = exception;
	}

	/**
	 * While handshaking, data is not consumed and the caller's hasRemaining loop keeps driving
	 * doHandshake. Otherwise one record is wrapped per call, and an empty wrap result throws
	 * IOException.
	 */
	private void wrapData(ByteBuffer data) throws TlsSessionException, IOException {
		if (handshaking.get()) {
			doHandshake();
		} else {
			((Buffer) outPacket).clear();
			engine.wrap(data, outPacket);
			((Buffer) outPacket).flip();
			flushOutboundStrict();
		}
	}

	private void initEngine() throws SSLException {
		engine = sslContext.createSSLEngine(sessionId.toString(), 4711);
		engine.setUseClientMode(clientMode);
		engine.setEnabledCipherSuites(cipherSuites);
		engine.setEnabledProtocols(protocols);
		// In client mode the engine ignores this setting.
		engine.setNeedClientAuth(true);

		SSLSession session = engine.getSession();
		// Sized from the session so that one full TLS record and its plaintext always fit.
		inPacket = ByteBuffer.allocate(session.getPacketBufferSize());
		appBuffer = ByteBuffer.allocate(session.getApplicationBufferSize());
		outPacket = ByteBuffer.allocate(session.getPacketBufferSize());

		lastActivity.set(System.currentTimeMillis());
		engine.beginHandshake();
		handshakeStatus = engine.getHandshakeStatus();

		handshaking.set(true);
		closing.set(false);
		peerClosed.set(false);

		readScheduled.set(false);
		writeScheduled.set(false);
	}

	private Runnable newReadTask() {
		return new ReadTask(this);
	}

	/**
	 * Decrypt the queued data from the network and pass it on. While
	 * handshaking, a new read task is scheduled instead.
	 * 
	 * @throws TlsSessionException
	 * @throws IOException
	 */
	final void processIncoming() throws TlsSessionException, IOException {

		// While handshaking, the incoming queue is fed to the engine by doHandshake from
		// receive(), not by this task.
		if (handshaking.get()) {
			dispatcher.enqueueRead(newReadTask());
		} else if (closing.get()) {
			Logger.verbose("shutdown");
			sendCloseNotify();
		} else if (engine.isInboundDone()) {
			Logger.info("EOF, inbound stream is closed");
		} else {
			/* the read state, ensures that we can participate from multiple threads */
			readLock.lock();
			try {
				// Cleared before draining, so a buffer that arrives after the loop ends schedules
				// a fresh task.
				readScheduled.set(false);
				/**
				 * Start consuming the incoming data. It might be
				 * that, within an incoming packet, there are multiple packets encoded, so we
				 * need to loop until 'incoming' is empty.
				 */
				while (!incoming.isEmpty()) {
					/* remove the packet from the queue */
					ByteBuffer buffer = (ByteBuffer) incoming.remove();
					// Each pass copies only what fits into inPacket. Bytes the engine does not
					// consume stay there for the next pass, which also runs while they hold another
					// whole record.
					while (buffer.hasRemaining() || (lastResult.getStatus() == Status.OK
							&& lastResult.bytesConsumed() > 0 && inPacket.position() > 0)) {
						/* copy data into packet from 'incoming' queue */
						int noOfBytesToRead = Math.min(inPacket.remaining(), buffer.remaining());
						for (int i = 0; i < noOfBytesToRead; i++) {
							inPacket.put(buffer.get());
						}
						/* unwrap the packet */
						ByteBuffer appData = unwrapPacket();
						// This is forwarded even when it is empty, for example after a partial
						// record or a peer close.
						sessionManager.send(sessionId, appData.array());
					}
				}
			} finally {
				readLock.unlock(); // TODO: Do we really need this?
			}
		}
	}

	/**
	 * Expects inPacket in write mode, with position equal to the bytes held. Returns a new
	 * array-backed buffer holding exactly the plaintext, or an empty one after a peer close.
	 */
	private ByteBuffer unwrapPacket() throws TlsSessionException, IOException {
		/** clear buffer where we put the application data */
		((Buffer) appBuffer).clear();

		/* prepare for the inPacket to be read by engine */
		((Buffer) inPacket).flip();
		// After the flip, limit() is the number of buffered bytes, so the loop stops at once when
		// nothing is held.
		do {
			lastResult = engine.unwrap(inPacket, appBuffer);
		} while (lastResult.getStatus() == Status.OK
				&& lastResult.getHandshakeStatus() == HandshakeStatus.NEED_UNWRAP && lastResult.bytesProduced() == 0
				&& inPacket.limit() > 0); // keep unwrapping while the engine asks for it without producing data

		// FINISHED is reported only by the call that completes the handshake, so it must be caught
		// on this result.
		if (lastResult.getHandshakeStatus() == HandshakeStatus.FINISHED) {
			onHandshakeDone();
		}

		// A record may have been consumed without producing plaintext while further input remains.
		// One more unwrap picks up data that follows it.
		if (appBuffer.position() == 0 && lastResult.getStatus() == SSLEngineResult.Status.OK && inPacket.hasRemaining()) {
			lastResult = engine.unwrap(inPacket, appBuffer);
		}

		handshakeStatus = lastResult.getHandshakeStatus();

		ByteBuffer data;
		if (lastResult.getStatus() == SSLEngineResult.Status.CLOSED) {
			// the other side has closed
			Logger.info("Other side closed session: " + this);
			peerClosed.set(true);
			sendCloseNotify();
			data = ByteBuffer.allocate(0); // empty payload
		} else { // everything OK

			// keep the unread input and prepare the application data for reading
			inPacket.compact();
			((Buffer) appBuffer).flip();

			// This may re-enter unwrapPacket through doHandshake when the engine then asks for
			// NEED_UNWRAP.
			if (handshakeStatus == HandshakeStatus.NEED_TASK || handshakeStatus == HandshakeStatus.NEED_WRAP
					|| handshakeStatus == HandshakeStatus.FINISHED) {
				doHandshake();
			}

			// copy the application data into a new buffer
			byte[] appDataBuffer = new byte[appBuffer.remaining()];
			appBuffer.get(appDataBuffer);
			data = ByteBuffer.wrap(appDataBuffer);
		}
		return data;
	}

	private Runnable newWriteTask() {
		return new WriteTask(this);
	}

	/**
	 * The check and the set happen under writeLock, so concurrent send() calls enqueue only one
	 * task.
	 */
	private void scheduleWrite() {
		writeLock.lock();
		try {
			if (!writeScheduled.get()) {
				dispatcher.enqueueWrite(newWriteTask());
				writeScheduled.set(true);
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Wrap and send the pending writes. While handshaking, a new write task is
	 * scheduled instead.
	 * 
	 * @throws TlsSessionException
	 * @throws IOException
	 */
	final void processOutgoing() throws TlsSessionException, IOException {
		if (handshaking.get()) {
			dispatcher.enqueueWrite(newWriteTask());
		} else if (closing.get()) {
			sendCloseNotify();
		} else {
			writeLock.lock();
			try {
				// Every buffer is drained completely. On an exception the flag is cleared so a
				// later send() can schedule again.
				while (!pendingWrites.isEmpty()) {
					ByteBuffer data = (ByteBuffer) pendingWrites.remove();
					while (data.hasRemaining()) {
						try {
							wrapData(data);
						} catch (Exception e) {
							writeScheduled.set(false);
							throw e;
						}
					}
				}
				writeScheduled.set(false);
			} finally {
				writeLock.unlock();
			}
		}
	}

	/**
	 * Writes queued while handshaking were never scheduled, so they are started here.
	 */
	private void onHandshakeDone() {
		Logger.info("Handshake done: " + this);
		handshaking.set(false);
		writeLock.lock();
		try {
			if (!writeScheduled.get() && !pendingWrites.isEmpty()) {
				dispatcher.enqueueWrite(newWriteTask());
				writeScheduled.set(true);
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Always reports the session as failed first, even when nothing is sent. close_notify is
	 * skipped once outbound is done or the peer has closed. A wrap failure is logged and ends the
	 * call.
	 */
	private void sendCloseNotify() throws TlsSessionException, IOException {
		dispatcher.onSessionFailed(sessionId);
		// outPacket is shared with the write task, which wraps under writeLock.
		writeLock.lock();
		try {
			if (!engine.isOutboundDone() && !peerClosed.get()) {
				((Buffer) outPacket).clear();
				ByteBuffer empty = ByteBuffer.allocate(0);
				try {
					engine.wrap(empty, outPacket);
				} catch (SSLException se) {
					Logger.error("Cannot shutdown connection", se);
					return;
				}
				((Buffer) outPacket).flip();
				flushOutboundStrict();
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Lenient variant for the handshake, where a wrap may legitimately produce no bytes.
	 */
	private void flushOutbound() throws TlsSessionException, IOException {
		byte[] data = new byte[outPacket.remaining()];
		if (data.length < 1) {
			Logger.debug("Trying to flush with no data, setting the handshake status to finished");
			handshakeStatus = HandshakeStatus.FINISHED;
		} else {
			/*
			 * Copy data from outbound data encrypted buffer to byte array to be transmitted
			 */
			outPacket.get(data);
			transport.send(sessionId, data);
		}
	}

	/**
	 * Strict variant for application data and close_notify, where an empty wrap result is an
	 * error.
	 */
	private void flushOutboundStrict() throws TlsSessionException, IOException {
		byte[] data = new byte[outPacket.remaining()];
		if (data.length < 1) {
			Logger.info("Trying to flush with no data, throwing exception to reset the buffer");
			throw new IOException();
		}
		/*
		 * Copy data from outbound data encrypted buffer to byte array to be transmitted
		 */
		outPacket.get(data);
		transport.send(sessionId, data);

	}

	/**
	 * Delegated tasks run on the calling thread, then the status is refreshed from the engine.
	 */
	private void runDelegatedTasks() {
		Runnable run;
		while ((run = engine.getDelegatedTask()) != null) {
			run.run();
		}
		handshakeStatus = engine.getHandshakeStatus();
	}

	/**
	 * Cleared before throwing, so each cached exception surfaces once. sneakyThrow lets checked
	 * exceptions pass through methods that do not declare them.
	 */
	private void throwCachedException() {
		try {
			if (cachedException != null) {
				Logger.info("Throwing cached exception: " + cachedException.getMessage());
				Exception ex = cachedException;
				cachedException = null;
				throw ex;
			}
		} catch (Throwable ex) {
			this.<RuntimeException>sneakyThrow(ex);
		}
	}

	/**************************** Public API **********************/

	public UUID getSessionId() {
		return sessionId;
	}

	/**
	 * Called by receiving machine that has received a message for the
	 * communication associated with this session.
	 * 
	 * @param data
	 *            (must be a in wrapped state)
	 */

	public void receive(ByteBuffer data) {
		// The buffer is queued before the handshake step, so that step can consume it. Handshake
		// failures close the session and are cached, so they surface on the next call.
		throwCachedException();
		incoming.add(data);
		if (handshaking.get()) {
			try {
				doHandshake();
			} catch (Exception e) {
				try {
					Logger.error(String.format("Exception in handshake with UUID=%s, IS-CLIENT=%b, EXCEPTION=%s",
							sessionId, clientMode, e.getMessage()), e);
					transport.send(sessionId, new byte[0]); // TODO: What is this for?
					close(); // this will cause closeOutbound to be called
					cacheException(e);
				} catch (Exception e1) {
					Logger.error(String.format("Exception sending null msg to UUID=%s, IS-CLIENT=%b", sessionId,
							clientMode), e1);
					cacheException(e1);
				}
			}
		} else {
			readLock.lock();
			try {
				if (!readScheduled.get()) {
					dispatcher.enqueueRead(newReadTask());
					readScheduled.set(true);
				}
			} finally {
				readLock.unlock();
			}
		}

	}

	/**
	 * Get the time elapsed since the engine was initialised
	 * 
	 * @return the time difference in milli seconds
	 */
	public long getIdleTime() {
		// Measures time since initEngine. lastActivity is not updated anywhere else here.
		return (System.currentTimeMillis() - lastActivity.get());
	}

	/**
	 * Send data over the network
	 * 
	 * @param data
	 *            data that should be send over the network
	 */
	public void send(ByteBuffer data) {
		throwCachedException();
		// While handshaking, data is only queued. onHandshakeDone schedules it later.
		pendingWrites.add(data);
		if (!handshaking.get()) {
			scheduleWrite();
		}
	}

	/**
	 * Determine if the handshake has completed.
	 * 
	 * @return true if the handshake is complete
	 */
	public boolean isHandshakeComplete() {
		return (!handshaking.get());
	}

	/**
	 * Drive the handshake according to the current handshake status. Returns
	 * after an unwrap, or when the handshake is finished or not in progress.
	 * 
	 * @throws TlsSessionException
	 * @throws IOException
	 */
	public void doHandshake() throws TlsSessionException, IOException {
		throwCachedException();
		// NEED_WRAP and NEED_TASK loop around. NEED_UNWRAP feeds at most one queued buffer and
		// returns, which makes the caller wait for more input.
		ByteBuffer EMPTY = ByteBuffer.allocate(0);
		while (true) {
			switch (handshakeStatus) {
			case NEED_WRAP:
				Logger.verbose("NEED_WRAP");
				// create the wrapped data
				((Buffer) outPacket).clear();
				lastResult = engine.wrap(EMPTY, outPacket);
				handshakeStatus = lastResult.getHandshakeStatus();
				((Buffer) outPacket).flip();
				flushOutbound();
				/*
				 * Set the src.position() to its limit, the src.limit() unchanged, and release
				 * unused space by moving any remaining data to the start of the buffer.
				 */
				outPacket.compact();
				break;

			case NEED_UNWRAP:
				// TODO: Sending and receiving (that is, multiple bytebuffers)
				Logger.verbose("NEED_UNWRAP");
				/*
				 * Empty the buffer associated with 'incoming' into the 'inPacket' buffer this
				 * has been compacted down when the data was not decodable due to it being
				 * insufficient.
				 */
				if (!incoming.isEmpty()) {
					ByteBuffer inData = (ByteBuffer) incoming.remove();
					// inData must fit in inPacket's remaining space, or put throws
					// BufferOverflowException.
					inPacket.put(inData);
				}
				// Application data may follow the peer's last handshake record in the same buffer.
				ByteBuffer appData = unwrapPacket();
				if (appData.hasRemaining()) {
					sessionManager.send(sessionId, appData.array());
				}
				return;

			case NEED_TASK:
				Logger.verbose("NEED_TASK");
				// process the task
				runDelegatedTasks();
				break;

			case FINISHED:
				Logger.verbose("FINISHED");
				// No break here: FINISHED deliberately falls through to the NOT_HANDSHAKING
				// return.
				if (handshaking.get()) {
					onHandshakeDone();
				}
			case NOT_HANDSHAKING:
				Logger.verbose("NOT_HANDSHAKING");
				/**
				 * if things is ok we are done, if this case this method was not expected to be
				 * called
				 **/
				return;

			default:
				// ignore this case
				break;
			}
		}
	}

	public void close() throws TlsSessionException, IOException {
		throwCachedException();
		// Only the first call closes the outbound side and sends close_notify. Later calls do
		// nothing.
		if (!closing.get()) {
			Logger.info("CLOSE: " + this);
			closing.set(true);
			engine.closeOutbound();
			sendCloseNotify();
		}
	}

	@Override
	public String toString() {
		return "TlsSession [id=" + sessionId + ", isClient=" + clientMode + "]";
	}

	/**
	 * Throws the given throwable without declaring it.
	 * 
	 * @param t the throwable to throw
	 * @return never returns
	 * @throws T
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast is erased, so a checked exception is thrown without being declared.
		throw (T) t;
	}
}
