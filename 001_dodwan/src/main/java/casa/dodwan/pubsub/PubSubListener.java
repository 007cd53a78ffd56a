package casa.dodwan.pubsub;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Processor;

/**
 * Told about the reassembly of the messages of a subscription.
 */
public interface PubSubListener
{
	void newFragmentReceived(String docId, int nbFragments, int nbMissing, Descriptor descriptor, Processor<Message> processor);

	void newMessageReceived(Message message, Processor<Message> processor);
}
