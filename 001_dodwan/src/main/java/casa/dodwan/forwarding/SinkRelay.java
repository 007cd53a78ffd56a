/*
 * Abstract Sink that holds a forwarding protocol and one downstream sink; subclasses define write.
 */
package casa.dodwan.forwarding;

import casa.dodwan.util.Sink;
import casa.dodwan.util.Verbosity;

public abstract class SinkRelay<E> implements Sink<E> {
     protected ForwardingProtocol<E> protocol_;
     protected Sink<E> sink_;
     public Verbosity verbosity = new Verbosity();

    public SinkRelay(ForwardingProtocol prot) {
        protocol_=prot;
    }

    /**
     * Replaces any earlier sink, since only one is kept.
     */
    public void addSink(Sink<E> sink) {
       if(verbosity.isEnabled())System.out.println(this + "Dispatcher.addSink(" + sink + ")");
        sink_ = sink;
    }

    public Sink<E> getSink() {
        return sink_;
    }

    @Override
    abstract public void write(E msg) ;
}
