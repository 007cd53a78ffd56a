package casa.joms.admin;

import casa.dodwan.run.Dodwan;
import casa.dodwan.util.Console;
import casa.dodwan.util.ConsoleServer;
import casa.joms.configuration.Configuration;
import casa.joms.utile.DodwanSingleton;

/**
 * use to start a console in a TCP environment.
 * the port number is read from the configuration
 * 
 * @see Console 
 */
public class AdminToolsTCPConsole {
    /** the Console  */
    private Console console = null;
    
    /** the AdminToolsConsole */
    private AdminToolsConsole adminToolsConsole = null;
    
    /** the dodwan middleware */
    private Dodwan dodwan = null;
    
    /**
     * Construct a TCP console, attaching the various services
     */
    public AdminToolsTCPConsole() {
        this.dodwan = DodwanSingleton.getDodwan();
        this.adminToolsConsole = new AdminToolsConsole();
        this.console = new Console();
        this.console.addSubConsole("t", "[t]ransmission", this.dodwan.transmissionService.console());
        this.console.addSubConsole("ca", "[ca]che", this.dodwan.cacheService.console());
        this.console.addSubConsole("ps", "[ps]", this.dodwan.pubSubService.console());
        this.console.addSubConsole("j", "[j]ms", adminToolsConsole);
        this.console.quitAllowed(true);
        open();
    }

    /**
     * open a TCP server and wait for console commands,
     * then print the configuration read:
     * port for TCP connection management
     * time to live
     * graceful property
     */
    private void open() {
        Configuration configuration = new Configuration();

        int port = configuration.getPort();

        try {
            ConsoleServer persistentServer = new ConsoleServer(port, this.console, true);
            persistentServer.setDaemon(true);
            persistentServer.start();
            System.out.println("Configuration file:");
            System.out.println("Console port number: " + configuration.getPort());
            
            float dy = new Float(configuration.getTTL()) / 86400000;   // 86400000 ms per day
            
            System.out.println("Time to live for refreshing mechanism: " + configuration.getTTL() 
                    + " ms <=> " + dy + " days");
            System.out.println("Graceful property is: " +  (configuration.getGracefulProperty() ? "on" :"off"));
        } catch (Exception e) {
            System.err.println("AdminToolsTCPConsole: could not initiate a console server on TCP port #" + port); 
        }
    }
    
    /**
     * return the console associated with the AdminTools server
     * 
     * @return the console associated with the AdminTools server
     */
    public Console getConsole() {
        return this.adminToolsConsole;
    }
    
    /**
     * Start a DODWAN program with a TCP console.
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        Dodwan dodwan = DodwanSingleton.getDodwan();
        new AdminToolsTCPConsole();
        dodwan.doWait();
    }
}
