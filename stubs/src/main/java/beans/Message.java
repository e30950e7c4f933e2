package beans;

/**
 * Stand-in for the outside zenbeMex library's message bean (not its code): one message of
 * transcode.xml, as XMLMessage.getMessTranscode returns it.
 */
public class Message {
	private final String msgid, msgName, msgBmp, msgType;

	public Message(String msgid, String msgName, String msgBmp, String msgType) {
		this.msgid = msgid;
		this.msgName = msgName;
		this.msgBmp = msgBmp;
		this.msgType = msgType;
	}

	/** Id of the message in the formatter's iso.xml. */
	public String getMsgid() {
		return msgid;
	}

	public String getMsgName() {
		return msgName;
	}

	/** Primary bitmap in hexadecimal, 16 digits. */
	public String getMsgBmp() {
		return msgBmp;
	}

	/** ISO 8583 message type, e.g. "0200". */
	public String getMsgType() {
		return msgType;
	}
}
