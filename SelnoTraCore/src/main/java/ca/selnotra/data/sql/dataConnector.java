package ca.selnotra.data.sql;

import ca.selnotra.data.Node;
import ca.selnotra.data.Source;
import ca.selnotra.data.Table;

import java.util.Vector;

/**
 * Common: this is the interface used to talk to a database. The idea is to
 * abstract the database flavor
 */
public abstract class dataConnector {
    /**
     * The owning Source, used for logging and release; it must be set through setDataSource before
     * either is used.
     */
    public Source S=null;         // who instanciates this connector
    public boolean TabularData = false;
    public long  opened = 0,lastUsed=0; // time of initial connect, time since last used
    public String Name=null;
    abstract public boolean isAlive();	// is this connection still alive?
    abstract public Table select(String Req, dataConsumer DC); // go go gadgetTable
    abstract public Node query(String Req, dataConsumer DC);   // query, feeding the consumer
    abstract public Table select(String Req); // go go gadgetTable
    abstract public Node query(String Req);   // query into a Node
    abstract public String apply(String Req);  // Shoot and forget
    abstract public String apply(Vector Reqs);  // batch of requests
    abstract public boolean commit();
    abstract public boolean configure(Node D);
    abstract public void close(); // close the connection
    abstract public Node dNodeParams();
    /**
     * Retrieve Database information
     * <br> This will get from the DBMS the names of the objects that can be
     * inspected
     */
    abstract public Node getInformation(); // get database info
    /**
     * Return the structure details of a database object
     */
    abstract public Node getObjectDetails(String Name); // get db object info
    
    /**
     * Reports pending errors while the connection stays open.
     */
    abstract public String  getErrors(); // get Errors w/o closing

    /**
     * Let the dataSourcing task tell it's parent
     * who it is
     * @param X the owning Source
     */

    public  void setDataSource(Source X){ S=X; }
    /**
     * Ask the owning Source to release this connector
     */
    public  void release(){ S.release( this); }

}
