/*
 * Text body over the byte payload of Message: setText stores the text's bytes and getText rebuilds
 * a String from them, with null passing through both ways as a null payload.
 */
package casa.joms;

import javax.jms.JMSException;

/**
 * A message whose body is a text.
 */
public class TextMessage extends Message implements javax.jms.TextMessage {
	private static final long serialVersionUID = 1L;

	public TextMessage() {
		try {
			this.setJMSType("TEXT");
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	public void setText(String text) throws JMSException {
		if (getReadOnly()) {
			throw new JMSException("It is read-only message");
		}
		// This conversion and the one in getText both use the platform's default charset.
		setPayload(text == null ? null : text.getBytes());
	}

	public String getText() throws JMSException {
		byte[] payload = getPayload();
		return payload == null ? null : new String(payload);
	}
}
