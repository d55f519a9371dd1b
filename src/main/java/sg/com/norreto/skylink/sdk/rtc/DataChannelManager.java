/*
 * Carries chat, raw bytes and file transfers over WebRTC DataChannels, with one channel per remote
 * Peer plus a main channel when the remote id is an MCU. createDataChannel registers a
 * PeerDcObserver for each channel. Its onMessage hands binary buffers to the data listener, routes
 * JSON text by its type field (MESSAGE, WRQ, ACK, ERROR, CANCEL), and treats any other text as a
 * Base64 file chunk. A file send is a WRQ followed by ACK-driven chunks, each step guarded by a
 * timeout on the observer's DcTimerHandler; the receiver writes each chunk to a temp file and ACKs
 * it. The fields peerRecv and peerSend allow one outgoing and one incoming transfer at a time, and
 * most listener callbacks are posted through runOnUiThread.
 */
package sg.com.norreto.skylink.sdk.rtc;

import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

final class DataChannelManager {
	/**
	 * Upper bound in bytes on one sendBytes payload; larger arrays are refused before any channel
	 * lookup.
	 */
	public static final int MAX_TRANSFER_SIZE = 65456;
	/**
	 * Sent as the agent field of every WRQ.
	 */
	private final String agentName = "Android";
	SkylinkConnection connectionManager;
	/**
	 * Last value returned by nextUniqueId; volatile so that reads outside the synchronized method
	 * see the latest write.
	 */
	volatile String lastTimestampId;
	/**
	 * Set by createDataChannel when the remote id is an MCU, and used instead of the per-Peer map
	 * for MCU-routed sends.
	 */
	DataChannel mainDataChannel;
	PeerDcObserver mainPeerObserver;
	private String mainPeerId;
	/**
	 * Observers of non-MCU Peers keyed by their tid; most lookups here log and return, or throw,
	 * when a Peer is missing.
	 */
	Hashtable<String, PeerDcObserver> peerObservers = new Hashtable<String, PeerDcObserver>();
	/**
	 * Chunk size announced in the WRQ, in Base64 characters: each full chunk of raw bytes encodes
	 * to exactly this many characters.
	 */
	private int chunkSize = 64 * 1024;
	/**
	 * Raw bytes read from the file per chunk: 65536 * 6 / 8 = 49152, and 49152 bytes encode to
	 * 49152 / 3 * 4 = 65536 Base64 characters. Used for file offsets and progress on the sending
	 * side.
	 */
	int chunkSizeEncoded = chunkSize * 6 / 8;
	/**
	 * Also holds null while a request is broadcast to every Peer; sendFileTransferRequestInternal
	 * still treats that as busy, because only "" means idle.
	 */
	String peerRecv = ""; // Peer that we are sending to ("" for none)
	/**
	 * Set by dataChannelWRQHandler when a request is taken; while it is non-empty, any further WRQ
	 * is refused.
	 */
	String peerSend = ""; // Peer that we are receiving from ("" for none)
	private boolean p2pMessaging;
	private boolean dataChannelEnabled;

	// getter setters
	private String mid;
	private String displayName;
	boolean isMcuRoom;
	/**
	 * Seconds to wait for an ACK or the next chunk before a transfer is dropped; also sent in the
	 * WRQ.
	 */
	int timeout = 60;
	private Hashtable<PeerDcObserver, DcTimerHandler> peerDcHandlers = new Hashtable<PeerDcObserver, DcTimerHandler>();
	/**
	 * Runs file sends one task at a time, each keyed by an id from nextUniqueId and finished by
	 * onTaskDone calls in the ACK, error, cancel and timeout paths.
	 */
	TaskQueue sendQueue;

	// Types of messages sent over the DataChannel
	public enum DcType {
		CONN, MESSAGE, WRQ, ACK, ERROR, CANCEL
	};

	/**
	 * A non-positive timeout leaves the default field value in place; the send queue is created
	 * here with a retry limit of 1.
	 */
	public DataChannelManager(SkylinkConnection sc, int timeout,
			boolean p2pMessaging, boolean dataChannelEnabled) {
		this.connectionManager = sc;
		if (timeout > 0) {
			this.timeout = timeout; // Still default 60s
		}
		this.p2pMessaging = p2pMessaging;
		this.dataChannelEnabled = dataChannelEnabled;
		this.sendQueue = new TaskQueue(sc, "Send file");
		sendQueue.maxRetries = 1;
	}

	/**
	 * Resolves the channel for a send: in an MCU room, sends flagged jsType go over the main
	 * channel, and everything else over the Peer's own channel. The exception message is appended
	 * by callers to their own prefix.
	 */
	private DataChannel getPeerDataChannel(String peerId, boolean jsType)	throws SkylinkException {
		PeerDcObserver pdo;
		if (isMcuRoom && jsType) {
			pdo = mainPeerObserver;
		} else {
			pdo = peerObservers.get(peerId);
		}
		if (pdo == null) {
			String errMsg = ", as we can no longer find Peer. Peer might have left the room.";
			throw new SkylinkException(errMsg);
		}
		return pdo.getDc();
	}

