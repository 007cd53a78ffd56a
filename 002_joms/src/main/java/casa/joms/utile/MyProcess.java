/*
 * Handles each message Dodwan delivers to a subscription. It wraps the message as a joms message
 * and drops it when noLocal is set and the message carries this session's connection id. Otherwise
 * it passes the raw message to the shared Monitor, so waiting receivers get their answers. It then
 * gives the wrapper to the session's listener and adds it to the commit list when the session is
 * transacted.
 */
package casa.joms.utile;

import casa.dodwan.docware.Descriptor;
import casa.dodwan.message.Message;
import casa.dodwan.util.Processor;
import casa.joms.Session;
import casa.joms.monitor.Monitor;
import casa.joms.monitor.MonitorSingleton;

public class MyProcess implements Processor<Message> {

	//Attributes
	public casa.joms.Message nxtMsg=null;
	private Session session;

	private boolean noLocal;

	private boolean manipulate;

	/**
	 * All instances share the Monitor from MonitorSingleton.
	 */
	private Monitor monitor=MonitorSingleton.getInstance();
	
	/**
	 * The thread that constructed this MyProcess.
	 */
	public Thread thread=new Thread();

	//Contructors
	public MyProcess(){
		this.nxtMsg= new casa.joms.Message();
		thread=Thread.currentThread();
	}

	public MyProcess(Session session){
		this.session=session;
		this.nxtMsg= new casa.joms.Message();
		thread=Thread.currentThread();
	}

	public void setNoLocal(boolean noLocal){
		this.noLocal=noLocal;
	}

	@Override
	public void process(Message message) throws Exception {
		System.out.println("New Mesaage la la la la la");
		// manipulate is reset for each message, so a skip decision does not carry over to the next
		// one.
		manipulate=true;
		// Each message gets its own object, so the ones kept until commit stay apart.
		nxtMsg= new casa.joms.Message();
		nxtMsg.setPayload(message.getPayload());
		nxtMsg.setDescriptor(message.getDescriptor());

		// Skip messages sent over this session's own connection
		if(noLocal){
			String nxtMsgConID=null;
			String thsMsgConID=null;


			if (nxtMsg.propertyExists("CONNECTION")){
				nxtMsgConID=nxtMsg.getDescriptor().getAttribute("CONNECTION");
				System.out.println(nxtMsgConID);
			}else
				System.out.println("There is no connection ID in the received message");

			if (session.getConnection().getConnectionID()!=null){
				thsMsgConID=session.getConnection().getConnectionID();
				System.out.println(thsMsgConID);
			}else
				System.out.println("These is no connection ID for this session");

			// A message is dropped only when both ids are present and equal ignoring case ("C1"
			// and "c1" match). A missing id on either side keeps the message.
			if (nxtMsgConID!=null && thsMsgConID!=null
					&& nxtMsgConID.equalsIgnoreCase(thsMsgConID)){
				manipulate=false;
			}
		}
		if(manipulate){
			System.out.println("Given to monitor\n");
			// The Monitor gets the raw Dodwan message, while the listener and the commit list get
			// the wrapper nxtMsg.
			monitor.checkup(message);
                        Descriptor descriptor=message.getDescriptor();
			System.out.println("You have receive message from \" "+descriptor.getSource()+" \" which have these attributes:\n\n"+message.getDescriptor()+'\n');
			System.out.println("The content of this message is: "+new String(message.getPayload()).trim()+'\n');

			if (session.messageListener!=null)
				session.messageListener.onMessage(nxtMsg);

			if (session.getTransacted()){
				System.out.println("TRANSACTED ="+session.getTransacted());
				session.commitRecMsgList.add(nxtMsg);
				System.out.println(session.commitRecMsgList.size());
			}	
		}



	}

	/**
	 * Interrupts the thread that constructed this instance.
	 */
	public void interrupt(){
		thread.interrupt();
	}
}
