package casa.dodwan.queue;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.DescriptorZipBufferizer;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.PayloadBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.util.FileBasedRepository;
import casa.dodwan.util.Repository;

import java.io.File;

/**
 * Messages kept in a directory: their descriptors in dir/descriptors and their payloads in
 * dir/payloads, one file per message key.
 */
public class MessageQueue
{
	private File path_;
	private FileBasedRepository<Descriptor> descriptors_;
	private FileBasedRepository<Payload> payloads_;

	public MessageQueue(File dir)
	{
		path_ = dir;
		path_.mkdirs();
		descriptors_ = new FileBasedRepository<Descriptor>(new File(dir, "descriptors"), new DescriptorZipBufferizer());
		payloads_ = new FileBasedRepository<Payload>(new File(dir, "payloads"), new PayloadBufferizer());
	}

	public File getPath()
	{
		return path_;
	}

	public Repository<String, Descriptor> getDescriptor()
	{
		return descriptors_;
	}

	/**
	 * Keeps the message under its key.
	 */
	public void put(Message message)
	{
		String key = message.getKey();
		byte[] payload = message.getPayload();
		payloads_.put(key, new Payload(payload == null ? new byte[0] : payload));
		descriptors_.put(key, message.getDescriptor());
	}

	/**
	 * @return The message kept under key, null when there is none
	 */
	public Message get(String key)
	{
		Descriptor desc = descriptors_.get(key);
		if (desc == null) return null;
		Payload payload = payloads_.get(key);
		return new Message(desc, payload == null ? null : payload.getBytes());
	}

	public void delete(String key)
	{
		descriptors_.delete(key);
		payloads_.delete(key);
	}
}