	/**
	 * Prepares the observer for sending, sends the WRQ and arms the response timer. A null peerId
	 * targets the main (MCU) observer. The caller marks peerRecv before calling this.
	 */
	private void sendFileShareRequest(final String fileName, final String path,
			final String peerId, final boolean jsType, String idSendFile) throws SkylinkException {
		final int timeout = this.timeout;
		PeerDcObserver observer;
		// Get to-peer observer.
		if (peerId == null) {
			observer = mainPeerObserver;
		} else {
			observer = peerObservers.get(peerId);
			if (observer == null) {
				String error = "[ERROR] Unable to send file share request to Peer "
						+ peerId
						+ ", as we can no longer find Peer. Peer might have left the room.";
				Logger.error("DataChannelManager", error);
				throw new SkylinkException(error);
			}
		}
		// The sending state must be in place before the WRQ leaves, since the ACK handler reads
		// nowSending, the path and the size as soon as the reply arrives.
		observer.setNowSending(true);
		observer.setIdSendFile(idSendFile);
		observer.setFileName(fileName);
		observer.setFilePath(path);
		File file = new File(path);
		// 3 bytes over 4 chars mean a file of length n is encoded to 4/3 * n
		// but also the file is padded first to be a multiple of 3 if necessary.
		long fileSize = file.length();
		long encodedSize = fileSize;
		// Example: 10 bytes gives 10 % 3 = 1, padded to 12, then 12 * 4 / 3 = 16 characters, the
		// Base64 length the receiver compares against.
		if (fileSize % 3 > 0) {
			encodedSize += 3 - (fileSize % 3);
		}
		encodedSize = encodedSize * 4 / 3;
		// Build WRQ.
		observer.setFileSize(fileSize);
		observer.setFileSizeEncoded(encodedSize);
		// size carries the encoded length, so the receiver's completion check and progress work in
		// Base64 characters.
		final long wrqSize = observer.getFileSizeEncoded();
		final String tid = observer.getTid();
		JSONObject json = new JSONObject();
		try {
			json.put("type", "WRQ");
			json.put("sender", mid);
			json.put("agent", agentName);
			json.put("version", "0.9.7");
			json.put("name", fileName);
			json.put("size", wrqSize);
			json.put("chunkSize", this.chunkSize);
			json.put("timeout", timeout);
			// isPrivate mirrors jsType, and only private requests carry a target.
			json.put("isPrivate", jsType);
			if (jsType) {
				json.put("target", tid);
			}
		} catch (JSONException e) {
			String fileStop = "[ERROR] Error forming file share request. File share request not sent.";
			throw new SkylinkException(fileStop);
		}
		String message = json.toString();
		// Send WRQ
		try {
			// With fromSending true, sendText uses the main channel in an MCU room.
			sendText(tid, message, true);
		} catch (SkylinkException e) {
			String error = "[Error] Error forming file share request to Peer "
					+ tid + e.getMessage();
			Logger.error("DataChannelManager", error);
			throw new SkylinkException(error);
		}
		// Set timeout to wait for Peer response
		Runnable waitForResponseTimeout = new Runnable() {
			@Override
			public void run() {
				String error = "Aborting sending of file \""
						+ fileName
						+ "\" as:\n"
						+ "Waited for "
						+ Integer.toString(DataChannelManager.this.timeout)
						+ " seconds but did not get file acceptance response from Peer "
						+ getPeerNick(tid) + " (" + tid + ").";
				// notify developer on listener
				final String finalError = error;
				connectionManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectionManager.getFileTransferListener()
								.onFileTransferDrop(tid, fileName, finalError,
										false);
						sendQueue.onTaskDone(false, idSendFile);
					}
				});
				sendError(error, true, tid);
			}
		};
		// One timer handler per DC, no special thread at the moment
		observer.getDcHandler().postDelayed(waitForResponseTimeout,
				this.timeout * 1000);
		observer.getDcHandler().startSendTimer(waitForResponseTimeout);
	}

	/**
	 * Sends msg as a UTF-8 text buffer with the binary flag false; the remote onMessage parses it
	 * as JSON or as a Base64 chunk.
	 */
	private void sendText(String peerId, String msg, boolean fromSending) throws SkylinkException {
		DataChannel dc = getPeerDataChannel(peerId, fromSending);
		ByteBuffer data = ByteBuffer.wrap(msg.getBytes(Charset.forName("UTF-8")));
		dc.send(new DataChannel.Buffer(data, false));
	}

	/**
	 * Sends an ACK with ackN, where -1 declines, 0 accepts, and n > 0 asks for the next chunk
	 * after n chunks were stored. Unless it is a decline or the final ACK, a save timer is armed
	 * so that a missing next chunk drops the transfer.
	 */
	private void sendAck(final PeerDcObserver observer, final long ackN,
			boolean lastAck) {
		JSONObject json = new JSONObject();
		final String filePath = observer.getSaveFilePath();
		final String fileName = observer.getSaveFileName();
		final String tid = observer.getTid();
		try {
			json.put("type", "ACK");
			json.put("sender", mid);
			json.put("ackN", ackN);
		} catch (JSONException e) {
			// Only reached if building the JSON fails. A decline (-1) is only logged, while an
			// accept or progress ACK also informs the Peer and the developer.
			String error;
			final String errFinal;
			if (ackN <= 0) {
				error = "[ERROR] Unable to send file share permission to Peer "
						+ tid + " (" + getPeerNick(tid) + ") ";
				errFinal = error;
			} else {
				error = "[ERROR] Unable to request Peer "
						+ tid
						+ " ("
						+ getPeerNick(tid)
						+ ") to continue file share!";
				errFinal = error;
				sendError(errFinal, false, tid);
			}
			Logger.error("DataChannelManager", error);
			if (ackN >= 0) {
				sendError(errFinal, false, tid);
				connectionManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectionManager.getFileTransferListener()
								.onFileTransferDrop(tid, fileName, errFinal,
										false);
					}
				});
			}
			return;
		}
		String message = json.toString();
		try {
			sendText(tid, message, false);
			if (lastAck || ackN == -1) {
				return; // We ignore the timeout for save if it's last ACK or
						// decline
			}
		} catch (SkylinkException e) {
			String error = "[Error] Unable to receive file (" + fileName
					+ ") from Peer " + tid + e.getMessage();
			Logger.error("DataChannelManager", error);
			final String errFinal = error;
			if (ackN >= 0) {
				sendError(errFinal, false, tid); // Set false since we are
													// receiving
				connectionManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectionManager.getFileTransferListener()
								.onFileTransferDrop(tid, fileName, errFinal,
										false);
					}
				});
			}
			return;
		}
		// Start the timer for receiving the next chunk of the file.
		Runnable waitForNextDataTimeout = new Runnable() {
			@Override
			public void run() {
				String errorMsg = "Aborting saving of file \"" + filePath
						+ "\" as:\n" + "Waited for "
						+ Integer.toString(timeout)
						+ " seconds but did not get file chunk " + ackN
						+ " from Peer " + getPeerNick(tid) + " (" + tid + ").";
				connectionManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectionManager.getFileTransferListener()
								.onFileTransferDrop(tid, filePath, errorMsg,
										false);
					}
				});
				sendError(errorMsg, false, tid);
			}
		};
		// One timer handler per DC, no special thread at the moment
		observer.getDcHandler().postDelayed(waitForNextDataTimeout,
				timeout * 1000);
		observer.getDcHandler().startSaveTimer(waitForNextDataTimeout);
	}

	/**
	 * Returns the current time in milliseconds as a string, bumped until it differs from the
	 * previous id. Example: a last id of 1700 and a clock reading of 1700 give 1701. Only the last
	 * id is compared, and synchronized keeps two threads from taking the same value.
	 */
	final synchronized String nextUniqueId() {
		Long now = System.currentTimeMillis();
		String ret = Long.toString(now);
		while (ret.equals(lastTimestampId)) {
			ret = Long.toString(++now); // increment
		}
		lastTimestampId = ret;
		return ret;
	}

	/**
	 * Returns the string form of the Peer's user data from peerManager, or null when there is
	 * none, so messages built with it may read "null".
	 */
	final String getPeerNick(String peerId) {
		Object data = connectionManager.peerManager.getPeerUserData(peerId);
		if (data != null) {
			return data.toString();
		} else {
			return null;
		}
	}

	/**
	 * Sends raw bytes as a binary buffer, which the remote observer hands to onDataReceive instead
	 * of parsing. Null arrays and arrays above MAX_TRANSFER_SIZE are rejected. With jsType true,
	 * the send goes over the main channel in an MCU room, where a null peerId also resolves.
	 */
	final void sendBytes(String peerId, byte[] data) throws SkylinkException {
		if (data == null) {
			String errMsg = "The byte array being sent is null, which is not allowed!";
			throw new SkylinkException(errMsg);
		}
		if (data.length > MAX_TRANSFER_SIZE) {
			String errMsg = "Maximum data length (" + MAX_TRANSFER_SIZE
					+ ") has been exceeded!";
			throw new SkylinkException(errMsg);
		}
		if (peerId != null) {
			new StringBuilder("Peer ").append(getPeerNick(peerId)).append(" (").append(peerId).append(").");
		}
		DataChannel dc;
		try {
			dc = getPeerDataChannel(peerId, true);
		} catch (SkylinkException e) {
			String error = "[Error] Unable to send data (" + data.toString() + ") to Peer " + peerId + e.getMessage();
			Logger.error("DataChannelManager", error);
			throw new SkylinkException(error);
		}
		ByteBuffer bytes = ByteBuffer.wrap(data);
		dc.send(new DataChannel.Buffer(bytes, true));
	}

	/**
	 * Answers a pending WRQ. Accepting resets the receive counters, sets the save path and sends
	 * ACK 0; declining clears the save state and peerSend and sends ACK -1. A missing observer
	 * throws on accept but only logs on decline. Chunks are written to saveFileToPath plus ".temp"
	 * until the last one arrives.
	 */
	public final void acceptFileTransfer(String peerId, boolean accepted,
			String saveFileToPath) throws SkylinkException {
		PeerDcObserver observer = peerObservers.get(peerId);
		long ackN = 0;
		if (accepted) {
			if (observer == null) {
				String error = "[ERROR] Unable to accept file share request from Peer "
						+ peerId
						+ ", as we can no longer find Peer. Peer might have"
						+ " left the room.";
				Logger.error("DataChannelManager", error);
				throw new SkylinkException(error);
			}
			// We initiate saveFile with the required peer.
			observer.setChunk(0);
			observer.setEncodedSizeReceived(0);
			observer.setSaveFilePath(saveFileToPath);
		} else {
			if (observer == null) {
				String error = "[ERROR] Unable to decline file share request from Peer "
						+ peerId
						+ ", as we can no longer find Peer. Peer might have left the room.";
				Logger.error("DataChannelManager", error);
				return;
			}
			observer.setSaveFilePath("");
			observer.setSaveFileSizeEncoded(0);
			peerSend = "";
			ackN = -1;
		}
		sendAck(observer, ackN, false);
	}

	/**
	 * Writes data at position into path + ".temp", looping because FileChannel.write may write
	 * fewer bytes than remain. On the last chunk the temp file is renamed to path and the rename
	 * result is returned; any IOException returns false.
	 */
	public final boolean addBytesToFile(byte[] data, String path, long position,
			boolean isLast) {
		// Write the file to a temporary name first. Then rename to the expected
		// name.
		String tempPath = path + ".temp";
		File file = new File(tempPath);
		ByteBuffer dataBuf = ByteBuffer.wrap(data);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			FileChannel fileChannel = out.getChannel();
			fileChannel.position(position);
			while (dataBuf.hasRemaining()) {
				fileChannel.write(dataBuf);
			}
		} catch (IOException exc) {
			System.out.println("I/O Exception: " + exc);
			return false;
		}
		if (isLast) {
			// Rename file
			File oldFile = new File(tempPath);
			File newFile = new File(path);
			boolean renamed = oldFile.renameTo(newFile);
			return renamed;
		}
		return true;
	}

	/**
	 * Wraps a new or given DataChannel in a PeerDcObserver. With no channel given, one is created
	 * on pc, and its label defaults to createId_receiveId when label is empty; a given channel
	 * keeps its own label. An MCU tid fills the main slots, and any other tid replaces its entry
	 * in peerObservers.
	 */
	public final DataChannel createDataChannel(PeerConnection pc,
			String createId, String receiveId, String label, DataChannel dataChannel, String tid) {
		PeerDcObserver observer = new PeerDcObserver(createId, receiveId, tid);
		// Create DataChannel if we haven't made it.
		DataChannel dc;
		if (dataChannel == null) {
			DataChannel.Init init = new DataChannel.Init();
			label = label.equals("") ? createId + "_" + receiveId : label;
			dc = pc.createDataChannel(label, init);
		} else {
			label = dataChannel.label();
			dc = dataChannel;
		}
		observer.setDc(dc);
		dc.registerObserver(observer);
		if (PeerManager.isMcu(tid)) {
			mainDataChannel = dc;
			mainPeerObserver = observer;
			mainPeerId = tid;
		} else {
			peerObservers.put(tid, observer);
		}
		return dc;
	}

	/**
	 * Drives the sending side: each ACK clears the send timer, reports permission or progress,
	 * then sends the next chunk or completes. Example with fileSize 100000 and 49152-byte chunks:
	 * ACK 0 sends bytes 0..49151, ACK 1 the next 49152, and ACK 2 the last 1696. ACK 3 gives
	 * 147456 >= 100000, so the send completes.
	 */
	public final void dataChannelACKHandler(PeerDcObserver peerObserver,
			JSONObject json) {
		String errorMsg;
		PeerDcObserver observer = peerObserver; // could be null
		// In an MCU room, pick the observer of the Peer we are sending to.
		if (isMcuRoom) {
			if (peerRecv == null) {
				observer = mainPeerObserver;
			} else {
				observer = peerObservers.get(peerRecv);
			}
		}
		if (observer == null) {
			Logger.error("DataChannelManager", "[ERROR] Unable to process file transfer response Peer, as we can no longer find Peer. Peer might have left the room.");
			return;
		}
		final String tid = observer.getTid();
		// The ACK is ignored unless clearSendTimer returns true.
		if (!observer.getDcHandler().clearSendTimer()) {
			return;
		}
		final String fileName = observer.getFileName();
		final String idSendFile = observer.getIdSendFile();
		final int ackN;
		try {
			ackN = json.getInt("ackN");
		} catch (JSONException e) {
			// Developer has to decide what to do here. We cannot assume it's
			// decline because there is really no such indication. Hence only
			// error.
			errorMsg = "[ERROR] Unable to send file to Peer \"" + tid + "\"!";
			String errorDetails = errorMsg + "\nUnable to read \"ackN\" from ACK! Exception:\n" + e
					.getMessage();
			Logger.error("DataChannelManager", errorMsg);
			sendError(errorDetails, true, tid);
			final String errFinal = errorMsg;
			connectionManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionManager.getFileTransferListener()
							.onFileTransferDrop(tid, fileName, errFinal, false);
					sendQueue.onTaskDone(false, idSendFile);
				}
			});
			return;
		}
		final String filePath = observer.getFilePath();
		final long fileSize = observer.getFileSize();
		final String transferTid = observer.getTid();
		if (ackN <= 0) { // Send more or pause
			// Permission to send not granted.
			if (ackN == -1) {
				connectionManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectionManager.getFileTransferListener()
								.onFileTransferPermissionResponse(transferTid,
										filePath, false);
						// Declined, we place it in this perspective
						sendQueue.onTaskDone(true, idSendFile);
					}
				});

				peerRecv = "";
				observer.setNowSending(false);
				return;
			}
			// Permission to send ACCEPTED
			else if (ackN == 0) {
				// First approval response
				connectionManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectionManager.getFileTransferListener()
								.onFileTransferPermissionResponse(transferTid,
										filePath, true);
					}
				});
			}
		} else {
			// Progress of transfer.
			double percentage = (double) ackN * (double) chunkSizeEncoded
					/ (double) fileSize * (double) 100;
			if (percentage > 100) { // fix for wrongly computed estimate
									// percentage progress.
				percentage = (double) (ackN - 1) * (double) chunkSizeEncoded
						/ (double) fileSize * (double) 100;
			}
			final double percentF = percentage;
			connectionManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionManager.getFileTransferListener()
							.onFileSendProgress(transferTid, filePath,
									percentF);
				}
			});
		}
		// Reached for ACK 0 and for progress ACKs; a send already ended by a cancel or an error
		// has nowSending false and stops here.
		if (!observer.getNowSending()) {
			return;
		}
		// With ackN the count of chunks stored, this is the next offset to read.
		long bytesSent = ackN * chunkSizeEncoded;
		if (bytesSent >= fileSize) {
			// The whole file has been sent.
			connectionManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionManager.getFileTransferListener()
							.onFileSendComplete(tid, filePath);
					sendQueue.onTaskDone(true, idSendFile);
				}
			});
			peerRecv = "";
			observer.setNowSending(false);
		} else {
			byte[] fileBuffer;
			// The last piece is only what remains: at offset 98304 of a 100000-byte file, that is
			// 1696 bytes.
			if (bytesSent + chunkSizeEncoded >= fileSize) {
				fileBuffer = new byte[(int) (fileSize - bytesSent)];
			} else {
				fileBuffer = new byte[chunkSizeEncoded];
			}
			if (!readBytesFromFile(fileBuffer, observer.getFilePath(), bytesSent)) {
				final String error = "Aborting sending of file \"" + filePath
						+ "\" as it could not be read.";
				connectionManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectionManager.getFileTransferListener()
								.onFileTransferDrop(tid, fileName, error, false);
						sendQueue.onTaskDone(false, idSendFile);
					}
				});
				sendError(error, true, tid);
				return;
			}
			// Encode the file buffer to send
			String encodedChunk = Base64.encodeToString(fileBuffer, Base64.NO_WRAP);
			try {
				sendText(tid, encodedChunk, true);
			} catch (SkylinkException e) {
				final String error = "[Error] Unable to send file (" + fileName
						+ ") to Peer " + tid + e.getMessage();
				Logger.error("DataChannelManager", error);
				connectionManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectionManager.getFileTransferListener()
								.onFileTransferDrop(tid, fileName, error, false);
						sendQueue.onTaskDone(false, idSendFile);
					}
				});
				return;
			}

			// Start another timeout.
			Runnable waitForResponseTimeout = new Runnable() {
				@Override
				public void run() {
					long numChunks = fileSize / chunkSizeEncoded + 1;
					String errorMsg = "Aborting sending of file \"" + filePath
							+ "\" as:\n" + "Waited for "
							+ Integer.toString(timeout)
							+ " seconds for ACK of chunk " + ackN + " out of "
							+ numChunks
							+ " expected chunks, but did not get any from Peer "
							+ getPeerNick(transferTid) + " (" + transferTid
							+ ").";
					final String finalMsg = errorMsg;
					connectionManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectionManager.getFileTransferListener()
									.onFileTransferDrop(transferTid, fileName,
											finalMsg, false);
							sendQueue.onTaskDone(false, idSendFile);
						}
					});
					sendError(finalMsg, true, transferTid);
				}
			};
			// One timer handler per DC, no special thread at the moment
			observer.getDcHandler().postDelayed(waitForResponseTimeout,
					timeout * 1000);
			observer.getDcHandler().startSendTimer(waitForResponseTimeout);
		}
	}

	/**
	 * Handles a Peer's CANCEL by resetting our sending state and notifying the developer with the
	 * cancelled flag true. The queued task is finished as failed only when isUploadError is false,
	 * which sendCancel sets when the cancelling Peer was the receiver.
	 */
	public final void dataChannelCancelHandler(PeerDcObserver observer,
			JSONObject json) {
		// cancelled by the returning Peer
		String tid = observer.getTid();
		String fileName = "";
		String errMsg = "";
		try {
			fileName = Utils.jsonGetString(json, "name", "");
			errMsg = Utils.jsonGetString(json, "content", "");
		} catch (Exception e) {
			String errorMsg = "[ERROR] Could not process request from Peer "
					+ getPeerNick(tid) + " (" + tid
					+ ") to cancel file transfer.\nCancelling our file share with Peer.";
			Logger.error("DataChannelManager", errorMsg);
		}
		boolean isUploadError = Utils.jsonGetBoolean(json, "isUploadError", false);
		// Stop the timer first
		observer.getDcHandler().clearSendTimer();
		peerRecv = "";
		observer.setNowSending(false);
		observer.setFileName("");
		observer.setFilePath("");
		observer.setFileSize(0);
		observer.setFileSizeEncoded(0);
		String errorMsg = "Aborting " + "file sending " + "as Peer "
				+ getPeerNick(tid) + " (" + tid + "). sent DC CANCEL:\n"
				+ errMsg;
		final String finalFileName = fileName;
		final String finalMsg = errorMsg;
		final String idSendFile = observer.getIdSendFile();
		connectionManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connectionManager.getFileTransferListener()
						.onFileTransferDrop(tid, finalFileName, finalMsg,
								true);
				if (!isUploadError) {
					sendQueue.onTaskDone(false, idSendFile);
				}
			}
		});
	}

	/**
	 * Stores one Base64 chunk at offset chunk * chunkSizePre. A chunk is the last when it decodes
	 * to fewer than chunkSizePre bytes or when the encoded total reaches the WRQ size. Example: a
	 * 98304-byte file has encoded size 131072; its second chunk decodes to a full 49152 bytes, but
	 * the total received equals 131072, so it is stored as the last.
	 */
	public final void dataChannelDATAHandler(PeerDcObserver observer, String data) {
		// A chunk arriving when clearSaveTimer returns false is dropped, neither stored nor
		// acknowledged.
		if (!observer.getDcHandler().clearSaveTimer()) {
			return;
		}
		// chunk is the N-th chunk we are expecting
		long chunk = observer.getChunk();
		final String saveFilePath = observer.getSaveFilePath();
		final String tid = observer.getTid();
		long chunkSizePre = observer.getChunkSizePre();
		long chunkSizePost = observer.getChunkSizePost();
		long fileSizeEncoded = observer.getSaveFileSizeEncoded();
		long encodedSizeReceived = observer.getEncodedSizeReceived();
		// Counts Base64 characters, the unit of the WRQ size compared below.
		encodedSizeReceived += data.length();
		observer.setEncodedSizeReceived(encodedSizeReceived);
		byte[] fileBuffer = Base64.decode(data, Base64.NO_WRAP);
		long offset = chunk * chunkSizePre;
		long saveFileSize = observer.getSaveFileSizeEncoded();
		// Progress in encoded characters: chunk * chunkSizePost over the encoded size, with the
		// same n - 1 fallback above 100% as on the sending side.
		double percentage = (double) chunk * (double) chunkSizePost
				/ (double) saveFileSize * (double) 100;
		if (percentage > 100) { // fix for wrongly computed estimate
								// percentage progress.
			percentage = (double) chunkSizePost * (double) (chunk - 1)
					/ (double) saveFileSize * (double) 100;
		}
		final double percentFinal = percentage;
		connectionManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connectionManager.getFileTransferListener()
						.onFileReceiveProgress(tid, saveFilePath,
								percentFinal);
			}
		});
		if (fileBuffer.length >= chunkSizePre
				&& encodedSizeReceived != fileSizeEncoded) {
			if (!addBytesToFile(fileBuffer, saveFilePath, offset, false)) {
				dropSaving(tid, saveFilePath);
				return;
			}
			// chunk becomes the count of stored chunks, which is also the ackN that asks the
			// sender for the next one.
			observer.setChunk(++chunk);
			sendAck(observer, chunk, false);
		} else {
			if (!addBytesToFile(fileBuffer, saveFilePath, offset, true)) {
				dropSaving(tid, saveFilePath);
				return;
			}
			// Freeing peerSend and zeroing the counters lets a new WRQ be taken. The final ACK is
			// chunk + 1, so the sender's offset reaches or passes the file size and it reports
			// completion.
			peerSend = "";
			observer.setChunk(0);
			observer.setEncodedSizeReceived(0);
			final long ackN = chunk + 1;
			sendAck(observer, ackN, true);
			connectionManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionManager.getFileTransferListener()
							.onFileReceiveComplete(observer.getTid(),
									saveFilePath);
				}
			});
		}
	}

	// Drops the saving of a file that could not be written, here and at the sending Peer.
	private void dropSaving(final String tid, final String saveFilePath) {
		// sendError with isSender false stops the save timer and frees peerSend when tid is the
		// current source.
		final String errorMsg = "Aborting saving of file \"" + saveFilePath
				+ "\" as it could not be written.";
		connectionManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connectionManager.getFileTransferListener()
						.onFileTransferDrop(tid, saveFilePath, errorMsg, false);
			}
		});
		sendError(errorMsg, false, tid);
	}

	/**
	 * Handles a Peer's ERROR. isUploadError true means that Peer was sending to us, so our
	 * receiving state is cleared; otherwise our sending state is cleared and the queued task
	 * fails. A missing isUploadError makes getBoolean throw, which is logged and leaves the flag
	 * false.
	 */
	public final void dataChannelErrorHandler(PeerDcObserver observer,
			JSONObject json) {
		String errMsg = "";
		String tid = observer.getTid();
		String fileName = "";
		boolean isUploadError = false;
		try {
			fileName = Utils.jsonGetString(json, "name", "");
			errMsg = Utils.jsonGetString(json, "content", "");
			isUploadError = json.getBoolean("isUploadError");
		} catch (JSONException e) {
			String errorMsg = "[ERROR] Error processing DataChannel ERROR message from Peer "
					+ getPeerNick(tid) + " (" + tid + ")!";
			Logger.error("DataChannelManager", errorMsg);
		}

		// Stop the timer
		DcTimerHandler dcHandler = observer.getDcHandler();
		String errorMsg;
		if (isUploadError) {
			if (dcHandler != null) {
				dcHandler.clearSaveTimer();
			}
			peerSend = "";
			observer.setChunk(0);
			observer.setEncodedSizeReceived(0);
			observer.setSaveFilePath("");
			observer.setSaveFileName("");
			errorMsg = "Aborting " + "file saving " + "as ";
		} else {
			if (dcHandler != null) {
				dcHandler.clearSendTimer();
			}
			peerRecv = "";
			observer.setNowSending(false);
			observer.setFileName("");
			observer.setFilePath("");
			observer.setFileSize(0);
			observer.setFileSizeEncoded(0);
			errorMsg = "Aborting " + "file sending " + "as ";
		}
		errorMsg += "Peer " + getPeerNick(tid) + " (" + tid
				+ "). reported an error in file transfer!";
		Logger.error("DataChannelManager", errorMsg);
		final String finalMsg = errorMsg;
		final String finalFileName = fileName;
		final boolean finalIsUpload = isUploadError;
		final String idSendFile = observer.getIdSendFile();
		connectionManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				connectionManager.getFileTransferListener()
						.onFileTransferDrop(tid, finalFileName, finalMsg,
								false);
				if (!finalIsUpload) {
					sendQueue.onTaskDone(false, idSendFile);
				}
			}
		});
	}

	/**
	 * Handles an incoming WRQ. A malformed request or a non-positive chunkSize is answered with an
	 * ERROR. Otherwise, if nothing is being received, the Peer becomes peerSend and the developer
	 * is asked for permission, answered through acceptFileTransfer. While busy, the request is
	 * refused with an ERROR that leaves the current transfer untouched.
	 */
	public final void dataChannelWRQHandler(final PeerDcObserver observer,
			JSONObject json) {
		String fileName;
		long fileSize;
		long chunkSize;
		int timeout;
		String transferTid = observer.getTid();
		try {
			fileName = json.getString("name");
			fileSize = Long.parseLong(json.getString("size"));
			// size is the encoded length, kept to detect the last chunk.
			observer.setSaveFileSizeEncoded(fileSize);
			chunkSize = Long.parseLong(Utils.jsonGetString(json, "chunkSize", ""));
			timeout = Integer.parseInt(Utils.jsonGetString(json, "timeout", ""));
		} catch (JSONException e) {
			String errMsg = e.getMessage();
			// abort if something wrong
			String errorMsg = "[ERROR] File transfer with Peer "
					+ getPeerNick(transferTid) + " (" + transferTid
					+ ") has been cancelled as the WRQ message was not properly formed. Error:\n"
					+ errMsg;
			sendError(errorMsg, false, transferTid);
			return;
		}
		if (chunkSize <= 0) {
			String errorMsg = "[ERROR] File transfer with Peer "
					+ getPeerNick(transferTid) + " (" + transferTid
					+ ") has been cancelled as the WRQ message was not properly formed. Error:\n"
					+ "Invalid chunkSize: " + chunkSize;
			sendError(errorMsg, false, transferTid);
			return;
		}
		final boolean isPrivate = Utils.jsonGetBoolean(json, "isPrivate", true);
		final String agent = Utils.jsonGetString(json, "sender", "");
		// Check if we are sending/receiving.
		if ("".equals(peerSend)) { // Not receiving from any
			// Set the flags correctly.
			peerSend = transferTid;
			observer.setSaveFileName(fileName);
			// Raw bytes per chunk derived from the announced encoded chunk size: 65536 gives 6 *
			// 65536 / 8 = 49152, the step between write offsets.
			observer.setChunkSizePre(6 * chunkSize / 8);
			observer.setChunkSizePost(chunkSize);
			final String name = fileName;
			connectionManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionManager.getFileTransferListener()
							.onFileTransferPermissionRequest(observer.getTid(), name, isPrivate);
				}
			});
		} else {
			String sendingPeer = peerSend;
			String action = "currently not ready to receive the file \""
					+ fileName + "\"";
			new StringBuilder("We are ").append(action)
					.append(" from Peer ")
					.append(getPeerNick(agent)).append(" (").append(agent)
					.append("), as we are still ").append("receiving")
					.append(" a file from Peer ")
					.append(getPeerNick(sendingPeer)).append(" (")
					.append(sendingPeer).append(").");
			// Sent with isSender false while transferTid differs from peerSend, so sendError only
			// logs a warning and keeps receiving from the current Peer.
			String errorMsg = "Peer " + displayName + " (" + mid + ") is "
					+ action + ", you can try sending again later.";
			sendError(errorMsg, false, transferTid);
		}
	}

	public final SkylinkConnection getConnectionManager() {
		return connectionManager;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final boolean getIsMcuRoom() {
		return isMcuRoom;
	}

	public final String getMid() {
		return mid;
	}

	/**
	 * Delivers a MESSAGE to the messages listener when P2P messaging is on. Otherwise it replies
	 * to the sender with a private message quoting what was dropped, and only logs if that reply
	 * fails.
	 */
	public final void processDcChat(String tid, final String msg, final boolean isPrivate) {
		if (p2pMessaging) {
			final String peerId = tid;
			connectionManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionManager.getMessagesListener().onP2PMessageReceive(
							peerId, msg, isPrivate);
				}
			});
		} else {
			String errMsg = "Peer " + mid
					+ " did not activate Peer to Peer messaging.";
			errMsg = errMsg + "Your message below was not received:\n" + msg;
			try {
				sendDcChat(true, errMsg, tid);
			} catch (SkylinkException e) {
				String error = "[Error] Unable to send warning of us not having Peer to Peer messaging to Peer "
						+ tid + e.getMessage();
				Logger.error("DataChannelManager", error);
			}
		}
	}

	/**
	 * Fills data from position in the file, looping until the array is full or read returns -1.
	 * Reaching end of file first still returns true and leaves the rest of the array as it was;
	 * only an IOException returns false. The flip affects only the local wrapper.
	 */
	public final boolean readBytesFromFile(byte[] data, String path, long position) {
		// Read the file into a buffer of bytes.
		File file = new File(path);
		ByteBuffer dataBuf = ByteBuffer.wrap(data);
		try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
			FileChannel fileChannel = in.getChannel();
			fileChannel.position(position);
			int bytesRead = 0;
			while (bytesRead != -1 && dataBuf.hasRemaining()) {
				bytesRead = fileChannel.read(dataBuf);
			}
			((Buffer) dataBuf).flip();
		} catch (IOException exc) {
			System.out.println("I/O Exception: " + exc);
			return false;
		}
		return true;
	}

	/**
	 * Cancels our current transfer with peerId, as sender when isSender is true and as receiver
	 * otherwise; it is refused unless peerId matches peerRecv or peerSend respectively. The CANCEL
	 * goes on the Peer's own channel. Whether sending succeeds or fails, the developer is told,
	 * peerRecv or peerSend is freed on the UI thread, and an upload's queued task is failed.
	 */
	public final void sendCancel(String errMsg, String peerId, boolean isSender) {
		PeerDcObserver pdo = peerObservers.get(peerId);
		String fileName = null;
		if (pdo == null) {
			String errMsgNew = "[ERROR] Unable to send cancel message to Peer "
					+ peerId
					+ ", as we can no longer find Peer. Peer might have left the room.";
			Logger.error("DataChannelManager", errMsgNew);
			return;
		}
		if (isSender) {
			if (peerRecv == null || !peerRecv.equals(peerId)) {
				String errMsgNew = "[ERROR] Unable to cancel sending file to Peer "
						+ peerId + ", as we are not sending a file to this Peer.";
				Logger.error("DataChannelManager", errMsgNew);
				return;
			} else {
				fileName = pdo.getFileName();
			}
		} else {
			if (peerSend == null || !peerSend.equals(peerId)) {
				String errMsgNew = "[ERROR] Unable to cancel receiving file from Peer "
						+ peerId
						+ ", as we are not receiving a file to this Peer.";
				Logger.error("DataChannelManager", errMsgNew);
				return;
			} else {
				fileName = pdo.getSaveFileName();
			}
		}
		// isUploadError tells the other side which role we had, so that its cancel handler can
		// decide whether to end a queued task.
		JSONObject json = new JSONObject();
		try {
			json.put("type", "CANCEL"); // CANCEL type msg
			json.put("sender", mid);
			json.put("name", fileName);
			json.put("content", errMsg);
			json.put("isUploadError", isSender);
			// A target is added only in an MCU room.
			if (isMcuRoom) {
				json.put("target", peerId);
			}
		} catch (JSONException e) {
			String errorMsg = "[ERROR] Unable to request Peer "
					+ peerId
					+ " ("
					+ getPeerNick(peerId)
					+ ") to cancel file share!";
			sendError(errorMsg, false, peerId);
			Logger.error("DataChannelManager", errorMsg);
			final String fileNameFinal = fileName;
			final String finalMsg = errorMsg;
			final boolean finalIsUpload = isSender;
			connectionManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionManager.getFileTransferListener()
							.onFileTransferDrop(peerId, fileNameFinal, finalMsg, false);
					if (finalIsUpload) {
						sendQueue.onTaskDone(false, pdo.getIdSendFile());
					}
				}
			});
			peerSend = "";
			return;
		}
		String message = json.toString();
		final String fileNameFinal = fileName;
		final boolean finalIsUpload = isSender;
		try {
			sendText(peerId, message, false);
		} catch (SkylinkException e) {
			final String error = "[Error] Unable to cancel file (" + fileName
					+ ") from Peer " + peerId + e.getMessage();
			Logger.error("DataChannelManager", error);
			connectionManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionManager.getFileTransferListener()
							.onFileTransferDrop(peerId, fileNameFinal, error, false);
					if (finalIsUpload) {
						sendQueue.onTaskDone(false, pdo.getIdSendFile());
						peerRecv = "";
					} else
						peerSend = "";
				}
			});
			return;
		}
		connectionManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String errMsg = finalIsUpload ? "We have cancelled file sending to Peer "
						+ peerId + "." : "We have cancelled file receiving from Peer "
						+ peerId + ".";
				connectionManager.getFileTransferListener()
						.onFileTransferDrop(peerId, fileNameFinal, errMsg, false);
				if (finalIsUpload) {
					sendQueue.onTaskDone(false, pdo.getIdSendFile());
					peerRecv = "";
				} else
					peerSend = "";
			}
		});
	}

	/**
	 * Sends a MESSAGE with o as data. A null peerId is allowed only for a public message in an MCU
	 * room, where it becomes the second entry of getPeerIdList(). The Peer must still have an
	 * observer in peerObservers, and the text goes out with fromSending true, so it uses the main
	 * channel in an MCU room.
	 */
	public final void sendDcChat(boolean isPrivate, Object o, String peerId)
			throws SkylinkException {
		if (peerId == null) {
			if (isPrivate || !isMcuRoom) {
				String errPrefix = "[ERROR] Unable to send to PeerId \"null\" P2P message: \""
						+ o.toString() + "\"";
				Logger.error("DataChannelManager", errPrefix);
				throw new SkylinkException(errPrefix);
			} else {
				// Send to the remote Peer of the MCU room.
				peerId = connectionManager.getPeerIdList()[1];
			}
		}
		// Get the PDO for sending, to avoid loops in Thread that might
		// create put/delete on the peerObserver arrays
		PeerDcObserver pdo = peerObservers.get(peerId);
		if (pdo == null) {
			String errPrefix = "[Error] Unable to send to Peer " + peerId
					+ " P2P message: \"" + o.toString() + "\"";
			String errMsg = errPrefix + ", as we can no longer find Peer. Peer might have left the room.";
			Logger.error("DataChannelManager", errMsg);
			throw new SkylinkException(errMsg);
		}
		JSONObject json = new JSONObject();
		try {
			json.put("type", "MESSAGE");
			json.put("sender", mid);
			if (isPrivate) {
				json.put("target", peerId);
			}
			json.put("data", o);
			json.put("isPrivate", isPrivate);
		} catch (JSONException e) {
			String error = "[ERROR:18] Unable to send P2P message: \""
					+ o.toString() + "\"";
			Logger.error("DataChannelManager", error);
			throw new SkylinkException(error);
		}
		String message = json.toString();
		try {
			sendText(peerId, message, true);
		} catch (SkylinkException e) {
			String error = "[Error] Unable to send P2P message: \""
					+ o.toString() + "\" to Peer " + peerId + e.getMessage();
			Logger.error("DataChannelManager", error);
			throw new SkylinkException(error);
		}
	}

	/**
	 * Sends an ERROR naming the file for our role, then ends that role's state. As sender, the
	 * send timer stops and peerRecv is freed. As receiver, the save timer stops and peerSend is
	 * freed only when peerId is the Peer we receive from, so refusing a second WRQ leaves the
	 * first transfer running. If the send fails, no state changes.
	 */
	public final void sendError(final String errMsg, final boolean isSender,
			final String peerId) { // Supports MCU
		// Get the PDO for sending, to avoid loops in Thread that might
		// create put/delete on the peerObserver arrays
		PeerDcObserver pdo = peerObservers.get(peerId);
		if (pdo == null) {
			String errPrefix = "[ERROR] Unable to send error message to Peer "
					+ peerId
					+ " regarding failed file transfer, as we can no longer find Peer. Peer might have left the room.";
			Logger.error("DataChannelManager", errPrefix);
			return;
		}
		JSONObject json = new JSONObject();
		try {
			json.put("type", "ERROR"); // ERROR type msg
			json.put("sender", mid);
			if (isSender) {
				json.put("name", pdo.getFileName());// fileName has been set
				// already
			} else {
				json.put("name", pdo.getSaveFileName()); // saveFileName has
															// been set earlier.
			}
			json.put("content", errMsg);
			json.put("isUploadError", isSender);

		} catch (JSONException e) {
			String errorMsg = "[ERROR] Unable to send error message to Peer regarding failed file transfer!";
			Logger.error("DataChannelManager", errorMsg);
		}
		String m = json.toString();
		try {
			sendText(peerId, m, isSender);
		} catch (SkylinkException e) {
			String errorMsg = "[Error] Unable to send error message regarding failed file transfer to Peer "
					+ peerId + e.getMessage();
			Logger.error("DataChannelManager", errorMsg);
			return;
		}
		if (isSender) { // Use remote peer as the comparing string
			pdo.getDcHandler().stopSendTimer();
			pdo.setNowSending(false);
			peerRecv = "";
		} else {
			if (peerId.equals(peerSend)) {
				pdo.getDcHandler().stopSaveTimer();
				peerSend = "";
			} else {
				String sendingPeer = peerSend;
				String errorMsg = "[WARN] Rejecting Peer " + peerId
						+ "'s file share as still receiving from " + "Peer "
						+ sendingPeer + ".";
				Logger.warn("DataChannelManager", errorMsg);
			}
		}
	}

	/**
	 * Queues a send: the id is made and the task enqueued on the UI thread, and the task later
	 * runs sendFileTransferRequestInternal with that id. A SkylinkException from it goes to
	 * onWarning with code 19 instead of propagating.
	 */
	public final void sendFileTransferRequest(final String peerId,
			final String fileName, final String filePath) {
		connectionManager.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String idSendFile = nextUniqueId();
				Runnable sendTask = new Runnable() {
					@Override
					public void run() {
						try {
							sendFileTransferRequestInternal(peerId, fileName, filePath, idSendFile);
						} catch (SkylinkException e) {
							String msg = e.getMessage();
							Logger.error("DataChannelManager", msg);
							final int code = 19;
							connectionManager.getLifeCycleListener().onWarning(code, msg);
						}
					}
				};
				sendQueue.enqueue(sendTask, idSendFile);
			}
		});
	}

	// Supports MCU
	public final void sendFileTransferRequestInternal(final String peerId, final String fileName,
		final String filePath, String idSendFile) throws SkylinkException {
		if (!"".equals(peerRecv)) { // Check if already sending...
			String errPrefix = "Unable to send a file now as still sending a file to Peer ";
			String remotePeer = peerRecv == null ? "all Peers"
					: "Peer " + getPeerNick(peerRecv) + " (" + peerRecv + ")";
			String errMsg = errPrefix + remotePeer + "! Hence not sharing file.";
			Logger.error("DataChannelManager", errMsg);
			throw new SkylinkException(errMsg);
		} else {
			// Mark the Peer we are now sending to.
			peerRecv = peerId;
		}
		String logMsg = "Sending request to share file \"" + fileName
				+ "\" to Peer ";
		if (peerId == null) {
			if (isMcuRoom) {
				// Our callback will give us peerId null for MCU
				sendFileShareRequest(fileName, filePath, peerId, false,
						idSendFile);
			} else {
				// Each iteration appends its id to logMsg, so each posted log lists the Peers
				// handled so far.
				for (String id : peerObservers.keySet()) {
					sendFileShareRequest(fileName, filePath, id, false,
							idSendFile);
					logMsg += (id + ".");
					final String msg = logMsg;
					connectionManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectionManager.getLifeCycleListener().onReceiveLog(Info.GENERAL, msg);
						}
					});
				}
			}
		} else {
			// Get the PDO or drop the error
			sendFileShareRequest(fileName, filePath, peerId, true, idSendFile);
			logMsg += (peerId + ".");
			final String msg = logMsg;
			connectionManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connectionManager.getLifeCycleListener().onReceiveLog(Info.GENERAL, msg);
				}
			});
		}
		Logger.info("DataChannelManager", logMsg);
	}

	public final void setConnectionManager(SkylinkConnection connectionManager) {
		this.connectionManager = connectionManager;
	}

	public final void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public final void setIsMcuRoom(boolean isMcuRoom) {
		this.isMcuRoom = isMcuRoom;
	}

	public final void setMid(String mid) {
		this.mid = mid;
	}

	/**
	 * Per-channel observer holding one Peer's send state (file name, path, sizes, nowSending,
	 * idSendFile) and receive state (save name and path, chunk, chunk sizes, encodedSizeReceived),
	 * and routing incoming buffers to the manager's handlers.
	 */
	final class PeerDcObserver implements DataChannel.Observer {

		private DataChannel dataChannel;
		private String createId;
		private String receiveId;
		private String tid; // Transfer ID. Will be same as remote peer ID on
							// receive end
		// Timer handler of this Peer's DataChannel
		private DcTimerHandler dcHandler = null;

		private boolean nowSending = false; // sending data flag
		private String fileName = "";
		private String filePath = "";
		private String saveFileName = ""; // fileName to save to at receiver
											// side
		private String saveFilePath = ""; // filePath to save to at receiver
											// side
		private long fileSize = 0;
		private long fileSizeEncoded = 0;
		// size of file to receiver, needed to decide on file validity at receive
		// time
		private long saveFileSizeEncoded = 0;
		// for sending the unique ID of the sending file when we send multiple files
		private String idSendFile = null;

		/**
		 * On the receiving side, the number of chunks stored so far, used both as the write offset
		 * multiplier and as the ackN.
		 */
		private long chunk = 0; // Current progress.

		// Receiver variables
		private long chunkSizePre = 0; // Size of each chunk before encoding
		/**
		 * Announced encoded chunk size, used only for receive progress.
		 */
		private long chunkSizePost = 0;
		/**
		 * Base64 characters received so far, compared with saveFileSizeEncoded to spot the last
		 * chunk.
		 */
		private long encodedSizeReceived = 0;

		/**
		 * Calls getDcHandler so that the timer handler is created up front.
		 */
		public PeerDcObserver(String createId, String receiveId, String tid) {
			this.createId = createId;
			this.receiveId = receiveId;
			this.tid = tid;
			// Create the data channel handler here
			this.getDcHandler();
		}

		public final long getChunk() {
			return chunk;
		}

		public final long getChunkSizePost() {
			return chunkSizePost;
		}

		public final long getChunkSizePre() {
			return chunkSizePre;
		}

		public final String getCreateId() {
			return createId;
		}

		public final DataChannel getDc() {
			return dataChannel;
		}
		
		/**
		 * Returns the timer handler; when none exists yet, it is created inside a runnable given
		 * to runOnUiThread.
		 */
		public final DcTimerHandler getDcHandler() {
			connectionManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Initialize DC handler if not yet created
					if (dcHandler == null) {
						dcHandler = new DcTimerHandler();
					}
				}
			});
			return dcHandler;
		}

		public final long getEncodedSizeReceived() {
			return encodedSizeReceived;
		}

		public final String getFileName() {
			return fileName;
		}

		public final String getFilePath() {
			return filePath;
		}

		public final long getFileSize() {
			return fileSize;
		}

		public final long getFileSizeEncoded() {
			return fileSizeEncoded;
		}

		public final String getIdSendFile() {
			return idSendFile;
		}

		public final boolean getNowSending() {
			return nowSending;
		}

		public final String getReceiveId() {
			return receiveId;
		}

		public final String getSaveFileName() {
			return saveFileName;
		}

		public final String getSaveFilePath() {
			return saveFilePath;
		}

		public final long getSaveFileSizeEncoded() {
			return saveFileSizeEncoded;
		}

		public final String getTid() {
			return tid;
		}

		@Override
		public void onBufferedAmountChange(long previousAmount) {
			final long currentSize = dataChannel.bufferedAmount();
			final long delta = currentSize - previousAmount;
			connectionManager.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new StringBuilder("Peer ").append(tid)
							.append("'s DC bufferedAmount has changed by ")
							.append(delta).append(" bytes. It is now ")
							.append(currentSize).append(" bytes.");
				}
			});
		}

		/**
		 * Copies the whole buffer into a new array sized by its capacity, then dispatches it:
		 * binary goes to onDataReceive, text that is not JSON is treated as a Base64 file chunk,
		 * and JSON is routed by its type. An unknown type makes valueOf throw, and that exception,
		 * like any thrown by a handler, is logged and dropped.
		 */
		@Override
		public void onMessage(DataChannel.Buffer buffer) {
			ByteBuffer data = buffer.data;
			final byte[] dataCopy = new byte[data.capacity()];
			data.get(dataCopy);
			if (buffer.binary) {
				final String remotePeer = this.getTid();
				connectionManager.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						connectionManager.getDataTransferListener().onDataReceive(remotePeer, dataCopy);
					}
				});
			} else {
				String msg = new String(dataCopy);
				JSONObject jsonMsg = null;
				try {
					jsonMsg = new JSONObject(msg);
				} catch (JSONException e) {
					// Not JSON, so check if valid Base64 data
					DataChannelManager.this.dataChannelDATAHandler(this, msg);
					return;
				}
				DcType type = null;
				try {
					type = DcType.valueOf(Utils.jsonGetString(jsonMsg, "type", ""));
					switch (type) {
					case MESSAGE:
						String sender = this.getTid();
						String content = Utils.jsonGetString(jsonMsg, "data", "");
						Boolean isPrivate = Utils.jsonGetBoolean(jsonMsg, "isPrivate", false);
						processDcChat(sender, content, isPrivate);
						break;

					case WRQ:
						dataChannelWRQHandler(this, jsonMsg);
						break;

					case ACK:
						dataChannelACKHandler(this, jsonMsg);
						break;

					case ERROR:
						dataChannelErrorHandler(this, jsonMsg);
						break;

					case CANCEL:
						dataChannelCancelHandler(this, jsonMsg);
						break;

					default:
						// Wrong type.
					}
				} catch (Exception e) {
					String errMsg = "[ERROR:17] Ignoring some unknown message type from Peer "
							+ this.getTid() + "!";
					Logger.error("DataChannelManager", errMsg);
				}
			}
		}

		/**
		 * Acts only on OPEN: for non-MCU Peers the developer is told the data connection opened,
		 * while the MCU channel stays silent.
		 */
		@Override
		public void onStateChange() {
			DataChannel.State state = dataChannel.state();
			// Nothing to do when closed.
			if (state == DataChannel.State.CLOSED) {
			}
			// Indicate to developer the DC is opened
			else if (state == DataChannel.State.OPEN) {
				if (!PeerManager.isMcu(tid)) {
					connectionManager.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							connectionManager.getRemotePeerListener().onOpenDataConnection(tid);
						}
					});
				}
			}
		}

		public final void setChunk(long chunk) {
			this.chunk = chunk;
		}

		public final void setChunkSizePost(long chunkSizePost) {
			this.chunkSizePost = chunkSizePost;
		}

		public final void setChunkSizePre(long chunkSizePre) {
			this.chunkSizePre = chunkSizePre;
		}

		public final void setCreateId(String createId) {
			this.createId = createId;
		}

		public final void setDc(DataChannel dataChannel) {
			this.dataChannel = dataChannel;
		}

		public final void setDcHandler(DcTimerHandler dcHandler) {
			this.dcHandler = dcHandler;
		}

		public final void setEncodedSizeReceived(long encodedSizeReceived) {
			this.encodedSizeReceived = encodedSizeReceived;
		}

		public final void setFileName(String fileName) {
			this.fileName = fileName;
		}

		public final void setFilePath(String filePath) {
			this.filePath = filePath;
		}

		public final void setFileSize(long fileSize) {
			this.fileSize = fileSize;
		}

		public final void setFileSizeEncoded(long fileSizeEncoded) {
			this.fileSizeEncoded = fileSizeEncoded;
		}

		public final void setIdSendFile(String idSendFile) {
			this.idSendFile = idSendFile;
		}

		public final void setNowSending(boolean nowSending) {
			this.nowSending = nowSending;
		}

		public final void setReceiveId(String receiveId) {
			this.receiveId = receiveId;
		}

		public final void setSaveFileName(String saveFileName) {
			this.saveFileName = saveFileName;
		}

		public final void setSaveFilePath(String saveFilePath) {
			this.saveFilePath = saveFilePath;
		}

		public final void setSaveFileSizeEncoded(long saveFileSizeEncoded) {
			this.saveFileSizeEncoded = saveFileSizeEncoded;
		}

		public final void setTid(String tid) {
			this.tid = tid;
		}

	}

}
