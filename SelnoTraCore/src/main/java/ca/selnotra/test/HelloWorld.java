/*
 * An Item whose enable logs its node's name, prints each child's name and value, then runs a
 * process interaction test; disable only logs. The test builds a data node holding a command and
 * an attach flag, initialises a comProcess with it, gets a Link named "ComCom" over it and
 * installs an inner robot handler. The robot prints every non-empty message read from the link and
 * returns false once one contains "exit". The caller polls the robot until it stops listening,
 * then cleans up the link and lists the thread group's threads; main runs the test without enable.
 */
package ca.selnotra.test;

import ca.selnotra.com.Handler;
import ca.selnotra.com.Link;
import ca.selnotra.com.provide.comInteract;
import ca.selnotra.com.provide.comProcess;
import ca.selnotra.core.Item;
import ca.selnotra.data.Node;

public class HelloWorld extends Item
{
    @Override
    public boolean disable()
    {
        logApp("Hello World Disable called");
        return true;
    }

    @Override
    public boolean enable(Node N)
    {
       logApp("Hello World Enable called as "+N.Name);
       
       // getChildNames may give null or an empty array, and each case is reported separately
       // before any child is looked up.
       String[] K=N.getChildNames();

       if (K==null)
       { System.out.println("\tNull childs");
       }
       else
       { if (K.length<1) System.out.println("\tNo childs");
         else
         for (int i=0;i<K.length;i++)
         { Node C=N.getChild(K[i]);
           System.out.println("\tChild "+i+" is "+C.Name+" = "+C.Value);
         }
       }
       
       ProcessTest();
       return true;
    }

    private void ProcessTest()
    { boolean attach = true;
 
      Node Z = Node.makeDataNode("GogoX");
      // Z is the node handed to comProcess.init, so these child names and values are the settings
      // it receives.
      Z.addChild("Command","df -h");
      Z.addChild("Attach",attach);
      
      comProcess P=new comProcess();
      P.init(Z);
      
      Link A=Link.getComLink("ComCom",P);
      System.out.println("HelloWorld Interaction start");

      robot R = new robot();

      A.setHandler(R,null);
      // With attach false the robot is never started, and the link is cleaned up straight away.
      if (attach)
      {
      R.start();

      // Polls every 100 ms and swallows interrupts, so only the robot ceasing to listen ends the
      // wait.
      while (R.isListening())
      { try
        {  Thread.sleep(100);
        } catch (Exception x) {}
      }
      }
      System.out.println("HelloWorld Interaction stop");
      A.cleanup();
      this.thInfo();
    
    }

    private void ConsoleTest()
    { 
      comInteract I=new comInteract();
      I.init(Node.makeDataNode("Gogo"));
      
      Link A=Link.getComLink("ComCom",I);
      System.out.println("HelloWorld Interaction start");

      robot R = new robot();

      A.setHandler(R,null);
      R.start();

      while (R.isListening())
      { try
        {  Thread.sleep(250);
        } catch (Exception x) {}
      }
      System.out.println("HelloWorld Interaction stop");
      A.cleanup();
      this.thInfo();
    }

    public void thInfo()
    {
      // activeCount is only an estimate; enumerate fills at most L.length slots, and unfilled
      // slots print as null.
      Thread[] L = new Thread[Thread.currentThread().getThreadGroup().activeCount()];
      Thread.currentThread().getThreadGroup().enumerate(L);
 
      for (int i=0;i<L.length;i++)
      { System.out.println("Thread "+i+" :: "+L[i]);
      }
    }

    private class robot extends Handler
    {
      public robot()
      {  Name = "Robot";
      }

      @Override
      public boolean init(Node D)
      { super.baseInit(D);
        return true;
      }

      @Override
      public boolean process()
      { if (Link==null) return false;
        byte[] X=Link.getNext();
        // A null or empty read still returns true, so an idle link does not stop the robot.
        if ((X!=null)&&(X.length>0))
        { try
          { String B=new String(X);
            System.out.println("Got : "+B);
            Thread.yield();
            // The match is a substring test, so "please exit now" also makes process return false.
            if (B.contains("exit"))
            { 
              return false;
            }
            return true;
          } catch (Exception x)
          { return true;
          }
        }
        return true;
      }
    }

    public static void main(String[] A)
    {
      (new HelloWorld()).ProcessTest();
    }

}
