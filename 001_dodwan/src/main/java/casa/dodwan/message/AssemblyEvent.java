package casa.dodwan.message;

/**
 * An event of the reassembly of a message.
 */
public class AssemblyEvent
{
}
