package casa.joms.configuration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

/**
 * This class is called client side for the configuration of each MANET. 
 * Values are read from configuration/joms.conf when that file exists.
 */
public class Configuration {
	private int CONSOLE_PORT_NUMBER = 8600;
	/**
	 * Default topic lifetime in milliseconds: 1000 * 60 * 60 * 24 * 7 = 604,800,000, which is
	 * seven days and still fits in int arithmetic.
	 */
	private long Topic_Time_To_LIVE= 1000 * 60 * 60 * 24 * 7;
	private boolean Graceful_property = true;
	
	public Configuration() {
	    // The path is relative, so it is resolved against the working directory. When the file is
	    // absent, all three defaults stand; a number that the file leaves out keeps its default.
	    File configuration = new File("configuration", "joms.conf");
	    if (configuration.exists()) {
		Properties  configFile = new Properties();
		try {
		    FileReader reader = new FileReader(configuration);
		    configFile.load(reader);
		    reader.close();
		    CONSOLE_PORT_NUMBER = (new Integer(configFile.getProperty("CONSOLE_PORT_NUMBER", String.valueOf(CONSOLE_PORT_NUMBER))));
		    Topic_Time_To_LIVE = (new Long(configFile.getProperty("Topic_Time_To_LIVE", String.valueOf(Topic_Time_To_LIVE))));
		    // The key read here is "Graceful_Property". Boolean parsing gives true only for "true"
		    // in any case, and false for any other value.
		    Graceful_property = (new Boolean(configFile.getProperty("Graceful_Property")));
		}
		catch (FileNotFoundException e) { e.printStackTrace(); }
		catch(IOException e) { e.printStackTrace(); }
		// A value that is not a number is reported; it and the keys after it keep their defaults.
		catch(NumberFormatException e) { e.printStackTrace(); }
	    }
	}
	
	/**
	 * Return the port number that on Console receives message.
	 * @return	Return an integer, which is console's port number.
	 */
	public int getPort(){
		return CONSOLE_PORT_NUMBER;
	}
	
	/**
	 * Return the default time to live of topic, in milliseconds. You can create topic with default Time to live and 
	 * you also can define a specific one time to live for each topic that you create.
	 * @return	Return the default time to live of topic object
	 */
	public long getTTL(){
		return Topic_Time_To_LIVE;
	}
	
	public boolean getGracefulProperty(){
        return Graceful_property;
    }
	
}
